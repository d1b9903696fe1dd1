/*
 * Built-in error statuses, each registered in the shared codeMap by its error code when the enum
 * initializes.
 */
package org.welravio.common.rsp.impl;

import org.welravio.common.rsp.IBaseStatus;

public enum BaseStatusImp implements IBaseStatus {
	PARAM_ERROR("A", "PARAM_ERROR", "-1", "输入参数错误"),
	SERVER_ERROR("B", "SERVER_ERROR", "-1", "内部错误, 请联系管理员"),
	UNKNOW_ERROR("C", "UNKNOW_ERROR", "-1", "未知的错误");

	final String errorType;
	final String errorMessage;
	final String errorCode;
	final String userTip;

	static {
		// All three constants share code "-1", so each put replaces the previous one and
		// UNKNOW_ERROR remains mapped.
		for(BaseStatusImp baseStatusImp : BaseStatusImp.values()) {
			codeMap.put(baseStatusImp.getErrorCode(), baseStatusImp);
		}
	}

	/**
	 * Looks up a status by code, so getErrorInfo("-1") returns UNKNOW_ERROR. Any unregistered
	 * code, or null, gives SERVER_ERROR.
	 */
	public static IBaseStatus getErrorInfo(String errorCode) {
		IBaseStatus rspStatus = codeMap.get(errorCode);
		if(rspStatus == null) {
			return SERVER_ERROR;
		}
		return rspStatus;
	}
	
	BaseStatusImp(String errorType, String errorMessage, String errorCode, String userTip) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.userTip = userTip;
	}

	public String getErrorType() {
		return this.errorType;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getUserTip() {
		return this.userTip;
	}
}
