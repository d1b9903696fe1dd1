/*
 * Registers a BouncyCastle-family security provider when the class loads, and exposes one lazily
 * created shared instance that bundles a general crypto helper with a PKCS#7 helper. Platform
 * detection through JNA picks the family in both places: SpongyCastle provider and SC helpers on
 * Android, BouncyCastle provider and BC helpers elsewhere. Every interface method forwards its
 * arguments to the held helper and returns that helper's result or exception unchanged, so
 * behaviour depends on which pair was injected.
 */
package org.welravio.base;

import com.sun.jna.Platform;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.welravio.common.util.pki.ICryptUtil;
import org.welravio.common.util.pki.IP7Util;
import org.welravio.common.util.pki.impl.BCCryptUtil;
import org.welravio.common.util.pki.impl.BCP7Util;
import org.welravio.common.util.pki.impl.SCCryptUtil;
import org.welravio.common.util.pki.impl.SCP7Util;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptUtilManagement implements ICryptUtil, IP7Util {

    static Logger logger = LoggerFactory.getLogger(CryptUtilManagement.class);

    /**
     * Null until the first getInstance call stores the platform-specific instance; afterwards it
     * is returned as is.
     */
    private static CryptUtilManagement instance = null;

    /**
     * Receives every ICryptUtil call: certificate parsing, chain checks, SM2, SM3, SM4, SHA-256
     * digests and Base64 conversion.
     */
    private ICryptUtil util;

    /**
     * Receives every IP7Util call for building and parsing enveloped and signed data. The
     * single-argument constructor does not assign it, so on such an instance it stays null.
     */
    private IP7Util p7util;

    // 安全服务提供者名称
    private static final String BC_PROVIDER_NAME = "BC";
    /**
     * Registered name checked on Android before inserting SpongyCastle. BC_PROVIDER_NAME plays the
     * same role on the JVM.
     */
    private static final String SC_PROVIDER_NAME = "SC";

    // 静态代码块：类加载时执行
    static {
        // Runs once, when the class is initialized, so the provider is registered before any
        // instance or delegated call exists. A RuntimeException thrown here fails class
        // initialization, and the class cannot be used afterwards.
        logger.info("load bc library");
        // 加载外部 BouncyCastle Provider
        loadBouncyCastleProvider();
    }

    /**
     * 加载外部 BouncyCastle Provider
     */
    private static void loadBouncyCastleProvider() {
        try {
            if (Platform.isAndroid()) {
                loadSpongyCastleProvider();
            } else {
                loadBouncyCastleProviderForJvm();
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("外部BC/SC Jar缺失！请确认类路径中包含原始的bcprov/scprov Jar", e);
        } catch (Exception e) {
            throw new RuntimeException("BC/SC Provider加载失败：" + e.getMessage(), e);
        }
    }

    private static void loadBouncyCastleProviderForJvm() throws ClassNotFoundException {
        // Probing by name first turns a missing jar into a catchable ClassNotFoundException,
        // before the constructor below would need the class.
        Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
        Provider oldBcProvider = Security.getProvider(BC_PROVIDER_NAME);
        // If a provider named "BC" is already installed, by this code or by another component, it
        // is left where it is and no second copy is added.
        if (oldBcProvider != null) {
            logger.info("BouncyCastle provider already exists");
            return;
        }
        BouncyCastleProvider bcProvider = new BouncyCastleProvider();
        // Position 1 is the highest priority, so lookups without an explicit provider try this one
        // first. The call returns the position actually used, or -1 when a provider of the same
        // name is already installed. Only a positive result counts as a fresh insert.
        int insertResult = Security.insertProviderAt(bcProvider, 1);
        if (insertResult > 0) {
            logger.info("外部SC Provider加载成功（优先级：1），版本：" + bcProvider.getVersion());
        } else {
            logger.info("外部SC Provider已存在，");
        }
    }

    private static void loadSpongyCastleProvider() throws ClassNotFoundException {
        // Same sequence as the JVM branch: probe the class, skip if "SC" is registered, otherwise
        // insert at priority 1.
        Class.forName("org.spongycastle.jce.provider.BouncyCastleProvider");
        Provider oldScProvider = Security.getProvider(SC_PROVIDER_NAME);
        if (oldScProvider != null) {
            logger.info("SpongyCastle provider already exists");
            return;
        }
        org.spongycastle.jce.provider.BouncyCastleProvider scProvider = new org.spongycastle.jce.provider.BouncyCastleProvider();
        int insertResult = Security.insertProviderAt(scProvider, 1);
        if (insertResult > 0) {
            logger.info("外部SC Provider加载成功（优先级：1），版本：" + scProvider.getVersion());
        } else {
            logger.info("外部SC Provider已存在，");
        }
    }

    /**
     * Both helpers are stored as given, with no null check. The caller must supply matching
     * implementations.
     */
    public CryptUtilManagement(ICryptUtil util, IP7Util p7util) {
        this.util = util;
        this.p7util = p7util;
    }

    /**
     * Only util is set, so an instance built this way supports just the ICryptUtil methods. The p7
     * methods would dereference a null p7util.
     */
    public CryptUtilManagement(ICryptUtil util) {
        this.util = util;
    }

    /**
     * Builds a new, uncached instance on every call. Caching is done only by the outer
     * getInstance.
     */
    static class InnerClass {
        public InnerClass() {
        }

        public static CryptUtilManagement getInstance() {
            CryptUtilManagement instance = null;
            // For example, on Android the result wraps SCCryptUtil and SCP7Util. On a desktop JVM
            // it wraps BCCryptUtil and BCP7Util.
            if (Platform.isAndroid()) {
                instance = new CryptUtilManagement(new SCCryptUtil(), new SCP7Util());
            } else {
                instance = new CryptUtilManagement(new BCCryptUtil(), new BCP7Util());
            }

            return instance;
        }
    }

    /**
     * The instance is created on the first call and then reused. The check and the assignment are
     * synchronized, so concurrent first calls share one instance.
     */
    public static synchronized CryptUtilManagement getInstance() {
        if (instance != null) {
            return instance;
        }

        // Reached only on the first call. Later calls return at the null check above.
        instance = InnerClass.getInstance();
        return instance;
    }

    /**
     * This and the following ICryptUtil overrides pass their arguments straight to util and add no
     * validation, conversion or exception handling.
     */
    @Override
    public X509Certificate getP7bLastCert(String p7bBase64) throws CertificateException, NoSuchProviderException {
        return util.getP7bLastCert(p7bBase64);
    }

    @Override
    public X509Certificate getCertificate(byte[] certDecoded) throws CertificateException, IOException, NoSuchProviderException {
        return util.getCertificate(certDecoded);
    }

    @Override
    public X509Certificate getCertificateFromBase64Str(String certStr) throws CertificateException, IOException, NoSuchProviderException {
        return util.getCertificateFromBase64Str(certStr);
    }

    @Override
    public boolean checkCertChainValidate(List<X509Certificate> certificates) {
        return util.checkCertChainValidate(certificates);
    }

    @Override
    public KeyPair sm2GenKey() {
        return util.sm2GenKey();
    }

    @Override
    public byte[] sm2Sign(byte[] data, PrivateKey aPrivate) throws Exception {
        return util.sm2Sign(data, aPrivate);
    }

    @Override
    public boolean sm2Verify(byte[] plainData, byte[] signData, ECPublicKey publicKey) throws Exception{
        return util.sm2Verify(plainData, signData, publicKey);
    }

    @Override
    public byte[] digest256(byte[] data) {
        return util.digest256(data);
    }

    @Override
    public byte[] digestSM3(byte[] data, ECPublicKey aPublic) {
        return util.digestSM3(data, aPublic);
    }

    @Override
    public byte[] sm2Encrypt(PublicKey publicKey, byte[] data) {
        return util.sm2Encrypt(publicKey, data);
    }

    @Override
    public byte[] tbsCertDerGen(X509Certificate issueSignCertX509, KeyPair keyPair, String label) throws CertificateEncodingException, IOException {
        return util.tbsCertDerGen(issueSignCertX509, keyPair, label);
    }

    @Override
    public byte[] buildCertDerEncode(byte[] tbsDer, byte[] signature) throws IOException {
        return util.buildCertDerEncode(tbsDer, signature);
    }

    @Override
    public byte[] sm4GenKey() {
        return util.sm4GenKey();
    }

    @Override
    public byte[] sm4DeriveKey(byte[] encryptKey, byte[] macIv, byte[] macSalt) {
        return util.sm4DeriveKey(encryptKey, macIv, macSalt);
    }

    @Override
    public byte[] sm4ECB(byte[] key, byte[] data, boolean forEncryption) {
        return util.sm4ECB(key, data, forEncryption);
    }

    @Override
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] data, boolean forEncryption) {
        return util.sm4CBC(key, iv, data, forEncryption);
    }

    @Override
    public ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        return util.getPublicKey(x, y);
    }

    @Override
    public byte[] getSubjectPublicKeyInfo(PublicKey ecPublicKey) throws IOException {
        return util.getSubjectPublicKeyInfo(ecPublicKey);
    }

    @Override
    public String toBase64String(byte[] result) {
        return util.toBase64String(result);
    }

    @Override
    public byte[] decode(String data) {
        return util.decode(data);
    }

    /**
     * The four IP7Util overrides from here on delegate to p7util the same way, so each needs an
     * instance built with the two-argument constructor or through getInstance.
     */
    @Override
    public byte[] p7BuildEnvelopedData(List<X509Certificate> certificates, List<byte[]> recipientInfo, byte[] p7encryptedContent) throws Exception{
        return p7util.p7BuildEnvelopedData(certificates, recipientInfo, p7encryptedContent);
    }

    @Override
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception{
        return p7util.p7ParseEnvelopedData(p7);
    }

    @Override
    public byte[] p7BuildSignData(List<X509Certificate> x509Certificates, X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData) throws Exception{
        return p7util.p7BuildSignData(x509Certificates, signCert, messageDigest, fileInfoData, signFileData);
    }

    @Override
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7Sign) throws Exception{
        return p7util.p7ParseSignedData(p7Sign);
    }

}
