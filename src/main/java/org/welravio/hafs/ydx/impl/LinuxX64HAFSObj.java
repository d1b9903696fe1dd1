/*
 * Wraps a native HAFS device library, loaded through JNA as a LinuxHAFsApi proxy, and exposes
 * device listing, connection, PIN, format, capacity, file and directory operations as BaseResult
 * values. Most calls go through BaseHAFSHandlerV2.invokeMethod by native function name, while some
 * call the proxy directly and map a nonzero return code through HAFSStatus.getErrorInfo. INSTANCE
 * must be set by a constructor, setINSTANCE or loadHAFS before use, and the handle that connectDev
 * stores in p_hdev is passed to nearly every later call, so a successful connect has to come
 * first. File reads and writes hand opening to LinuxHafsFileHandler.withFile and do their I/O
 * inside a callback on the opened handle. Directory walks pair HAFS_FindFirstFile,
 * HAFS_FindNextFile and HAFS_FindClose, and they decode each entry name from UTF-16LE.
 */
package org.welravio.hafs.ydx.impl;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.welravio.hafs.ydx.cli.CustomHAFsDef;
import org.welravio.hafs.ydx.cli.LinuxHAFsApi;
import org.welravio.hafs.ydx.cli.Linux_HAFS_FIND_DATA;
import org.welravio.hafs.ydx.file.FileOperation;
import org.welravio.hafs.ydx.file.LinuxHafsFileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds one proxy and one device handle; connecting again overwrites the stored
 * handle.
 */
public class LinuxX64HAFSObj implements HAFSInterface {
    /**
     * A single backslash, used to join device paths whatever the host OS; the regexes below
     * collapse runs of it.
     */
    public static final String HAFS_SEPARATOR = "\\";
    static Logger log = LoggerFactory.getLogger(LinuxX64HAFSObj.class);
    private LinuxHafsFileHandler hafsFileHandler = LinuxHafsFileHandler.getInstance();
    /**
     * Static, so it is shared by every instance: the locked methods serialize across all devices,
     * not just this one's.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Null until a library is loaded or injected; every native call dereferences it.
     */
    public LinuxHAFsApi INSTANCE;

    public void setINSTANCE(LinuxHAFsApi INSTANCE) {
        this.INSTANCE = INSTANCE;
    }

    public LinuxX64HAFSObj() {
    }

    public LinuxX64HAFSObj(String libName) {
        // Native.loadLibrary binds the library's exported functions to the LinuxHAFsApi methods by
        // name and throws if the library cannot be found.
        INSTANCE = Native.loadLibrary(libName, LinuxHAFsApi.class);
    }

    /**
     * Null until connectDev succeeds; volatile so a handle written under the lock is seen by
     * methods that read it without locking.
     */
    private volatile Integer p_hdev;
    /**
     * Name passed to the last successful connectDev.
     */
    private String deviceName;

    @Override
    public BaseResult getAPI() {
        // Returns the proxy itself, which is null if nothing has been loaded.
        return BaseResult.okData(INSTANCE);
    }

    @Override
    public BaseResult loadHAFS(String libName) {
        // Replaces any earlier proxy; the result is always ok because a load failure surfaces as
        // an exception instead.
        INSTANCE = Native.loadLibrary(libName, LinuxHAFsApi.class);
        return BaseResult.ok();
    }

