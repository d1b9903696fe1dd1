/*
 * Groups the three parts needed to read an encrypted CryptedReviewInfo as a TLV-tagged record. The
 * SM2-encrypted SM4 key is recovered first, and then that key and wrapIv decrypt encryptedData in
 * CBC mode.
 */
package org.welravio.bean.crypted;

import org.welravio.common.util.serial.TLVTag;

/**
 * review.init 的外层记录：会话密钥（SM2 加密）与 SM4-CBC 加密后的 CryptedReviewInfo。
 */
public class CryptedReviewWrap {

    /**
     * SM4-CBC 的IV
     */
    @TLVTag(1)
    private byte[] wrapIv;

    /**
     * SM2 加密的 SM4 会话密钥
     */
    @TLVTag(2)
    private byte[] encryptedKey;

    /**
     * 加密后的 CryptedReviewInfo
     */
    @TLVTag(3)
    private byte[] encryptedData;

    public CryptedReviewWrap() {
    }

    /**
     * Stores the three arrays by reference without copying, so later changes to the caller's
     * arrays show through the getters.
     */
    public CryptedReviewWrap(byte[] wrapIv, byte[] encryptedKey, byte[] encryptedData) {
        this.wrapIv = wrapIv;
        this.encryptedKey = encryptedKey;
        this.encryptedData = encryptedData;
    }

    public byte[] getWrapIv() {
        return wrapIv;
    }

    public void setWrapIv(byte[] wrapIv) {
        this.wrapIv = wrapIv;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }
}
