package com.BelteRio;

import java.util.Vector;

/**
 * 
*<p>
*描述：hafsapi接口。<br>
 */
public class HAFsApi implements HAFsDef, HAFsErr {
	/**
	 * Never assigned in Java, so it can only change from the native side; every wrapper reads it
	 * right after its native call and treats any nonzero value as failure.
	 */
	private int errno;
	/**
	 * Static, so every instance shares one lock and native calls are serialised across the whole
	 * process, not per object.
	 */
	private static Object lock = new Object();/**锁是一个防止某些资源被多重使用的并发控制机制。 
	* 锁的基本原则是确保共享内存中的共享数据的完整性。 
	* 1、加上锁
	进行相关数据操作；
	* 2、当完成操作后，释放锁。*/
 
	private native void JNIHAFSSetPackageName(String strPackageName);
	private native String JNIHAFSListDevs();
	private native int JNIHAFSConnectDev(String strDev);
	private native void JNIHAFSDisconnectDev(int fd);
	private native int JNIHAFSGetFirmwareVer(int fd, byte[] bFirmwareVer, int firmwareVerLen);
	private native int JNIHAFSGetFlashID(int fd, byte[] bFlashID, int flashIDLen);
	private native int JNIHAFSTransmitEx(int fd, byte[] bCommand, int commandLen, byte[] bRetBuff, int retBuffLen);
	private native String JNIHAFSGetDevSN(int fd);
	private native int JNIHAFSVerifyPIN(int fd, String strPIN);
	private native int JNIHAFSChangePIN(int fd, String strOldPIN, String strNewPIN);
	private native void JNIHAFSLogout(int fd);
	private native void JNIHAFSFormat(int fd, int iFlag);
	private native void JNIHAFSFormatEx(int fd, int iFlag, int iAlgorithm, byte[] bData, int iDataLen);
	private native long JNIHAFSGetTotalSize(int fd);
	private native long JNIHAFSGetFreeSize(int fd);
	private native long JNIHAFSGetBlockSize(int fd);
	private native HAFS_FILE_HANDLE JNIHAFSOpenFile(int fd, String strFileName, int iFlag);
	private native void JNIHAFSCloseFile(HAFS_FILE_HANDLE haFileHandle);
	private native void JNIHAFSSetFilePos(HAFS_FILE_HANDLE haFileHandle, int iMode, int iOffset);
	private native void JNIHAFSTruncate(HAFS_FILE_HANDLE haFileHandle, long length);
	private native int JNIHAFSWriteFile(HAFS_FILE_HANDLE haFileHandle, byte[] bWriteData, int iDataLen);
	private native int JNIHAFSReadFile(HAFS_FILE_HANDLE haFileHandle, byte[] bReadData, int iDataLen);
	private native long JNIHAFSGetFileLength(HAFS_FILE_HANDLE haFileHandle);
	private native void JNIHAFSRenameFile(int fd, String strOldName, String strNewName);
	private native void JNIHAFSDeleteFile(int fd, String strFileName);
	private native void JNIHAFSCreateDir(int fd, String strDirName);
	private native void JNIHAFSDeleteDir(int fd, String strDeleteDir, int iFlag);
	private native HAFS_FIND_CLASS JNIHAFSFindFirstFile(int fd, String strFileName);
	private native HAFS_FIND_DATA JNIHAFSFindNextFile(HAFS_FIND_HANDLE haFindHandle);
	private native void JNIHAFSFindClose(HAFS_FIND_HANDLE haFindHandle);
	private native void JNIHAFSCopyHostFileToHA(int fd, String strSrcFileName, String strDestFileName);
	private native void JNIHAFSCopyHAFileToHost(int fd, String strSrcFileName, String strDestFileName);
	private native void JNIHAFSCopyHAFileToHA(int fd, String strSrcFileName, String strDestFileName);
	private native void JNIHAFSCopyHostDirToHA(int fd, String strSrcDirName, String strDestDirName);
	private native void JNIHAFSCopyHADirToHost(int fd, String strSrcDirName, String strDestDirName);
	private native void JNIHAFSCopyHADirToHA(int fd, String strSrcDirName, String strDestDirName);
	private native String JNIHAFSGetVersion();
	 
