package org.welravio.init.skf;

import java.util.List;

import org.welravio.bean.UKeyWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.KeyInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.bean.PinInfo;

/**
 * Device operations keyed by deviceName; every method returns a BaseResult, so callers must check
 * its result and status instead of catching exceptions.
 */
public interface InitSKFInterface {

    /**
     * 获取序列号和设备名称
     */
    public BaseResult<List<DeviceInfo>, IBaseStatus>  getDeviceInfoList() ;

    /**
     * 验证管理员密码
     * @param deviceName
     * @param applicationName
     * @param adminPin
     */
    public BaseResult<PinInfo, IBaseStatus> verifyAdminPin(String deviceName, String applicationName,String adminPin );

    /**
     * Same shape as verifyAdminPin but checks the user PIN and returns the PinInfo.
     */
    public BaseResult<PinInfo, IBaseStatus> verifyUserPin(String deviceName, String applicationName,String userPin );

    /**
     * 读取文件内容,内容byte数组
     * @param deviceName
     * @param applicationName
     * @param fileName
     * @return fileContent 文件内容
     */
    public BaseResult readFile(String deviceName, String applicationName, String fileName);

    /**
     * 读取userInfo,内容javabean
     * @param deviceName
     */
    public BaseResult<OwnerInfo, IBaseStatus> readOwnerInfo(String deviceName);

    /**
     * Returns the key info as a String, not as a KeyInfo bean.
     */
    public BaseResult<String, IBaseStatus> readKeyInfo(String deviceName);

    /**
     * Writing key info needs both the admin PIN and the user PIN.
     */
    public BaseResult writeKeyInfo(KeyInfo keyInfo,String deviceName, String adminPin, String userPin);

    /**
     * Owner info is written under the user PIN; readOwnerInfo needs only the device name.
     */
    public BaseResult writeOwnerInfo(OwnerInfo ownerInfo,String deviceName, String userPin);
    public BaseResult writeAdminEncryptCert( String encryptCert,String deviceName,String userPin);
    public BaseResult writeReviewEncryptCert( String reviewEncryptCert,String deviceName,String userPin);

    /**
     * Both PINs are passed: the old user PIN authorises setting the new one.
     */
    public BaseResult changeUserPin( String oldPin,String newPin,String applicationName,String deviceName);
    public BaseResult<String, IBaseStatus>  getKeySerialNumber(String deviceName);
    public BaseResult<String, IBaseStatus>  getEncryptCert(String deviceName);
    public BaseResult<String, IBaseStatus>  getSignCert(String deviceName);
    public BaseResult  setKeyLabel(String deviceName, String label);

    /**
     * deleteFlag is a boxed Boolean, so a null value can reach the implementation.
     */
    public BaseResult checkFileExist(String deviceName, String applicationName, String fileName, Boolean deleteFlag, String pin);

    /**
     * 用户文件写入
     * @param fileName
     * @param content
     * @param deviceName
     * @param userPin
     * @return status
     */
    public BaseResult<Boolean,IBaseStatus> writeFile(String fileName, byte[] content, String deviceName, String userPin);

    /**
     * Reloads the selected device and returns it wrapped in a UKeyWrap.
     */
    public BaseResult<UKeyWrap, IBaseStatus> fleshDevice(String selectDevName);

}
