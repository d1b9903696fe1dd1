package org.welravio.skf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.welravio.base.CryptUtilManagement;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;

/**
 * A key's signature blob whose r or s begins with a zero byte, as about one signature in 256 has:
 * getSignData must give DER that the software SM2 check accepts, and parseSignData must read it back;
 * Struct_ECCSIGNATUREBLOB's get_sign and parse_from_p1 must do the same with its 32-byte r and s.
 * Likewise getPrivateKey must give 32 bytes for a private key whose S begins with a zero byte.
 */
public class SKFConversionUtilsTest {

    private final CryptUtilManagement crypt = CryptUtilManagement.getInstance();

    @Test
    public void signatureWithLeadingZeroInROrS() throws Exception {
        KeyPair keyPair = crypt.sm2GenKey();
        byte[] data = "signed text".getBytes("UTF-8");
        // Part 0 looks for a leading zero byte in r, part 1 in s.
        for (int part = 0; part < 2; part++) {
            Signature signer = Signature.getInstance("SM3withSM2", BouncyCastleProvider.PROVIDER_NAME);
            signer.initSign(keyPair.getPrivate());
            byte[][] rs;
            // Signs again until the chosen value, padded to 32 bytes, starts with 0. That takes
            // about 256 tries on average.
            do {
                signer.update(data);
                ASN1Sequence seq = ASN1Sequence.getInstance(signer.sign());
                rs = new byte[][]{
                        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
                        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue())};
            } while (rs[part][0] != 0);

            Struct_ECCSIGNATUREBLOB_V2 blob = new Struct_ECCSIGNATUREBLOB_V2();
            // The V2 fields are 64 bytes long with the value right-aligned in bytes 32 to 63.
            System.arraycopy(rs[0], 0, blob.r, 32, 32);
            System.arraycopy(rs[1], 0, blob.s, 32, 32);
            // The DER must encode r and s as the numbers they are, whether or not they have a
            // leading zero byte, or sm2Verify rejects it.
            byte[] sign = SKFConversionUtils.getSignData(blob);
            assertTrue(crypt.sm2Verify(data, sign, (ECPublicKey) keyPair.getPublic()));

            Struct_ECCSIGNATUREBLOB_V2 parsed = SKFConversionUtils.parseSignData(sign);
            // Parsing back must restore the 32 bytes of left padding and the leading zero.
            assertArrayEquals(blob.r, parsed.r);
            assertArrayEquals(blob.s, parsed.s);

            Struct_ECCSIGNATUREBLOB struct = new Struct_ECCSIGNATUREBLOB();
            struct.r = rs[0];
            struct.s = rs[1];
            // The 32-byte struct must give exactly the same DER as the V2 blob.
            assertArrayEquals(sign, struct.get_sign());
            struct = new Struct_ECCSIGNATUREBLOB();
            struct.parse_from_p1(sign);
            assertArrayEquals(rs[0], struct.r);
            assertArrayEquals(rs[1], struct.s);
        }
    }

    @Test
    public void privateKeyWithLeadingZero() throws Exception {
        ECPrivateKey key;
        do {
            key = (ECPrivateKey) crypt.sm2GenKey().getPrivate();
        } while (key.getS().bitLength() > 248);
        assertArrayEquals(BigIntegers.asUnsignedByteArray(32, key.getS()), SKFConversionUtils.getPrivateKey(key));
    }
}
