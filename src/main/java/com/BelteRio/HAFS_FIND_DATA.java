/*
 * Holds one entry from a file search: its attribute bits, full path and size, as returned by
 * HAFsApi.HAFS_FindNextFile or inside the result of HAFS_FindFirstFile.
 */
package com.BelteRio;

/**
 * 
*<p>
*描述：返回查找得到文件信息对象。<br>
 */
public final class HAFS_FIND_DATA { 
	private int iFileAttributes; /**文件类型。*/
	private String strFullFileName; /**文件名。*/
	private long lFileSize; /**文件大小。*/
	public HAFS_FIND_DATA() {
		iFileAttributes = 0;
		// The path stays null in a default instance until setStrFullFileName is called, so readers
		// of the name must check for null.
		strFullFileName = null;
		lFileSize = 0;
	}
	public HAFS_FIND_DATA(int iFileAttributes, String strFullFileName,
			long lFileSize) {
		this.iFileAttributes = iFileAttributes;
		this.strFullFileName = strFullFileName;
		this.lFileSize = lFileSize;
	}
	/**返回文件属性。*/
	public int getiFileAttributes() {
		return iFileAttributes;
	}
	/**设置文件属性。*/
	public void setiFileAttributes(int iFileAttributes) {
		this.iFileAttributes = iFileAttributes;
	}
	/**返回文件全路径名。*/
	public String getStrFullFileName() {
		return strFullFileName;
	}
	/**设置文件全路径名。*/
	public void setStrFullFileName(String strFullFileName) {
		this.strFullFileName = strFullFileName;
	}
	/**获取文件大小。*/
	public long getlFileSize() {
		return lFileSize;
	}
	/**设置文件大小。*/
	public void setlFileSize(long lFileSize) {
		this.lFileSize = lFileSize;
	}
	 
}
