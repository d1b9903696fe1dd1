/*
 * Holds the PIN status figures for one PIN: the maximum and remaining retry counts as boxed Long
 * values that stay null until set, and two flags, default-PIN and verify result, that start false.
 * Its accessors only get and set the fields, with no checks.
 */
package org.welravio.skf.bean;

public class PinInfo {
	
	/**
	 * long count 
	 * 最大重试次数
	 */
	private Long pulMaxRetryCount;
	
	/**
	 * long count 
	 * 当前剩余次数
	 */
	private Long pulRemainRetryCount;
	
	/** 
	 * boolean
	 * 是否为默认口令
	 */
	private boolean  pbDefaultPin; 
	
	/**
	 * boolean 
	 * 验证是否通过
	 */
	private boolean verify;

	public Long getPulMaxRetryCount() {
		return pulMaxRetryCount;
	}

	public void setPulMaxRetryCount(Long pulMaxRetryCount) {
		this.pulMaxRetryCount = pulMaxRetryCount;
	}

	public Long getPulRemainRetryCount() {
		return pulRemainRetryCount;
	}

	public void setPulRemainRetryCount(Long pulRemainRetryCount) {
		this.pulRemainRetryCount = pulRemainRetryCount;
	}

	public boolean isPbDefaultPin() {
		return pbDefaultPin;
	}

	public void setPbDefaultPin(boolean pbDefaultPin) {
		this.pbDefaultPin = pbDefaultPin;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}
	
	
}
