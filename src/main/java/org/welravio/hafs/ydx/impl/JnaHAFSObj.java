/*
 * Implements HAFSInterface on top of a native HAFS library that JNA binds to the WindowHAFsApi
 * interface, covering device listing, connection, PIN handling, formatting, capacity queries, file
 * and directory operations and directory-tree walks. A library must be bound first, by the libName
 * constructor or loadHAFS, and then connectDev stores the device handle p_hdev that the later
 * device calls pass on. Most calls go through BaseHAFSHandlerV2.invokeMethod by native function
 * name and map its status into a BaseResult. File reads and writes run as FileOperation callbacks
 * passed to HafsFileHandler.withFile, and directory walks call the native find functions directly.
 * One static lock, shared by every instance, serializes connect, PIN verification, format, file
 * and directory deletion, directory creation and host copy; the other calls run without it.
 */
package org.welravio.hafs.ydx.impl;

import com.BelteRio.HAFsErr;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.ydx.BaseHAFSHandlerV2;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.welravio.hafs.ydx.cli.CUS_HAFS_FIND_DATA;
import org.welravio.hafs.ydx.cli.CustomHAFsDef;
import org.welravio.hafs.ydx.cli.WindowHAFsApi;
import org.welravio.hafs.ydx.file.FileOperation;
import org.welravio.hafs.ydx.file.HafsFileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnaHAFSObj implements HAFSInterface {
    Logger log = LoggerFactory.getLogger(JnaHAFSObj.class);
    /**
     * Native binding that every call goes through; set by the libName constructor or loadHAFS and
     * set to null by close, so any device call after close or before loading has no library to
     * call.
     */
    public WindowHAFsApi INSTANCE;
    /**
     * File-level operations are delegated to this shared handler, which receives the library
     * binding, the device handle and the open flags on each call.
     */
    private HafsFileHandler hafsFileHandler = HafsFileHandler.getInstance();
    /**
     * Static, so one lock covers all instances in the JVM. It only serializes the methods that
     * take it and does not guard reads of p_hdev elsewhere.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Device handle produced by HAFS_ConnectDev. It stays null until connectDev succeeds, so
     * device calls made earlier pass a null handle. Because it is volatile, a handle written under
     * the lock in connectDev is visible to threads that read it without the lock.
     */
    private volatile Pointer p_hdev = null;
    /**
     * Holds the name passed to the last successful connectDev; a failed connect leaves the
     * previous value.
     */
    private String deviceName;

    /**
     * Leaves INSTANCE null, so loadHAFS must run before any device call.
     */
    public JnaHAFSObj() {
    }

    public JnaHAFSObj(String libName) {
        // Native.loadLibrary maps each WindowHAFsApi method to the native function of the same
        // name in the named library.
        INSTANCE = Native.loadLibrary(libName, WindowHAFsApi.class);
    }

    /**
     * Uses a two-pass size query: the first call passes a NULL buffer so the library only reports
     * the required byte length and the device count, and the second call fills a buffer of exactly
     * that length.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        IntByReference pulDrivesLen = new IntByReference();
        IntByReference pulDriveNum = new IntByReference();
        // Pointer.NULL as the buffer asks only for sizes; the explicit parameter types let the
        // null-buffer slot still resolve to the Pointer parameter.
        Object[] args = new Object[]{Pointer.NULL, pulDrivesLen, pulDriveNum};
        Class<?>[] classArg = new Class<?>[]{Pointer.class, IntByReference.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ListDevs", args, classArg);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        // The length reported by the first pass sizes the native buffer, so a device added between
        // the two passes is not guaranteed to fit.
        int deviceLen = pulDrivesLen.getValue();
        Memory memory = new Memory(deviceLen);
        try {
            args = new Object[]{memory, pulDrivesLen, pulDriveNum};
            // Reuses the same length and count references, so the second pass receives the size
            // reported by the first one.
            baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ListDevs", args, classArg);
            if (!baseResult.getResult()) {
                return BaseResult.error(baseResult.getStatus());
            }
            // The bytes are copied into a Java array before the finally block clears the native
            // buffer, so parsing does not depend on native memory.
            byte[] bytes = memory.getByteArray(0, deviceLen);
            return BaseResult.okData(BaseHAFSHandlerV2.parseEnumStr(bytes));
        } finally {
            // Zeroes the native buffer on every path, including the error returns inside the try.
            memory.clear();
        }
    }

    /**
     * Hands out the raw binding, which is null before a library is loaded or after close.
     */
    @Override
    public BaseResult getAPI() {
        return BaseResult.okData(INSTANCE);
    }


    /**
     * Replaces any earlier binding; p_hdev and deviceName are left untouched, so a handle from the
     * previous connection is still what later calls pass.
     */
    @Override
    public BaseResult loadHAFS(String libName) {
        INSTANCE = Native.loadLibrary(libName, WindowHAFsApi.class);
        return BaseResult.ok();
    }

    /**
     * 连接设备
     *
     * @param devName 设备名称
     * @return
     */
    @Override
    public BaseResult connectDev(String devName) {
        // Held across the native connect and both field writes, so another locked operation cannot
        // run between the handle being obtained and being stored.
        lock.lock();
        try {
            // Receives the handle the library allocates; it is read only when the call reports
            // success.
            PointerByReference pointerByReference = new PointerByReference();
            Object[] args = new Object[]{devName, pointerByReference};
            BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ConnectDev", args, null);
            if (!baseResult.getResult()) {
                return baseResult;
            }
            // Only a successful connect updates the stored name and handle; on failure the
            // previous values stay in place.
            deviceName = devName;
            p_hdev = pointerByReference.getValue();
            return baseResult;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 断开设备连接
     *
     * @return
     */
    @Override
    public BaseResult disconnectDev() {
        // Passes the current handle without taking the lock. The stored handle is not reset here,
        // so later calls still pass the same pointer.
        Object[] args = new Object[]{p_hdev};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_DisconnectDev", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        return baseResult;
    }

    /**
     * 获取设备SN
     *
     * @return
     */
    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        // The serial number buffer is a fixed 64 bytes; the string ends at the first NUL, so
        // unused trailing bytes are not part of the result.
        int len = 64;
        byte[] bytes = new byte[len];
        // JNA passes the Java byte array as native memory and copies the written bytes back into
        // it after the call returns.
        Object[] args = new Object[]{p_hdev, bytes, len};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_GetDevSN", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        // Decoding uses JNA's default encoding, the platform charset unless jna.encoding is set.
        return BaseResult.okData(Native.toString(bytes));
    }


    /**
     * 校验Pin
     *
     * @param pin
     * @return
     */
    @Override
    public BaseResult verifyPin(String pin) {
        // Runs under the shared lock, so it cannot overlap connectDev or the other locked
        // operations.
        lock.lock();
        try {
            // Receives a byte written by the native PIN check; the result returned depends only on
            // the call status.
            ByteByReference pbTrials = new ByteByReference();
            Object[] args = new Object[]{p_hdev, pin, pbTrials};
            BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_VerifyPIN", args, null);
            if (baseResult.getResult()) {
                return baseResult;
            }
            return BaseResult.error(baseResult.getStatus());
        } finally {
            lock.unlock();
        }
    }


    /**
     * 修改Pin
     *
     * @param strOldPIN 旧密码
     * @param strNewPIN 新密码
     * @return
     */
    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        // Unlike verifyPin this runs without the lock. A failure returns an error carrying the
        // native status, and success returns the invoke result as is.
        ByteByReference pbTrials = new ByteByReference();
        Object[] args = new Object[]{p_hdev, strOldPIN, strNewPIN, pbTrials};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ChangePIN", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        return baseResult;
    }

    /**
     * 注销
     *
     * @return
     */
    @Override
    public BaseResult logout() {
        // Uses the stored handle without locking; a failure is rewrapped as an error with the same
        // status.
        Object[] args = new Object[]{p_hdev};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_Logout", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        return baseResult;
    }

    /**
     * 格式化
     *
     * @return
     */
    @Override
    public BaseResult formatHA() {
        lock.lock();
        try {
            // HAFS_FORMAT_FAST is the only format mode this class requests.
            Object[] args = new Object[]{p_hdev, CustomHAFsDef.HAFS_FORMAT_FAST};
            BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_Format", args, null);
            if (baseResult.getResult()) {
                return baseResult;
            }
            return BaseResult.error(baseResult.getStatus());
        } finally {
            lock.unlock();
        }
    }


    /**
     * 获取HAFS存储容量信息
     *
     * @return
     */
    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        // Queries the total size first and stops there on failure, so the free-size call is made
        // only after the total-size call succeeds.
        IntByReference totalSize = new IntByReference();
        Object[] args = new Object[]{p_hdev, totalSize};
        BaseResult<Integer, IBaseStatus> hafsGetTotalSize = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_GetTotalSize", args, null);
        if (!hafsGetTotalSize.getResult()) {
            return BaseResult.error(hafsGetTotalSize.getStatus());
        }

        // A fresh reference for the second query keeps the total value intact.
        IntByReference freeSize = new IntByReference();
        args = new Object[]{p_hdev, freeSize};
        BaseResult<Integer, IBaseStatus> hafsGetFreeSize = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_GetFreeSize", args, null);
        if (!hafsGetFreeSize.getResult()) {
            return BaseResult.error(hafsGetFreeSize.getStatus());
        }

        // Both values are stored as the ints the library reported, with no unit conversion.
        HAFSSizeInfo hafsSizeInfo = new HAFSSizeInfo();
        hafsSizeInfo.setFreeSize(freeSize.getValue());
        hafsSizeInfo.setTotalSize(totalSize.getValue());
        return BaseResult.okData(hafsSizeInfo);
    }


    /**
     * 创建文件
     *
     * @param path
     * @param fileName
     * @return
     */
    @Override
    public BaseResult createFile(String path, String fileName) {
        //8388608: 打开时创建文件
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName,
                CustomHAFsDef.HAFS_FILE_CREATE_NEW,
                new FileOperation<Boolean>() {
                    // The callback does no work with the handle, so the effect of createFile is
                    // opening with HAFS_FILE_CREATE_NEW and nothing more.
                    @Override
                    public BaseResult<Boolean, IBaseStatus> execute(PointerByReference phFile) {
                        return BaseResult.okData(Boolean.TRUE);
                    }
                });
    }


    /**
     * 给文件写入数据
     *
     * @param path
     * @param fileName
     * @param data     内容
     * @param append   是否追加
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data,
                                                               boolean append) {
        // Its body matches writeFile except for the open flag: this opens with
        // HAFS_FILE_CREATE_NEW, while writeFile opens with HAFS_FILE_READ_WRITE.
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName, CustomHAFsDef.HAFS_FILE_CREATE_NEW, new FileOperation<Boolean>() {
            @Override
            public BaseResult<Boolean, IBaseStatus> execute(PointerByReference phFile) {
                // The callback reads the open file handle from phFile and uses it for seek,
                // truncate and write.
                Pointer filePoint = phFile.getValue();
                if (append) {
                    //如果是追加的情况, 文件指针 移动到 文件结尾
                    INSTANCE.HAFS_SetFilePos(filePoint, CustomHAFsDef.HAFS_FILE_END, 0);
                } else {
                    //覆盖写入时, 清空文件并把文件指针移到头部
                    INSTANCE.HAFS_Truncate(filePoint, 0);
                    INSTANCE.HAFS_SetFilePos(filePoint, CustomHAFsDef.HAFS_FILE_BEGIN, 0);
                }

                // Receives the count of bytes the native write reports; the code checks only the
                // call status.
                IntByReference intByReference = new IntByReference();
                Class[] paramType = new Class[]{Pointer.class, Pointer.class, Integer.class, IntByReference.class};
                int dataLen = data.length;
                // The payload is copied into native memory first; an empty array still gets a
                // one-byte Memory, as JNA rejects a zero-length one.
                Memory inputMemory = new Memory(Math.max(dataLen, 1));
                try {
                    // Only dataLen bytes are copied and declared to the library. For example, a
                    // 10-byte array gives a 10-byte buffer and a length of 10, while an empty
                    // array gives a 1-byte buffer and a length of 0, so nothing is written.
                    inputMemory.write(0, data, 0, dataLen);
                    Object[] args = new Object[]{filePoint, inputMemory, dataLen, intByReference};
                    // The explicit parameter types keep the Memory argument matched to the Pointer
                    // parameter of the native write.
                    BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_WriteFile", args, paramType);

                    if (!baseResult.getResult()) {
                        return BaseResult.error(baseResult.getStatus());
                    }
                    return BaseResult.okData(Boolean.TRUE);
                } finally {
                    // Zeroes the native copy of the payload whether the write succeeded or not.
                    inputMemory.clear();
                }
            }
        });
    }


    /**
     * 给文件写入数据
     *
     * @param path
     * @param fileName
     * @param data     内容
     * @param append   是否追加
     * @return
     */
    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        // Opens an existing file for read and write. Overwriting truncates to zero before writing,
        // and appending seeks to the end with offset 0.
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName,
                CustomHAFsDef.HAFS_FILE_READ_WRITE,
                new FileOperation<Boolean>() {

                    @Override
                    public BaseResult<Boolean, IBaseStatus> execute(PointerByReference phFile) {
                        Pointer filePoint = phFile.getValue();
                        if (append) {
                            //如果是追加的情况, 文件指针 移动到 文件结尾
                            INSTANCE.HAFS_SetFilePos(filePoint, CustomHAFsDef.HAFS_FILE_END, 0);
                        } else {
                            //覆盖写入时, 清空文件并把文件指针移到头部
                            INSTANCE.HAFS_Truncate(filePoint, 0);
                            INSTANCE.HAFS_SetFilePos(filePoint, CustomHAFsDef.HAFS_FILE_BEGIN, 0);
                        }

                        IntByReference intByReference = new IntByReference();
                        Class[] paramType = new Class[]{Pointer.class, Pointer.class, Integer.class, IntByReference.class};
                        int dataLen = data.length;
                        // Sized the same way as in createAndWriteFile: at least one byte, even for
                        // an empty payload.
                        Memory inputMemory = new Memory(Math.max(dataLen, 1));
                        try {
                            inputMemory.write(0, data, 0, dataLen);
                            Object[] args = new Object[]{filePoint, inputMemory, dataLen, intByReference};
                            BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_WriteFile", args, paramType);

                            if (!baseResult.getResult()) {
                                return BaseResult.error(baseResult.getStatus());
                            }
                            return BaseResult.okData(Boolean.TRUE);
                        } finally {
                            inputMemory.clear();
                        }
                    }
                });
    }

    /**
     * Reads the whole file in one call. The length is taken from the library first, so the buffer
     * matches the file size at that moment.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName,
                CustomHAFsDef.HAFS_FILE_READ_WRITE,
                new FileOperation<byte[]>() {

                    @Override
                    public BaseResult<byte[], IBaseStatus> execute(PointerByReference phFile) {
                        Pointer filePoint = phFile.getValue();
                        //获取readFile长度
                        IntByReference pulFileLen = new IntByReference();
                        // The length query's status is not inspected; the reference is read
                        // directly.
                        INSTANCE.HAFS_GetFileLength(filePoint, pulFileLen);
                        int fileLen = pulFileLen.getValue();
                        // Returning early also avoids allocating a zero-size Memory and issuing a
                        // read of length 0.
                        if (fileLen == 0) {
                            //空文件
                            return BaseResult.okData(new byte[0]);
                        }

                        IntByReference pulReadLen = new IntByReference();
                        // The buffer is exactly the reported file length, and the same value is
                        // passed as the read length.
                        Memory outMemory = new Memory(fileLen);
                        try {
                            Object[] args = new Object[]{filePoint, outMemory, fileLen, pulReadLen};
                            Class[] paramType = new Class[]{Pointer.class, Pointer.class, Integer.class, IntByReference.class};
                            BaseResult<Integer, IBaseStatus> hafsReadFile = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ReadFile", args, paramType);
                            if (!hafsReadFile.getResult()) {
                                return BaseResult.error(hafsReadFile.getStatus());
                            }

                            //注意这里: 文件大小与实际读取大小可能不同
                            if (fileLen != pulReadLen.getValue()) {
                                // A short read is treated as a failure rather than returning
                                // partial data. For example, with fileLen 100 and a reported read
                                // of 80, the mismatch is logged and the caller gets an error
                                // result with a null status.
                                log.error("readFile error! needlen:{}, readLen:{}",
                                        fileLen, pulReadLen.getValue());
                                return BaseResult.error(null);
                            }

                            // getByteArray copies out of native memory, so the data survives the
                            // clear in the finally block.
                            byte[] readData = outMemory.getByteArray(0, fileLen);
                            byte[] outData = new byte[fileLen];
                            System.arraycopy(readData, 0, outData, 0, fileLen);
                            return BaseResult.okData(outData);
                        } finally {
                            // Zeroes the native buffer on every exit path after allocation.
                            outMemory.clear();
                        }
                    }
                });
    }


    /**
     * 重命名文件
     *
     * @param path    目录 如：  源文件:  /app_data/filename.dat       目标文件： /app_data/config.json
     *                path = "/app_data"
     *                oldName="filename.dat"
     *                newName="config.json"
     * @param oldName
     * @param newName
     * @return
     */
    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        // Joins the directory and name with a backslash and then collapses each run of backslashes
        // into one. For example, path "\app_data\" and name "a.dat" become "\app_data\\a.dat" and
        // then "\app_data\a.dat". Forward slashes are not touched.
        String absoluteOldPath = path + "\\" + oldName;
        String absoluteNewPath = path + "\\" + newName;
        // In the Java source the regex matches one or more backslashes, and the replacement string
        // yields a single literal backslash.
        absoluteOldPath = absoluteOldPath.replaceAll("\\\\+", "\\\\");
        absoluteNewPath = absoluteNewPath.replaceAll("\\\\+", "\\\\");

        Object[] args = new Object[]{p_hdev, absoluteOldPath, absoluteNewPath};
        // The invoke result is returned as is, without the error rewrapping used elsewhere, and no
        // lock is taken.
        return BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_RenameFile", args, null);

    }


    /**
     * 删除文件
     *
     * @param path
     * @param fileName
     * @return
     */
    @Override
    public BaseResult deleteFile(String path, String fileName) {
        lock.lock();
        try {
            // Builds the path the same way as renameFile, so duplicate separators at the join
            // point collapse to one.
            String absolutePath = path + "\\" + fileName;
            absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
            Object[] args = new Object[]{p_hdev, absolutePath};
            return BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_DeleteFile", args, null);
        } finally {
            lock.unlock();
        }

    }

    /**
     * The path goes to the library unchanged, with no separator normalization, under the shared
     * lock.
     */
    @Override
    public BaseResult createDir(String path) {
        lock.lock();
        try {
            Object[] args = new Object[]{p_hdev, path};
            return BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_CreateDir", args, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 删除目录
     *
     * @param path      所在目录
     * @param deleteAll 是否递归删除 ture:递归删除子目录，false:只删除path目录(不能存在子目录)
     * @return
     */
    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        lock.lock();
        try {
            // Defaults to recursive deletion; only deleteAll false switches to the directory-only
            // flag.
            int tag = CustomHAFsDef.HAFS_DELETE_ALL_FILES;
            if (!deleteAll) {
                tag = CustomHAFsDef.HAFS_DELETE_DIR_ONLY;
            }
            Object[] args = new Object[]{p_hdev, path, tag};
            return BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_DeleteDir", args, null);
        } finally {
            lock.unlock();
        }
    }


    @Override
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion) {
        return null;
    }


    /**
     * 查找文件名,并组装成Node树
     *
     * @param
     * @return
     */
    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        // Every node found is indexed by its path key in this map, next to the tree rooted at
        // dirPath.
        Map<String, HAFSNode> fileNodeMap = new HashMap<>();

        //构造根节点
        HAFSNode rootNode = new HAFSNode(dirPath, true);
        // The root is keyed by dirPath exactly as given, while the nodes below are keyed by the
        // full names the find data reports.
        fileNodeMap.put(dirPath, rootNode);
        rootNode.setRelativePath(dirPath);

        // findNode only logs enumeration errors and does not report them back, so this method
        // returns ok with whatever nodes were collected before a failure.
        findNode(rootNode, fileNodeMap);

        LoadNodeRsp loadNodeRsp = new LoadNodeRsp();
        loadNodeRsp.setRootNode(rootNode);
        //放入所有key -> HAFSNode
        loadNodeRsp.setFileNodeMap(fileNodeMap);

        return BaseResult.okData(loadNodeRsp);
    }


    /**
     * 拷贝宿主机目录 strSrcDirName 到设备目录 strDestDirName
     *
     * @param strSrcDirName
     * @param strDestDirName
     * @return
     */
    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        // Copies from the host directory to the device directory in one native call, made under
        // the shared lock.
        lock.lock();
        try {
            Object[] args = new Object[]{p_hdev, strSrcDirName, strDestDirName};
            return BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_CopyHostDirToHA", args, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Walks one device directory depth-first. The first pass calls FindFirstFile and later passes
     * call FindNextFile on the same handle and the same find-data structure, and each subdirectory
     * is walked recursively before the loop moves on. The parent's search handle therefore stays
     * open while its children are enumerated.
     */
    private void findNode(HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        //子目录的查找路径(以 \ 结尾)
        String strFindName = null;
        //这个结构体用来存取文件/文件夹信息，1. 用来获取第一个文件(FirstFile) 2. 用来保存当前文件信息(NextFile)
        CUS_HAFS_FIND_DATA cusHafsFindData = null;
        //查找句柄，在FindFirstFile()中返回
        PointerByReference phFind = null;

        String strDirname = parentNode.getRelativePath();
        // Search paths must end with a backslash, so "\app" becomes "\app\" while "\app\" is used
        // unchanged.
        if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
            strDirname = strDirname + "\\";
        }

        try {
            while (true) {
                // phFind stays null only until the first pass, which is how the loop chooses
                // FindFirstFile over FindNextFile.
                if (null == phFind) {
                    phFind = new PointerByReference();
                    cusHafsFindData = new CUS_HAFS_FIND_DATA();
                    // No handle is closed on the failure paths here, since none was returned to
                    // close; an empty directory ends the walk quietly and other codes are logged.
                    int i = INSTANCE.HAFS_FindFirstFile(p_hdev, strDirname, phFind, cusHafsFindData);
                    //目录下没有文件
                    if (i == HAFsErr.HAFS_FILE_NOT_FOUND_ERROR) {
                        return;
                    }
                    if (0 != i) {
                        log.error("HAFS_FindFirstFile error: parent: {},  path: {}",
                                parentNode.getName(), parentNode.getRelativePath());
                        return;
                    }
                } else {
                    // FindNextFile overwrites the same structure, so each entry's fields must be
                    // read before the next pass.
                    int i = INSTANCE.HAFS_FindNextFile(phFind.getValue(), cusHafsFindData);
                    //没有更多文件
                    if (i == HAFsErr.HAFS_NO_MORE_ITEM) {
                        // The search handle is closed on normal completion, on FindNextFile errors
                        // and in the catch block.
                        INSTANCE.HAFS_FindClose(phFind.getValue());
                        return;
                    }
                    if (0 != i) {
                        log.error("HAFS_FindNextFile error: parent: {},  path: {}",
                                parentNode.getName(), parentNode.getRelativePath());
                        INSTANCE.HAFS_FindClose(phFind.getValue());
                        return;
                    }
                }
                String strFullFileName = cusHafsFindData.getStrFullFileName();
                //拿到当前的目录下的文本信息

                //0x40000: 目录属性
                if (CustomHAFsDef.HAFS_FILE_TYPE_DIR == (cusHafsFindData.getUlFileAttributes() & CustomHAFsDef.HAFS_FILE_TYPE_DIR)) {
                    log.debug("Folder: " + strFullFileName);
                    strFindName = strFullFileName + "\\";
                    // The name is everything after the last backslash. For a directory "\app\cfg"
                    // the node name is "cfg", its relative path is "\app\cfg\" and its map key is
                    // "\app\cfg", without the trailing backslash.
                    int lastSlashIndex = strFullFileName.lastIndexOf("\\");
                    String name = strFullFileName.substring(lastSlashIndex + 1);
                    HAFSNode dirNode = new HAFSNode(name, true);
                    dirNode.setRelativePath(strFindName);
                    parentNode.addChild(dirNode);

                    fileNodeMap.put(strFullFileName, dirNode);
                    // Recursing here uses the directory's trailing-backslash relative path as its
                    // search path.
                    findNode(dirNode, fileNodeMap);
                } else {
                    //找到文件
                    log.debug("File: " + strFullFileName);
                    // For a file "\app\a.txt" the node name is "a.txt", and the full name serves
                    // as both its relative path and its map key.
                    int lastSlashIndex = strFullFileName.lastIndexOf("\\");
                    String name = strFullFileName.substring(lastSlashIndex + 1);
                    HAFSNode fileTypeNode = new HAFSNode(name, false);
                    fileTypeNode.setRelativePath(strFullFileName);
                    parentNode.addChild(fileTypeNode);
                    fileNodeMap.put(strFullFileName, fileTypeNode);
                }
            }
        } catch (Exception e) {
            // Any runtime exception during the walk ends only this level. Nodes already added stay
            // in the tree and map, and the open handle is closed.
            log.error("findNode error: ", e);
            if (null != phFind) {
                INSTANCE.HAFS_FindClose(phFind.getValue());
            }
            return;
        }
    }

    /**
     * Logs every entry from the device root; nothing is collected or returned beyond ok.
     */
    @Override
    public BaseResult printNodeInfo() {
        findFile("\\");
        return BaseResult.ok();
    }

    /**
     * Only the library reference is dropped and no native function is called, so disconnectDev has
     * to be called first if the device connection must be ended.
     */
    @Override
    public BaseResult close() {
        INSTANCE = null;
        return BaseResult.ok();
    }

    /**
     * Logs one directory level while gathering its subdirectory search paths, closes the handle,
     * and only then recurses into each one. Unlike findNode, only one find handle is open at a
     * time, and the walk goes level by level within each directory.
     */
    private void findFile(String root) {
        PointerByReference filePointer = new PointerByReference();
        CUS_HAFS_FIND_DATA cusHafsFindData = new CUS_HAFS_FIND_DATA();
        List<String> subDirPath = new ArrayList<String>();

        // Status codes are compared through HAFSStatus as strings, whereas findNode compares the
        // raw ints against HAFsErr.
        int i = INSTANCE.HAFS_FindFirstFile(p_hdev, root, filePointer, cusHafsFindData);
        if (HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR.getErrorCode().equals(String.valueOf(i))) {
            return;
        }
        if (0 != i) {
            HAFSStatus.getErrorInfo(String.valueOf(i));
            return;
        }

        // The entry from FindFirstFile has to be handled before the loop, because the loop starts
        // with FindNextFile.
        String printFirst = printNodeInfoDetail(cusHafsFindData);
        if (printFirst != null) {
            subDirPath.add(printFirst);
        }
        boolean haveNext = true;
        Pointer value = filePointer.getValue();
        // Each directory entry adds its search path to subDirPath, while file entries are only
        // logged.
        while (haveNext) {
            int ret = INSTANCE.HAFS_FindNextFile(value, cusHafsFindData);
            if (HAFSStatus.HAFS_NO_MORE_ITEM.getErrorCode().equals(String.valueOf(ret))) {
                haveNext = false;
                break;
            }
            if (0 != ret) {
                HAFSStatus.getErrorInfo(String.valueOf(ret));
                INSTANCE.HAFS_FindClose(value);
                return;
            }
            String printNext = printNodeInfoDetail(cusHafsFindData);
            if (printNext != null) {
                subDirPath.add(printNext);
            }
        }
        // Closed on the normal end of the search, before recursion, so child searches do not hold
        // their parent's handle.
        INSTANCE.HAFS_FindClose(value);
        cusHafsFindData.clear();
        cusHafsFindData = null;

        for (String subPath : subDirPath) {
            findFile(subPath);
        }
    }


    /**
     * Returns the next search path for a directory and null for a file, which tells findFile
     * whether to recurse.
     */
    private String printNodeInfoDetail(CUS_HAFS_FIND_DATA cusHafsFindData) {
        String strFullFileName = cusHafsFindData.getStrFullFileName();
        //0x40000: 目录属性
        if (CustomHAFsDef.HAFS_FILE_TYPE_DIR == (cusHafsFindData.getUlFileAttributes() & CustomHAFsDef.HAFS_FILE_TYPE_DIR)) {
            // The returned search path ends with a backslash; for example "\app\cfg" gives
            // "\app\cfg\".
            String nextFind = strFullFileName + "\\";
            int lastSlashIndex = strFullFileName.lastIndexOf("\\");
            String name = strFullFileName.substring(lastSlashIndex + 1);

            log.info("[Folder]: allPath:{}, name:{}", strFullFileName, name);
            return nextFind;
        } else {
            //找到文件
            int lastSlashIndex = strFullFileName.lastIndexOf("\\");
            // For files the logged path keeps its trailing backslash; for example "\app\a.txt" is
            // logged as path "\app\" and name "a.txt".
            String path = strFullFileName.substring(0, lastSlashIndex + 1);
            String name = strFullFileName.substring(lastSlashIndex + 1);
            log.info("[File]: allPath:{}, name:{}", path, name);
        }
        return null;
    }
}
