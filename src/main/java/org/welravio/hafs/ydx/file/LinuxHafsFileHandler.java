/*
 * Linux-side counterpart of HafsFileHandler: opens a device file, runs a FileOperation on the
 * handle and closes it in a finally block. The device handle is an Integer, and the path reaches
 * HAFS_OpenFile as a native buffer of 2-byte code units built by strToMemory, with explicit
 * parameter types given to BaseHAFSHandlerV2.invokeMethod.
 */
package org.welravio.hafs.ydx.file;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.hafs.ydx.BaseHAFSHandlerV2;
import org.welravio.hafs.ydx.cli.LinuxHAFsApi;

public class LinuxHafsFileHandler {
    public static final String HAFS_SEPARATOR = "\\";
    private LinuxHafsFileHandler() {
    }

    static class InnerInstance {
        public static final LinuxHafsFileHandler INSTANCE = new LinuxHafsFileHandler();
    }

    public static LinuxHafsFileHandler getInstance() {
        return InnerInstance.INSTANCE;
    }

    /**
     * The path buffer is zeroed in the finally block once the native call returns, on success and
     * on failure; a failed result is returned unchanged.
     */
    protected BaseResult<PointerByReference, IBaseStatus> openFile(LinuxHAFsApi api, Integer hDev, String absolutePath, Long fileFlag) {
        PointerByReference phFile = new PointerByReference();
        Memory memory = strToMemory(absolutePath);
        try {
            Object[] args = {hDev, memory, fileFlag, phFile};
            Class[] paramTypes = {Integer.class, Pointer.class, Long.class, PointerByReference.class};

            BaseResult hafsOpenFile = BaseHAFSHandlerV2.invokeMethod(api, "HAFS_OpenFile", args, paramTypes);
            if (!hafsOpenFile.getResult()) {
                return hafsOpenFile;
            }
        } finally {
            memory.clear();
        }

        return BaseResult.okData(phFile);
    }

    protected BaseResult closeFile(LinuxHAFsApi api, Pointer phFile) {
        Object[] args = {phFile};
        return BaseHAFSHandlerV2.invokeMethod(api, "HAFS_CloseFile", args, null);
    }


    public <T> BaseResult<T, IBaseStatus> withFile(LinuxHAFsApi api, Integer hDev, String path, String fileName,
                                                   int fileFlag, FileOperation<T> operation) {
        final String absolutePath = path + HAFS_SEPARATOR + fileName;
        final String targetPath = absolutePath.replaceAll("\\\\+", "\\\\");

        // The int flag is boxed as Long to match the Long parameter of openFile and of the native
        // binding.
        BaseResult<PointerByReference, IBaseStatus> openFileResult = openFile(api, hDev, targetPath, Long.valueOf(fileFlag));
        if (!openFileResult.getResult()) {
            return BaseResult.error(openFileResult.getStatus());
        }

        PointerByReference phFile = openFileResult.getData();
        try {
            return operation.execute(phFile);
        } finally {
            closeFile(api, phFile.getValue());
        }
    }


    /**
     * Copies the characters and adds a trailing zero char: "ab" gives 'a', 'b', '\0', three
     * elements.
     */
    public static char[] toCharArray(String s) {
        char[] chars = new char[s.length() + 1];
        s.getChars(0, s.length(), chars, 0);
        chars[s.length()] = '\0'; // Null-terminate for C compatibility
        return chars;
    }

    /**
     * Writes each UTF-16 code unit as a 2-byte short in native byte order, then a zero short: "ab"
     * needs 6 bytes, 'a' at offset 0, 'b' at 2, terminator at 4; an empty string gives just the
     * 2-byte terminator.
     */
    public static Memory strToMemory(String s) {
        char[] chars = s.toCharArray();
        int len = (chars.length + 1) * 2; // +1 for null terminator
        Memory memory = new Memory(len);
        for (int i = 0; i < chars.length; i++) {
            memory.setShort(i * 2, (short) chars[i]);
        }
        memory.setShort(chars.length * 2, (short) 0); // Null terminator
        return memory;
    }
}
