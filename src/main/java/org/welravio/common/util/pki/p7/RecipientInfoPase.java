package org.welravio.common.util.pki.p7;

import java.math.BigInteger;

/**
 * One recipient entry: the recipient certificate serial number and the key encrypted for that
 * recipient.
 */
public class RecipientInfoPase {
    BigInteger recipientSerialNumber;
    byte[] ecryptedKey;

    /**
     * The key array is stored as given, not copied.
     */
    public RecipientInfoPase(BigInteger recipientSerialNumber, byte[] ecryptedKey) {
        this.recipientSerialNumber = recipientSerialNumber;
        this.ecryptedKey = ecryptedKey;
    }

    public BigInteger getRecipientSerialNumber() {
        return recipientSerialNumber;
    }

    public byte[] getEcryptedKey() {
        return ecryptedKey;
    }



}
