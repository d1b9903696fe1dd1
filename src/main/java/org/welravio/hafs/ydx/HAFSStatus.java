/*
 * Lists device error statuses, each with a type letter, a message, a numeric code kept as a
 * decimal string and a user tip, exposed through the IBaseStatus getters. A static block indexes
 * each constant by code in codeMap, so getErrorInfo can turn a returned or thrown code into a
 * status, with SERVER_ERROR as fallback. For fastjson the enum is written as an object of its
 * getter values and read back by create, which matches on errorCode alone.
 */
package org.welravio.hafs.ydx;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONType;

import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

/**
 * serializeEnumAsJavaBean makes fastjson write the four getter values instead of the constant
 * name, which is why reading needs the JSONCreator factory below.
 */
@JSONType(serializeEnumAsJavaBean = true)
public enum HAFSStatus implements IBaseStatus {

    USBKEY_NOT_EXIST("A", "USBKEY_NOT_EXIST", "000", "初始化失败, USBKEY不存在"),

    /**
     * From HAFS_ERROR_BASE to HAFS_DEV_WRITE_PROTECT_ERROR the codes are consecutive integers from
     * 251658240 to 251658253. Lookups match the exact string, so a code must be written without
     * padding.
     */
    HAFS_ERROR_BASE("C", "HAFS_ERROR_BASE", "251658240", "HAFS_ERROR_BASE"),
    HAFS_PARAM_ERROR("C", "HAFS_PARAM_ERROR", "251658241", "HAFS_PARAM_ERROR"),
    HAFS_UNKNOWN_ERROR("C", "HAFS_UNKNOWN_ERROR", "251658242", "HAFS_UNKNOWN_ERROR"),
    HAFS_NO_MEMORY_ERROR("C", "HAFS_NO_MEMORY_ERROR", "251658243", "HAFS_NO_MEMORY_ERROR"),
    HAFS_BUFFER_SMALL_ERROR("C", "HAFS_BUFFER_SMALL_ERROR", "251658244", "HAFS_BUFFER_SMALL_ERROR"),
    HAFS_DEV_OP_ERROR("C", "HAFS_DEV_OP_ERROR", "251658245", "HAFS_DEV_OP_ERROR"),
    HAFS_DEV_NOT_READY_ERROR("C", "HAFS_DEV_NOT_READY_ERROR", "251658246", "HAFS_DEV_NOT_READY_ERROR"),
    HAFS_DEV_HEADER_ERROR("C", "HAFS_DEV_HEADER_ERROR", "251658247", "HAFS_DEV_HEADER_ERROR"),
    HAFS_DEV_RUN_TIME_ERROR("C", "HAFS_DEV_RUN_TIME_ERROR", "251658248", "HAFS_DEV_RUN_TIME_ERROR"),
    HAFS_DATA_ERROR("C", "HAFS_DATA_ERROR", "251658249", "HAFS_DATA_ERROR"),
    HAFS_DATA_LEN_ERROR("C", "HAFS_DATA_LEN_ERROR", "251658250", "HAFS_DATA_LEN_ERROR"),
    HAFS_NOT_SUPPORT_FUN_ERROR("C", "HAFS_NOT_SUPPORT_FUN_ERROR", "251658251", "HAFS_NOT_SUPPORT_FUN_ERROR"),
    /**
     * 设备当前状态不满足请求
     */
    HAFS_DEV_STATE_ERROR("C", "HAFS_DEV_STATE_ERROR", "251658252", "HAFS_DEV_STATE_ERROR"),
    HAFS_DEV_WRITE_PROTECT_ERROR("C", "HAFS_DEV_WRITE_PROTECT_ERROR", "251658253", "HAFS_DEV_WRITE_PROTECT_ERROR"),
    HAFS_DEV_COMMUNICATION_BASE_ERROR("C", "HAFS_DEV_COMMUNICATION_BASE_ERROR", "267386880", "HAFS_DEV_COMMUNICATION_BASE_ERROR"),

    /**
     * This run covers 251658496 to 251658519, then 251658521; 251658520 has no entry, so
     * getErrorInfo("251658520") falls back to SERVER_ERROR.
     */
    HAFS_ADDRR_NOT_ENOUGH_ERROR("C", "HAFS_ADDRR_NOT_ENOUGH_ERROR", "251658496", "HAFS_ADDRR_NOT_ENOUGH_ERROR"),
    HAFS_NOT_VERIFY_PIN_ERROR("C", "HAFS_NOT_VERIFY_PIN_ERROR", "251658497", "HAFS_NOT_VERIFY_PIN_ERROR"),
    HAFS_INCORRECT_PIN_ERROR("C", "HAFS_INCORRECT_PIN_ERROR", "251658498", "HAFS_INCORRECT_PIN_ERROR"),
    /**
     * 文件未找到
     */
    HAFS_FILE_NOT_FOUND_ERROR("C", "HAFS_FILE_NOT_FOUND_ERROR", "251658499", "HAFS_FILE_NOT_FOUND_ERROR"),
    HAFS_FILE_EXISTED_ERROR("C", "HAFS_FILE_EXISTED_ERROR", "251658500", "HAFS_FILE_EXISTED_ERROR"),
    HAFS_FILE_READ_ONLY_ERROR("C", "HAFS_FILE_READ_ONLY_ERROR", "251658501", "HAFS_FILE_READ_ONLY_ERROR"),
    HAFS_READ_FILE_ERROR("C", "HAFS_READ_FILE_ERROR", "251658502", "HAFS_READ_FILE_ERROR"),
    HAFS_WRITE_FILE_ERROR("C", "HAFS_WRITE_FILE_ERROR", "251658503", "HAFS_WRITE_FILE_ERROR"),
    HAFS_NO_FREE_SPACE_ERROR("C", "HAFS_NO_FREE_SPACE_ERROR", "251658504", "HAFS_NO_FREE_SPACE_ERROR"),
    HAFS_CANT_DELETE_ROOT_ERROR("C", "HAFS_CANT_DELETE_ROOT_ERROR", "251658505", "HAFS_CANT_DELETE_ROOT_ERROR"),
    HAFS_DIR_NOT_EMPTY_ERROR("C", "HAFS_DIR_NOT_EMPTY_ERROR", "251658506", "HAFS_DIR_NOT_EMPTY_ERROR"),
    HAFS_NO_MORE_ITEM("C", "HAFS_NO_MORE_ITEM", "251658507", "HAFS_NO_MORE_ITEM"),

