/*
 * Mutable holder for one device's serial number, label, device name, key type and maker. Each
 * setter stores its argument as given and each getter returns it, with no checks. The no-argument
 * constructor leaves every field null until it is set.
 */
package org.welravio.init.bean;

public class DeviceInfo {

    /**
     * 序列号
     */
    private String serialNumber;
    /**
     * 名称
     */
    private String label;

    /**
     * 设备名称
     */
    private String deviceName;
    /**
     * 证书类型。RSA/SM2
     */
    private String keyType;
    /**
     * 制造商
     */
    private String keyMaker;

    /**
     * getDeviceInfoList in InitSKFInterface returns a list of these objects.
     */
    public DeviceInfo() {
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyMaker(String keyMaker) {
        this.keyMaker = keyMaker;
    }

    public String getKeyMaker() {
        return keyMaker;
    }
}
