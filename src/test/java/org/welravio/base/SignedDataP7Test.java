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

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.serial.SerialUtils;

/**
 * The signed-data P7 the file jobs write and verifyFile reads: built and parsed by
 * CryptUtilManagement on software SM2 keys under a self-made root.
 */
public class SignedDataP7Test {

    private final CryptUtilManagement crypt = CryptUtilManagement.getInstance();

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void buildThenParseSignedData() throws Exception {
        KeyPair rootKey = crypt.sm2GenKey();
        long now = System.currentTimeMillis();
        X500Name rootName = new X500Name("CN=Test Root,O=Test");
        X509Certificate root = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .getCertificate(new JcaX509v3CertificateBuilder(rootName, BigInteger.ONE, new Date(now - 60000),
                        new Date(now + 86400000L), rootName, rootKey.getPublic())
                        .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BouncyCastleProvider.PROVIDER_NAME)
                                .build(rootKey.getPrivate())));

        // The child certificate is made the way the SDK makes one for the software cryptor.
        KeyPair signerKey = crypt.sm2GenKey();
        byte[] tbs = crypt.tbsCertDerGen(root, signerKey, "writer");
        X509Certificate signer = crypt.getCertificate(crypt.buildCertDerEncode(tbs, crypt.sm2Sign(tbs, rootKey.getPrivate())));

        UKeyFileWriterInfoV3 info = new UKeyFileWriterInfoV3();
        info.setRole(2);
        info.setUserName("writer");
        byte[] data = "report content".getBytes("UTF-8");
        info.setSign(crypt.sm2Sign(data, signerKey.getPrivate()));
        byte[] infoBytes = SerialUtils.serial(info).getData();
        byte[] signed = concat(infoBytes, data);
        ECPublicKey publicKey = (ECPublicKey) signer.getPublicKey();

        byte[] p7 = crypt.p7BuildSignData(Arrays.asList(signer, root), signer,
                crypt.digestSM3(signed, publicKey), infoBytes, crypt.sm2Sign(signed, signerKey.getPrivate()));
        PKCS7ParsedSignData parsed = crypt.p7ParseSignedData(p7);

        List<X509Certificate> certs = parsed.getCerts();
        assertEquals(Arrays.asList(signer, root), certs);
        assertTrue(crypt.checkCertChainValidate(certs));
        assertArrayEquals(infoBytes, parsed.getCustomData());
        assertTrue(crypt.sm2Verify(signed, parsed.getSign(), (ECPublicKey) certs.get(0).getPublicKey()));
        assertFalse(crypt.sm2Verify(concat(infoBytes, "altered".getBytes("UTF-8")), parsed.getSign(), publicKey));

        UKeyFileWriterInfoV3 read = UKeyFileWriterInfoV3.deserialize(parsed.getCustomData());
        assertEquals(2, read.getRole());
        assertEquals("writer", read.getUserName());
        assertTrue(crypt.sm2Verify(data, read.getSign(), publicKey));
    }
}