    HAFS_FIND_HOST_FILE_ERROR("C", "HAFS_FIND_HOST_FILE_ERROR", "251658508", "HAFS_FIND_HOST_FILE_ERROR"),
    HAFS_HOST_FILE_TOO_LONG_ERROR("C", "HAFS_HOST_FILE_TOO_LONG_ERROR", "251658509", "HAFS_HOST_FILE_TOO_LONG_ERROR"),
    HAFS_CREATE_HOST_FILE_ERROR("C", "HAFS_CREATE_HOST_FILE_ERROR", "251658510", "HAFS_CREATE_HOST_FILE_ERROR"),
    HAFS_CREATE_HOST_DIR_ERROR("C", "HAFS_CREATE_HOST_DIR_ERROR", "251658511", "HAFS_CREATE_HOST_DIR_ERROR"),
    HAFS_READ_HOST_FILE_ERROR("C", "HAFS_READ_HOST_FILE_ERROR", "251658512", "HAFS_READ_HOST_FILE_ERROR"),
    HAFS_WRITE_HOST_FILE_ERROR("C", "HAFS_WRITE_HOST_FILE_ERROR", "251658513", "HAFS_WRITE_HOST_FILE_ERROR"),
    HAFS_FILE_NAME_TOO_LONG_ERROR("C", "HAFS_FILE_NAME_TOO_LONG_ERROR", "251658514", "HAFS_FILE_NAME_TOO_LONG_ERROR"),

    HAFS_FILE_END_ERROR("C", "HAFS_FILE_END_ERROR", "251658515", "HAFS_FILE_END_ERROR"),
    HAFS_HOST_FILE_EXISTED_ERROR("C", "HAFS_HOST_FILE_EXISTED_ERROR", "251658516", "HAFS_HOST_FILE_EXISTED_ERROR"),
    HAFS_PIN_LEN_ERROR("C", "HAFS_PIN_LEN_ERROR", "251658517", "HAFS_PIN_LEN_ERROR"),
    HAFS_PIN_UNLOCKED_ERROR("C", "HAFS_PIN_UNLOCKED_ERROR", "251658518", "HAFS_PIN_UNLOCKED_ERROR"),
    HAFS_ZMP_NOT_EXIST_ERROR("C", "HAFS_ZMP_NOT_EXIST_ERROR", "251658519", "HAFS_ZMP_NOT_EXIST_ERROR"),
    /**
     * 隐藏区需要格式化
     */
    HAFS_NEED_FORMAT("C", "HAFS_NEED_INIT", "251658521", "隐藏区需要格式化");

    /**
     * Set only by the constructor and with no setters, so each constant keeps its four values.
     */
    private String errorType;
    private String errorMessage;
    private String errorCode;
    private String userTip;

    static {
        HAFSStatus[] values = values();
        for (HAFSStatus value : values) {
            codeMap.put(value.getErrorCode(), value);
        }
    }

    HAFSStatus(String errorType, String errorMessage, String errorCode, String userTip) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.userTip = userTip;
    }

    /**
     * Exact string match: 251658503 gives HAFS_WRITE_FILE_ERROR, while 1 or a padded form gives
     * SERVER_ERROR rather than null.
     */
    public static IBaseStatus getErrorInfo(String errorCode) {
        IBaseStatus rspStatus = codeMap.get(errorCode);
        if (rspStatus == null) {
            return BaseStatusImp.SERVER_ERROR;
        }
        return rspStatus;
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
        // The text starts with YDXHAFSStatus rather than the enum name, and this is what the
        // handlers' logs show for an HAFSStatus errorInfo.
        return "YDXHAFSStatus{" +
                "errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", userTip='" + userTip + '\'' +
                '}';
    }

    @JSONCreator
    public static HAFSStatus create(JSONObject obj) {
        String errorCode = obj.getString("errorCode");
        for (HAFSStatus status : values()) {
            if (status.getErrorCode().equals(errorCode)) {
                return status;
            }
        }
        return null;
    }
}
