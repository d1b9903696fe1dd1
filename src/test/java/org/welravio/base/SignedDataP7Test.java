/*
 * Builds a root certificate and a child certificate on fresh software SM2 keys. It then makes
 * signed-data and enveloped PKCS#7 structures with CryptUtilManagement, BCP7Util and SCP7Util, and
 * reads them back with both the SDK parsers and BouncyCastle's CMS classes. The first test follows
 * the file-signing path: it serializes a writer record, signs the record followed by the content,
 * wraps certificates, digest, record and signature, and then parses and verifies each part. The
 * second test checks that the signer and recipient identifiers in each util's output carry the
 * signer certificate's issuer.
 */
package org.welravio.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.common.util.pki.IP7Util;
import org.welravio.common.util.pki.impl.BCP7Util;
import org.welravio.common.util.pki.impl.SCP7Util;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.serial.SerialUtils;

/**
 * The signed-data P7 the file jobs write and verifyFile reads, and the enveloped P7 of the key
 * initialisation: built and parsed by CryptUtilManagement (and the Android twin SCP7Util) on
 * software SM2 keys under a self-made root, and read back by BouncyCastle's CMS parser.
 */
public class SignedDataP7Test {

    private final CryptUtilManagement crypt = CryptUtilManagement.getInstance();

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Builds a self-signed certificate: subject and issuer are the same name, the serial is 1, and
     * it is valid from one minute before now (60000 ms) to one day after (86400000 ms). It is
     * signed with SM3withSM2 through the BouncyCastle provider by name.
     */
    private static X509Certificate selfSignedRoot(KeyPair rootKey) throws Exception {
        long now = System.currentTimeMillis();
        X500Name rootName = new X500Name("CN=Test Root,O=Test");
        return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .getCertificate(new JcaX509v3CertificateBuilder(rootName, BigInteger.ONE, new Date(now - 60000),
                        new Date(now + 86400000L), rootName, rootKey.getPublic())
                        .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BouncyCastleProvider.PROVIDER_NAME)
                                .build(rootKey.getPrivate())));
    }

    @Test
    public void buildThenParseSignedData() throws Exception {
        KeyPair rootKey = crypt.sm2GenKey();
        X509Certificate root = selfSignedRoot(rootKey);

        // The child certificate is made the way the SDK makes one for the software cryptor.
        KeyPair signerKey = crypt.sm2GenKey();
        // tbsCertDerGen yields the to-be-signed bytes; signing them with the root private key and
        // joining both with buildCertDerEncode gives a certificate issued under the root.
        byte[] tbs = crypt.tbsCertDerGen(root, signerKey, "writer");
        X509Certificate signer = crypt.getCertificate(crypt.buildCertDerEncode(tbs, crypt.sm2Sign(tbs, rootKey.getPrivate())));

        UKeyFileWriterInfoV3 info = new UKeyFileWriterInfoV3();
        info.setRole(2);
        info.setUserName("writer");
        byte[] data = "report content".getBytes("UTF-8");
        info.setSign(crypt.sm2Sign(data, signerKey.getPrivate()));
        byte[] infoBytes = SerialUtils.serial(info).getData();
        // The outer signature covers the serialized record followed by the content, while
        // info.sign covers the content alone.
        byte[] signed = concat(infoBytes, data);
        ECPublicKey publicKey = (ECPublicKey) signer.getPublicKey();

        // Certificates go in signer first, then root; the digest is computed over the same bytes
        // the signature covers.
        byte[] p7 = crypt.p7BuildSignData(Arrays.asList(signer, root), signer,
                crypt.digestSM3(signed, publicKey), infoBytes, crypt.sm2Sign(signed, signerKey.getPrivate()));
        PKCS7ParsedSignData parsed = crypt.p7ParseSignedData(p7);

        List<X509Certificate> certs = parsed.getCerts();
        // Parsing keeps that order, so certs.get(0) below is the signer.
        assertEquals(Arrays.asList(signer, root), certs);
        assertTrue(crypt.checkCertChainValidate(certs));
        assertArrayEquals(infoBytes, parsed.getCustomData());
        assertTrue(crypt.sm2Verify(signed, parsed.getSign(), (ECPublicKey) certs.get(0).getPublicKey()));
        // Replacing the content part fails verification, which shows the P7 signature binds the
        // content as well as the record.
        assertFalse(crypt.sm2Verify(concat(infoBytes, "altered".getBytes("UTF-8")), parsed.getSign(), publicKey));

        // The custom data decodes back to the writer record, whose own signature checks against
        // the plain content with the same key.
        UKeyFileWriterInfoV3 read = UKeyFileWriterInfoV3.deserialize(parsed.getCustomData());
        assertEquals(2, read.getRole());
        assertEquals("writer", read.getUserName());
        assertTrue(crypt.sm2Verify(data, read.getSign(), publicKey));
    }

    @Test
    public void standardParserReadsSignedAndEnvelopedData() throws Exception {
        KeyPair rootKey = crypt.sm2GenKey();
        X509Certificate root = selfSignedRoot(rootKey);
        byte[] tbs = crypt.tbsCertDerGen(root, crypt.sm2GenKey(), "writer");
        X509Certificate signer = crypt.getCertificate(crypt.buildCertDerEncode(tbs, crypt.sm2Sign(tbs, rootKey.getPrivate())));
        byte[] shortInfo = "info".getBytes("UTF-8");
        for (IP7Util p7Util : new IP7Util[]{new BCP7Util(), new SCP7Util()}) {
            // Nothing here verifies the 32-byte digest or the 64-byte signature, so this test
            // checks only structure.
            byte[] p7 = p7Util.p7BuildSignData(Arrays.asList(signer, root), signer, new byte[32], shortInfo, new byte[64]);
            assertArrayEquals(shortInfo, p7Util.p7ParseSignedData(p7).getCustomData());
            CMSSignedData cms = new CMSSignedData(p7);
            SignerId sid = cms.getSignerInfos().getSigners().iterator().next().getSID();
            assertEquals(signer.getIssuerX500Principal(), new X500Principal(sid.getIssuer().getEncoded()));
            assertEquals(Arrays.asList(new X509CertificateHolder(signer.getEncoded())), cms.getCertificates().getMatches(sid));
            // A null selector matches every stored certificate: the signer and the root.
            assertEquals(2, cms.getCertificates().getMatches(null).size());

            byte[] envelope = p7Util.p7BuildEnvelopedData(Arrays.asList(signer), Arrays.asList(new byte[]{1}), new byte[32]);
            // The cast holds only for key-transport recipients; any other recipient kind would
            // throw ClassCastException here.
            KeyTransRecipientId rid = (KeyTransRecipientId) new CMSEnvelopedData(envelope).getRecipientInfos()
                    .getRecipients().iterator().next().getRID();
            assertEquals(signer.getIssuerX500Principal(), new X500Principal(rid.getIssuer().getEncoded()));
        }
    }
}
