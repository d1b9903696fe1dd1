/*
 * Carries what an encryption or decryption call needs: the ICustomCryptor that does the work, the
 * key bytes and the UKeyP7Info that supplies the IVs. It only stores these values; nothing here
 * checks or combines them.
 */
package org.welravio.bean.crypted;

import org.welravio.bean.UKeyP7Info;

/**
 * 加解密对象
 *
 */

public class CryptedHandleBean {

    /**
     *  需要有解密handel
     */
    private ICustomCryptor cryptor;

    /**
     * 加密时预置的主密钥,使用自定义加密的时候不需要
     */
    private byte[] encryptKey;

    UKeyP7Info uKeyP7Info;

    public ICustomCryptor getCryptor() {
        return cryptor;
    }

    public void setCryptor(ICustomCryptor cryptor) {
        this.cryptor = cryptor;
    }

    public byte[] getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(byte[] encryptKey) {
        this.encryptKey = encryptKey;
    }

    public UKeyP7Info getuKeyP7Info() {
        return uKeyP7Info;
    }

    public void setuKeyP7Info(UKeyP7Info uKeyP7Info) {
        this.uKeyP7Info = uKeyP7Info;
    }
}
