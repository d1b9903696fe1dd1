/*
 * Wraps the long value of one open file search, which is passed to HAFsApi.HAFS_FindNextFile and
 * HAFS_FindClose; it is zero until a value is given.
 */
package com.BelteRio;

/**
 * 
*<p>
*描述：定义文件搜索句柄。<br>
 */
public class HAFS_FIND_HANDLE {
	private long lFindHandle; /**对于降低HA文件操作，文件搜索操作句柄。*/
	public HAFS_FIND_HANDLE() {
		lFindHandle = 0;
	}
	
	public HAFS_FIND_HANDLE(long handle) {
		this.lFindHandle = handle;
	}
	/**初设初始化内部文件查找句柄。*/
	public void setFindHandle(long handle) {
		this.lFindHandle = handle;
	}
	/**返回内部文件查找句柄。*/
	public long getFindHandle() {
		return this.lFindHandle;
	}
}
