/*
 * Plain holder of two byte counts; both default to 0, and nothing checks that freeSize stays at or
 * below totalSize.
 */
package org.welravio.hafs;

/**
 * HA 存储空间：剩余与总大小（字节）
 */
public class HAFSSizeInfo {

    private long freeSize;
    private long totalSize;

    public HAFSSizeInfo() {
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
