/*
 * Holds the state of one key device: the SKF interface used to reach it, manufacturer details,
 * serial number, labels, the login role and password, the HAFileSystemManage instance, the current
 * owner info, two CryptedHandleBean instances and the key type and maker. Every member is a plain
 * getter or setter with no checks, so callers fill it step by step and read it back later.
 */
package org.welravio.bean;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.SKFInterface;

public class DeviceWrap {

    /**
     * Starts null, and nothing here checks that it has been set before getSkf() is used.
     */
    private SKFInterface skf;
    // 厂商标识  识别符用来标识不同的USBKey厂商和型号
    private int manufacturerId;
    // 厂商
    private String manufacturer;
    // 设备序列号
    private String serialNumber;
    // 设备默认名
    private String label;
    // 默认名称
    private String defaultName;
    // 角色 user / admin
    private int role;
    // 角色密码
    private String loginPwd;

    /**
     * Starts null, like every reference field except the two CryptedHandleBean fields, and stays
     * null until its setter runs.
     */
    private HAFileSystemManage haFileSystemManage;
    // 当前使用证书的持有者 证书地址
    private OwnerInfo ownerInfo;

    /**
     * Created eagerly, so getCryptedHandleBean() returns a non-null bean unless a caller passes
     * null to the setter.
     */
    private CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
    /**
     * A second bean, separate from cryptedHandleBean and created the same way; this class never
     * links or swaps the two.
     */
    private CryptedHandleBean reviewcryptedHandleBean = new CryptedHandleBean();

    private String keyType;

    private String keyMaker;

    public SKFInterface getSkf() {
        return skf;
    }

    public void setSkf(SKFInterface skf) {
        this.skf = skf;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * UKeyWrap.addDevice uses this value as the map key. Set it before adding the device and leave
     * it unchanged afterwards, or the entry stays under the old key.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public HAFileSystemManage getHaFileSystemManage() {
        return haFileSystemManage;
    }

    public void setHaFileSystemManage(HAFileSystemManage haFileSystemManage) {
        this.haFileSystemManage = haFileSystemManage;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(OwnerInfo ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public CryptedHandleBean getCryptedHandleBean() {
        return cryptedHandleBean;
    }

    public void setCryptedHandleBean(CryptedHandleBean cryptedHandleBean) {
        this.cryptedHandleBean = cryptedHandleBean;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyMaker() {
        return keyMaker;
    }

    public void setKeyMaker(String keyMaker) {
        this.keyMaker = keyMaker;
    }

    public CryptedHandleBean getReviewcryptedHandleBean() {
        return reviewcryptedHandleBean;
    }

    public void setReviewcryptedHandleBean(CryptedHandleBean reviewcryptedHandleBean) {
        this.reviewcryptedHandleBean = reviewcryptedHandleBean;
    }
}
