/*
 * Runtime-retained marker read by ConfigBinderHandler; an empty value makes the field name the
 * property key.
 */
package org.welravio.common.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface CustomConfigValue {
	String value() default "";
}
