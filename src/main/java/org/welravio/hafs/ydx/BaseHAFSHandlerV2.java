/*
 * Runs reflective calls to methods that report status as an Integer code, one at a time under a
 * single static lock. A code of 0 gives okData(0), and any other code gives the matching
 * HAFSStatus error with the raw code copied into the message; lookup, invoke or cast failures give
 * SERVER_ERROR. The other static helpers serve JNA by-reference values: free zeroes the memory
 * behind a reference, getPointer reads the pointer it holds, and parseEnumStr splits a
 * NUL-separated name list.
 */
package org.welravio.hafs.ydx;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完成HAFS_Handle的直接操作
 *
 */
public class BaseHAFSHandlerV2 {

    static final Logger log = LoggerFactory.getLogger(BaseHAFSHandlerV2.class);

    public static Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * One lock for the whole class, so calls from every thread and every instance are serialized;
     * being reentrant, a target that calls invokeMethod again on the same thread does not block
     * itself.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Non-zero return codes from these methods produce no log lines, but exceptions they throw are
     * still logged.
     */
    private static List<String> SKIP_LOG_METHOD = new ArrayList<>();
    /**
     * These methods take PINs as String arguments, so their String values are masked when a
     * failure logs the parameters.
     */
    private static List<String> PIN_METHOD = new ArrayList<>();

    static {
        SKIP_LOG_METHOD.add("HAFS_OpenFile");
        SKIP_LOG_METHOD.add("SKF_GetFileInfo");
        PIN_METHOD.add("HAFS_VerifyPIN");
        PIN_METHOD.add("HAFS_ChangePIN");
    }

    /**
     * 加锁后通过反射调用返回 Integer 的方法; 返回值非 0 时按错误码包装为错误结果.
     *
     * @param instance       调用对象
     * @param methodName     方法名
     * @param args           参数
     * @param parameterTypes 参数类型, 为 null 时按参数的实际类型推断
     * @return 调用结果
     */
    public static BaseResult<Integer, IBaseStatus> invokeMethod(Object instance, String methodName, Object[] args,
                                                                   Class<?>[] parameterTypes) {
        Method method = null;
        if (parameterTypes == null) {
            parameterTypes = null == args ? new Class[]{} : Stream.of(args).map(arg -> arg == null ? Object.class : arg.getClass()).toArray(Class[]::new);
        }
        // The lock is taken before the try, so the finally block only unlocks a lock this thread
        // holds, and every way out of the try releases it.
        lock.lock();
        try {
            method = instance.getClass().getMethod(methodName, parameterTypes);
            log.debug("============HAFSTOOL {} ...==================", methodName);
            // The target must return int or Integer. Another return type makes the cast throw
            // ClassCastException, and a null result makes the unboxing below throw
            // NullPointerException; both end as SERVER_ERROR.
            Integer ret = (Integer) method.invoke(instance, args);

            if (ret != 0) {
                IBaseStatus errorInfo = HAFSStatus.getErrorInfo(ret.toString());
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    if (!("HAFS_OpenFile".equals(methodName) && args[1].toString().contains("\\need-review"))) {
                        log.error("Method:{}  failed. ret:{}, errorInfo: {}", methodName, ret, errorInfo);
                        for (int i = 0; args != null && i < args.length; i++) {
                            log.error("Param type:{},  value:{} ", parameterTypes[i],
                                    PIN_METHOD.contains(methodName) && args[i] instanceof String ? "******" : args[i]);
                        }
                    }
                }
                BaseResult error = BaseResult.error(errorInfo);
                // The raw code goes into the message, so callers still see it when the lookup fell
                // back to SERVER_ERROR; for example 251658498 yields HAFS_INCORRECT_PIN_ERROR with
                // message 251658498.
                error.setMsg(String.valueOf(ret));
                return error;
            }
            log.debug("Method " + methodName + " executed successfully. Result: " + ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            for (int i = 0; args != null && i < args.length; i++) {
                log.error("Param type:{},  value:{} ", parameterTypes[i],
                        PIN_METHOD.contains(methodName) && args[i] instanceof String ? "******" : args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            lock.unlock();
            log.debug("============HAFSTOOL {} end.==================\r\n", methodName);
        }
    }

    /**
     * Writes 0 into the value held by the reference object, so a later read gives a null handle or
     * a zero count. The native memory itself is not released here. A null reference is ignored.
     */
    public static void free(ByReference byReference) {
        // The reference's pointer must be a JNA Memory, because its size sets how many bytes are
        // cleared; any other Pointer type throws ClassCastException.
        if (null != byReference) {
            String freeRef = byReference.toString();
            log.debug("free reset {} ...", freeRef);
            // 将引用所持的值置为 0
            byReference.getPointer().clear(((Memory) byReference.getPointer()).size());
            log.debug("free reset end {}", freeRef);
        }
    }

    /**
     * Synchronized on the class object, which is separate from the lock used by invokeMethod; a
     * null reference gives null.
     */
    public static synchronized Pointer getPointer(PointerByReference pointerByReference) {
        if (null != pointerByReference) {
            return pointerByReference.getValue();
        }
        return null;
    }

    /**
     * Reads NUL-terminated UTF-8 names in order and stops at the first empty one, so a double NUL
     * ends the list, a leading NUL gives an empty list, and bytes after the last NUL are dropped.
     * For example a, NUL, b, c, NUL, NUL yields [a, bc].
     */
    public static List<String> parseEnumStr(byte[] data) {
        List<String> nameList = new ArrayList<>();
        int lastSaveIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x00) {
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

}
