package org.welravio.common.util.pki;

import java.security.cert.X509Certificate;
import java.util.List;

import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;

public interface IP7Util {

    /**
     * P7BuilderEnvelopedData
     *
     * @param encrytCerts List<encrypt certs>
     * @param encSKeys    List<encrypt symmetric key>
     * @param enEcData    envelope encrypted symmetric key data
     * @return pkcs#7 enveloped data
     * @throws Exception
     */
    public byte[] p7BuildEnvelopedData(List<X509Certificate> encrytCerts, List<byte[]> encSKeys, byte[] enEcData) throws Exception;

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
     * @param srcb      source data
     * @param signature sign result
     * @param prvKey    sign privatekey
     * @return P7SignedData
     * @throws Exception
     */
    public byte[] p7BuildSignData(List<X509Certificate> sCerts, X509Certificate signCert, byte[] srcb, byte[] signature, byte[] prvKey) throws Exception;

    /**
     * P7Parser SignedData
     *
     * @param p7Data sign pkcs7 data
     * @return P7SignedData
     * @throws Exception
     */
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7Data) throws Exception;
}
