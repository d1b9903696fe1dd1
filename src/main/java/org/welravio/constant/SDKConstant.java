/*
 * Holds a default PIN and a path limit of 5.
 */
package org.welravio.constant;

public class SDKConstant {

	// 默认的用户和管理员登录PIN
	public static final String DEFAULT_PIN = "12345678";
	// 文件路径限制
	public static final Integer PATH_LIMIT = 5;

}
