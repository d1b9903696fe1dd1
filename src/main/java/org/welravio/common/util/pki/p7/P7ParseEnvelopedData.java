/*
 * Holds the result of parsing an enveloped message: the encrypted content bytes and a list with
 * one entry per recipient, each pairing a serial number with an encrypted key.
 */
package org.welravio.common.util.pki.p7;

import java.util.List;

public class P7ParseEnvelopedData {
    /**
     * Both fields are package-visible and stored as given, not copied; the no-argument constructor
     * leaves them null until the setters run.
     */
    byte[] p7encryptedContent;
    List<RecipientInfoParse> recipientInfoParses;

    public P7ParseEnvelopedData() {
    }

    public P7ParseEnvelopedData(byte[] p7encryptedContent, List<RecipientInfoParse> recipientInfoParses) {
        this.p7encryptedContent = p7encryptedContent;
        this.recipientInfoParses = recipientInfoParses;
    }

    public byte[] getP7encryptedContent() {
        return p7encryptedContent;
    }

    public void setP7encryptedContent(byte[] p7encryptedContent) {
        this.p7encryptedContent = p7encryptedContent;
    }

    public List<RecipientInfoParse> getRecipientInfoParses() {
        return recipientInfoParses;
    }

    public void setRecipientInfoParses(List<RecipientInfoParse> recipientInfoParses) {
        this.recipientInfoParses = recipientInfoParses;
    }
}
