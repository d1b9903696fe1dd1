/*
 * Tracks DeviceWrap objects by serial number in deviceMap, keeps a separate showMap, and records
 * the key of the active device.
 */
package org.welravio.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UKeyWrap {

    private transient String activeDevice;

    /**
     * The default ConcurrentHashMap rejects null keys, so adding a device whose serial is null
     * throws NullPointerException. volatile makes a map swapped in by setDeviceMap visible to
     * other threads.
     */
    volatile Map<String, DeviceWrap> deviceMap = new ConcurrentHashMap<>();

    volatile Map<String, DeviceWrap> showMap = new ConcurrentHashMap<>();

    public String getActiveDevice() {
        return activeDevice;
    }

    public Map<String, DeviceWrap> getDeviceMap() {
        return deviceMap;
    }

    public void setActiveDevice(String activeDevice) {
        this.activeDevice = activeDevice;
    }

    public void setDeviceMap(Map<String, DeviceWrap> deviceMap) {
        this.deviceMap = deviceMap;
    }

    public void addDevice(DeviceWrap deviceWrap) {
        // A device with the same serial replaces the earlier entry.
        deviceMap.put(deviceWrap.getSerialNumber(), deviceWrap);
    }

    public Map<String, DeviceWrap> getShowMap() {
        return showMap;
    }

    public void setShowMap(Map<String, DeviceWrap> showMap) {
        this.showMap = showMap;
    }
}
