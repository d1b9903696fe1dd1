/*
 * JNA binding for the device library's Linux build, each method mapped to the native function of
 * the same name and returning an int or long result. A device is named by an int handle, written
 * through IntByReference by HAFS_ConnectDev and passed as Integer to later calls, while open files
 * and searches use Pointer handles. Input lengths and modes are passed as Long, host paths as Java
 * Strings, and every device-side name as a char array or a native Pointer buffer.
 */
package org.welravio.hafs.ydx.cli;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface LinuxHAFsApi extends Library {
    int HAFS_SetEnv(Pointer env);

    int HAFS_SetPackageName(String szPkgName);

    int HAFS_ListDevs(Pointer ppDevNameList, LongByReference pulDevCount, LongByReference pulNameListLen);

    int HAFS_ConnectDev(String pDevName, IntByReference phDev);

    int HAFS_DisconnectDev(Integer hDev);

    int HAFS_GetFirmwareVer(Integer hDev, byte[] pbFirmwareVer, IntByReference pulLen);

    int HAFS_GetFlashID(Integer hDev, byte[] pbFlashID, IntByReference pulLen);

    int HAFS_Transmit(Integer hDev, byte[] pSendBuf, Long ulSendBufLen, byte[] pRecvBuf, IntByReference piRecvBufLen, IntByReference pulSW);

    int HAFS_TransmitEx(Integer hDev, byte[] pSendBuf, Long ulSendBufLen, byte[] pRecvBuf, IntByReference piRecvBufLen);

    int HAFS_GetDevSN(Integer hDev, byte[] pbSN, Long ulSNLen);

    int HAFS_VerifyPIN(Integer hDev, Pointer pPassword, ByteByReference pulRetryCount);

    int HAFS_ChangePIN(Integer hDev, char[] pOldPassword, char[] pNewPassword, ByteByReference pulRetryCount);

    int HAFS_Logout(Integer hDev);

    int HAFS_Format(Integer hDev, Long ulFormatMode);

    int HAFS_FormatEx(Integer hDev, Long ulFormatMode, Long ulAlgId, byte[] pbKey, Long ulKeyLen);

    int HAFS_GetTotalSize(Integer hDev, LongByReference pulSize);

    int HAFS_GetFreeSize(Integer hDev, LongByReference pulSize);

    /**
     * LinuxHafsFileHandler passes a null-terminated buffer of 2-byte code units built by
     * strToMemory here; the file handle comes back as a Pointer in phFile and is what the seek,
     * truncate, read, write, length and close calls take.
     */
    int HAFS_OpenFile(Integer hDev, Pointer pFileName, Long ulOpenMode, PointerByReference phFile);

    int HAFS_CloseFile(Pointer hFile);

    int HAFS_SetFilePos(Pointer hFile, Long lOffset, Integer iPosition);

    int HAFS_SetFilePosEx(Pointer hFile, Integer iPosition);

    int HAFS_Truncate(Pointer hFile, Long ulFileSize);

    int HAFS_WriteFile(Pointer hFile, byte[] pData, Long ulDataLen, IntByReference pulWriteLen);

    /**
     * HAFS_WriteFile and HAFS_ReadFile each have two overloads bound to the same native symbol:
     * one passes a Java byte array with an int count, the other a native Pointer with a long
     * count, and the Java argument types decide which one is called.
     */
    long HAFS_WriteFile(Pointer hFile, Pointer pData, Long ulDataLen, LongByReference pulWriteLen);

    int HAFS_ReadFile(Pointer hFile, byte[] pData, Long ulDataLen, IntByReference pulReadLen);

    long HAFS_ReadFile(Pointer hFile, Pointer pData, Long ulDataLen, LongByReference pulReadLen);

    int HAFS_ReadFileEx(Pointer hFile, byte[] pData, Long ulDataLen, IntByReference pulReadLen);

    int HAFS_GetFileLength(Pointer hFile, IntByReference pulFileLen);

    long HAFS_RenameFile(Integer hDev, Pointer pOldName, Pointer pNewName);

    /**
     * char[] names go over as Java char arrays; LinuxHafsFileHandler.toCharArray builds the
     * null-terminated form.
     */
    int HAFS_DeleteFile(Integer hDev, char[] pFileName);

    long HAFS_CreateDir(Integer hDev, Pointer pName);

    int HAFS_CreateDirEx(Integer hDev, char[] pName);

    int HAFS_DeleteDir(Integer hDev, char[] pDirName, Long ulMode);

    /**
     * Both overloads take the 2-byte-name record that HAFS_FindFirstFile fills here; this one
     * returns the result as an int.
     */
    int HAFS_FindNextFile(Pointer hFindHandle, Linux_HAFS_FIND_DATA.ByReference pFileData);

    /**
     * The handle written to phFindHandle is the Pointer that HAFS_FindNextFile and HAFS_FindClose
     * take.
     */
    int HAFS_FindFirstFile(Integer hDev, Pointer pFileFilter, PointerByReference phFindHandle, Linux_HAFS_FIND_DATA pFileData);

    long HAFS_FindNextFile(Pointer hFindHandle, Linux_HAFS_FIND_DATA pFileData);

    int HAFS_FindClose(Pointer hFindHandle);

    int HAFS_CopyHostFileToHA(Integer hDev, String pHostFileName, char[] pHAFileName);

    int HAFS_CopyHAFileToHost(Integer hDev, char[] pHAFileName, String pHostFileName);

    int HAFS_CopyHAFileToHA(Integer hDev, char[] pSrcFileName, char[] pDesFileName);

    int HAFS_CopyHostDirToHA(Integer hDev, String pHostDirName, Pointer pHADirName);

    int HAFS_CopyHADirToHost(Integer hDev, char[] pHADirName, String pHostDirName);

    int HAFS_CopyHADirToHA(Integer hDev, char[] pSrcDirName, char[] pDesDirName);

    int HAFS_GetBlockSize(Integer hDev, IntByReference pulBlockSize);

    /**
     * Like HAFS_ListDevs and HAFS_ConnectDev, takes no device handle.
     */
    int HAFS_GetVersion(byte[] pbVersion, IntByReference pulLen);
}
