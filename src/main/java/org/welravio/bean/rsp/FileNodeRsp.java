/*
 * One node of a file tree returned by listings and exports: directory nodes hold child nodes, and
 * file nodes hold content, signature bytes and the same writer fields as UKeyFileWriterInfoV3.
 * Nothing ties the directory flag to the fields, so a reader should test isDirectory before using
 * children or data.
 */
package org.welravio.bean.rsp;

import java.util.List;

/**
 * 文件列表/导出树的一个节点：目录带 children，文件带数据、签名与写入者信息。
 */
public class FileNodeRsp {

	private String name;
	private boolean directory;
	/**
	 * Stays null unless set; the list is kept by reference, so changes to it change the tree.
	 */
	private List<FileNodeRsp> children;
	private byte[] data;
	private byte[] dataSign;
	private int role;
	private String createTime;
	private String updateTime;
	private String userName;
	private String userDepartment;

	public FileNodeRsp() {
	}

	/**
	 * Suited to directory nodes: file-only fields stay null, role stays 0, and the given children
	 * list is kept as passed.
	 */
	public FileNodeRsp(String name, boolean directory, List<FileNodeRsp> children) {
		this.name = name;
		this.directory = directory;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public List<FileNodeRsp> getChildren() {
		return children;
	}

	public void setChildren(List<FileNodeRsp> children) {
		this.children = children;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getDataSign() {
		return dataSign;
	}

	public void setDataSign(byte[] dataSign) {
		this.dataSign = dataSign;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDepartment() {
		return userDepartment;
	}

	public void setUserDepartment(String userDepartment) {
		this.userDepartment = userDepartment;
	}
}
