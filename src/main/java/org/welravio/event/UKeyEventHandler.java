/*
 * Watches for key devices being inserted or removed and republishes each event to subscribers as
 * sorted-field JSON bytes. The singleton's constructor builds an EventManager with a listener list
 * for every EventType and starts a named background thread, so the first getInstance call begins
 * monitoring. That thread loads the SKF library, logs the devices already present, then blocks in
 * waitForDevEvent in a loop, adding serial number and label to insert events before notifying.
 * subscribe, unsubscribe and notifyEvent delegate to the EventManager, so for device events the
 * listeners run on the monitor thread.
 */
package org.welravio.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welravio.base.DLLLoaderV2;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.imp.DefaultSKF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UKeyEventHandler {
    Logger log = LoggerFactory.getLogger(UKeyEventHandler.class);
    Set<String> oldDeviceSet = new HashSet<>();
    private EventManager eventManager;


    /**
     * Holder idiom: the JVM initialises Instance, and so builds the handler and starts its thread,
     * only on the first getInstance call.
     */
    private static class Instance {
        private static UKeyEventHandler instance = new UKeyEventHandler();
    }

    public static UKeyEventHandler getInstance() {
        return Instance.instance;
    }

    private UKeyEventHandler() {
        log.info("UKeyEventHandler init");
        eventManager = new EventManager(EventType.values());
        startEvent();
    }

    private void startEvent() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 监听设备插拔事件并通知订阅者
                DefaultSKF defaultSKF = new DefaultSKF();
                WindowSKFApi skfApi = DLLLoaderV2.loadSKF();
                defaultSKF.setUkey(skfApi);
                BaseResult<List<String>, IBaseStatus> devListResult = defaultSKF.enumDev();
                // A failed enumeration has no list; the thread still goes on to wait for events.
                List<String> data = devListResult.getResult() ? devListResult.getData() : Collections.emptyList();
                for (String key : data) {
                    log.info("had exit ukey:{}", key);
                }

                log.info("waitForDevEvent start");
                // Loops until an event arrives with a null or empty device name, which ends
                // monitoring; a failed wait is skipped and the wait is retried.
                while (true) {
                    BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent = defaultSKF.waitForDevEvent();
                    if (waitForDevEvent.getResult()) {
                        KeyEventInfo keyEventInfo = waitForDevEvent.getData();
                        String deviceName = keyEventInfo.getDeviceName();
                        if (deviceName == null || deviceName.isEmpty()) {
                            break;
                        }
                        int eventType = keyEventInfo.getEventType();
                        // Code 1 is logged as an insert and 2 as a removal; every other code is
                        // logged as a cancel.
                        String event = eventType == 1 ? "插入" : (eventType == 2 ? "拔出" : "取消");
                        log.info("检测到设备  -> " + event);
                        // Only on insert is the device connected to read its serial number and
                        // label; a removed device cannot be queried. An inserted device that cannot
                        // be connected or read is announced by name only, as a removal is.
                        if (1 == eventType && defaultSKF.connectDev(deviceName).getResult()) {
                            BaseResult<Struct_DEVINFO, IBaseStatus> devInfo = defaultSKF.getDevInfo();
                            // Disconnects straight after the read, before its result is looked at,
                            // so the device is released even when getDevInfo failed.
                            defaultSKF.disConnectDev();
                            Struct_DEVINFO structDevinfo = devInfo.getData();
                            if (structDevinfo != null) {
                                String serialNumber = HexStringUtils.toHexString(structDevinfo.SerialNumber);
                                // The label bytes are decoded with the platform charset; trim also
                                // strips NUL padding, since it removes every character at or below
                                // a space.
                                String label = new String(structDevinfo.Label).trim();
                                keyEventInfo.setDeviceLabel(label);
                                keyEventInfo.setSerialNumber(serialNumber);
                            }
                        }
                        // Enriched and name-only events alike are published here, and a slow
                        // listener delays the next wait.
                        notifyEvent(EventType.UKEY_STATE, CusJsonUtil.toJSONByteBySortField(keyEventInfo));
                    }
                }
            }
        }, "ukey-monitor");
        thread.start();
    }

    public void subscribe(EventType eventType, CusEventListener listener) {
        eventManager.subscribe(eventType, listener);
    }

    public void notifyEvent(Enum<EventType> eventType, byte[] result) {
        eventManager.notify(eventType, result);
    }

    public void unsubscribe(EventType eventType, CusEventListener listener) {
        eventManager.unsubscribe(eventType, listener);
    }

}
