/*
 * Read-only device description: values are set only through the six-argument constructor, and the
 * no-argument one leaves role and manufacturerId at 0 and the strings null.
 */
package org.welravio.bean.rsp;

public class DeviceInfoRsp {
	/**
	 * 设备类型
	 */
	private int role;

	/**
	 * 对应列表厂商信息
	 */
	private int manufacturerId;

	/**
	 * 对应列表设备名称
	 */
	private String deviceName;

	/**
	 * 设备识别标识
	 */
	private String label;

	private String userId;

	private String userName;

	public int getRole() {
		return role;
	}

	public int getManufacturerId() {
		return manufacturerId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getLabel() {
		return label;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public DeviceInfoRsp() {
	}

	/**
	 * Arguments are stored as given, in the order of the fields.
	 */
	public DeviceInfoRsp(int role, int manufacturerId, String deviceName, String label, String userId,
						 String userName) {
		this.role = role;
		this.manufacturerId = manufacturerId;
		this.deviceName = deviceName;
		this.label = label;
		this.userId = userId;
		this.userName = userName;
	}
}
