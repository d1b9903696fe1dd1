/*
 * Lists the status codes for the key operations as enum constants, each holding a type, a symbolic
 * message, a code string and a user-facing tip. When the class loads, a static block indexes every
 * constant by its code. getErrorInfo then maps a raw code string back to a status object, or to a
 * generic server error when the code is not indexed. The four getters give each constant to
 * callers through IBaseStatus.
 */
package org.welravio.skf;

import java.util.HashMap;
import java.util.Map;

import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

/*
* 此代码我们是完成对Ukey的操作，在此我们定义一个枚举类的对象，我们对于其中的错误码又自身定义了可以表示其本质的返回值
* */
public enum SKFStatus implements IBaseStatus {
    /**
     * The first three constants use short codes and types "A" or "B". The rest use type "C" with
     * seven-character codes, and lookups match these codes exactly, so "a00000a" does not find
     * SAR_KEYUSAGEERR.
     */
    USBKEY_NOT_EXIST("A", "USBKEY_NOT_EXIST", "000", "初始化失败, USBKEY不存在"),
    PARAM_ERROR("A", "PARAM_ERROR", "-2", "输入参数错误"),
    SERVER_ERROR("B", "SERVER_ERROR", "-1", "内部错误, 请联系管理员"),
    /**
     * Success is the seven-zero string, so a raw code of "0" is not found and falls back to the
     * generic server error.
     */
    SAR_OK("C", "SAR_OK", "0000000", "成功"),
    SAR_FAIL("C", "SAR_FAIL", "A000001", "失败"),
    SAR_UNKNOWNERR("C", "SAR_UNKNOWNERR", "A000002" , "异常错误"),
    SAR_NOTSUPPORTYETERR("C", "SAR_NOTSUPPORTYETERR","A000003", "不支持的服务"),
    SAR_FILEERR("C", "SAR_FILEERR", "A000004", "文件操作错误"),
    SAR_INVALIDHANDLEERR("C", "SAR_INVALIDHANDLEERR", "A000005", "无效的句柄"),
    SAR_INVALIDPARAMERR("C", "SAR_INVALIDPARAMERR", "A000006", "无效的参数"),
    SAR_READFILEERR("C", "SAR_READFILEERR", "A000007", "读文件错误"),
    SAR_WRITEFILEERR("C", "SAR_WRITEFILEERR", "A000008","写文件错误"),
    SAR_NAMELENERR("C", "SAR_NAMELENERR", "A000009", "名称长度错误"),
    SAR_KEYUSAGEERR("C", "SAR_KEYUSAGEERR", "A00000A", "密钥用途错误"),
    SAR_MODULUSLENERR("C", "SAR_MODULUSLENERR", "A00000B", "模的长度错误"),
    SAR_NOTINITIALIZEERR("C", "SAR_NOTINITIALIZEERR", "A00000C", "未初始化"),
    SAR_OBJERR("C", "SAR_OBJERR", "A00000D","对象错误"),
    SAR_MEMORYERR("C", "SAR_MEMORYERR", "A00000E", "内存错误"),
    SAR_TIMEOUTERR("C", "SAR_TIMEOUTERR", "A00000F", "超时"),
    SAR_INDATALENERR("C", "SAR_INDATALENERR", "A000010", "输入数据长度错误"),
    SAR_INDATAERR("C", "SAR_INDATAERR", "A000011", "输入数据错误"),
    SAR_GENRANDERR("C", "SAR_GENRANDERR", "A000012", "生成随机数错误"),
    SAR_HASHOBJERR("C", "SAR_HASHOBJERR", "A000013", "HASH对象错误"),
    SAR_HASHERR("C", "SAR_HASHERR", "A000014", "HASH运算错误"),
    SAR_GENRSAKEYERR("C", "SAR_GENRSAKEYERR", "A000015", "产生RSA密钥错误"),
    SAR_RSAMODULUSLENERR("C", "SAR_RSAMODULUSLENERR", "A000016", "RSA密钥模长错误"),
    SAR_CSPIMPRTPUBKEYERR("C", "SAR_CSPIMPRTPUBKEYERR", "A000017", "CSP服务导入公钥错误"),
    SAR_RSAENCERR("C", "SAR_RSAENCERR", "A000018", "RSA加密错误"),
    SAR_RSADECERR("C", "SAR_RSADECERR", "A000019", "RSA解密错误"),
    SAR_HASHNOTEQUALERR("C", "SAR_HASHNOTEQUALERR", "A00001A", "HASH值不相等"),
    SAR_KEYNOTFOUNTERR("C", "SAR_KEYNOTFOUNTERR", "A00001B", "未发现密钥"),
    SAR_CERTNOTFOUNTERR("C", "SAR_CERTNOTFOUNTERR", "A00001C", "未发现证书"),
    SAR_NOTEXPORTERR("C", "SAR_NOTEXPORTERR", "A00001D", "对象未导出"),
    SAR_DECRYPTPADERR("C", "SAR_DECRYPTPADERR", "A00001E", "解密时做补丁错误"),
    SAR_MACLENERR("C", "SAR_MACLENERR", "A00001F", "MAC长度错误"),
    SAR_BUFFER_TOO_SMALL("C", "SAR_BUFFER_TOO_SMALL", "A000020", "缓冲区不足"),
    SAR_KEYINFOTYPEERR("C", "SAR_KEYINFOTYPEERR", "A000021", "密钥类型错误"),
    SAR_NOT_EVENTERR("C", "SAR_NOT_EVENTERR", "A000022", "无事件错误"),
    SAR_DEVICE_REMOVED("C", "SAR_DEVICE_REMOVED", "A000023", "设备已移除"),
    SAR_PIN_INCORRECT("C", "SAR_PIN_INCORRECT", "A000024", "PIN错误"),
    SAR_PIN_LOCKED("C", "SAR_PIN_LOCKED", "A000025", "PIN锁死"),
    SAR_PIN_INVALID("C", "SAR_PIN_INVALID", "A000026", "PIN无效"),
    SAR_PIN_LEN_RANGE("C", "SAR_PIN_LEN_RANGE", "A000027", "PIN长度错误"),
    SAR_USER_ALREADY_LOGGED_IN("C", "SAR_USER_ALREADY_LOGGED_IN", "A000028", "用户已经登录"),
    SAR_USER_PIN_NOT_INITIALIZED("C", "SAR_USER_PIN_NOT_INITIALIZED", "A000029", "没有初始化用户口令"),
    SAR_USER_TYPE_INVALID("C", "SAR_USER_TYPE_INVALID", "A00002A", "PIN类型错误"),
    SAR_APPLICATION_NAME_INVALID("C", "SAR_APPLICATION_NAME_INVALID", "A00002B", "应用名称无效"),
    SAR_APPLICATION_EXISTS("C", "SAR_APPLICATION_EXISTS", "A00002C", "应用已经存在"),
    SAR_USER_NOT_LOGGED_IN("C", "SAR_USER_NOT_LOGGED_IN", "A00002D", "用户没有登录"),
    SAR_APPLICATION_NOT_EXISTS("C", "SAR_APPLICATION_NOT_EXISTS", "A00002E", "应用不存在"),
    SAR_FILE_ALREADY_EXIST("C", "SAR_FILE_ALREADY_EXIST", "A00002F", "文件已经存在"),
    SAR_NO_ROOM("C", "SAR_NO_ROOM", "A000030", "存储空间不足"),
    SAR_FILE_NOT_EXIST("C", "SAR_FILE_NOT_EXIST", "A000031", "文件不存在"),
    SAR_REACH_MAX_CONTAINER_COUNT("C", "SAR_REACH_MAX_CONTAINER_COUNT", "A000032", "已达到最大可管理容器数"),
    /**
     * From here on the codes begin with "B" rather than "A": "B000033" finds SAR_SECURITY_INVALID,
     * while "A000033" falls back to the generic error.
     */
    SAR_SECURITY_INVALID("C", "SAR_SECURITY_INVALID", "B000033", "安全状态不满足"),
    SAR_OFFSET_VOER_FILE("C", "SAR_OFFSET_VOER_FILE", "B000034", "指针移到超过文件长度"),
    SAR_CONTAINER_NOT_FOUND("C", "SAR_CONTAINER_NOT_FOUND", "B000035", "容器不存在"),
    SAR_CONTAINER_EXIST("C", "SAR_CONTAINER_EXIST", "B000036", "容器已存在"),
    SAR_AUTH_LOCKED("C", "SAR_AUTH_LOCKED", "B000037", "设备认证锁定"),
    SAR_ECCENCERR("C", "SAR_ECCENCERR", "B000038", "ECC加密错误");





