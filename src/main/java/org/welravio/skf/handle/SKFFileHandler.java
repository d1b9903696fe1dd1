/*
 * Static wrappers that call SKF file functions by name through invokeMethod on a device
 * application handle and turn each outcome into a BaseResult. Each wrapper builds an argument
 * array and a parallel array of argument classes, one class per argument in the same order. Long
 * sizes and rights are narrowed to int, so values outside the int range throw before any native
 * call. enumFiles asks the device for the needed length first and then fills a buffer of that
 * size. readFile and writeFile move bytes through a native Memory buffer that is zeroed in a
 * finally block.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKFFileHandler extends BaseSKFHandler {

    static Logger log = LoggerFactory.getLogger(SKFFileHandler.class);

   /**
    * Math.toIntExact throws ArithmeticException when contentLen or either rights value exceeds the
    * int range, so nothing reaches SKF_CreateFile. The invokeMethod result is returned unchanged.
    */
   public static BaseResult fileCreate(WindowSKFApi ukey, PointerByReference p_happ, String fileName, long contentLen, long ulReadRights, long ulWriteRights) {
        Integer fileLenInt = Math.toIntExact(contentLen);
        Integer readRightsInt = Math.toIntExact(ulReadRights);
        Integer writeRightsInt = Math.toIntExact(ulWriteRights);
        Pointer app = getPointer(p_happ);
        Object[] args = new Object[]{app, fileName, fileLenInt, readRightsInt, writeRightsInt};
        Class[] argsClasses = new Class[]{Pointer.class, String.class, Integer.class, Integer.class, Integer.class};
        return invokeMethod(ukey, "SKF_CreateFile", args, argsClasses);
    }

    public static BaseResult deleteFile(WindowSKFApi ukey, PointerByReference pHapp, String fileName) {
        Pointer app = getPointer(pHapp);
        Object[] args = new Object[]{app, fileName};
        Class[] argsClass = new Class[]{Pointer.class, String.class};
        return invokeMethod(ukey, "SKF_DeleteFile", args, argsClass);
    }

    public static BaseResult<List<String>, IBaseStatus> enumFiles(WindowSKFApi ukey, PointerByReference pHapp) {
        System.out.println("SKF_EnumFiles: start");
        Pointer app = getPointer(pHapp);
        int ret = 0;
        IntByReference lbr_len = new IntByReference();
        // First pass sends a null DATABLOB, so the call only reports the required buffer length in
        // lbr_len.
        Object[] args = new Object[]{app, null, lbr_len};
        Class[] argsType = new Class[]{Pointer.class, Struct_DATABLOB.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> enumFilesLen = invokeMethod(ukey, "SKF_EnumFiles", args, argsType);
        if (!enumFilesLen.getResult()) {
            return BaseResult.error(enumFilesLen.getStatus());
        }
        // Reads the int at offset 0 of the reference's memory, which is the value that getValue()
        // returns.
        int lv = lbr_len.getPointer().getInt(0);
        // Sizes the buffer from the first pass. For example, a reported length of 40 gives a
        // 40-byte DATABLOB for the second call, which fills it with the names that parseEnumStr
        // turns into the list.
        Struct_DATABLOB bbr = new Struct_DATABLOB(new byte[lv]);
        args = new Object[]{app, bbr, lbr_len};
        BaseResult<Integer, IBaseStatus> enumFiles = invokeMethod(ukey, "SKF_EnumFiles", args, argsType);
        if (!enumFiles.getResult()) {
            return BaseResult.error(enumFiles.getStatus());
        }
        byte[] data = bbr.data;
        List<String> nameList = parseEnumStr(data);
        free(lbr_len);
        return BaseResult.okData(nameList);
    }

    /**
     * The native call fills structFileattribute in place, and it is returned only when the call
     * succeeds.
     */
    public static BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> getFileInfo(WindowSKFApi ukey, PointerByReference pHapp, String fileName) {
        Pointer app = getPointer(pHapp);
        Struct_FILEATTRIBUTE structFileattribute = new Struct_FILEATTRIBUTE();
        Object[] args = new Object[]{app, fileName, structFileattribute};
        Class[] argsClass = new Class[]{Pointer.class, String.class, Struct_FILEATTRIBUTE.class};
        BaseResult<Integer, IBaseStatus> baseResult = invokeMethod(ukey, "SKF_GetFileInfo", args, argsClass);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        return BaseResult.okData(structFileattribute);
    }


    /********* Memory 相关  *************/
    public static BaseResult<byte[], IBaseStatus> readFile(WindowSKFApi ukey, PointerByReference pHapp, String fileName, long readLen) {
        Pointer app = getPointer(pHapp);
        // Serves as an in/out length: it starts at readLen, and after the call it holds the number
        // of bytes actually read.
        IntByReference intByReference = new IntByReference((int) readLen);

        // JNA rejects a Memory size of zero or less, so readLen must be positive.
        Memory memory = new Memory(readLen);
        try {
            Class[] argsClass = new Class[]{Pointer.class, String.class, Integer.class, Integer.class, Pointer.class, IntByReference.class};
            // Integer.valueOf(String.valueOf(readLen)) throws NumberFormatException when readLen
            // is outside the int range. The offset is fixed at 0, so reading starts at the
            // beginning of the file.
            Object[] args = new Object[]{app, fileName, 0, Integer.valueOf(String.valueOf(readLen)), memory, intByReference};
            BaseResult<Integer, IBaseStatus> skfReadFile = invokeMethod(ukey, "SKF_ReadFile", args, argsClass);
            if (!skfReadFile.getResult()) {
                return BaseResult.error(skfReadFile.getStatus());
            }
            // Only the reported length is copied out. For example, with readLen 100 and 64 bytes
            // read, both arrays hold 64 bytes.
            byte[] resultData = memory.getByteArray(0L, intByReference.getValue());
            // 创建一个与实际读取长度相同的新数组
            byte[] outputData = new byte[intByReference.getValue()];
            System.arraycopy(resultData, 0, outputData, 0, resultData.length);
            return BaseResult.okData(outputData);
        } finally {
            // Runs on success and on error, zeroing the native buffer before the reference is
            // freed.
            memory.clear();
            free(intByReference);
        }

    }

    /**
     * Precondition: dataLen must be positive and no larger than contentData.length, because
     * exactly that many bytes are copied into the native buffer.
     */
    public static BaseResult writeFile(WindowSKFApi ukey, PointerByReference pHapp, String fileName, byte[] contentData, long dataLen) {
        Pointer app = getPointer(pHapp);
        int intLen = Math.toIntExact(dataLen);
        Memory inputMemory = new Memory(intLen);
        inputMemory.write(0, contentData, 0, intLen); // 在 offset 0 处写入 contentData 字节数组
        try {
            // The offset is fixed at 0, so each write starts at the beginning of the file.
            Object[] args = new Object[]{app, fileName, 0, inputMemory, intLen};
            Class[] argsClass = new Class[]{Pointer.class, String.class, Integer.class, Pointer.class, Integer.class};
            return invokeMethod(ukey, "SKF_WriteFile", args, argsClass);
        } finally {
            // Zeroes the native copy of the content whether the call succeeds or throws.
            inputMemory.clear();
        }
    }


}
