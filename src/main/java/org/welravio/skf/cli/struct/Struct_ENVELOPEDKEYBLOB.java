/*
 * Maps an enveloped ECC key pair for import: three int fields, a 64-byte encrypted private key
 * area, then a public key block and a cipher block, all packed without padding. JNA lays the two
 * Structure-typed fields out inline in that order, so their sizes feed the total.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 定义ECC密钥对保护结构 ENVELOPEDKEYBLOB ，用于导入加密的ECC密钥对
 *
 */
public class Struct_ENVELOPEDKEYBLOB extends Structure{
	public Struct_ENVELOPEDKEYBLOB(){
		super(Structure.ALIGN_NONE);
	}
	public static class ByReference extends Struct_ENVELOPEDKEYBLOB implements Structure.ByReference {  }  
	public static class ByValue extends Struct_ENVELOPEDKEYBLOB implements Structure.ByValue {  }  
	   public int Version;
	    public int ulSymmAlgID;
	    public int ulBits;
	    public byte[] cbEncryptedPriKey=new byte[64];
		public Struct_ECCPUBLICKEYBLOB PubKey;
		public Struct_ECCCIPHERBLOB ECCCipherBlob;
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("Version","ulSymmAlgID","ulBits", "cbEncryptedPriKey","PubKey",  "ECCCipherBlob");
	}
}
