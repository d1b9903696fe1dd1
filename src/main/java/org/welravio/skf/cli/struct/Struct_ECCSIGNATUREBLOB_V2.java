/*
 * Maps a signature as two 64-byte areas, r then s, with no padding, 128 bytes in all.
 * SKF_ECCSignData and SKF_ECCVerify take this type, and it has no helpers to convert the values.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
ECC 签名结构V2 ?定义了ECC算法签名数据结构
*/
public class Struct_ECCSIGNATUREBLOB_V2 extends Structure{
	public Struct_ECCSIGNATUREBLOB_V2(){
		super(Structure.ALIGN_NONE);
	}
	public byte[] r=new byte[64];
	public byte[] s=new byte[64]; 
    public static class ByReference extends Struct_ECCSIGNATUREBLOB_V2 implements Structure.ByReference {  }  
    public static class ByValue extends Struct_ECCSIGNATUREBLOB_V2 implements Structure.ByValue {  }  
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("r", "s");
	}
	
}
