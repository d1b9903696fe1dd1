/*
 * Device-level SKF calls: waiting for device events, enumerating and connecting devices, and
 * reading or changing a connected device's state, label, info and lock. Most methods go through
 * invokeMethod with a raw handle, but waitForDevEvent calls the API directly. enumDev uses the
 * same two-step size query and fill as the other enumerations. Its failures are not logged,
 * because SKF_EnumDev is in the skip list.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKFDevHandler extends BaseSKFHandler {

    static Logger log = LoggerFactory.getLogger(SKFDevHandler.class);

    /**
     * 等待设备插拔事件
     *
     * @param ukey
     * @return 设备名称及事件类型
     */
    public static BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent(WindowSKFApi ukey) {
        KeyEventInfo keyEventInfo = new KeyEventInfo();
        // Passed as the capacity of the 1024-byte deviceName buffer; after the call, its value
        // gives how many bytes to read.
        IntByReference len = new IntByReference(1024);
        IntByReference eventType = new IntByReference();
        Memory deviceName = new Memory(1024);

        // Called directly rather than through invokeMethod, so it is not counted or logged, and
        // any nonzero code is reported as USBKEY_NOT_EXIST.
        int ret = ukey.SKF_WaitForDevEvent(deviceName, len, eventType);
        if (ret == 0) {
            // Decodes with the platform default charset, not CHARSET, and keeps any 0 bytes that
            // fall within len.
            keyEventInfo.setDeviceName(new String(deviceName.getByteArray(0, len.getValue())));
            // Reads the same int that eventType.getValue() would return.
            keyEventInfo.setEventType(eventType.getPointer().getInt(0));

            free(len);
            free(eventType);
            return BaseResult.okData(keyEventInfo);
        } else {
            free(len);
            free(eventType);
            return BaseResult.error(SKFStatus.USBKEY_NOT_EXIST);
        }
    }

    /**
     * 取消等待设备插拔事件
     *
     * @param ukey
     * @return
     */
    public static BaseResult cancelWaitForDevEvent(WindowSKFApi ukey) {
        return invokeMethod(ukey, "SKF_CancelWaitForDevEvent", null, null);
    }

    /**
     * 枚举当前设备
     *
     * @param ukey
     * @return
     */
    public static BaseResult<List<String>, IBaseStatus> enumDev(WindowSKFApi ukey) {

        IntByReference lbr = new IntByReference();
        // The first argument is a boxed Boolean true, matched through Boolean.class; the null
        // buffer asks for the size only.
        Object[] args = {true, null, lbr};
        Class<?>[] argsClasses = {Boolean.class, Pointer.class, IntByReference.class};
        BaseResult skf_enumDev = invokeMethod(ukey, "SKF_EnumDev", args, argsClasses);
        if (!skf_enumDev.getResult()) {
            return BaseResult.error(skf_enumDev.getStatus());
        }
        int lv = lbr.getPointer().getInt(0);
        // A size of 0 means no device is present, and it stops before a zero-size buffer is
        // allocated.
        if (lv == 0) {
            return BaseResult.error(SKFStatus.USBKEY_NOT_EXIST);
        }
        Memory memory = new Memory(lbr.getValue());
        List<String> list;
        try {
            Object[] args2 = {true, memory, lbr};
            BaseResult<Integer, IBaseStatus> skf_enumDev2 = invokeMethod(ukey, "SKF_EnumDev", args2, argsClasses);
            if (!skf_enumDev2.getResult()) {
                return BaseResult.error(skf_enumDev2.getStatus());
            }
            byte[] bbr = memory.getByteArray(0, lbr.getValue());
            list = parseEnumStr(bbr);
            // Returning inside try still runs the finally, which zeroes the buffer after the names
            // were copied out.
            return BaseResult.okData(list);
        } finally {
            memory.clear();
        }

    }


    /**
     * 连接设备
     *
     * @param ukey
     * @param strDev 使用枚举出来的设备
     * @param pHdev  回参设备句柄
     * @return
     */
    public static BaseResult connectDev(WindowSKFApi ukey, String strDev, PointerByReference pHdev) {

        Object[] args = {strDev, pHdev};
        Class<?>[] argsClasses = {String.class, PointerByReference.class};
        return invokeMethod(ukey, "SKF_ConnectDev", args, argsClasses);
    }

    /**
     * 断开连接设备
     *
     * @param ukey
     * @param pHdev 设备句柄
     * @return
     */
    public static BaseResult disConnectDev(WindowSKFApi ukey, PointerByReference pHdev) {
        // Reads the holder directly, so a null pHdev throws NullPointerException to the caller
        // instead of returning an error result; setLabel, lockDev and unlockDev do the same.
        Pointer pointer = pHdev.getValue();
        Object[] args = {pointer};
        Class<?>[] argsClasses = {Pointer.class};
        return invokeMethod(ukey, "SKF_DisConnectDev", args, argsClasses);
    }

    /**
     * 获取设备状态
     *
     * @param ukey
     * @param deviceName 设备名称
     * @return
     */
    public static BaseResult<Long, IBaseStatus> getDevState(WindowSKFApi ukey, String deviceName) {
        IntByReference intByReference = new IntByReference();
        Object[] args = {deviceName, intByReference};
        // Types are inferred, so a null deviceName becomes Object and the lookup ends in
        // SERVER_ERROR.
        BaseResult<Integer, IBaseStatus> skfGetDevState = invokeMethod(ukey, "SKF_GetDevState", args, null);
        if (!skfGetDevState.getResult()) {
            return BaseResult.error(skfGetDevState.getStatus());
        }
        long value = intByReference.getValue();

        free(intByReference);
        return BaseResult.okData(value);
    }

    public static BaseResult<Boolean, IBaseStatus> setLabel(WindowSKFApi ukey, PointerByReference pHdev, String labelName) {
        Pointer pointer = pHdev.getValue();
        Object[] args = {pointer, labelName};
        BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_SetLabel", args, null);
        if (result.getResult()) {
            // Success carries no data, only the ok status.
            return BaseResult.ok();
        } else {
            return BaseResult.error(result.getStatus());
        }
    }

    public static BaseResult<Struct_DEVINFO, IBaseStatus> getDevInfo(WindowSKFApi ukey, PointerByReference p_hdev) {
        Struct_DEVINFO devInfo = new Struct_DEVINFO();
        Pointer pointer = getPointer(p_hdev);

        Object[] args = {pointer, devInfo};
        // devInfo is filled in by the native call, and the handler returns that same object.
        BaseResult<Integer, IBaseStatus> result = invokeMethod(ukey, "SKF_GetDevInfo", args, null);
        if (result.getResult()) {
            return BaseResult.okData(devInfo);
        } else {
            return BaseResult.error(result.getStatus());
        }
    }

    public static BaseResult lockDev(WindowSKFApi ukey, PointerByReference pHdev, Integer timeOut) {
        Pointer value = pHdev.getValue();
        // A null timeOut becomes Object under inferred types, so the lookup fails.
        Object[] args = {value, timeOut};

        return invokeMethod(ukey, "SKF_LockDev", args, null);
    }

    public static BaseResult unlockDev(WindowSKFApi ukey, PointerByReference pHdev) {
        Pointer value = pHdev.getValue();
        Object[] args = {value};

        return invokeMethod(ukey, "SKF_UnlockDev", args, null);
    }

}
