/*
 * Plain mutable holder for a p7 value, an encrypted key, separate IVs for the MAC and the content,
 * and a certificate serial number. Arrays are stored and returned as given, without copying.
 */
package org.welravio.bean;

import java.math.BigInteger;

public class UKeyP7Info {

    private byte[] p7;

    private byte[] encryptedKey;

    private byte[] macIv;

    private byte[] contentIv;

    /**
     * Held as a BigInteger, whereas UKeyFileWriterInfo and UKeyFileWriterInfoV2 carry serials as
     * strings, so comparing them needs a conversion.
     */
    private BigInteger certSerialNumber;

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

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

    public BigInteger getCertSerialNumber() {
        return certSerialNumber;
    }

    public void setCertSerialNumber(BigInteger certSerialNumber) {
        this.certSerialNumber = certSerialNumber;
    }

    public byte[] getP7() {
        return p7;
    }

    public void setP7(byte[] p7) {
        this.p7 = p7;
    }
}
