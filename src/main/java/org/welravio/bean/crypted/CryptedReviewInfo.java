/*
 * Holds the three SM4 values (the IV for the MAC step, the IV for content encryption and the key
 * itself), marked with TLV tags 1, 2 and 3 so a TLV serializer can write and read each field by
 * tag number.
 */
package org.welravio.bean.crypted;

import org.welravio.common.util.serial.TLVTag;

public class CryptedReviewInfo {

    /**
     * 计算MAC时的IV
     */
    @TLVTag(1)
    private byte[] macIv;

    /**
     * sm4加密文件时的IV
     */
    @TLVTag(2)
    private byte[] contentIv;

    /**
     * sm4密钥
     */
    @TLVTag(3)
    private byte[] sm4Key;


    public byte[] getMacIv() {
        return macIv;
    }

    public void setMacIv(byte[] macIv) {
        this.macIv = macIv;
    }

    public byte[] getContentIv() {
        return contentIv;
    }

    public void setContentIv(byte[] contentIv) {
        this.contentIv = contentIv;
    }

    public byte[] getSm4Key() {
        return sm4Key;
    }

    public void setSm4Key(byte[] sm4Key) {
        this.sm4Key = sm4Key;
    }

    public CryptedReviewInfo() {
    }

    /**
     * Stores the given array references directly, so later changes to the caller's arrays show
     * through.
     */
    public CryptedReviewInfo(byte[] macIv, byte[] contentIv, byte[] sm4Key) {
        this.macIv = macIv;
        this.contentIv = contentIv;
        this.sm4Key = sm4Key;
    }
}
