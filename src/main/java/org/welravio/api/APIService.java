package org.welravio.api;

import java.util.List;

import org.welravio.bean.req.IFilesInputReq;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.bean.rsp.VerifyInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.validate.annotation.CustomBeanPattern;
import org.welravio.common.validate.annotation.CustomPattern;
import org.welravio.common.validate.annotation.ParamNotNull;
import org.welravio.skf.bean.PinInfo;

/**
 * Each call returns a BaseResult that carries both the value and an IBaseStatus.
 */
public interface APIService {

    /**
     * 获取设备列表
     */
    BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList();

    /**
     * 检查设备状态
     * @param deviceId
     */
    BaseResult<Boolean, IBaseStatus> checkDeviceState(@ParamNotNull String deviceId);


    /**
     * 登录
     * @param deviceId
     * @param pin
     */
    BaseResult<PinInfo, IBaseStatus> login(@ParamNotNull String deviceId, @ParamNotNull String pin);

    /**
     * 登出
     * @param deviceId
     */
    BaseResult<Boolean, IBaseStatus> logout(@ParamNotNull String deviceId);

    /**
     * 修改pin
     * @param deviceId
     * @param oldPin
     * @param newPin
     */
    BaseResult<Boolean, IBaseStatus> changePin(@ParamNotNull String deviceId, @ParamNotNull String oldPin, @ParamNotNull String newPin);

    /**
     * 解锁pin
     * @param deviceId
     * @param adminPin
     */
    BaseResult<Boolean, IBaseStatus> unlock(@ParamNotNull String deviceId, @ParamNotNull String adminPin);

    /**
     * 检查文件是否存在
     * @param deviceId
     * @param path      文件存储路径
     * @param fileName  文件名称
     * @param fileType  文件类型
     * @param isDir     是否为目录
     * @return          boolean true 目录或文件存在
     */
    BaseResult<Boolean, IBaseStatus> checkEncryptedExist(@ParamNotNull String deviceId,
                            @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                            String fileName,
                            @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType,
                            @ParamNotNull Boolean isDir);

