/*
 * Bean holding a key type as a string.
 */
package org.welravio.bean.rsp;

public class SKFKeyInfo {

	/**
	 * 密钥类型
	 */
	private String keyType;

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
