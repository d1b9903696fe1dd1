/*
 * Builds and parses PKCS#7/CMS enveloped-data and signed-data structures that use SM-series
 * algorithm identifiers. It works only at the ASN.1 level: encryption, key wrapping and signing
 * happen elsewhere, and their results arrive here as byte arrays. To build an envelope, each
 * certificate is paired with its wrapped key through createRecipientInfo, and buildEnvelopedDataP7
 * then wraps the recipients and the ciphertext in a DER ContentInfo. Parsing reverses this:
 * parseEnvelopedDataP7 extracts the raw recipients and ciphertext, and parseRecipientInfo reduces
 * each recipient to a serial number and a key. Signed data carries a certificate chain, one
 * signer, a message-digest attribute and a custom attribute, which p7ParseSignedData reads back.
 */
package org.welravio.common.util.pki.impl;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.welravio.common.util.pki.IP7Util;
import org.welravio.common.util.pki.StandardBCUtil;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.pki.p7.RecipientInfoParse;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.BERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.EncryptedContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientIdentifier;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Holds no instance fields, so every method works only on its arguments and the CUSTOM_INFO_OID
 * constant.
 */
public class SCP7Util implements IP7Util {
    @Override
    public byte[] p7BuildEnvelopedData(List<X509Certificate> certificates,List<byte[]> recipientInfo, byte[] p7encryptedContent) throws Exception {
        // 构建接收者信息
        List<RecipientInfo> recipientInfos = new ArrayList<>();
        //创建接收者信息对象
        for (int i = 0; i < certificates.size(); i++) {
            // The two lists are matched by index, so certificates.get(i) goes with
            // recipientInfo.get(i) and both must be in the same order; extra entries in
            // recipientInfo are ignored, and a shorter recipientInfo throws
            // IndexOutOfBoundsException.
            X509Certificate certificate = certificates.get(i);
            byte[] encryptedBytes = recipientInfo.get(i);
            recipientInfos.add(createRecipientInfo(encryptedBytes, certificate));
        }
        // An empty certificate list still produces an envelope, whose recipient set is empty.
        return buildEnvelopedDataP7(p7encryptedContent, recipientInfos);

    }
    public static RecipientInfo createRecipientInfo(byte[] encryptedData, X509Certificate cert) {
        ASN1Integer version = new ASN1Integer(0);
        // The recipient is identified by the certificate's issuer name and serial number, with the
        // issuer re-parsed from its DER encoding into an X500Name.
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber());
        // encryptedData is stored unchanged as the encryptedKey octet string, labelled with the
        // sm2p256v1 identifier as its key-encryption algorithm.
        KeyTransRecipientInfo recipientInfo = new KeyTransRecipientInfo(new RecipientIdentifier(issuerAndSerial),new AlgorithmIdentifier(GMObjectIdentifiers.sm2p256v1),new DEROctetString(encryptedData));
        return new RecipientInfo(recipientInfo);
    }
    public static byte[] buildEnvelopedDataP7(byte[] encryptedContent , List<RecipientInfo> recipientInfoList) throws Exception{
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        recipientInfoList.forEach((recipientInfo)->{
            recipientInfos.add(recipientInfo);
        });
        // The content algorithm is fixed to sms4_ecb with no parameters and the content type to
        // plain data, so encryptedContent must already be ciphertext.
        AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb);
        EncryptedContentInfo encContentInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.data, encAlgId, new DEROctetString(encryptedContent));
        // Fields are added in the order EnvelopedData needs (version, recipientInfos,
        // encryptedContentInfo); no originatorInfo or unprotected attributes are written.
        ASN1EncodableVector envelopedData = new ASN1EncodableVector();
        envelopedData.add(new ASN1Integer(0)); // version
        // DERSet sorts its members by their encoding, so recipient order in the output can differ
        // from recipientInfoList; the serial number inside each recipient, not its position, links
        // it back to a certificate.
        envelopedData.add(new DERSet(recipientInfos));
        envelopedData.add(encContentInfo);
        ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.envelopedData, new DERSequence(envelopedData));
        // The whole result is one DER-encoded ContentInfo whose content type is envelopedData.
        return ci.getEncoded(ASN1Encoding.DER);
    }

    @Override
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception {
        // 解析p7enveloped 里面的内容
        P7ParseEnveloped p7ParseEnveloped = parseEnvelopedDataP7(p7);
        byte[] encryptedContent = p7ParseEnveloped.getEncryptedContent();

        List<RecipientInfoParse> recipientInfoParses = new ArrayList<>();
        List<RecipientInfo> recipientInfoList = p7ParseEnveloped.getRecipientInfoList();
        // Each recipient goes through parseRecipientInfo in the order of the decoded set, while
        // the ciphertext passes through unchanged.
        recipientInfoList.forEach((recipientInfo)->{
            RecipientInfoParse recipientInfoParse = parseRecipientInfo(recipientInfo);
            recipientInfoParses.add(recipientInfoParse);
        });
        return new P7ParseEnvelopedData(encryptedContent,recipientInfoParses);
    }
    public static P7ParseEnveloped parseEnvelopedDataP7(byte[] p7) throws Exception{
        // The input must decode to an ASN.1 SEQUENCE or the cast throws ClassCastException; the
        // ContentInfo content type is not checked before EnvelopedData.getInstance reads the
        // content.
        ASN1Sequence pkcs7Sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(p7);
        ContentInfo contentInfo = ContentInfo.getInstance(pkcs7Sequence);
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());

        // 解析出接收者信息
        ASN1Set recipientInfos = envelopedData.getRecipientInfos();
        List<RecipientInfo> recipientInfoList = new ArrayList<>();

        // Recipients keep the order of the decoded set, which for DER input is the sorted order.
        for (int i = 0; i < recipientInfos.size() ; i++) {
            RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
            recipientInfoList.add(recipientInfo);
        }

        //解析加密数据
        byte[] encryptedContent = envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        return new P7ParseEnveloped(encryptedContent,recipientInfoList);
    }
    /**
     * Plain holder returned by parseEnvelopedDataP7; its RecipientInfo objects stay in ASN.1 form,
     * and the constructor stores the given array and list references as they are.
     */
    public static class P7ParseEnveloped{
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
    public RecipientInfoParse parseRecipientInfo(RecipientInfo recipientInfo) {
      // This reads a key-transport recipient identified by issuer and serial number, the form that
      // createRecipientInfo writes.
      KeyTransRecipientInfo keyTransRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo());
      IssuerAndSerialNumber   issuerAndSerial = IssuerAndSerialNumber.getInstance(keyTransRecipientInfo.getRecipientIdentifier().getId());
      byte[] encryptedKey = keyTransRecipientInfo.getEncryptedKey().getOctets();
       // The issuer name is dropped, so two recipients with the same serial number from different
       // issuers cannot be told apart in the result.
       return new RecipientInfoParse(issuerAndSerial.getSerialNumber().getValue(), encryptedKey);
    }

    @Override
    public byte[] p7BuildSignData(List<X509Certificate> certChain, X509Certificate certificate, byte[] messageDigest, byte[] customData, byte[] signData) throws Exception {
        // 创建摘要算法标识
        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);

        // 创建摘要算法标识集合
        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        // A single digest algorithm, sm3, is declared; the same identifier is reused below as the
        // signer's digest algorithm.
        digestAlgs.add(digestAlgId);
        DERSet digestAlgorithms = new DERSet(digestAlgs);

        // 创建默认内容信息
        ASN1ObjectIdentifier dataOid = PKCSObjectIdentifiers.data;
        // Null content makes this a detached signature: the signed bytes are not embedded, and
        // only their digest travels in the messageDigest attribute.
        ContentInfo eci = new ContentInfo(dataOid, null);

        // 创建证书集合
        ASN1EncodableVector certVector = new ASN1EncodableVector();
        // Each certificate is re-parsed from its encoding into an ASN.1 object so it can sit in
        // the set, and cert.getEncoded can throw CertificateEncodingException.
        for (int i = 0; i < certChain.size(); i++) {
            X509Certificate cert = certChain.get(i);
            byte[] certEncoded = cert.getEncoded();
            ASN1Primitive certAsn1 = ASN1Primitive.fromByteArray(certEncoded);
            certVector.add(certAsn1);
        }
        // BERSet 不排序，证书链保持签名证书在前、根证书在后的顺序
        BERSet certificates = new BERSet(certVector);
        // 创建签名者标识
        X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
        ASN1Integer serialNumber = new ASN1Integer(certificate.getSerialNumber());
        BigInteger value = serialNumber.getValue();
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(issuer, value);
        SignerIdentifier signerIdentifier = new SignerIdentifier(ias);

        // 创建摘要算法标识
        AlgorithmIdentifier digestAlgorithm = digestAlgId;

        // 创建签名算法标识
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);

        // 创建签名属性集合
        ASN1EncodableVector signedAttributesVector = new ASN1EncodableVector();
        // Under CMS, when signed attributes are present the signature covers their DER-encoded
        // SET, so signData has to be computed over that set as it is built below; the value is
        // stored here as given.
        Attribute messageDigestAttribute = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(messageDigest)));
        signedAttributesVector.add(messageDigestAttribute);
        ASN1ObjectIdentifier customOID = new ASN1ObjectIdentifier(SCP7Util.CUSTOM_INFO_OID);
        Attribute customAttribute = new Attribute(customOID, new DERSet(new DEROctetString(customData)));
        signedAttributesVector.add(customAttribute);
        // DERSet orders the two attributes by their encoding, which is why p7ParseSignedData looks
        // up the custom attribute by OID rather than by position.
        ASN1Set authenticatedAttributes = new DERSet(signedAttributesVector);

        // 创建签名值
        DEROctetString signature = new DEROctetString(signData);

        // 创建无认证属性集合（这里为空）
        ASN1Set unauthenticatedAttributes = null;

        // 创建签名者信息
        SignerInfo signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, authenticatedAttributes, signatureAlgorithm, signature, unauthenticatedAttributes);
        DERSet signerInfos = new DERSet(signerInfo);

        // 创建签名数据
        SignedData signedData = new SignedData(digestAlgorithms, eci, certificates, null, signerInfos);

        // 创建 ContentInfo 对象
        ASN1ObjectIdentifier signedDataOid = PKCSObjectIdentifiers.signedData;
        // getEncoded with no argument keeps the BER certificate set, whereas the envelope built
        // above is forced to DER.
        ContentInfo contentInfo = new ContentInfo(signedDataOid, signedData);

        // 将 ContentInfo 对象编码
        return contentInfo.getEncoded();
    }
    /**
     * OID under which customData is both stored and looked up, so the builder and the parser must
     * share this value.
     */
    public static final String CUSTOM_INFO_OID = "1.2.840.113549.1.9.44";
    @Override
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7Sign) throws Exception {
        ASN1Sequence pkcs7Sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(p7Sign);
        ContentInfo contentInfo = ContentInfo.getInstance(pkcs7Sequence);
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());

        // 解析出证书链
        ASN1Set certificatesSet = signedData.getCertificates();
        // getCertificates returns null when no certificates are present, and the size() call in
        // the loop then throws NullPointerException.
        List<X509Certificate> certList = new ArrayList<>();
        for (int i = 0; i < certificatesSet.size(); i++) {
            //获得证书
            ASN1Encodable encodable = certificatesSet.getObjectAt(i);
            ASN1Primitive obj;
            // A tagged entry is unwrapped to its inner object before decoding; an untagged entry
            // is used as it is.
            if (encodable instanceof ASN1TaggedObject) {
                obj = ((ASN1TaggedObject) encodable).getObject();
            } else {
                obj = encodable.toASN1Primitive();
            }
            byte[] encoded = obj.getEncoded();
            // For output from p7BuildSignData, the list order follows certChain, because the set
            // was written unsorted.
            X509Certificate cert = StandardBCUtil.getCertificate(encoded);
            certList.add(cert);
        }
        // 获取签名者信息
        ASN1Set signerInfos = signedData.getSignerInfos();
        // Only the first signer is read; any further signers are ignored, and an empty signer set
        // fails here.
        ASN1Encodable signerEncodable = signerInfos.getObjectAt(0);

        SignerInfo signerInfo = SignerInfo.getInstance(signerEncodable); //获得签名值

        // getEncryptedDigest returns the signature value that p7BuildSignData stored from
        // signData.
        byte[] sign = signerInfo.getEncryptedDigest().getOctets();

        // 按 OID 查找自定义属性，DER 集合中的属性顺序随编码而定
        Attribute customAttribute = new AttributeTable(signerInfo.getAuthenticatedAttributes()).get(new ASN1ObjectIdentifier(CUSTOM_INFO_OID));

        // If the custom attribute is absent, get returns null and this line throws
        // NullPointerException; only its first value is read, and that value must be a
        // DEROctetString or the cast fails.
        ASN1Set attrValues = customAttribute.getAttrValues();
        ASN1Encodable attrValue = attrValues.getObjectAt(0);
        byte[] customData = ((DEROctetString) attrValue).getOctets();
        return new PKCS7ParsedSignData(certList, sign, customData);
    }
}
