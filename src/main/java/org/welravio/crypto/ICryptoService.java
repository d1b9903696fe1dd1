package org.welravio.crypto;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Set;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.MacCache;
import org.welravio.skf.SKFInterface;

/**
 * Cryptographic operations over a device; most take a CryptedHandleBean, while the deprecated
 * overloads take an SKFInterface with explicit key material.
 */
public interface ICryptoService {


    /**
     * 生成签名
     * @param cryptor cryptor
     * @param data 数据
     * @param signCert 签名证书
     */
    BaseResult<byte[], IBaseStatus> genSign(CryptedHandleBean cryptor, byte[] data, X509Certificate signCert);

    /**
     * 解析p7并且验证证书链
     */
    BaseResult<UKeyP7Info, IBaseStatus> parseP7(SKFInterface skf, byte[] p7);

    /**
     * 使用自己操作证书生成hash值
     * @param cryptor 加解密器
     * @param data 要生成hash的数据
     * @param algId 杂凑算法标识
     * @param publicKey 自定义的公钥，为空是使用分配的证书即可
     * @return hash 数值
     *
     */
    BaseResult<byte[], IBaseStatus> genHash(CryptedHandleBean cryptor, byte[] data, long algId, ECPublicKey publicKey);

    /**
     * 使用自己操作证书生成hash值
     * @param skf Skf接口
     * @param data 要生成hash的数据
     * @param algId 杂凑算法标识
     * @param publicKey 自定义的公钥，为空是使用分配的证书即可
     * @return hash 数值
     *
     */
    BaseResult<byte[], IBaseStatus> genHash(SKFInterface skf, byte[] data, long algId, ECPublicKey publicKey);

    /**
     * 解密已生成的 HAFS 结构
     * @param macSet mac地址集合
     * @param cryptor 解密器
     * @param macCache macCache
     */
    BaseResult<HAFSCache, IBaseStatus> decryptedMap(Set<String> macSet, CryptedHandleBean cryptor, MacCache macCache);

    /**
     * 使用密钥来加密数据
     * @param data 未加密的数据
     * @return 加密后的数据
     */
    BaseResult<byte[], IBaseStatus> encrypt(byte[] data, CryptedHandleBean cryptor);

    /**
     * 使用密钥来解密数据
     * @param data 已加密的数据
     * @return 解密后的数据
     */
    BaseResult<byte[], IBaseStatus> decrypt(byte[] data, CryptedHandleBean cryptor);


    /**
     * Separate from encrypt(byte[], CryptedHandleBean); both take the same arguments, so pick by
     * name, not signature.
     */
    BaseResult<byte[], IBaseStatus> encryptData(byte[] srcData, CryptedHandleBean cryptor);

    BaseResult<byte[], IBaseStatus> decryptData(byte[] srcData, CryptedHandleBean cryptor);


    /**
     * 对改为使用 CryptedHandleBean 的方式
     */
    @Deprecated
    BaseResult<byte[], IBaseStatus> encrypt(SKFInterface skf, byte[] data, byte[] encryptedKey, byte[] macIv, byte[] contentIv);

    @Deprecated
    BaseResult<byte[], IBaseStatus> decrypt(SKFInterface skf, byte[] data, byte[] encryptedKey, byte[] macIv, byte[] contentIv);

    /**
     * Returns Boolean data; check getResult first, since a failed call and a failed verification
     * are distinct outcomes.
     */
    BaseResult<Boolean, IBaseStatus> sm2Verify(SKFInterface skf, byte[] data, byte[] signData, ECPublicKey publicKey);


    BaseResult<Boolean, IBaseStatus> sm2Verify(CryptedHandleBean cryptor, byte[] data, byte[] signData, ECPublicKey publicKey);

    /**
     * The ukeyFileEnum selects which device file the P7 is built for; reviewKeyFileData is the content
     * being wrapped.
     */
    BaseResult<byte[], IBaseStatus> genP7(DeviceWrap deviceWrap, List<X509Certificate> certList, UKeyFileEnum ukeyFileEnum, byte[] reviewKeyFileData);

    BaseResult<String, IBaseStatus> getFileSignPath(String encryptedFileRoot, String dirPath, String fileName, CryptedHandleBean cryptedHandleBean);


    BaseResult<byte[], IBaseStatus> buildSignDataP7(CryptedHandleBean cryptor, X509Certificate signCert,
                                                    byte[] messageDigest, byte[] fileInfoData,byte[] signFileData);

    BaseResult<PKCS7ParsedSignData, IBaseStatus> parseSignedDataP7(byte[] p7Data);

    /**
     * 解密 data 数据，还原信息
     * @param keyInfo   通信密钥信息
     */
    BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(DeviceWrap deviceWrap, String keyInfo, byte[] data);

    /**
     * Returns the DeviceWrap with encryption key state prepared from mainP7 and reviewP7.
     */
    BaseResult<DeviceWrap, IBaseStatus> prepareEncryptKey(DeviceWrap deviceWrap, byte[] mainP7, byte[] reviewP7);

    BaseResult<CryptedHandleBean, IBaseStatus> prepareCryptor(DeviceWrap deviceWrap);

    BaseResult<Boolean, IBaseStatus> checkCertChainValidate(List<X509Certificate> certChain);

    BaseResult<byte[], IBaseStatus> genReviewKeyParam(DeviceWrap deviceWrap);

    BaseResult<byte[], IBaseStatus> parseReviewKeyParam(DeviceWrap deviceWrap, byte[] reviewKeyFileData);

    BaseResult<String, IBaseStatus> decryptConstant(DeviceWrap deviceWrap, byte[] reviewData, String constant);
}
