/*
 * Defines the SDK's status values for UKey, file and key-file failures, each carrying an error
 * type, message, code and user tip through IBaseStatus. When the enum loads, a static block fills
 * one map keyed by error code with these constants and those of BaseStatusImp. getErrorInfo then
 * turns a code string back into a status object, falling back to BaseStatusImp.SERVER_ERROR when
 * the code is not known.
 */
package org.welravio.constant;

import java.util.HashMap;
import java.util.Map;

import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

public enum SDKStatusImp implements IBaseStatus {

	// A-UKey错误信息
	UKEY_TYPE_ERROR("A1", "UKEY_TYPE_ERROR", "A1001", "UKey未标识"),
	UKEY_NOT_INITIALIZED("A1", "UKEY_NOT_INITIALIZED", "A1002", "UKey未初始化使用者"),
	UKEY_NOT_FOUND("A1", "UKEY_NOT_FOUND", "A1003", "UKey未找到"),
	UKEY_PASSWORD_ERROR("A1", "UKEY_PASSWORD_ERROR", "A1004", "UKey密码错误"),
	UKEY_CHANGE_PASSWORD_FAILED("A1", "UKEY_CHANGE_PASSWORD_FAILED", "A1005", "UKey修改密码失败"),
	UKEY_NOT_LOGGED_IN("A1", "UKEY_NOT_LOGGED_IN", "A1006", "UKey未登录"),
	UKEY_UNLOCK_ERROR("A1", "UKEY_UNLOCK_ERROR", "A1007", "UKEY解锁失败, 红Key未初始化"),
	UKEY_RIGHT_ERROR("A1", "UKEY_RIGHT_ERROR", "A1008", "UKey权限错误"),
	UKEY_HAD_CLEAN("A1", "UKEY_HAD_CLEAN", "A1009", "UKey信息已清除"),

	// FILE
	FILE_NOT_FOUND("A2", "FILE_NOT_FOUND", "A2001", "文件未找到"),
	FILE_NO_PERMISSION("A2", "FILE_NO_PERMISSION", "A2002", "无权限操作"),
	FILE_MK_NO_INIT("A2", "FILE_NO_INIT", "A2003", "未初始化密钥"),
	FILE_HAVE_EXIST("A2", "FILE_HAVE_EXIST", "A2004", "文件已存在"),
	FILE_DIR_NOT_FOUND("A2", "FILE_DIR_NOT_FOUND", "A2005", "文件夹未找到"),
	FILE_PATH_TOO_LONG("A2", "FILE_PATH_TOO_LONG", "A2006", "文件路径过长"),
	FILE_WRITE_ERROR("A2", "FILE_WRITE_ERROR", "A2007", "文件写入失败"),
	FILE_HAVE_GEN("A2", "FILE_HAVE_GEN", "A2008", "文件已创建"),
	FILE_DIR_HAVE_EXIST("A2", "FILE_DIR_HAVE_EXIST", "A2009", "文件夹已存在"),
	FILE_DIR_HAVE_GEN("A2", "FILE_DIR_HAVE_GEN", "A2010", "文件夹已创建"),


	// 密钥文件
	DECRYPTION_FAILED("A3", "DECRYPTION_FAILED", "A3001", "解密失败"),
	CERTIFICATE_CHAIN_VERIFICATION_FAILED("A3", "CERTIFICATE_CHAIN_VERIFICATION_FAILED", "A3002", "证书链验证失败"),
	SIGNATURE_VERIFICATION_FAILED("A3", "SIGNATURE_VERIFICATION_FAILED", "A3003", "验签失败"),
	KEY_CONTENT_PARSE_ERROR("A3", "KEY_CONTENT_PARSE_ERROR", "A3004", " 密钥文件解析失败"),
	KEY_UKEY_PARSE_ERROR("A3", "P7_UKEY_PARSE_ERROR", "A3005", "错误的UKey对密钥文件进行解析"),
	KEY_UKEY_SIGNER_ERROR("A3", "KEY_UKEY_SIGNER_ERROR", "A3006", "签名组件初始化失败"),
	;

	/**
	 * 全局的错误码map
	 */
	private final static Map<String, IBaseStatus> codeMap = new HashMap<>();

	static {
		// The lookup map is filled from BaseStatusImp values and then from this enum's own values,
		// so getErrorInfo resolves the codes of both.
		BaseStatusImp[] values = BaseStatusImp.values();
		// The BaseStatusImp entries go in first, so if both enums share a code, the SDKStatusImp
		// constant overwrites it and wins the lookup.
		for (BaseStatusImp value : values) {
			codeMap.put(value.getErrorCode(), value);
		}
		// An enum's static block runs after all of its constants are built, so values() here
		// already returns every SDK status.
		for (SDKStatusImp value : SDKStatusImp.values()) {
			codeMap.put(value.getErrorCode(), value);
		}
	}

	/**
	 * For example, "A1003" yields UKEY_NOT_FOUND, while an unknown code or null yields
	 * SERVER_ERROR, so callers never get null back.
	 */
	public static IBaseStatus getErrorInfo(String errorCode) {
		IBaseStatus rspStatus = codeMap.get(errorCode);
		if (rspStatus == null) {
			return BaseStatusImp.SERVER_ERROR;
		}
		return rspStatus;
	}

	/**
	 * 错误类型
	 */
	private final String errorType;

	/**
	 * 错误消息
	 */
	private final String errorMessage;

	/**
	 * 错误码
	 */
	private final String errorCode;


	/**
	 * 用户提示信息
	 */
	private final String userTip;

	/**
	 * In every constant the code is its type plus a three-digit number: type "A2" with "005" gives
	 * "A2005" (FILE_DIR_NOT_FOUND). A code that appears twice would keep only the later constant
	 * in codeMap.
	 */
	SDKStatusImp(String errorType, String errorMessage, String errorCode, String userTip) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.userTip = userTip;
	}

	@Override
	public String getErrorType() {
		return errorType;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String getUserTip() {
		return userTip;
	}

	@Override
	public String toString() {
		// The output lists all four fields in declaration order, with each one in single quotes.
		return "SDKStatusImp{"
				+ "errorType='" + errorType + '\''
				+ ", errorMessage='" + errorMessage + '\''
				+ ", errorCode='" + errorCode + '\''
				+ ", userTip='" + userTip + '\''
				+ '}';
	}
}
