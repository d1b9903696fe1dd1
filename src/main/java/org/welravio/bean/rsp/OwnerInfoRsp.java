/*
 * Mutable owner details returned to callers; UserInfoRsp.setOwnerInfo fills every field from an
 * OwnerInfo.
 */
package org.welravio.bean.rsp;

public class OwnerInfoRsp {
	/**
	 * All string fields start null and are returned as stored, without defaults.
	 */
	private String userName;
	private String userDepartment;
	private String userIdentityNumber;
	private String keySerialNumber;
	/**
	 * role is a plain int, so it reads 0 until set.
	 */
	private int role;
	private String extendInfo;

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

	public void setUserIdentityNumber(String userIdentityNumber) {
		this.userIdentityNumber = userIdentityNumber;
	}

	public String getUserIdentityNumber() {
		return userIdentityNumber;
	}

	public String getKeySerialNumber() {
		return keySerialNumber;
	}

	public void setKeySerialNumber(String keySerialNumber) {
		this.keySerialNumber = keySerialNumber;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
	}
}
