/*
 * Unpacks the platform's native libraries from the classpath into a folder under JNA_SO_DIR and
 * points JNA at that folder. loadSo picks an architecture folder name and a resource folder, then
 * calls copyFolder to copy that resource tree out of the jar or the file system. It appends the
 * folder and its hafs subfolder to jna.library.path and registers a shutdown hook that removes the
 * folder through deleteFolderRecursive. extract copies a single resource, and only when the target
 * file is absent.
 */
package org.welravio.hafs.ydx.subprocess;

import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.jar.JarFile;

import org.welravio.base.SystemEnvUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNAClassLoader {

    private static final Logger log = LoggerFactory.getLogger(JNAClassLoader.class);

    /**
     * @throws IllegalStateException 如果环境变量未配置
     */
    public static void loadSo() {
        // A missing variable throws before the try block, so it surfaces as IllegalStateException
        // rather than being wrapped in RuntimeException.
        String basePath = System.getenv("JNA_SO_DIR");
        if (basePath == null) {
            throw new IllegalStateException("JNA_SO_DIR 未设置");
        }
        System.out.println("JNA_SO_DIR ->" + basePath);

        try {
            String archDir = null;
            // The SystemEnvUtil.isGuoChanOS check comes before the Linux check, so it selects
            // linux-aarch64 even when Platform.isLinux is true; 64-bit Windows yields
            // win32-x86-64.
            if (Platform.isWindows()) {
                archDir = Platform.is64Bit() ? "win32-x86-64" : "win32-x86";
            }
            else if (SystemEnvUtil.isGuoChanOS()) {
                archDir = "linux-aarch64";
            }
            else if (Platform.isLinux()) {
                archDir = Platform.is64Bit() ? "linux-x86-64" : "linux-x86";

            }
            else {
                log.warn("Unsupported platform!");
            }
            File dir = new File( basePath,  archDir);
            // The mkdirs result is ignored; an existing folder is reused, and copyFolder
            // overwrites its files through REPLACE_EXISTING.
            dir.mkdirs(); // 创建目录

            // 拼接完整路径（兼容 Windows 和 Linux）
            String dllLoadPath = dir.getAbsolutePath();
            // The resource folder defaults to the Windows x64 set and is overridden for the other
            // recognised cases; for example, archDir linux-x86-64 selects
            // META-INF/ydx/linux/amd64.
            String sourcePath = "META-INF/ydx/window/x64";
            if (SystemEnvUtil.isGuoChanOS()) {
                sourcePath = "META-INF/ydx/linux/aarch64";
            }
            else {
                if ("win32-x86".equals(archDir)) {
                    sourcePath = "META-INF/ydx/window/x86";
                }
                else if ("linux-x86-64".equals(archDir)) {
                    sourcePath = "META-INF/ydx/linux/amd64";
                }
            }

            Path dllPathObj = Paths.get(dllLoadPath);
            copyFolder(sourcePath, dllPathObj);
            log.info("sourcePath:{}", sourcePath);
            log.info("dllPathObj:{}", dllPathObj);

            // Existing entries are kept and the new ones are appended. With JNA_SO_DIR=/so on
            // 64-bit Linux and no prior value, the property becomes
            // /so/linux-x86-64:/so/linux-x86-64/hafs.
            String old = System.getProperty("jna.library.path", "");
            //有些.so 程序，是依赖子文件夹的比如hafs ，所以用pathSeparator 带上.
            String hafsPath = dllLoadPath + File.separator + "hafs";
            String concatPath = dllLoadPath + File.pathSeparator + hafsPath;
            System.setProperty("jna.library.path", old.isEmpty() ? concatPath : old + File.pathSeparator + concatPath);
            log.info("concatPath:{}", concatPath);

            log.debug("jna.library.path = " + System.getProperty("jna.library.path"));
            log.debug("java.library.path = " + System.getProperty("java.library.path"));
            // The hook deletes the whole extracted folder when the JVM shuts down normally, so
            // nothing copied here outlives the process.
            registerDeleteOnExit(dllPathObj);

        }
        catch (Exception e) {
            // Any failure while copying, including a missing resource folder, is rethrown as
            // RuntimeException with the cause attached.
            throw new RuntimeException("Failed to load DLLs", e);
        }
    }

    /**
     * Each call adds a separate hook, and JVM shutdown hooks run in no fixed order.
     */
    public static void registerDeleteOnExit(Path folder) {

        log.info("注册程序停止，删除子目录{}", folder);
        // 注册 shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                deleteFolderRecursive(folder);
            }
            catch (IOException e) {
                // 不应抛出异常，否则 JVM 可能异常退出
                System.err.println("⚠️ 清理临时目录失败: " + folder + " - " + e.getMessage());
            }
        }));
    }

    private static void deleteFolderRecursive(Path path) throws IOException {
        // A missing path is a no-op. Reverse natural Path order puts a child such as dir/a/b.so
        // before dir/a and dir, so each folder is empty by the time it is deleted. A file that
        // fails to delete also leaves its parents in place, because deleting a non-empty folder
        // fails and is ignored.
        if (!Files.exists(path)) return;

        // 使用反向顺序删除（先删文件，再删目录）
        Files.walk(path)
             .sorted(Comparator.reverseOrder())
             .forEach(p -> {
                 try {
                     Files.deleteIfExists(p);
                 }
                 catch (IOException ignored) {
                     // 忽略单个删除失败，继续尝试删除其他
                 }
             });
    }

    /**
     * 支持从 JAR 或文件系统中复制资源目录到临时目录
     *
     * @param jarResourcePath jar 内部资源路径，如 "META-INF/ydx/window/x64"
     * @param targetDir       目标目录
     */
    public static void copyFolder(String jarResourcePath, Path targetDir) throws Exception {
        // The class loader returns a jar: URL when the code runs from a packaged jar and a file:
        // URL when it runs from a plain classpath folder; the two branches below handle each case.
        URL resource = JNAClassLoader.class.getClassLoader().getResource(jarResourcePath);

        if (resource == null) {
            throw new IllegalArgumentException("资源不存在: " + jarResourcePath);
        }

        String urlStr = resource.toString();

        // For a URL like jar:file:/app/x.jar!/META-INF/ydx/linux/amd64, the jar path is the text
        // between jar:file: and !, here /app/x.jar. That path is URL-decoded, so %20 becomes a
        // space.
        if (urlStr.startsWith("jar:")) {
            // 处理 JAR 包中的资源
            String jarPath = urlStr.substring("jar:file:".length(), urlStr.indexOf("!"));
            try (JarFile jarFile = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
                // The trailing slash stops a sibling such as META-INF/ydx/window/x64bak from
                // matching. The folder's own entry strips to an empty name and resolves to
                // targetDir itself.
                String prefix = jarResourcePath.endsWith("/") ? jarResourcePath : jarResourcePath + "/";

                jarFile.stream()
                       .filter(e -> e.getName().startsWith(prefix))
                       .forEach(entry -> {
                           try (InputStream in = jarFile.getInputStream(entry)) {
                               Path outFile = targetDir.resolve(entry.getName().substring(prefix.length()));
                               if (entry.isDirectory()) {
                                   Files.createDirectories(outFile);
                               }
                               else {
                                   // Parents are created for every file because jar entries may
                                   // come without their directory entries or before them.
                                   Files.createDirectories(outFile.getParent());
                                   Files.copy(in, outFile, StandardCopyOption.REPLACE_EXISTING);
                               }
                           }
                           catch (IOException ex) {
                               // Checked exceptions cannot leave the lambda, so they are wrapped,
                               // and the wrapped exception stops the rest of the copy.
                               throw new UncheckedIOException(ex);
                           }
                       });
            }
        }
        else {
            // 处理文件系统中的资源（IDE 或解压后）
            Path sourcePath = Paths.get(resource.toURI());
            // Files.walk starts with sourcePath itself, whose empty relative path maps to
            // targetDir, and lists each folder before its contents. Each destination folder
            // therefore exists before files are copied into it.
            Files.walk(sourcePath)
                 .forEach(p -> {
                     try {
                         Path dest = targetDir.resolve(sourcePath.relativize(p).toString());
                         if (Files.isDirectory(p)) {
                             Files.createDirectories(dest);
                         }
                         else {
                             Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                         }
                     }
                     catch (IOException e) {
                         throw new UncheckedIOException(e);
                     }
                 });
        }
    }

    /**
     * Copies one resource to dllLoadPath/dllName only when that file does not exist yet, so an
     * existing file is left untouched; a newly copied file is marked for deletion at JVM exit.
     */
    private static void extract(String resourcePath, String dllLoadPath, String dllName) throws IOException {
        URL resource = JNAClassLoader.class.getClassLoader().getResource(resourcePath);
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
}
