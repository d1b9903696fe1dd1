/*
 * Holds who wrote a file, under which role and with which certificates, as a record that
 * SerialUtils turns into bytes and back. In the signed-data test, the record is serialized with
 * SerialUtils.serial, placed as the custom data of a signed-data P7, and read back with
 * deserialize. The record's own sign field covers only the plain content, while the P7 signature
 * covers the record bytes followed by the content.
 */
package org.welravio.bean;

import org.welravio.common.util.serial.SerialUtils;
import org.welravio.common.util.serial.TLVTag;

/**
 * 文件写入者信息 V3：以 SerialUtils 的 TLV 记录保存，字段按标签 1、2、3 … 声明。
 * File writer record; its SerialUtils bytes are the info file and the sign P7 attribute.
 */
public class UKeyFileWriterInfoV3 {

    /**
     * 写入时活动key的角色
     */
    @TLVTag(1)
    private int role;

    /**
     * P7 接收者证书序列号（大写十六进制）
     */
    @TLVTag(2)
    private String fileCryptedCertSerialNum;

    /**
     * 签名证书序列号（大写十六进制）
     */
    @TLVTag(3)
    private String fileSignCertSerialNum;

    /**
     * SerialUtils keys each value by its TLVTag number, so renumbering a tag makes existing bytes
     * fill a different field, and a new field needs a number not used here.
     */
    @TLVTag(4)
    private String createTime;

    @TLVTag(5)
    private String updateTime;

    @TLVTag(6)
    private String userName;

    @TLVTag(7)
    private String userDepartment;

    /**
     * 明文数据的SM2签名
     */
    @TLVTag(8)
    private byte[] sign;

    public UKeyFileWriterInfoV3() {
    }

    /**
     * Any exception from SerialUtils, checked or not, becomes an IllegalArgumentException that
     * keeps it as the cause, so callers handle one unchecked type for malformed bytes.
     */
    public static UKeyFileWriterInfoV3 deserialize(byte[] data) {
        try {
            return SerialUtils.deserialize(data, UKeyFileWriterInfoV3.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("UKeyFileWriterInfoV3 deserialize error", e);
        }
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getFileCryptedCertSerialNum() {
        return fileCryptedCertSerialNum;
    }

    public void setFileCryptedCertSerialNum(String fileCryptedCertSerialNum) {
        this.fileCryptedCertSerialNum = fileCryptedCertSerialNum;
    }

    public String getFileSignCertSerialNum() {
        return fileSignCertSerialNum;
    }

    public void setFileSignCertSerialNum(String fileSignCertSerialNum) {
        this.fileSignCertSerialNum = fileSignCertSerialNum;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDepartment() {
        return userDepartment;
    }

    public void setUserDepartment(String userDepartment) {
        this.userDepartment = userDepartment;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        // Prints the length of sign instead of its bytes; a null sign and an empty one both show
        // signLen=0.
        return "UKeyFileWriterInfoV3{" +
                "role=" + role +
                ", fileCryptedCertSerialNum='" + fileCryptedCertSerialNum + '\'' +
                ", fileSignCertSerialNum='" + fileSignCertSerialNum + '\'' +
                ", createTime='" + createTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", userName='" + userName + '\'' +
                ", userDepartment='" + userDepartment + '\'' +
                ", signLen=" + (sign == null ? 0 : sign.length) +
                '}';
    }
}
