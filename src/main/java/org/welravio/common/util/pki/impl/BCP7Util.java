/*
 * Builds and parses PKCS#7/CMS structures with Bouncy Castle's ASN.1 classes. It labels them with
 * SM2, SM3 and SM4 algorithm identifiers but performs no cryptography itself: callers supply the
 * encrypted keys and content, digests and signature values. Enveloped data is built from
 * per-recipient encrypted keys paired by index with recipient certificates. Parsing it gives back
 * the encrypted content plus each recipient's serial number and encrypted key. Signed data is
 * detached, carries the certificate chain in caller order, and has one signer whose signed
 * attributes are the message digest and custom data under CUSTOM_INFO_OID. Parsing reads back the
 * chain, the first signer's signature and that custom data.
 */
package org.welravio.common.util.pki.impl;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.welravio.common.util.pki.IP7Util;
import org.welravio.common.util.pki.StandardBCUtil;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.pki.p7.RecipientInfoParse;

/**
 * P7数字证书工具类
 **/
public class BCP7Util implements IP7Util {

    /**
     * Attribute type under which p7BuildSignData stores the caller's custom data and
     * p7ParseSignedData looks it up, so both sides depend on this exact value.
     */
    public static final String CUSTOM_INFO_OID = "1.2.840.113549.1.9.44";

    /**
     * 构建数字信封
     *
     * @param certificates     传入接收者证书
     * @param recipientInfo    对称密钥密文
     * @param p7encryptedContent 已加密内容
     * @return p7数字信封
     * @throws Exception
     */
    @Override
    public byte[] p7BuildEnvelopedData(
            List<X509Certificate> certificates,
            List<byte[]> recipientInfo,
            byte[] p7encryptedContent) throws Exception {
        // Recipients are matched by index: certificates.get(i) is paired with
        // recipientInfo.get(i). If recipientInfo is shorter, get throws IndexOutOfBoundsException,
        // and extra trailing entries are ignored. An empty certificate list yields an envelope
        // with an empty recipient set.
        List<RecipientInfo> recipientInfos = new ArrayList<>();
        for (int i = 0; i < certificates.size(); i++) {
            X509Certificate x509Cert = certificates.get(i);
            byte[] encryptedBytes = recipientInfo.get(i);
            recipientInfos.add(BCP7Util.createRecipientInfo(encryptedBytes, x509Cert));
        }

        return buildEnvelopedDataP7(p7encryptedContent, recipientInfos);
    }

