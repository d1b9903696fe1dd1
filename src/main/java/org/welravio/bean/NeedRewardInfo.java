/*
 * Carries encrypted data, file info data, sign file data and a p7 value together as one object,
 * filled either through the four-argument constructor or field by field through setters.
 */
package org.welravio.bean;

import org.welravio.common.util.serial.TLVTag;

/**
 * Four byte-array fields, each carrying a TLVTag number used by the serial utility to tag the
 * field when encoding.
 */
public class NeedRewardInfo {

    /**
     * The tag numbers 1 to 4 are distinct and identify each field in the encoded form. Renumbering
     * one means data encoded earlier no longer maps to the same field.
     */
    @TLVTag(value = 1)
    private byte[] encryptedData;

    @TLVTag(value = 2)
    private byte[] fileInfoData;

    @TLVTag(value = 3)
    private byte[] signFileData;

    @TLVTag(value = 4)
    private byte[] p7;

    /**
     * Leaves all four arrays null until the setters fill them.
     */
    public NeedRewardInfo() {
    }

    /**
     * Stores the given arrays without copying them, so later changes a caller makes to those
     * arrays show through the getters.
     */
    public NeedRewardInfo(byte[] encryptedData, byte[] fileInfoData, byte[] signFileData, byte[] p7) {
        this.encryptedData = encryptedData;
        this.fileInfoData = fileInfoData;
        this.signFileData = signFileData;
        this.p7 = p7;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte[] getFileInfoData() {
        return fileInfoData;
    }

    public void setFileInfoData(byte[] fileInfoData) {
        this.fileInfoData = fileInfoData;
    }

    public byte[] getSignFileData() {
        return signFileData;
    }

    public void setSignFileData(byte[] signFileData) {
        this.signFileData = signFileData;
    }

    public byte[] getP7() {
        return p7;
    }

    public void setP7(byte[] p7) {
        this.p7 = p7;
    }
}