    private final String errorType;
    private final String errorMessage;
    private final String errorCode;
    private final String userTip;

    /**
     * Maps each errorCode to its constant. It is filled only once, in the static block below, and
     * is only read after that.
     */
    private static final Map<String, IBaseStatus> codeMap = new HashMap<>();

    static {
        // values() returns the constants in declaration order, so if two constants ever shared a
        // code, the later one would replace the earlier in the map. The codes listed above are all
        // distinct.
        for (IBaseStatus value : SKFStatus.values()) {
            codeMap.put(value.getErrorCode(), value);
        }
    }

    /**
     * Looks the code up in codeMap; for example, "A000024" returns SAR_PIN_INCORRECT. A null or
     * unknown code makes HashMap.get return null, and the method then returns
     * BaseStatusImp.SERVER_ERROR, which is a different object from this enum's SERVER_ERROR with
     * code "-1".
     */
    public static IBaseStatus getErrorInfo(String errorCode) {
        IBaseStatus rspStatus = codeMap.get(errorCode);
        if (rspStatus == null) {
            return BaseStatusImp.SERVER_ERROR;
        }
        return rspStatus;
    }

    /**
     * The arguments go in the order type, message, code, tip. The constants pass their own name as
     * the message and the Chinese text as the tip.
     */
    SKFStatus(String errorType, String errorMessage, String errorCode, String userTip) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.userTip = userTip;
    }

    @Override
    public String getErrorType() {
        return errorType;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getUserTip() {
        return userTip;
    }

    @Override
    public String toString() {
        // Prints all four fields with their labels, so log lines show the code together with the
        // tip.
        return "SKFStatus{" +
                "errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", userTip='" + userTip + '\'' +
                '}';
    }
}
