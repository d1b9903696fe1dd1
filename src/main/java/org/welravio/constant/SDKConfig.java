/*
 * Holds the SDK settings: a default admin PIN, an unlock code and a chain cert path.
 * ConfigBinderHandler binds them from the resource at configPath on the first getInstance call,
 * and every later caller shares that one instance. setConfigPath only matters before that first
 * call, because the path is read once.
 */
package org.welravio.constant;

import org.welravio.common.config.ConfigBinderHandler;
import org.welravio.common.config.CustomConfigValue;

/**
 * 全局配置类
 */
public class SDKConfig {
	
	@CustomConfigValue
	public String MANAGE_PIN;// 默认的管理员PIN

	@CustomConfigValue
	public String UNLOCK; // 默认的解锁码

	@CustomConfigValue
	public String CHAIN; // chain cert path

	private static volatile String configPath = "/sdk-default.properties";

	public static volatile boolean initialized = Boolean.FALSE;

	/**
	 * The field is volatile so that the double-checked locking in getInstance publishes a fully
	 * built object to other threads.
	 */
	private static volatile SDKConfig instance;

	public static SDKConfig getInstance() {
		if (instance == null) {
			synchronized (SDKConfig.class) {
				if (instance == null) {
					instance = ConfigBinderHandler.bind(SDKConfig.class, configPath).getData();
					// This flag is set only after bind returns, so if binding throws, instance
					// stays null, initialized stays false, and the next call tries again.
					initialized = Boolean.TRUE;
				}
			}
		}
		return instance;
	}

	private SDKConfig() {
	}

	public String getMANAGE_PIN() {
		return MANAGE_PIN;
	}

	public void setMANAGE_PIN(String MANAGE_PIN) {
		this.MANAGE_PIN = MANAGE_PIN;
	}

	public String getUNLOCK() {
		return UNLOCK;
	}

	public void setUNLOCK(String UNLOCK) {
		this.UNLOCK = UNLOCK;
	}

	public String getCHAIN() {
		return CHAIN;
	}

	public void setCHAIN(String CHAIN) {
		this.CHAIN = CHAIN;
	}

	public static String getConfigPath() {
		return configPath;
	}

	public static void setConfigPath(String configPath) {
		SDKConfig.configPath = configPath;
	}
	
}
