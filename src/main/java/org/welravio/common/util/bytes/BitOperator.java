/*
 * Uses big-endian order, so 1 becomes 00 00 00 01; decoding reads only the first four bytes of the
 * array.
 */
package org.welravio.common.util.bytes;

import java.nio.ByteBuffer;

/**
 * int 与 4 字节之间的转换（大端）
 */
public class BitOperator {

    public static byte[] integerTo4Bytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int fourBytesToInteger(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 4).getInt();
    }
}