    /**
     * Uses a two-call pattern: the first call passes no buffer and only learns the required
     * length, and the second fills a buffer of that size.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        LongByReference pulDrivesLen = new LongByReference();// 输出参数，设备名列表的长度
        LongByReference pulDriveNum = new LongByReference();// 输出参数，获得已连接的设备数量

        // 第一次调用只获取长度
        Object[] args = {Pointer.NULL, pulDrivesLen, pulDriveNum};
        // The types are given explicitly because the first argument, Pointer.NULL, is a null
        // reference and carries no class of its own.
        Class[] classArg = {Pointer.class, LongByReference.class, LongByReference.class};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ListDevs", args, classArg);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        // 获取 devNameList
        long devLen = pulDrivesLen.getValue();
        Memory inputMemory = new Memory(devLen);
        try {
            // devLen was captured before this call, so the copy below reads exactly the allocated
            // size even if the second call rewrites pulDrivesLen.
            args = new Object[]{inputMemory, pulDrivesLen, pulDriveNum};
            baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ListDevs", args, classArg);
            if (!baseResult.getResult()) {
                return BaseResult.error(baseResult.getStatus());
            }

            // Math.toIntExact throws ArithmeticException if the reported length exceeds
            // Integer.MAX_VALUE; parseEnumStr's list becomes the result data.
            byte[] bytes = inputMemory.getByteArray(0, Math.toIntExact(devLen));
            return BaseResult.okData(BaseHAFSHandlerV2.parseEnumStr(bytes));
        } finally {
            // Zero-fills the native buffer on both the success and the error path before it is
            // released.
            inputMemory.clear();
        }
    }

    /**
     * HAFS_ConnectDev
     * 功能:
     * 连接指定的设备，获得设备连接句柄以备后续调用使用。
     *
     * @param devName Note: 设备名称
     * @return
     */
    @Override
    public BaseResult connectDev(String devName) {
        // The lock is taken before try, so unlock runs only after it was actually acquired.
        lock.lock();
        try {
            IntByReference deviceInt = new IntByReference();
            Object[] args = new Object[]{devName, deviceInt};
            BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ConnectDev", args, null);
            if (!baseResult.getResult()) {
                // On failure p_hdev and deviceName keep whatever values they held before.
                return baseResult;
            }

            this.deviceName = devName;
            // The handle arrives through the IntByReference out parameter.
            this.p_hdev = deviceInt.getValue();
            return baseResult;
        } finally {
            lock.unlock();
        }
    }

    /**
     * HAFS_DisconnectDev
     * 功能:
     * 断开指定设备的连接。
     *
     * @return
     */
    @Override
    public BaseResult disconnectDev() {
        // Sends the handle from the last connectDev; p_hdev itself is left unchanged afterwards.
        Object[] args = new Object[]{p_hdev};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_DisconnectDev", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        return baseResult;
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        // 获取设备的系列号
        Long len = 64L;
        // A plain Java array; JNA copies it to native memory for the call and copies the contents
        // back afterwards, and the 64 is also passed as the size.
        byte[] bytes = new byte[Math.toIntExact(len)];
        Object[] args = {p_hdev, bytes, len};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_GetDevSN", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        // The serial number ends at its NUL; the rest of the buffer is not part of it.
        return BaseResult.okData(Native.toString(bytes));
    }

    /**
     * HAFS_VerifyPIN
     * 功能:
     * 验证PIN码。
     * 参数:
     * ➢ pbTrials: 函数返回时将得到验证用户PIN码剩余的重试次数
     *
     * @param pin
     * @return
     */
    @Override
    public BaseResult verifyPin(String pin) {
        lock.lock();
        // The PIN is copied into native memory so the finally block can zero it once the call
        // returns.
        Memory memory = LinuxHafsFileHandler.strToMemory(pin);
        try {
            ByteByReference pbTrials = new ByteByReference();

            Object[] args = {p_hdev, memory, pbTrials};

            // These types match the args array position by position: handle, PIN buffer, trials
            // out parameter.
            Class[] paramType = {Integer.class, Pointer.class, ByteByReference.class};
            BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_VerifyPIN", args, paramType);

            if (baseResult.getResult()) {
                return baseResult;
            }

            return BaseResult.error(baseResult.getStatus());
        } finally {
            lock.unlock();
            // Unlocks first and then zero-fills the PIN bytes, so no copy of the PIN is left in
            // that native buffer.
            memory.clear();
        }
    }

    /**
     * HAFS_ChangePIN
     * 功能:
     * 修改用户PIN码。
     * 参数:
     * ➢ szOldPin: 用户当前PIN码
     * ➢ szNewPin: 用户新的PIN码
     * ➢ pbTrials: 函数返回时将得到当前用户PIN码剩余的重试次数
     *
     * @param strOldPIN
     * @param strNewPIN
     * @return
     */
    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        // The trial count written here is not copied into the returned result.
        ByteByReference pbTrials = new ByteByReference();
        // The PINs go through LinuxHafsFileHandler.toCharArray as char arrays, whereas verifyPin
        // sends its PIN as Memory.
        char[] old = LinuxHafsFileHandler.toCharArray(strOldPIN);
        char[] newPinChars = LinuxHafsFileHandler.toCharArray(strNewPIN);

