/*
 * Pairs a recipient's serial number with the key encrypted for that recipient;
 * P7ParseEnvelopedData keeps a list of these, one per recipient.
 */
package org.welravio.common.util.pki.p7;

import java.math.BigInteger;

public class RecipientInfoParse {
    BigInteger recipientSerialNumber;
    byte[] encryptedKey;

    public RecipientInfoParse(BigInteger recipientSerialNumber, byte[] encryptedKey) {
        this.recipientSerialNumber = recipientSerialNumber;
        this.encryptedKey = encryptedKey;
    }

    public BigInteger getRecipientSerialNumber() {
        return recipientSerialNumber;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }



}
