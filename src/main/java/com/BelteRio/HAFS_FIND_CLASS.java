/*
 * Pairs a search handle with the first found entry, as HAFsApi.HAFS_FindFirstFile returns them;
 * the handle is then passed to HAFS_FindNextFile and HAFS_FindClose.
 */
package com.BelteRio;

/**
 * 
*<p>
*描述：用于创建第一个查找文件的句柄。<br>
 */
public final class HAFS_FIND_CLASS {
	/**initialize findHandle to null*/
	private HAFS_FIND_HANDLE findHandle;
	/**initialize findData to null*/	
	private HAFS_FIND_DATA findData; 
	public HAFS_FIND_CLASS()
	{
		// Both fields stay null until they are set, so callers of the getters must check for null.
		findHandle = null;
		findData = null;
	}
	public HAFS_FIND_CLASS(HAFS_FIND_HANDLE findHandle, HAFS_FIND_DATA findData) {
		this.findHandle = findHandle;
		this.findData = findData;
	}
	public HAFS_FIND_HANDLE getFindHandle() {
		return findHandle;
	}
	public void setFindHandle(HAFS_FIND_HANDLE findHandle) {
		this.findHandle = findHandle;
	}
	public HAFS_FIND_DATA getFindData() {
		return findData;
	}
	public void setFindData(HAFS_FIND_DATA findData) {
		this.findData = findData;
	} 
	
}
