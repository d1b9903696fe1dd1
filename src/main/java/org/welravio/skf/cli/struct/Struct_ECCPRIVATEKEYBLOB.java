/*
 * Maps an ECC private key block: a bit-length int followed by a 64-byte key area, packed with no
 * alignment padding. get_BitLen and getBitLen return the same field.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 *定义ECC私钥数据结构 ECCPRIVATEKEYBLOB ，定义了ECC私钥的数据结构
 
typedef struct _ECCPRIVATEKEYBLOB{      
 *     ULONG BITLEN;   //模的有效位长度 
 *     BYTE PRIVATEKEY[ECC_MAX_MODULUSBITS_LEN/8]; //私钥数据
 *     } ECCPRIVATEKEYBLOB; 
 
 *
 */
public class Struct_ECCPRIVATEKEYBLOB extends Structure{
	public Struct_ECCPRIVATEKEYBLOB(){
		super(Structure.ALIGN_NONE);
	}
	public static class ByReference extends Struct_ECCPRIVATEKEYBLOB implements Structure.ByReference {  }  
	public static class ByValue extends Struct_ECCPRIVATEKEYBLOB implements Structure.ByValue {  }  
	public int BitLen;
	public int get_BitLen(){
		return BitLen;
	}
	public byte[] PrivateKey =new byte[64];
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("BitLen","PrivateKey" );
	}
	public int getBitLen() {
		return BitLen;
	}
	/**
	 * Reads only the last 32 of the 64 key bytes as an unsigned big-endian number and ignores the
	 * first 32. For example, with bytes 32 to 62 zero and byte 63 equal to 0x05, the result is 5.
	 */
	public BigInteger PrivateKey(){
		byte[] y=new byte[32];
		System.arraycopy(PrivateKey, 32, y, 0, 32);
		return new BigInteger(1,y);
	}

}
