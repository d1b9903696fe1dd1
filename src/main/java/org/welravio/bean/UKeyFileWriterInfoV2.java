/*
 * Second framing format that stores both an encryption and a signing certificate serial, each
 * prefixed with its own length, ahead of file data. Unlike UKeyFileWriterInfo, the first int is
 * the length of the whole frame including data, and deserialize ignores it. The two formats share
 * no marker, so a reader must already know which one it holds.
 */
package org.welravio.bean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * v2版本 增加了 签名证书序列号
 */
public class UKeyFileWriterInfoV2 {

    private int role;

    private String fileCryptedCertSerialNum;

    private String fileSignCertSerialNum;

    public int getRole() {
        return role;
    }

    public String getFileCryptedCertSerialNum() {
        return fileCryptedCertSerialNum;
    }

    /**
     * Both serials must be non-null before toBytes is called, because it calls getBytes on each.
     */
    public UKeyFileWriterInfoV2(int role, String fileCryptedCertSerialNum, String fileSignCertSerialNum) {
        this.role = role;
        this.fileCryptedCertSerialNum = fileCryptedCertSerialNum;
        this.fileSignCertSerialNum = fileSignCertSerialNum;

    }

    public byte[] toBytes(byte[] data) {
        byte[] cryptCertBytes = fileCryptedCertSerialNum.getBytes(StandardCharsets.UTF_8);

        byte[] signCertBytes = fileSignCertSerialNum.getBytes(StandardCharsets.UTF_8);

        // Adds the total-length int, the role, and a length int plus bytes for each serial. For
        // crypt "AB" and sign "XYZ", initLen is 4 + 4 + 4 + 2 + 4 + 3 = 21, and with 5 data bytes
        // len is 26.
        int initLen = 4 + 4 + 4 + cryptCertBytes.length + 4 + signCertBytes.length;

        int len = initLen + data.length;

        ByteBuffer buffer = ByteBuffer.allocate(len);
        // Writes the full frame size, data included, so the buffer is exactly len bytes and the
        // array is filled to the end.
        buffer.putInt(len);
        buffer.putInt(role);
        buffer.putInt(cryptCertBytes.length);
        buffer.put(cryptCertBytes);
        buffer.putInt(signCertBytes.length);
        buffer.put(signCertBytes);

        buffer.put(data);

        return buffer.array();
    }

    public static ParsedResult deserialize(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        // 总长度, 解析时不使用
        buffer.getInt();

        int role = buffer.getInt();

        int cryptCertBytesLen = buffer.getInt();
        // Rejects a negative length or one beyond the remaining bytes before allocating.
        if (cryptCertBytesLen < 0 || cryptCertBytesLen > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] cryptCertByte = new byte[cryptCertBytesLen];
        buffer.get(cryptCertByte);

        String cryptedSerialNumber = new String(cryptCertByte, StandardCharsets.UTF_8);

        int signCertBytesLen = buffer.getInt();
        // The same check for the signing serial, applied after the crypt serial has been consumed.
        if (signCertBytesLen < 0 || signCertBytesLen > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] signCertByte = new byte[signCertBytesLen];
        buffer.get(signCertByte);

        String signSerialNumber = new String(signCertByte, StandardCharsets.UTF_8);

        // The remaining bytes after both serials form the file data, which may be empty.
        byte[] extraData = new byte[buffer.remaining()];
        buffer.get(extraData);

        UKeyFileWriterInfoV2 parsed = new UKeyFileWriterInfoV2(role, cryptedSerialNumber, signSerialNumber);
        return new ParsedResult(parsed, extraData);
    }

    public static class ParsedResult {
        public UKeyFileWriterInfoV2 uKeyFileWriterInfo;
        public byte[] fileData;

        public ParsedResult(UKeyFileWriterInfoV2 uKeyFileWriterInfo, byte[] fileData) {
            this.uKeyFileWriterInfo = uKeyFileWriterInfo;
            this.fileData = fileData;
        }

        public UKeyFileWriterInfoV2 getuKeyFileWriterInfo() {
            return uKeyFileWriterInfo;
        }

        public byte[] getFileData() {
            return fileData;
        }
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setFileCryptedCertSerialNum(String fileCryptedCertSerialNum) {
        this.fileCryptedCertSerialNum = fileCryptedCertSerialNum;
    }

    public String getFileSignCertSerialNum() {
        return fileSignCertSerialNum;
    }

    public void setFileSignCertSerialNum(String fileSignCertSerialNum) {
        this.fileSignCertSerialNum = fileSignCertSerialNum;
    }
}
