package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
    	byte[] h=new byte[]{0x30,0x44};
    	byte[] r_h=new byte[]{0x02,0x20};
    	byte[] s_h=new byte[]{0x02,0x20};
    	
    	byte[] r_h2=new byte[]{0x02,0x21,0x00};
    	byte[] s_h2=new byte[]{0x02,0x21,0x00};
    	boolean flag_r=false;
    	boolean flag_s=false;
    	byte[] sign=null;
    	if(r[0]<0){
    		flag_r=true;
    		h[1]=0x45;
    	}
    	
    	if(s[0]<0){
    		flag_s=true;
    		h[1]=0x45;
    	}
    	if(r[0]<0&&s[0]<0){
    		h[1]=0x46;
    	}
		try {
			
	    	baos.write(h);
	    	if(flag_r){
	    		byte[] r_temp=byteMerger(r_h2, r);
	    		baos.write(r_temp);
	    	}else{
	    		byte[] r_temp=byteMerger(r_h, r);
	    		baos.write(r_temp);
	    	}
	    	if(flag_s){
	    		byte[] s_temp=byteMerger(s_h2, s);
	    		baos.write(s_temp);
	    	}else{
	    		byte[] s_temp=byteMerger(s_h, s);
	    		baos.write(s_temp);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	sign=baos.toByteArray();
		return sign;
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
		for(int i=0;i<32;i++){
			if(leng_r==32)
				baos.write(sign[4+i]);
			if(leng_r==33)
				baos.write(sign[5+i]);
		}
		r=baos.toByteArray();
		baos.reset();
		
		// s is taken as the last 32 bytes of the input, whether or not it was padded.
		int index_s=sign.length-32;
		for(int i=0;i<32;i++){
			baos.write(sign[index_s+i]);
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
