/*
 * Keeps an in-memory tree of HAFS nodes in step with the device file system it drives through an
 * HAFSInterface. loginHA connects to a listed device and verifies the PIN, then init loads the
 * tree from the root path, filling rootNode and fileNodeMap, a lookup from relative path to node.
 * The create and delete methods first update the parent node and the map, then forward the call,
 * so the tree is changed even when the device call fails. cacheMap and macCache are only held here
 * and replaced by formatHA, for other code to use.
 */
package org.welravio.hafs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;

/**
 * 文件系统管理器
 */
public class HAFileSystemManage {
    /**
     * Null only after the no-arg constructor; init then reports PARAM_ERROR, but every other
     * method calls it without a check, so it must be set through the other constructor.
     */
    private HAFSInterface hafs;

    /**
     * Maps a relative path, with a single backslash as root and no trailing separator, to its
     * node; null until init, formatHA or setFileNodeMap sets it.
     */
    private Map<String, HAFSNode> fileNodeMap;
    private HAFSNode rootNode;

    private Map<String,HAFSCache> cacheMap = new HashMap<>();
    private MacCache macCache;


    /**
     * Volatile so a change is seen by other threads; set by init and cleared by logoutHA, and
     * while true loginHA returns ok at once without looking at the device name.
     */
    private volatile boolean isLogin;

    public HAFileSystemManage() {

    }

    public HAFileSystemManage(HAFSInterface hafs) {
        this.hafs = hafs;
    }

    public Map<String, HAFSNode> getFileNodeMap() {
        return fileNodeMap;
    }

    public void setFileNodeMap(Map<String, HAFSNode> fileNodeMap) {
        this.fileNodeMap = fileNodeMap;
    }

