/*
 * Plain request bean for one file to import; it checks nothing, so each field stays null until set
 * and data is kept by reference.
 */
package org.welravio.bean.req;

/**
 * 一个待导入的主机文件：相对目录（以 \ 开头）、文件名与内容。
 */
public class InputFileReq {

	private String dirPath;
	private String fileName;
	private byte[] data;

	public InputFileReq() {
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
