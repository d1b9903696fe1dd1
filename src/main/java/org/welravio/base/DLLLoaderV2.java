/*
 * Copies the native libraries bundled under META-INF/ydx into a per-process folder when the class
 * initializes, then hands their names or paths to JNA. The static block picks a base folder: a
 * jna-dlls folder under the temp directory, or under the classpath root in a web container. It
 * removes folders left by Java processes that jps no longer lists, then extracts the resource
 * folder for the detected OS and CPU into java_pid<pid>/<arch>. That folder is added to
 * jna.library.path and to the JNA search paths, and is stored in DLL_LOAD_ROOT. loadJNIPath builds
 * file paths from DLL_LOAD_ROOT, while loadSKF and loadHAFS rely on the registered search paths.
 */
package org.welravio.base;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.welravio.skf.cli.WindowSKFApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLLLoaderV2 {
    private static final Logger log = LoggerFactory.getLogger(DLLLoaderV2.class);
    public static final String SKF_DLL = "WTSKFInterface.dll";
    public static final String SKF_DLL_NAME = "WTSKFInterface";
    public static final String LINUX_SKF_SO = "SKFInterface";
    public static final String UKEY_SC_DLL = "UKeySC.dll";
    public static final String TFTKN_CRYPT_DLL = "TFTknCrypt.dll";
    public static final String JNI_HAFS_DLL = "JNIHAFsApi.dll";
    public static final String HAFS_DLL = "HAFsApi.dll";
    public static final String HAFS_DLL_NAME = "HAFsApi";
    /**
     * Absolute extraction folder, set as the last step of the static block; it stays null on
     * Android, where the block does nothing.
     */
    public static String DLL_LOAD_ROOT;

    /**
     * Shared by getDllBasePath, which assigns it, and the static block, which extends it with the
     * per-process folder name.
     */
    private static String basePath;

    static {
        // Android skips extraction entirely, so neither the search paths nor DLL_LOAD_ROOT are set
        // there.
        if (!Platform.isAndroid()) {
            try {
                // 获取主路径
                basePath = getDllBasePath();
                // 清理解压缩后运行时已经关闭jvm进程产生的脏文件
                cleanOldSoDirs(basePath);
                // Cleanup has already run on the jna-dlls root before this process's own folder
                // name is added; for example, tmpdir /tmp and pid 12345 give
                // /tmp/jna-dlls/java_pid12345.
                long currentPid = getCurrentPid();
                String fileName = String.format("java_pid%d", currentPid);
                basePath = basePath + File.separator + fileName;
                String archDir = null;
                // Linux aarch64 must be tested before the generic Linux branch, because is64Bit is
                // true on that CPU and the generic branch would pick linux-x86-64. On an
                // unsupported OS archDir stays null and files go straight into the pid folder.
                if (Platform.isWindows()) {
                    archDir = Platform.is64Bit() ? "win32-x86-64" : "win32-x86";
                } else if (SystemEnvUtil.isGuoChanOS()) {
                    archDir = "linux-aarch64";
                } else if (Platform.isLinux()) {
                    archDir = Platform.is64Bit() ? "linux-x86-64" : "linux-x86";
                } else {
                    log.warn("Unsupported platform!");
                }
                File dir = archDir == null ? new File(basePath) : new File(basePath, archDir);
                // Creates the pid folder and the arch folder in one call.
                dir.mkdirs();
                //dllPath就是dll要解压到的目标路径
                String dllLoadPath = dir.getAbsolutePath();
                //sourcePath就是java项目中resources里面的文件夹路径
                String sourcePath = "META-INF/ydx/window/x64";
                // The resource folder defaults to the 64-bit Windows set; only Linux aarch64,
                // 32-bit Windows and 64-bit Linux pick another, and any other archDir keeps the
                // default.
                if (SystemEnvUtil.isGuoChanOS()) {
                    sourcePath = "META-INF/ydx/linux/aarch64";
                } else if ("win32-x86".equals(archDir)) {
                    sourcePath = "META-INF/ydx/window/x86";
                } else if ("linux-x86-64".equals(archDir)) {
                    sourcePath = "META-INF/ydx/linux/amd64";
                }
                // 将资源目录复制到目标目录
                Path dllPathObj = Paths.get(dllLoadPath);
                // copyFolder replaces files already present, so a pid folder that is reused gets
                // fresh copies.
                DLLLoaderV2.copyFolder(sourcePath, dllPathObj);
                log.info("sourcePath:{}", sourcePath);
                log.info("dllPathObj:{}", dllPathObj);
                // 拼接新的jna.library.path
                String old = System.getProperty("jna.library.path", "");
                // Keeps any value already set and appends the new folder after it with the
                // platform path separator, e.g. /opt/lib becomes
                // /opt/lib:/tmp/jna-dlls/java_pid12345/linux-x86-64 on Linux.
                System.setProperty("jna.library.path", old.isEmpty() ? dllLoadPath : old + File.pathSeparator + dllLoadPath);
                // Registers the folder for these two library names only; JNA consults such
                // per-name paths when one of those libraries is loaded by name.
                NativeLibrary.addSearchPath(DLLLoaderV2.SKF_DLL_NAME, dllLoadPath);
                NativeLibrary.addSearchPath(DLLLoaderV2.HAFS_DLL_NAME, dllLoadPath);

                log.debug("jna.library.path = " + System.getProperty("jna.library.path"));
                log.debug("java.library.path = " + System.getProperty("java.library.path"));

                DLL_LOAD_ROOT = dllLoadPath;

            } catch (Exception e) {
                // Every failure, including an UncheckedIOException from copyFolder, is rethrown
                // unchecked; thrown from a static initializer, it surfaces as
                // ExceptionInInitializerError and the class cannot be used for the rest of the
                // JVM's life.
                throw new RuntimeException("Failed to load DLLs", e);
            }
        }
    }

    /**
     * 获取当前 Java 进程的 PID
     */
    public static long getCurrentPid() {
        // 使用 RuntimeMXBean 获取运行时信息
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // 名称格式为: "pid@hostname"，例如 "12345@my-computer"
        return Long.parseLong(name.split("@")[0]);
    }

    /**
     * 清理已结束进程留下的解压目录
     */
    public static void cleanOldSoDirs(String basePath) {
        // A missing base path, or one that is not a folder, leaves nothing to clean, as on the
        // first run.
        File baseDir = new File(basePath);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            return;
        }

        // listFiles returns null on an I/O error, which is treated like an empty folder.
        File[] dirs = baseDir.listFiles(File::isDirectory);
        if (dirs == null) {
            return;
        }

        for (File dir : dirs) {
            String name = dir.getName();
            // Only folders whose names begin with java_pid are candidates; other folders are left
            // alone.
            if (!name.startsWith("java_pid")) {
                continue;
            }

            try {
                // 提取 PID 部分
                String pidStr = name.substring("java_pid".length());
                // A suffix that is not a number, such as java_pidtmp, throws
                // NumberFormatException, and the catch below turns that into a skip message.
                long pid = Long.parseLong(pidStr);
                // A folder is removed only when jps shows the pid as gone; if jps cannot decide,
                // the folder is kept.
                boolean alive = isJavaProcessAlive(pid);
                if (!alive) {
                    deleteFolderRecursive(Paths.get(dir.getPath()));
                    System.out.println("已删除无效进程目录: " + dir);
                }
            } catch (Exception e) {
                // 格式错误，跳过
                System.err.println("跳过异常目录: " + name);
            }
        }
    }

    /**
     * Liveness comes from the output of the jps tool. If jps cannot be started, fails or does not
     * finish, the result is true, so the caller keeps the directory of a process that may still
     * be running.
     */
    public static boolean isJavaProcessAlive(long pid) {
        Process p = null;
        try {
            // Windows 兼容，Linux 也支持
            ProcessBuilder pb = new ProcessBuilder("jps", "-l");
            // Merging stderr into stdout lets one reader drain all output, so jps cannot block on
            // a full error pipe.
            pb.redirectErrorStream(true);
            p = pb.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                String pidStr = String.valueOf(pid);
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // jps -l 输出: "12345 org.example.app.Hello"
                    if (line.startsWith(pidStr + " ") || line.equals(pidStr)) {
                        return true;
                    }
                }
            }
            // Reached only after jps closed its output without listing the pid; the result is
            // false only when jps exits within two seconds with status 0, and otherwise the pid is
            // treated as alive.
            return !p.waitFor(2, TimeUnit.SECONDS) || p.exitValue() != 0;

        } catch (Exception e) {
            return true;
        } finally {
            if (p != null) {
                // Ends jps on every path, including the early return when the pid is found.
                p.destroy();
            }
        }
    }


    /**
     * 判断当前是否运行在Web容器中
     */
    public static boolean isRunningInWebContainer() {
        try {
            // When the servlet API is absent this throws ClassNotFoundException, which the catch
            // below turns into false.
            Class.forName("javax.servlet.ServletContext");
            // 如果能加载到ServletContext类，检查一下是否在类路径中，并且存在WEB-INF目录下的路径
            URL url = DLLLoaderV2.class.getClassLoader().getResource("");
            log.info("=======container start!=======");
            // getResource("") gives the classpath root; in an unpacked web application that is
            // typically .../WEB-INF/classes/, so merely having the servlet API on the classpath is
            // not enough.
            return url != null && url.getPath().contains("/WEB-INF/");
        } catch (Exception e) {
            // 如果不能加载到ServletContext类，说明不在Web容器中
            return false;
        }
    }

    /**
     * 确定DLL解压到的基础路径：
     * 如果是应用程序启动，则使用系统临时目录；
     * 如果是Web应用程序启动，则使用类路径根目录
     */
    public static String getDllBasePath() {

        // 判断当前是否在Web容器中运行
        if (isRunningInWebContainer()) {
            // 获取Web程序WEB-INF目录下的路径
            URL url = DLLLoaderV2.class.getClassLoader().getResource("");
            try {
                // Going through a URI turns escapes such as %20 back into real characters.
                basePath = Paths.get(url.toURI()).toString();
            } catch (URISyntaxException e) {
                log.error("Failed to getDllBasePath", e);
            }
        } else {
            // 使用系统临时目录
            basePath = System.getProperty("java.io.tmpdir");
        }

        // Both branches end in a jna-dlls folder, e.g. tmpdir /tmp gives /tmp/jna-dlls; the result
        // is also stored in the shared basePath field.
        basePath = basePath + File.separator + "jna-dlls";

        return basePath;
    }

    /**
     * 从 JAR 包内复制整个目录（资源）到磁盘
     */
    public static void copyFolder(String jarResourcePath, Path targetDir) throws Exception {
        // 1. 获取资源路径
        URL resource = DLLLoaderV2.class.getClassLoader().getResource(jarResourcePath);
        // A missing resource folder fails fast, and the static block turns that into its
        // initialization error.
        if (resource == null) {
            throw new IllegalArgumentException("资源不存在: " + jarResourcePath);
        }

        String urlStr = resource.toString();

        if (urlStr.startsWith("jar:")) {
            // 情况1：资源在 JAR 包内（生产或 mvn package 后）

            String jarPath = urlStr.substring("jar:file:".length(), urlStr.indexOf("!"));
            // The jar path is the text between jar:file: and !, e.g.
            // jar:file:/app/my%20lib.jar!/META-INF/ydx/window/x64 gives /app/my%20lib.jar, which
            // is decoded to /app/my lib.jar before opening.
            try (JarFile jarFile = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
                // The trailing slash keeps a sibling such as x64old from matching the x64 prefix;
                // the folder's own entry maps to an empty name and so to targetDir itself.
                String prefix = jarResourcePath.endsWith("/") ? jarResourcePath : jarResourcePath + "/";

                // 使用 Stream API + try-with-resources，每个 entry 独立关闭流
                jarFile.stream()
                        .filter(e -> e.getName().startsWith(prefix))
                        .forEach(entry -> {
                            try (InputStream in = jarFile.getInputStream(entry)) { // 关键点：每个 entry 独立 try-with-resources
                                Path outFile = targetDir.resolve(entry.getName().substring(prefix.length()));
                                if (entry.isDirectory()) {
                                    Files.createDirectories(outFile);
                                } else {
                                    // Jar entries need not list a folder before its files, so each
                                    // file creates its parent first.
                                    Files.createDirectories(outFile.getParent());
                                    Files.copy(in, outFile, StandardCopyOption.REPLACE_EXISTING);
                                }
                            } catch (IOException ex) {
                                // Wrapping lets the exception leave the lambda; it aborts the copy
                                // and propagates out of copyFolder.
                                throw new UncheckedIOException(ex);
                            }
                        });
            }
        } else {
            // 情况2：资源在文件系统（开发环境，如 IDE 或 Tomcat exploded）
            Path sourcePath = Paths.get(resource.toURI());
            // Files.walk visits a folder before its contents, starting with the root, whose empty
            // relative path resolves to targetDir, so each destination folder exists before its
            // files are copied.
            Files.walk(sourcePath)
                    .forEach(p -> {
                        try {
                            // Resolving the relative path as a string lets the source path and
                            // target path come from different file systems.
                            Path dest = targetDir.resolve(sourcePath.relativize(p).toString());
                            if (Files.isDirectory(p)) {
                                Files.createDirectories(dest);
                            } else {
                                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    /**
     * Copies one resource to dllLoadPath/dllName only when that file does not exist yet, so an
     * existing copy is never refreshed, and schedules the new copy for deletion when the JVM
     * exits.
     */
    private static void extract(String resourcePath, String dllLoadPath, String dllName) throws IOException {
        URL resource = DLLLoaderV2.class.getClassLoader().getResource(resourcePath);
        if (resource == null) {
            throw new RuntimeException("DLL not found in resources: " + resourcePath);
        }

        try (InputStream in = resource.openStream()) {
            File file = new File(dllLoadPath, dllName);
            if (!file.exists()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                file.deleteOnExit();
            }
        }
    }


    /**
     * 加载SKF路径接口
     */
    public static WindowSKFApi loadSKF() {
        if (Platform.isWindows()) {
            // Windows loads by the SKF_DLL_NAME base name and Linux by LINUX_SKF_SO, both found
            // through the search paths registered at initialization. The method returns null on
            // other platforms.
            return Native.loadLibrary(DLLLoaderV2.SKF_DLL_NAME, WindowSKFApi.class);
        } else if (Platform.isLinux()) {
            // JNA maps a bare base name to lib<name>.so on Linux, so SKFInterface resolves to
            // libSKFInterface.so in the registered folders.
            return Native.loadLibrary(DLLLoaderV2.LINUX_SKF_SO, WindowSKFApi.class);
        }
        return null;
    }

    /**
     * 动态的调用JNI
     */
    public static String loadJNIPath() {
        if (Platform.isWindows()) {
            // Unlike loadSKF, this builds a full file path under DLL_LOAD_ROOT, such as
            // ...\HAFsApi.dll on Windows.
            String jniPath = DLL_LOAD_ROOT + File.separator + HAFS_DLL;
            log.info("jniPath: " + jniPath);
            return jniPath;
        } else {
            // Every non-Windows platform gets the Linux naming, e.g.
            // /tmp/jna-dlls/java_pid12345/linux-x86-64/libHAFsApi.so.
            String jniPath = DLL_LOAD_ROOT + File.separator + "lib" + HAFS_DLL_NAME + ".so";
            log.info("jniPath: " + jniPath);
            return jniPath;
        }
    }

    /**
     * 加载HASFS基础接口库路径，是不需要加文件路径，而是传入动态库名称
     */
    public static String loadHAFS() {

        if (Platform.isWindows()) {
            // Windows gets the file name with its extension and Linux the bare base name; other
            // platforms get null.
            return DLLLoaderV2.HAFS_DLL;
        } else if (Platform.isLinux()) {
            return DLLLoaderV2.HAFS_DLL_NAME;
        }
        return null;
    }

    /**
     * 递归删除目录
     */
    private static void deleteFolderRecursive(Path dirPath) throws IOException {
        try {
            // A short pause before walking the folder; an interrupt during it is rethrown
            // unchecked, which cleanOldSoDirs catches and reports as a skipped folder.
            Thread.sleep(100);
            // Reverse path order lists /a/b/c before /a/b before /a, so contents are deleted
            // before their folder.
            Files.walk(dirPath)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            log.info("path:" + path + "已删除");
                        } catch (IOException e) {
                            // A failed delete is logged and the walk continues; the parent folder
                            // then fails too, because it is not empty.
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
     * Recomputes the per-process folder without the arch subfolder, e.g.
     * /tmp/jna-dlls/java_pid12345, which is the parent of DLL_LOAD_ROOT on supported platforms.
     */
    public static String getMainBasePath() {
        String dllBasePath = DLLLoaderV2.getDllBasePath();
        long currentPid = DLLLoaderV2.getCurrentPid();
        String fileName = String.format("java_pid%d", currentPid);
        dllBasePath = dllBasePath + File.separator + fileName;
        return dllBasePath;
    }


}
