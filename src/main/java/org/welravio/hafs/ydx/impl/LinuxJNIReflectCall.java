/*
 * Adapts the device file-system API object to the HAFSInterface contract and wraps each outcome in
 * a BaseResult. Most calls go through BaseHAFSHandler.invokeMethod, which takes the API method
 * name, an argument array and an optional parameter-type array. connectDev must succeed first,
 * because it stores the device descriptor in fd, which the device-level calls then pass. File
 * operations join a directory and a name with a backslash and collapse runs of backslashes.
 * Directory walks loop over find-first and find-next until the search throws HAFsException, then
 * close the find handle.
 */
package org.welravio.hafs.ydx.impl;

import com.BelteRio.HAFS_FILE_HANDLE;
import com.BelteRio.HAFS_FIND_CLASS;
import com.BelteRio.HAFS_FIND_DATA;
import com.BelteRio.HAFS_FIND_HANDLE;
import com.BelteRio.HAFsApi;
import com.BelteRio.HAFsDef;
import com.BelteRio.HAFsErr;
import com.BelteRio.HAFsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.validate.PathValidator;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.ydx.BaseHAFSHandler;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one device connection per instance: the API object, the connected descriptor and the
 * chosen device name live in fields shared by all methods.
 */
public class LinuxJNIReflectCall implements HAFSInterface {
    /**
     * Joins directory and file names in every file operation; each joined path is then reduced so
     * no two backslashes stand next to each other.
     */
    public static final String HAFS_SEPARATOR = "\\"; // 路徑分隔符

    Logger log = LoggerFactory.getLogger(LinuxJNIReflectCall.class);
    /**
     * Receives every native call; loadHAFS replaces it without touching fd or strDev.
     */
    private HAFsApi obj;
    /**
     * Is -1 before connectDev succeeds and after a successful disconnectDev; close sets it to 0
     * instead.
     */
    private int fd = -1;
    /**
     * Holds the device name picked by the last connectDev; each connectDev clears it first, so a
     * name from an earlier connection is never reused.
     */
    private String strDev;


    public LinuxJNIReflectCall() {
        obj = new HAFsApi();
    }

    public LinuxJNIReflectCall(String path) {
        obj = new HAFsApi(path);
    }


    /**
     * A failed listing is returned unchanged; on success the result data is cast to Vector<String>
     * and rewrapped as an ok result.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        BaseResult baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_ListDevs", null, null);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        Vector<String> vDevs = (Vector<String>) baseResult.getData();
        return BaseResult.okData(vDevs);
    }

    @Override
    public BaseResult getAPI() {
        return null;
    }

    /**
     * Swaps in a new API object built from the given path and reports ok without checking it.
     */
    @Override
    public BaseResult loadHAFS(String path) {
        obj = new HAFsApi(path);
        return BaseResult.ok();
    }


    /**
     * An empty name is rejected with PARAM_ERROR, but null is allowed. Example: the devices are
     * "A" and "B" and devName is "B", so the loop sets strDev to "B" and that device is connected.
     */
    @Override
    public BaseResult connectDev(String devName) {
        if ("".equals(devName)) {
            log.error("devName is error, devName = {}", devName);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

        BaseResult baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_ListDevs", null, null);
        // A failed listing is returned as it is, as in HAFS_ListDevs above.
        if (!baseResult.getResult()) {
            return baseResult;
        }
        Vector<String> vDevs = (Vector<String>) baseResult.getData();

        // An empty device list gives USBKEY_NOT_EXIST before any name matching.
        if (vDevs.size() == 0) {
            log.error("Dev is empty!");
            return BaseResult.error(HAFSStatus.USBKEY_NOT_EXIST);
        }

        strDev = null;
        // With null input and exactly one device, that device is chosen; with null input and two
        // or more devices, no name matches and the call answers USBKEY_NOT_EXIST.
        if (devName == null && vDevs.size() == 1) {
            strDev = vDevs.get(0);
        } else {
            for (String strDevTmp : vDevs) {
                if (strDevTmp.equals(devName)) {
                    strDev = strDevTmp;
                    break;
                }
            }
        }

        if (strDev == null) {
            return BaseResult.error(HAFSStatus.USBKEY_NOT_EXIST);
        }

        Object argInvo[] = {strDev};
        baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_ConnectDev", argInvo, null);
        if (!baseResult.getResult()) {
            return baseResult;
        }

        // The connect result data is unboxed from Integer into fd; fd changes only when the
        // connect succeeds.
        fd = (Integer) baseResult.getData();
        return BaseResult.ok();
    }

    /**
     * fd is reset to -1 only after a successful disconnect, so a failed call keeps the old
     * descriptor.
     */
    @Override
    public BaseResult disconnectDev() {
        Object argInvo[] = {fd};
        Class paramType[] = {int.class};

        BaseResult baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_DisconnectDev", argInvo, paramType);
        if (!baseResult.getResult()) {
            return baseResult;
        }

        fd = -1;
        return baseResult;
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        // The explicit int.class type lets the call match a primitive int parameter, which the
        // boxed Integer in argInvo would not declare.
        @SuppressWarnings("rawtypes") Class inparamType[] = {int.class};
        Object argInvo[] = {fd};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_GetDevSN", argInvo, inparamType);
    }

    @Override
    public BaseResult verifyPin(String pin) {
        @SuppressWarnings("rawtypes") final Class inparamType[] = {int.class, String.class};
        Object argInvo[] = {fd, pin};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_VerifyPIN", argInvo, inparamType);
    }


    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        @SuppressWarnings("rawtypes") final Class inparamType[] = {int.class, String.class, String.class};
        Object argInvo[] = {fd, strOldPIN, strNewPIN};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_ChangePIN", argInvo, inparamType);

    }

