package org.welravio.skf;

import com.sun.jna.ptr.PointerByReference;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.cli.struct.Struct_SessionKey;

/**
 * Operations on a USB key reached through a WindowSKFApi instance. Most methods take no device,
 * application or container argument, so an implementation acts on whatever was last connected or
 * opened, and call order matters.
 */
public interface SKFInterface {

    /**
     * 获取WindowSKFApi对象
     *
     * @return WindowSKFApi对象
     */
    WindowSKFApi getUkey();

    /**
     * 设置WindowSKFApi对象
     *
     * @param windowSkfApi skf Api 接口
     */
    void setUkey(WindowSKFApi windowSkfApi);

    /**
     * 加载SKF接口，完成动态库中函数对象地址的映射
     *
     * @param skfPath skf 路径
     * @return 返回基础状态
     */
    BaseResult loadSKF(String skfPath);

    /*
    * 1得到设备总数
    * 2获取设备名称列表
    * 3返回的是设备的名称
    * 4返回基础状态
    * */

    /**
     * 此函数获取当前可用设备列表，也可用于检测设备的插拔状态
     * 获取ukey设备名称
     *
     * @return devNameList
     */
    BaseResult<List<String>, IBaseStatus> enumDev();

    /**
     * 此函数用于根据设备名称来连接设备
     *
     * @param name 根据设备名称连接设备，从枚举设备中所得
     * @return 返回基础状态
     */
    BaseResult connectDev(String name);

    /**
     * 此函数用于关闭与设备的连接，相当于上一个函数的逆过程
     *
     * @return 返回基础状态
     */
    BaseResult disConnectDev();

    /*
    * 得到设备状态
    * 1connectState：1，设备插入；0，设备拔出
    * 2返回基础状态
    * */
    BaseResult<Long, IBaseStatus> getDevState(String name);

    /*
    * 修改设备标签
    * 1label：要设定的设备标签
    * 2返回基础状态
    * */
    BaseResult setLabel(String label);

    /*
    * 得到设备信息
    * 1devInfo：设备信息
    *
    * */
    /*
    * 一些基础操作
    * */
    BaseResult<Struct_DEVINFO, IBaseStatus> getDevInfo();

    /**
     * The timeout is a boxed Integer, so callers may pass null. How null is handled is left to the
     * implementation.
     */
    BaseResult lockDev(Integer timeOutMillis);

    /**
     * Releases the lock taken by lockDev and should be paired with it.
     */
    BaseResult unlockDev();

    /*
    * 等待设备操作事件
    * 1phDeType：数字设备句柄类型；pulMilliseconds：本函数不返回以检测包含的毫秒数连接或拔出事件
    * 2phEventDeName：导致该事件的设备的名称：pulEvent：检测到的事件
    * */
    BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent();

    /**
     * Ends a pending waitForDevEvent, which otherwise may block the calling thread.
     */
    BaseResult cancelWaitForDevEvent();

    /**
     * Takes no arguments, so any new key material must come from the implementation or the current
     * connection.
     */
    BaseResult changeDevAuthKey();

    /*
    * 此函数用于设备认证
    * 1authId：设备认证数据
    * 2返回基础状态
    * */
    BaseResult devAuth(byte[] authId);

    /*
    * 此函数用于解锁用户PIN或更改PIN。若原始PIN错误，则会对PIN剩余可重试次数进行处理
    * 1hAppBRl：应用程序句柄；nPINtype：PIN码类型；pbOldPin：旧的PIN值；ulOldPin：旧的PIN的输入值的大小；pbNewPin：新的PIN值；ulNewPIN：新的PIN的输入值的大小；pulRetryCount：用于返回检验旧的PIN码时，剩余的可重试次数
    * 2返回基础状态
    * */
    BaseResult changePIN(String oldPin, String newPin, int pinType);

    /**
     * Returns an untyped BaseResult, unlike verifyPIN and unlockPIN, which return PinInfo.
     */
    BaseResult getPINInfo();

