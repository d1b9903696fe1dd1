/*
 * Declares the control operations on key devices: listing and refreshing them, logging in and out,
 * checking presence, activation and logins, changing or unlocking PINs, selecting an app, and
 * reading, writing, clearing or preparing per-device data. Devices are named either by a string or
 * by a DeviceWrap or UKeyWrap. Seventeen of the nineteen methods return a BaseResult that pairs
 * their data with an IBaseStatus.
 */
package org.welravio.control;

import java.util.List;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.bean.PinInfo;

public interface IControlService {

    UKeyWrap getuKeyWrap();

    BaseResult<UKeyWrap, IBaseStatus> flushDevice(String devName);

    BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList();

    /**
     * Returns the init.bean DeviceInfo type rather than the DeviceInfoRsp response type that
     * getDeviceList returns.
     */
    BaseResult<List<DeviceInfo>, IBaseStatus> getDeviceListInnerWrap();

    BaseResult<PinInfo, IBaseStatus> login(String devName, String initPassword);

    /**
     *  logout
     */
    BaseResult<Boolean, IBaseStatus> logout(String devName);

    /**
     * check device any one login
     */
    BaseResult<UKeyWrap, IBaseStatus> checkDeviceAnyoneLogin(String devName);

    /**
     * check device exist
     */
    BaseResult<DeviceWrap, IBaseStatus> checkDeviceExist(String devName);

    /**
     * check device active
     */
    BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive(String devName);

    /**
     * 修改PIN
     */
    BaseResult<Boolean, IBaseStatus> changePin(String devName, String initPassWord, String newPassWord);
    /**
     * Unlike its neighbours, this returns a DeviceWrap directly, with no BaseResult status to
     * inspect.
     */
    DeviceWrap updateSKFInfo(DeviceWrap deviceWrap);

    /**
     * 读取用户信息
     */
     BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(DeviceWrap deviceWrap);

    /**
     * The deviceName argument is a separate string from the device held in ukeyWrap; both are passed
     * through as given.
     */
    BaseResult<Boolean, IBaseStatus> unlockUkey(UKeyWrap ukeyWrap, String deviceName, String newPin);

    /**
     * 选择app
     */
    BaseResult<Boolean, IBaseStatus> changeApp(String devName, String appName);

    BaseResult<String, IBaseStatus> getManagePinFromRed(DeviceWrap fromDevice);



    /**
     * Declared with a raw BaseResult, so callers get no typed data or status from it; clearSkfInfo
     * below is the same.
     */
    BaseResult writeSkfInfo(DeviceWrap device, String pin, OwnerInfo ownerInfo);

    BaseResult clearSkfInfo(DeviceWrap device, String pin);

    BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(DeviceWrap deviceWrap);

    /**
     * 生成密钥写入到 ukeyWrap 中，用于新设备加解密 fileList.yax 文件
     * @param newDevice 新设备
     */
    BaseResult<DeviceWrap, IBaseStatus> prepareDeviceKey(DeviceWrap newDevice, DeviceWrap oldDevice);
}
