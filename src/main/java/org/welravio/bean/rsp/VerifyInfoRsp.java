/*
 * Result bean of a signature check, carrying the verdict and the writer fields read from the
 * signature.
 */
package org.welravio.bean.rsp;

/**
 * 验签结果：verify 与签名中的写入者信息。
 */
public class VerifyInfoRsp {

	/**
	 * Defaults to false, so a result whose verdict was never set reads as a failed check.
	 */
	private boolean verify;
	/**
	 * Defaults to 0 until set; the string writer fields default to null.
	 */
	private int role;
	private String createTime;
	private String updateTime;
	private String userName;
	private String userDepartment;

	public VerifyInfoRsp() {
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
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
