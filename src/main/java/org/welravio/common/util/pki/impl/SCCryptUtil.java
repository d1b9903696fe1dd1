/*
 * Implements the project's crypto interface with the Spongy Castle library: SM2 keys, signatures
 * and encryption, SM3 and SHA-256 hashing, SM4 block ciphers, and X.509 certificate parsing, chain
 * checking and building. The static block registers the provider before any method asks for it by
 * the name in SC. A certificate is issued in two steps: tbsCertDerGen yields the unsigned body,
 * the caller signs it, and buildCertDerEncode joins body and signature. Signing, verifying and
 * digestSM3 all use the same fixed USER_ID, so a signature only verifies when both sides use it.
 * Each method builds its own engine or signer, so no cipher or digest state is shared between
 * calls.
 */
package org.welravio.common.util.pki.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.crypto.SecretKey;

import org.welravio.common.util.pki.ICryptUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;
import org.spongycastle.asn1.x9.ECNamedCurveTable;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.spongycastle.jcajce.provider.symmetric.SM4;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.util.encoders.Base64;

/**
 * Has no instance state beyond the logger, so one instance can be shared; all cipher, digest and
 * signer objects are created per call.
 */
public class SCCryptUtil  implements ICryptUtil {
    /**
     * Provider name passed to getInstance calls; it resolves only because the static block has
     * added the provider.
     */
    public final static String SC = "SC";
    private Logger log = LoggerFactory.getLogger(SCCryptUtil.class);

    private static final String EC = "EC";
    /**
     * Curve name used for key generation, public key rebuilding and encryption parameters.
     */
    private static final String ECC_SM2 = "sm2p256v1";

    //国标的ID为 1234567812345678
    public static final String USER_ID = "1234567812345678";
    static {
        //注册 SC 提供者
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 获取签名人证书 （p7b文件最后一个）
     * @param p7bBase64
     * @return
     * @throws CertificateException
     */
    @Override
    public X509Certificate getP7bLastCert(String p7bBase64) throws CertificateException, NoSuchProviderException {
        // The input is Base64 text of a PKCS#7 bundle; generateCertificates returns its
        // certificates in the order the provider reads them.
        byte[] p7bBytes = Base64.decode(p7bBase64);
        CertificateFactory cf = CertificateFactory.getInstance("X.509", SC);
        Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(p7bBytes));

        if (certs.isEmpty()) {
            return null;
        } else {
            // The cast relies on the provider returning a List; the last element is taken because
            // the bundle lists the signer last.
            List<? extends Certificate> certList = (List<? extends Certificate>) certs;

            // 获取最后一个证书
            return (X509Certificate) certList.get(certList.size() - 1);
        }
    }

    @Override
    public X509Certificate getCertificate(byte[] data) throws CertificateException,  IOException, NoSuchProviderException {
        return getCertificate(new ByteArrayInputStream(data));
    }

    public X509Certificate getCertificate(InputStream in) throws CertificateException,  IOException, NoSuchProviderException {
        //org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory extends CertificateFactorySpi
        org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory certificateFactory =
                new org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
        // Calls the provider's factory SPI directly instead of going through
        // CertificateFactory.getInstance, so no provider lookup is done; only the first
        // certificate in the stream is read.
        return (X509Certificate) certificateFactory.engineGenerateCertificate(in);
    }

    @Override
    public X509Certificate getCertificateFromBase64Str(String certStr) throws CertificateException,  IOException, NoSuchProviderException {
        // Parses a single Base64 DER certificate, such as a value produced by toBase64String on a
        // certificate's encoding.
        return getCertificate(Base64.decode(certStr));
    }

    /**
     * 证书链校验
     * @param certList 证书链中证书列表(首个是签名证书,最后一个是根证书）
     * @return
     */
    @Override
    public boolean checkCertChainValidate(List<X509Certificate> certList){
        // Fewer than two certificates cannot give both a path and an anchor, so the method throws
        // instead of returning false.
        if(certList == null || certList.size()<2)
            throw new IllegalArgumentException("证书链至少需要签名者证书和根证书");
        try {
            // The root is left out of the path because it serves as the trust anchor; for [leaf,
            // intermediate, root] the path is [leaf, intermediate] and the anchor is root.
            List<X509Certificate> certPathList = certList.subList(0, certList.size()-1);
            // This factory comes from the default provider lookup, while the validator below is
            // taken from the SC provider.
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(certPathList);

            // 获取最后一个证书
            X509Certificate rootCACert = certList.get(certList.size()-1);
            //可信任锚点(最后一个根证书)
            TrustAnchor trustAnchor = new TrustAnchor(rootCACert, null);
            // 信任锚点集合
            HashSet<TrustAnchor> trustAnchors = new HashSet<>();
            trustAnchors.add(trustAnchor);
            // 证书链验证参数
            PKIXParameters params = new PKIXParameters(trustAnchors);
            // Without this, PKIX validation would need revocation data and would fail for chains
            // that carry none.
            params.setRevocationEnabled(false); // 禁用CRL检查
            CertPathValidator validator = CertPathValidator.getInstance("PKIX", SC);
            // Throws on any failure (bad signature, expiry, broken link), which is turned into
            // false below.
            validator.validate(certPath, params);
            return true;
        }catch (Exception e ){
            // Every exception, including an unknown provider, is logged and reported as an invalid
            // chain.
            log.error("checkCertChainValidate error: {}", e.toString());
        }
        return false;
    }


