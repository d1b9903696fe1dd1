/*
 * Declares JNA bindings for a native smart-key library, one method per native function. Each
 * method takes plain values, strings, buffers and mapped structures, and returns the native int
 * status. Handles flow from call to call: SKF_ConnectDev writes a device handle,
 * SKF_OpenApplication or SKF_CreateApplication turns that into an application handle, and the
 * application handle opens or creates containers. Key, hash, MAC and agreement handles come back
 * through further PointerByReference out-parameters and go into the encrypt, decrypt, digest and
 * MAC calls. The close and disconnect calls take those same handles back. Several functions have
 * overloads that differ only in how a flag or buffer is marshalled.
 */
package org.welravio.skf.cli;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_ECCCERTBLOB;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;

/**
 * Extending JNA's Library lets the interface be bound to a loaded native library. Calls go through
 * JNA's proxy, which converts each argument by its Java type. Mapped structures are written to
 * native memory before the call and read back after it, so out-structures such as Struct_DEVINFO
 * hold the native results when the call returns. IntByReference and PointerByReference arguments
 * carry values the native side writes.
 */
public interface WindowSKFApi extends Library,SKFNativeApi {

	/** 11.1设备管理 */
	/* 枚举设备 */
	public int SKF_EnumDev(Boolean bPresent, Pointer szNameList, IntByReference pulSize);

	/* 连接设备 */
	public int SKF_ConnectDev(String szName, PointerByReference phDev);

	/* 断开设备 */
	public int SKF_DisConnectDev(Pointer hDev);

	/* 获取设备状态 */
	public int SKF_GetDevState(String szDevName, IntByReference pulDevState);

	/* 设置设备标签 */
	public int SKF_SetLabel(Pointer hDev, String szLabel);

	/* 获取设备信息 */
	public int SKF_GetDevInfo(Pointer hDev, Struct_DEVINFO pDevInfo);

	/* 锁定设备 */
	public int SKF_LockDev(Pointer hDev, Integer ulTimeOut);

	/* 解锁设备 */
	public int SKF_UnlockDev(Pointer hDev);

	/** 11.2设备安全管理 */
	/* 设备认证 */
	public int SKF_DevAuth(Pointer hDev, Struct_DATABLOB pbAuthData, Integer ulLen);

	/* 修改设备认证密钥 */
	public int SKF_ChangeDevAuthKey(Pointer hDev, Struct_DATABLOB pbKeyValue, int ulKeyLen);

	/* 等待设备插拔事件 */
	public int SKF_WaitForDevEvent(Memory szDevName, IntByReference pulDevNameLen, IntByReference pulEvent);

	/* 取消等待设备插拔事件 */
	public int SKF_CancelWaitForDevEvent();

	/** 11.3文件管理 */
	/* 创建文件 */
	public int SKF_CreateFile(Pointer hApplication, String szFileName, Integer ulFileSize, Integer ulReadRights,
			Integer ulWriteRights);

	/* 读取文件内容 */
	public int SKF_ReadFile(Pointer hApplication, String szFileName, Integer ulOffset, Integer ulSize,
			Pointer pbOutData, IntByReference pulOutLen);

	/* 写文件 */
	public int SKF_WriteFile(Pointer hApplication, String szFileName, Integer ulOffset, Pointer pbData, Integer ulSize);

	/* 删除文件 */
	public int SKF_DeleteFile(Pointer hApplication, String szFileName);

	/* 枚举应用下所有文件 */
	public int SKF_EnumFiles(Pointer hApplication, Struct_DATABLOB szFileList, IntByReference pulSize);

	/* 获取文件属性 */
	public int SKF_GetFileInfo(Pointer hApplication, String szFileName, Struct_FILEATTRIBUTE pFileInfo);

	/** 11.4容器管理 */
	/* 创建容器 */
	public int SKF_CreateContainer(Pointer hApplication, String szContainerName, PointerByReference phContainer);

	/* 删除容器 */
	public int SKF_DeleteContainer(Pointer hApplication,String szContainerName);

	/* 枚举容器 */
	public int SKF_EnumContainer(Pointer hApplication,Pointer szContainerName,IntByReference pulSize);

	/* 打开容器 */
	public int SKF_OpenContainer(Pointer hApplication,String szContainerName,PointerByReference phContainer);

	/* 关闭容器 */
	public int SKF_CloseContainer(Pointer hContainer); 

	/* 获取容器类型 */
	public int SKF_GetContainerType(Pointer hContainer, IntByReference pulContainerType);

	/* 导入证书 */
	public int SKF_ImportCertificate(Pointer hContainer, boolean  bFlag, Struct_ECCCERTBLOB pbCert, int ulCertLen);
	/**
	 * This overload binds the same native function but passes the flag and the length as Integer,
	 * so a caller can give the flag as a number. JNA marshals a Java boolean as a 32-bit native
	 * int (0 or 1), so both forms pass an int-sized flag.
	 */
	public int SKF_ImportCertificate(Pointer hContainer, Integer  bFlag, Struct_ECCCERTBLOB pbCert, Integer ulCertLen);
	