	/**
	 * Loads the native library by name from the library path; the native methods fail until a load
	 * succeeds.
	 */
	public HAFsApi() {
		System.loadLibrary("HAFsApi");
	}
	/**
	 * Loads the native library from an absolute file path instead of the library path.
	 */
	public HAFsApi(String path) {
		System.load(path);
	}
	/**
	 * 设置应用程序的包名。
	 * note:  
	 * 设置当前调用该api的进程名(包名)。
	 * @param strPackageName  应用程序包名 
	 */
	public final void HAFS_SetPackageName(String strPackageName) {
		// The native call and the errno check happen inside one locked block, so another thread's
		// call cannot change errno between them.
		synchronized(lock) {
			JNIHAFSSetPackageName(strPackageName);
			if(errno != 0)
				throw new HAFsException("HAFS_SetPackageName error", errno);
		}
	}
	/**
	 * 列出所有的设备。
	 * @返回    所有设备名称(由";"分割得到).
	 */
	public final Vector<String> HAFS_ListDevs() {
		synchronized(lock) {
			Vector<String> vDevs = new Vector<String>();
			String strDevs = JNIHAFSListDevs();
			// errno is checked before the string is used, so on failure the returned string is
			// never touched.
			if(errno != 0)
				throw new HAFsException("HAFS_ListDevs error", errno);
			// An empty string gives an empty vector instead of a single empty name, since split on
			// "" would return one empty element.
			if(strDevs.length() == 0)	return vDevs;
			// Device names are separated by ";", for example "devA;devB" gives two entries.
			String[] devArr = strDevs.split(";");
			for(String e : devArr) {
				vDevs.add(e);
			}
			return vDevs;
		} 
	}
	/**
	 * 连接到设备。
	 * note:连接设备并且挂载该设备(open/mount)的一些基本信息设置。
	 * @param strDev 连接设备的设备名
	 * @返回  连接设备句柄fd(仅在JNI端可用)
	 */
	public final int HAFS_ConnectDev(String strDev) {
		synchronized(lock) {
			// The returned fd is only meaningful to the native side and must be passed back to
			// later calls.
			int fd = JNIHAFSConnectDev(strDev);
			if(errno != 0)
				throw new HAFsException("HAFS_ConnectDev error", errno);
			return fd;
		} 
	}
	/**
	 * 断开连接设备。
	 * note:断开设备连接，并且卸载
	 * @param fd 设备句柄 
	 */
	public final void HAFS_DisconnectDev(int fd) {
		synchronized(lock) {
			JNIHAFSDisconnectDev(fd);
			if(errno != 0)
				throw new HAFsException("HAFS_DisconnectDev error", errno);
		} 
	}
	/**
	 * 获取固件版本。
	 * @param fd   设备句柄
	 * @param bFirmwareVer 输出，保存固件版本(长度至少为8个字节).
	 * @返回保存的固件版本字节数长
	 */
	public final int HAFS_GetFirmwareVer(int fd, byte[] bFirmwareVer) {
		synchronized(lock) {
			// The array's own length is passed as the capacity; HAFS_FIRMWARE_VER_LEN is 8, so a
			// buffer of at least that size is expected.
			int iFirmwareVerLen = JNIHAFSGetFirmwareVer(fd, bFirmwareVer, bFirmwareVer.length);
			if(errno != 0)
				throw new HAFsException("HAFS_GetFirmwareVer error", errno);
			return iFirmwareVerLen;
		} 
	}
	/**
	 * 获取FLASH ID。
	 * @param fd   设备句柄
	 * @param bFlashID 输出，保存Flash ID(长度至少为16个字节).
	 * @返回   保存的固件Flash ID字节数长
	 */
	public final int HAFS_GetFlashID(int fd, byte[] bFlashID) {
		synchronized(lock) {
			// The array's own length is passed as the capacity; HAFS_FLASH_ID_LEN is 16.
			int iFlashIDLen = JNIHAFSGetFlashID(fd, bFlashID, bFlashID.length);
			if(errno != 0)
				throw new HAFsException("HAFS_GetFlashID error", errno);
			return iFlashIDLen;
		} 
	}
	/**
	 * 向设备发送请求指令。
	 * @param fd   设备句柄
	 * @param bCommand 输入，发送的指令
	 * @param commandLen 输入，发送的指令长度
	 * @param bRetBuff 存放返回读取的数据
	 * @返回  实际读取的数据长度
	 */
	public final int HAFS_TransmitEx(int fd, byte[] bCommand, int commandLen, byte[] bRetBuff) {
		synchronized(lock) {
			// The full length of bRetBuff is offered as the reply capacity, while commandLen
			// limits how much of bCommand is sent.
			int iRetBuffLen = JNIHAFSTransmitEx(fd, bCommand, commandLen, bRetBuff, bRetBuff.length);
			if(errno != 0)
				throw new HAFsException("HAFS_TransmitEx error", errno);
			return iRetBuffLen;
		} 		
	}
	/**
	 * 获取设备序列号。
	 * @param fd 设备句柄
	 * @返回 返回序列号
	 */
	public final String HAFS_GetDevSN(int fd) { 
		synchronized(lock) {
			String strSN = JNIHAFSGetDevSN(fd);
			if(errno != 0)
				throw new HAFsException("HAFS_GetDevSN error", errno);
			return strSN;
		} 
	}
	/**
	 * 验证密码。
	 * @param fd 设备句柄
	 * @param strPIN 密码 
	 */
	public final void HAFS_VerifyPIN(int fd, String strPIN) {
		synchronized(lock) {
			// The returned trial count is kept only to be carried in the exception, so callers can
			// read it with getTrials after a failed PIN.
			int iTrials = JNIHAFSVerifyPIN(fd, strPIN);
			if(errno != 0)
				throw new HAFsException("HAFS_VerifyPIN error", errno, iTrials);
		} 
	}
	/**
	 * 更改密码。
	 * @param fd 设备句柄
	 * @param strOldPIN 老密码
	 * @param strNewPIN 新密码
	 */
	public final void HAFS_ChangePIN(int fd, String strOldPIN, String strNewPIN) {
		synchronized(lock) {
			// As with VerifyPIN, the trial count is reported only through the exception on
			// failure.
			int iTrials = JNIHAFSChangePIN(fd, strOldPIN, strNewPIN);
			if(errno != 0)
				throw new HAFsException("HAFS_ChangePIN error", errno, iTrials);
		} 
	}
	/**
	 * 退出登录，清空用于操作私有隐藏文件的加密密钥。
	 * @param fd 设备句柄
	 */
	public final void HAFS_Logout(int fd) {
		synchronized(lock) {
			JNIHAFSLogout(fd); 
			if(errno != 0)
				throw new HAFsException("HAFS_Logout error", errno);
		} 
	}
	/**
	 * 格式化私有存储区。
	 * @param fd 设备句柄
	 * @param iFlag 格式化类型标志。
	 */
	public final void HAFS_Format(int fd, int iFlag) {
		synchronized(lock)
		{
			JNIHAFSFormat(fd, iFlag);
			if(errno != 0)
				throw new HAFsException("HAFS_Format error", errno); 
		}
	}
	/**
	 * 获取私有存储区的总大小。
	 * @param fd 设备句柄
	 * @返回 放回私有存储区的大小
	 */
	public final long HAFS_GetTotalSize(int fd) {
		synchronized(lock)
		{ 
			long lTotalSize = JNIHAFSGetTotalSize(fd);
			if(errno != 0)
				throw new HAFsException("HAFS_GetTotalSize error", errno);
			return lTotalSize;
		}
	}
	 /**
	  * 获取私有存储区可用空间的大小。
	  * @param fd 设备句柄
	  * @返回 返回私有存储区可用空间的大小。
	  */
	public final long HAFS_GetFreeSize(int fd) {
		synchronized(lock){
			long lFreeSize = JNIHAFSGetFreeSize(fd);
			if(errno != 0)
				throw new HAFsException("HAFS_GetFreeSize error", errno);
			return lFreeSize;
		} 
	}
	/**
	 * 获取私有存储区中文件块的大小。
	 * @param fd 设备句柄
	 * @返回 放回私有存储区中文件块的大小
	 */
	public final long HAFS_GetBlockSize(int fd) {
		  synchronized(lock){
			  long lBlockSize = JNIHAFSGetBlockSize(fd);
			  if(errno != 0)
					throw new HAFsException("HAFS_GetBlockSize error", errno);
			  return lBlockSize;
		  }
	}
	/**
	 *  打开私有隐藏文件。
	 * @param fd 设备句柄
	 * @param strFileName 如果是创建新文件，该参数应该是全路径文件名；如果打开原有文件，则是文件名。
	 * @param iFlag 打开或者创建文件的属性标志
	 * @return 操作文件的句柄(仅在JNI端可用)
	 */
	public final HAFS_FILE_HANDLE HAFS_OpenFile(int fd, String strFileName, int iFlag) {
		synchronized(lock){
			// The returned handle object must later be passed to CloseFile and the other file
			// calls.
			HAFS_FILE_HANDLE obj = JNIHAFSOpenFile(fd, strFileName, iFlag);
			if(errno != 0)
				throw new HAFsException("HAFS_OpenFile error", errno);
			return obj;
		} 
	}
	/**
	 *  关闭文件。
	 * @param haFileHandle 打开文件的句柄
	 */
	public final void HAFS_CloseFile(HAFS_FILE_HANDLE haFileHandle) {
		synchronized(lock){
			JNIHAFSCloseFile(haFileHandle);
			if(errno != 0)
				throw new HAFsException("HAFS_CloseFile error", errno);
		} 
	}
	/**
	 * 设置偏移量。
	 * @param haFileHandle 打开文件的句柄
	 * @param iMode 设置偏移量的模式
	 * @param iOffset 偏移量
	 */
	public final void HAFS_SetFilePos(HAFS_FILE_HANDLE haFileHandle, int iMode, int iOffset) {
		synchronized(lock){
			// iMode takes HAFS_FILE_BEGIN, HAFS_FILE_CURRENT or HAFS_FILE_END; the offset is an
			// int, so a single seek cannot exceed the int range.
			JNIHAFSSetFilePos(haFileHandle, iMode, iOffset);
			if(errno != 0)
				throw new HAFsException("HAFS_SetFilePos error", errno);
		}
	}
	/**
	 * 文件截取。
	 * @param haFileHandle 打开文件的句柄
	 * @param length 要截取的文件长度
	 */
	public final void HAFS_Truncate(HAFS_FILE_HANDLE haFileHandle, long length) {
		synchronized(lock){
			JNIHAFSTruncate(haFileHandle, length);
			if(errno != 0)
				throw new HAFsException("HAFS_Truncate error", errno);
		}
	}
	/**
	 * 文件写操作。
	 * @param haFileHandle 打开文件的句柄
	 * @param bWriteData 输入，保存要写入文件数据
	 * @param iDataLen  欲写入文件数据的大小
	 * @返回  实际写入的文件字节数
	 */
	public final int HAFS_WriteFile(HAFS_FILE_HANDLE haFileHandle, byte[] bWriteData, int iDataLen) {
		  synchronized(lock){
			  // iDataLen is passed through unchecked against the array length; the return value is
			  // the count actually written.
			  int iWriteLen = JNIHAFSWriteFile(haFileHandle, bWriteData, iDataLen);
			  if(errno != 0)
					throw new HAFsException("HAFS_WriteFile error", errno);
			  return iWriteLen;
		  }
	}
	
