/*
 * Windows-side helper that opens a device file, runs a caller's FileOperation on the handle and
 * closes it afterwards. It is a lazily created singleton, and each native call goes through
 * BaseHAFSHandlerV2.invokeMethod by function name, which returns a BaseResult.
 */
package org.welravio.hafs.ydx.file;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.hafs.ydx.BaseHAFSHandlerV2;
import org.welravio.hafs.ydx.cli.WindowHAFsApi;

public class HafsFileHandler {
    public static final String HAFS_SEPARATOR = "\\";
    private HafsFileHandler() {
    }

    static class InnerInstance {
        public static final HafsFileHandler INSTANCE = new HafsFileHandler();
    }

    public static HafsFileHandler getInstance() {
        return InnerInstance.INSTANCE;
    }

    /**
     * A failed open result is returned unchanged; on success the PointerByReference holding the
     * native file handle becomes the data.
     */
    protected BaseResult<PointerByReference, IBaseStatus> openFile(WindowHAFsApi api, Pointer hDev, String absolutePath, Integer fileFlag) {
        PointerByReference phFile = new PointerByReference();
        Object[] args = {hDev, absolutePath, fileFlag, phFile};
        BaseResult hafsOpenFile = BaseHAFSHandlerV2.invokeMethod(api, "HAFS_OpenFile", args, null);
        if (!hafsOpenFile.getResult()) {
            return hafsOpenFile;
        }
        return BaseResult.okData(phFile);
    }

    protected BaseResult closeFile(WindowHAFsApi api, Pointer phFile) {
        Object[] args = {phFile};
        return BaseHAFSHandlerV2.invokeMethod(api, "HAFS_CloseFile", args, null);
    }


    public <T> BaseResult<T, IBaseStatus> withFile(WindowHAFsApi api, Pointer hDev, String path, String fileName,
                                                   int fileFlag, FileOperation<T> operation) {
        final String absolutePath = path + HAFS_SEPARATOR + fileName;
        // Collapses runs of backslashes, so path dir\ and name a.txt join to dir\a.txt rather than
        // to dir\\a.txt.
        final String targetPath = absolutePath.replaceAll("\\\\+", "\\\\");

        BaseResult<PointerByReference, IBaseStatus> openFileResult = openFile(api, hDev, targetPath, fileFlag);
        if (!openFileResult.getResult()) {
            return BaseResult.error(openFileResult.getStatus());
        }

        PointerByReference phFile = openFileResult.getData();
        try {
            // The finally block closes the handle whether the operation returns or throws, passing
            // the handle value the open call wrote.
            return operation.execute(phFile);
        } finally {
            closeFile(api, phFile.getValue());
        }
    }
}
