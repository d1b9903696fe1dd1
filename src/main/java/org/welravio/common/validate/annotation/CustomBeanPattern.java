/*
 * Marks a parameter whose object ValidationHandler checks field by field, using the fields' own
 * annotations.
 */
package org.welravio.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CustomBeanPattern {
}
