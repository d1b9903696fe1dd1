/*
 * Carries the result of parsing a signed message: a certificate list, the signature bytes and a
 * custom data block, all set in the constructor and read through getters.
 */
package org.welravio.common.util.pki.p7;

import java.security.cert.X509Certificate;
import java.util.List;

public class PKCS7ParsedSignData {
    List<X509Certificate> certs;
    byte[] sign;
    byte[] customData;

    public PKCS7ParsedSignData(List<X509Certificate> certs, byte[] sign, byte[] customData) {
        this.certs = certs;
        this.sign = sign;
        this.customData = customData;
    }

    public List<X509Certificate> getCerts() {
        return certs;
    }


    public byte[] getSign() {
        return sign;
    }


    public byte[] getCustomData() {
        return customData;
    }


}
