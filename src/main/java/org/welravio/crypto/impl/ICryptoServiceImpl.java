/*
 * Provides the device-backed and cryptor-backed SM2/SM4 operations for encrypted storage: parsing
 * and building the key envelopes, deriving working keys, encrypting and decrypting content,
 * mapping encrypted path names, and signing. Keys flow in one order: prepareEncryptKey parses the
 * main and review P7 envelopes through parseP7 and wrapEncryptKey. It stores a CryptedHandleBean
 * holding a derived key on the DeviceWrap, and prepareCryptor then attaches a cryptor to each
 * bean. Later calls such as encrypt, decryptedMap or getFileSignPath only read those beans. The
 * review key file takes a separate round trip: genReviewKeyParam writes it, parseReviewKeyParam
 * unwraps it on the device, and genP7 and decryptConstant consume the result.
 */
package org.welravio.crypto.impl;

import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.crypted.CryptedReviewInfo;
import org.welravio.bean.crypted.CryptedReviewWrap;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.bean.crypted.impl.HardwareCryptor;
import org.welravio.bean.crypted.impl.SoftwareCryptor;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.pki.p7.RecipientInfoParse;
import org.welravio.common.util.serial.SerialUtils;
import org.welravio.common.validate.PathValidator;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.crypto.ICryptoService;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.MacCache;
import org.welravio.skf.SGDTag;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_SessionKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICryptoServiceImpl implements ICryptoService {
    private final Logger log = LoggerFactory.getLogger(ICryptoServiceImpl.class);

    /**
     * One shared management instance serves every method here, for certificate parsing, P7
     * building and parsing, SM2 key and encryption helpers, and chain checks.
     */
    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * The constructor is private, so the only instance is the one held by InnerInstance and
     * returned by getInstance.
     */
    private ICryptoServiceImpl() {
    }


    /**
     * The signature format depends on the cryptor attached by prepareCryptor. It may be a
     * HardwareCryptor on the device or a SoftwareCryptor holding a generated child key pair.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genSign(CryptedHandleBean cryptedHandleBean, byte[] data, X509Certificate signCert) {
        ICustomCryptor customSigner = cryptedHandleBean.getCryptor();
        return customSigner.genSign(data, signCert);
    }

    /**
     * Finds this device's recipient entry in an enveloped P7 and returns its still-wrapped key
     * with the two IVs. Nothing is decrypted here; wrapEncryptKey imports the wrapped key on the
     * device afterwards.
     */
    @Override
    public BaseResult<UKeyP7Info, IBaseStatus> parseP7(SKFInterface activeSKF, byte[] p7) {

        //获取UKey证书
        // 读取证书
        BaseResult<String, IBaseStatus> exportCertificate = activeSKF.exportCertificate(false);
        // exportCertificate(false) picks the certificate whose serial number must match a
        // recipient. genReviewKeyParam uses the same flag to pick the certificate it wraps the
        // review key under.
        String certificateData = exportCertificate.getData();
        X509Certificate userX509Cert = null;
        try {
            // The certificate text is decoded and then parsed. Any exception in either step ends
            // the call with KEY_CONTENT_PARSE_ERROR.
            userX509Cert = cryptUtilManagement.getCertificate(cryptUtilManagement.decode(certificateData));
        } catch (Exception e) {
            log.error("parseP7error:get userX509error : {}", certificateData, e);
            return BaseResult.error(SDKStatusImp.KEY_CONTENT_PARSE_ERROR);
        }
        BigInteger userX509CertSerialNumber = userX509Cert.getSerialNumber();

        RecipientInfoParse decryptInfo = null;

        P7ParseEnvelopedData parse = null;
        try {
            parse = cryptUtilManagement.p7ParseEnvelopedData(p7);
        } catch (Exception e) {
            log.error("parseP7error: p7: {}", HexStringUtils.toHexString(p7), e);
            return BaseResult.error(SDKStatusImp.KEY_CONTENT_PARSE_ERROR);
        }
        byte[] encryptedContent = parse.getP7encryptedContent();
        List<RecipientInfoParse> recipientInfoParses = parse.getRecipientInfoParses();
        // Recipients are matched on serial number alone, and the first match wins. If none
        // matches, the call ends with KEY_UKEY_PARSE_ERROR.
        for (RecipientInfoParse recipientInfoParse : recipientInfoParses) {
            if (userX509CertSerialNumber.equals(recipientInfoParse.getRecipientSerialNumber())) {
                decryptInfo = recipientInfoParse;
                break;
            }
        }
        if (decryptInfo == null) {
            log.error("error key parse p7! ");
            return BaseResult.error(SDKStatusImp.KEY_UKEY_PARSE_ERROR);
        }
        byte[] encryptedKey = decryptInfo.getEncryptedKey();

        // genP7 writes the envelope content as 32 bytes: macIv in bytes 0 to 15, then contentIv in
        // bytes 16 to 31. Content shorter than 32 bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        byte[] macIv = new byte[16];
        byte[] contentIv = new byte[16];

        System.arraycopy(encryptedContent, 0, macIv, 0, 16);
        System.arraycopy(encryptedContent, 16, contentIv, 0, 16);

        UKeyP7Info uKeyP7Info = new UKeyP7Info();
        uKeyP7Info.setEncryptedKey(encryptedKey);
        uKeyP7Info.setContentIv(contentIv);
        uKeyP7Info.setMacIv(macIv);

        uKeyP7Info.setCertSerialNumber(userX509CertSerialNumber);

        // The raw P7 is kept alongside its parsed parts, so callers can store or rewrite the
        // envelope unchanged.
        uKeyP7Info.setP7(p7);
        return BaseResult.okData(uKeyP7Info);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> genHash(CryptedHandleBean cryptedHandleBean, byte[] data, long algId, ECPublicKey pubkey) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();

        return cryptor.genHash(data, algId, pubkey);
    }

    /**
     * Unlike the overload above, this hashes on the device itself, passing a fixed 16-character
     * string as the first argument of digest together with the public key.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genHash(SKFInterface skf, byte[] data, long algId, ECPublicKey pubkey) {
        return skf.digest("1234567812345678", algId, data, pubkey);
    }


    /**
     * Turns a set of stored, encrypted paths into a lookup from readable path to stored path. The
     * first segment of each path is kept as it is, and each later segment is treated as an
     * encrypted name.
     */
    @Override
    public BaseResult<HAFSCache, IBaseStatus> decryptedMap(Set<String> filePaths, CryptedHandleBean cryptedHandleBean, MacCache macCache) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();

        byte[] encryptKey = cryptedHandleBean.getEncryptKey();

        // Maps each encrypted segment name to its plain name. It is shared across all paths, so a
        // name used in many paths is decrypted only once.
        Map<String, String> cryptedToDecryptcache = new HashMap<>();
        // The reverse of the map above. If two encrypted names decrypt to the same plain name, the
        // later one overwrites the earlier.
        Map<String, String> cache = new HashMap<>();
        // Maps each full readable path to the stored path it came from. This is the main result.
        Map<String, String> cryptedMatchMap = new HashMap<>();

        filePaths.forEach(filepath -> {
            List<String> fileDirs = PathValidator.splitPath(filepath);
            // The rebuilt path starts with a single backslash followed by the first segment
            // unchanged. For example, "root" with segments E1 and E2 that decrypt to "docs" and
            // "a.txt" becomes the key "\root\docs\a.txt".
            StringBuilder decryptedDirs = new StringBuilder("\\");
            decryptedDirs.append(fileDirs.get(0)).append("\\");
            for (int i = 1; i < fileDirs.size(); i++) {
                String encrypted = fileDirs.get(i);
                String decryptDir = cryptedToDecryptcache.get(encrypted);
                if (decryptDir == null) {
                    // A name the MacCache already knows skips Base64 decoding and device
                    // decryption entirely.
                    String decryptStr = macCache.getKeyByValue(encrypted);
                    if (decryptStr == null) {
                        byte[] data;
                        try {
                            data = Base64Utils.decode(encrypted);
                        } catch (IllegalArgumentException e) {
                            // a name that is not Base64 is not encrypted either; its path is left out
                            return;
                        }
                        // Names are decrypted with the main bean's derived key and P7 info through
                        // whichever cryptor prepareCryptor attached.
                        BaseResult<byte[], IBaseStatus> decrypted = cryptor.decrypt(data, encryptKey, p7Info);
                        byte[] decryptData = decrypted.getData();
                        // a name that does not decrypt cannot be mapped; its path is left out
                        if (decryptData == null) {
                            // Inside forEach, return only skips the current path. Segments of that
                            // path decrypted before the failing one stay in both caches.
                            return;
                        }
                        decryptStr = new String(decryptData, StandardCharsets.UTF_8);
                    }
                    // Names are cached only after they decrypt successfully, so a failed name is
                    // tried again when a later path contains it.
                    cryptedToDecryptcache.put(encrypted, decryptStr);
                    cache.put(decryptStr, encrypted);
                    decryptDir = decryptStr;
                }
                decryptedDirs.append(decryptDir);
                // A separator is added only between segments, so the rebuilt path has no trailing
                // backslash.
                if (i < fileDirs.size() - 1) {
                    decryptedDirs.append("\\");
                }
            }
            cryptedMatchMap.put(decryptedDirs.toString(), filepath);
        });

        HAFSCache hafsCache = new HAFSCache();
        hafsCache.setCryptedMatchMap(cryptedMatchMap);
        hafsCache.setCryptedCache(cache);
        hafsCache.setRevertCryptedCache(cryptedToDecryptcache);

        return BaseResult.okData(hafsCache);
    }


    /**
     * encrypt, decrypt, encryptData and decryptData each unpack the handle bean the same way. They
     * differ only in which cryptor method they call, so the byte formats are set by the cryptor
     * attached in prepareCryptor.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(byte[] data, CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();

        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();

        return customEncryptor.encrypt(data, encryptKey,
                p7Info
        );
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptedData, CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();

        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();

        return customEncryptor.decrypt(encryptedData, encryptKey, p7Info);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encryptData(byte[] data, CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();

        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();

        return customEncryptor.encryptData(data, encryptKey,
                p7Info
        );
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptedData, CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();

        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();

        return customEncryptor.decryptData(encryptedData, encryptKey, p7Info);
    }

    /**
     * Encrypts on the device. It imports the wrapped session key, derives a per-call content key
     * as the CMAC of a random salt, and CBC-encrypts the padded data with contentIv. The output is
     * salt followed by ciphertext.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFInterface activeSKF, byte[] data, byte[] encryptedKey, byte[] macIv, byte[] contentIv) {
        //设置会话秘钥
        BaseResult<PointerByReference, IBaseStatus> importSessionKey = activeSKF.importSessionKey(true, SGDTag.SGD_SM4_CBC, encryptedKey);

        PointerByReference skPointer = importSessionKey.getData();
        //first cmac macKey macSalt 与加密文件头拼接

        BaseResult<byte[], IBaseStatus> random = activeSKF.getRandom(16);
        // A fresh 16-byte salt on every call gives a different content key each time, even for the
        // same data. The salt is stored in front of the output so that decrypt can derive the same
        // key again.
        byte[] macSalt = random.getData();

        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        //获取EncryptKey,使用CMac算法
        BaseResult<byte[], IBaseStatus> encryptKeyResult = activeSKF.cMAC(skPointer, macSalt, structBlockcipherparam);
        byte[] encryptKey = encryptKeyResult.getData();

        //SetSymmKey
        BaseResult<PointerByReference, IBaseStatus> symmKey = activeSKF.setSymmKey(encryptKey, 1026);
        PointerByReference macPointer = symmKey.getData();

        //EncryptInit
        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue = SKFConversionUtils.getBlockCipherParamByValue("CBC", contentIv);

        // The data is padded before device encryption, and decrypt strips the padding only after
        // the device call.
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(data);
        BaseResult<byte[], IBaseStatus> encryptedResult = activeSKF.encrypt(macPointer,
                paddingData,
                blockCipherParamByValue);
        // Both device handles are closed on the failure path and on the success path.
        if (!encryptedResult.getResult()) {
            activeSKF.closeHandle(skPointer);
            activeSKF.closeHandle(macPointer);
            return encryptedResult;
        }
        byte[] encryptedResultData = encryptedResult.getData();

        // The output is 16 salt bytes followed by the ciphertext, so its length is 16 plus the
        // ciphertext length.
        int fileLen = macSalt.length + encryptedResultData.length;
        byte[] fileByte = new byte[fileLen];

        System.arraycopy(macSalt, 0, fileByte, 0, macSalt.length);
        System.arraycopy(encryptedResultData, 0, fileByte, macSalt.length, encryptedResultData.length);

        activeSKF.closeHandle(skPointer);
        activeSKF.closeHandle(macPointer);

        return BaseResult.okData(fileByte);
    }

    /**
     * Reverses the device encrypt above. It takes the first 16 bytes as the salt, derives the same
     * content key from it, decrypts the remainder with contentIv and removes the padding.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFInterface activeSKF, byte[] encryptData, byte[] encryptedKey, byte[] macIv, byte[] contentIv) {
        //设置会话秘钥
        BaseResult<PointerByReference, IBaseStatus> importSessionKey = activeSKF.importSessionKey(true, SGDTag.SGD_SM4_CBC, encryptedKey);
        PointerByReference skPointer = importSessionKey.getData();

        // first cmac & encryptedData
        byte[] macSalt = new byte[16];
        // Input shorter than 16 bytes makes this length negative, and the array allocation throws
        // NegativeArraySizeException.
        byte[] encryptedData = new byte[encryptData.length - 16];

        System.arraycopy(encryptData, 0, macSalt, 0, 16);
        System.arraycopy(encryptData, 16, encryptedData, 0, encryptedData.length);

        // The derivation matches encrypt step for step: session key, macIv and salt. Any other IV
        // or salt here gives a different key, and decryption fails.
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        //获取EncryptKey,使用CMac算法
        BaseResult<byte[], IBaseStatus> encryptKeyResult = activeSKF.cMAC(skPointer, macSalt, structBlockcipherparam);
        byte[] encryptKey = encryptKeyResult.getData();

        //SetSymmKey
        BaseResult<PointerByReference, IBaseStatus> symmKey = activeSKF.setSymmKey(encryptKey, 1026);
        PointerByReference macPointer = symmKey.getData();

        //DecryptInit
        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue =
                SKFConversionUtils.getBlockCipherParamByValue(
                        "CBC",
                        contentIv
                );

        BaseResult<byte[], IBaseStatus> decrypt = activeSKF.decrypt(macPointer, encryptedData, blockCipherParamByValue);
        if (!decrypt.getResult()) {
            activeSKF.closeHandle(skPointer);
            activeSKF.closeHandle(macPointer);
            // Any device failure is reported as DECRYPTION_FAILED rather than with the device's
            // own status.
            return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }

        activeSKF.closeHandle(skPointer);
        activeSKF.closeHandle(macPointer);

        byte[] decryptData = decrypt.getData();
        // Padding is removed only after both handles are closed.
        byte[] bytes = PKCS5PaddingUtils.removePadding(decryptData);
        return BaseResult.okData(bytes);
    }

    /**
     * Verification always uses SM3 as the digest algorithm on the device.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(SKFInterface activeSKF, byte[] inData, byte[] signData, ECPublicKey publicKey) {
        return activeSKF.sm2Verify(
                inData,
                signData,
                publicKey,
                SGDTag.SGD_SM3
        );
    }

    /**
     * sm2验签
     *
     * @param signData 签名数据
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(CryptedHandleBean cryptedHandleBean, byte[] decrypted, byte[] signData, ECPublicKey publicKey) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        return cryptor.sm2Verify(decrypted, signData, publicKey);
    }


    /**
     * Builds an enveloped P7. Its content is the 32 bytes macIv plus contentIv, and each
     * certificate gets the SM4 key encrypted under its public key. parseP7 reads this layout back.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genP7(DeviceWrap deviceWrap,
                                                 List<X509Certificate> certificates,
                                                 UKeyFileEnum uKeyFileEnum,
                                                 byte[] reviewKeyFileData
    ) {


        SKFInterface skf = deviceWrap.getSkf();

        byte[] macIv = new byte[16];
        byte[] contentIv = new byte[16];
        byte[] sm4Key = new byte[16];

        // For the main key file, fresh IVs and a new SM4 key are generated. For the review key
        // file, the values come from the CryptedReviewInfo that parseReviewKeyParam returns, so
        // the envelope carries the same key as the review file.
        if (uKeyFileEnum == UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE) {
            macIv = skf.getRandom(16).getData();
            contentIv = skf.getRandom(16).getData();
            sm4Key = cryptUtilManagement.sm4GenKey();
        } else if (uKeyFileEnum == UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE) {
            try {
                CryptedReviewInfo reviewInfo = SerialUtils.deserialize(reviewKeyFileData, CryptedReviewInfo.class);

                macIv = reviewInfo.getMacIv();
                contentIv = reviewInfo.getContentIv();
                sm4Key = reviewInfo.getSm4Key();
            } catch (CertificateEncodingException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        byte[] p7encryptedContent = new byte[32];
        System.arraycopy(macIv, 0, p7encryptedContent, 0, 16);
        System.arraycopy(contentIv, 0, p7encryptedContent, 16, 16);

        List<byte[]> recipientInfo = new ArrayList<>();

        // Recipient entries are added in certificate order. Each holds the SM2 ciphertext of the
        // same SM4 key, converted into the device's ECCCIPHERBLOB byte layout.
        for (X509Certificate certificate : certificates) {
            //使用sm4Key 的sm2密文作为p7 RecipientInfo 密文
            byte[] encrypt = cryptUtilManagement.sm2Encrypt(certificate.getPublicKey(), sm4Key);
            Struct_ECCCIPHERBLOB structEcccipherblob = SKFConversionUtils.parseSM2Cipher(encrypt);

            byte[] encryptedBytes = SKFConversionUtils.eccCipherBlob2ByteArrays(structEcccipherblob);
            recipientInfo.add(encryptedBytes);
        }
        byte[] p7 = null;

        try {
            // Any exception while building the envelope ends the call with PARAM_ERROR.
            p7 = cryptUtilManagement.p7BuildEnvelopedData(certificates, recipientInfo, p7encryptedContent);
        } catch (Exception e) {
            log.error("p7 create error: p7encryptedContent\n{} ",
                    p7encryptedContent
                    , e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        return BaseResult.okData(p7);
    }

    /**
     * Derives a stable storage name for a file: the Base64 text of the SHA-256 hash of its
     * normalized absolute path.
     */
    @Override
    public BaseResult<String, IBaseStatus> getFileSignPath(String encryptedFileRoot, String dirPath, String fileName, CryptedHandleBean cryptedHandleBean) {

        String absolutePath = encryptedFileRoot;
        if (!"\\".equals(dirPath) || !"".equals(dirPath)) {
            absolutePath = encryptedFileRoot + "\\" + dirPath;
        }
        String fileAbsolutePath = absolutePath + "\\" + fileName;

        // Runs of backslashes collapse to one. For example, root "C:\enc", directory "\" and file
        // "a" join to "C:\enc\\\a", which becomes "C:\enc\a".
        fileAbsolutePath = fileAbsolutePath.replaceAll("\\\\+", "\\\\");

        ICustomCryptor customCrypter = cryptedHandleBean.getCryptor();
        // No public key is passed, since SHA-256 needs none. The hash comes from the main bean's
        // cryptor.
        BaseResult<byte[], IBaseStatus> hashResult = customCrypter.genHash(fileAbsolutePath.getBytes(StandardCharsets.UTF_8), SGDTag.SGD_SHA256, null);
        if (!hashResult.getResult()) {
            return BaseResult.error(hashResult.getStatus());
        }

        String path = Base64Utils.toBase64String(hashResult.getData());


        return BaseResult.okData(path);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> buildSignDataP7(CryptedHandleBean cryptedHandleBean, X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        return cryptor.buildSignDataP7(signCert, messageDigest, fileInfoData, signFileData);
    }

    /**
     * Any parsing exception becomes PARAM_ERROR, and the input is not logged.
     */
    @Override
    public BaseResult<PKCS7ParsedSignData, IBaseStatus> parseSignedDataP7(byte[] p7Sign) {
        try {
            PKCS7ParsedSignData pkcs7ParsedData = cryptUtilManagement.p7ParseSignedData(p7Sign);
            return BaseResult.okData(pkcs7ParsedData);
        } catch (Exception e) {
            log.error("parseSignedDataP7 error: \n", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }


    @Override
    public BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(DeviceWrap deviceWrap, String name, byte[] data) {
        return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
    }


    /**
     * Parses and derives the main key first, then the review key, storing each bean on the
     * DeviceWrap. If the review step fails, the main bean is already set. This must run before
     * prepareCryptor, which reads both beans.
     */
    @Override
    public BaseResult<DeviceWrap, IBaseStatus> prepareEncryptKey(DeviceWrap deviceWrap,
                                                                 byte[] mainP7,
                                                                 byte[] reviewP7
    ) {
        SKFInterface activeSKF = deviceWrap.getSkf();

        BaseResult<CryptedHandleBean, IBaseStatus> wrapMain = wrapEncryptKey(activeSKF, mainP7);
        if (!wrapMain.getResult()) {
            return BaseResult.error(wrapMain.getStatus());
        }

        deviceWrap.setCryptedHandleBean(wrapMain.getData());

        BaseResult<CryptedHandleBean, IBaseStatus> wrapReview = wrapEncryptKey(activeSKF, reviewP7);
        if (!wrapReview.getResult()) {
            return BaseResult.error(wrapReview.getStatus());
        }

        deviceWrap.setReviewcryptedHandleBean(wrapReview.getData());
        return BaseResult.okData(deviceWrap);
    }

    /**
     * Imports the P7's wrapped key on the device and derives the working key from it. The derived
     * key bytes are kept in a new handle bean together with the parsed P7 info.
     */
    private BaseResult<CryptedHandleBean, IBaseStatus> wrapEncryptKey(SKFInterface activeSKF, byte[] p7) {
        BaseResult<UKeyP7Info, IBaseStatus> parseResult = parseP7(activeSKF, p7);
        if (!parseResult.getResult()) {
            return BaseResult.error(parseResult.getStatus());
        }

        UKeyP7Info p7Info = parseResult.getData();
        byte[] encryptedKey = p7Info.getEncryptedKey();

        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();

        //设置会话秘钥
        BaseResult<PointerByReference, IBaseStatus> importSessionKey = activeSKF.importSessionKey(true, SGDTag.SGD_SM4_CBC, encryptedKey);

        PointerByReference skPointer = importSessionKey.getData();
        //first cmac
        byte[] macSalt = contentIv;
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        //获取EncryptKey,使用CMac算法
        BaseResult<byte[], IBaseStatus> encryptKeyResult = activeSKF.cMAC(skPointer, macSalt, structBlockcipherparam);
        byte[] encryptKey = encryptKeyResult.getData();

        CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
        cryptedHandleBean.setEncryptKey(encryptKey);
        cryptedHandleBean.setuKeyP7Info(p7Info);

        // Only the session-key handle is opened here. The derived key leaves as plain bytes in the
        // bean.
        activeSKF.closeHandle(skPointer);
        return BaseResult.okData(cryptedHandleBean);
    }

    /**
     * Attaches cryptors to both beans. Both must already exist, so prepareEncryptKey must have
     * succeeded first.
     */
    @Override
    public BaseResult<CryptedHandleBean, IBaseStatus> prepareCryptor(DeviceWrap deviceWrap) {

        int role = deviceWrap.getRole();
        SKFInterface defaultSKF = deviceWrap.getSkf();

        CryptedHandleBean cryptedHandleBean = deviceWrap.getCryptedHandleBean();

        // The main bean always gets a HardwareCryptor. Only the review bean's cryptor depends on
        // the role.
        cryptedHandleBean.setCryptor(new HardwareCryptor(defaultSKF));

        ICustomCryptor cryptor;
        // For role 3 and above, a software cryptor is used with a new SM2 key pair and a child
        // certificate signed by the device. For role 2 and below, the review bean also gets a
        // HardwareCryptor.
        if (role > 2) {
            //创建由UKey签名证书签发的子证书
            KeyPair keyPair = null;
            X509Certificate childCert = null;
            X509Certificate issueSignCertX509 = null;
            try {
                String label = deviceWrap.getLabel();
                // exportCertificate(true) picks the certificate that becomes the child
                // certificate's issuer and whose public key is passed to the device signature.
                BaseResult<String, IBaseStatus> exportCertificate = defaultSKF.exportCertificate(true);
                String signCert = exportCertificate.getData();

                issueSignCertX509 = cryptUtilManagement.getCertificateFromBase64Str(signCert);

                //创建公私钥
                keyPair = cryptUtilManagement.sm2GenKey();

                byte[] tbsDer = cryptUtilManagement.tbsCertDerGen(
                        issueSignCertX509,
                        keyPair,
                        label
                );

                // Only the TBS structure is signed on the device. The signature is then combined
                // with the TBS bytes into the final certificate DER.
                BaseResult<byte[], IBaseStatus> signResult = defaultSKF.sm2Sign(tbsDer, (ECPublicKey) issueSignCertX509.getPublicKey());
                byte[] signature = signResult.getData();
                byte[] certDer = cryptUtilManagement.buildCertDerEncode(tbsDer, signature);
                childCert = cryptUtilManagement.getCertificate(certDer);

            } catch (CertificateException | IOException | NoSuchProviderException e) {
                log.error("prepareSigner error: ", e);
                return BaseResult.error(SDKStatusImp.KEY_UKEY_SIGNER_ERROR);
            }
            cryptor = new SoftwareCryptor(issueSignCertX509, childCert, keyPair);
        } else {
            cryptor = new HardwareCryptor(defaultSKF);
        }

        CryptedHandleBean reviewcryptedHandleBean = deviceWrap.getReviewcryptedHandleBean();
        reviewcryptedHandleBean.setCryptor(cryptor);

        // The main bean is returned even though the role decides only the review bean's cryptor.
        return BaseResult.okData(cryptedHandleBean);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> checkCertChainValidate(List<X509Certificate> certificates) {

        // A failed chain check returns an error status, so a successful result always carries
        // true.
        boolean chainValid = cryptUtilManagement.checkCertChainValidate(certificates);
        if (chainValid) return BaseResult.okData(chainValid);
        return BaseResult.error(SDKStatusImp.CERTIFICATE_CHAIN_VERIFICATION_FAILED);
    }

    /**
     * Creates the review key file. Random IVs and an SM4 key are serialized, padded and
     * CBC-encrypted under a session key exported from the device for the user's certificate. The
     * result is stored with its IV and the wrapped session key.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genReviewKeyParam(DeviceWrap deviceWrap) {
        SKFInterface skf = deviceWrap.getSkf();

        byte[] macIv = skf.getRandom(16).getData();
        byte[] contentIv = skf.getRandom(16).getData();
        // All three values come from the device's random generator, unlike genP7's main key, which
        // uses sm4GenKey.
        byte[] sm4Key = skf.getRandom(16).getData();

        // 获取证书
        BaseResult<String, IBaseStatus> exportCertificate = skf.exportCertificate(false);
        String userCert = exportCertificate.getData();
        X509Certificate userX509Cert;
        try {
            userX509Cert = cryptUtilManagement.getCertificateFromBase64Str(userCert);
        } catch (Exception e) {
            log.error("cert error: cert\n{} ",
                    userCert
                    , e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

        // The call returns both an open session-key handle, used below to encrypt, and that key
        // wrapped under the certificate's public key, stored for parseReviewKeyParam.
        BaseResult<Struct_SessionKey, IBaseStatus> sessionKeyResult = skf.eCCExportSessionKey((ECPublicKey) userX509Cert.getPublicKey(), SGDTag.SGD_SM4_CBC);

        Struct_SessionKey sessionKey = sessionKeyResult.getData();
        byte[] wrappedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(sessionKey.getEcccipherblob());


        PointerByReference phSessionKey = sessionKey.getPhSessionKey();

        CryptedReviewInfo cryptedReviewInfo = new CryptedReviewInfo(macIv, contentIv, sm4Key);

        BaseResult<byte[], IBaseStatus> serial = SerialUtils.serial(cryptedReviewInfo);

        byte[] serialData = serial.getData();
        // 加密
        byte[] padPKCS5 = PKCS5PaddingUtils.padPKCS5(serialData);

        // A fresh 16-byte IV is used for this wrap and stored in the file, since
        // parseReviewKeyParam needs it to decrypt.
        byte[] wrapIv = skf.getRandom(16).getData();
        //EncryptInit
        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue = SKFConversionUtils.getBlockCipherParamByValue("CBC", wrapIv);

        BaseResult<byte[], IBaseStatus> encrypt = skf.encrypt(phSessionKey, padPKCS5, blockCipherParamByValue);

        byte[] encryptData = encrypt.getData();

        CryptedReviewWrap cryptedReviewWrap = new CryptedReviewWrap(wrapIv, wrappedKey, encryptData);

        // The session key is closed only after encryption, because the encryption needs the open
        // handle.
        skf.closeHandle(phSessionKey);

        // The wrap is serialized as the file content. parseReviewKeyParam deserializes this same
        // CryptedReviewWrap type.
        return SerialUtils.serial(cryptedReviewWrap);
    }

    /**
     * Reverses genReviewKeyParam. It imports the wrapped session key, decrypts with the stored IV
     * and removes the padding. The result is the serialized CryptedReviewInfo bytes that genP7 and
     * decryptConstant deserialize.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> parseReviewKeyParam(DeviceWrap activeDevice, byte[] reviewKeyFileData) {
        SKFInterface skf = activeDevice.getSkf();

        CryptedReviewWrap deserialize = null;
        try {
            deserialize = SerialUtils.deserialize(reviewKeyFileData, CryptedReviewWrap.class);
        } catch (Exception e) {
            log.error("parseReviewKeyParam err: deviceName {}, reviewKey{}", activeDevice, HexStringUtils.toHexString(reviewKeyFileData));
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

        byte[] encryptedData = deserialize.getEncryptedData();
        byte[] wrapIv = deserialize.getWrapIv();
        byte[] encryptedKey = deserialize.getEncryptedKey();

        BaseResult<PointerByReference, IBaseStatus> importSessionKey = skf.importSessionKey(true, SGDTag.SGD_SM4_CBC, encryptedKey);
        PointerByReference pointer = importSessionKey.getData();

        Struct_BLOCKCIPHERPARAM.ByValue blockCipherParamByValue = SKFConversionUtils.getBlockCipherParamByValue("CBC", wrapIv);

        BaseResult<byte[], IBaseStatus> decrypt = skf.decrypt(pointer, encryptedData, blockCipherParamByValue);
        if (!decrypt.getResult()) {
            return BaseResult.error(decrypt.getStatus());
        }
        byte[] decryptData = decrypt.getData();

        // The output is still in serialized form. Callers deserialize it into CryptedReviewInfo
        // themselves.
        byte[] removePaddingData = PKCS5PaddingUtils.removePadding(decryptData);

        skf.closeHandle(pointer);
        return BaseResult.okData(removePaddingData);
    }

    /**
     * Decrypts a hex-encoded value with a key derived from the review key file rather than from
     * the main P7. The result is read as UTF-8 text.
     */
    @Override
    public BaseResult<String, IBaseStatus> decryptConstant(DeviceWrap deviceWrap, byte[] reviewData, String constant) {

        SKFInterface skf = deviceWrap.getSkf();
        BaseResult<byte[], IBaseStatus> parseReviewKeyParam = parseReviewKeyParam(deviceWrap, reviewData);
        if (!parseReviewKeyParam.getResult()) {
            return BaseResult.error(parseReviewKeyParam.getStatus());
        }

        byte[] reviewKeyFileData = parseReviewKeyParam.getData();
        CryptedReviewInfo reviewInfo = null;
        try {
            reviewInfo = SerialUtils.deserialize(reviewKeyFileData, CryptedReviewInfo.class);
        } catch (Exception e) {
            // the decrypted data holds the sm4 key, so it is not logged
            log.error("SerialUtils.deserialize error", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // Only the two IVs are set. This P7 info carries no wrapped key, because the SM4 key is
        // already plain here.
        UKeyP7Info p7Info = new UKeyP7Info();
        p7Info.setMacIv(reviewInfo.getMacIv());
        p7Info.setContentIv(reviewInfo.getContentIv());

        CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
        cryptedHandleBean.setCryptor(new HardwareCryptor(skf));
        cryptedHandleBean.setuKeyP7Info(p7Info);

        //设置会话秘钥
        BaseResult<PointerByReference, IBaseStatus> symmKey = skf.setSymmKey(reviewInfo.getSm4Key(), 1026);

        PointerByReference skPointer = symmKey.getData();
        //first cmac
        byte[] macSalt = reviewInfo.getContentIv();
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = SKFConversionUtils.getBlockCipherParam("CBC", reviewInfo.getMacIv());
        //获取EncryptKey,使用CMac算法
        BaseResult<byte[], IBaseStatus> encryptKeyResult = skf.cMAC(skPointer, macSalt, structBlockcipherparam);
        byte[] encryptKey = encryptKeyResult.getData();
        cryptedHandleBean.setEncryptKey(encryptKey);

        skf.closeHandle(skPointer);

        // The constant is hex text, decoded to the ciphertext bytes before decryptData runs.
        byte[] decode = HexStringUtils.decode(constant);

        // The derived key goes through the same decryptData path as the main bean, using a
        // HardwareCryptor on this device.
        BaseResult<byte[], IBaseStatus> decrypt = decryptData(decode, cryptedHandleBean);
        if (!decrypt.getResult()) {
            return BaseResult.error(decrypt.getStatus());
        }
        byte[] decryptData = decrypt.getData();
        String dataStr = new String(decryptData, StandardCharsets.UTF_8);
        return BaseResult.okData(dataStr);
    }


    /**
     * Holder class for the single instance, created when getInstance first loads this class, by
     * the JVM's class-initialization rules.
     */
    private static class InnerInstance {
        private static final ICryptoServiceImpl instance = new ICryptoServiceImpl();
    }

    public static ICryptoService getInstance() {
        return ICryptoServiceImpl.InnerInstance.instance;
    }


}
