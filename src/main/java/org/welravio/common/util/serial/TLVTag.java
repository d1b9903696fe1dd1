/*
 * Runtime-retained field marker whose short value is the tag SerialUtils writes and matches when
 * reading.
 */
package org.welravio.common.util.serial;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TLVTag {
    short value();
}
