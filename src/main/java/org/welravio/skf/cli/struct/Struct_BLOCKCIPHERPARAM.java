package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 分组密码算法标识 BlockCipherParam ，定义了分组密码算法运算所需要的参数 
 * 
 * @typedef struct Struct_BLOCKCIPHERPARAM{
 *          LPSTR IV; //初始向量
 *          DWORD ULIVLen ; //初始向量长度
 *          DWORD ULPADDINGTYPE ; //填充方法
 *          DBWORD UlFeedBitlen ; //OFB 密文反馈中密文的位数
 *          } BLOCKCIPHERPARAM ,* PBLOCKCIPHERPARAM ;
 */
public  class Struct_BLOCKCIPHERPARAM extends Structure {
    /**
     * ALIGN_NONE packs the fields with no padding, so IV is followed directly by IVLen at offset
     * 32.
     */
    public Struct_BLOCKCIPHERPARAM() {
        super(ALIGN_NONE);
    }
    
	@Override
	protected List<String> getFieldOrder() {
		// These names must match the Java fields exactly. Their order sets the native layout.
		return Arrays.asList("IV", "IVLen", "PaddingType", "FeedBitLen");
	}
	
	public byte[] IV = new byte[32];
    public int IVLen  = 0;
    public int PaddingType = 0;
    public int FeedBitLen  = 0;
    
    /**
     * The ByValue form is required by SKF_EncryptInit and SKF_DecryptInit, which take the struct
     * by value.
     */
    public static class ByValue extends Struct_BLOCKCIPHERPARAM implements Structure.ByValue { }
}
