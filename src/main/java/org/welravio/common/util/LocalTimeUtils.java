/*
 * Formats the current moment in the JVM's default time zone using three fixed-width, zero-padded
 * 24-hour patterns, so strings of one pattern sort in time order.
 */
package org.welravio.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 本地时间字符串
 */
public class LocalTimeUtils {

    /**
     * DateTimeFormatter is immutable, so these shared static instances serve concurrent callers
     * without locking.
     */
    private static final DateTimeFormatter NOW_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String getNowStr() {
        return LocalDateTime.now().format(NOW_FORMAT);
    }

    /**
     * @return yyyy-MM-dd（用于日志文件名）
     */
    public static String getDateStr() {
        return LocalDateTime.now().format(DATE_FORMAT);
    }

    /**
     * @return yyyy-MM-dd HH:mm:ss.SSS（日志行前缀）
     */
    public static String getNowTimestamp() {
        return LocalDateTime.now().format(TIMESTAMP_FORMAT);
    }
}