	/* 导出证书 */
	public int SKF_ExportCertificate(Pointer hApplication, Integer bFlag, Struct_ECCCERTBLOB pbCert, IntByReference pulCertLen);
	/**
	 * In this Pointer form the certificate goes into a native buffer the caller supplies, for
	 * example a Memory sized beforehand. JNA reads nothing back into Java by itself here, so the
	 * caller copies the bytes out of that buffer, using the length returned through pulCertLen.
	 */
	public int SKF_ExportCertificate(Pointer hApplication, Integer bFlag,Pointer pbCert, IntByReference pulCertLen);
	/**
	 * This is the same Pointer buffer form with the flag as a Boolean. Only the flag's Java type
	 * sets it apart from the overload above, which is how Java chooses between them, and JNA
	 * passes either flag as a native int.
	 */
	public int SKF_ExportCertificate(Pointer hDev, Boolean bSignFlag,Pointer pbCert,IntByReference pulCertLen);

	/** 11.5 密码服务 */
	/* 生成随机数 */
	public int SKF_GenRandom(Pointer hDev, Pointer pbRandom, Integer ulRandomLen);

	/* 生成ECC签名密钥对 */
	public int SKF_GenECCKeyPair(Pointer hContainer, Integer ulAlgId, Struct_ECCPUBLICKEYBLOB pBlob);

	/* 导入ECC密钥对 */
	public int SKF_ImportECCKeyPair(Pointer hContainer, Struct_ENVELOPEDKEYBLOB pEnvelopedKeyBlob);

	/* ECC签名 */
	public int SKF_ECCSignData(Pointer hContainer, Pointer pbData, Integer ulDataLen, Struct_ECCSIGNATUREBLOB_V2 pSignature);

	/* ECC验证 */
	public int SKF_ECCVerify(Pointer hDev, Struct_ECCPUBLICKEYBLOB pECCPubKeyBlob, Pointer pbData, Integer ulDataLen, Struct_ECCSIGNATUREBLOB_V2 pSignature);

	/* ECC外部公钥加密 */
	public int SKF_ExtECCEncrypt(Pointer hDev, Struct_ECCPUBLICKEYBLOB pECCPubKeyBlob, Struct_DATABLOB pbPlainText, Integer ulPlainTextLen, Struct_ECCCIPHERBLOB pCipherText);

	
	/* 导出ECC公钥 */
	public int SKF_ExportPublicKey(Pointer hContainer, Boolean bSignFlag,Struct_ECCPUBLICKEYBLOB pBlob,IntByReference pulBlobLen);
	/**
	 * This overload of SKF_ExportPublicKey takes the flag as an Integer. In both forms the key
	 * block is read back into the Struct_ECCPUBLICKEYBLOB after the call, and pulBlobLen is passed
	 * by reference so the native side can update it.
	 */
	public int SKF_ExportPublicKey(Pointer hContainer, Integer  bSignFlag,Struct_ECCPUBLICKEYBLOB pBlob,IntByReference pulBlobLen);
	
	

	/* 协商产生会话密钥的密钥协商参数并输出 */
	public int SKF_GenerateAgreementDataWithECC(Pointer hContainer,
												Integer ulAlgId,
												Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob,
												byte[] pbID,
												Integer ulIDLen,
												PointerByReference phAgreementHandle);

	/* 产生协商数据并生成密钥 */
	public int SKF_GenerateAgreementDataAndKeyWithECC(Pointer hContainer,
			                                          Integer  ulAlgId,
                                                      Struct_ECCPUBLICKEYBLOB  pSponsorECCPubKeyBlob,
                                                      Struct_ECCPUBLICKEYBLOB  pSponsorTempECCPubKeyBlob,
                                                      Struct_ECCPUBLICKEYBLOB  pTempECCPubKeyBlob,
                                                      Struct_DATABLOB pbID,
                                                      Integer  ulIDLen,
                                                      Struct_DATABLOB pbSponsorID,
                                                      Integer  ulSponsorIDLen,
                                                      PointerByReference phKeyHandle); 
	
	/**
	 * 产生协商数据并计算会话密钥 
	 */
	public int SKF_GenerateKeyWithECC(Pointer hAgreementHandle,
			                             Struct_ECCPUBLICKEYBLOB pECCPubKeyBlob,
			                             Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob,
			                              Struct_DATABLOB pbIDA, 
			                             Integer ulIDALen, 
			                             PointerByReference phK);

	/* 初始化消息杂凑计算操作 */
	public int SKF_DigestInit(Pointer hDev, Integer ulAlgID, Struct_ECCPUBLICKEYBLOB pPubKey, String pbID, Integer ulIDLen,
			PointerByReference phHash);

