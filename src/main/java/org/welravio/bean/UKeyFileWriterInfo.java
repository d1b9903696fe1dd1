/*
 * Prefixes file data with a header holding a role and an encryption certificate serial number, and
 * splits such a frame back into header and data. toBytes and deserialize must keep the same field
 * order and sizes.
 */
package org.welravio.bean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class UKeyFileWriterInfo {

    private int role;

    private String fileCryptedCertSerialNum;

    public int getRole() {
        return role;
    }

    public String getFileCryptedCertSerialNum() {
        return fileCryptedCertSerialNum;
    }

    public UKeyFileWriterInfo(int role, String fileCryptedCertSerialNum) {
        this.role = role;
        this.fileCryptedCertSerialNum = fileCryptedCertSerialNum;
    }

    /**
     * Layout, big-endian as ByteBuffer defaults: 4-byte header length, 4-byte role, UTF-8 serial
     * bytes, then data. A null data array throws NullPointerException at data.length.
     */
    public byte[] toBytes(byte[] data) {
        byte[] strBytes = fileCryptedCertSerialNum.getBytes(StandardCharsets.UTF_8);

        // 头部长度: 长度字段 + 角色 + 序列号
        int len = 4 + 4 + strBytes.length;

        ByteBuffer buffer = ByteBuffer.allocate(len + data.length);
        buffer.putInt(len);
        buffer.putInt(role);
        buffer.put(strBytes);
        buffer.put(data);

        return buffer.array();
    }

    public static ParsedResult deserialize(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        // Input shorter than 8 bytes makes one of these getInt calls throw
        // BufferUnderflowException.
        int len = buffer.getInt();

        int role = buffer.getInt();

        // Subtracts the length and role ints to leave only the serial: a header length of 10 gives
        // 2 serial bytes.
        int strLen = len - 8;
        // A negative length or one past the end is reported as underflow rather than failing later
        // when the array is created or filled.
        if (strLen < 0 || strLen > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] strBytes = new byte[strLen];
        buffer.get(strBytes);
        String serialNumber = new String(strBytes, StandardCharsets.UTF_8);

        // Everything after the header is file data; it may be empty.
        byte[] extraData = new byte[buffer.remaining()];
        buffer.get(extraData);

        UKeyFileWriterInfo parsed = new UKeyFileWriterInfo(role, serialNumber);
        return new ParsedResult(parsed, extraData);
    }

    public static class ParsedResult {
        public UKeyFileWriterInfo uKeyFileWriterInfo;
        public byte[] fileData;

        public ParsedResult(UKeyFileWriterInfo uKeyFileWriterInfo, byte[] fileData) {
            this.uKeyFileWriterInfo = uKeyFileWriterInfo;
            this.fileData = fileData;
        }

        public UKeyFileWriterInfo getuKeyFileWriterInfo() {
            return uKeyFileWriterInfo;
        }

        public byte[] getFileData() {
            return fileData;
        }
    }

}
