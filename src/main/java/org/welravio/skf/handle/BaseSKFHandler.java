/*
 * Shared base for the SKF handlers: invokeMethod finds a named method on the API object by
 * reflection, calls it, and turns its integer return into a BaseResult, where 0 is success and any
 * other code is mapped to an SKFStatus. Calls are counted per method name in a static map. When a
 * call fails, PIN strings are masked in the logged arguments, and methods in SKIP_LOG_METHOD are
 * not logged. Helpers read handles out of PointerByReference holders, zero by-reference values
 * after use, close handles and split the NUL-separated name lists returned by enumeration calls.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.cli.WindowSKFApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseSKFHandler {

    static final Logger log = LoggerFactory.getLogger(BaseSKFHandler.class);

    public static Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Failures of these methods return their error status without an error log line; exceptions
     * thrown by them are still logged.
     */
    private static List<String> SKIP_LOG_METHOD = new ArrayList<>();
    /**
     * These methods take PINs as String arguments, so their String values are masked when a
     * failure logs the parameters.
     */
    private static List<String> PIN_METHOD = new ArrayList<>();
    /**
     * 调用一次加1，计算调用方法使用次数
     */
    private static HashMap<String, Integer> callTimes = new LinkedHashMap<String, Integer>();

    static {
        SKIP_LOG_METHOD.add("SKF_EnumDev");
        SKIP_LOG_METHOD.add("SKF_GetFileInfo");
        PIN_METHOD.add("SKF_CreateApplication");
        PIN_METHOD.add("SKF_VerifyPIN");
        PIN_METHOD.add("SKF_ChangePIN");
        PIN_METHOD.add("SKF_UnblockPIN");
    }

    /**
     * Returns ok data 0 on success. A nonzero code becomes an error whose status is looked up from
     * its uppercase hex form and whose msg is the decimal code; for example, ret 255 gives lookup
     * key "FF" and msg "255". Any exception, including a missing method, a non-Integer return or a
     * failure inside the call, gives SERVER_ERROR.
     */
    public static BaseResult<Integer, IBaseStatus> invokeMethod(Object instance, String methodName,
                                                                Object[] args, Class<?>[] parameterTypes) {
        Method method = null;
        //如果未定义入参列表,使用参数列表生成,如果参数列表也为空,为无入参方法
        if(parameterTypes == null){
            // Types are inferred from the runtime classes of args (Object for a null element), and
            // boxed types such as Integer must match the declared parameter types exactly.
            // Pass parameterTypes explicitly when an argument may be null.
            parameterTypes = (args == null ? new Class<?>[]{} : Stream.of(args).map(arg -> arg == null ? Object.class : arg.getClass()).toArray(Class[]::new));
        }
        try {
            // getMethod finds only public methods whose declared parameter types equal
            // parameterTypes exactly; a mismatch throws NoSuchMethodException and lands in the
            // catch.
            method = instance.getClass().getMethod(methodName, parameterTypes);
            log.debug("============SKFTool {} ...==================", methodName);
            Integer ret = (Integer) method.invoke(instance, args);
            // Counted only after the call returns, so calls that throw are never counted.
            addCall(methodName);
            if (ret != 0) {
                // Negative codes print in their 32-bit two's-complement form, e.g. -1 gives
                // "FFFFFFFF".
                String retHex = Integer.toHexString(ret).toUpperCase();
                IBaseStatus skfStatus = SKFStatus.getErrorInfo(retHex);
                if(!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("Method:{}  failed. ret:{}, errorInfo: {}", methodName, ret, skfStatus);
                    // For PIN_METHOD calls every String argument is logged as asterisks, not only
                    // the PINs.
                    for (int i = 0; args != null && i < args.length; i++) {
                        log.error("Param type:{},  value:{} ", parameterTypes[i],
                                PIN_METHOD.contains(methodName) && args[i] instanceof String ? "******" : args[i]);
                    }
                }
                BaseResult<Integer, IBaseStatus> error = BaseResult.error(skfStatus);
                error.setMsg(String.valueOf(ret));
                return error;
            } else {
                log.debug("Method " + methodName + " executed successfully. Result: " + ret);
                return BaseResult.okData(ret);
            }
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            for (int i = 0; args != null && i < args.length; i++) {
                log.error("Param type:{},  value:{} ", parameterTypes[i],
                        PIN_METHOD.contains(methodName) && args[i] instanceof String ? "******" : args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            log.debug("============SKFTool {} end.==================\r\n", methodName);
        }
    }

    /**
     * callTimes is static and unsynchronised, shared by every caller; the LinkedHashMap keeps
     * names in the order of their first count.
     */
    private static void addCall(String methodName) {
        Integer i = callTimes.get(methodName);
        if (i == null)
            callTimes.put(methodName, 1);
        else
            callTimes.put(methodName, i = i + 1);
    }

    public static void clearCallTimes() {
        callTimes.clear();
    }

    /**
     * Returns the live map itself, so clearCallTimes or later calls change what the caller holds.
     */
    public static HashMap<String, Integer> getCallTimes() {
        return callTimes;
    }

    /**
     * 重置指针
     *
     * @param byReference
     */
    public static void free(ByReference byReference) {
        if (null != byReference) {
            String freeRef = byReference.toString();
            log.debug("free reset {} ...", freeRef);
            // Writes 0 into the value held by the reference object, so a later read gives a null
            // handle or a zero count; it releases no native resource.
            byReference.getPointer().clear(((Memory) byReference.getPointer()).size());
            log.debug("free reset end {}", freeRef);
        }
    }

    /**
     * 获取指针PointerByReference 指向的地址
     *
     * @param pointerByReference
     * @return
     */
    public static synchronized Pointer getPointer(PointerByReference pointerByReference) {
        // A null holder gives a null pointer; where the caller lets types be inferred, that
        // argument's type becomes Object.
        if (null != pointerByReference)
            return pointerByReference.getValue();
        return null;
    }

    public static void clearSecureState(WindowSKFApi ukey, PointerByReference p_happ) {

        Object[] args = {getPointer(p_happ)};
        Class<?>[] argsClasses = {Pointer.class};
        // The result is discarded, so a failure shows only in the log.
        invokeMethod(ukey, "SKF_ClearSecureState", args, argsClasses);
    }

    /**
     * Walks the buffer, cutting a name at each 0 byte and decoding it as UTF-8; an empty name,
     * meaning two 0 bytes in a row or a leading 0, ends the list. For the bytes a b 0 c 0 0 the
     * result is [ab, c]; bytes after the last 0 are dropped.
     */
    protected static List<String> parseEnumStr(byte[] data) {
        List<String> nameList = new ArrayList<>();

        int lastSaveIndex = 0;
        for (int i = 0; i < data.length; i++) {
            //字符串总是以0结尾
            if (data[i] == 0) {
                int len = i - lastSaveIndex;
                if (len == 0) {
                    return nameList;
                }
                byte[] nameBytes = new byte[len];

                System.arraycopy(data, lastSaveIndex, nameBytes, 0, len);
                nameList.add(new String(nameBytes, StandardCharsets.UTF_8));
                lastSaveIndex = i + 1;
            }
        }
        return nameList;
    }


    public static BaseResult closeHandle(WindowSKFApi ukey, Pointer handle) {
        Object[] args = {handle};
        Class<?>[] argsClasses = {Pointer.class};
        BaseResult<Integer, IBaseStatus> skfCloseHandle = invokeMethod(ukey, "SKF_CloseHandle", args, argsClasses);
        // The handle is zeroed even when the close fails, so it cannot be reused afterwards; a
        // null handle throws here.
        Pointer.nativeValue(handle, 0);
        return skfCloseHandle;
    }

    /**
     * 封装结果
     * @param ret
     * @return
     */
    public static BaseResult wrapResult(int ret){
        // Maps the code as invokeMethod does but without logging or counting; e.g. 255 gives an
        // error for key "FF" with msg "255".
        if (ret != 0) {
                String retHex = Integer.toHexString(ret).toUpperCase();
                IBaseStatus skfStatus = SKFStatus.getErrorInfo(retHex);
                BaseResult<Integer, IBaseStatus> error = BaseResult.error(skfStatus);
                error.setMsg(String.valueOf(ret));
                return error;
        } else {
            return  BaseResult.okData(ret);
        }
    }
}
