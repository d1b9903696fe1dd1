/*
 * Wraps a byte array as a JNA structure whose native memory is just those bytes in place, with no
 * length field. The array's length sets the structure size, and the nested ByReference and ByValue
 * forms choose between passing a pointer and passing a copy.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 二进制数据块<br> 
 * @typedef struct Struct_DATABLOB{
 *         ULONG ULDATALEN ; // 数据块长度
 *         BYTE* PDATA ; //数据特征，当ULDATALEN为0时，本域不占有字节
 *     } DATABLOB ,*PDATABLOB ;
 * 
 * 
 */
public class Struct_DATABLOB extends Structure {
	public Struct_DATABLOB(){super(Structure.ALIGN_NONE);}   
	public byte[] data = null;          
	/**
	 * This constructor does not pass ALIGN_NONE, so it keeps Structure's default alignment; with a
	 * single byte-array field the layout comes out the same.
	 */
	public Struct_DATABLOB(byte[] data){this.data=data;}
	public static class ByReference extends Struct_DATABLOB implements Structure.ByReference {  
		public ByReference(byte[] data) { super(data); }
	}  
	public static class ByValue extends Struct_DATABLOB implements Structure.ByValue {  
		public ByValue(byte[] data) { super(data); }
	}  
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("data" );
	}
}
