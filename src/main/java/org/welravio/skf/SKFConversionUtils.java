/*
 * Converts between Java EC keys, byte arrays and the fixed-layout SKF structures, where each
 * coordinate and each signature half is a 64-byte field holding its 32-byte value in the last 32
 * bytes. Public keys go to a blob either through CryptUtilManagement or by copying affine
 * coordinates. Cipher blobs are packed to and from two byte layouts: 0x04‖X‖Y‖Cipher‖HASH (read
 * back by parseSM2Cipher as 0x04‖X‖Y‖HASH‖Cipher), and full-width X‖Y‖HASH‖length‖Cipher.
 * Signatures move between the blob's r and s and a DER SEQUENCE of two INTEGERs. All methods are
 * static, with no state besides the shared CryptUtilManagement instance.
 */
package org.welravio.skf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welravio.base.CryptUtilManagement;
import org.welravio.common.util.bytes.BitOperator;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;

public class SKFConversionUtils {
  /**
   * Shared instance used by the key conversions that delegate rather than copy coordinates.
   */
  private static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

  /**
   * Struct_ECCPUBLICKEYBLOB转ECPublicKey对象
   *
   * @param eccpublickeyblob
   * @return 返回ECPublicKey对象
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws InvalidKeySpecException
   */
  public static ECPublicKey getPublicKey(Struct_ECCPUBLICKEYBLOB eccpublickeyblob) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    return getPublicKey(eccpublickeyblob.getX(), eccpublickeyblob.getY());
  }

  public static ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    return cryptUtilManagement.getPublicKey(x, y);
  }

  /**
   * 把PublicKey 转Struct_ECCPUBLICKEYBLOB格式
   *
   * @param ecPublicKey
   * @return
   * @throws IOException
   **/
  public static Struct_ECCPUBLICKEYBLOB getPublicBlob(PublicKey ecPublicKey) throws IOException {
    byte[] keyData = cryptUtilManagement.getSubjectPublicKeyInfo(ecPublicKey);

    // A single leading zero byte is dropped. The next byte must be 0x04, the uncompressed-point
    // marker; bytes 1 to 32 after it are X and 33 to 64 are Y, each filling the last 32 bytes of
    // its 64-byte field.
    if (keyData[0] == 0) {
      keyData = Arrays.copyOfRange(keyData, 1, keyData.length);
    }
    if (keyData[0] != 0x04) {
      throw new IllegalArgumentException("公钥不是未压缩格式");
    }
    byte[] xBytes = Arrays.copyOfRange(keyData, 1, 33);
    byte[] yBytes = Arrays.copyOfRange(keyData, 33, 65);
    Struct_ECCPUBLICKEYBLOB eccpublickeyblob = new Struct_ECCPUBLICKEYBLOB();
    eccpublickeyblob.BitLen = 256;
    System.arraycopy(xBytes, 0, eccpublickeyblob.XCoordinate, 64 - xBytes.length, xBytes.length);
    System.arraycopy(yBytes, 0, eccpublickeyblob.YCoordinate, 64 - yBytes.length, yBytes.length);
    return eccpublickeyblob;
  }

  /**
   * @param ecPublicKey
   * @return
   */
  public static Struct_ECCPUBLICKEYBLOB getPublicBlob(ECPublicKey ecPublicKey) {
    Struct_ECCPUBLICKEYBLOB eccpublickeyblob = new Struct_ECCPUBLICKEYBLOB();
    eccpublickeyblob.BitLen = 256;
    // toByteArray is signed and minimal, so a coordinate may be 33 bytes with a leading zero or
    // shorter than 32. Copying at offset 64 minus its length right-aligns it: a 33-byte X lands at
    // offset 31, leaving the value in bytes 32 to 63.
    byte[] x = ecPublicKey.getW().getAffineX().toByteArray();
    byte[] y = ecPublicKey.getW().getAffineY().toByteArray();
    System.arraycopy(x, 0, eccpublickeyblob.XCoordinate, 64 - x.length, x.length);
    System.arraycopy(y, 0, eccpublickeyblob.YCoordinate, 64 - y.length, y.length);
    return eccpublickeyblob;
  }

  /**
   * 将私钥的S值转换成字节数据
   *
   * @param privateKey
   * @return
   */
  public static byte[] getPrivateKey(PrivateKey privateKey) {
    // If S has its top bit set, toByteArray gives 33 bytes with a leading zero, which is skipped.
    // An S with leading zero bytes gives fewer than 32, placed right-aligned after zeros.
    byte[] priKey = ((ECPrivateKey) privateKey).getS().toByteArray();
    byte[] result = new byte[32];
    int src = 0;
    if (priKey.length > 32) {
      src = 1;
    }
    System.arraycopy(priKey, src, result, 32 - (priKey.length - src), priKey.length - src);
    return result;
  }

  /**
   * Produces the same layout as eccCipherBlob2ByteArraysC1C3C2: 0x04, the last 32 bytes of X and
   * of Y, the cipher, then 32 HASH bytes. The fixed 97 is 1+32+32+32, so a 16-byte cipher gives
   * 113 bytes.
   */
  public static byte[] getCipher(Struct_ECCCIPHERBLOB ecccipherblob) {
    byte cipher[] = new byte[97 + ecccipherblob.Cipher.length];
    cipher[0] = 0x04;
    System.arraycopy(ecccipherblob.XCoordinate, 32, cipher, 1, 32);
    System.arraycopy(ecccipherblob.YCoordinate, 32, cipher, 1 + 32, 32);
    System.arraycopy(ecccipherblob.Cipher, 0, cipher, 65, ecccipherblob.Cipher.length);
    System.arraycopy(ecccipherblob.HASH, 0, cipher, 65 + ecccipherblob.Cipher.length, 32);
    return cipher;
  }

  /**
   * 将Struct_ECCCIPHERBLOB转为以0x04开头的未压缩字节数组，依次为X、Y、密文、HASH。
   *
   * @param ecccipherblob
   * @return
   */
  public static byte[] eccCipherBlob2ByteArraysC1C3C2(Struct_ECCCIPHERBLOB ecccipherblob) {
    byte encode[] = new byte[97 + ecccipherblob.Cipher.length];
    encode[0] = 0x04;
    int dst = 1;
    // Write offsets are 1, 33, 65 and 65 plus the cipher length, so the HASH always ends the
    // array.
    System.arraycopy(ecccipherblob.XCoordinate, 32, encode, dst, 32);
    dst += 32;
    System.arraycopy(ecccipherblob.YCoordinate, 32, encode, dst, 32);
    dst += 32;
    System.arraycopy(ecccipherblob.Cipher, 0, encode, dst, ecccipherblob.Cipher.length);
    dst += ecccipherblob.Cipher.length;
    System.arraycopy(ecccipherblob.HASH, 0, encode, dst, 32);
    return encode;
  }

  /**
   * 将ECCCipher对象转字节
   *
   * @param ecccipherblob 对象
   * @return
   */
  public static byte[] eccCipherBlob2ByteArrays(Struct_ECCCIPHERBLOB ecccipherblob) {
    // The size assumes the struct's X, Y and HASH arrays together with the 4-byte length sum to
    // the fixed 96+32+32+4 = 164 bytes, because the copies use the arrays' own lengths. The length
    // is written through BitOperator, and getEccCipherBlob reads it back the same way.
    byte[] encode = new byte[96 + 32 + 32 + 4 + ecccipherblob.Cipher.length];
    int dst = 0;
    System.arraycopy(ecccipherblob.XCoordinate, 0, encode, dst, ecccipherblob.XCoordinate.length);
    dst += ecccipherblob.XCoordinate.length;
    System.arraycopy(ecccipherblob.YCoordinate, 0, encode, dst, ecccipherblob.YCoordinate.length);
    dst += ecccipherblob.YCoordinate.length;
    System.arraycopy(ecccipherblob.HASH, 0, encode, dst, ecccipherblob.HASH.length);
    dst += ecccipherblob.HASH.length;
    System.arraycopy(BitOperator.integerTo4Bytes(ecccipherblob.Cipher.length), 0, encode, dst, 4);
    dst += 4;
    System.arraycopy(ecccipherblob.Cipher, 0, encode, dst, ecccipherblob.Cipher.length);
    return encode;
  }

  /**
   * byte转ECCCipher 对象
   *
   * @param encode
   * @return
   */
  public static Struct_ECCCIPHERBLOB getEccCipherBlob(byte[] encode) {
    // Inverse of eccCipherBlob2ByteArrays. The cipher size comes from the total length minus 164,
    // not from the stored 4-byte length, which only fills ChiperLen; for example, a 180-byte input
    // yields a 16-byte cipher.
    Struct_ECCCIPHERBLOB ecccipherblob = new Struct_ECCCIPHERBLOB(encode.length - (96 + 32 + 32 + 4));
    int src = 0;
    System.arraycopy(encode, src, ecccipherblob.XCoordinate, 0, ecccipherblob.XCoordinate.length);
    src += ecccipherblob.XCoordinate.length;
    System.arraycopy(encode, src, ecccipherblob.YCoordinate, 0, ecccipherblob.YCoordinate.length);
    src += ecccipherblob.YCoordinate.length;
    System.arraycopy(encode, src, ecccipherblob.HASH, 0, ecccipherblob.HASH.length);
    src += ecccipherblob.HASH.length;
    byte[] cipherLen = new byte[4];
    System.arraycopy(encode, src, cipherLen, 0, cipherLen.length);
    ecccipherblob.ChiperLen = BitOperator.fourBytesToInteger(cipherLen);
    src += 4;
    System.arraycopy(encode, src, ecccipherblob.Cipher, 0, ecccipherblob.Cipher.length);
    return ecccipherblob;
  }

  /**
   * 将Byte[] 转 String List
   *
   * @param data
   * @return
   */
  public static List<String> parseStringList(byte[] data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    List<String> ls = new ArrayList<>();
    int j = 0;
    // Bytes collect until a zero byte, then are decoded with the platform charset and trimmed,
    // which also removes the zero. Trailing bytes with no closing zero are dropped.
    for (int i = 0; i < data.length; i++) {
      baos.write(data[i]);
      if (data[i] == 0) {
        String temp = new String(baos.toByteArray()).trim();
        // An empty segment leaves the buffer unreset, and the trim of the next entry discards its
        // zeros; for example, "AB\0\0CD\0" yields ["AB", "CD"].
        if (temp.length() > 0) {
          ls.add(temp);
          j++;
          baos.reset();
        }
      }
    }
    return ls;
  }

  /**
   * 将加密数据转为 对象Struct_ECCCIPHERBLOB.
   *
   * @param encryptedData
   * @return
   */
  public static Struct_ECCCIPHERBLOB parseSM2Cipher(byte[] encryptedData) {
    Struct_ECCCIPHERBLOB blob = new Struct_ECCCIPHERBLOB();
    int dst = 1;
    // The first input byte is skipped unchecked. X, Y and HASH take the next 96 bytes, X and Y
    // going into the last 32 bytes of their fields. Everything after byte 97 is the cipher, so a
    // 113-byte input gives a 16-byte cipher.
    System.arraycopy(encryptedData, dst, blob.XCoordinate, 32, 32);
    dst += 32;
    System.arraycopy(encryptedData, dst, blob.YCoordinate, 32, 32);
    dst += 32;
    System.arraycopy(encryptedData, dst, blob.HASH, 0, 32);
    blob.ChiperLen = encryptedData.length - 97;
    blob.Cipher = new byte[blob.ChiperLen];
    System.arraycopy(encryptedData, 97, blob.Cipher, 0, blob.ChiperLen);

    return blob;
  }

  /**
   * 获取分组对称算法参数
   *
   * @param cipherType
   * @return
   */
  public static Struct_BLOCKCIPHERPARAM getBlockCipherParam(String cipherType, byte[] ivData) {
    Struct_BLOCKCIPHERPARAM blockCipherParam = new Struct_BLOCKCIPHERPARAM();
    // A null cipherType throws NullPointerException from the switch. "CBC" needs at least 16 bytes
    // of ivData or arraycopy throws. Any other string ignores ivData and sets IVLen 0 with
    // PaddingType 1.
    switch (cipherType) {
      case "CBC":
        byte[] iv = blockCipherParam.IV;
        System.arraycopy(ivData, 0, iv, 0, 16);
        blockCipherParam.IVLen = 16;
        blockCipherParam.PaddingType = 0;

        return blockCipherParam;
    }
    blockCipherParam.IVLen = 0;
    blockCipherParam.PaddingType = 1;
    return blockCipherParam;
  }

  /**
   * 获取分组对称算法参数
   *
   * @param cipherType
   * @return
   */
  public static Struct_BLOCKCIPHERPARAM.ByValue getBlockCipherParamByValue(String cipherType, byte[] ivData) {
    Struct_BLOCKCIPHERPARAM.ByValue blockCipherParam = new Struct_BLOCKCIPHERPARAM.ByValue();
    // Same choice and values as getBlockCipherParam, filled into the ByValue form of the
    // structure.
    switch (cipherType) {
      case "CBC":
        byte[] iv = blockCipherParam.IV;
        System.arraycopy(ivData, 0, iv, 0, 16);
        blockCipherParam.IVLen = 16;
        blockCipherParam.PaddingType = 0;

        return blockCipherParam;
    }
    blockCipherParam.IVLen = 0;
    blockCipherParam.PaddingType = 1;
    return blockCipherParam;
  }

  /**
   * 从Struct_ECCSIGNATUREBLOB_V2中取出签名结果byte
   *
   * @param signBlob
   * @return
   */
  public static byte[] getSignData(Struct_ECCSIGNATUREBLOB_V2 signBlob) {
    byte[] rAll = signBlob.r;
    byte[] sAll = signBlob.s;
    byte[] rb = new byte[32];
    byte[] r = new byte[32];
    byte[] sb = new byte[32];
    byte[] s = new byte[32];
  
    // Only the last 32 bytes of each 64-byte field are read; the first halves are ignored.
    System.arraycopy(rAll, 32, r, 0, 32);
    System.arraycopy(sAll, 32, s, 0, 32);
    // Minimal DER INTEGERs: leading zero bytes dropped, one 0x00 kept before a set high bit, so
    // each is 1 to 33 bytes.
    r = new BigInteger(1, r).toByteArray();
    s = new BigInteger(1, s).toByteArray();
  
    // r and s are at most 33 bytes each, so the body is at most 70 bytes and every length fits a
    // single short-form byte. For example, 33- and 31-byte values give 30 44 02 21 ... 02 1F ....
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Builds DER SEQUENCE {INTEGER r, INTEGER s}; the header lengths follow those of r and s.
    byte[] h = new byte[]{0x30, (byte) (4 + r.length + s.length)};
    byte[] r_h = new byte[]{0x02, (byte) r.length};
    byte[] s_h = new byte[]{0x02, (byte) s.length};
    try {
      baos.write(h);
      baos.write(byteMerger(r_h, r));
      baos.write(byteMerger(s_h, s));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return baos.toByteArray();
  }

  /**
   * 下面办法被getSignData调用
   * 数组拼接byteMerger
   *
   * @param bt1
   * @param bt2
   * @return
   */
  public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
    // Returns a new array with bt1 first and bt2 after it; neither input is changed.
    byte[] bt3 = new byte[bt1.length + bt2.length];
    System.arraycopy(bt1, 0, bt3, 0, bt1.length);
    System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
    return bt3;
  }

  /**
   * 把sign 转为sign blob
   *
   * @param sign
   * @return
   */
  public static Struct_ECCSIGNATUREBLOB_V2 parseSignData(byte[] sign) {
    Struct_ECCSIGNATUREBLOB_V2 signBlob = new Struct_ECCSIGNATUREBLOB_V2();
    byte[] rb = new byte[32];
    byte[] r = new byte[32];
    byte[] sb = new byte[32];
    byte[] s = new byte[32];
    // A null or empty signature returns null instead of a blob.
    if (null == sign || sign.length == 0) {
      return null;
    }
    byte[] r_temp = new byte[32];
    int leng_r = 0;
    int leng_s = 0;
    // Reads the DER length of r at byte 3, with r from byte 4, then s's length and s after it.
    // Each INTEGER of 1 to 33 bytes is placed right-aligned in 32 bytes; a 33rd byte is the 0x00
    // before a set high bit and is skipped.
    leng_r = sign[3];
    // Assumes short-form DER lengths. For 30 44 02 21 00 <32 r> 02 20 <32 s>, leng_r is 33 and
    // leng_s sits at index 38. r is copied from index 5, skipping the 0x00, and s starts at index
    // 39.
    leng_s = sign[3 + leng_r + 2];
    int index_s = 4 + leng_r + 2;
    int len = Math.min(leng_r, 32);
    System.arraycopy(sign, 4 + leng_r - len, r, 32 - len, len);
    len = Math.min(leng_s, 32);
    System.arraycopy(sign, index_s + leng_s - len, s, 32 - len, len);
    // Each half is prefixed with 32 zero bytes, giving the 64-byte fields that getSignData reads
    // from offset 32.
    byte[] rAll = byteMerger(rb, r);
    byte[] sAll = byteMerger(sb, s);
    signBlob.r = rAll;
    signBlob.s = sAll;
    return signBlob;
  }
}
