/*
 * Declares the cryptographic contract for this package: reading X.509 certificates from DER bytes,
 * Base64 text or a Base64 PKCS#7 bundle, checking a certificate chain, SM2 key generation,
 * signing, verification and encryption, digest256 and SM3 hashing, SM4 key generation, derivation
 * and CBC or ECB ciphering, plus key and Base64 encoding helpers. Certificate creation is split in
 * two: tbsCertDerGen returns DER bytes, and buildCertDerEncode takes such bytes together with a
 * separately produced signature value.
 */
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
    public X509Certificate getP7bLastCert(String p7bBase64) throws CertificateException, NoSuchProviderException;

    public X509Certificate getCertificate(byte[] certData) throws CertificateException, IOException, NoSuchProviderException;

    public X509Certificate getCertificateFromBase64Str(String certBase64Str) throws CertificateException, IOException, NoSuchProviderException;

    public boolean checkCertChainValidate(List<X509Certificate> certChain);
    //endregion
    //region SM2
    public KeyPair sm2GenKey();

    public byte[] sm2Sign(byte[] plainData, PrivateKey privateKey) throws Exception;

    public boolean sm2Verify(byte[] plainData, byte[] signatureValue, ECPublicKey publicKey) throws Exception;

    public byte[] digest256(byte[] data);

    /**
     * Unlike digest256, this digest takes an EC public key as an input alongside the data.
     */
    public byte[] digestSM3(byte[] data, ECPublicKey publicKey);

    public byte[] sm2Encrypt(PublicKey publicKey, byte[] plainData);

    public byte[] tbsCertDerGen(X509Certificate template, KeyPair generatedKeyPair, String label) throws CertificateEncodingException, IOException;

    public byte[] buildCertDerEncode(byte[] tbsCertDer, byte[] signatureValue) throws IOException;
    //endregion
    //region SM4
    public byte[] sm4GenKey();

    public byte[] sm4DeriveKey(byte[] sm4Key, byte[] macIv, byte[] macSalt);

    /**
     * One method serves both directions: forEncryption chooses encrypt or decrypt, and the caller
     * supplies both key and IV.
     */
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] data, boolean forEncryption);

    /**
     * ECB mode uses no IV, so only the key, the data and the direction are passed.
     */
    public byte[] sm4ECB(byte[] key, byte[] data, boolean forEncryption);
    //endregion

    public ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException;

    public byte[] getSubjectPublicKeyInfo(PublicKey publicKey) throws IOException;

    public String toBase64String(byte[] data);

    public byte[] decode(String base64Str);
}
