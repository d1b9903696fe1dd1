/*
 * Response bundling encryption and signing certificate text, a device role and a copied view of
 * the owner's details.
 */
package org.welravio.bean.rsp;

import org.welravio.init.bean.OwnerInfo;

public class UserInfoRsp {

	/**
	 * 加密证书内容
	 */
	private String encryptCert;

	/**
	 * 签名证书内容
	 */
	private String signCert;

	/**
	 * 用户信息
	 */
	private OwnerInfoRsp ownerInfo;

	/**
	 * 设备类型
	 */
	private int role;

	public String getEncryptCert() {
		return encryptCert;
	}

	public void setEncryptCert(String encryptCert) {
		this.encryptCert = encryptCert;
	}

	public String getSignCert() {
		return signCert;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public OwnerInfoRsp getOwnerInfo() {
		return ownerInfo;
	}

	/**
	 * Takes an OwnerInfo but stores a new OwnerInfoRsp with its six fields copied, so getOwnerInfo
	 * returns a different object than the one passed in. A null argument throws
	 * NullPointerException at the first getter call.
	 */
	public void setOwnerInfo(OwnerInfo ownerInfo) {
		OwnerInfoRsp ownerInfoRsp = new OwnerInfoRsp();
		ownerInfoRsp.setUserName(ownerInfo.getUserName());
		ownerInfoRsp.setUserDepartment(ownerInfo.getUserDepartment());
		ownerInfoRsp.setUserIdentityNumber(ownerInfo.getUserIdentityNumber());
		ownerInfoRsp.setKeySerialNumber(ownerInfo.getKeySerialNumber());
		ownerInfoRsp.setRole(ownerInfo.getRole());
		ownerInfoRsp.setExtendInfo(ownerInfo.getExtendInfo());
		this.ownerInfo = ownerInfoRsp;
	}
}
