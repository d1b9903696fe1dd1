/*
 * Wraps the one long handle value that HAFsApi.HAFS_OpenFile returns and that its close, seek,
 * truncate, read, write and length calls take back.
 */
package com.BelteRio;

/**
 * 
*<p>
*描述：定义文件操作时文件句柄。<br>
 */
public final class HAFS_FILE_HANDLE {
	private long lHAHandle; /**对于降低HA文件操作，HA内部文件操作句柄。*/ 
	public HAFS_FILE_HANDLE() {
		lHAHandle = 0; 
	}
	public HAFS_FILE_HANDLE(long lHandle) {
		lHAHandle = lHandle; 
	}
	/**初始化内部文件操作句柄。*/
	public void setHAHandle(long lHandle) {
		lHAHandle = lHandle; 
	}
	/**返回内部文件操作句柄。*/
	public long getHAHandle() {
		return lHAHandle; 
	}
}
