/*
 * Performs signing, hashing and SM4 encryption and decryption on a device reached through
 * SKFInterface, and builds PKCS#7 signed data through CryptUtilManagement. Each symmetric call
 * imports the given key as a master-key handle, runs CMAC over a salt with the MAC IV to derive a
 * content key, imports that as a second handle, runs CBC with the content IV, then closes both
 * handles. encrypt and decrypt use the content IV as the salt, so output is bare ciphertext;
 * encryptData and decryptData use a random 16-byte salt that travels in front of the ciphertext.
 * Both encryptions go through cryptFunctional, with an EncryptOperation choosing the salt and the
 * output layout.
 */
package org.welravio.bean.crypted.impl;

import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.EncryptOperation;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.constant.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.welravio.skf.SGDTag;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 硬件obj对象
 */
public class HardwareCryptor implements ICustomCryptor {

    Logger log = LoggerFactory.getLogger(HardwareCryptor.class);

    /**
     * 默认 硬件
     */
    SKFInterface defaultSKF;

    /**
     * Used for the steps that do not involve the device: decoding the exported certificate text,
     * parsing certificates and building PKCS#7 data.
     */
    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();


    /**
     * The SKFInterface is stored as given and not checked here; every device call in this class
     * goes through it.
     */
    public HardwareCryptor(SKFInterface defaultSKF) {
        this.defaultSKF = defaultSKF;
    }

