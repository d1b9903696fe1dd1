/*
 * Requires a String parameter or field to fully match regex; ValidationHandler returns message on
 * a mismatch and ignores non-string values.
 */
package org.welravio.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER ,ElementType.FIELD})
public @interface CustomPattern {
    String regex();
    String message() default "参数不符合要求！";
}
