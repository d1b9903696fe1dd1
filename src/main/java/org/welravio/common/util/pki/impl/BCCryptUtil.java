/*
 * Wraps Bouncy Castle to provide SM2 key generation, signing, verification and encryption, SHA-256
 * and SM3 digests, SM4 key generation and block encryption, and X.509 certificate parsing, chain
 * checking and assembly. The static block registers the Bouncy Castle provider when the class
 * loads, so every lookup that names "BC" can find it. A certificate is built in steps:
 * tbsCertDerGen produces the to-be-signed DER, the caller signs those bytes (for example with
 * digestSM3 and sm2Sign), and buildCertDerEncode joins the TBS and signature into a full
 * certificate. No mutable state is shared between calls; each method creates its own factories,
 * engines and random sources.
 */
package org.welravio.common.util.pki.impl;

import java.io.ByteArrayInputStream;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.symmetric.SM4;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.welravio.common.util.pki.ICryptUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BCCryptUtil implements ICryptUtil {

  /**
   * Sixteen ASCII bytes used by digestSM3 as the user identity in the Z value, so its bit length
   * is 128.
   */
  public static final String USER_ID = "1234567812345678";
  public static final String BC = "BC";
  private static final String EC = "EC";
  private static final String ECC_SM2 = "sm2p256v1";

  private Logger log = LoggerFactory.getLogger(BCCryptUtil.class);

  static {
    // Runs once per class load; Security.addProvider does nothing if a provider of that name is
    // already installed.
    Security.addProvider(new BouncyCastleProvider());
  }

  @Override
  public X509Certificate getP7bLastCert(String p7bBase64)
          throws CertificateException, NoSuchProviderException {
    // Decodes the Base64 text to raw PKCS#7 bytes; the factory reads every certificate they
    // contain.
    byte[] p7bBytes = Base64.decode(p7bBase64);
    // 创建 X509 证书工厂
    CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    // 解析 P7B 文件中的证书
    Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(p7bBytes));

    // An empty bundle gives null, not an exception, so callers must check for null.
    if (certs.isEmpty()) {
      return null;
    }

    // Relies on the factory returning a List, then picks the last certificate in the order the
    // factory yields them.
    List<? extends Certificate> certList = (List<? extends Certificate>) certs;
    // 获取最后一个证书
    return (X509Certificate) certList.get(certList.size() - 1);
  }

  @Override
  public X509Certificate getCertificate(byte[] data)
          throws CertificateException, IOException, NoSuchProviderException {
    return getCertificate(new ByteArrayInputStream(data));
  }

  /**
   * 根据输入流将证书转为X509Certificate
   */
  public static X509Certificate getCertificate(InputStream in)
          throws CertificateException, IOException, NoSuchProviderException {
    // Requires the "BC" provider registered in the static block; otherwise getInstance throws
    // NoSuchProviderException.
    CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
    X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(in);
    // The stream is closed here, so a caller must not read from it afterwards.
    in.close();
    return x509Cert;
  }

  @Override
  public X509Certificate getCertificateFromBase64Str(String certStr)
          throws CertificateException, IOException, NoSuchProviderException {
    return getCertificate(Base64.decode(certStr));
  }

  @Override
  public boolean checkCertChainValidate(List<X509Certificate> certList) {
    // This check sits outside the try, so a short or null list throws instead of returning false.
    if (certList == null || certList.size() < 2) {
      throw new IllegalArgumentException("证书链至少需要签名者证书和根证书");
    }

    // The list must run from the signer at index 0 to the root at the end, each entry issued by
    // the next. The root is left out of the CertPath because PKIX takes it as the trust anchor.
    // For the list [signer, intermediate, root], the path is [signer, intermediate] and root is
    // the anchor.
    try {
      // ========== 1. 构建证书链 ==========
      // 签名者证书是列表中的第一个证书
      List<X509Certificate> certPathList = certList.subList(0, certList.size() - 1);
      // 使用 X509CertPath 构建证书路径
      CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(certPathList);

      // ========== 2. 设置信任锚（根证书） ==========
      // 根证书是列表中的最后一个证书
      X509Certificate rootCACert = certList.get(certList.size() - 1);
      TrustAnchor trustAnchor = new TrustAnchor(rootCACert, null);
      HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
      trustAnchors.add(trustAnchor);

      // ========== 3. 配置验证参数 ==========
      PKIXParameters params = new PKIXParameters(trustAnchors);
      // With revocation checking off, the validator does not ask for CRLs or OCSP; dates and
      // signatures are still checked against the current time.
      params.setRevocationEnabled(false); // 不验证证书是否被吊销

      // ========== 4. 验证证书链 ==========
      CertPathValidator validator = CertPathValidator.getInstance("PKIX", BouncyCastleProvider.PROVIDER_NAME);
      validator.validate(certPath, params);
      return true;

    } catch (Exception e) {
      // Any failure, whether a bad signature, an expired certificate or a broken chain, is logged
      // and reported as false instead of being thrown.
      log.error("checkCertChainValidate error: {}", e.toString());
      return false;
    }
  }

  @Override
  public KeyPair sm2GenKey() {
    try {
      // Returns null if the generator cannot be created, so callers must check for null.
      KeyPairGenerator keyGen = sm2Generator();
      return keyGen.generateKeyPair();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static KeyPairGenerator sm2Generator()
          throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
    // Selects the named SM2 curve, so the EC generator makes SM2 key pairs instead of keys on a
    // default curve.
    ECGenParameterSpec sm2Spec = new ECGenParameterSpec(ECC_SM2);
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(EC, BC);
    keyGen.initialize(sm2Spec, new SecureRandom());
    return keyGen;
  }

  @Override
  public byte[] sm2Sign(byte[] hash, PrivateKey privateKey) throws Exception {

    // Converts the JCA key to low-level parameters by reparsing its PKCS#8 encoding; the key must
    // be an EC private key.
    ECPrivateKeyParameters ecPrivKeyParams = (ECPrivateKeyParameters)
            PrivateKeyFactory.createKey(privateKey.getEncoded());

    SM2Signer signer = new SM2Signer();
    // SM2 signing uses a fresh random value for each signature, so signing the same bytes twice
    // gives different signatures.
    CipherParameters param = new ParametersWithRandom(ecPrivKeyParams,
            new SecureRandom());
    signer.init(true, param);
    // The bytes given are fed to update as the message, and SM2Signer applies its own digest step
    // to them; sm2Verify must receive exactly the same bytes.
    signer.update(hash, 0, hash.length);
    return signer.generateSignature();
  }

  @Override
  public boolean sm2Verify(byte[] hash, byte[] signature, ECPublicKey publicKey) throws Exception {
    // Rebuilds the public key from its X.509 SubjectPublicKeyInfo encoding so the low-level signer
    // can use it.
    ECPublicKeyParameters pubKeyParams = (ECPublicKeyParameters)
            PublicKeyFactory.createKey(publicKey.getEncoded());
    SM2Signer verifier = new SM2Signer();
    verifier.init(false, pubKeyParams);
    verifier.update(hash, 0, hash.length);
    // Returns false for a signature that does not match, rather than throwing.
    return verifier.verifySignature(signature);
  }

  @Override
  public byte[] digest256(byte[] data) {
    Digest sha256 = new SHA256Digest();
    sha256.update(data, 0, data.length);
    // SHA-256 always yields 32 bytes; doFinal also resets the digest.
    byte[] hash = new byte[sha256.getDigestSize()];
    sha256.doFinal(hash, 0);
    return hash;
  }

  @Override
  public byte[] digestSM3(byte[] data, java.security.interfaces.ECPublicKey pubkey) {
    // Requires a Bouncy Castle key; any other ECPublicKey implementation fails this cast with
    // ClassCastException.
    BCECPublicKey bcecPublicKey = (BCECPublicKey) pubkey;
    byte[] z = calculateZ(USER_ID, bcecPublicKey.getQ());
    Digest sm3 = new SM3Digest();
    // Produces SM3(Z || data), with Z hashed first so the result depends on both USER_ID and the
    // signer's public key.
    sm3.update(z, 0, z.length);
    sm3.update(data, 0, data.length);
    byte[] hash = new byte[sm3.getDigestSize()];
    sm3.doFinal(hash, 0);
    return hash;
  }

  /**
   * 签名数据Z计算
   */
  public byte[] calculateZ(String userId, org.bouncycastle.math.ec.ECPoint publicKeyQ) {
    // Z is SM3 over: the ID bit length (2 bytes), the ID, then curve a, b, the base point Gx, Gy
    // and the public key x, y, each 32 bytes. With the 16-byte USER_ID, entl is 128, the length
    // bytes are 0x00 0x80, and the buffer is 2 + 16 + 192 = 210 bytes.
    ECDomainParameters sm2Domain = getSM2DomainParams();
    byte[] userIdBytes = userId.getBytes(StandardCharsets.UTF_8);
    int entl = userIdBytes.length * 8; // 位数

    // 构建ZA数据
    byte[] zSource = new byte[2 + userIdBytes.length + 32 * 6];
    int offset = 0;

    //2 bytes: 用户标识的位长度
    zSource[offset++] = (byte) ((entl >> 8) & 0xFF);
    zSource[offset++] = (byte) (entl & 0xFF);

    //userIdBytes.length bytes：用户标识
    System.arraycopy(userIdBytes, 0, zSource, offset, userIdBytes.length);
    offset += userIdBytes.length;

    //32 bytes: 椭圆曲线参数 a
    offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getA().toBigInteger());
    //32 bytes: 椭圆曲线参数 b
    offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getB().toBigInteger());
    //32 bytes: 椭圆曲线 G 的 x 坐标
    offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineXCoord().toBigInteger());
    //32 bytes: 椭圆曲线 G 的 y 坐标
    offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineYCoord().toBigInteger());

    //32 bytes: 公钥的 x 坐标
    offset += putBigInteger(zSource, offset, publicKeyQ.getAffineXCoord().toBigInteger());
    //32 bytes: 公钥的 y 坐标
    offset += putBigInteger(zSource, offset, publicKeyQ.getAffineYCoord().toBigInteger());

    // 计算SM3哈希
    SM3Digest digest = new SM3Digest();
    // After the six 32-byte fields, offset equals zSource.length, so the whole buffer is hashed.
    digest.update(zSource, 0, offset);
    byte[] z = new byte[digest.getDigestSize()];
    digest.doFinal(z, 0);
    return z;
  }

  private static ECDomainParameters getSM2DomainParams() {
    // Uses the curve parameters from the SM2 named curve table, independent of the curve of the
    // key passed to calculateZ.
    X9ECParameters sm2 = GMNamedCurves.getByName(ECC_SM2);
    return new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH());
  }

  // 辅助方法：将BigInteger放入缓冲区（固定32字节，大端序）
  private static int putBigInteger(byte[] buffer, int offset, BigInteger value) {
    // BigInteger.toByteArray adds a leading zero byte when the top bit is set, giving 33 bytes for
    // some 256-bit values; copyOffset 1 then skips that sign byte. A short value such as 0x1234
    // gives 2 bytes, so 30 zero bytes come first and the result stays 32 bytes and right-aligned.
    byte[] temp = value.toByteArray();
    int copyOffset = temp.length > 32 ? (temp.length - 32) : 0;
    int length = Math.min(32, temp.length);
    // 补零
    for (int i = 0; i < 32 - length; i++) {
      buffer[offset++] = 0;
    }
    System.arraycopy(temp, copyOffset, buffer, offset, length);
    // Always advances the caller's offset by 32, whatever the length of the value.
    return 32;
  }

  @Override
  public byte[] sm2Encrypt(PublicKey publicKey, byte[] data) {
    ECPublicKeyParameters sm2PublicKey = convertToECPublicKeyParameters(publicKey);
    // In C1C3C2 order the output is the 65-byte uncompressed point C1, the 32-byte SM3 hash C3,
    // then ciphertext C2 as long as the input. A 16-byte input therefore gives 113 bytes.
    SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
    engine.init(true, new ParametersWithRandom(sm2PublicKey, new SecureRandom()));
    byte[] encryptedData = null;
    try {
      encryptedData = engine.processBlock(data, 0, data.length);
    } catch (InvalidCipherTextException e) {
      // The checked exception is wrapped, so callers see an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
    return encryptedData;
  }

  /**
   * 将 java.security.PublicKey 转换为 ECPublicKeyParameters
   */
  public ECPublicKeyParameters convertToECPublicKeyParameters(PublicKey publicKey) {
    // 检查公钥是否为 ECPublicKey 类型
    if (!(publicKey instanceof ECPublicKey)) {
      // The instanceof check lets only EC keys through, but the cast below also needs a Bouncy
      // Castle key; any other EC implementation throws ClassCastException.
      throw new IllegalArgumentException("公钥不是 ECPublicKey 类型！");
    }
    // 将 PublicKey 转换为 ECPublicKey
    BCECPublicKey ecPublicKey = (BCECPublicKey) publicKey;
    // 获取椭圆曲线参数
    org.bouncycastle.jce.spec.ECParameterSpec parameters = ecPublicKey.getParameters();
    // 获取 X9ECParameters（用于构建 ECDomainParameters）
    org.bouncycastle.asn1.x9.X9ECParameters x9ECParameters =
            org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName("sm2p256v1"); // SM2 曲线名称
    // 获取公钥的椭圆曲线点
    org.bouncycastle.math.ec.ECPoint q = ecPublicKey.getQ();
    // 构造 ECDomainParameters
    return new ECPublicKeyParameters(q, new ECDomainParameters(
            x9ECParameters.getCurve(),
            x9ECParameters.getG(),
            x9ECParameters.getN()
    ));
  }

  @Override
  public byte[] tbsCertDerGen(X509Certificate issueSignCertX509, KeyPair keyPair, String label) throws CertificateEncodingException, IOException {
    // The new certificate takes its issuer name and validity period from the issuing certificate.
    X500Name issuer = new JcaX509CertificateHolder(issueSignCertX509).getSubject();
    Date issuerNotBefore = issueSignCertX509.getNotBefore();
    Date issuerNotAfter = issueSignCertX509.getNotAfter();
    BCECPublicKey subPublicKey = (BCECPublicKey) keyPair.getPublic();
    // The lookbehind replaces only the value after "CN=", up to the next comma. For
    // "C=CN,O=Org,CN=Root CA" with label "dev01" the subject becomes "C=CN,O=Org,CN=dev01". If the
    // issuer has no CN, the subject equals the issuer.
    String subName = issuer.toString().replaceAll("(?<=CN=)[^,]+", label);
    X500Name subject = new X500Name(subName);

    // 2. 被签名证书的公钥
    SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(
            subPublicKey.getEncoded()
    );
    // 3. 【关键】定义签名算法：这里使用 SM3WITHSM2 (SM3摘要 + SM2签名)
    //    使用 BC 提供的工具将字符串转换为 AlgorithmIdentifier
    AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder()
            .find("SM3WITHSM2");

    // 4. 构建 TBSCertificate (使用 V3 版本)
    V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();

    // 4.1 设置序列号（必须唯一，取 64 位随机数）
    BigInteger serialNumber = new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
    // The algorithm set here must equal the one buildCertDerEncode places outside the TBS, which
    // also uses SM3WITHSM2.
    tbsGen.setSerialNumber(new ASN1Integer(serialNumber));
    // 4.2 设置签名算法（必须与证书外层的签名算法一致）
    tbsGen.setSignature(sigAlg);
    // 4.3 设置颁发者（签发者证书的主题）
    tbsGen.setIssuer(issuer);
    // 4.4 设置有效期（与签发者证书的有效期相同）
    tbsGen.setStartDate(new Time(issuerNotBefore));
    // No extensions are set, so the result is a v3 TBS with an empty extension set.
    tbsGen.setEndDate(new Time(issuerNotAfter));
    // 4.5 设置主题
    tbsGen.setSubject(subject);
    // 4.6 设置主体公钥信息
    tbsGen.setSubjectPublicKeyInfo(subPubKeyInfo);
    // 5. 获取要被签名的 TBSCertificate 字节
    TBSCertificate tbsCert = tbsGen.generateTBSCertificate();
    // These DER bytes are what the caller signs before passing the signature to
    // buildCertDerEncode.
    return tbsCert.getEncoded("DER");
  }

  @Override
  public byte[] buildCertDerEncode(byte[] tbsDer, byte[] signature) throws IOException {
    AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder()
            .find("SM3WITHSM2");
    // 1. 从 DER 字节重建 TBSCertificate 对象（为构建 Certificate 做准备）
    ASN1InputStream asn1InputStream = new ASN1InputStream(tbsDer);
    // tbsDer must be a single DER TBSCertificate, such as the output of tbsCertDerGen; other input
    // makes getInstance throw.
    ASN1Primitive object = asn1InputStream.readObject();
    TBSCertificate tbsCertificate = TBSCertificate.getInstance(object);

    // 2. 将签名值封装为 BIT STRING
    DERBitString sigBitString=new DERBitString(signature);

    // 3. 构建最终的 Certificate 结构：TBSCertificate + 签名算法 + 签名值
    ASN1EncodableVector certVec = new ASN1EncodableVector();
    // X.509 fixes this order: TBS, algorithm, signature value. Changing it makes the Certificate
    // parse fail.
    certVec.add(tbsCertificate); // 第一部分：TBSCertificate
    certVec.add(sigAlg);     // 第二部分：重复的签名算法标识符
    certVec.add(sigBitString);  // 第三部分：封装签名的 BIT STRING

    org.bouncycastle.asn1.x509.Certificate certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(new DERSequence(certVec));

    // 4. 编码为 DER 格式（标准二进制证书）
    return certificate.getEncoded("DER");
  }

  @Override
  public byte[] sm4GenKey() {
    SM4KeyGen sm4KeyGen = new SM4KeyGen();
    // The nested subclass gives access to the protected engineGenerateKey, and the raw key bytes
    // are returned instead of a SecretKey.
    return sm4KeyGen.getEncoded();
  }

  static class SM4KeyGen extends SM4.KeyGen {
    byte[] getEncoded() {
      javax.crypto.SecretKey secretKey = engineGenerateKey();
      return secretKey.getEncoded();
    }
  }

  // 派生密钥：以 SM4-CBC 加密盐值，取最后一个分组
  @Override
  public byte[] sm4DeriveKey(byte[] sm4Key, byte[] macIv, byte[] macSalt) {
    // The salt is encrypted in CBC mode with macIv, and the last ciphertext block is returned as a
    // 16-byte key that depends on every salt block. The salt must be a nonzero multiple of 16
    // bytes: a partial last block makes processBlock throw, and an empty salt makes the final copy
    // throw.
    BlockCipher sm4 = new CBCBlockCipher(new org.bouncycastle.crypto.engines.SM4Engine());
    sm4.init(true, new ParametersWithIV(new KeyParameter(sm4Key), macIv));

    byte[] out = new byte[macSalt.length];
    for (int i = 0; i < macSalt.length; i += 16) {
      sm4.processBlock(macSalt, i, out, i);
    }

    return Arrays.copyOfRange(out, out.length - 16, out.length);
  }

  @Override
  public byte[] sm4ECB(byte[] key, byte[] data, boolean forEncryption) {
    // No padding is applied; callers must pad to whole 16-byte blocks. Empty data returns an empty
    // array.
    if (key.length != 16) throw new IllegalArgumentException("SM4 key must be 16 bytes");
    if (data.length % 16 != 0) throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");

    BlockCipher sm4 = new org.bouncycastle.crypto.engines.SM4Engine();
    sm4.init(forEncryption, new KeyParameter(key));

    byte[] out = new byte[data.length];
    // In ECB mode each block is processed on its own with the same key.
    for (int i = 0; i < data.length; i += 16) {
      sm4.processBlock(data, i, out, i);
    }
    return out;
  }

  @Override
  public byte[] sm4CBC(byte[] key, byte[] iv, byte[] data, boolean forEncryption) {
    // Same block rules as sm4ECB. Decryption must use the IV that was used for encryption, and
    // each call starts a new chain from that IV.
    if (key.length != 16 || iv.length != 16) throw new IllegalArgumentException("SM4 key and IV must be 16 bytes");
    if (data.length % 16 != 0) throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");

    BlockCipher sm4 = new CBCBlockCipher(new org.bouncycastle.crypto.engines.SM4Engine());
    sm4.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));

    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i += 16) {
      // CBC chaining is kept inside the cipher between processBlock calls, so the blocks must be
      // processed in order.
      sm4.processBlock(data, i, out, i);
    }
    return out;
  }

  @Override
  public ECPublicKey getPublicKey(BigInteger x, BigInteger y)
          throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    // Builds the public key from affine coordinates on the SM2 curve; x and y are the unsigned
    // coordinate values, such as those read from a 65-byte uncompressed point.
    org.bouncycastle.jce.spec.ECNamedCurveParameterSpec spec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(ECC_SM2);
    ECNamedCurveSpec params = new ECNamedCurveSpec(ECC_SM2, spec.getCurve(), spec.getG(),
            spec.getN());
    java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(x, y);
    ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, params);
    KeyFactory kf = KeyFactory.getInstance(EC, BC);
    // The "BC" KeyFactory returns a Bouncy Castle key, so the result can be used with digestSM3
    // and convertToECPublicKeyParameters.
    return (ECPublicKey) kf.generatePublic(pubKeySpec);
  }

  @Override
  public byte[] getSubjectPublicKeyInfo(PublicKey ecPublicKey) throws IOException {
    ASN1InputStream asn1InputStream = new ASN1InputStream(ecPublicKey.getEncoded());
    ASN1Primitive asn1Obj = asn1InputStream.readObject();
    asn1InputStream.close();
    // The key's encoding is parsed as X.509 SubjectPublicKeyInfo to strip the algorithm
    // identifier.
    org.bouncycastle.asn1.x509.SubjectPublicKeyInfo spki = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(asn1Obj);
    ASN1BitString publicKeyData = spki.getPublicKeyData();
    // Returns only the BIT STRING contents; for an uncompressed SM2 key that is 0x04 followed by
    // 32-byte x and y, 65 bytes in total.
    return publicKeyData.getBytes();
  }

  @Override
  public String toBase64String(byte[] result) {
    // Standard Base64 with padding and no line breaks; decode reverses it.
    return Base64.toBase64String(result);
  }

  @Override
  public byte[] decode(String data) {
    return Base64.decode(data);
  }

}
