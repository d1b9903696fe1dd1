/*
 * Lets a caller choose the MAC salt and how salt and ciphertext are laid out in output.
 */
package org.welravio.bean.crypted;

import org.welravio.skf.SKFInterface;

public interface EncryptOperation<T> {

    public byte[] getMacSalt(byte[] contentIV, SKFInterface defaultSKF);

    public byte[] concatFileByte(byte[] encryptedResultData, byte[] macSalt);
}
