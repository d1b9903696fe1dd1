/*
 * Mutable holder for the details of a key's holder: name, department, identity number, assigned
 * key serial number, role and extra text. Setters store their arguments as given with no checks.
 * InitSKFInterface returns it from readOwnerInfo and takes it in writeOwnerInfo.
 */
package org.welravio.init.bean;

/**
 * key文件 持有者信息
 */
public class OwnerInfo {
    /**
     * UKey持有者姓名
     */
    private String userName;
    /**
     * UKey持有者部门
     */
    private String userDepartment;

    /**
     * UKey持有者身份证号
     */
    private String userIdentityNumber;
    /**
     * 分配给当前用户的DeviceKey 序列号
     */
    private String keySerialNumber;
    /**
     * 用户密钥的角色
     */
    private int role;

    /**
     * 额外信息
     */
    private String extendInfo;

    public OwnerInfo() {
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

    public void setUserIdentityNumber(String userIdentityNumber) {
        this.userIdentityNumber = userIdentityNumber;
    }

    public String getUserIdentityNumber() {
        return userIdentityNumber;
    }

    public String getKeySerialNumber() {
        return keySerialNumber;
    }

    public void setKeySerialNumber(String keySerialNumber) {
        this.keySerialNumber = keySerialNumber;
    }

    /**
     * role is a primitive int, so an unset role reads as 0 rather than null, unlike the String
     * fields.
     */
    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
    }
}
