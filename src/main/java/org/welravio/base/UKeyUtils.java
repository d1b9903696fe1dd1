/*
 * Helpers that choose how device libraries are loaded and that wrap common file reads and writes
 * on the device. For vendor YDX on Windows or Linux, loadSKF and loadHaManage ignore the given
 * path and take libraries from DLLLoaderV2, whose first use extracts them to disk; other cases
 * load from the caller's path. writeFile and readFile each make two device calls and return the
 * status of the first one that fails.
 */
package org.welravio.base;

import com.sun.jna.Platform;

import java.net.URL;
import java.net.URLDecoder;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.impl.JnaHAFSObj;
import org.welravio.hafs.ydx.impl.LinuxX64HAFSObj;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.imp.DefaultSKF;

/**
 * @description: 提供常用的智能密码键盘底层方法工具类
 */
public class UKeyUtils {

    /**
     * No instances; every member is static.
     */
    private UKeyUtils() {
    }

    /**
     * 加载SKF
     */
    public static SKFInterface loadSKF(UKeyManuEnum manuEnum, String skfPath) {
        // A null or empty path returns null even for YDX, whose branches never use the path.
        if (skfPath == null || "".equals(skfPath)) {
            return null;
        }
        // 遇到客开的在下面按照枚举列表进行扩展
        if (manuEnum == UKeyManuEnum.YDX && Platform.isWindows()) {
            DefaultSKF defaultSKF = new DefaultSKF();
            // Calling DLLLoaderV2 here runs its static extraction if that has not happened yet.
            defaultSKF.setUkey(DLLLoaderV2.loadSKF());
            return defaultSKF;
        } else if (manuEnum == UKeyManuEnum.YDX && Platform.isLinux()) {
            DefaultSKF defaultSKF = new DefaultSKF();
            defaultSKF.setUkey(DLLLoaderV2.loadSKF());
            return defaultSKF;
        } else {
            // Any other vendor or platform, such as YDX on macOS, passes the path to DefaultSKF.
            return new DefaultSKF(skfPath);
        }
    }

    /**
     * 加载HAFS实现：安卓实现类名或资源中的动态库
     */
    public static HAFSInterface loadHafs(String hafsPath) {
        if (hafsPath == null || "".equals(hafsPath)) {
            return null;
        }
        // The Android implementation is named by class, so it is created by reflection with its
        // no-argument constructor; any reflection failure is rethrown unchecked.
        if (LoadCliPath.YDX_HAFS_ANDROID.equals(hafsPath)) {
            try {
                Class<?> aClass = Class.forName(hafsPath);
                return (HAFSInterface) aClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Otherwise the path is a classpath resource, e.g. META-INF/ydx/hafs/JNIHAFsApi.dll, whose
        // URL path is decoded (%20 becomes a space) and passed to the loader.
        URL resource = UKeyUtils.class.getClassLoader().getResource(hafsPath);
        if (resource == null) {
            throw new RuntimeException("Failed to loadHafs");
        }
        hafsPath = URLDecoder.decode(resource.getPath());
        return new JnaHAFSObj(hafsPath);
    }


    /**
     * 写文件公共方法
     *
     * @param skf           SKF接口
     * @param fileName      文件名称
     * @param data          字节数据
     * @param ulReadRights  读权限
     * @param ulWriteRights 写权限
     * @return 是否成功
     */
    public static BaseResult<Boolean, IBaseStatus> writeFile(SKFInterface skf, String fileName,
                                                             byte[] data, long ulReadRights, long ulWriteRights) {
        // A null data array throws here; the device file is created with exactly data.length bytes
        // and then filled by a second call.
        int len = data.length;

        BaseResult createFileResult = skf.createFile(fileName, len, ulReadRights, ulWriteRights);
        // 创建失败
        if (!createFileResult.getResult()) {
            // If creation fails, nothing is written and the create status is returned.
            return BaseResult.error(createFileResult.getStatus());
        }
        // 后面创建成功
        BaseResult writeFileResult = skf.writeFile(fileName, data, len);
        if (!writeFileResult.getResult()) {
            return BaseResult.error(writeFileResult.getStatus());
        } else {
            return BaseResult.okData(Boolean.TRUE);
        }
    }

    /**
     * 读文件公共方法
     *
     * @param skf      SKF接口
     * @param fileName 文件名称
     * @return 字节数据
     */
    public static BaseResult<byte[], IBaseStatus> readFile(SKFInterface skf, String fileName) {
        // 获取文件信息，获取文件大小
        BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> fileInfo = skf.getFileInfo(fileName);
        // 获取信息失败
        if (!fileInfo.getResult()) {
            return BaseResult.error(fileInfo.getStatus());
        }
        // 获取信息成功，则数据中获取文件大小
        Struct_FILEATTRIBUTE data = fileInfo.getData();
        // The size from the file attributes becomes the read length, so the whole file is read in
        // one call.
        int fileSize = data.FileSize;
        // 读取文件数据
        return skf.readFile(fileName, fileSize);
    }

    /**
     * 获取对象封装类
     */
    public static HAFileSystemManage loadHaManage(UKeyManuEnum manuEnum, String hafsPath) {
        if (hafsPath == null || "".equals(hafsPath)) {
            return null;
        }
        // Linux aarch64 is tested first and wins for any vendor; hafsPath only reaches the last
        // branch but must still be non-empty in every case.
        if (SystemEnvUtil.isGuoChanOS()) {
            //使用新的加载,后期适当进行扩展
            String path = DLLLoaderV2.loadHAFS();
            HAFSInterface hafsInterface = new LinuxX64HAFSObj(path);
            return new HAFileSystemManage(hafsInterface);
        } else if (manuEnum == UKeyManuEnum.YDX && Platform.isWindows()) {
            //使用新的加载,后期适当进行扩展
            String path = DLLLoaderV2.loadHAFS();
            HAFSInterface hafsInterface = new JnaHAFSObj(path);
            return new HAFileSystemManage(hafsInterface);
        } else if (manuEnum == UKeyManuEnum.YDX && Platform.isLinux()) {
            String path = DLLLoaderV2.loadHAFS();
            // Both Linux branches pass the bare name HAFsApi, while Windows passes HAFsApi.dll.
            HAFSInterface hafsInterface = new LinuxX64HAFSObj(path);
            return new HAFileSystemManage(hafsInterface);
        } else {
            //兼容早前为经过修改的模式
            HAFSInterface hafsInterface = loadHafs(hafsPath);
            return new HAFileSystemManage(hafsInterface);
        }
    }

}