	/* 杂凑计算 */
	public int SKF_Digest(Pointer hHash, Pointer pbData, Integer ulDataLen, Pointer pbDigest, IntByReference pulDigestLen);

	/** 11.6 交互密钥 */
	/* 设置对称密钥 */
	public int SKF_SetSymmKey(Pointer hDev, Pointer pbKey, Integer ulAlgID, PointerByReference phKey);

	/* 导入秘密密钥 */
	public int SKF_ImportSessionKey(Pointer hContainer, Integer ulAlgID, Struct_ECCCIPHERBLOB pbWrappedKey,
			Integer ulWrappedKeyLen, PointerByReference phKey);
	/**
	 * In this raw-pointer form of SKF_ImportSessionKey, the wrapped key is passed as a
	 * caller-filled native buffer instead of a Struct_ECCCIPHERBLOB. That structure's Cipher array
	 * length is fixed when it is built, 16 bytes from its no-argument constructor.
	 */
	public int SKF_ImportSessionKey(Pointer hContainer, Integer  ulAlgID,Pointer pbWrappedKey, Integer ulWrappedKeyLen,  PointerByReference phKey); 

	/* ECC导出会话密钥 */
	public int SKF_ECCExportSessionKey(Pointer hContainer, Integer  ulAlgId,Struct_ECCPUBLICKEYBLOB pPubKey,Struct_ECCCIPHERBLOB pData,PointerByReference phSessionKey);
	/* 关闭密钥句柄 */
	public int SKF_CloseHandle(Pointer hHandle);

	/** 11.7分组密码算法 */
	/* 加密初始化 */
	public int SKF_EncryptInit(Pointer hKey, Struct_BLOCKCIPHERPARAM.ByValue pEncryptParam);

	/* 单一分组数据加密，要求输入数据为分组排数的整数倍 */
	public int SKF_Encrypt(Pointer hKey, Pointer pbData, Integer ulDataLen, Pointer pbEncryptedData,
			IntByReference pulEncryptedLen);

	/* 解密初始化 */
	public int SKF_DecryptInit(Pointer hKey, Struct_BLOCKCIPHERPARAM.ByValue pDecryptParam);
	/**
	 * Unlike SKF_DecryptInit, this method takes the plain Struct_BLOCKCIPHERPARAM, so JNA passes
	 * it as a pointer to the structure's memory and does not copy it by value into the call.
	 */
	public int SKF_DecryptInit_JNA(Pointer hKey, Struct_BLOCKCIPHERPARAM  pDecryptParam);

	
	/* 解密操作 */
	public int SKF_Decrypt(Pointer hKey, Pointer pbEncryptedData, Integer ulEncryptedLen, Pointer pbData,
			IntByReference pulDataLen);
    
    /** 11.9消息鉴别码算法 */
    /* 初始化 MAC 运算操作*/
    public int SKF_MacInit(Pointer hKey,Struct_BLOCKCIPHERPARAM pMacParam,PointerByReference phMac);
    
    /* MAC 运算*/
	public int SKF_Mac(Pointer hMac, Pointer pbData, Integer ulDataLen, Pointer pbMacData, IntByReference pulMacLen);
	
    
    /** 11.y.z 销毁 */
    /** 销毁应用 */
	public int SKF_DeleteApplication(Pointer hDev,String szAppName);

	/** 创建应用*/
	public int SKF_CreateApplication(Pointer hDev, String szAppName, String szAdminPin, Integer dwAdminPinRetryCount,
			String szUserPin, Integer dwUserPinRetryCount, Integer dwCreateFileRights, PointerByReference phApplication);

	/** 枚举应用*/
	public int SKF_EnumApplication(Pointer hDev, Pointer szAppName, IntByReference pulSize);
	
	/** 打开应用*/
	public int SKF_OpenApplication(Pointer hDev, String szAppName, PointerByReference phApplication);
	
	/** 关闭应用句柄 */
    public int SKF_CloseApplication(Pointer hApplication);
    
    /** 验证pin码 */
    public int SKF_VerifyPIN(Pointer hApplication, Integer ulPINType, String szPIN, IntByReference pulRetryCount);

    /** 修改pin码 */
    public int SKF_ChangePIN(Pointer hApplication, Integer ulPINType, String szOldPin,
			String szNewPin, IntByReference pulRetryCount);

	/* 解锁pin码 */
    public int SKF_UnblockPIN(Pointer hApplication,String szAdminPIN,String szNewUserPIN,IntByReference pulRetryCount);

    /**
     * Takes the application handle from SKF_OpenApplication or SKF_CreateApplication. Like every
     * method in this interface, it reports only the native int status.
     */
    public int SKF_ClearSecureState(Pointer hApplication);

	/* 获取pin码信息 */
    public int SKF_GetPINInfo(Pointer Handle, int ulPINType, IntByReference plMaxRetryCount, IntByReference plRemainRetryCount, ByteByReference pbDefaultPin);
}
