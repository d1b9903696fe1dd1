/*
 * Calls a public method on a given object by name through reflection and turns the outcome into a
 * BaseResult: ok with no data for void methods, okData with the return value otherwise. A
 * HAFsException thrown by the target is mapped through HAFSStatus.getErrorInfo by its reason code,
 * and every other failure becomes SERVER_ERROR. wrapErrorReturn applies the same reason-code
 * mapping to an exception the caller already caught. Calls take no lock, and the only shared state
 * is the static list of methods whose failures are logged quietly.
 */
package org.welravio.hafs.ydx;

import com.BelteRio.HAFsException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHAFSHandler {

    static final Logger log = LoggerFactory.getLogger(BaseHAFSHandler.class);
    public static String CHARSET = "UTF-8";
    /**
     * When the target throws HAFsException, failures of these methods are logged at debug instead
     * of error. On any other exception their arguments are left out of the log.
     */
    private static final List<String> muteMethodsLog = new ArrayList<>(Arrays.asList("HAFS_VerifyPIN", "HAFS_ChangePIN"));

    /**
     * 通过反射调用 HAFS 方法, 将返回值或 HAFsException 包装为 BaseResult.
     *
     * @param instance       调用对象
     * @param methodName     方法名
     * @param args           参数
     * @param parameterTypes 参数类型, 为 null 时按参数的实际类型推断
     * @return 调用结果
     */
    public static BaseResult invokeMethod(Object instance, String methodName, Object[] args, Class<?>[] parameterTypes) {

        Method method = null;
        if (parameterTypes == null) {
            // Inferred types are the arguments' runtime classes (Object for a null argument), so a
            // target declared with primitive or supertype parameters is found only when
            // parameterTypes is passed explicitly.
            parameterTypes = null == args ? new Class[]{} : Stream.of(args).map(arg -> arg == null ? Object.class : arg.getClass()).toArray(Class[]::new);
        }
        try {
            // getMethod sees only public methods, inherited ones included; a name or type mismatch
            // throws NoSuchMethodException, which the last catch turns into SERVER_ERROR.
            method = instance.getClass().getMethod(methodName, parameterTypes);
            log.debug("============HAFS {} ...==================", methodName);
            Class<?> returnType = method.getReturnType();
            Object ret = method.invoke(instance, args);
            log.debug("Method " + methodName + " executed successfully. Result: " + ret);
            // invoke returns null for a void method, so only the declared return type tells void
            // apart from a method that returned null, which goes to okData(null).
            if (returnType == void.class) {
                return BaseResult.ok();
            }
            return BaseResult.okData(ret);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof HAFsException) {
                HAFsException haFsException = (HAFsException) cause;
                int reason = haFsException.getReason();
                // The int reason becomes its decimal string to match the codes in HAFSStatus, so
                // reason 251658499 gives HAFS_FILE_NOT_FOUND_ERROR; a reason with no entry gives
                // SERVER_ERROR.
                IBaseStatus errorInfo = HAFSStatus.getErrorInfo(reason + "");
                if (!muteMethodsLog.contains(methodName)) {
                    log.error("Method:{}  failed. , errorInfo: {}", methodName, errorInfo);
                    for (int i = 0; args != null && i < args.length; i++) {
                        log.error("Method type:{},  param:{} ", parameterTypes[i], args[i]);
                    }
                }else {
                    log.debug("Method:{}  failed. , errorInfo: {}", methodName, errorInfo);
                    for (int i = 0; args != null && i < args.length; i++) {
                        log.debug("Method type:{},  param:{} ", parameterTypes[i], args[i]);
                    }
                }
                return BaseResult.error(errorInfo);
            }
            // Any other exception from the target is logged with its stack trace, because SLF4J
            // treats a trailing throwable as the exception to print.
            log.error("invoke error: {}, \n", methodName, cause);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            // The arguments of methods in muteMethodsLog (PINs) are not logged.
            for (int i = 0; args != null && !muteMethodsLog.contains(methodName) && i < args.length; i++) {
                log.error("Method type:{},  param:{} ", parameterTypes[i], args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            log.debug("============HAFS {} end.==================\r\n", methodName);
        }
    }

    /**
     * The cause must be a HAFsException, or the cast throws ClassCastException to the caller;
     * every argument is logged at error level, with no PIN muting.
     */
    public static BaseResult wrapErrorReturn(Throwable cause, String methodName, Object... args) {
        HAFsException haFsException = (HAFsException) cause;
        int reason = haFsException.getReason();
        IBaseStatus errorInfo = HAFSStatus.getErrorInfo(reason + "");
        System.out.println(String.format("Method:%s  failed. , errorInfo: %s", methodName, errorInfo));
        for (int i = 0; i < args.length; i++) {
            log.error("Method param: " + args[i]);
        }
        return BaseResult.error(errorInfo);
    }

}
