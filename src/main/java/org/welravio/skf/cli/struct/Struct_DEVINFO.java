package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 设备信息
 *  @struct Struct_DEVINFO{
 *                  Struct_VERSION    Version;                            //设备版本号
 *                  CHAR    Manufacturer[64];                        //设备厂商
 *                  CHAR    Issuer[64];                                //发行厂商
 *                  CHAR    Label[32];                                //标签
 *                  CHAR    SerialNumber[32];                        //序列号
 *                  Struct_VERSION    HWVersion;                        //硬件版本
 *                  Struct_VERSION    FirmwareVersion;                //厂商定义版本号 
 *                  ULONG    AlgSymCap;                                //对称算法标识
 *                  ULONG    AlgAsymCap;                                //非对称算法标识
 *                  ULONG    AlgHashCap;                                //密码杂凑算法标识 
 *                  ULONG    DevAuthAlgId;                            //设备认证的分组算法标识
 *                  ULONG    TotalSpace;                                //设备总空间的大小 
 *                  ULONG    FreeSpace;                                //设备中可用空间的大小
 *                  ULONG    MaxEccBufferSize;                        //支持最大ecc加密数据块大小
 *                  ULONG    MaxBufferSize;                             //支持最大分组运算数据块大小 
 *                  BYTE    Reserved[56];                            //保留扩展 
 *   } DEVINFO,*PDEVINFO;
 *
 */
public class Struct_DEVINFO  extends Structure {
	
    /**
     * Nested Structure fields are laid out inline, so this occupies its full size at offset 0.
     */
    public Struct_Version Version;
	public Struct_DEVINFO(){
		super(Structure.ALIGN_NONE);
	}
	
    /**
     * The fixed sizes 64, 64, 32 and 32 must match the native char arrays, or every field after
     * them shifts.
     */
    public byte[]         Manufacturer        = new byte[64];
    public byte[]         Issuer              = new byte[64];
    public byte[]         Label               = new byte[32];
    public byte[]         SerialNumber        = new byte[32];
    public Struct_Version HWVersion;
    
    public Struct_Version FirmwareVersion;
    
    /**
     * Java int is 32 bits, which matches the native ULONG on this layout.
     */
    public int AlgSymCap;
    public int AlgAsymCap;
    public int AlgHashCap;
    public int DevAuthAlgId;
    
    public int TotalSpace;
    public int FreeSpace;
    public int MaxEccBufferSize;
    public int MaxBufferSize;
    /**
     * These 56 reserved bytes keep the total struct size equal to what the native side writes.
     * Removing them would let the device write past the buffer.
     */
    public byte[] Reserved      = new byte[56];
    

	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("Version","Manufacturer","Issuer",
				"Label","SerialNumber","HWVersion","FirmwareVersion",
				"AlgSymCap","AlgAsymCap","AlgHashCap","DevAuthAlgId",
				 "TotalSpace","FreeSpace","MaxEccBufferSize","MaxBufferSize","Reserved"
				);
	}
	

}
