/*
 * Bean describing one device insertion or removal, naming the device by name, label and serial
 * number.
 */
package org.welravio.skf.bean;

/**
 * 设备插拔事件：eventType 1 插入，2 拔出。
 */
public class KeyEventInfo {

    private String deviceName;
    /**
     * A plain int that nothing here checks, so values other than 1 and 2 are stored as given.
     */
    private int eventType;
    private String deviceLabel;
    private String serialNumber;

    public KeyEventInfo() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