    @Override
    public KeyPair sm2GenKey() {
        try {
            // Creates a new generator with fresh randomness on each call, so each call yields an
            // independent key pair.
            KeyPairGenerator keyPairGenerator = sm2Generator();
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets null, not an exception, and must check for it.
            return null;
        }
    }

    /**
     * Builds an EC generator for the sm2p256v1 curve; the curve name is resolved by the SC
     * provider.
     */
    private KeyPairGenerator sm2Generator() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
        /* 创建椭圆参数 Spec*/
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec(ECC_SM2);
        /* 创建密钥生成器，指定密钥生成算法和提供者 */
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(EC, SC);
        /* 初始化密钥生成器 */
        keyPairGenerator.initialize(sm2Spec, new SecureRandom());
        return keyPairGenerator;
    }

    @Override
    public byte[] sm2Sign(byte[] hash, PrivateKey privateKey) throws Exception {
        // The bytes passed in are handed to the signer together with the fixed user ID; sign and
        // verify must receive the same kind of input.
        SM2Signer sm2Signer = new SM2Signer();
        // The private key is converted into the library's low-level parameter form, with USER_ID
        // as the signer identity.
        ParametersWithID param = new ParametersWithID(ECUtil.generatePrivateKeyParameter(privateKey),USER_ID.getBytes(StandardCharsets.UTF_8) );
        sm2Signer.init(true, param);
        BigInteger[] bigIntegers = sm2Signer.generateSignature(hash);
        // The raw (r, s) pair is packed as DER so that decodeSignature can read it back in
        // sm2Verify.
        return encodeSignature(bigIntegers[0], bigIntegers[1]);
    }

    /**
     * Produces DER SEQUENCE { INTEGER r, INTEGER s }, the same layout that buildCertDerEncode
     * places in a certificate's signature bit string.
     */
    public byte[] encodeSignature(BigInteger r, BigInteger s) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        DERSequence seq = new DERSequence(v);
        return seq.getEncoded(ASN1Encoding.DER);
    }

    @Override
    public boolean sm2Verify(byte[] hash, byte[] signature, ECPublicKey publicKey) throws Exception {
        SM2Signer sm2Signer = new SM2Signer();
        // The same USER_ID as in sm2Sign is needed, or a valid signature will not verify.
        ParametersWithID param = new ParametersWithID(ECUtil.generatePublicKeyParameter(publicKey), USER_ID.getBytes(StandardCharsets.UTF_8));
        sm2Signer.init(false, param);

        // Expects the DER form made by encodeSignature, not raw 64-byte r||s.
        BigInteger[] bigIntegers = decodeSignature(signature);
        return sm2Signer.verifySignature(hash, bigIntegers[0], bigIntegers[1]);
    }

    /**
     * Reads only the first ASN.1 object; input that is not a SEQUENCE of two INTEGERs ends in a
     * ClassCastException or an index error, not in false.
     */
    public BigInteger[] decodeSignature(byte[] derEncoded) throws IOException {
        ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(derEncoded));
        ASN1Primitive primitive = asn1InputStream.readObject();
        ASN1Sequence sequence = (ASN1Sequence) primitive;
        BigInteger r = ((ASN1Integer) sequence.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) sequence.getObjectAt(1)).getValue();
        return new BigInteger[]{r, s};
    }

    @Override
    public byte[] digest256(byte[] data) {
        // Plain SHA-256 over the data with no SM2 identity prefix; returns 32 bytes.
        Digest sha256 = new SHA256Digest();
        sha256.update(data, 0, data.length);
        byte[] hash = new byte[sha256.getDigestSize()];
        sha256.doFinal(hash, 0);
        return hash;
    }

    @Override
    public byte[] digestSM3(byte[] data,  ECPublicKey pubkey) {
        // Expects a key from the Bouncy Castle family of providers; any other ECPublicKey
        // implementation fails this cast.
        BCECPublicKey bcecPublicKey = (BCECPublicKey) pubkey;
        // Z ties the hash to the signer's identity and public key; the message is then hashed
        // after it, giving SM3(Z || data), 32 bytes.
        byte[] z = calculateZ( USER_ID, bcecPublicKey.getQ());

        Digest sm3 = new SM3Digest();
        sm3.update(z, 0, z.length);
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        return hash;
    }

    /**
     * Builds ENTL || ID || a || b || Gx || Gy || Px || Py and hashes it with SM3; each curve value
     * takes exactly 32 bytes.
     */
    public byte[] calculateZ(String userId, ECPoint publicKey) {
        ECDomainParameters sm2Domain = getSM2DomainParams();
        byte[] userIdBytes = userId.getBytes(StandardCharsets.UTF_8);
        // ENTL is the ID length in bits; the 16-byte USER_ID gives 128, stored big-endian as 0x00
        // 0x80.
        int entl = userIdBytes.length * 8;
        // Two bytes of ENTL, the ID, and six 32-byte fields; for a 16-byte ID that is 2 + 16 + 192
        // = 210 bytes.
        byte[] zSource = new byte[2 + userIdBytes.length + (6 * 32)];
        int offset = 0;
        //构造 ENTL
        zSource[offset++] = (byte) ((entl >> 8) & 0xFF);
        zSource[offset++] = (byte) (entl & 0xFF);
        //复制 userId
        System.arraycopy(userIdBytes, 0, zSource, offset, userIdBytes.length);
        offset += userIdBytes.length;
        //构造 a || b || x || y || xa || ya
        offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getA().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getB().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineXCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineYCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, publicKey.getAffineXCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, publicKey.getAffineYCoord().toBigInteger());

        //计算Z_A（SM3算法产生哈希）
        SM3Digest digest = new SM3Digest();
        // offset has reached the full buffer length here, since putBigInteger always advances by
        // 32.
        digest.update(zSource, 0, offset);
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }



    /**
     * Loads the curve parameters by name on each call; used for a, b and the base point in
     * calculateZ.
     */
    private static ECDomainParameters getSM2DomainParams() {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        return new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH());
    }

    /**
     * Writes value as exactly 32 unsigned big-endian bytes at offset and returns 32; the offset
     * parameter is a local copy, so the caller advances its own offset using the return value.
     */
    private static int putBigInteger(byte[] buffer, int offset, BigInteger value) {
        byte[] temp = value.toByteArray();
        // 处理可能的符号位问题
        int copyOffset = temp.length > 32 ? temp.length - 32 : 0;
        // A shorter value, such as 31 bytes, gets one zero byte of left padding before the copy.
        int length = Math.min(32, temp.length);
        //左补零
        for (int i = 0; i < 32 - length; i++) {
            buffer[offset++] = 0;
        }
        System.arraycopy(temp, copyOffset, buffer, offset, length);
        return 32;
    }




    /**
     * 非对称加密
     * @param publicKey 公钥
     * @param data 待加密数据
     * @return 加密后 数据
     */
    @Override
    public byte[] sm2Encrypt(PublicKey publicKey,  byte[] data) {
        // The engine uses the sm2p256v1 domain whatever curve the key object reports.
        ECPublicKeyParameters sm2PublicKey = convertToECPublicKeyParameters(publicKey);
        SM2Engine engine = new SM2Engine();
        // Fresh randomness per call, so encrypting the same data twice gives different
        // ciphertexts.
        engine.init(true, new ParametersWithRandom(sm2PublicKey, new SecureRandom()));
        byte[] encryptedData = null;
        try {
            // The engine output is in C1||C2||C3 order, which is reordered before it is returned.
            encryptedData = engine.processBlock(data, 0, data.length);
            return changeC1C2C3ToC1C3C2(encryptedData);
        } catch (InvalidCipherTextException e) {
            // Checked failures are wrapped, so callers see an unchecked RuntimeException.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * c1c2c3 转为 c1c3c2
     */
    public byte[] changeC1C2C3ToC1C3C2(byte[] c1c2c3) throws IOException {
        // C1 is 0x04 || X || Y = 1 + 32 + 32 = 65 bytes.
        final int c1Len = 256 / 8 * 2 + 1;
        final int c3Len = 256 / 8;
        // C2 has the plaintext length; for 10 bytes of data the input is 65 + 10 + 32 = 107 bytes,
        // so c2Len is 10.
        int c2Len = c1c2c3.length - c1Len - c3Len;
        byte[] c1 = Arrays.copyOfRange(c1c2c3, 0, c1Len);
        byte[] c2 = Arrays.copyOfRange(c1c2c3, c1Len, c1Len + c2Len);
        byte[] c3 = Arrays.copyOfRange(c1c2c3, c1Len + c2Len, c1c2c3.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(c1);
        out.write(c3);
        out.write(c2);
        return out.toByteArray();
    }

    /**
     * Takes the key's point Q but always pairs it with sm2p256v1 parameters; the three-argument
     * ECDomainParameters uses a cofactor of one.
     */
    public ECPublicKeyParameters convertToECPublicKeyParameters(PublicKey publicKey) {
        if (!(publicKey instanceof ECPublicKey)) {
            throw new IllegalArgumentException("公钥不是 ECPublicKey 类型！");
        }
        // The instanceof check above only ensures ECPublicKey; this cast also needs a Bouncy
        // Castle family key.
        BCECPublicKey ecPublicKey = (BCECPublicKey) publicKey;
        ecPublicKey.getParameters();
        //转换为 SM2 的椭圆曲线参数
        org.spongycastle.asn1.x9.X9ECParameters x9ECParameters = ECNamedCurveTable.getByName(ECC_SM2);
        ECPoint q = ecPublicKey.getQ();
        return new ECPublicKeyParameters(
                q,
                new ECDomainParameters(
                        x9ECParameters.getCurve(),
                        x9ECParameters.getG(),
                        x9ECParameters.getN()
                )
        );
    }

    /**
     * 构建待签名证书
     *
     * @param issueSignCertX509 签发者证书
     * @param keyPair 主体密钥对
     * @param label 主体 CN
     * @return
     */
    @Override
    public byte[] tbsCertDerGen(X509Certificate issueSignCertX509, KeyPair keyPair, String label) throws CertificateEncodingException, IOException {
        // The issuer name comes from the signing certificate's subject, so the new certificate
        // chains to it by name.
        X500Name issuer = new JcaX509CertificateHolder(issueSignCertX509).getSubject();
        Date issuerNotBefore = issueSignCertX509.getNotBefore();
        Date issuerNotAfter = issueSignCertX509.getNotAfter();
        BCECPublicKey subPublicKey = (BCECPublicKey) keyPair.getPublic();
        // Copies the issuer's DN and replaces each CN value up to the next comma with label;
        // "CN=Root,O=Org" with label "dev1" becomes "CN=dev1,O=Org". Other attributes are kept as
        // they are.
        String subName = issuer.toString().replaceAll("(?<=CN=)[^,]+", label);
        X500Name subject = new X500Name(subName);
        // Reuses the public key's own X.509 encoding as the SubjectPublicKeyInfo.
        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(subPublicKey.getEncoded());
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        // A random non-negative 64-bit number plus one, so the serial lies in [1, 2^64] and is
        // never zero.
        tbsGen.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom()).add(BigInteger.ONE)));
        tbsGen.setSignature(sigAlg);
        tbsGen.setIssuer(issuer);
        // The new certificate takes the issuer's validity window, so it expires together with its
        // issuer.
        tbsGen.setStartDate(new Time(issuerNotBefore));
        tbsGen.setEndDate(new Time(issuerNotAfter));
        tbsGen.setSubject(subject);
        tbsGen.setSubjectPublicKeyInfo(subPubKeyInfo);
        TBSCertificate tbsCert = tbsGen.generateTBSCertificate();
        // The DER returned here is what the caller signs, and it is later passed back as tbsDer
        // together with that signature.
        return tbsCert.getEncoded(ASN1Encoding.DER);
    }


    //构建证书der编码
    @Override
    public byte[] buildCertDerEncode(byte[] tbsDer, byte[] signature) throws IOException {
        // Must name the same algorithm as the signature field set in tbsCertDerGen.
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
        ASN1InputStream asn1InputStream = new ASN1InputStream(tbsDer);
        ASN1Primitive object = asn1InputStream.readObject();
        // Parsing the bytes back into a TBSCertificate rejects input that is not a valid
        // certificate body before it is wrapped.
        TBSCertificate tbsCertificate = TBSCertificate.getInstance(object);
        // The signature bytes are stored as given, with no unused bits; X.509 expects the DER (r,
        // s) form made by sm2Sign.
        DERBitString sigBitString = new DERBitString(signature);

        ASN1EncodableVector certVec = new ASN1EncodableVector();
        certVec.add(tbsCertificate);
        certVec.add(sigAlg);
        certVec.add(sigBitString);
        // Certificate.getInstance checks the three-part sequence structure before it is encoded.
        org.spongycastle.asn1.x509.Certificate certificate = org.spongycastle.asn1.x509.Certificate.getInstance(new DERSequence(certVec));
        return certificate.getEncoded(ASN1Encoding.DER);
    }

    @Override
    public byte[] sm4GenKey() {
        SM4KeyGen keyGen = new SM4KeyGen();
        // The provider's SM4 key generator uses a 128-bit default, so a 16-byte key is returned.
        return keyGen.getEncoded();
    }

    /**
     * engineGenerateKey is protected in the provider's key generator, so this subclass exposes it
     * through getEncoded.
     */
    static class SM4KeyGen extends SM4.KeyGen {
        byte[] getEncoded() {
            SecretKey secretKey = engineGenerateKey();
             return secretKey.getEncoded();
        }
    }




    @Override
    public byte[] sm4DeriveKey(byte[] sm4Key, byte[] macIv, byte[] macSalt) {
        // CBC-encrypts the salt under the key and IV and keeps only the final ciphertext block, so
        // the result depends on every block of the salt.
        BlockCipher sm4 = new CBCBlockCipher(new SM4Engine());
        sm4.init(true, new ParametersWithIV(new KeyParameter(sm4Key), macIv));
        byte[] out = new byte[macSalt.length];
        // Steps in 16-byte blocks with no padding; a 32-byte salt gives two blocks and the second
        // cipher block is returned.
        for (int i = 0; i < macSalt.length; i += 16) {
            sm4.processBlock(macSalt, i, out, i);
        }
        return org.spongycastle.util.Arrays.copyOfRange(out, out.length - 16, out.length); // 取最后 16 字节
    }



    @Override
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] data, boolean forEncryption) {
        // SM4 has a 128-bit key and a 128-bit block, so both key and IV must be 16 bytes.
        if(key.length != 16 || iv.length != 16) {
            throw new IllegalArgumentException("SM4 key and IV must be 16 bytes");
        }
        // No padding is added or removed here; the caller pads before encrypting and strips
        // padding after decrypting.
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");
        }
        // 若用原生块加密，需自己处理数据是否需要手动成块
        BlockCipher sm4 = new CBCBlockCipher(new SM4Engine());
        // A new cipher is built per call, so chaining starts from iv each time and no state
        // carries over between calls.
        sm4.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        // Each processBlock call chains on the previous block; 48 bytes of data take three calls.
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    @Override
    public byte[] sm4ECB(byte[] key, byte[] data, boolean forEncryption) {
        if(key.length != 16 ) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes");
        }
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");
        }
        BlockCipher sm4 = new SM4Engine();
        sm4.init(forEncryption, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    @Override
    public ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Builds a JCA key from affine coordinates on sm2p256v1, for example from raw X and Y
        // values taken from a 65-byte point.
        ECNamedCurveParameterSpec spec = org.spongycastle.jce.ECNamedCurveTable.getParameterSpec(ECC_SM2);
        // The three-argument spec gives the curve, base point and order; the provider's key
        // factory then turns the point and spec into a key.
        ECNamedCurveSpec params = new ECNamedCurveSpec(ECC_SM2, spec.getCurve(), spec.getG(), spec.getN());
        java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(x, y);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, params);
        return (ECPublicKey) KeyFactory.getInstance(EC, SC).generatePublic(pubKeySpec);
    }

    @Override
    public byte[] getSubjectPublicKeyInfo( PublicKey ecPublicKey) throws IOException {
        // 创建SubjectPublicKeyInfo
        ASN1InputStream asn1InputStream = new ASN1InputStream(ecPublicKey.getEncoded());
        // getEncoded yields the X.509 SubjectPublicKeyInfo DER, which is parsed so that its bit
        // string can be taken out.
        ASN1Primitive asn1Obj = asn1InputStream.readObject(); // 解析公钥信息
        asn1InputStream.close();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(asn1Obj); // 创建SubjectPublicKeyInfo实例
        // 获取公钥的位字符串
        DERBitString pubKeyBitString = spki.getPublicKeyData();
        // Returns the encoded EC point from inside the key info, without the algorithm identifier
        // around it; for an uncompressed point this is 0x04 || X || Y.
        return pubKeyBitString.getBytes();

    }

    @Override
    public String toBase64String(byte[] result){
        // Base64.toBase64String already returns a String; wrapping it gives equal text.
        return new String(Base64.toBase64String(result));
    }

    @Override
    public byte[] decode(String data){
        // The inverse of toBase64String; it is also the same decoding that
        // getCertificateFromBase64Str and getP7bLastCert apply to their input.
        return Base64.decode(data);
    }



}
