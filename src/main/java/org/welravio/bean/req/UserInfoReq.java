/*
 * Request body with user identity fields that are checked by the custom validation annotations.
 */
package org.welravio.bean.req;

import org.welravio.common.validate.annotation.CustomPattern;
import org.welravio.common.validate.annotation.ParamNotNull;

public class UserInfoReq {
	/**
	 * userName, userDepartment and userIdentityNumber are each marked as required.
	 */
	@ParamNotNull
	private String userName;
	@ParamNotNull
	private String userDepartment;
	@ParamNotNull
	private String userIdentityNumber;
	/**
	 * The pattern allows extendInfo at most 51200 characters, and the message is the text for a
	 * longer value.
	 */
	@CustomPattern(regex = "^.{0,51200}$", message = "字段[extendInfo]输入的字符过长")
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

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
	}
}