        Object[] args = {p_hdev, old, newPinChars, pbTrials};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ChangePIN", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        return baseResult;
    }

    /**
     * HAFS_Logout
     * 功能:
     * 用于恢复PIN码的验证状态，恢复为未验证状态。
     *
     * @return
     */
    @Override
    public BaseResult logout() {
        Object[] args = {p_hdev};
        BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_Logout", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        return baseResult;
    }

    /**
     * HAFS_Format
     * 功能:
     * 格式化加密点，成功后加密点上数据文件及数据将被清除
     *
     * @return
     */
    @Override
    public BaseResult formatHA() {
        lock.lock();
        try {
            // The fast-format constant is widened to long before it is boxed into the argument
            // array.
            Object[] args = new Object[]{p_hdev, (long) CustomHAFsDef.HAFS_FORMAT_FAST};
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
     * HAFS_GetTotalSize 和 HAFS_GetFreeSize
     * 功能:
     * 获得HA加密点的逻辑总容量和逻辑剩余容量。
     *
     * @return
     */
    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        // Two separate native queries; if the total-size call fails, the free-size call is never
        // made.
        LongByReference totalSize = new LongByReference();

        // 获取总容量
        Object[] args = {p_hdev, totalSize};
        BaseResult<Integer, IBaseStatus> hafsGetTotalSize = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_GetTotalSize", args, null);
        if (!hafsGetTotalSize.getResult()) {
            return BaseResult.error(hafsGetTotalSize.getStatus());
        }

        LongByReference freeSize = new LongByReference();
        // 获取剩余容量
        args = new Object[]{p_hdev, freeSize};
        BaseResult<Integer, IBaseStatus> hafsGetFreeSize = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_GetFreeSize", args, null);
        if (!hafsGetFreeSize.getResult()) {
            return BaseResult.error(hafsGetFreeSize.getStatus());
        }

        HAFSSizeInfo hafsSizeInfo = new HAFSSizeInfo();
        // Both values are read from their out parameters only after both calls have succeeded.
        hafsSizeInfo.setFreeSize(freeSize.getValue());
        hafsSizeInfo.setTotalSize(totalSize.getValue());
        return BaseResult.okData(hafsSizeInfo);
    }

    /**
     * withFile gets the create-new flag and runs the callback on the opened handle; the callback
     * does no I/O, so the outcome rests entirely on what withFile returns.
     */
    @Override
    public BaseResult createFile(String path, String fileName) {
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName, CustomHAFsDef.HAFS_FILE_CREATE_NEW, new FileOperation<Boolean>() {
            @Override
            public BaseResult<Boolean, IBaseStatus> execute(PointerByReference phFile) {
                return BaseResult.okData(Boolean.TRUE);
            }
        });
    }

    /**
     * 写入文件
     *
     * @param path     所处路径  test\\sub
     * @param fileName 文件名
     * @param data     写入内容
     * @param append   是否追加写
     * @return
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
        // Same body as writeFile; the two differ only in the open flag, which here is
        // HAFS_FILE_CREATE_NEW.
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName, CustomHAFsDef.HAFS_FILE_CREATE_NEW, new FileOperation<Boolean>() {
            @Override
            public BaseResult<Boolean, IBaseStatus> execute(PointerByReference phFile) {
                // With null data the file is still created through withFile, but nothing is
                // written to it.
                if (data == null) {
                    return BaseResult.okData(Boolean.TRUE);
                }

                Pointer filePoint = phFile.getValue();
                // Append seeks to the end; otherwise the file is truncated to zero and the
                // position reset, so no old bytes remain past the new data's length.
                if (append) {
                    INSTANCE.HAFS_SetFilePos(filePoint, (long) CustomHAFsDef.HAFS_FILE_END, 0);
                } else {
                    INSTANCE.HAFS_Truncate(filePoint, 0L);
                    INSTANCE.HAFS_SetFilePos(filePoint, (long) CustomHAFsDef.HAFS_FILE_BEGIN, 0);
                }

                IntByReference intByReference = new IntByReference();
                // The length is widened to long; the native side reports the count actually
                // written through intByReference.
                Object[] args = {filePoint, data, (long) data.length, intByReference};
                BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_WriteFile", args, null);
                if (!baseResult.getResult()) {
                    return BaseResult.error(baseResult.getStatus());
                }

                return BaseResult.okData(Boolean.TRUE);
            }
        });
    }

    /**
     * Opens with HAFS_FILE_READ_WRITE rather than create-new, so the target is an existing file.
     */
    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName, CustomHAFsDef.HAFS_FILE_READ_WRITE, new FileOperation<Boolean>() {
            @Override
            public BaseResult<Boolean, IBaseStatus> execute(PointerByReference phFile) {
                if (data == null) {
                    return BaseResult.okData(Boolean.TRUE);
                }

                Pointer filePoint = phFile.getValue();
                if (append) {
                    INSTANCE.HAFS_SetFilePos(filePoint, (long) CustomHAFsDef.HAFS_FILE_END, 0);
                } else {
                    INSTANCE.HAFS_Truncate(filePoint, 0L);
                    INSTANCE.HAFS_SetFilePos(filePoint, (long) CustomHAFsDef.HAFS_FILE_BEGIN, 0);
                }

                IntByReference intByReference = new IntByReference();
                Object[] args = {filePoint, data, (long) data.length, intByReference};
                BaseResult<Integer, IBaseStatus> baseResult = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_WriteFile", args, null);
                if (!baseResult.getResult()) {
                    return BaseResult.error(baseResult.getStatus());
                }

                return BaseResult.okData(Boolean.TRUE);
            }
        });
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        return hafsFileHandler.withFile(INSTANCE, p_hdev, path, fileName, CustomHAFsDef.HAFS_FILE_READ_WRITE, new FileOperation<byte[]>() {
            @Override
            public BaseResult<byte[], IBaseStatus> execute(PointerByReference phFile) {
                Pointer filePoint = phFile.getValue();
                IntByReference pulFileLen = new IntByReference();
                // The file length sizes the read buffer exactly; a zero length returns an empty
                // array without calling HAFS_ReadFile.
                INSTANCE.HAFS_GetFileLength(filePoint, pulFileLen);
                if (pulFileLen.getValue() == 0) {
                    return BaseResult.okData(new byte[0]);
                }

                // For example, a 10-byte file gets a 10-byte buffer, the read asks for 10, and
                // pulReadLen must come back as 10.
                byte[] readData = new byte[pulFileLen.getValue()];

                IntByReference pulReadLen = new IntByReference();
                Object[] args = {filePoint, readData, (long) readData.length, pulReadLen};
                BaseResult<Integer, IBaseStatus> hafsReadFile = BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_ReadFile", args, null);
                if (!hafsReadFile.getResult()) {
                    return BaseResult.error(hafsReadFile.getStatus());
                }

                // A short read counts as a failure: it is logged and returned as an error with a
                // null status.
                if (readData.length != pulReadLen.getValue()) {
                    log.error("readFile error! needlen:{}, readLen:{}", readData.length, pulReadLen.getValue());
                    return BaseResult.error(null);
                }

                return BaseResult.okData(readData);
            }
        });
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        // The path and name are joined with a separator, which can double an existing trailing
        // one: path "test\" and name "a.txt" give "test\\a.txt".
        String absoluteOldPath = path + HAFS_SEPARATOR + oldName;
        String absoluteNewPath = path + HAFS_SEPARATOR + newName;
        // The regex matches one or more backslashes and the replacement emits a single one, so
        // "test\\a.txt" becomes "test\a.txt".
        absoluteOldPath = absoluteOldPath.replaceAll("\\\\+", "\\\\");
        absoluteNewPath = absoluteNewPath.replaceAll("\\\\+", "\\\\");
        Memory oldPathMemory = LinuxHafsFileHandler.strToMemory(absoluteOldPath);
        Memory newPathMemory = LinuxHafsFileHandler.strToMemory(absoluteNewPath);
        try {
            // A direct proxy call: zero means success, and any other code is converted to text and
            // looked up in HAFSStatus.
            long ret = INSTANCE.HAFS_RenameFile(p_hdev, oldPathMemory, newPathMemory);
            if (ret != 0L) {
                //操作失败
                return BaseResult.error(HAFSStatus.getErrorInfo(String.valueOf(ret)));
            } else {
                return BaseResult.ok();
            }
        } finally {
            oldPathMemory.clear();
            newPathMemory.clear();
        }
    }

    @Override
    public BaseResult deleteFile(String path, String fileName) {
        lock.lock();
        try {
            // Joined and collapsed the same way as in renameFile.
            String absolutePath = path + HAFS_SEPARATOR + fileName;
            absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
            char[] deleteArray = LinuxHafsFileHandler.toCharArray(absolutePath);
            Object[] args = new Object[]{p_hdev, deleteArray};
            // The invokeMethod result is returned unchanged, failures included.
            return BaseHAFSHandlerV2.invokeMethod(INSTANCE, "HAFS_DeleteFile", args, null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public BaseResult createDir(String path) {
        lock.lock();
        Memory inputMemory = LinuxHafsFileHandler.strToMemory(path);
        try {
            // The path is passed exactly as given, with no separator collapsing.
            long ret = INSTANCE.HAFS_CreateDir(p_hdev, inputMemory);
            if (ret != 0L) {
                //操作失败
                return BaseResult.error(HAFSStatus.getErrorInfo(String.valueOf(ret)));
            } else {
                return BaseResult.ok();
            }
        } finally {
            lock.unlock();
            inputMemory.clear();
        }
    }

    /**
     * bDelSubDir    An unsigned long as a bit mask.
     * The following values are defined.
     * 1  只删除空目录
     * 2  删除指定目录及所含子目录和文件
     *
     * @param path
     * @param deleteAll
     * @return
     */
    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        lock.lock();
        try {
            // Defaults to removing the directory with everything under it; deleteAll false
            // switches to the directory-only flag.
            int tag = CustomHAFsDef.HAFS_DELETE_ALL_FILES;
            if (!deleteAll) {
                tag = CustomHAFsDef.HAFS_DELETE_DIR_ONLY;
            }

            char[] charData = LinuxHafsFileHandler.toCharArray(path);
            // The flag is widened to long to fill the native bit-mask argument.
            Object[] args = {p_hdev, charData, (long) tag};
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
     * 根据路径加载 Node
     * @param dirPath 查询路径
     * @return
     */
    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        // The map keys the root by dirPath exactly as given, and every other node by the full name
        // the device reports.
        Map<String, HAFSNode> fileNodeMap = new HashMap<>();
        HAFSNode rootNode = new HAFSNode(dirPath, true);
        fileNodeMap.put(dirPath, rootNode);
        rootNode.setRelativePath(dirPath);
        // Fills the tree and the map recursively; errors during the walk are only logged, so the
        // result is always ok and may hold a partial tree.
        findNode(rootNode, fileNodeMap);

        LoadNodeRsp loadNodeRsp = new LoadNodeRsp();
        loadNodeRsp.setRootNode(rootNode);
        loadNodeRsp.setFileNodeMap(fileNodeMap);
        return BaseResult.okData(loadNodeRsp);
    }

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        lock.lock();
        Memory inputMemory = LinuxHafsFileHandler.strToMemory(strDestDirName);
        try {
            // The source name goes across as a Java String, which JNA converts to a C string,
            // while the destination goes as Memory.
            int ret = INSTANCE.HAFS_CopyHostDirToHA(p_hdev, strSrcDirName, inputMemory);
            if (ret != 0) {
                //操作失败
                return BaseResult.error(HAFSStatus.getErrorInfo(String.valueOf(ret)));
            } else {
                return BaseResult.ok();
            }
        } finally {
            lock.unlock();
            inputMemory.clear();
        }
    }

    /**
     * Depth-first walk: for each directory entry it recurses before continuing its own loop, so
     * the find handles of all ancestors stay open while a subdirectory is scanned.
     */
    private void findNode(HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        String strFindName = null;
        Linux_HAFS_FIND_DATA cusHafsFindData = null;
        PointerByReference phFind = null;

        String strDirname = parentNode.getRelativePath();
        // Guarantees a trailing separator, so "test\sub" is searched as "test\sub\".
        if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
            strDirname += ("\\");
        }

        try {
            while (true) {
                // A null phFind marks the first pass, which opens the search; later passes
                // continue it.
                if (null == phFind) {
                    // 第一次查找，获取查找句柄
                    phFind = new PointerByReference();
                    // This struct is reused and overwritten by every HAFS_FindNextFile call, so
                    // each entry's fields must be read before the next call.
                    cusHafsFindData = new Linux_HAFS_FIND_DATA();
                    Memory inputMemory = LinuxHafsFileHandler.strToMemory(strDirname);
                    try {
                        int i = INSTANCE.HAFS_FindFirstFile(p_hdev, inputMemory, phFind, cusHafsFindData);
                        // Not-found on the first call means the directory is empty, so the method
                        // returns without adding any children.
                        if (HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR.getErrorCode().equals(String.valueOf(i))) {
                            return;
                        } else if (i != 0) {
                            IBaseStatus errorInfo = HAFSStatus.getErrorInfo(String.valueOf(i));
                            log.error("HAFS_FindFirstFile error: parent: {},  path: {}, \nerr:{}", parentNode.getName(), parentNode.getRelativePath(), errorInfo);
                            return;
                        }
                    } finally {
                        inputMemory.clear();
                    }
                } else {
                    long i = INSTANCE.HAFS_FindNextFile(phFind.getValue(), cusHafsFindData);
                    // The no-more-items code ends the loop normally; any other nonzero code is
                    // logged and also ends this directory's scan.
                    if (HAFSStatus.HAFS_NO_MORE_ITEM.getErrorCode().equals(String.valueOf(i))) {
                        return;
                    } else if (i != 0L) {
                        IBaseStatus errorInfo = HAFSStatus.getErrorInfo(String.valueOf(i));
                        log.error("HAFS_FindNextFile error: parent: {},  path: {} \nerr:{}", parentNode.getName(), parentNode.getRelativePath(), errorInfo);
                        return;
                    }
                }

                // 先解析
                String strFullFileName = shortToString(cusHafsFindData.szFullFileName);
                // 0x40000 为目录属性位
                if (CustomHAFsDef.HAFS_FILE_TYPE_DIR == (cusHafsFindData.getUlFileAttributes() & CustomHAFsDef.HAFS_FILE_TYPE_DIR)) {
                    // 文件夹
                    strFindName = strFullFileName + HAFS_SEPARATOR;
                    // The node name is the text after the last backslash, so "test\sub" yields
                    // "sub"; relativePath gets a trailing separator for the recursive search, but
                    // the map key does not.
                    int lastSlashIndex = strFullFileName.lastIndexOf(HAFS_SEPARATOR);
                    String name = strFullFileName.substring(lastSlashIndex + 1);
                    HAFSNode dirNode = new HAFSNode(name, true);
                    dirNode.setRelativePath(strFindName);
                    parentNode.addChild(dirNode);
                    fileNodeMap.put(strFullFileName, dirNode);
                    // Runs while this level's find handle is still open.
                    findNode(dirNode, fileNodeMap);
                } else {
                    // With no backslash, lastIndexOf returns -1 and substring(0) keeps the whole
                    // name.
                    int lastSlashIndex = strFullFileName.lastIndexOf(HAFS_SEPARATOR);
                    String name = strFullFileName.substring(lastSlashIndex + 1);
                    HAFSNode fileTypeNode = new HAFSNode(name, false);
                    fileTypeNode.setRelativePath(strFullFileName);
                    parentNode.addChild(fileTypeNode);
                    fileNodeMap.put(strFullFileName, fileTypeNode);
                }
            }
        } catch (Exception e) {
            // A failure in the walk is logged and leaves the tree as built so far; exceptions are
            // not passed to loadNode.
            log.error("findNode error: ", e);
            if (null != phFind) {
                INSTANCE.HAFS_FindClose(phFind.getValue());
                // Closed here, so finally does not close the handle a second time.
                phFind = null;
            }
            return;
        } finally {
            if (null != phFind) {
                INSTANCE.HAFS_FindClose(phFind.getValue());
            }
        }
    }

    /**
     * Logs the raw struct fields and the decoded name at debug level.
     */
    private static void printFindData(Linux_HAFS_FIND_DATA cusHafsFindData) {
        log.debug("===============" + "cusHafsFindData value" + "===============");
        log.debug(String.valueOf(cusHafsFindData.ulFileAttributes));
        log.debug(Arrays.toString(cusHafsFindData.szFullFileName));
        log.debug(String.valueOf(cusHafsFindData.ulFileSize));
        String filename = shortToString(cusHafsFindData.szFullFileName);
        log.debug("找到的文件名: " + filename);
        log.debug("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑cusHafsFindData value ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
    }

    /**
     * Copies the string and appends a NUL terminator: "ab" becomes {'a','b','\0'}, length 3.
     */
    static char[] toCharArray(String s) {
        char[] chars = new char[s.length() + 1];
        s.getChars(0, s.length(), chars, 0);
        chars[s.length()] = '\0';// 需要添加\0
        return chars;
    }

    /**
     * Stops at the first zero unit, or takes the whole array if there is none, and writes each
     * 16-bit unit low byte first so it decodes as UTF-16LE.
     */
    public static String shortToString(short[] szFullFileName) {
        int len = 0;
        for (; len < szFullFileName.length; len++) {
            if (szFullFileName[len] == 0) {
                break;
            }
        }

        // For example, {0x0041, 0x0062, 0} gives len 2 and bytes 41 00 62 00, which decode to
        // "Ab"; surrogate pairs survive because units are copied as they are.
        byte[] bytes = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            bytes[i * 2] = (byte) ((szFullFileName[i]) & 0xFF);        // 低字节
            bytes[i * 2 + 1] = (byte) ((szFullFileName[i] >> 8) & 0xFF); // 高字节
        }
        return new String(bytes, StandardCharsets.UTF_16LE); // 关键：指定字节序为 LE
    }

    @Override
    public BaseResult printNodeInfo() {
        // Walks the whole device tree from the root separator and only logs what it finds.
        findFile(HAFS_SEPARATOR);
        return BaseResult.ok();
    }

    @Override
    public BaseResult close() {
        // Only drops the proxy reference; no native disconnect is made and p_hdev is kept.
        INSTANCE = null;
        return BaseResult.ok();
    }

    /**
     * Unlike findNode, it collects subdirectory paths during the scan and recurses only after
     * closing its own handle, so at most one find handle is open at a time.
     */
    private void findFile(String strDirname) {
        if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
            strDirname += ("\\");
        }

        PointerByReference filePointer = new PointerByReference();
        Linux_HAFS_FIND_DATA cusHafsFindData = new Linux_HAFS_FIND_DATA();
        List<String> subDirPath = new ArrayList<>();

        Memory inputMemory = LinuxHafsFileHandler.strToMemory(strDirname);
        // As in findNode, not-found here means an empty directory, so the method returns at once.
        int i = INSTANCE.HAFS_FindFirstFile(p_hdev, inputMemory, filePointer, cusHafsFindData);
        if (HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR.getErrorCode().equals(String.valueOf(i))) {
            return;
        } else if (i != 0) {
            HAFSStatus.getErrorInfo(String.valueOf(i));
            return;
        }

        // Returns the path to descend into for a directory, or null for a file.
        String printFirst = printNodeInfoDetail(cusHafsFindData);
        if (printFirst != null) {
            subDirPath.add(printFirst);
        }

        boolean haveNext = true;
        // The handle is read once and reused for every next call and the final close.
        Pointer value = filePointer.getValue();
        while (haveNext) {
            long ret = INSTANCE.HAFS_FindNextFile(value, cusHafsFindData);
            if (HAFSStatus.HAFS_NO_MORE_ITEM.getErrorCode().equals(String.valueOf(ret))) {
                haveNext = false;
                break;
            } else if (ret != 0L) {
                HAFSStatus.getErrorInfo(String.valueOf(ret));
                INSTANCE.HAFS_FindClose(value);
                return;
            }

            String printNext = printNodeInfoDetail(cusHafsFindData);
            if (printNext != null) {
                subDirPath.add(printNext);
            }
        }

        INSTANCE.HAFS_FindClose(value);
        cusHafsFindData.clear();
        cusHafsFindData = null;
        inputMemory.clear();

        // Subdirectories are visited in the order the device listed them.
        for (String subPath : subDirPath) {
            findFile(subPath);
        }
    }

    /**
     * Logs one entry and returns its full name plus a separator if it is a directory, or null for
     * a file; for the file "test\a.txt" it logs path "test\" and name "a.txt".
     */
    private String printNodeInfoDetail(Linux_HAFS_FIND_DATA cusHafsFindData) {
        // 先解析
        String strFullFileName = shortToString(cusHafsFindData.szFullFileName);
        // 0x40000 为目录属性位
        if (CustomHAFsDef.HAFS_FILE_TYPE_DIR == (cusHafsFindData.getUlFileAttributes() & CustomHAFsDef.HAFS_FILE_TYPE_DIR)) {
            // 文件夹
            String nextFind = strFullFileName + HAFS_SEPARATOR;
            int lastSlashIndex = strFullFileName.lastIndexOf(HAFS_SEPARATOR);
            String name = strFullFileName.substring(lastSlashIndex + 1);
            log.info("[Folder]: allPath:{}, name:{}", strFullFileName, name);
            return nextFind;
        } else {
            int lastSlashIndex = strFullFileName.lastIndexOf(HAFS_SEPARATOR);
            String path = strFullFileName.substring(0, lastSlashIndex + 1);
            String name = strFullFileName.substring(lastSlashIndex + 1);
            log.info("[File]: allPath:{}, name:{}", path, name);
        }

        return null;
    }
}
