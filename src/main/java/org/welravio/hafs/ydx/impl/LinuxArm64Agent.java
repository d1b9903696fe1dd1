/*
 * Runs HAFS device operations in a separate child JVM and exposes them through HAFSInterface.
 * getInstance builds a java command for JNAInvoker, and startup waits for a READY line before a
 * daemon thread begins matching RESP lines to waiting requests by id. Every interface method
 * passes through invokeNoParam or invokeWithKV into invokeWithKVAndType, which applies a
 * per-method call counter and then sendRequestSync. sendRequestSync writes one JSON line per
 * request and restarts the child on timeout or I/O failure. After a successful restart,
 * recoverProcess reconnects the last connected device; destroy and close tear down threads,
 * streams, the child, its temporary directory and any waiting requests.
 */
package org.welravio.hafs.ydx.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.welravio.base.DLLLoaderV2;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.welravio.hafs.ydx.subprocess.JNAInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxArm64Agent implements HAFSInterface {
    private static Logger log = LoggerFactory.getLogger(LinuxArm64Agent.class);
    private final String[] childCommand;
    private Process process;
    private Path childTmpDir;
    private BufferedWriter writer;
    private BufferedReader reader;
    /**
     * Maps each request id to the future its caller blocks on: sendRequestSync adds entries,
     * readLoop removes and completes them when the matching RESP line arrives, and destroy fails
     * whatever is left.
     */
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    /**
     * Serializes writes so two threads' JSON lines cannot interleave on the child's stdin; each
     * request must reach the child as exactly one newline-terminated line.
     */
    private final Object writeLock = new Object();
    private int MAX_RETRY = 3;
    public int DEFAULT_TIMEOUT_MILSEC = 8000;
    private final int maxRestart = 5;
    private int initRestart = 0;
    /**
     * Set only by waitForChildReady (true on READY, false on timeout) and cleared by
     * restartSubprocess; volatile because callers on other threads read it in invokeWithKVAndType.
     */
    private volatile boolean subprocessRunning = false;
    /**
     * Per-method counter keyed by method name, read and updated by invokeWithKVAndType and cleared
     * by recoverProcess after a reconnect.
     */
    private ConcurrentHashMap<String, Integer> errorCallMap = new ConcurrentHashMap<>();
    private Thread readerThread;
    private Thread clearThread;
    /**
     * Last device name for which connectDev succeeded; disconnectDev resets it to null, and
     * recoverProcess uses it to reconnect after a restart.
     */
    private String connectDevName;
    /**
     * Shared type token for readFile, so the child's data field is deserialized back into a byte
     * array.
     */
    private TypeReference<BaseResult<byte[], IBaseStatus>> byteArrayResultReference = new TypeReference<BaseResult<byte[], IBaseStatus>>() {
    };

    /**
     * The child runs JNAInvoker's main method in its own JVM, with UTF-8 as the default encoding,
     * so it talks the same line protocol that readLoop parses; the constructor starts that child
     * immediately.
     */
    public static LinuxArm64Agent getInstance() {
        String classpath = buildDynamicClasspath();
        log.info("classpath: {}", classpath);
        String[] cmd = new String[]{
                "java",
                "-Dfile.encoding=UTF-8",
                "-cp", classpath,
                "org.welravio.hafs.ydx.subprocess.JNAInvoker"
        };
        return new LinuxArm64Agent(cmd);
    }

    public LinuxArm64Agent(String[] childCommand) {
        this.childCommand = childCommand;
        try {
            // A failed launch is only logged; the agent is still returned with subprocessRunning
            // false, and the first invoke call then tries to restart the child.
            startSubprocess();
        } catch (IOException e) {
            log.error("start arm64 agent error:{}");
            destroyProcess();
        }
    }

    public static String buildDynamicClasspath() {
        // 获取当前 JVM 的完整 classpath
        String classpath = System.getProperty("java.class.path");
        try {

            URL location = JNAInvoker.class.getProtectionDomain().getCodeSource().getLocation();
            // 使用 URLDecoder 解码 URL 中的编码字符（如 %20 空格）
            String path = URLDecoder.decode(location.getPath(), "UTF-8");
            File file = new File(path);
            StringBuilder cpBuilder = new StringBuilder();
            cpBuilder.append(file.getAbsolutePath());

            // When the code source is a jar, the parent is the lib directory that holds its
            // dependencies; when it is a classes directory, the parent is that directory's
            // enclosing folder.
            File libDir = new File(file.getParent());

            // 遍历目录下所有 .jar 文件
            if (libDir.exists() && libDir.isDirectory()) {
                // 过滤 .jar 文件
                for (File jar : libDir.listFiles((dir, name) -> name.endsWith(".jar"))) {
                    cpBuilder.append(File.pathSeparator).append(jar.getAbsolutePath());
                }
            }

            String cp = cpBuilder.toString();
            // 合并：系统 classpath + JNA 生成的 cp
            classpath = classpath + File.pathSeparator + cp;

        } catch (Exception e) {
            // Any failure, such as a missing code source or a decoding error, falls back to the
            // unmodified system classpath.
            e.printStackTrace();
            // 返回默认的系统 classpath
            return System.getProperty("java.class.path");
        }
        return classpath;
    }

    /**
     * Synchronized with restartSubprocess and destroyProcess so only one child is launched or
     * killed at a time. The reader thread starts only after READY, because waitForChildReady and
     * readLoop read the same stream.
     */
    private synchronized void startSubprocess() throws IOException {
        log.info("[Agent] 启动子进程...");
        ProcessBuilder pb = new ProcessBuilder(childCommand);
        pb.redirectErrorStream(true);
        String basePath = DLLLoaderV2.getMainBasePath();
        // nextInt(100) yields 0 to 99, so the child's native library directory becomes, for
        // example, base/42; the child receives this path through JNA_SO_DIR, and destroyProcess
        // deletes it later.
        int randomSuffix = new Random().nextInt(100);
        // 在文件夹加一个随机后缀
        basePath = basePath + File.separator + randomSuffix;
        pb.environment().put("JNA_SO_DIR", basePath);
        childTmpDir = Paths.get(basePath);
        process = pb.start();

        writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // 等待子进程就绪后启动读取线程
        waitForChildReady(reader, DEFAULT_TIMEOUT_MILSEC);
        if (subprocessRunning) {
            readerThread = new Thread(this::readLoop, "sub-reader");
            readerThread.setDaemon(true);
            readerThread.start();
        }

    }

    /**
     * Reads lines until one equals READY after trimming, and logs any other lines. readLine
     * blocks, so the deadline is checked only between lines, and a child that stays silent keeps
     * this method waiting inside readLine.
     */
    private void waitForChildReady(BufferedReader reader, int timeoutMs) throws IOException {
        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < timeoutMs) {
            String line;
            if ((line = reader.readLine()) != null) {
                line = line.trim();

                // 判断是否是准备信号
                if ("READY".equals(line)) {
                    log.info("[Agent] 收到子进程 READY 信号，启动成功");
                    subprocessRunning = true;
                    return;
                }
                // 打印其他输出用于调试
                log.info("[Agent] 收到子进程 启动信息：{}", line);
            }
        }

        log.error("子进程启动超时未发送 READY 信号");
        subprocessRunning = false;
    }

    /**
     * Deletes the directory tree after a 100 ms pause, which gives a process that was just killed
     * time to let go of its files. A failure on one entry is logged and the walk continues; an
     * interrupt during the pause is rethrown as a RuntimeException.
     */
    private static void deleteFolderRecursive(Path dirPath) {
        File file = dirPath.toFile();
        if (!file.exists()) {
            log.info("deleteFolderRecursive error, {} is not exist", dirPath);
            return;
        }
        try {
            // 等待 100ms 再删除
            Thread.sleep(100); // 单位：毫秒
            // Reverse path order puts children before their parents, so each directory is already
            // empty by the time it is deleted.
            Files.walk(dirPath)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            log.info("path:" + path + "已删除");
                        } catch (IOException e) {
                            log.info("删除失败: " + path);
                            e.printStackTrace();
                        }
                    });
        } catch (IOException e) {
            log.info("遍历目录失败: " + e.getMessage());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Kills the child only if it is still running, but always tries to delete the child's
     * temporary directory; a directory that does not exist is just logged.
     */
    private synchronized void destroyProcess() {

        if (process != null && process.isAlive()) {
            process.destroyForcibly();
            log.info("[Agent] 已强制终止子进程。");
        }
        deleteFolderRecursive(childTmpDir);
    }

    /**
     * 重启子进程
     *
     * @throws IOException
     */
    private synchronized boolean restartSubprocess() throws IOException, InterruptedException {
        // Marks the child as down first, so invokeWithKVAndType sees it as not running while the
        // old process is killed and a new one is started. Returns true only if the new child sent
        // READY.
        subprocessRunning = false;
        System.err.println("[Agent] 子进程异常，准备重启...");
        destroyProcess();
        startSubprocess();
        if (subprocessRunning) {
            recoverProcess();
            System.err.println("[Agent] 子进程重启完成...");
            return true;
        } else {
            System.err.println("[Agent] 子进程重启失败...");
            return false;
        }
    }

    /**
     * Restores device state in the new child by listing devices, reconnecting connectDevName and
     * verifying a fixed PIN. It then clears errorCallMap so methods that were refused before the
     * restart are sent again. These calls go through invokeWithKVAndType on the new child.
     */
    private void recoverProcess() {
        log.info("[Agent] 恢复子进程...");
        HAFS_ListDevs();
        if (connectDevName != null) {
            connectDev(connectDevName);
            verifyPin("PIN_PLACEHOLDER");
            errorCallMap.clear();
        }
    }

    private JSONObject sendRequestSync(String method, JSONObject params, long timeoutMs) throws Exception {
        Exception lastEx = null;
        // Up to MAX_RETRY (3) attempts. A timeout on attempts 1 and 2 restarts the child, but a
        // timeout on the last attempt does not; an IOException or ExecutionException restarts the
        // child on every attempt. If all attempts fail, a RuntimeException carrying the last cause
        // is thrown.
        for (int attempt = 1; attempt <= MAX_RETRY; attempt++) {
            try {
                // Each attempt uses a new id, so a late reply to an earlier attempt does not match
                // the current future and readLoop logs it as unmatched.
                String id = UUID.randomUUID().toString();

                JSONObject req = new JSONObject();
                req.put("id", id);
                req.put("method", method);
                req.put("params", params == null ? new JSONObject() : params);

                CompletableFuture<JSONObject> future = new CompletableFuture<>();
                // The future must be registered before the request is written; otherwise a fast
                // reply could reach readLoop before any future exists for its id.
                pending.put(id, future);

                synchronized (writeLock) {
                    writer.write(req.toJSONString());
                    writer.write("\n");
                    writer.flush();
                }

                return future.get(timeoutMs, TimeUnit.MILLISECONDS);

            } catch (TimeoutException te) {
                lastEx = te;
                log.error("[Agent] 第 " + attempt + " 次请求超时: " + method, te);
                if (attempt < MAX_RETRY) {
                    restartSubprocess();
                }

            } catch (IOException | ExecutionException e) {
                lastEx = e;
                log.error("[Agent] 通信异常（第 " + attempt + " 次）: ", lastEx);
                restartSubprocess();
            }
        }
        throw new RuntimeException("请求连续 " + MAX_RETRY + " 次失败: " + method, lastEx);
    }

    /**
     * Runs on the sub-reader daemon thread and ends when the child's stdout reaches end of stream
     * or the read fails. Because the error stream is merged into stdout, each line is classified
     * by prefix as a LOG: line, a RESP line or anything else.
     */
    private void readLoop() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // 1. 日志行：LOG:xxx
                if (line.startsWith("LOG:")) {
                    log.info("[子进程日志] " + line.substring(4));
                    continue;
                }

                // 2. 响应行：RESP{...}
                if (line.startsWith("RESP")) {
                    // The JSON object follows the RESP prefix directly, for example
                    // RESP{"id":"...","result":{...}}; a payload that is not JSON or has no id is
                    // only logged.
                    String payload = line.substring("RESP".length());
                    try {
                        JSONObject obj = JSON.parseObject(payload);
                        if (obj != null && obj.containsKey("id")) {
                            String id = obj.getString("id");
                            // remove, rather than get, ensures that each future is completed once
                            // and that its entry does not stay in pending.
                            CompletableFuture<JSONObject> f = pending.remove(id);
                            if (f != null) {
                                f.complete(obj);
                            } else {
                                log.info("[主进程] 收到未匹配 id 的响应: " + line);
                            }
                        } else {
                            log.info("[子进程未知消息] " + line);
                        }
                    } catch (Exception ex) {
                        log.info("[子进程非JSON输出] " + line);
                    }
                    continue;
                }

                // 3. 其它输出（比如 READY 或调试信息）
                log.info("[子进程输出] " + line);
            }
        } catch (IOException e) {
            System.err.println("读取子进程输出异常: " + e.getMessage());
        }
    }


    /**
     * 关闭 Agent，释放所有资源
     */
    public void destroy() {
        log.info("[Agent] 开始销毁...");

        // 1. 停止读线程（用 interrupt 通知）
        try {
            if (readerThread != null && readerThread.isAlive()) {
                readerThread.interrupt();
            }
        } catch (Exception e) {
            log.warn("停止 readerThread 异常", e);
        }

        try {
            if (clearThread != null && clearThread.isAlive()) {
                clearThread.interrupt();
            }
        } catch (Exception e) {
            log.warn("停止 clearThread 异常", e);
        }

        // 2. 关闭输入输出流
        try {
            // Closing the streams makes readLoop's blocked readLine fail or return, which is what
            // lets the reader thread end, since interrupting it does not unblock the read.
            if (writer != null) writer.close();
            if (reader != null) reader.close();
        } catch (IOException e) {
            log.warn("关闭流异常", e);
        }

        // 3. 销毁子进程
        try {
            destroyProcess();  // 强制终止并删除临时目录
        } catch (Exception e) {
            log.warn("销毁子进程异常", e);
        }

        // 4. 清理 pending
        pending.values().forEach(f -> f.completeExceptionally(
                new CancellationException("Agent destroyed")));
        // Each of these futures has just been completed with a CancellationException. A caller
        // blocked in sendRequestSync gets that exception from future.get, sendRequestSync does not
        // catch it, and invokeWithKVAndType turns it into PARAM_ERROR.
        pending.clear();

        log.info("[Agent] 销毁完成。");
    }


    /**
     * 方法重试，如果调用超时，需要重新触发，编码时需要注意
     */
    public <T> BaseResult<T, IBaseStatus> invokeNoParam(String method) {
        TypeReference<BaseResult<T, IBaseStatus>> typeRef = new TypeReference<BaseResult<T, IBaseStatus>>() {};
        return invokeWithKVAndType(method, null, typeRef);
    }

    public <T> BaseResult<T, IBaseStatus> invokeNoParam(String method, TypeReference<BaseResult<T, IBaseStatus>> typeRef) {
        return invokeWithKVAndType(method, null, typeRef);
    }

    /**
     * Builds params from alternating keys and values, with keys taken via toString; for example
     * "path","/a","fileName","f" becomes {path:/a, fileName:f}. If the count is odd, the final
     * element is ignored.
     */
    public <T> BaseResult<T, IBaseStatus> invokeWithKV(String method, Object ... kvPairs) {
        JSONObject params = new JSONObject();
        for(int i = 0; i + 1 < kvPairs.length; i += 2) {
            params.put(kvPairs[i].toString() , kvPairs[i + 1]);
        }

        TypeReference<BaseResult<T, IBaseStatus>> typeRef = new TypeReference<BaseResult<T, IBaseStatus>>() {};
        return invokeWithKVAndType(method, params, typeRef);
    }

    public <T> BaseResult<T, IBaseStatus> invokeWithKV(String method, TypeReference<BaseResult<T, IBaseStatus>> typeRef, Object ... kvPairs) {
        JSONObject params = new JSONObject();
        for(int i = 0; i + 1 < kvPairs.length; i += 2) {
            params.put(kvPairs[i].toString() , kvPairs[i + 1]);
        }
        return invokeWithKVAndType(method, params, typeRef);
    }


    private <T> BaseResult<T, IBaseStatus> invokeWithKVAndType(String method, JSONObject params, TypeReference<BaseResult<T, IBaseStatus>> typeRef){
        try {
            // A restart is triggered only when the flag is false and the process has also exited.
            // If startup timed out but the child is still alive, no restart happens here, and the
            // request goes to that child.
            if (!subprocessRunning && !process.isAlive()) {
                System.err.println("[Agent] 子进程已退出，正在重启...");
                boolean restarted = restartSubprocess();
                if (!restarted) {
                    return BaseResult.error(HAFSStatus.HAFS_DEV_OP_ERROR);
                }
            }
            // Per-method call counter: a missing entry starts at 0, an existing one below
            // MAX_RETRY is bumped by one, and once it reaches MAX_RETRY (3) the call is refused
            // with PARAM_ERROR and nothing is sent to the child; the refusal steps the counter
            // back down by one, so the next call is sent again.
            Integer errorNum = errorCallMap.get(method);
            if (errorNum == null) {
                errorNum = 0;
            } else {
                if (errorNum >= MAX_RETRY) {
                    log.error("invoke call agent error! errorNum >= maxRetry method:{} , params{} ", method, params);
                    errorCallMap.put(method, errorNum - 1);
                    return BaseResult.error(BaseStatusImp.PARAM_ERROR);
                } else {
                    errorNum++;
                }
            }
            errorCallMap.put(method, errorNum);
            JSONObject resp = sendRequestSync(method, params, DEFAULT_TIMEOUT_MILSEC);
            JSONObject baseResult = resp.getJSONObject("result");
            // The child's reply nests a result object holding a boolean result flag. A reply
            // without that object or flag throws here and ends in the catch below as PARAM_ERROR.
            boolean isSuccess = (boolean) baseResult.get("result");
            // Only a reply that came back lowers the counter. When sendRequestSync throws, the
            // raised value stays, so a method that keeps failing climbs 0, 1, 2, 3 and its fifth
            // call is refused. A new method whose call is answered goes from 0 to -1.
            Integer currentCount = errorCallMap.get(method);
            if (currentCount == null) {
                errorCallMap.put(method, 0);
            } else {
                errorCallMap.put(method, --currentCount);
            }

            if (isSuccess) {
                // On success, the whole nested result is deserialized with the caller's type
                // token. On failure, only the status is kept and converted through
                // HAFSStatus.create.
                return resp.getObject("result", typeRef);
            } else {
                HAFSStatus status = HAFSStatus.create(baseResult.getJSONObject("status"));
                return BaseResult.error(status);
            }
        } catch (Exception e) {
            log.error("invoke call agent error! method:{} , params: {} ", method, params, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        TypeReference<BaseResult<List<String>, IBaseStatus>> typeReference = new TypeReference<BaseResult<List<String>, IBaseStatus>>() {};
        return invokeNoParam("HAFS_ListDevs", typeReference);
    }

    @Override
    public BaseResult connectDev(String devName) {
        BaseResult<Object, IBaseStatus> result = invokeWithKV("connectDev", "devName", devName);
        // The device name is remembered only when the child reports success, so recoverProcess
        // never reconnects a device whose connection failed.
        if (result.getResult()) {
            connectDevName = devName;
        }
        return result;
    }

    @Override
    public BaseResult disconnectDev() {
        BaseResult<Object, IBaseStatus> result = invokeNoParam("disconnectDev");
        if (result.getResult()) {
            connectDevName = null;
        }
        return result;
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        TypeReference<BaseResult<String, IBaseStatus>> baseResultReference = new TypeReference<BaseResult<String, IBaseStatus>>() {
        };
        return invokeNoParam("getDevSN", baseResultReference);
    }

    @Override
    public BaseResult verifyPin(String pin) {
        return invokeWithKV("verifyPin", "pin", pin);
    }

    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        return invokeWithKV("changePIN", "strOldPIN", strOldPIN, "strNewPIN", strNewPIN);
    }

    @Override
    public BaseResult logout() {
        return invokeNoParam("logout");
    }

    @Override
    public BaseResult formatHA() {
        return invokeNoParam("formatHA");
    }

    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        TypeReference<BaseResult<HAFSSizeInfo, IBaseStatus>> baseResultReference = new TypeReference<BaseResult<HAFSSizeInfo, IBaseStatus>>() {
        };
        return invokeNoParam("getHAFSInfo", baseResultReference);
    }

    @Override
    public BaseResult createFile(String path, String fileName) {
        return invokeWithKV("createFile", "path", path, "fileName", fileName);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
        TypeReference<BaseResult<Boolean, IBaseStatus>> baseResultReference = new TypeReference<BaseResult<Boolean, IBaseStatus>>() {
        };

        return invokeWithKV("createAndWriteFile", "path", path, "fileName", fileName, "data", data, "append", append
                , baseResultReference);
    }

    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        return invokeWithKV("writeFile", "path", path, "fileName", fileName, "data", data, "append", append);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        return invokeWithKV("readFile", byteArrayResultReference, "path", path,  "fileName", fileName);
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        return invokeWithKV("renameFile", "path", path, "oldName", oldName, "newName", newName);
    }

    @Override
    public BaseResult deleteFile(String path, String fileName) {
        return invokeWithKV("deleteFile", "path", path, "fileName", fileName);
    }

    @Override
    public BaseResult createDir(String path) {
        return invokeWithKV("createDir", "path", path);
    }

    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        return invokeWithKV("deleteDir", "path", path, "deleteAll", deleteAll);
    }

    @Override
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion) {
        return null;
    }

    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        TypeReference<BaseResult<LoadNodeRsp, IBaseStatus>> typeReference = new TypeReference<BaseResult<LoadNodeRsp, IBaseStatus>>() {};
        // After a successful load, the node tree is flattened into fileNodeMap so nodes can be
        // looked up by path; a failed result is returned unchanged and its data is never touched.
        BaseResult<LoadNodeRsp, IBaseStatus> loadNodeResult = invokeWithKV("loadNode", typeReference, new Object[]{"dirPath", dirPath});
        if (!loadNodeResult.getResult()) {
            return loadNodeResult;
        }
        LoadNodeRsp data = loadNodeResult.getData();
        data.setFileNodeMap(createRefMap(data.getRootNode()));
        return loadNodeResult;
    }

    private Map<String, HAFSNode> createRefMap(HAFSNode rootNode) {
        HashMap<String, HAFSNode> nodeMap = new HashMap<>();
        wrapNewMap(rootNode, nodeMap);
        return nodeMap;
    }

    /**
     * Adds each node to the map, depth first, under its relative path. A directory's key drops the
     * last backslash-separated segment, so a directory at a\b is stored under a. A path with no
     * backslash, or with one only at index 0, is kept as it is. When two nodes produce the same
     * key, the one visited later replaces the earlier one.
     */
    private void wrapNewMap(HAFSNode rootNode, HashMap<String, HAFSNode> nodeMap) {
        String relativePath = rootNode.getRelativePath();
        // 目录节点去掉路径的最后一段
        int i = relativePath.lastIndexOf("\\");
        if (rootNode.isDirectory() && i > 0) {
            relativePath = relativePath.substring(0, i);
        }
        nodeMap.put(relativePath, rootNode);
        Map<String, HAFSNode> children = rootNode.getChildren();
        for (Map.Entry<String, HAFSNode> entry : children.entrySet()) {
            wrapNewMap(entry.getValue(), nodeMap);
        }
    }

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        return invokeWithKV("copyHostDirToHA" , "strSrcDirName", strSrcDirName, "strDestDirName", strDestDirName);
    }

    @Override
    public BaseResult printNodeInfo() {
        return null;
    }

    @Override
    public BaseResult close() {
        // Always reports success, because destroy only logs its own failures.
        destroy();
        return BaseResult.ok();
    }

    @Override
    public BaseResult getAPI() {
        return null;
    }

    @Override
    public BaseResult loadHAFS(String path) {
        return null;
    }
}
