/*
 * Response bean with the same two counts as HAFSSizeInfo; both default to 0, and nothing checks
 * that free stays within total.
 */
package org.welravio.bean.rsp;

/**
 * 设备HA存储空间：剩余与总大小（字节）。
 */
public class DeviceStorageInfoRsp {

	private long freeSize;
	private long totalSize;

	public DeviceStorageInfoRsp() {
	}

	public long getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
