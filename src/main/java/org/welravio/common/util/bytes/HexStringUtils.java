/*
 * Converts between bytes and hex text, two characters per byte, passing null through unchanged.
 */
package org.welravio.common.util.bytes;

/**
 * 十六进制字符串：编码为大写、无分隔符；解码不区分大小写，忽略空白。
 */
public class HexStringUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift removes sign extension: byte 0xAB is -85, -85 >> 4 is -6,
            // and -6 & 0x0F is 10, which gives 'A'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    public static byte[] decode(String hex) {
        if (hex == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        // The length is checked after whitespace is removed, so "ab cd" is accepted and gives AB
        // CD, while "abc" throws.
        if (sb.length() % 2 != 0) {
            throw new IllegalArgumentException("hex string has an odd length");
        }
        byte[] out = new byte[sb.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(sb.charAt(2 * i), 16);
            int lo = Character.digit(sb.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                // The index counts positions in the text without whitespace and points at the
                // pair's first character, even when only the second one is bad.
                throw new IllegalArgumentException("invalid hex character at " + (2 * i));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
