/*
 * Holds numeric identifiers for three digests and two block ciphers, and sizes digest buffers from
 * them.
 */
package org.welravio.skf;

/**
 * SGD 算法标识与杂凑长度
 */
public class SGDTag {

    public static final long SGD_SM3 = 0x00000001;
    public static final long SGD_SHA1 = 0x00000002;
    public static final long SGD_SHA256 = 0x00000004;
    public static final long SGD_SM1_ECB = 0x00000101;
    public static final long SGD_SM1_CBC = 0x00000102;
    public static final long SGD_SM4_ECB = 0x00000401;
    public static final long SGD_SM4_CBC = 0x00000402;

    /**
     * 杂凑结果的缓冲长度；未知算法给 64，设备回写真实长度。
     */
    public static int getHashLen(long algId) {
        // SM3 and SHA-256 both give 256-bit digests and SHA-1 a 160-bit one; a cipher identifier
        // such as SGD_SM4_CBC also falls through to 64.
        if (algId == SGD_SM3 || algId == SGD_SHA256) {
            return 32;
        }
        if (algId == SGD_SHA1) {
            return 20;
        }
        return 64;
    }
}
