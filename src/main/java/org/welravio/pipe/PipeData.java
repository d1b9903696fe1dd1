/*
 * Carries the state handed from one pipeline handler to the next: the file node being worked on,
 * the device to read or write, the file type, the requested permission and the active crypto bean.
 * The handlers shown read from it, write results back into the node, and return the same object
 * wrapped in an ok result so that the next stage receives it.
 */
package org.welravio.pipe;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.constant.UKeyPermission;

public class PipeData {
    private String deviceName;
    private String fileType;
    private UKeyPermission permission;
    private FileNodeV2 node;
    /**
     * The device that storage calls are issued against: existence checks, writes, deletes and the
     * HA file system's MAC cache and directory removal.
     */
    private DeviceWrap fileDevice;
    private DeviceWrap activeDevice;
    /**
     * Read by CreateDirHandler when it derives the encrypted directory path, and by
     * DecryptedHandler as the parameter for decryption.
     */
    private CryptedHandleBean activeCryptedBean;


    public FileNodeV2 getNode() {
        return node;
    }

    public void setNode(FileNodeV2 node) {
        this.node = node;
    }


    public DeviceWrap getFileDevice() {
        return fileDevice;
    }

    public void setFileDevice(DeviceWrap fileDevice) {
        this.fileDevice = fileDevice;
    }

    public DeviceWrap getActiveDevice() {
        return activeDevice;
    }

    public void setActiveDevice(DeviceWrap activeDevice) {
        this.activeDevice = activeDevice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public UKeyPermission getPermission() {
        return permission;
    }

    public void setPermission(UKeyPermission permission) {
        this.permission = permission;
    }

    public CryptedHandleBean getActiveCryptedBean() {
        return activeCryptedBean;
    }

    public void setActiveCryptedBean(CryptedHandleBean activeCryptedBean) {
        this.activeCryptedBean = activeCryptedBean;
    }
}