	/**
	 * 文件读操作。
	 * @param haFileHandle 打开文件的句柄
	 * @param bReadData 输出，保存从文件中读取的数据
	 * @param iDataLen 欲读取文件数据的大小
	 * @返回  实际读取的文件字节数
	 */
	public final int HAFS_ReadFile(HAFS_FILE_HANDLE haFileHandle, byte[] bReadData, int iDataLen) { 
		 synchronized(lock){
			 // iDataLen is passed through unchecked against the array length; the return value is
			 // the count actually read.
			 int iReadLen = JNIHAFSReadFile(haFileHandle, bReadData, iDataLen);
			 if(errno != 0)
					throw new HAFsException("HAFS_ReadFile error", errno);
			 return iReadLen;
		 }
	}
	/**
	 * 获取文件长度。
	 * @param haFileHandle 打开文件的句柄
	 * @返回  返回文件的长度
	 */
	public final long HAFS_GetFileLength(HAFS_FILE_HANDLE haFileHandle) { 
		synchronized(lock){
			long lFileLen = JNIHAFSGetFileLength(haFileHandle);
			if(errno != 0)
				throw new HAFsException("HAFS_GetFileLength error", errno);
			return lFileLen;
		}
	}
	/**
	 * 文件重命名操作。
	 * @param fd 设备句柄
	 * @param strOldName 文件原名称
	 * @param strNewName 文件新名称
	 */
	public final void HAFS_RenameFile(int fd, String strOldName, String strNewName) { 
		synchronized(lock){
			JNIHAFSRenameFile(fd, strOldName, strNewName);
			if(errno != 0)
				throw new HAFsException("HAFS_RenameFile error", errno);
		}
			 
	}
	/**
	 * 文件删除操作。
	 * @param fd 设备句柄
	 * @param strFileName 文件名
	 */
	public final void HAFS_DeleteFile(int fd, String strFileName) { 
		synchronized(lock){
			JNIHAFSDeleteFile(fd, strFileName); 
			if(errno != 0)
				throw new HAFsException("HAFS_DeleteFile error", errno);
		}
	}
	/**
	 * 创建目录操作。
	 * @param fd 设备句柄
	 * @param strDirName 创建的目录路径
	 */
	public final void HAFS_CreateDir(int fd, String strDirName) { 
		synchronized(lock){
			JNIHAFSCreateDir(fd, strDirName);
			if(errno != 0)
				throw new HAFsException("HAFS_CreateDir error", errno); 
		}
	}
	/**
	 * 删除目录操作。
	 * @param fd 设备句柄
	 * @param strDeleteDir 要删除文件所在目录路径
	 * @param iFlag 删除文件的模式设置
	 */
	public final void HAFS_DeleteDir(int fd, String strDeleteDir, int iFlag) {
		synchronized(lock){
			// iFlag takes HAFS_DELETE_DIR_ONLY or HAFS_DELETE_ALL_FILES.
			JNIHAFSDeleteDir(fd, strDeleteDir, iFlag);
			if(errno != 0)
				throw new HAFsException("HAFS_DeleteDir error", errno);  
		}
	}
	/**
	 * 文件搜索操作。
	 * @param fd 设备句柄
	 * @param strFileName 搜索文件所在的路径和文件名，"*"代表所有文件,"*.*"代表所有文件和目录。
	 * @返回  文件搜索信息
	 */
	public final HAFS_FIND_CLASS HAFS_FindFirstFile(int fd, String strFileName) { 
		synchronized(lock){
			// The returned object holds the search handle, which must later go to FindNextFile and
			// FindClose.
			HAFS_FIND_CLASS obj = JNIHAFSFindFirstFile(fd, strFileName);
			if(errno != 0)
				throw new HAFsException("HAFS_FindFirstFile error", errno);
			return obj;
		}
	}
	/**
	 * 继续获取文件搜索信息。
	 * @param haFindHandle 文件搜索操作句柄
	 * @返回  文件搜索信息
	 */
	public final HAFS_FIND_DATA HAFS_FindNextFile(HAFS_FIND_HANDLE haFindHandle) { 
		  synchronized(lock){
			  // Running out of entries surfaces as an exception whose reason is whatever errno the
			  // native side set, such as HAFS_NO_MORE_ITEM.
			  HAFS_FIND_DATA obj = JNIHAFSFindNextFile(haFindHandle);
			  if(errno != 0)
					throw new HAFsException("HAFS_FindNextFile error", errno);
			  return obj;
		  }
	}
	/**
	 * 终止搜索操作。
	 * @param haFindHandle 文件搜索操作句柄
	 */
	public final void HAFS_FindClose(HAFS_FIND_HANDLE haFindHandle) { 
		synchronized(lock){
			JNIHAFSFindClose(haFindHandle);
			if(errno != 0)
				throw new HAFsException("HAFS_FindClose error", errno); 
		}
	}
	/**
	 * 文件复制操作,将计算机的文件复制到硬件安全设备。
	 * @param fd 设备句柄
	 * @param strSrcFileName 源文件名称，包含全路径。
	 * @param strDestFileName 目的文件名称
	 */
	public final void HAFS_CopyHostFileToHA(int fd, String strSrcFileName, String strDestFileName) { 
		 synchronized(lock){
			 JNIHAFSCopyHostFileToHA(fd, strSrcFileName, strDestFileName); 
			 if(errno != 0)
					throw new HAFsException("HAFS_CopyHostFileToHA error", errno); 
		 }
	}
	/**
	 * 文件复制操作,将硬件安全设备的文件复制到计算机。
	 * @param fd 设备句柄
	 * @param strSrcFileName 源文件名称
	 * @param strDestFileName 目的文件名称，包含全路径。
	 */
	public final void HAFS_CopyHAFileToHost(int fd, String strSrcFileName, String strDestFileName) { 
		 synchronized(lock)
		 {
			 JNIHAFSCopyHAFileToHost(fd, strSrcFileName, strDestFileName);
			 if(errno != 0)
					throw new HAFsException("HAFS_CopyHAFileToHost error", errno);
		 }
	}
	/**
	 * 文件复制操作,在硬件安全设备内复制文件。 
	 * @param fd 设备句柄
	 * @param strSrcFileName 源文件名称
	 * @param strDestFileName 目的文件名称
	 */
	public final void HAFS_CopyHAFileToHA(int fd, String strSrcFileName, String strDestFileName) { 
		 synchronized(lock){
			 JNIHAFSCopyHAFileToHA(fd, strSrcFileName, strDestFileName); 
			 if(errno != 0)
					throw new HAFsException("HAFS_CopyHAFileToHA error", errno);
		 } 
	}
	/**
	 * 文件夹复制操作,将计算机的文件夹复制到硬件安全设备。
	 * @param fd 设备句柄
	 * @param strSrcDirName 源文件夹名称，包含全路径。
	 * @param strDestDirName 目的文件夹名称
	 */
	public final void HAFS_CopyHostDirToHA(int fd, String strSrcDirName, String strDestDirName) { 
		 synchronized(lock){
			 JNIHAFSCopyHostDirToHA(fd, strSrcDirName, strDestDirName); 
			 if(errno != 0)
					throw new HAFsException("HAFS_CopyHostDirToHA error", errno);
		 }
	}
	/**
	 * 文件复制操作,将硬件安全设备的文件夹复制到计算机。
	 * @param fd 设备句柄
	 * @param strSrcDirName 源文件夹名称
	 * @param strDestDirName 目的文件夹名称，包含全路径。
	 */
	public final void HAFS_CopyHADirToHost(int fd, String strSrcDirName, String strDestDirName) {
		  synchronized(lock){
			  JNIHAFSCopyHADirToHost(fd, strSrcDirName, strDestDirName); 
			  if(errno != 0)
					throw new HAFsException("HAFS_CopyHADirToHost error", errno);
		  }
	}
	/**
	 * 文件夹复制操作,在硬件安全设备内复制文件夹。
	 * @param fd 设备句柄
	 * @param strSrcDirName 源文件夹名称
	 * @param strDestDirName 目的文件夹
	 */
	public final void HAFS_CopyHADirToHA(int fd, String strSrcDirName, String strDestDirName) { 
		  synchronized(lock){
			  JNIHAFSCopyHADirToHA(fd, strSrcDirName, strDestDirName); 
			  if(errno != 0)
					throw new HAFsException("HAFS_CopyHADirToHA error", errno);
		  }
	}
	/**
	 * 获取版本信息。
	 * @返回  版本信息 
	 */
	public final String HAFS_GetVersion() {
		 synchronized(lock){
			 String strVer = JNIHAFSGetVersion();
			 if(errno != 0)
					throw new HAFsException("HAFS_GetVersion error", errno);
			 return strVer; 
		 } 
	}
}