    /*
    * 用户PIN进行有效性校验，若有效则进行解锁，否则对剩余次数处理
    * 1hAppBRl：应用程序句柄；nPINType：PIN码类型；szPIN：PIN码；ulPINLen：PIN码输入值的大小；pulRetryCount：用于返回检验PIN码有效性时，剩余的可重试次数
    * 2返回基础状态
    * */
    BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType);

    /*----------------------------------------------------------------------------------------------------*/

    /*
     *  调用顺序：
     *    enumDev --> connectDev(返回 hDev )
     *           |
     *    enumApplication --> openApplication(返回 Pgroup , 参数 Pgroup ,返回 hApplication)
     *           |
     *    unlockPIN(参数 Pgroup , adminPin , newPin, 返回 Project)
     * */
    BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPin);

    /**
     * The two String and two long parameters are passed through as given, and their meaning is set
     * by the implementation.
     */
    BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long createFileRights);


    /*---------------------------------------应用管理-------------------------------------------------*/

    /*
    * 枚举应用
    *
    * 返回基础状态
    * */
    BaseResult<List<String>, IBaseStatus> enumApplication();

    /*
    * 应用管理：
    * 函数作用：删除应用
    * 1pgroup：应用名称
    * 2返回基础状态
    * */
    BaseResult deleteApplication(String pgroup);

    /**
     * Selects the application that later file and container calls act on, until closeApplication.
     */
    BaseResult openApplication(String pgroup);

    /**
     * Pairs with openApplication, and with createApplication where that leaves an application
     * open.
     */
    BaseResult closeApplication();

    /**
     * The read and write rights are long values handed to the device unchanged, so their ranges
     * are the device's.
     */
    BaseResult createFile(String filename, long size, long pbReadRights, long pbWriteRights);

    /*------------------------------------文件管理-------------------------------------------------*/

    BaseResult deleteFile(String fileName);

    /**
     * Lists files of the currently open application, so openApplication should come first.
     */
    BaseResult enumFiles();

    /**
     * The path is taken as given, and a file missing from the device is reported through the
     * result status.
     */
    BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> getFileInfo(String relPath);

    /**
     * 读取文件
     *
     * @param path   tf file url
     * @param readLen length to read
     * @return file data
     */
    BaseResult<byte[], IBaseStatus> readFile(String path, long readLen);

    /**
     * 写入文件
     *
     * @param filename    file name
     * @param fileContent file content
     * @param dataLen     content length
     * @return 返回基础状态
     */
    BaseResult writeFile(String filename, byte[] fileContent, long dataLen);

    /**
     * 创建容器
     *
     * @param conname 容器名称
     * @return 返回基础状态
     */
    BaseResult createContainer(String conname);

    /**
     * 删除容器
     *
     * @param conname 容器名称
     * @return 返回基础状态
     */
    BaseResult deleteContainer(String conname);

    /*--------------------------------容器管理--------------------------------------------------------*/

    /**
     * 遍历容器
     *
     * @return 返回基础状态
     */
    BaseResult enumContainer();

    /*
    * 打开容器
    * */
    BaseResult openContainer(String conName);

    /**
     * Pairs with openContainer, and later key and certificate calls lose their target after it.
     */
    BaseResult closeContainer();

    /**
     * The result is untyped, so callers read the container type from the implementation's payload.
     */
    BaseResult getContainerType();

    /**
     * 导入证书
     *
     * @param sign     true-签名证书，false-加密证书
     * @param certData 证书信息
     * @return 返回基础状态
     */
    BaseResult importCertificate(boolean sign, byte[] certData);

    /**
     * 获取证书
     *
     * @param sign true-签名证书，false-加密证书
     * @return 证书信息
     */
    BaseResult<String, IBaseStatus> exportCertificate(boolean sign);

    /*
    * 获取随机数
    * */
    BaseResult<byte[], IBaseStatus> getRandom(int randomLen);

    /*
    * 此函数用于签名产生随机密钥对
    * 1restBits：密钥长度；ppbPublicKey：输出私钥结构的指针；ppbPrivateKey：输出公钥系数的指针
    * 2返回基础状态
    * */
    /*--------------------------------密码服务--------------------------------------*/
    BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId);

    //输入参数应为数字信封格式（数字信封格式定义见3.2.3.1 SKF_ECCPRIVATEKEYBLOB结构定义）的加密密钥对
    BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedKeyBlob);

    /*
     * 返回基础状态
     * */
    BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] digestData);

    /**
     * The digest algorithm is a long value passed to the device, and the signature bytes are
     * checked against digestValue.
     */
    BaseResult eCCVerify(ECPublicKey derPubKey, long algId, byte[] digestValue, byte[] signature);

    /**
     * The session key is protected under the given public key, and algId is passed through as a
     * long.
     */
    BaseResult<Struct_SessionKey, IBaseStatus> eCCExportSessionKey(ECPublicKey derPubKey, long algId);

    /**
     * When the argument's static type is ECPublicKey, Java picks this overload over the PublicKey
     * one below.
     */
    BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey derPublicKey, byte[] secretKey);

    /**
     * Used for any PublicKey whose static type is not ECPublicKey.
     */
    BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] plainData);

    /**
     * The SM2 signature over indata uses a fixed user id, so a verifier must use the same one.
     */
    BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey publicKey);

    /**
     * A mismatched user id makes verification fail even with a correct signature.
     */
    BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] signature, ECPublicKey publicKey, long algId);

    /**
     * Takes no input, so data and key come from state the implementation holds.
     */
    BaseResult extECCDecrypt();

    /**
     * Like extECCDecrypt, it uses only state the implementation holds.
     */
    BaseResult extECCSign();

    /**
     * Like extECCSign, it uses only state the implementation holds.
     */
    BaseResult extECCVerify();

    /*
     * 协商产生密钥协商参数并输出，同时返回该密钥协商参数的句柄
     *
     * 1hAppBRl：应用句柄；senderId：密钥协商的参与方Id
     *
     * */
    BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulAlgId, String lpSponsorID);

    /*
     * 产生协商数据并计算会话密钥
     *
     * 返回基础状态
     * */
    BaseResult generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String sponsorIDRef, String responseIDRef);

    /**
     * Returns a new key handle, which should later be released through closeHandle.
     */
    BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference hAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String responseIDRef);

    /*
     * 在销毁密钥（SKF_CloseHandle函数）前均可导出公钥
     * 1getPublicKey：待导出公钥对的ECC密钥句柄；ecPublicKey：返回导出公钥对；isSign：1-签名，0-加密
     * 2返回基础状态
     * */
    BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean isSign);

    /*
     * 此函数用于导入角色数据基本密钥,仅能在应用程序安全状态为已验证权限的状态下进行，且对于SM2私钥而言，为限制权限需要导入数字信封格式（数字信封格式定义见3.2.3.1
     *
     * 1hAppBRl：应用程序句柄；isECC：是否是ECC密钥；pbWrapedKey：用于导入密钥的保护密钥数据；ulWrapedLen：用于导出密钥的保护密钥的长度
     * 2返回基础状态
     * */
    BaseResult<PointerByReference, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] wrappedData);

    /*
     * 此函数用于明文导入会话密钥，并返回密钥句柄
     * 1hAppBRl：应用程序句柄；pbKey：密钥值；ulAlgID：算法标识，目前算法标识如表33所示
     * 2返回基础状态
     * */
    BaseResult<PointerByReference, IBaseStatus> setSymmKey(byte[] pbKey, int ulAlgID);

    /**
     * The key handle must come from setSymmKey, importSessionKey or generateKeyWithECC, and must
     * not have been passed to closeHandle yet.
     */
    BaseResult<byte[], IBaseStatus> encrypt(PointerByReference keyHandle, byte[] pbData, Struct_BLOCKCIPHERPARAM.ByValue blockCipherParam);

    /**
     * Needs the same key and cipher parameters that were used to encrypt.
     */
    BaseResult<byte[], IBaseStatus> decrypt(PointerByReference decryKeyHandle, byte[] encryptData, Struct_BLOCKCIPHERPARAM.ByValue blockCipherParam);

    /*
     * 计算数据摘要
     * 返回基础状态
     * */
    BaseResult<byte[], IBaseStatus> digest(String userId, long algId, byte[] data, ECPublicKey pubKey);

    /*
     * 此函数用单一分组数据运算的方式来计算MAC
     * 1encryptionK：计算MAC使用的密钥：initVector：初始化向量；PaddingType：补齐方式；pbData：需要计算MAC的数据备注：补齐方式：0-不补齐；1-按照PKCS#5方式进行补齐；MAC（Messambr Authentication Code）
     * 2返回基础状态
     * */
    BaseResult<byte[], IBaseStatus> cMAC(PointerByReference hKey, byte[] pbData, Struct_BLOCKCIPHERPARAM blockCipherParamRef);

    /*
     * 此函数用于关闭由前面函数打开的设备/应用程序/容器/对称算法/哈希对象/密钥/容器枚举对象句柄等
     * 1hHandle：要关闭的对象句柄
     * 2返回基础状态
     * */
    BaseResult closeHandle(PointerByReference hHandle);

    /*--------------------------------------测试接口--------------------------------------*/

    BaseResult openDefault(String name, String appName, String conName);

    /**
     * Switches the application that later calls act on, on top of the state left by openDefault.
     */
    BaseResult changeApp(String name);

    /**
     * Undoes openDefault.
     */
    BaseResult closeDefault();
}
