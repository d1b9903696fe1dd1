/*
 * Converts between bytes and Base64 text, passing null through unchanged.
 */
package org.welravio.common.util.bytes;

import java.util.Base64;

/**
 * Base64：编码用 URL 安全字母表且不补 '='（结果用作设备上的文件名）；
 * 解码兼容标准与 URL 安全字母表，'=' 可有可无，忽略空白。
 */
public class Base64Utils {

    public static String toBase64String(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Maps '+' and '/' to '-' and '_' and drops every '=' and whitespace character, so "+/8=" and
     * "-_8" both give bytes FB FF. Input the URL decoder rejects, such as 4n+1 remaining
     * characters, throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                sb.append('-');
            } else if (c == '/') {
                sb.append('_');
            } else if (c != '=' && !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return Base64.getUrlDecoder().decode(sb.toString());
    }
}