    public HAFSNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(HAFSNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, HAFSCache> getCacheMap() {
        return cacheMap;
    }

    public void setCacheMap(Map<String, HAFSCache> cacheMap) {
        this.cacheMap = cacheMap;
    }

    public MacCache getMacCache() {
        return macCache;
    }

    public void setMacCache(MacCache macCache) {
        this.macCache = macCache;
    }

    public BaseResult init() {
        if (hafs == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // On failure rootNode, fileNodeMap and isLogin keep their previous values.
        BaseResult<LoadNodeRsp, IBaseStatus> baseResult = loadNode("\\");
        if (!baseResult.getResult()) {
            return baseResult;
        }
        LoadNodeRsp initData = baseResult.getData();
        rootNode = initData.getRootNode();
        fileNodeMap = initData.getFileNodeMap();
        isLogin = Boolean.TRUE;
        return baseResult;
    }

    /**
     * 连接设备，最印即 UKEY 设备
     *
     * @param devName 设备名称
     * @return 设备连接结果：成功 OR 错误code
     */
    public BaseResult connectDev(String devName) {
        // Connects only to a name in the current device list, so an unplugged or misspelt name
        // gives HAFS_DEV_NOT_READY_ERROR without calling connectDev.
        BaseResult<List<String>, IBaseStatus> listDevsResult = hafs.HAFS_ListDevs();
        if (!listDevsResult.getResult()) {
            return listDevsResult;
        }
        List<String> data = listDevsResult.getData();
        if (data.contains(devName)) {
            return hafs.connectDev(devName);
        }
        return BaseResult.error(HAFSStatus.HAFS_DEV_NOT_READY_ERROR);
    }


    /**
     * 用户登录
     *
     * @param devName 设备名称
     * @param pin 用户PIN码
     * @return 登录结果
     */
    public BaseResult loginHA(String devName, String pin) {

        if (isLogin) {
            return BaseResult.ok();
        }

        BaseResult connectResult = connectDev(devName);

        if (!connectResult.getResult()) {
            return connectResult;
        }

        BaseResult verifyResult = hafs.verifyPin(pin);
        // A device that needs formatting is formatted, but the verify result is returned and init
        // is not run, so isLogin stays false; formatHA's own result is ignored, and this calls
        // hafs directly, leaving the cached tree untouched.
        if (verifyResult.getStatus() == HAFSStatus.HAFS_NEED_FORMAT) {
            hafs.formatHA();
            return verifyResult;
        }
        if (!verifyResult.getResult()) {
            return verifyResult;
        }
        // Only after both connect and PIN succeed does init load the tree and set isLogin.
        return init();
    }

    /**
     * 用户退出
     */
    public BaseResult logoutHA() {
        if (isLogin) {
            // The flag is cleared before the device logout, so it stays cleared even if that call
            // fails; the cached tree is kept.
            isLogin = Boolean.FALSE;
            return hafs.logout();
        }
        return BaseResult.ok();
    }

    /**
     * 格式化秘钥盒
     */
    public BaseResult formatHA() {
        // Resets every cache to an empty tree that holds only the root node, keyed by a single
        // backslash, before formatting the device.
        this.fileNodeMap = new HashMap<>();
        this.cacheMap = new HashMap<>();
        this.macCache = new MacCache();
        this.rootNode = new HAFSNode("\\", true);
        this.fileNodeMap.put("\\", this.rootNode);
        return hafs.formatHA();
    }

    /**
     * 创建文件夹
     *
     * @param path 完整文件夹相对路径
     * @return createDir结果
     */
    public BaseResult createDir(String path) {
        // Splits at the last backslash: \a\b gives parent \a and name b, while \a, whose backslash
        // is at index 0, gives the root as parent and name a. The parent must already be in
        // fileNodeMap.
        int lastSlashIndex = path.lastIndexOf("\\");
        String parentPath = lastSlashIndex > 0 ? path.substring(0, lastSlashIndex) : "\\";
        String name = path.substring(lastSlashIndex + 1);
        HAFSNode parentNode = fileNodeMap.get(parentPath);
        HAFSNode childNode = new HAFSNode(name, true);
        childNode.setRelativePath(path);
        parentNode.addChild(childNode);
        fileNodeMap.put(path, childNode);

        return hafs.createDir(path);
    }

    public BaseResult deleteDir(String path) {
        HAFSNode deleteDirNode = fileNodeMap.get(path);
        if (deleteDirNode == null) {
            return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
        }
        // Removes the node from its parent and drops this path and every entry under it.
        int lastSlashIndex = path.lastIndexOf("\\");
        fileNodeMap.get(lastSlashIndex > 0 ? path.substring(0, lastSlashIndex) : "\\").removeChild(deleteDirNode.getName());
        fileNodeMap.remove(path);
        // Descendants are matched by the path plus a separator, so deleting \a leaves a sibling
        // \ab in place.
        fileNodeMap.keySet().removeIf(key -> key.startsWith(path + "\\"));
        // The device delete is always recursive.
        return hafs.deleteDir(path, Boolean.TRUE);
    }

    /**
     * 创建新文件
     *
     * @param path     所在路径
     * @param fileName 文件名
     * @return 创建结果
     */
    public BaseResult createFile(String path, String fileName) {
        String allPath;
        HAFSNode parentNode;
        // The root path already ends in the separator, so the name is appended directly: root plus
        // f gives \f, while \a plus f gives \a\f.
        if ("\\".equals(path)) {
            allPath = path + fileName;
            parentNode = fileNodeMap.get("\\");
        } else {
            allPath = path + "\\" + fileName;
            parentNode = fileNodeMap.get(path);
        }

        HAFSNode childNode = new HAFSNode(fileName, false);
        childNode.setRelativePath(allPath);
        parentNode.addChild(childNode);

        fileNodeMap.put(allPath, childNode);


        // The device gets the directory and name as passed, not the joined path.
        return hafs.createFile(path, fileName);
    }

    /**
     * 删除文件
     */
    public BaseResult deleteFile(String dirPath, String fileName) {
        // dirPath must name a node in fileNodeMap; the child is removed from it by name.
        HAFSNode hafsNode = fileNodeMap.get(dirPath);
        // 根目录下的文件路径不再额外拼接分隔符，与 createFile 保持一致
        String absolutePath = "\\".equals(dirPath) ? dirPath + fileName : dirPath + "\\" + fileName;
        hafsNode.removeChild(fileName);

        fileNodeMap.remove(absolutePath);

        return hafs.deleteFile(dirPath, fileName);
    }


    /**
     * 创建并写入文件
     */
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {

        String allPath;
        HAFSNode parentNode;
        if ("\\".equals(path)) {
            allPath = path + fileName;
            parentNode = fileNodeMap.get("\\");
        } else {
            allPath = path + "\\" + fileName;
            parentNode = fileNodeMap.get(path);
        }

        // A fresh node is built and the map entry replaced whatever append is, even when the file
        // already exists.
        HAFSNode childNode = new HAFSNode(fileName, false);
        childNode.setRelativePath(allPath);
        parentNode.addChild(childNode);

        fileNodeMap.put(allPath, childNode);
        return hafs.createAndWriteFile(path, fileName, data, append);
    }


    /**
     * 给文本写入字节数据
     */
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        // Only the device is touched; the node tree is not updated.
        return hafs.writeFile(path, fileName, data, append);
    }

    /**
     * 用户验证
     */
    public BaseResult verifyPin(String pin) {
        return hafs.verifyPin(pin);
    }

    /**
     * 读取文件内容
     */
    public BaseResult<byte[], IBaseStatus> readFile(String filePath, String fileName) {
        return hafs.readFile(filePath, fileName);
    }

    /**
     * 复制本地目录文件到秘钥盒中
     */
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        return hafs.copyHostDirToHA(strSrcDirName, strDestDirName);
    }

    /**
     * 读取当前文件系统中的文件结构结构
     */
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String path) {
        // Returns the tree without storing it; init is what keeps the result.
        return hafs.loadNode(path);
    }

    public HAFSInterface getHafs() {
        return hafs;
    }


    public BaseResult<HAFSSizeInfo, IBaseStatus> getDeviceStorageInfo() {
        return hafs.getHAFSInfo();
    }
}
