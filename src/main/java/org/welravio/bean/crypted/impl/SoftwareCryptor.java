/*
 * Offers the same signing, hashing and SM4 operations as the device-backed cryptor, but in
 * software through CryptUtilManagement, using a key pair and two certificates held in memory.
 * Symmetric calls derive a content key with sm4DeriveKey from the given key, the MAC IV and a
 * salt, then run SM4 CBC with the content IV over PKCS5-padded data. encrypt and decrypt take the
 * content IV as the salt; encryptData prepends a random 16-byte salt that decryptData reads back.
 * Signing, verification and PKCS#7 failures come back as error results, while the symmetric
 * methods let exceptions propagate.
 */
package org.welravio.bean.crypted.impl;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.constant.SDKStatusImp;
import org.welravio.skf.SGDTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 软件obj对象
 */
public class SoftwareCryptor implements ICustomCryptor {

    Logger log = LoggerFactory.getLogger(HardwareCryptor.class);

    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();
    /**
     *  证书
     */
    X509Certificate issuerCert;
    /**
     * 证书
     */
    X509Certificate childCert;

    /**
     *  子证书的密钥对
     */
    KeyPair keyPair;

    /**
     * Leaves both certificates and the key pair null; this class has setters for childCert and
     * keyPair, but none for issuerCert.
     */
    public SoftwareCryptor() {
    }

    /**
     * issuerCert becomes the second entry of the PKCS#7 chain, childCert is what getSignCert
     * returns, and keyPair is used for signing and for SM3 hashing.
     */
    public SoftwareCryptor(X509Certificate issuerCert, X509Certificate childCert, KeyPair keyPair) {
        this.issuerCert = issuerCert;
        this.childCert = childCert;
        this.keyPair = keyPair;
    }

    public X509Certificate getChildCert() {
        return childCert;
    }

    public void setChildCert(X509Certificate childCert) {
        this.childCert = childCert;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * Returns the stored child certificate as it is, so the result holds null if none was set.
     */
    @Override
    public BaseResult<X509Certificate, IBaseStatus> getSignCert() {
        return BaseResult.okData(childCert);
    }

    /**
     * Signs with the stored private key; signCert is only logged on failure and does not choose
     * the key. Any exception, including one caused by a missing key pair, becomes PARAM_ERROR.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genSign(byte[] data, X509Certificate signCert) {
        try {
            byte[] bytes = cryptUtilManagement.sm2Sign(data, keyPair.getPrivate());
            return BaseResult.okData(bytes);
        } catch (Exception e) {
            log.error("genSign error param: {}, {}", data, signCert, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * A signature that does not verify gives the error SIGNATURE_VERIFICATION_FAILED rather than
     * ok(false), so callers must test the result flag; exceptions become PARAM_ERROR.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] plainData, byte[] signData, ECPublicKey publicKey) {
        try {
            boolean verifyResult = cryptUtilManagement.sm2Verify(plainData, signData, publicKey);
            if (verifyResult){
                return BaseResult.okData(verifyResult);
            }
            return BaseResult.error(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED);
        } catch (Exception e) {
            log.error("sm2Verify error param: \nplainData: {} \nsignData{}", plainData, signData, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * Chooses the hash by algorithm id: SHA-256 needs no key, SM3 uses this cryptor's own public
     * key and ignores the pubkey argument, and any other id gives PARAM_ERROR. The SM3 branch
     * throws if no key pair is set.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genHash(byte[] data, long algId, ECPublicKey pubkey) {
        if (algId == SGDTag.SGD_SHA256) {
            byte[] hash = cryptUtilManagement.digest256(data);
            return BaseResult.okData(hash);
        } else if (algId == SGDTag.SGD_SM3) {
            ECPublicKey aPublic = (ECPublicKey) keyPair.getPublic();
            byte[] hash = cryptUtilManagement.digestSM3(data, aPublic);
            return BaseResult.okData(hash);
        }
        return BaseResult.error(BaseStatusImp.PARAM_ERROR);
    }

    /**
     * The content IV is reused as the salt, so only ciphertext is returned and decrypt can derive
     * the same key from UKeyP7Info alone.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(byte[] data, byte[] encryptKey, UKeyP7Info p7Info) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // 以文件iv作为MAC盐
        byte[] macSalt = contentIv;
        // 根据mac的iv和Salt生成密钥对应的加密密钥
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        // 增加填充
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(data);
        // 内容加密
        byte[] encryptedResultData = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, paddingData, true);
        return BaseResult.okData(encryptedResultData);
    }

    /**
     * Mirrors encrypt: the same salt and key derivation, CBC decryption with contentIv, then
     * removal of the padding.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // 以文件iv作为MAC盐
        byte[] macSalt = contentIv;
        // 根据mac的iv和Salt生成密钥对应的加密密钥
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        // 内容解密
        byte[] bytes = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, encryptData, false);
        // 移除填充
        byte[] plainData = PKCS5PaddingUtils.removePadding(bytes);
        return BaseResult.okData(plainData);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encryptData(byte[] data, byte[] encryptKey, UKeyP7Info p7Info) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // The salt length of 16 matches what decryptData splits off. A new salt on each call gives
        // a different content key each time, even with the same key and IVs.
        byte[] macSalt = new byte[16];
        // 随机生成一个 0x10的Salt (存在于密文中，参与此次加密)
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(macSalt);
        // 根据mac的iv和Salt生成密钥对应的加密密钥
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        // 增加填充
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(data);
        // 内容加密
        byte[] encryptedResultData = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, paddingData, true);
        // Example: 16 salt bytes plus 32 ciphertext bytes make a 48-byte result.
        int fileLen = macSalt.length + encryptedResultData.length;
        byte[] fileByte = new byte[fileLen];
        // 前16字节写入盐
        System.arraycopy(macSalt, 0, fileByte, 0, macSalt.length);
        // 其后写入密文
        System.arraycopy(encryptedResultData, 0, fileByte, macSalt.length, encryptedResultData.length);
        return BaseResult.okData(fileByte);
    }


    @Override
    public BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // (存在于密文中，参与此次解密)
        byte[] macSalt = new byte[16];
        // Input shorter than 16 bytes makes this size negative and throws
        // NegativeArraySizeException.
        byte[] encryptedData = new byte[encryptData.length - 16];
        System.arraycopy(encryptData, 0, macSalt, 0, 16);
        System.arraycopy(encryptData, 16, encryptedData, 0, encryptedData.length);
        // 根据mac的iv和Salt生成密钥对应的加密密钥
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        // 内容解密
        byte[] bytes = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, encryptedData, false);
        // 移除填充
        byte[] plainData = PKCS5PaddingUtils.removePadding(bytes);
        return BaseResult.okData(plainData);
    }

    /**
     * The chain is the signing certificate followed by the stored issuer certificate; failures are
     * logged and returned as PARAM_ERROR.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> buildSignDataP7(X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData) {
        List<X509Certificate> x509Certificates = new ArrayList<>();
        x509Certificates.add(signCert);
        x509Certificates.add(issuerCert);
        try {
            byte[] fileSign = cryptUtilManagement.p7BuildSignData(x509Certificates, signCert, messageDigest, fileInfoData, signFileData);
            return BaseResult.okData(fileSign);
        } catch (Exception e) {
            log.error("buildSignDataP7 error: \n", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }
}
