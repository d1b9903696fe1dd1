/*
 * Maps an ECC public key block as an int bit length and two 64-byte coordinate areas, X then Y,
 * packed without padding into 132 bytes. It is the block passed to calls such as SKF_GenECCKeyPair
 * and SKF_ECCVerify, and getX and getY turn its coordinates into numbers.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 *定义ECC公钥数据结构 ECCPUBLICKEYBLOB ，定义了ECC公钥的数据结构
 
typedef struct _ECCPUBLICKEYBLOB{      
 *     ULONG BITLEN;   //模的有效位长度 
 *     BYTE  XCOORDINATE[ECC_MAX_MODULUSBITS_LEN/8]; //公钥坐标X
 *     BYTE YCOORDINATE[ECC_MAX_MODULUSBITS_LEN/8];    //公钥坐标Y
 *     } ECCPUBLICKEYBLOB; 
 
 *
 */
public class Struct_ECCPUBLICKEYBLOB extends Structure{
	public Struct_ECCPUBLICKEYBLOB(){
		super(Structure.ALIGN_NONE);
	}
	public static class ByReference extends Struct_ECCPUBLICKEYBLOB implements Structure.ByReference {  }  
	public static class ByValue extends Struct_ECCPUBLICKEYBLOB implements Structure.ByValue {  }  
	public int BitLen;
	public int get_BitLen(){
		return BitLen;
	}
	public byte[] XCoordinate =new byte[64];
	public byte[] YCoordinate =new byte[64];
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("BitLen","XCoordinate", "YCoordinate" );
	}
	public int getBitLen() {
		return BitLen;
	}
	/**
	 * Takes the low 32 bytes, positions 32 to 63, of the coordinate area as an unsigned big-endian
	 * value, and getY does the same. For example, an X area that is zero except for 0x01 at byte
	 * 63 gives 1, and any bytes in positions 0 to 31 never affect the result.
	 */
	public BigInteger getX(){
		byte[] y=new byte[32];
		System.arraycopy(XCoordinate, 32, y, 0, 32);
		return new BigInteger(1,y);
	}
	public BigInteger getY(){
		byte[] y=new byte[32];
		System.arraycopy(YCoordinate, 32, y, 0, 32);
		return new BigInteger(1,y);
	}
}
