package org.welravio.bean.crypted;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.welravio.bean.UKeyP7Info;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

/**
 * 加解密操作对象
 *
 */
public interface ICustomCryptor {

    /**
     * 获取EC的签名cert
     *
     * @return
     */
    BaseResult<X509Certificate, IBaseStatus> getSignCert();

    /**
     * 签名 sm2/ecdsa
     *
     * @param data
     * @param signCert
     * @return
     */
    BaseResult<byte[], IBaseStatus> genSign(byte[] data, X509Certificate signCert);

    /**
     * 摘要
     *
     * @param data
     * @param algId
     * @param pubkey
     * @return
     */
    BaseResult<byte[], IBaseStatus> genHash(byte[] data, long algId, ECPublicKey pubkey);

    /**
     * 加密
     **/
    BaseResult<byte[], IBaseStatus> encrypt(byte[] data, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * 解密
     **/
    BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * 加密
     **/
    BaseResult<byte[], IBaseStatus> encryptData(byte[] data, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * 解密
     **/
    BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * 签名验证 sm2 ecdsa
     *
     * @param plainData
     * @param signData
     * @param publicKey
     * @return
     */
    BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] plainData, byte[] signData, ECPublicKey publicKey);

    /**
     * Builds PKCS#7 signed data. Both implementations put signCert first in the certificate list,
     * then an issuer or root certificate. A build failure is reported as PARAM_ERROR.
     */
    BaseResult<byte[], IBaseStatus> buildSignDataP7(X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData);
}
