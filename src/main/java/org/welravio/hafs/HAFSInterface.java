/*
 * Declares the HAFS operations on a key device: listing and connecting devices, verifying and
 * changing the PIN, logout, formatting, size info, creating, writing, reading, renaming and
 * deleting files and directories, copying a host directory in, and loading the device's directory
 * tree into a LoadNodeRsp. Many methods return a raw BaseResult, so only its result flag and
 * status tell the caller what happened. HAFileSystemManage wraps one implementation and mirrors
 * path changes in its own node map before it delegates.
 */
package org.welravio.hafs;

import java.util.List;
import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;

/**
 * Files are addressed as a directory plus a name; HAFileSystemManage passes backslash-separated
 * relative paths, with a single backslash as the root, so directory \a with name b is the file
 * \a\b.
 */
public interface HAFSInterface {

    /**
     * 1.列举设备
     */
    BaseResult<List<String>, IBaseStatus> HAFS_ListDevs();

    /**
     * 2.获取加载到内存中的DLL
     */
    BaseResult getAPI();

    /**
     * 3.加载HA库
     */
    BaseResult loadHAFS(String rootApi);

    /**
     * 4.连接设备
     */
    BaseResult connectDev(String devName);

    /**
     * 5.断开设备
     */
    BaseResult disconnectDev();

    /**
     * 6.获取设备名序列号
     */
    BaseResult<String, IBaseStatus> getDevSN();

    /**
     * 7.校验用户PIN码
     */
    BaseResult verifyPin(String initPassword);

    /**
     * 8.更改用户PIN码
     */
    BaseResult changePIN(String newPassword, String oldPassword);

    /**
     * 9.用户登出
     */
    BaseResult logout();

    /**
     * 10.格式化设备
     */
    BaseResult formatHA();

    /**
     * 11.获取HAS信息
     */
    BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo();

    /**
     * 12.创建文件
     */
    BaseResult createFile(String dirPath, String fileName);

    /**
     * 13.创建并写入文件
     */
    BaseResult<Boolean, IBaseStatus> createAndWriteFile(String relativePath, String fileName, byte[] data, boolean first);

    /**
     * 14.向文件写入内容
     */
    BaseResult writeFile(String path, String fileName, byte[] data, boolean append);

    /**
     * 15.读文件
     */
    BaseResult<byte[], IBaseStatus> readFile(String filePath, String fileName);
    /**
     * 16.重命名文件
     */
    BaseResult renameFile(String oldPath, String oldName, String newName);

    /**
     * 17.删除指定完整路径文件
     */
    BaseResult deleteFile(String relativePath, String fileName);

    /**
     * 18.创建目录
     */
    BaseResult createDir(String strDirName);

    /**
     * 19.删除路径下文件夹或文件
     */
    BaseResult deleteDir(String strDirName, boolean recursive);

    /**
     * 20.遍历文件夹下的指定子目录内容
     */
    @Deprecated
    BaseResult<Map<String, String>, IBaseStatus> findFileMap(String strDirName, boolean showAll);


    /**
     * 把 ukey 上的文件目录加载到全局的 NODE 上
     */
    BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String path);

    /**
    * 21.复制目录
    */
    BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName);

    /**
    * 22.打印文件 信息
    */
    BaseResult printNodeInfo();

    /**
     * 23.关闭文件系统
     */
    BaseResult close();




}
