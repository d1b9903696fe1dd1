/*
 * JNA binding for the device library's Windows build. Unlike the Linux binding, a device is a
 * Pointer handle obtained through PointerByReference from HAFS_ConnectDev, lengths and sizes are
 * Integer, and names and passwords are Java Strings that JNA converts to native strings. Searches
 * fill the byte-named CUS_HAFS_FIND_DATA record, and HafsFileHandler drives HAFS_OpenFile and
 * HAFS_CloseFile through this interface.
 */
package org.welravio.hafs.ydx.cli;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * This file defines Windows interfaces
 */

public interface WindowHAFsApi extends Library {
	
	// Device Manager
	int HAFS_ListDevs(Pointer ppDevNameList, IntByReference pulDevCount,
			IntByReference pulNameListLen);

	/**
	 * The Pointer written to phDev is the hDev that the later device calls take.
	 */
	int HAFS_ConnectDev(String pDevName, PointerByReference phDev);

	int HAFS_DisconnectDev(Pointer hDev);

	/**
	 * The retry count comes back in a single byte.
	 */
	int HAFS_VerifyPIN(Pointer hDev, String pPassword, ByteByReference pulRetryCount);

	int HAFS_GetTotalSize(Pointer hDev, IntByReference pulSize);
	
	int HAFS_Transmit(Pointer hDev, byte[] pSendBuf, Integer iSendBufLen,  
			byte[] pRecvBuf, IntByReference piRecvBufLen, IntByReference pulSW);

	int HAFS_GetDevSN(Pointer hDev, byte[] pbSN, Integer pulSNLen);
	
	int HAFS_ChangePIN(Pointer hDev, String pOldPassword, String pNewPassword, ByteByReference pulRetryCount);
	int HAFS_Logout(Pointer hDev);
	
	// File System
	int HAFS_Format(Pointer hDev, Integer ulFormatMode);

	int HAFS_GetFreeSize(Pointer hDev, IntByReference pulSize);

	/**
	 * The file Pointer written to phFile is what the seek, truncate, read, write, length and close
	 * calls take.
	 */
	int HAFS_OpenFile(Pointer hDev, String pFileName, Integer ulOpenMode,
			PointerByReference phFile);

	int HAFS_CloseFile(Pointer hFile);

	int HAFS_SetFilePos(Pointer hFile, Integer lOffset, Integer iPosition);

	int HAFS_Truncate(Pointer hFile, Integer ulFileSize);

	int HAFS_WriteFile(Pointer hFile, Pointer pData, Integer ulWrOffset,
			IntByReference pulWriteLen);
	
	int HAFS_ReadFile(Pointer hFile, Pointer pData, Integer ulRdOffset,
	IntByReference pulReadLen);

	int HAFS_GetFileLength(Pointer hFile, IntByReference pulFileLen);

	int HAFS_RenameFile(Pointer hDev, String pOldName, String pNewName);

	int HAFS_DeleteFile(Pointer hDev, String pFileName);
	
	int HAFS_CreateDir(Pointer hDev, String pName);
	
	int HAFS_CreateDirEx(Pointer hDev, String pName);


	int HAFS_DeleteDir(Pointer hDev, String pDirName, Integer ulMode);

	/**
	 * The search handle written to phFindHandle is what HAFS_FindNextFile and HAFS_FindClose take,
	 * and both find calls fill the same kind of record.
	 */
	int HAFS_FindFirstFile(Pointer hDev, String pFileFilter, PointerByReference phFindHandle,
			CUS_HAFS_FIND_DATA pFileData);

	int HAFS_FindNextFile(Pointer hFindHandle, CUS_HAFS_FIND_DATA pFileData);

	int HAFS_FindClose(Pointer hFindHandle);

	int HAFS_CopyHostFileToHA(Pointer hDev, String pHostFileName, String pHAFileName);

	int HAFS_CopyHAFileToHost(Pointer hDev, String pHAFileName, String pHostFileName);

	int HAFS_CopyHAFileToHA(Pointer hDev, String pSrcFileName, String pDesFileName);

	int HAFS_CopyHostDirToHA(Pointer hDev, String pHostDirName, String pHADirName);

	int HAFS_CopyHADirToHost(Pointer hDev, String pHADirName, String pHostDirName);

	int HAFS_CopyHADirToHA(Pointer hDev, String pSrcDirName, String pDesDirName);

	int HAFS_GetBlockSize(Pointer hDev, IntByReference pulBlockSize);

}
