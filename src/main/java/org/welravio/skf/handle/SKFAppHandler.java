/*
 * Application-level SKF calls: each method turns handle holders into raw pointers with getPointer,
 * builds an argument array and calls invokeMethod. createApplication returns the new handle in a
 * fresh PointerByReference, while openApp fills the one the caller passes. enumApplication first
 * asks for the size of the name list, then fills a buffer of that size and splits it.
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
import org.welravio.skf.cli.WindowSKFApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKFAppHandler extends BaseSKFHandler {

    static Logger log = LoggerFactory.getLogger(SKFAppHandler.class);


    /**
     * 创建应用
     *
     * @param ukey
     * @param p_hdev         设备句柄
     * @param appName        应用名称
     * @param adminPin       管理员pin
     * @param retryCount     重试次数
     * @param userPin        用户pin
     * @param dwCreateFileRights 权限
     * @return 应用句柄
     */
    public static BaseResult<PointerByReference, IBaseStatus>  createApplication(WindowSKFApi ukey, PointerByReference p_hdev, String appName, String adminPin,
                                                   long retryCount, String userPin,
                                                   long dwCreateFileRights) {
        PointerByReference pbr_happ = new PointerByReference();
        // toIntExact throws ArithmeticException for values outside int range; this happens before
        // invokeMethod, so it reaches the caller instead of becoming an error result.
        Integer retry = Math.toIntExact(retryCount);
        Integer fileRights = Math.toIntExact(dwCreateFileRights);

        // retry is passed twice, for both retry-count slots. Types are inferred, so a null device
        // pointer or string becomes Object and the lookup fails with SERVER_ERROR.
        Object[] args = {getPointer(p_hdev), appName, adminPin, retry, userPin, retry, fileRights,
                pbr_happ};
        BaseResult<Integer, IBaseStatus> skfCreateApplication = invokeMethod(ukey, "SKF_CreateApplication", args, null);
        if (!skfCreateApplication.getResult()) {
            return BaseResult.error(skfCreateApplication.getStatus());
        }
        return BaseResult.okData(pbr_happ);
    }

    /**
     * 枚举应用
     *
     * @param ukey
     * @param p_hdev 设备句柄
     * @return 应用名称列表
     */
    public static BaseResult<List<String>, IBaseStatus> enumApplication(WindowSKFApi ukey, PointerByReference p_hdev) {
        Pointer pointer = getPointer(p_hdev);
        IntByReference lbr_pulSize = new IntByReference();
        // The null buffer makes the first call report only the needed size in lbr_pulSize; the
        // explicit types let that null match as a Pointer.
        Object[] args = {pointer, null, lbr_pulSize};

        Class<?>[] argsClasses = {Pointer.class, Pointer.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> skfEnumApplication = invokeMethod(ukey, "SKF_EnumApplication", args, argsClasses);
        if (!skfEnumApplication.getResult()) {
            return BaseResult.error(skfEnumApplication.getStatus());
        }
        int appNameLen = lbr_pulSize.getValue();
        // A size of 0 is reported as no application, and it also stops before a zero-size Memory
        // would be allocated.
        if (appNameLen == 0) {
            return BaseResult.error(SKFStatus.SAR_APPLICATION_NOT_EXISTS);
        }
        Memory memory = new Memory(appNameLen);
        List<String> appNames = null;
        try {
            args = new Object[]{pointer, memory, lbr_pulSize};

            BaseResult<Integer, IBaseStatus> skfEnumApplication2 = invokeMethod(ukey, "SKF_EnumApplication", args, argsClasses);
            if (!skfEnumApplication2.getResult()) {
                return BaseResult.error(skfEnumApplication2.getStatus());
            }
            // Reads as many bytes as the second call left in lbr_pulSize.
            byte[] byteArray = memory.getByteArray(0, lbr_pulSize.getValue());
            appNames = parseEnumStr(byteArray);

        } finally {
            // clear writes zeros over the buffer; the decoded names are already copied out.
            memory.clear();
        }
        return BaseResult.okData(appNames);
    }

    /**
     * 删除应用
     *
     * @param ukey
     * @param p_hdev  设备句柄
     * @param appName 应用名称
     * @return
     */
    public static BaseResult deleteApplication(WindowSKFApi ukey, PointerByReference p_hdev, String appName) {
        Object[] args = {getPointer(p_hdev), appName};

        return invokeMethod(ukey, "SKF_DeleteApplication", args, null);
    }

    /**
     * 打开应用
     *
     * @param ukey
     * @param pHdev   设备句柄
     * @param appName 应用名称
     * @param pHapp   回参应用句柄
     * @return
     */
    public static BaseResult openApp(WindowSKFApi ukey, PointerByReference pHdev, String appName, PointerByReference pHapp) {
        Object[] args = {getPointer(pHdev), appName, pHapp};
        Class<?>[] argsClasses = {Pointer.class, String.class, PointerByReference.class};

        return invokeMethod(ukey, "SKF_OpenApplication", args, argsClasses);
    }

    /**
     * 关闭应用
     *
     * @param ukey
     * @param pHapp 应用句柄
     * @return
     */
    public static BaseResult closeApp(WindowSKFApi ukey, PointerByReference pHapp) {

        Pointer pointer = getPointer(pHapp);
        Object[] args = {pointer};

        // Types are inferred, so a null pointer from an empty holder becomes Object and the lookup
        // fails.
        return invokeMethod(ukey, "SKF_CloseApplication", args, null);
    }
}
