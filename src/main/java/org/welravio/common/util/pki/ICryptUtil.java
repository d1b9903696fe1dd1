package org.welravio.common.util.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

public interface ICryptUtil {
    //region generate certificate from cert data
    public X509Certificate getP7bLastCert(String s) throws CertificateException, NoSuchProviderException;

    public X509Certificate getCertificate(byte[] certData) throws CertificateException, IOException, NoSuchProviderException;

    public X509Certificate getCertificateFromBase64Str(String certBase64Str) throws CertificateException, IOException, NoSuchProviderException;

    public boolean checkCertChainValidate(List<X509Certificate> certChain);
    //endregion
    //region SM2
    public KeyPair sm2GenKey();

    public byte[] sm2Sign(byte[] plainData, PrivateKey privateKey) throws Exception;

    public boolean sm2Verify(byte[] plainData, byte[] signatureValue, ECPublicKey publicKey) throws Exception;

    public byte[] digest256(byte[] data);

    public byte[] digestSM3(byte[] data, ECPublicKey publicKey);

    public byte[] sm2Encrypt(PublicKey publicKey, byte[] plainData);

    public byte[] tbsCertDerGen(X509Certificate template, KeyPair generatedKeyPair, String sigAlgName) throws CertificateEncodingException, IOException;

    public byte[] buildCertDerEncode(byte[] tbsCertDer, byte[] signatureValue) throws IOException;
    //endregion
    //region SM4
    public byte[] sm4GenKey();

    public byte[] sm4DeriveKey(byte[] password, byte[] salt, byte[] aesIV);

    public byte[] sm4CBC(byte[] plainData, byte[] keyBytes, byte[] aesIV, boolean iOperateMode);

    public byte[] sm4ECB(byte[] plainData, byte[] keyBytes, boolean iOperateMode);
    //endregion

    public ECPublicKey getPublicKey(BigInteger X, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException;

    public byte[] getSubjectPublicKeyInfo(PublicKey publicKey) throws IOException;

    public String toBase64String(byte[] data);

    public byte[] decode(String base64Str);
}
