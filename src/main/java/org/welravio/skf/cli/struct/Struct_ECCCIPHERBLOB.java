package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 *  _ECCCIPHERBLOB
 *{
 *unsigned char   XCoordinate[64];  // xc坐标
 *unsigned char   YCoordinate[64];  // yc坐标
 *unsigned char   HASH[value];       // 杂凑值
 *unsigned int    CipherLen;        // 密文数据长度
 *unsigned char   Cipher[CipherLen];//密文数据
 *} ECCCIPHERBLOB , *PECCCIPHERBLOB;*/
 
public class Struct_ECCCIPHERBLOB extends Structure {
	public byte[] XCoordinate = new byte[64];   // xc坐标
	public byte[] YCoordinate = new byte[64];   // yc坐标
	/**
	 * The hash field is fixed at 32 bytes here, so the header is 64 + 64 + 32 + 4 = 164 bytes
	 * before Cipher.
	 */
	public byte[] HASH        = new byte[32];   // 杂凑值
	/**
	 * ChiperLen must equal Cipher.length. The field name is also the key used in getFieldOrder.
	 */
	public int ChiperLen = 16;
	public byte[] Cipher = new byte[16];
	public Struct_ECCCIPHERBLOB(){
		super(Structure.ALIGN_NONE);
	}
	/**
	 * Keeps ChiperLen and the array in step. For example, len 32 gives 164 + 32 = 196 bytes.
	 */
	public Struct_ECCCIPHERBLOB(int len){
		super(Structure.ALIGN_NONE);
		ChiperLen=len;
		Cipher = new byte[len];
	}
    public static class ByReference extends Struct_ECCCIPHERBLOB implements Structure.ByReference {
    	public ByReference(int len) { super(len); }
     }
    public static class ByValue extends Struct_ECCCIPHERBLOB implements Structure.ByValue {  
    	public ByValue(int len) { super(len); }
    }  
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("XCoordinate", "YCoordinate","HASH", "ChiperLen", "Cipher");
	}
}
