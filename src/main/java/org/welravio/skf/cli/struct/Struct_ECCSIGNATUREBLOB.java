package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
ECC 密码算法标识?定义了ECC算法签名数据结构
typedef struct _ECCSIGNATUREBLOB {       
    BYTE r[ ECC_MAX_MODULUSBITS_LEN/8 ];  
    BYTE s[ ECC_MAX_MODULUSBITS_LEN/8]; 
    } ECCSIGNATUREBLOB;

 *
 */
public class Struct_ECCSIGNATUREBLOB extends Structure{
	public Struct_ECCSIGNATUREBLOB(){
		super(Structure.ALIGN_NONE);
	}
	/**
	 * The four 32-byte fields split the native 64-byte r and s into two halves each, 128 bytes in
	 * all. r and s hold the low halves.
	 */
	public byte[] rb=new byte[32];
	public byte[] r=new byte[32];
	public byte[] sb=new byte[32];
	public byte[] s=new byte[32];
	
    public static class ByReference extends Struct_ECCSIGNATUREBLOB implements Structure.ByReference {  }  
    public static class ByValue extends Struct_ECCSIGNATUREBLOB implements Structure.ByValue {  }  
    public byte[] get_r(){
		return r;
	}
    public byte[] get_s(){

		return s;
	}
    /**
     * 将r、s编码为DER格式的签名，最高位为1时补0x00
     * 
     * @return
     */
    public byte[] get_sign() {
		
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// Minimal DER INTEGERs: leading zero bytes dropped, one 0x00 kept before a set high bit, so
    	// each is 1 to 33 bytes, and the header lengths follow them.
    	byte[] r_int=new BigInteger(1,r).toByteArray();
    	byte[] s_int=new BigInteger(1,s).toByteArray();
    	byte[] h=new byte[]{0x30,(byte)(4+r_int.length+s_int.length)};
    	byte[] r_h=new byte[]{0x02,(byte)r_int.length};
    	byte[] s_h=new byte[]{0x02,(byte)s_int.length};
		try {
			
	    	baos.write(h);
	    	baos.write(byteMerger(r_h, r_int));
	    	baos.write(byteMerger(s_h, s_int));
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return baos.toByteArray();
	}
    /**
     * 从DER格式的签名中解析出r和s
     * 
     * @param sign
     * @return
     */
    public int parse_from_p1(final byte[] sign){
    	if(null==sign||sign.length==0){
    		return -1;
    	}
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] r_temp=new byte[32];
		// Reads single-byte DER lengths at fixed offsets, so this assumes the short form of the
		// output from get_sign. Index 3 is r's length.
		int leng_r=sign[3];
		// s's length byte follows r's tag, length and r's bytes, at 3 + leng_r + 2.
		int leng_s=sign[3+leng_r+1+1];
		// Each INTEGER of 1 to 33 bytes is right-aligned in 32 bytes: zeros fill the front of a
		// shorter one, and a 33rd byte, the 0x00 before a set high bit, is skipped.
		for(int i=0;i<32;i++){
			baos.write(i<32-leng_r?0:sign[4+leng_r-32+i]);
		}
		r=baos.toByteArray();
		baos.reset();
		
		// s follows r's bytes and its own tag and length byte, and is placed the same way.
		int index_s=4+leng_r+2+leng_s-32;
		for(int i=0;i<32;i++){
			baos.write(i<32-leng_s?0:sign[index_s+i]);
		}
		s=baos.toByteArray();
		baos.reset();
    	
    	return 1;
    }
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("rb","r","sb", "s");
	}
	
	/**
	 * Returns a new array holding bt1 followed by bt2. Neither input is modified.
	 */
	public  static byte[] byteMerger(byte[] bt1, byte[] bt2){  
	      byte[] bt3 = new byte[bt1.length+bt2.length];  
	      System.arraycopy(bt1, 0, bt3, 0, bt1.length);  
	      System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);  
	      return bt3;  
	  } 

}
