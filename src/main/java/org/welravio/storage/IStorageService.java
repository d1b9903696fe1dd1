package org.welravio.storage;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKeyPermission;
import org.welravio.skf.bean.PinInfo;

/**
 * Storage operations on a device key. Results come back as BaseResult wrappers, so failures arrive
 * as a status rather than an exception.
 */
public interface IStorageService {

    /**
     * 登录到证书
     *
     * @param deviceWrap 证书
     * @param pin        密码
     * @return 是否成功
     */
    BaseResult loginHA(DeviceWrap deviceWrap, String pin);

    /**
     * 初始化主密钥
     *
     * @param deviceWrap 证书
     * @param pin        密码
     */
    BaseResult<PinInfo, IBaseStatus> initMK(DeviceWrap deviceWrap, String pin);

    /**
     * 初始化Ukey文件
     *
     * @param deviceWrap 证书
     * @param masterKey  主密钥明文
     */
    BaseResult initUKeyFiles(DeviceWrap deviceWrap, byte[] masterKey);

    /**
     * 初始化目录
     *
     * @param deviceWrap 证书
     */
    BaseResult initDir(DeviceWrap deviceWrap);

    BaseResult initMainKey(DeviceWrap deviceWrap, byte[] mainKey);

    /**
     * 判断文件是否存在并读取
     *
     * @param deviceWrap 证书
     * @param path       文件路径
     * @param fileName   文件名
     * @return 文件内容
     */
    BaseResult<byte[], IBaseStatus> fileExistAndRead(DeviceWrap deviceWrap, String path, String fileName);

    /**
     * On success, returns the file, signature and file-info paths under the given directory,
     * provided the active key holds the permission for the file key's directory.
     */
    BaseResult<UKeyFileDirPath, IBaseStatus> checkHaveRight(String activeSerialNumber, String fileSerialNumber, String fileType, UKeyPermission permission);

    BaseResult deleteFile(DeviceWrap deviceWrap, String dirPath, String fileName);

    BaseResult createFile(DeviceWrap deviceWrap, String path, String fileName);

    BaseResult writeFile(DeviceWrap deviceWrap, String dirPath, String fileName, byte[] bytes);

    BaseResult updateFile(DeviceWrap deviceWrap, String dirPath, String fileName, byte[] fileBytes);

    /**
     * genPath selects whether the path is looked up for reading or for writing.
     */
    BaseResult<String, IBaseStatus> getEncryptPath(CryptedHandleBean cryptedHandleBean, DeviceWrap deviceWrap, String encryptedFileRoot, String dirPath, boolean genPath);

    BaseResult<String, IBaseStatus> getEncryptFileName(CryptedHandleBean cryptedHandleBean, DeviceWrap deviceWrap, String encryptedFileRoot, String fileName, Boolean genFile);

    BaseResult<Boolean, IBaseStatus> checkExistByCache(DeviceWrap deviceWrap, String encryptedFileRoot, String dirPath, String fileName);

    BaseResult<Boolean, IBaseStatus> checkDirExistByCache(DeviceWrap deviceWrap, String encryptedFileRoot, String dirPath);

    BaseResult<Boolean, IBaseStatus> genkey(UKeyWrap uKeyWrap, String deviceName);

    /**
     * Returns the raw bytes held in the shared SKF cache for this device path and file.
     */
    byte[] getSKFDataFromCache(DeviceWrap deviceWrap, String dirPath, String fileName);

    BaseResult<Boolean, IBaseStatus> clearStorage(UKeyWrap uKeyWrap, String deviceName);

    BaseResult<Boolean, IBaseStatus> deleteDir(String dir, String name);
}