    /**
     * Asks the device to export a certificate with the TRUE flag, turns the returned string into
     * bytes and parses them as X.509. A parse failure is logged and returned as PARAM_ERROR.
     */
    @Override
    public BaseResult<X509Certificate, IBaseStatus> getSignCert() {
        BaseResult<String, IBaseStatus> exportCertificate = defaultSKF.exportCertificate(Boolean.TRUE);
        byte[] certDecoded = cryptUtilManagement.decode(exportCertificate.getData());
        X509Certificate signCert = null;
        try {
            signCert = cryptUtilManagement.getCertificate(certDecoded);
        } catch (Exception e) {
            log.error("cert error: cert\n{} ", signCert, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        return BaseResult.okData(signCert);
    }

    /**
     * Signing runs on the device; the certificate only supplies the public key, and a certificate
     * whose key is not an EC key fails the cast with ClassCastException.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genSign(byte[] data, X509Certificate signCert) {
        ECPublicKey publicKey = (ECPublicKey) signCert.getPublicKey();
        return defaultSKF.sm2Sign(data, publicKey);
    }

    /**
     * Hashing is delegated to the device, passing a fixed 16-character string literal as the first
     * argument together with the algorithm id, the data and the public key.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genHash(byte[] data, long algId, ECPublicKey pubkey) {
        return defaultSKF.digest("1234567812345678", algId, data, pubkey);
    }

    /**
     * Here the salt is the content IV itself and the output is the bare ciphertext, so decrypt can
     * derive the same content key from UKeyP7Info alone.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(byte[] data, byte[] encryptKey, UKeyP7Info p7Info) {
        return cryptFunctional(data, encryptKey, p7Info, new EncryptOperation() {
            @Override
            public byte[] getMacSalt(byte[] contentIV, SKFInterface defaultSKF) {
                // No new salt is made, so nothing extra has to be stored with the ciphertext.
                return contentIV;
            }

            @Override
            public byte[] concatFileByte(byte[] encryptedResultData, byte[] macSalt) {
                return encryptedResultData;
            }
        });
    }

    /**
     * Each call uses a fresh salt made of 16 random bytes from the device, so the content key
     * differs on every call. The output is the salt followed by the ciphertext, which decryptData
     * splits apart again.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encryptData(byte[] data, byte[] encryptKey, UKeyP7Info p7Info) {
        return cryptFunctional(data, encryptKey, p7Info, new EncryptOperation() {
            @Override
            public byte[] getMacSalt(byte[] contentIV, SKFInterface defaultSKF) {
                // The length of 16 must match the 16 bytes that decryptData takes from the front
                // of its input.
                return defaultSKF.getRandom(16).getData();
            }

            @Override
            public byte[] concatFileByte(byte[] encryptedResultData, byte[] macSalt) {
                // Example: a 16-byte salt and 32 bytes of ciphertext give a 48-byte output, with
                // the salt in bytes 0 to 15 and the ciphertext in bytes 16 to 47.
                int fileLen = macSalt.length + encryptedResultData.length;
                byte[] fileByte = new byte[fileLen];
                // 前16字节写入盐
                System.arraycopy(macSalt, 0, fileByte, 0, macSalt.length);
                // 其后写入密文
                System.arraycopy(encryptedResultData, 0, fileByte, macSalt.length, encryptedResultData.length);
                return fileByte;
            }
        });
    }

    /**
     * Shared encryption path. The salt has to be known before the CMAC step, because the content
     * key is the CMAC of the salt under the master key with macIv; that key is then imported and
     * used for CBC over the PKCS5-padded data with contentIv. If device encryption fails, both
     * handles are closed and the device's own result is returned unchanged. Otherwise the
     * operation builds the output and both handles are closed before returning.
     */
    public BaseResult<byte[], IBaseStatus> cryptFunctional(byte[] data, byte[] encryptKey, UKeyP7Info p7Info, EncryptOperation operation) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // 构建指针 (1026: SM4 CBC 算法标识)
        BaseResult<PointerByReference, IBaseStatus> mainKey = defaultSKF.setSymmKey(encryptKey, 1026);
        // 主密钥句柄
        PointerByReference skPointer = mainKey.getData();
        // MAC盐
        byte[] macSalt = operation.getMacSalt(p7Info.getContentIv(), defaultSKF);
        // 构造param
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        // 用主密钥对盐计算CMAC，生成文件加密密钥
        BaseResult<byte[], IBaseStatus> encryptKeyResult = defaultSKF.cMAC(skPointer, macSalt, structBlockcipherparam);
        // 生成的文件加密密钥
        byte[] fileEncryptKey = encryptKeyResult.getData();
        // 加密密钥
        BaseResult<PointerByReference, IBaseStatus> symmKey = defaultSKF.setSymmKey(fileEncryptKey, 1026);
        // This handle holds the derived content key and is the one used for the CBC encryption
        // below; it is closed along with the master handle.
        PointerByReference macPointer = symmKey.getData();
        // 构建文件加密的结构param
        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue = SKFConversionUtils.getBlockCipherParamByValue("CBC", contentIv);
        // Padding is added before the device call; decrypt and decryptData strip it only after
        // decryption.
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(data);
        // 文件加密
        BaseResult<byte[], IBaseStatus> encryptedResult = defaultSKF.encrypt(macPointer, paddingData, blockCipherParamByValue);
        if (!encryptedResult.getResult()) {
            defaultSKF.closeHandle(skPointer);
            defaultSKF.closeHandle(macPointer);
            return encryptedResult;
        }

        byte[] encryptedResultData = encryptedResult.getData();
        // The output layout is left to the operation: either the ciphertext alone, or the salt
        // followed by the ciphertext.
        byte[] fileByte = operation.concatFileByte(encryptedResultData, macSalt);
        // 关闭
        defaultSKF.closeHandle(skPointer);
        defaultSKF.closeHandle(macPointer);
        return BaseResult.okData(fileByte);
    }

    /**
     * Reverses encrypt. The salt is again the content IV, so the same master key and macIv give
     * the same content key, and the data is decrypted with contentIv. Both handles are closed
     * before padding is removed, and any device decryption failure is returned as
     * DECRYPTION_FAILED.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // 构建指针
        BaseResult<PointerByReference, IBaseStatus> mainKey = defaultSKF.setSymmKey(encryptKey, 1026);
        // 主密钥句柄
        PointerByReference skPointer = mainKey.getData();
        // 以文件iv作为MAC盐
        byte[] macSalt = contentIv;
        // 构造param
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        // 用主密钥对盐计算CMAC，生成文件加密密钥
        BaseResult<byte[], IBaseStatus> encryptKeyResult = defaultSKF.cMAC(skPointer, macSalt, structBlockcipherparam);
        // 生成的文件加密密钥
        byte[] fileEncryptKey = encryptKeyResult.getData();
        // 加密密钥
        BaseResult<PointerByReference, IBaseStatus> symmKey = defaultSKF.setSymmKey(fileEncryptKey, 1026);
        PointerByReference macPointer = symmKey.getData();
        // 构建文件加密的结构param
        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue = SKFConversionUtils.getBlockCipherParamByValue("CBC", contentIv);
        // 文件解密
        BaseResult<byte[], IBaseStatus> decrypt = defaultSKF.decrypt(macPointer, encryptData, blockCipherParamByValue);
        if (!decrypt.getResult()) {
            defaultSKF.closeHandle(skPointer);
            defaultSKF.closeHandle(macPointer);
            return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }
        defaultSKF.closeHandle(skPointer);
        defaultSKF.closeHandle(macPointer);
        byte[] decryptData = decrypt.getData();
        byte[] bytes = PKCS5PaddingUtils.removePadding(decryptData);
        return BaseResult.okData(bytes);
    }

    /**
     * Reverses encryptData. The first 16 bytes of the input are the salt and the rest is
     * ciphertext; the content key is derived from that salt and the data is decrypted with
     * contentIv. Example: 48 input bytes split into a 16-byte salt and 32 ciphertext bytes. A
     * device failure becomes DECRYPTION_FAILED.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info) {
        // 加密密钥对应的mac iv
        byte[] macIv = p7Info.getMacIv();
        // 加密 文件的 iv
        byte[] contentIv = p7Info.getContentIv();
        // 构建指针
        BaseResult<PointerByReference, IBaseStatus> mainKey = defaultSKF.setSymmKey(encryptKey, 1026);
        // 主密钥句柄
        PointerByReference skPointer = mainKey.getData();
        // (存在于密文中，参与此次解密)
        byte[] macSalt = new byte[16];
        // Input shorter than 16 bytes gives a negative size here and throws
        // NegativeArraySizeException.
        byte[] encryptedData = new byte[encryptData.length - 16];
        System.arraycopy(encryptData, 0, macSalt, 0, 16);
        System.arraycopy(encryptData, 16, encryptedData, 0, encryptedData.length);
        // 构造param
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        // 用主密钥对盐计算CMAC，生成文件加密密钥
        BaseResult<byte[], IBaseStatus> encryptKeyResult = defaultSKF.cMAC(skPointer, macSalt, structBlockcipherparam);
        // 生成的文件加密密钥
        byte[] fileEncryptKey = encryptKeyResult.getData();
        // 加密密钥
        BaseResult<PointerByReference, IBaseStatus> symmKey = defaultSKF.setSymmKey(fileEncryptKey, 1026);
        PointerByReference macPointer = symmKey.getData();
        // 构建文件加密的结构param
        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue = SKFConversionUtils.getBlockCipherParamByValue("CBC", contentIv);
        // 文件解密
        BaseResult<byte[], IBaseStatus> decrypt = defaultSKF.decrypt(macPointer, encryptedData, blockCipherParamByValue);
        if (!decrypt.getResult()) {
            defaultSKF.closeHandle(skPointer);
            defaultSKF.closeHandle(macPointer);
            return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }
        defaultSKF.closeHandle(skPointer);
        defaultSKF.closeHandle(macPointer);
        byte[] decryptData = decrypt.getData();
        byte[] bytes = PKCS5PaddingUtils.removePadding(decryptData);
        return BaseResult.okData(bytes);
    }

    /**
     * Verification runs on the device and always passes SM3 as the digest id, whatever key is
     * given.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] plainData, byte[] signData, ECPublicKey publicKey) {
        return defaultSKF.sm2Verify(plainData, signData, publicKey, SGDTag.SGD_SM3);
    }

    /**
     * Builds PKCS#7 signed data with a two-certificate chain: the signing certificate, then a root
     * certificate decoded from the Base64 CHAIN setting in SDKConfig. If the root certificate
     * cannot be parsed, a RuntimeException is thrown rather than an error result returned. A
     * failure while building is logged and returned as PARAM_ERROR.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> buildSignDataP7(X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData) {
        // 校验部分
        X509Certificate rootCert;
        try {
            rootCert = cryptUtilManagement.getCertificate(Base64Utils.decode(SDKConfig.getInstance().CHAIN));
        } catch (CertificateException | NoSuchProviderException | IOException e) {
            throw new RuntimeException(e);
        }
        List<X509Certificate> x509Certificates = new ArrayList<>();
        x509Certificates.add(signCert);
        x509Certificates.add(rootCert);
        try {
            byte[] fileSign = cryptUtilManagement.p7BuildSignData(x509Certificates, signCert, messageDigest, fileInfoData, signFileData);
            return BaseResult.okData(fileSign);
        } catch (Exception e) {
            log.error("buildSignDataP7 error: \n", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }
}