    @Override
    public BaseResult logout() {
        final Class inparamType[] = {int.class};
        Object argInvo[] = {fd};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_Logout", argInvo, inparamType);
    }


    /**
     * Always formats in the fast mode; no other mode can be requested here.
     */
    @Override
    public BaseResult formatHA() {
        final Class inparamType[] = {int.class, int.class};
        Object argInvo[] = {fd, HAFsDef.HAFS_FORMAT_FAST};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_Format", argInvo, inparamType);
    }

    /**
     * Calls the API directly with no try block, so any exception from the size queries leaves the
     * method instead of becoming an error result.
     */
    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        final long freeSize = obj.HAFS_GetFreeSize(fd);
        final long totalSize = obj.HAFS_GetTotalSize(fd);
        HAFSSizeInfo hafsSizeInfo = new HAFSSizeInfo();
        hafsSizeInfo.setFreeSize(freeSize);
        hafsSizeInfo.setTotalSize(totalSize);
        return BaseResult.okData(hafsSizeInfo);

    }

    /**
     * Opens the joined path with the create-new flag and closes the handle at once; the close
     * result is what the caller gets.
     */
    @Override
    public BaseResult createFile(String strDirname, String filename) {
        String absolutePath = strDirname + HAFS_SEPARATOR + filename;
        // The regex matches one or more backslashes and the replacement is a single backslash.
        // Example: "dir\" plus "\" plus "a.txt" gives "dir\\a.txt", which becomes "dir\a.txt".
        absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");

        Object argInvo[] = {fd, absolutePath, HAFsDef.HAFS_FILE_CREATE_NEW};
        final Class inparamType[] = {int.class, String.class, int.class};

        BaseResult baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_OpenFile", argInvo, inparamType);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        HAFS_FILE_HANDLE haFileHandle = (HAFS_FILE_HANDLE) baseResult.getData();

        Object argInvos[] = {haFileHandle};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_CloseFile", argInvos, null);
    }

    /**
     * Opens with the create-new flag through invokeMethod, while writeFile opens an existing file
     * in read-write mode through openFileHandler; the positioning, write and close steps are the
     * same.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] content, boolean append) {
        String absolutePath = path + HAFS_SEPARATOR + fileName;
        absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");

        Object argInvo[] = {fd, absolutePath, HAFsDef.HAFS_FILE_CREATE_NEW};
        final Class inparamType[] = {int.class, String.class, int.class};
        BaseResult baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_OpenFile", argInvo, inparamType);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        HAFS_FILE_HANDLE haFileHandle = (HAFS_FILE_HANDLE) baseResult.getData();

        // Append moves to the end of the file. Otherwise the file is truncated to zero and the
        // position rewound, so older bytes past the new content do not stay behind.
        if (append) {
            obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_END, 0);
        } else {
            obj.HAFS_Truncate(haFileHandle, 0L);
            obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_BEGIN, 0);
        }
        // The write length is the whole content array; a null array throws NullPointerException
        // here.
        argInvo = new Object[]{haFileHandle, content, content.length};
        final Class inparamTypeC[] = {HAFS_FILE_HANDLE.class, byte[].class, int.class};
        baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_WriteFile", argInvo, inparamTypeC);
        // On a write failure the handle is closed and the failed write is returned.
        if (!baseResult.getResult()) {
            BaseHAFSHandler.invokeMethod(obj, "HAFS_CloseFile", new Object[]{haFileHandle}, null);
            return baseResult;
        }

        Object argInvos[] = {haFileHandle};
        baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_CloseFile", argInvos, null);
        return baseResult;
    }

    /**
     * The file must already exist; openFileHandler turns any open failure into
     * HAFS_FILE_NOT_FOUND_ERROR, whatever the device reason was.
     */
    @Override
    public BaseResult writeFile(String path, String fileName, byte[] content, boolean append) {
        String absolutePath = path + HAFS_SEPARATOR + fileName;
        absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");

        BaseResult<HAFS_FILE_HANDLE, IBaseStatus> fileHandleBaseResult = openFileHandler(absolutePath);
        if (!fileHandleBaseResult.getResult()) {
            return fileHandleBaseResult;
        }
        HAFS_FILE_HANDLE haFileHandle = fileHandleBaseResult.getData();

        if (append) {
            obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_END, 0);
        } else {
            obj.HAFS_Truncate(haFileHandle, 0L);
            obj.HAFS_SetFilePos(haFileHandle, HAFsDef.HAFS_FILE_BEGIN, 0);
        }

        Object[] argInvo = new Object[]{haFileHandle, content, content.length};
        Class[] paramType = {HAFS_FILE_HANDLE.class, byte[].class, int.class};
        BaseResult baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_WriteFile", argInvo, paramType);
        // A failed write still closes the handle first, and the write's error is returned, not the
        // close result.
        if (!baseResult.getResult()) {
            BaseHAFSHandler.invokeMethod(obj, "HAFS_CloseFile", new Object[]{haFileHandle}, null);
            return baseResult;
        }

        Object[] argInvos = {haFileHandle};
        baseResult = BaseHAFSHandler.invokeMethod(obj, "HAFS_CloseFile", argInvos, null);
        return baseResult;
    }

    /**
     * Reads the whole file in one call, into a buffer sized from the reported file length.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        try {
            String absolutePath = path + HAFS_SEPARATOR + fileName;
            absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");
            //Open existing file
            HAFS_FILE_HANDLE hafsFileHandle = obj.HAFS_OpenFile(fd, absolutePath, HAFsDef.HAFS_FILE_READ_WRITE);
            //Get file length
            final long lFileLen = obj.HAFS_GetFileLength(hafsFileHandle);
            //Create buffer
            final int iFileLen = Math.toIntExact(lFileLen);
            // Math.toIntExact throws ArithmeticException for a length above Integer.MAX_VALUE;
            // that is not an HAFsException, so the catch rethrows it.
            byte abyBuf[] = new byte[iFileLen];
            //Read file into buffer
            obj.HAFS_ReadFile(hafsFileHandle, abyBuf, iFileLen);
            //Close file
            obj.HAFS_CloseFile(hafsFileHandle);
            return BaseResult.okData(abyBuf);
        } catch (Exception ex) {
            // Only an HAFsException is mapped: its numeric reason, turned into a string, picks the
            // status returned. Any other exception is rethrown.
            if (ex instanceof HAFsException) {
                HAFsException hafsEx = (HAFsException) ex;
                int reason = hafsEx.getReason();
                IBaseStatus errorInfo = HAFSStatus.getErrorInfo(reason + "");
                log.debug("Method:{}  failed. , errorInfo: {}", "readFile", errorInfo);
                log.debug("path {}", path);
                log.debug("fileName {}", fileName);
                return BaseResult.error(errorInfo);
            }
            throw ex;
        }
    }

    /**
     * The old and new names stay in the same directory, and both joined paths are collapsed the
     * same way.
     */
    @Override
    public BaseResult renameFile(String strDirname, String strOldname, String strNewName) {
        String absoluteOldPath = strDirname + HAFS_SEPARATOR + strOldname;
        String absoluteNewPath = strDirname + HAFS_SEPARATOR + strNewName;
        absoluteOldPath = absoluteOldPath.replaceAll("\\\\+", "\\\\");
        absoluteNewPath = absoluteNewPath.replaceAll("\\\\+", "\\\\");

        Object argInvo[] = {fd, absoluteOldPath, absoluteNewPath};
        final Class inparamType[] = {int.class, String.class, String.class};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_RenameFile", argInvo, inparamType);
    }

    @Override
    public BaseResult deleteFile(String strDirname, String strOldname) {
        String absolutePath = strDirname + HAFS_SEPARATOR + strOldname;
        absolutePath = absolutePath.replaceAll("\\\\+", "\\\\");

        Object argInvo[] = {fd, absolutePath};
        final Class inparamType[] = {int.class, String.class};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_DeleteFile", argInvo, inparamType);
    }

    /**
     * The path goes to the device as given, with no joining or backslash collapsing.
     */
    @Override
    public BaseResult createDir(String path) {
        Object[] argInvo = new Object[]{fd, path};
        Class[] paramType = {int.class, String.class};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_CreateDir", argInvo, paramType);
    }

    /**
     * true selects the delete-all-files mode and false the directory-only mode.
     */
    @Override
    public BaseResult deleteDir(String strDirname, boolean deleteAll) {
        int value = HAFsDef.HAFS_DELETE_ALL_FILES;
        if (!deleteAll) {
            value = HAFsDef.HAFS_DELETE_DIR_ONLY;
        }

        final Class inparamType[] = {int.class, String.class, int.class};
        Object argInvo[] = {fd, strDirname, value};

        return BaseHAFSHandler.invokeMethod(obj, "HAFS_DeleteDir", argInvo, inparamType);
    }


    /**
     * Always answers ok, because findMap swallows the HAFsException that ends a search; a failed
     * walk just leaves the map emptier.
     */
    @Override
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String strDirname, boolean recursion) {
        Map<String, String> map = new HashMap<>();
        findMap(map, strDirname, recursion);
        return BaseResult.okData(map);
    }

    /**
     * The root is keyed by the root string as given, while every node found below it is keyed by
     * the full name the search reports.
     */
    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String root) {
        Map<String, HAFSNode> fileNodeMap = new HashMap<>();
        HAFSNode rootNode = new HAFSNode(root, true);
        fileNodeMap.put(root, rootNode);
        rootNode.setRelativePath(root);
        findNode(rootNode, fileNodeMap);
        LoadNodeRsp loadNodeRsp = new LoadNodeRsp();
        loadNodeRsp.setRootNode(rootNode);
        loadNodeRsp.setFileNodeMap(fileNodeMap);
        return BaseResult.okData(loadNodeRsp);
    }


    /**
     * Both directory names go to the device unchanged, together with the connected descriptor.
     */
    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        final Class inparamType[] = {int.class, String.class, String.class};
        Object argInvo[] = {fd, strSrcDirName, strDestDirName};
        return BaseHAFSHandler.invokeMethod(obj, "HAFS_CopyHostDirToHA", argInvo, inparamType);
    }

    @Override
    public BaseResult printNodeInfo() {
        return null;
    }

    /**
     * Only resets fd to 0; the device API is not called.
     */
    @Override
    public BaseResult close() {
        fd = 0;
        return BaseResult.ok();
    }


    /**
     * Walks one directory and stores file path segments in the map, each as both key and value.
     * Subdirectories are entered only when recursion is true, and entries of a directory are not
     * stored themselves.
     */
    private void findMap(Map<String, String> map, String strDirname, boolean recursion) {
        HAFS_FIND_CLASS objFind = null;
        HAFS_FIND_DATA findData = null;
        HAFS_FIND_HANDLE  objFHandle = null;

        String strFindName = null;

        // Append '\' to the end of the directory if missing
        if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
            strDirname += '\\';
        }

        // Leaves only through the break in the catch below, or when an exception other than
        // HAFsException escapes.
        for (; ; ) {
            try {
                //If first search call HAFS_FindFirstFile
                if (null == objFHandle) {
                    //Start search
                    objFind = obj.HAFS_FindFirstFile(fd, strDirname);
                    //Record find handle
                    objFHandle = objFind.getFindHandle();
                    //Get find data
                    findData = objFind.getFindData();
                }
                //Otherwise call HAFS_FindNextFile
                else {
                    //Query next finding data
                    findData = obj.HAFS_FindNextFile(objFHandle);
                }
                //Full name of the current found entry
                String strFullFileName = findData.getStrFullFileName();
                //If current file is folder
                if (HAFsDef.HAFS_FILE_TYPE_DIR == (findData.getiFileAttributes() & HAFsDef.HAFS_FILE_TYPE_DIR)) {
                    //Output folder name
                    log.debug("Folder: " + strFullFileName);
                    // The trailing backslash means the recursive call finds the name already
                    // terminated and adds nothing.
                    strFindName = strFullFileName + "\\";

                    //Recurse into the subfolder
                    if (recursion) {
                        findMap(map, strFindName, recursion);
                    }
                } else {
                    //Otherwise, output file name
                    log.debug("File: " + strFullFileName);

                    // 将路径值存入 map
                    List<String> paths = PathValidator.splitPath(strFullFileName);
                    // Starts at index 1, so the first element from PathValidator.splitPath is
                    // never stored.
                    for (int i = 1; i < paths.size(); i++) {
                        String path = paths.get(i);
                        map.put(path, path);
                    }
                }
            }
            //Any HAFsException ends the search; the expected end-of-search codes are not reported
            catch (HAFsException e) {
                // Other reasons are printed to standard output, but the loop still stops, so the
                // rest of that directory is skipped.
                if (HAFsErr.HAFS_FILE_NOT_FOUND_ERROR != e.getReason()
                        &&
                        HAFsErr.HAFS_NO_MORE_ITEM != e.getReason()) {
                    System.out.println(e.getMessage());
                }
                break;
            }
        }

        //Close find handle
        if (null != objFHandle) {
            obj.HAFS_FindClose(objFHandle);
        }
    }

    // 递归查询存入树中
    private void findNode(HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        HAFS_FIND_CLASS objFind = null;
        HAFS_FIND_DATA findData = null;
        HAFS_FIND_HANDLE  objFHandle = null;
        String strFindName = null;
        // The parent's relative path is the search directory; directory nodes store theirs with a
        // trailing backslash, so the check below finds them already terminated.
        String strDirname = parentNode.getRelativePath();

        if ('\\' != strDirname.charAt(strDirname.length() - 1)) {
            strDirname += '\\';
        }

        for (; ; ) {
            try {
                //If first search call HAFS_FindFirstFile
                if (null == objFHandle) {
                    //Start search
                    objFind = obj.HAFS_FindFirstFile(fd, strDirname);
                    //Record find handle
                    objFHandle = objFind.getFindHandle();
                    //Get find data
                    findData = objFind.getFindData();
                }
                //Otherwise call HAFS_FindNextFile
                else {
                    //Query next finding data
                    findData = obj.HAFS_FindNextFile(objFHandle);
                }
                //Full name of the current found entry
                String strFullFileName = findData.getStrFullFileName();
                //If current file is folder
                if (HAFsDef.HAFS_FILE_TYPE_DIR == (findData.getiFileAttributes() & HAFsDef.HAFS_FILE_TYPE_DIR)) {
                    //Output folder name
                    log.debug("Folder: " + strFullFileName);
                    strFindName = strFullFileName + "\\";
                    int lastSlashIndex = strFullFileName.lastIndexOf("\\");
                    String name = strFullFileName.substring(lastSlashIndex + 1);
                    HAFSNode dirNode = new HAFSNode(name, true);
                    dirNode.setRelativePath(strFindName);
                    parentNode.addChild(dirNode);
                    fileNodeMap.put(strFullFileName, dirNode);

                    //Recurse into the subfolder
                    findNode(dirNode, fileNodeMap);
                } else {
                    //Otherwise, output file name
                    log.debug("File: " + strFullFileName);

                    // The node name is the text after the last backslash; with no backslash,
                    // lastIndexOf gives -1 and the whole name is used.
                    int lastSlashIndex = strFullFileName.lastIndexOf("\\");
                    String name = strFullFileName.substring(lastSlashIndex + 1);
                    HAFSNode fileTypeNode = new HAFSNode(name, false);
                    fileTypeNode.setRelativePath(strFullFileName);
                    parentNode.addChild(fileTypeNode);
                    fileNodeMap.put(strFullFileName, fileTypeNode);
                }
            }
            //Any HAFsException ends the search; the expected end-of-search codes are not reported
            catch (HAFsException e) {
                // Unexpected reasons are logged with the parent's name and path; the walk of that
                // directory still ends.
                if (HAFsErr.HAFS_FILE_NOT_FOUND_ERROR != e.getReason()
                        &&
                        HAFsErr.HAFS_NO_MORE_ITEM != e.getReason()) {
                    log.error("findNode error: parent: {},  path: {}", parentNode.getName(), parentNode.getRelativePath());
                }
                break;
            }
        }

        //Close find handle
        if (null != objFHandle) {
            obj.HAFS_FindClose(objFHandle);
        }
    }


    /**
     * Any HAFsException becomes HAFS_FILE_NOT_FOUND_ERROR, and the device reason is dropped.
     */
    private BaseResult<HAFS_FILE_HANDLE, IBaseStatus> openFileHandler(String absolutePath) {
        try {
            return BaseResult.okData(obj.HAFS_OpenFile(fd, absolutePath, HAFsDef.HAFS_FILE_READ_WRITE));

        } catch (HAFsException e) {
            return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
        }
    }
}
