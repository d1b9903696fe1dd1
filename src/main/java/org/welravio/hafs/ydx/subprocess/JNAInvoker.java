/*
 * Runs as a child process that loads the native HAFS driver, checks it by listing devices, then
 * serves one JSON request per stdin line. main calls JNAClassLoader.loadSo before getHafsImp, so
 * the library path is set before any driver implementation is created. Each request's method name
 * and params go through callHafsFunV2, which uses findMethod and buildArgs to invoke the matching
 * public method by reflection. Replies carry the request id and are written to stdout behind the
 * RESP prefix, on the same stream as the plain log lines.
 */
package org.welravio.hafs.ydx.subprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.welravio.base.DLLLoaderV2;
import org.welravio.base.SystemEnvUtil;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.ydx.impl.JnaHAFSObj;
import org.welravio.hafs.ydx.impl.LinuxJNICallImpl;
import org.welravio.hafs.ydx.impl.LinuxX64HAFSObj;

/**
 *  【hafs】<b>subprocess</b> 入口：加载驱动后从 stdin 逐行读取 JSON 请求，
 *  通过反射调用驱动方法，并把结果加上 RESP 前缀写回 stdout。
 *
 */
public class JNAInvoker {

    /**
     * Library name passed to LinuxX64HAFSObj on Linux when the SystemEnvUtil.isGuoChanOS check is
     * false.
     */
    public static final String HAFS_DLL_NAME = "HAFsApi";

    /**
     * Every reply line starts with this marker, which sets it apart from the diagnostic println
     * output sent to the same stdout.
     */
    public static final String RESPOND_PREFIX = "RESP";
    public static final String RESULT_PARAM = "result";






    public static void main(String[] args) throws Exception {

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
        JNAClassLoader.loadSo();

        HAFSInterface hafsImp = getHafsImp();
        if (null == hafsImp) {
            System.out.println("加载驱动失败");
            return;
        }

        //验证dll已经加载成功罗。
        BaseResult<List<String>, IBaseStatus> listDevs = hafsImp.HAFS_ListDevs();
        // READY is printed only after a successful HAFS_ListDevs; if that call fails, the process
        // ends without reading stdin.
        if (listDevs.getResult()) {
            List<String> devNames = listDevs.getData();
            for (String devName : devNames) {
                System.out.println("检测到设备: " + devName);
            }
            System.out.println("READY");
            System.out.flush();
            System.out.println("子进程启动完毕，等待命令...");

            String line;
            // The loop runs until stdin reaches end of stream. Blank lines and lines that are not
            // valid JSON are skipped without a reply.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;

                JSONObject req;
                try {
                    req = JSON.parseObject(line); // 解析消息
                }
                catch (Exception e) {
                    System.out.println("LOG: 无法解析主进程请求: " + line);
                    continue;
                }

                String id     = req.getString("id");
                String method = req.getString("method");
                // Missing keys give null. A null method name makes findMethod throw, which becomes
                // an error reply; null params leave every argument null.
                JSONObject params = req.getJSONObject("params");

                System.out.println("id    : " + id);
                System.out.println("method: " + method);
                System.out.println("params: " + params);
                BaseResult<?, IBaseStatus> result;
                JSONObject resp = new JSONObject();
                resp.put("id", id);
                try {
                    long start = System.currentTimeMillis();
                    result = callHafsFunV2(hafsImp, method, params);

                    long time = System.currentTimeMillis() - start;
                    System.out.println("call " + method + " -> " + time + " ms");
                    resp.put(RESULT_PARAM, result);
                }
                catch (Throwable t) {
                    resp.put("status", "error");
                    resp.put("error", t.getClass().getName());
                    resp.put("message", t.getMessage());
                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    System.out.println("LOG: Exception: " + sw.toString());

                    result = BaseResult.error(BaseStatusImp.SERVER_ERROR);

                }

                



                // Locking on writer keeps a reply's prefix, body and newline together, and the
                // flush sends the reply at once because the writer is buffered.
                synchronized (writer) {
                    // DisableCircularReferenceDetect writes repeated object references in full
                    // instead of as fastjson $ref placeholders.
                    String json = JSON.toJSONString(resp, SerializerFeature.DisableCircularReferenceDetect);
                    writer.write(RESPOND_PREFIX + json);
                    writer.write("\n");
                    writer.flush();
                }


                System.out.println("LOG: 已处理 " + method +
                        ", id=" + id + " result= " + result.getResult());

                if (!result.getResult()) {
                    System.out.println("LOG: ERROR [" + method + "] 错误原因：" + result.getStatus());
                }
            }
            System.out.println("LOG: stdin 关闭，子进程退出。");
        }
        else {
            System.out.println("子进程启动失败，驱动无法调用");
        }


    }


    private static BaseResult callHafsFunV2(HAFSInterface hafsImp, String method, JSONObject params)
            throws InvocationTargetException, IllegalAccessException {

        // The lookup uses the runtime class, so any public method of the implementation can be
        // called by name, not only the interface methods.
        Method m = findMethod(hafsImp.getClass(), method);
        Object[] argsForInvoke = buildArgs(m, params);
        // The cast expects a BaseResult. Any other return type raises ClassCastException, which
        // main turns into an error reply.
        return (BaseResult) m.invoke(hafsImp, argsForInvoke);

    }

    /**
     * Matches by name only, so an overloaded name resolves to whichever method getMethods lists
     * first, and getMethods has no fixed order.
     */
    private static Method findMethod(Class<?> clazz, String method) {
        // 仅查找 public 方法
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(method)) {
                return m;
            }
        }
        throw new RuntimeException("未找到方法: " + method);
    }

    /**
     * Arguments are taken from params by Java parameter name, which gives the declared names only
     * when the class was compiled with -parameters; otherwise the names are arg0, arg1 and so on.
     * For example, (String devName, int size) with params {"devName":"d0","size":4} yields ["d0",
     * 4].
     */
    private static Object[] buildArgs(Method m, JSONObject params) {
        Class<?>[] types = m.getParameterTypes();
        Object[] result = new Object[types.length];
        // With no params, every slot stays null. For a primitive parameter, that makes invoke
        // throw IllegalArgumentException.
        if (params == null || types.length == 0) {
            return result;
        }

        Parameter[] ps = m.getParameters();
        for (int i = 0; i < ps.length; i++) {
            String name = ps[i].getName();
            result[i] = params.getObject(name, types[i]);
        }
        return result;
    }



    /**
     * The SystemEnvUtil.isGuoChanOS check takes precedence over the platform checks, followed by
     * Windows and then Linux. Any other platform returns null, and main prints a failure message
     * and exits.
     */
    private static HAFSInterface getHafsImp() {
        HAFSInterface hafsImp;
        if (SystemEnvUtil.isGuoChanOS()) {
            //hafsImp先判断是不是在国产系统中
            hafsImp = new LinuxJNICallImpl(DLLLoaderV2.loadJNIPath());
            System.out.println("load LinuxJNICallImpl");

        }
        else {
            if (Platform.isWindows()) {
                hafsImp = new JnaHAFSObj(DLLLoaderV2.loadHAFS());
            }
            else if (Platform.isLinux()) {
                hafsImp = new LinuxX64HAFSObj(HAFS_DLL_NAME);
            }
            else {
                return null;
            }
        }
        return hafsImp;
    }

}
