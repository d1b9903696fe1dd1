/*
 * Pairs each supported key maker's name with the path of its Windows native library under
 * /META-INF/native, both read through getMakerName and getPath.
 */
package org.welravio.constant;

import org.welravio.base.UKeyManuEnum;

/**
 *    密钥厂商(暂时只支持这两家)
 */
public enum KeyMakerEnum {
	LongMai("LongMai", "/META-INF/native/win/mtoken_gm3000.dll"), 
	/**
	 * Taking the name from UKeyManuEnum.YDX keeps the two enums in agreement.
	 */
	YingDaXin(UKeyManuEnum.YDX.getName(), "/META-INF/native/ydx/skf/WTSKFInterface.dll");

	String makerName;
	String path;

	KeyMakerEnum() {
	}

	KeyMakerEnum(String makerName, String path) {
		this.makerName = makerName;
		this.path = path;
	}

	public String getMakerName() {
		return this.makerName;
	}

	public String getPath() {
		return this.path;
	}
}
