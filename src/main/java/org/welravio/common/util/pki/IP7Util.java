package org.welravio.common.util.pki;

import java.security.cert.X509Certificate;
import java.util.List;

import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;

/**
 * Builds and parses PKCS#7 enveloped and signed data. The build methods receive content that is
 * already encrypted and a signature that is already computed, and take no private or symmetric
 * key. Encryption and signing therefore happen before these calls.
 */
public interface IP7Util {

    /**
     * P7BuilderEnvelopedData
     *
     * @param encryptCerts List<encrypt certs>
     * @param encSKeys    List<encrypt symmetric key>
     * @param encryptedContent encrypted content
     * @return pkcs#7 enveloped data
     * @throws Exception
     */
    public byte[] p7BuildEnvelopedData(List<X509Certificate> encryptCerts, List<byte[]> encSKeys, byte[] encryptedContent) throws Exception;

    /**
     * P7Parser EnvelopedData
     *
     * @param p7Data Pkcs7 enveloped data
     * @return P7EnvelopedData
     * @throws Exception
     */
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7Data) throws Exception;

    /**
     * P7Builder SignedData
     *
     * @param sCerts    sign p7bCerts
     * @param signCert  sign cert
     * @param messageDigest digest of the signed data
     * @param customData custom data
     * @param signData  sign result
     * @return P7SignedData
     * @throws Exception
     */
    public byte[] p7BuildSignData(List<X509Certificate> sCerts, X509Certificate signCert, byte[] messageDigest, byte[] customData, byte[] signData) throws Exception;

    /**
     * P7Parser SignedData
     *
     * @param p7Data sign pkcs7 data
     * @return P7SignedData
     * @throws Exception
     */
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7Data) throws Exception;
}
