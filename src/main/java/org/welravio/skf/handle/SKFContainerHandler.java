/*
 * Container-level SKF calls on an application handle: create, open, close, delete and enumerate
 * containers, read a container's type, and import and export certificates. Each method reads raw
 * handles through getPointer, builds arguments and calls invokeMethod. New handles come back in a
 * fresh PointerByReference, while openPContainer fills the caller's. Enumeration runs a size query
 * and then fills native memory, and exportCertificate returns the certificate Base64-encoded
 * through the shared CryptUtilManagement instance.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

import org.welravio.base.CryptUtilManagement;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_ECCCERTBLOB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKFContainerHandler extends BaseSKFHandler {

    static Logger log = LoggerFactory.getLogger(SKFContainerHandler.class);

    static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * 新建容器
     *
     * @param ukey
     * @param contName 容器名称
     * @param p_happ   应用句柄
     * @return
     */
    public static BaseResult<PointerByReference, IBaseStatus> createPContainer(WindowSKFApi ukey, String contName, PointerByReference p_happ) {
        PointerByReference pbr_phContainer = new PointerByReference();

        // Types are inferred from the values, so a null application pointer or name turns into
        // Object and the method lookup fails with SERVER_ERROR.
        Object[] args = {getPointer(p_happ), contName, pbr_phContainer};
        BaseResult<Integer, IBaseStatus> skfCreateContainer = invokeMethod(ukey, "SKF_CreateContainer", args, null);
        if (!skfCreateContainer.getResult()) {
            return BaseResult.error(skfCreateContainer.getStatus());
        }
        return BaseResult.okData(pbr_phContainer);
    }

    /**
     * 删除容器
     *
     * @param ukey
     * @param contName 容器名称
     * @param p_happ   应用句柄
     * @return
     */
    public static BaseResult delContainer(WindowSKFApi ukey, String contName, PointerByReference p_happ) {
        Object[] args = {getPointer(p_happ), contName};

        return invokeMethod(ukey, "SKF_DeleteContainer", args, null);
    }

    /**
     * 打开容器
     *
     * @param ukey
     * @param pHapp       应用句柄
     * @param contName    容器名称
     * @param pHContainer 回参容器句柄
     * @return
     */
    public static BaseResult openPContainer(WindowSKFApi ukey, PointerByReference pHapp, String contName, PointerByReference pHContainer) {
        Object[] args = {getPointer(pHapp), contName, pHContainer};
        Class<?>[] argsClasses = {Pointer.class, String.class, PointerByReference.class};
        // Explicit types let a null application pointer still match the method signature.
        return invokeMethod(ukey, "SKF_OpenContainer", args, argsClasses);
    }

    /**
     * 关闭容器
     *
     * @param ukey
     * @param p_hcont 容器句柄
     * @return
     */
    public static BaseResult closeContainer(WindowSKFApi ukey, PointerByReference p_hcont) {
        // Types are inferred here, so an empty container holder makes the lookup fail.
        Object[] args = {getPointer(p_hcont)};
        return invokeMethod(ukey, "SKF_CloseContainer", args, null);
    }

    /**
     * 枚举容器
     *
     * @param ukey
     * @param pHapp 应用句柄
     * @return
     */
    public static BaseResult<List<String>, IBaseStatus> enumContainer(WindowSKFApi ukey, PointerByReference pHapp) {
        List<String> containerList;
        // A first call with a null buffer asks for the size of the names; the buffer is that size,
        // and at least 64 bytes.
        IntByReference containerLen = new IntByReference();
        Class<?>[] argsClass = {Pointer.class, Pointer.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> sizeResult = invokeMethod(ukey, "SKF_EnumContainer",
                new Object[]{getPointer(pHapp), null, containerLen}, argsClass);
        if (!sizeResult.getResult()) {
            return BaseResult.error(sizeResult.getStatus());
        }
        // Writing the raised size back into containerLen tells the second call the real buffer
        // capacity; e.g. a reported 20 becomes 64 and the buffer is 64 bytes.
        containerLen.setValue(Math.max(containerLen.getValue(), 64));
        Memory buffer = new Memory(containerLen.getValue());
        try {
            Object[] args = {getPointer(pHapp), buffer, containerLen};
            BaseResult<Integer, IBaseStatus> listResult = invokeMethod(ukey, "SKF_EnumContainer", args, argsClass);
            if (!listResult.getResult()) {
                return BaseResult.error(listResult.getStatus());
            }
            // The second call rewrites containerLen with the bytes it used, and only those bytes
            // are parsed.
            byte[] array = buffer.getByteArray(0, containerLen.getValue());
            containerList = parseEnumStr(array);
        } finally {
            buffer.clear();
            // Zeroes the count after use; the names are already decoded.
            free(containerLen);
        }

        return BaseResult.okData(containerList);
    }

    /**
     * 获取容器类型
     *
     * @param ukey
     * @param p_hcont
     * @return
     */
    public static BaseResult<Long, IBaseStatus> getPContainerType(WindowSKFApi ukey, PointerByReference p_hcont) {
        IntByReference lbr_pulContainerType = new IntByReference();


        Object[] args = {getPointer(p_hcont), lbr_pulContainerType};
        BaseResult<Integer, IBaseStatus> skfGetContainerType = invokeMethod(ukey, "SKF_GetContainerType", args, null);
        // The value is read before the result is checked; IntByReference starts at 0, and on
        // failure the value is dropped. The int widens to long with its sign kept.
        long value = lbr_pulContainerType.getValue();
        free(lbr_pulContainerType);
        if (skfGetContainerType.getResult()) {
            return BaseResult.okData(value);
        } else {
            return BaseResult.error(skfGetContainerType.getStatus());
        }

    }

    /**
     * 导入容器证书
     *
     * @param ukey
     * @param p_hcont             容器句柄
     * @param isSignCert   是否是签名证书, true签名证书, false则为加密证书
     * @param certificateEncode 证书
     * @return
     */
    public static BaseResult importCertificate(WindowSKFApi ukey, PointerByReference p_hcont, boolean isSignCert, byte[] certificateEncode) {
        int isSignInt = isSignCert ? 1 : 0;
        // The blob is sized for the certificate, and its cert field is then set to the caller's
        // array; a null certificate throws here, outside invokeMethod's catch.
        Struct_ECCCERTBLOB ecccertblob = new Struct_ECCCERTBLOB(certificateEncode.length);
        ecccertblob.cert = certificateEncode;
        // Both the sign flag and the length are boxed Integers, which the inferred types must
        // match exactly.
        Object[] args = {getPointer(p_hcont), isSignInt, ecccertblob, certificateEncode.length};

        return invokeMethod(ukey, "SKF_ImportCertificate", args, null);
    }

    /**
     * 导出证书
     *
     * @param ukey
     * @param p_hcont    容器句柄
     * @param isSignCert 是否是签名证书, true签名证书, false则为加密证书
     * @return Base64编码的证书
     */
    public static BaseResult<String, IBaseStatus> exportCertificate(WindowSKFApi ukey, PointerByReference p_hcont,
                                                                    Boolean isSignCert) {
        //证书缓冲区大小
        int l_pulCertLen = 1024;
        // 1024 is both the capacity passed by reference and the size of the cert buffer in the
        // blob.
        IntByReference lbr_pulCertLen = new IntByReference(l_pulCertLen);
        Pointer pointer = getPointer(p_hcont);
        Struct_ECCCERTBLOB pbr_pbCert = new Struct_ECCCERTBLOB(l_pulCertLen);
        // Unboxing a null isSignCert throws before the native call.
        Object[] args = {pointer, isSignCert ? 1 : 0, pbr_pbCert, lbr_pulCertLen};
        Class<?>[] argsClass = {Pointer.class, Integer.class, Struct_ECCCERTBLOB.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> certLenResult = invokeMethod(ukey, "SKF_ExportCertificate", args, argsClass);
        if (!certLenResult.getResult()) {
            return BaseResult.error(certLenResult.getStatus());
        }

        //截取有效长度的数组
        int len = lbr_pulCertLen.getValue();
        byte[] buffer = pbr_pbCert.cert;
        // Keeps the len bytes the call reported, e.g. 812 gives the first 812; a len above the
        // buffer size pads with zeros.
        byte[] result = Arrays.copyOf(buffer, len);
        return BaseResult.okData(cryptUtilManagement.toBase64String(result));
    }
}