    /**
     * 创建文件夹
     * @param deviceId
     * @param path       文件夹路径
     * @param fileType   文件类型
     * @return boolean   true
     */
    BaseResult<Boolean, IBaseStatus> createEncryptedDir(@ParamNotNull String deviceId,
                          @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                          @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 删除文件夹
     * @param deviceId
     * @param path       文件夹路径(不能是根目录)
     * @param fileType   文件类型
     * @return boolean   true
     */
    BaseResult<Boolean, IBaseStatus> deleteEncryptedDir(@ParamNotNull String deviceId,
                          @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]+(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！不允许删除根路径") String path,
                          @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 读取文件
     * @param deviceId
     * @param path
     * @param fileName
     * @param fileType
     */
    BaseResult<byte[], IBaseStatus> readEncryptedFile(@ParamNotNull String deviceId,
                           @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                           @ParamNotNull String fileName,
                           @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);


    /**
     * 创建文件
     * @param deviceId
     * @param path
     * @param fileName
     * @param fileType
     */
    BaseResult<Boolean, IBaseStatus> createEncryptedFile(@ParamNotNull String deviceId,
                        @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                        @ParamNotNull String fileName,
                        @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 写加密数据
     * @param deviceId
     * @param path      路径
     * @param fileName  文件名
     * @param fileType  文件类型
     * @param data     待存储数据
     * @return  boolean true
     */
    BaseResult<Boolean, IBaseStatus> writeEncryptedFile(@ParamNotNull String deviceId,
                    @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                    @ParamNotNull String fileName,
                    @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType,
                    @ParamNotNull byte[] data);


    /**
     * 写普通数据
     * @param deviceId
     * @param path      路径
     * @param fileName  文件名
     * @param fileType  文件类型
     * @param data     待存储数据
     * @return  boolean true
     */
    BaseResult<Boolean, IBaseStatus> writePlainFile(@ParamNotNull String deviceId,
                                                       @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                                                       @ParamNotNull String fileName,
                                                       @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType,
                                                         @ParamNotNull byte[] data);

    /**
     * 删除文件
     * @param deviceId
     * @param path
     * @param fileName
     * @param fileType
     * @return boolean true文件删除成功
     */
    BaseResult<Boolean, IBaseStatus> deleteEncryptedFile(@ParamNotNull String deviceId,
                          @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                          @ParamNotNull String fileName,
                          @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 读取加密文件列表
     * @param deviceId
     * @param path
     * @param fileType
     * @return List<FileNodeRsp>
     */
    BaseResult<List<FileNodeRsp>, IBaseStatus> readEncryptedFileList(@ParamNotNull String deviceId,
                                                        @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                                                        @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 导出文件(目录)
     * @param deviceId
     * @param dstDir    目标路径(不含文件名)
     * @param fileName  文件名
     * @param fileType  文件类型
     * @param isCrypt   是否加密
     * @return List<FileNodeRsp>
     */
    BaseResult<List<FileNodeRsp>, IBaseStatus> exportFile(@ParamNotNull String deviceId,
                                         @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String dstDir,
                                         String fileName,
                                         @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType,
                                         @ParamNotNull boolean isCrypt);


    /**
     * 导入文件(文件夹或文件集合)
     * @param path  要导入到设备存储的路径
     */
    BaseResult<Boolean, IBaseStatus> inputPathFile(@ParamNotNull String deviceId,
                                                   @CustomPattern(regex = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$", message = "请输入合法路径！") String path,
                                                   @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType,
                                                   IFilesInputReq filesInput);

    /**
     * 异步导入文件(文件夹或文件集合)
     * @param path  要导入到设备存储的路径
     */
    BaseResult<Boolean, IBaseStatus> inputPathFileAsync(@ParamNotNull String deviceId,
                                                        @ParamNotNull String path,
                                                        @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 本地导入文件(文件夹或文件集合)
     * @param inputPath  本地文件路径
     */
    BaseResult<Boolean, IBaseStatus> inputPathFileFormLocal(@ParamNotNull String deviceId,
                                                        @ParamNotNull String inputPath,
                                                        @CustomPattern(regex = "^[12]$", message = "请输入1（上报文件）或者2（阅签文件）") String fileType);

    /**
     * 验签
     * @param deviceId
     * @param data
     * @param signData
     */
    BaseResult<VerifyInfoRsp, IBaseStatus> verifyFile(@ParamNotNull String deviceId, @ParamNotNull byte[] data, @ParamNotNull byte[] signData);

    /**
     * 格式化key
     * @param deviceId
     * @param pin
     */
    @Deprecated
    BaseResult<PinInfo, IBaseStatus> formatKey(@ParamNotNull String deviceId, @ParamNotNull String pin);

    /**
     * 上报复核数据
     * @param deviceId
     * @param pathDir
     * @param fileType
     * @param fileName
     * @param data
     */
    @Deprecated
    BaseResult<Boolean, IBaseStatus> reportReviewData(String deviceId, String pathDir, String fileType, String fileName, byte[] data);

    /**
     * 导出复核数据
     * @param deviceId
     * @return List<FileNodeRsp>
     */
    @Deprecated
    BaseResult<List<FileNodeRsp>, IBaseStatus> exportReviewData(String deviceId);


    /**
     * 解密复核数据
     * @param deviceId
     * @param fileName
     * @param data
     * @return FileNodeRsp
     */
    @Deprecated
    BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(String deviceId, String fileName, byte[] data);

    /**
     * 管理员密钥初始化
     * @param deviceId
     * @param initializeInfo
     */
    BaseResult<Boolean, IBaseStatus> adminKeyInitialize(@ParamNotNull String deviceId, @CustomBeanPattern UserInfoReq initializeInfo);


    /**
     * 记录密钥初始化
     * @param deviceId
     * @param initializeInfo
     */
    BaseResult<Boolean, IBaseStatus> recordKeyInitialize(@ParamNotNull String deviceId, @CustomBeanPattern UserInfoReq initializeInfo);

    /**
     * 复核密钥初始化
     * @param deviceId
     * @param initializeInfo
     */
    BaseResult<Boolean, IBaseStatus> reviewKeyInitialize(@ParamNotNull String deviceId, @CustomBeanPattern UserInfoReq initializeInfo);

    /**
     * 记录+复核密钥初始化
     * @param deviceId
     * @param initializeInfo
     */
    BaseResult<Boolean, IBaseStatus> recordAndReviewKeyInitialize(@ParamNotNull String deviceId, @CustomBeanPattern UserInfoReq initializeInfo);

    /**
     * 清除初始化文件
     * @param deviceId
     */
    BaseResult<Boolean, IBaseStatus> cleanseInitializeFile(@ParamNotNull String deviceId);


    /**
     * 获取当前登录的用户信息
     * @param deviceId
     */
    BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(@ParamNotNull String deviceId);

    /**
     * 获取当前设备已使用情况
     * @param deviceId
     */
    BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(@ParamNotNull String deviceId);

    /**
     * 更改关联的Key的PIN
     * @param deviceId
     * @param id
     * @param oldPin
     * @param newPin
     * @param reNewPin
     */
    @Deprecated
    BaseResult<Boolean, IBaseStatus> changeKeyPin(@ParamNotNull String deviceId, @ParamNotNull String id, @ParamNotNull String oldPin, @ParamNotNull String newPin, @ParamNotNull String reNewPin);
}
