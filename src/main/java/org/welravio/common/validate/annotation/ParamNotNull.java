/*
 * Rejects a null or empty-string parameter or field in ValidationHandler, which returns message as
 * the error text.
 */
package org.welravio.common.validate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER ,ElementType.FIELD})
public @interface ParamNotNull {

    String message() default "参数不能为空";
}