    public static RecipientInfo createRecipientInfo(byte[] encryptedData, X509Certificate cert) {
        // The issuer is rebuilt from the principal's DER encoding so the name bytes match those in
        // the certificate exactly.
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()),
                cert.getSerialNumber()
        );

        // Only the key-transport form is produced, with the SM2 curve identifier (no parameters)
        // as the key algorithm and encryptedData wrapped unchanged as the encrypted key.
        KeyTransRecipientInfo recipientInfo = new KeyTransRecipientInfo(
                new RecipientIdentifier(issuerAndSerial),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2p256v1),
                new DEROctetString(encryptedData)
        );
        return new RecipientInfo(recipientInfo);
    }

    /**
     * 构建 PKCS#7 数字信封 (EnvelopedData)
     *
     * @param encryptedContent 使用对称密钥加密的内容
     * @param recipientInfoList   接收者信息列表
     * @return PKCS#7 数字信封的字节数组
     * @throws Exception 异常
     */
    public static byte[] buildEnvelopedDataP7(byte[] encryptedContent, List<RecipientInfo> recipientInfoList) throws Exception {
        // 1. 创建 RecipientInfo
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        recipientInfoList.forEach(recipientInfo -> {
            recipientInfos.add(recipientInfo);
        });

        // 2. 创建加密内容信息
        AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb);
        // The content type is plain data and the cipher label is SM4-ECB with no parameters,
        // whatever way encryptedContent was actually produced; the ciphertext is stored unchanged.
        EncryptedContentInfo encContentInfo = new EncryptedContentInfo(
                PKCSObjectIdentifiers.data,
                encAlgId,
                new DEROctetString(encryptedContent)
        );

        // 3. 创建 EnvelopedData
        ASN1EncodableVector envelopedData = new ASN1EncodableVector();
        // Elements follow the schema order version, recipientInfos, encryptedContentInfo; no
        // originatorInfo or unprotected attributes are written.
        envelopedData.add(new ASN1Integer(0)); // 版本号
        // DERSet sorts its members by their encodings, so recipient order in the output can differ
        // from recipientInfoList, and parseEnvelopedDataP7 returns them in encoded order.
        envelopedData.add(new DERSet(recipientInfos)); // recipientInfos
        envelopedData.add(encContentInfo); // encryptedContentInfo

        ContentInfo contentInfo = new ContentInfo(
                PKCSObjectIdentifiers.envelopedData,
                new DERSequence(envelopedData)
        );

        // Forced DER gives a definite-length encoding.
        return contentInfo.getEncoded(ASN1Encoding.DER);
    }

    /**
     * 解析P7 标准数字信封
     *
     * @param p7 需要解析的P7模式数字信封
     * @return 解析后的数字信封对象
     * @throws Exception
     */
    @Override
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception {
        P7ParseEnveloped p7ParseEnveloped = parseEnvelopedDataP7(p7);
        byte[] encryptedContent = p7ParseEnveloped.getEncryptedContent();
        List<RecipientInfoParse> recipientInfoParses = new ArrayList<>();
        List<RecipientInfo> recipientInfoList = p7ParseEnveloped.getRecipientInfoList();
        // Each recipient is reduced by parseRecipientInfo to its serial number and encrypted key.
        recipientInfoList.forEach(recipientInfo -> {
            RecipientInfoParse recipientInfoParse = parseRecipientInfo(recipientInfo);
            recipientInfoParses.add(recipientInfoParse);
        });

        return new P7ParseEnvelopedData(encryptedContent, recipientInfoParses);
    }

    /**
     * 解析 PKCS#7 数字信封 (EnvelopedData)
     *
     * @param p7 PKCS#7 数字信封数据
     * @return 加密内容及接收者信息列表
     * @throws Exception 异常
     */
    public static P7ParseEnveloped parseEnvelopedDataP7(byte[] p7) throws Exception {
        // 使用 ASN1Primitive 解析 P7Bytes
        ASN1Sequence pkcs7Sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(p7);

        // 获取 ContentInfo
        ContentInfo contentInfo = ContentInfo.getInstance(pkcs7Sequence);

        // 使用 EnvelopedData.getInstance(ASN1Encodable) 来获取 EnvelopedData 实例
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());

        // 获取 RecipientInfos
        ASN1Set recipientInfos = envelopedData.getRecipientInfos();

        List<RecipientInfo> recipientInfoList = new ArrayList<>();
        for (int i = 0; i < recipientInfos.size(); i++) {
            // The top-level structure must be a SEQUENCE holding enveloped data, or the cast and
            // getInstance calls above throw; recipients are copied in their encoded order.
            RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
            recipientInfoList.add(recipientInfo);
        }

        // 获取加密内容
        byte[] encryptedContent = envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        return new P7ParseEnveloped(encryptedContent, recipientInfoList);
    }

    /**
     * P7数字信封解析后的信息
     */
    public static class P7ParseEnveloped {
        /**
         * Both fields hold the array and list passed to the constructor, not copies, so later
         * changes by either side are visible to the other.
         */
        byte[] encryptedContent;
        List<RecipientInfo> recipientInfoList;

        public P7ParseEnveloped(byte[] encryptedContent, List<RecipientInfo> recipientInfoList) {
            this.encryptedContent = encryptedContent;
            this.recipientInfoList = recipientInfoList;
        }

        public byte[] getEncryptedContent() {
            return encryptedContent;
        }

        public List<RecipientInfo> getRecipientInfoList() {
            return recipientInfoList;
        }
    }


    /**
     * Handles only key-transport recipients identified by issuer and serial number, the form
     * createRecipientInfo writes. The issuer name is dropped, so two recipients with equal serial
     * numbers from different issuers look the same in the result.
     */
    public RecipientInfoParse parseRecipientInfo(RecipientInfo recipientInfo) {
        // 获取 KeyTransRecipientInfo
        KeyTransRecipientInfo keyTransRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo());

        // 获取 IssuerAndSerialNumber
        IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(keyTransRecipientInfo.getRecipientIdentifier().getId());

        // 获取加密密钥
        byte[] encryptedKey = keyTransRecipientInfo.getEncryptedKey().getOctets();
        return new RecipientInfoParse(issuerAndSerial.getSerialNumber().getValue(), encryptedKey);
    }


    /**
     * @param certChain               签名证书链
     * @param certificate             签名证书
     * @param messageDigest           签名数据的摘要
     * @param customData              自定义数据
     * @param signData                杂凑值用用户私钥加签后
     * @return 返回 Pkcs7.signedData() 结构数;
     * @throws Exception
     */
    @Override
    public byte[] p7BuildSignData(List<X509Certificate> certChain,
                                  X509Certificate certificate,
                                  byte[] messageDigest,
                                  byte[] customData,
                                  byte[] signData) throws Exception {
        // The same SM3 identifier is used in the SignedData digest algorithm set and as the
        // signer's digest algorithm (digestAlgorithm below reuses this object).
        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(GMObjectIdentifiers.sm3); // 使用 SM3 算法
        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        digestAlgs.add(digestAlgId);
        DERSet digestAlgorithms = new DERSet(digestAlgs);
        // The encapsulated content is typed as data but left empty, making the signature detached:
        // the signed bytes travel separately and only their digest is carried in the messageDigest
        // attribute.
        ASN1ObjectIdentifier dataOid = PKCSObjectIdentifiers.data;
        // 创建 ContentInfo
        ContentInfo eci = new ContentInfo(dataOid, null); // 内容为 null，不携带原文
        // 创建证书集合
        ASN1EncodableVector certVector = new ASN1EncodableVector();
        for (int i = 0; i < certChain.size(); i++) {
            X509Certificate cert = certChain.get(i);
            byte[] certEncoded = cert.getEncoded();
            // Each certificate is re-parsed from its DER encoding into an ASN.1 primitive so it
            // can go into the set unchanged.
            ASN1Primitive certAsn1 = ASN1Primitive.fromByteArray(certEncoded);
            // 证书不加标签直接放入集合，上下文标签会把它标成其他类型的证书
            certVector.add(certAsn1);
        }

        // BERSet 不排序，证书链保持签名证书在前、根证书在后的顺序
        BERSet certificates = new BERSet(certVector);
        // 创建 SignerInfo
        X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
        ASN1Integer serialNumber = new ASN1Integer(certificate.getSerialNumber());
        BigInteger value = serialNumber.getValue();

        // The signer is identified by the issuer name and serial number of certificate; this code
        // does not check that certificate appears in certChain.
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(issuer, value);
        SignerIdentifier signerIdentifier = new SignerIdentifier(ias);
        AlgorithmIdentifier digestAlgorithm = digestAlgId;
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);// 签名算法
        // 创建自定义属性
        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();
        // 添加 messageDigest 属性
        Attribute messageDigestAttribute = new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(messageDigest)));
        signedAttributesVector.add(messageDigestAttribute);

        // 创建自定义对象标识符
        ASN1ObjectIdentifier customOID = new ASN1ObjectIdentifier(CUSTOM_INFO_OID); // 自定义 OID
        // 创建自定义属性
        Attribute customAttribute = new Attribute(customOID,
                new DERSet(new DEROctetString(customData)));
        signedAttributesVector.add(customAttribute);
        // DERSet sorts the two attributes by encoding, so their output order need not match
        // insertion order, which is why p7ParseSignedData finds the custom one by OID.
        ASN1Set authenticatedAttributes = new DERSet(signedAttributesVector); // 认证属性
        // No signing happens here; signData is stored unchanged. Under CMS, when signed attributes
        // are present the signature is checked over the DER encoding of this attribute set, so
        // signData must have been computed over exactly those bytes to verify.
        DEROctetString signature = new DEROctetString(signData); // 签名值
        ASN1Set unauthenticatedAttributes = null; // 不认证属性
        SignerInfo signerInfo = new SignerInfo(signerIdentifier,
                digestAlgorithm, authenticatedAttributes,
                signatureAlgorithm, signature, unauthenticatedAttributes);

        // The result always has exactly one signer.
        DERSet signerInfos = new DERSet(signerInfo); // 创建 SignerInfos 集合
        // 创建 SignedData 实例
        SignedData signedData = new SignedData(digestAlgorithms, eci, certificates, null, signerInfos);
        // 创建 ContentInfo
        ASN1ObjectIdentifier signedDataOid = PKCSObjectIdentifiers.signedData;
        // crls is passed as null above. The default encoding is used rather than forced DER:
        // getEncoded(ASN1Encoding.DER) would turn the BERSet of certificates into a sorted DER set
        // and lose the chain order.
        ContentInfo contentInfo = new ContentInfo(signedDataOid, signedData);
        // 返回 ContentInfo 的编码
        return contentInfo.getEncoded();
    }

    /**
     * 解析p7签名
     *
     * @param p7Sign P7签名数据
     * @return 签名证书链, 签名， 自定义数据
     */
    @Override
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7Sign) throws Exception {
        // 使用 ASN1Primitive 解析 PKCS#7 签名数据
        ASN1Sequence pkcs7Sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(p7Sign);

        // 获取 ContentInfo
        ContentInfo contentInfo = ContentInfo.getInstance(pkcs7Sequence);
        // Only SignedData is accepted, and its certificates field must be present, since a null
        // set would fail at size() below.
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        ASN1Set certificatesSet = signedData.getCertificates();

        List<X509Certificate> certList = new ArrayList<>();
        // 2. 遍历并解析每个证书
        for (int i = 0; i < certificatesSet.size(); i++) {
            ASN1Encodable encodable = certificatesSet.getObjectAt(i);

            ASN1Primitive obj;
            // An entry may be a plain X.509 SEQUENCE, as p7BuildSignData writes it, or a
            // context-tagged choice. For a tagged one, its implicitly tagged contents are re-read
            // as a SEQUENCE before decoding as a certificate.
            if (encodable instanceof ASN1TaggedObject) { // 处理标记对象
                obj = ((ASN1TaggedObject) encodable).getBaseUniversal(false, BERTags.SEQUENCE);
            } else {
                obj = encodable.toASN1Primitive();
            }
            // 将 ASN1Encodable 转换为字节数组
            byte[] encoded = obj.getEncoded();
            // List order follows the set order, which for output of p7BuildSignData is the
            // caller's chain order.
            X509Certificate cert = StandardBCUtil.getCertificate(encoded);
            certList.add(cert);
        }
        // 获取签名信息
        ASN1Set signerInfos = signedData.getSignerInfos();
        // Only the first signer is read; any further signers are ignored and an empty set fails
        // here.
        ASN1Encodable signerEncodable = signerInfos.getObjectAt(0);

        SignerInfo signerInfo = SignerInfo.getInstance(signerEncodable);
        // 获取签名值
        byte[] sign = signerInfo.getEncryptedDigest().getOctets();
        // 获取自定义属性（按 OID 查找，DER 集合中的属性顺序随编码而定）
        Attribute customAttribute = new AttributeTable(signerInfo.getAuthenticatedAttributes()).get(new ASN1ObjectIdentifier(CUSTOM_INFO_OID));

        // The custom attribute must exist, since a missing one gives null and fails here. Only its
        // first value is used, and that value must be an octet string, as p7BuildSignData writes
        // it.
        ASN1Set attrValues = customAttribute.getAttrValues();
        ASN1Encodable attrValue = attrValues.getObjectAt(0);
        byte[] customData = ((DEROctetString) attrValue).getOctets();
        return new PKCS7ParsedSignData(certList, sign, customData);
    }


}
