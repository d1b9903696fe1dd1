/*
 * Adds and strips PKCS#5-style padding over 16-byte blocks: padPKCS5 appends 1 to 16 bytes that
 * each hold the pad count, and removePadding reverses that after checking the count and every pad
 * byte.
 */
package org.welravio.common.util.pki;

public class PKCS5PaddingUtils {
    // Cipher block size (16 bytes / 128 bits)
    private static final int BLOCK_SIZE = 16;

    public static byte[] removePadding(byte[] decryptedData) {

        if (decryptedData == null || decryptedData.length == 0) {
            throw new IllegalArgumentException("Decrypted data is empty or null");
        }

        // Get the last byte, which indicates the padding length
        int paddingLength = decryptedData[decryptedData.length - 1] & 0xFF;

        // Validate padding length
        if (paddingLength < 1 || paddingLength > BLOCK_SIZE) {
            throw new IllegalArgumentException("Invalid padding length: " + paddingLength);
        }

        // Check if the padding bytes are correct
        for (int i = decryptedData.length - paddingLength; i < decryptedData.length; i++) {
            if (decryptedData[i] != paddingLength) {
                throw new IllegalArgumentException("Invalid padding byte at position: " + i);
            }
        }

        // Create a new array for the unpadded data
        byte[] unpaddedData = new byte[decryptedData.length - paddingLength];
        // For 32 bytes ending in 12, the last 12 bytes were checked above and the first 20 are
        // kept.
        System.arraycopy(decryptedData, 0, unpaddedData, 0, unpaddedData.length);
        return unpaddedData;
    }

    public static byte[] padPKCS5(byte[] data) {
        // A 20-byte input gets 16 - 4 = 12 bytes of value 12; a length already a multiple of 16,
        // including 0, gets a whole extra block of 16s, so the last byte always states the pad
        // length.
        int paddingLength = BLOCK_SIZE - (data.length % BLOCK_SIZE);
        byte[] paddingBytes = new byte[paddingLength];
        fill(paddingBytes, (byte) paddingLength);

        byte[] paddedData = new byte[data.length + paddingLength];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        System.arraycopy(paddingBytes, 0, paddedData, data.length, paddingLength);

        return paddedData;
    }

    public static void fill(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }
}
