/*
 * Sizes a JNA structure to a certificate buffer of len bytes, held as its only field, so the
 * native side reads or fills exactly that many bytes at its address. A negative len throws when
 * the array is created, and the nested forms change only how the structure is passed.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * @struct _ECCCERTIFICATEBLOB
 * {
 * unsigned char cert[0]
 * }ECCCERTIFICATEBLOB , *PECCCERTIFICATEBLOB;
 *
 */
public class Struct_ECCCERTBLOB extends Structure{
	public Struct_ECCCERTBLOB(int len){
		super(Structure.ALIGN_NONE);
		cert=new byte[len];
	}
	public byte[] cert;
    public static class ByReference extends Struct_ECCCERTBLOB implements Structure.ByReference {  
    	public ByReference(int len) { super(len); }
    }  
    public static class ByValue extends Struct_ECCCERTBLOB implements Structure.ByValue {  
    	public ByValue(int len) { super(len); }
    }  
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("cert" );
	}
}
