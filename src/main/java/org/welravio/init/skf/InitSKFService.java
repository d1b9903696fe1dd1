/*
 * Drives USB key devices through the SKF interface from one shared instance. Most device
 * operations look up the device's maker, point the shared skf field at the matching SKFInterface,
 * then run a fixed SKF sequence: connect, open an application, optionally check PINs, work with
 * files or containers, and closeDefault. The maker lookup reads deviceInfoList, which
 * getDeviceInfoList fills from IControlService and which checkKeyMaker reloads only when it is
 * null or empty. Results travel as BaseResult values, and most failed steps return their status at
 * once. Key info and owner info are stored as field-sorted JSON files, and certificates as raw
 * encoded string bytes.
 */
package org.welravio.init.skf;

import java.util.List;
import java.util.Objects;

import org.welravio.base.DLLLoaderV2;
import org.welravio.bean.UKeyWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.constant.KeyMakerEnum;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.control.IControlService;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.KeyInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.handle.BaseSKFHandler;
import org.welravio.skf.imp.DefaultSKF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单例 service
 */
public class InitSKFService implements InitSKFInterface{

    Logger log = LoggerFactory.getLogger(InitSKFService.class);

    /**
     * Shared control service; it supplies the device list in getDeviceInfoList and performs the
     * device refresh in fleshDevice.
     */
    IControlService iControlService = IControlServiceImpl.getInstance();

    /**
     * PIN type codes passed to SKFInterface.verifyPIN and changePIN: 0 selects the admin PIN and 1
     * the user PIN, as verifyAdminPin and verifyUserPin show.
     */
    public static final int adminPinType = 0;

    public static final int userPinType = 1;

    /**
     * Cached device list from the last successful getDeviceInfoList. checkKeyMaker searches it to
     * map a device name to its maker, and reloads it only while it is null or empty.
     */
    private List<DeviceInfo> deviceInfoList;

    /**
     * One SKFInterface per maker. In this class only YingDaXin is given the library loaded by
     * loadUKey; LongMai is used as constructed.
     */
    SKFInterface LongMai = new DefaultSKF();
    SKFInterface YingDaXin = new DefaultSKF();

    // 为了区分厂商，需要动态赋值 长买或英大信
    SKFInterface skf = new DefaultSKF();

    /**
     * Created eagerly when the class initializes, so the constructor, and with it loadUKey, runs
     * at class load time.
     */
    private static InitSKFService instance= new InitSKFService();
    /**
     * Private, so callers go through getInstance. If DLLLoaderV2.loadSKF throws here, the
     * exception surfaces during class initialization.
     */
    private InitSKFService(){

        // 加载USBKEY实现 SKF
        loadUKey();
    }
    /**
     * Normally returns the eagerly created instance. The locked double null check builds a new one
     * only if the field is null, and holding the class lock stops two threads from both building
     * one in that case.
     */
    public static InitSKFService getInstance (){
        if(Objects.isNull(instance)){
            synchronized (InitSKFService.class){
                if(Objects.isNull(instance)){
                    instance = new InitSKFService();
                }
            }
        }
        return instance;
    }

    // 加载SKF动态库并设置到英大信实现
    private void loadUKey() {
        // Loads the SKF library through DLLLoaderV2 and hands it to the YingDaXin implementation;
        // it is called only from the constructor.
        WindowSKFApi load = DLLLoaderV2.loadSKF();
        YingDaXin.setUkey(load);
    }

    /**
     * Fetches the device list from IControlService. On success the list replaces deviceInfoList
     * and is returned; on failure the cache is left unchanged and the control service status is
     * returned.
     */
    @Override
    public BaseResult<List<DeviceInfo>, IBaseStatus> getDeviceInfoList() {

        BaseResult<List<DeviceInfo>,IBaseStatus> deviceListInnerWrap = iControlService.getDeviceListInnerWrap();
        if(!deviceListInnerWrap.getResult()){
            return BaseResult.error(deviceListInnerWrap.getStatus());
        }
        List<DeviceInfo> list = deviceListInnerWrap.getData();

        this.deviceInfoList = list;

        // Returns the same list object that was just cached.
        return BaseResult.okData(list);
    }

    /*校验pin*/
    public BaseResult<PinInfo, IBaseStatus> verifyPin(String devName, String applicationName, String pin, int pinType) {
        /*
         * 0、确认设备厂商
         * 1、打开设备
         * 2、打开APP
         * 3、验证pin
         * */

        // 0、确认设备厂商
        String keyMaker = checkKeyMaker(devName);
        // If keyMaker is null or matches neither maker name, neither branch runs, and skf keeps
        // the implementation chosen by the previous call (or the initial DefaultSKF on the first
        // call). The same holds in every method below that repeats this selection.
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 1、打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        // The later calls take no device name, so openApplication, verifyPIN and closeDefault all
        // act on whatever device connectDev opened here.
        if (!connectDevResult.getResult()) {
            log.error("connect device error！");
            return BaseResult.error(connectDevResult.getStatus());
        }


        // 2、打开APP
        BaseResult openAppResult = skf.openApplication(applicationName);
        // When the application fails to open, the device is disconnected with disconnectDev before
        // the status is returned.
        if (!openAppResult.getResult()) {
            log.error("open app error!");
            skf.disConnectDev();
            return BaseResult.error(openAppResult.getStatus());
        }

        // 3、验证pin
        BaseResult<PinInfo, IBaseStatus> verifyPinResult = skf.verifyPIN(pin, pinType);
        // A failed verification still releases the device through closeDefault first.
        // SAR_PIN_LOCKED is matched with equals on the status object and returned as the constant;
        // any other status passes through unchanged.
        if (!verifyPinResult.getResult()) {
            log.error("verify pin error!");
            skf.closeDefault();

            if (SKFStatus.SAR_PIN_LOCKED.equals(verifyPinResult.getStatus())) {
                return BaseResult.error(SKFStatus.SAR_PIN_LOCKED);
            }
            return BaseResult.error(verifyPinResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        // The device is released even after a successful check, and a failed release replaces the
        // PIN result with the release status.
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        // Returned exactly as the SKF layer produced it, so a success result may still hold a
        // PinInfo whose isVerify is false. No SAR_PIN_INCORRECT mapping happens here, unlike in
        // the write methods.
        return verifyPinResult;
    }

    /**
     * Calls verifyPin with adminPinType, which is 0.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyAdminPin(String devName, String applicationName, String pin) {

        return verifyPin(devName, applicationName, pin, adminPinType);
    }

    /**
     * Calls verifyPin with userPinType, which is 1.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyUserPin(String devName, String applicationName, String pin) {

        return verifyPin(devName, applicationName, pin, userPinType);
    }

    /**
     * Parameter order differs from verifyPin: old PIN, new PIN, application name, then device
     * name. The maker lookup and connect steps are the same as in verifyPin.
     */
    @Override
    public BaseResult changeUserPin(String oldPin, String newPin, String applicationName, String devName) {

        // 0、确认设备厂商
        // 1、打开设备
        // 2、打开APP
        // 3、修改pin

        // 0、确认设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 1、打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error！");
            return BaseResult.error(connectDevResult.getStatus());
        }

        // Fixed to the user PIN, so this method cannot change the admin PIN.
        int pinType = userPinType;
        // 2、打开APP
        BaseResult openAppResult = skf.openApplication(applicationName);
        if (!openAppResult.getResult()) {
            return BaseResult.error(openAppResult.getStatus());
        }

        // 3、修改pin
        BaseResult changePinResult = skf.changePIN(oldPin, newPin, pinType);
        if (!changePinResult.getResult()) {
            return BaseResult.error(changePinResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        // Returns the SKF layer's own changePIN result, and only after closeDefault has succeeded.
        return changePinResult;
    }

    /**
     * Reads a whole file from an application in two SKF steps: getFileInfo gives FileSize, then
     * readFile requests exactly that many bytes, which are decoded with BaseSKFHandler.CHARSET.
     * Example: a 120-byte file yields FileSize 120, so readFile is called with len 120.
     */
    @Override
    public BaseResult<String, IBaseStatus> readFile(String devName, String applicationName, String fileName) {

        // 0、确认设备厂商
        // 1、打开设备
        // 2、打开APP
        // 3、获取文件数据
        String keyMaker = checkKeyMaker(devName);

        // 0、参数校验
        if(Objects.isNull(devName) || devName.isEmpty() ){
            // checkKeyMaker has already run at this point and may have refreshed deviceInfoList.
            // This check then stops a null or empty name before any SKF call.
            return BaseResult.error(SKFStatus.USBKEY_NOT_EXIST);
        }


        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 1、打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 2、打开APP
        BaseResult openApplicationResult = skf.openApplication(applicationName);
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }
        // 3、获取文件信息
        BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> getFileInfoResult = skf.getFileInfo(fileName);
        if (!getFileInfoResult.getResult()) {
            log.error("get file info error!");
            // The missing-file case is matched by error code, not by object identity, so any
            // status with that code is replaced by the SAR_FILE_NOT_EXIST constant.
            if(SKFStatus.SAR_FILE_NOT_EXIST.getErrorCode().equals(getFileInfoResult.getStatus().getErrorCode())){
                return BaseResult.error(SKFStatus.SAR_FILE_NOT_EXIST);
            }
            return BaseResult.error(getFileInfoResult.getStatus());
        }
        // FileSize from the file attribute struct sets the read length.
        long len = getFileInfoResult.getData().FileSize;

        // 4、根据文件长度获取文件内容
        BaseResult<byte[], IBaseStatus> readFileResult = skf.readFile(fileName, len);
        if (!readFileResult.getResult()) {
            log.error("read application3 file error!");
            return BaseResult.error(readFileResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        // The device is released only after a successful read; if the release fails, the content
        // is dropped and the release status is returned.
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        // 5、解析文件
        return BaseResult.okData(new String(readFileResult.getData(), BaseSKFHandler.CHARSET));
    }

    /**
     * Reads the tag file from APP2 and returns only the keyType field of the parsed KeyInfo JSON.
     * Unlike readOwnerInfo, an exception from parsing is not caught here.
     */
    @Override
    public BaseResult<String, IBaseStatus> readKeyInfo(String devName) {

        BaseResult<String, IBaseStatus> readKeyInfoResult = readFile(devName, UKeyAppEnum.APP2_NAME.getValue(), UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName());
        if (!readKeyInfoResult.getResult()) {
            return BaseResult.error(readKeyInfoResult.getStatus());
        }
        String data = readKeyInfoResult.getData();

        // Parses the field-sorted JSON that writeKeyInfo stores in the same file.
        KeyInfo keyInfo = CusJsonUtil.parseObjectFromString(data, KeyInfo.class);
        String keyType = keyInfo.getKeyType();

        return BaseResult.okData(keyType);
    }

    /**
     * Reads the owner file from APP3 and parses it as OwnerInfo JSON. Any exception from parsing
     * becomes PARAM_ERROR, and the raw content is logged.
     */
    @Override
    public BaseResult<OwnerInfo, IBaseStatus> readOwnerInfo(String devName) {

        BaseResult readOwnerInfoResult = readFile(devName, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName());
        if (!readOwnerInfoResult.getResult()) {
            return BaseResult.error(readOwnerInfoResult.getStatus());
        }
        // The cast is needed because readOwnerInfoResult is held as a raw BaseResult.
        String data = (String) readOwnerInfoResult.getData();
        OwnerInfo ownerInfo = null;
        try {
            ownerInfo = CusJsonUtil.parseObjectFromString(data, OwnerInfo.class);
        } catch (Exception e) {
            log.error("read owner-info error, owner-info file exist but is empty");
            log.error("json.parseObject error: {}",data, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

        return BaseResult.okData(ownerInfo);
    }

    /**
     * Writes keyInfo as field-sorted JSON into the tag file of APP2, the file readKeyInfo reads
     * back. Order: connect, open APP2, verify the user PIN, create the file, verify the admin PIN,
     * write, release.
     */
    @Override
    public BaseResult writeKeyInfo(KeyInfo keyInfo, String devName, String adminPin, String userPin) {

        // 将keyInfo转换为字节并按照key排序 排序字符串再转字节
        String jsonStr = CusJsonUtil.toJSONStringBySortField(keyInfo);


        // 创建请求标志
        long SECURE_ADM_ACCOUNT = 0x00000001;
        // Together with the admin flag above, these carry the same names and values as the SKF
        // standard's access constants: 0x01 admin, 0x10 user, 0xFF anyone.
        long SECURE_USER_ACCOUNT = 0x00000010;
        long SECURE_ANYONE_ACCOUNT = 0x000000FF;

        // 待写入数据
        byte[] dataBytes = jsonStr.getBytes(BaseSKFHandler.CHARSET);
        // 文件长度
        long len = dataBytes.length;

        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP2
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP2_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }

        // 验证userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP2_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult.getStatus());
        }
        PinInfo userPinInfo = verifyUserPinResult.getData();
        // verifyPIN can succeed as a call yet report isVerify false. That case is mapped to
        // SAR_PIN_INCORRECT, so a wrong PIN stops the sequence before the file is created.
        if(!userPinInfo.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // 写文件
        // 设为任何人都可读
        BaseResult createFileResult = skf.createFile(UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName(), len, SECURE_ANYONE_ACCOUNT, SECURE_ADM_ACCOUNT);
        // The file was created len bytes long, where len is the encoded byte count and not the
        // character count; a 40-byte JSON gives a 40-byte file. SECURE_ANYONE_ACCOUNT sits in the
        // slot the comment above marks as read access, and SECURE_ADM_ACCOUNT in the other slot.
        if (!createFileResult.getResult()) {
            log.error("create " + UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName() + "in " + UKeyAppEnum.APP2_NAME.getValue() + " error!");
            return BaseResult.error(createFileResult.getStatus());
        }

        // 验证adminPin
        BaseResult<PinInfo,IBaseStatus> verifyAdminPinResult = skf.verifyPIN(adminPin,adminPinType);
        // The admin PIN is checked only after creation and just before writeFile, matching the
        // admin flag the file was created with.
        if(!verifyAdminPinResult.getResult()){
            log.error("verify adminPin of " + UKeyAppEnum.APP2_NAME.getValue() + "application error!");
            return BaseResult.error(verifyAdminPinResult.getStatus());
        }
        PinInfo adminPinInfo = verifyAdminPinResult.getData();
        if(!adminPinInfo.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // Writes all len bytes of dataBytes in one call to the file just created.
        BaseResult writeFileResult = skf.writeFile(UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName(), dataBytes, len);
        if (!writeFileResult.getResult()) {
            log.error("write " + UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName() + "in " + UKeyAppEnum.APP2_NAME.getValue() + " error!");
            return BaseResult.error(writeFileResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * Follows writeKeyInfo's sequence, but for the owner file in APP3, which readOwnerInfo reads
     * back. SECURE_USER_ACCOUNT takes the place of the admin flag, and the user PIN is checked
     * before createFile and again before writeFile.
     */
    @Override
    public BaseResult writeOwnerInfo(OwnerInfo ownerInfo, String devName, String userPin) {

        // 将ownerInfo转换为字节并按照key排序 排序字符串再转字节
        String jsonStr = CusJsonUtil.toJSONStringBySortField(ownerInfo);

        // 创建请求标志
        long SECURE_ADM_ACCOUNT = 0x00000001;
        long SECURE_USER_ACCOUNT = 0x00000010;
        long SECURE_ANYONE_ACCOUNT = 0x000000FF;

        // 待写入数据
        byte[] dataBytes = jsonStr.getBytes(BaseSKFHandler.CHARSET);
        // 文件长度
        long len = dataBytes.length;

        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP3
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP3_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }

        // 验证userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult.getStatus());
        }
        PinInfo userPinInfo = verifyUserPinResult.getData();
        if(!userPinInfo.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // 写文件
        BaseResult createFileResult = skf.createFile(UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName(), len, SECURE_ANYONE_ACCOUNT, SECURE_USER_ACCOUNT);
        // The rights follow the same argument order as in writeKeyInfo, with the user flag in the
        // slot where writeKeyInfo passes the admin flag.
        if (!createFileResult.getResult()) {
            log.error("create " + UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName() + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(createFileResult.getStatus());
        }

        // The second user PIN check runs between createFile and writeFile, with the same failure
        // mapping as the first.
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult2 = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult2.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult2.getStatus());
        }
        PinInfo userPinInfo2 = verifyUserPinResult2.getData();
        if(!userPinInfo2.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        BaseResult writeFileResult = skf.writeFile(UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName(), dataBytes, len);
        if (!writeFileResult.getResult()) {
            log.error("write " + UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName() + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(writeFileResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * Stores the characters of encryptCert, encoded with BaseSKFHandler.CHARSET and not parsed, as
     * the cert file in APP3. It uses the same sequence as writeOwnerInfo: connect, user PIN,
     * create, user PIN, write, release. A null encryptCert throws before any device call, because
     * getBytes runs first.
     */
    @Override
    public BaseResult writeAdminEncryptCert(String encryptCert, String devName, String userPin) {

        // 创建请求标志
        long SECURE_ADM_ACCOUNT = 0x00000001;
        long SECURE_USER_ACCOUNT = 0x00000010;
        long SECURE_ANYONE_ACCOUNT = 0x000000FF;

        // 待写入数据
        byte[] dataBytes = encryptCert.getBytes(BaseSKFHandler.CHARSET);
        // 文件长度
        long len = dataBytes.length;

        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP3
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP3_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }

        // 验证userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult.getStatus());
        }
        PinInfo userPinInfo = verifyUserPinResult.getData();
        if(!userPinInfo.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // 写文件
        BaseResult createFileResult = skf.createFile(UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName(),
                len, SECURE_ANYONE_ACCOUNT, SECURE_USER_ACCOUNT);
        if (!createFileResult.getResult()) {
            log.error("create " + UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName() + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(createFileResult.getStatus());
        }

        // 验证userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult2 = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult2.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult2.getStatus());
        }
        PinInfo userPinInfo2 = verifyUserPinResult2.getData();
        if(!userPinInfo2.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        BaseResult writeFileResult = skf.writeFile(UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName(), dataBytes, len);
        if (!writeFileResult.getResult()) {
            log.error("write " + UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName() + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(writeFileResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * Same sequence as writeAdminEncryptCert, but targeting the review cert file. The flags here
     * are final locals with the same values.
     */
    @Override
    public BaseResult writeReviewEncryptCert(String reviewEncryptCert, String devName, String userPin) {

        // 创建请求标志
        final long SECURE_USER_ACCOUNT = 0x00000010;
        final long SECURE_ANYONE_ACCOUNT = 0x000000FF;

        // 待写入数据
        byte[] dataBytes = reviewEncryptCert.getBytes(BaseSKFHandler.CHARSET);
        // 文件长度
        long len = dataBytes.length;

        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP3
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP3_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }

        // userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult.getStatus());
        }
        PinInfo userPinInfo = verifyUserPinResult.getData();
        if(!userPinInfo.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // 写文件
        BaseResult createFileResult = skf.createFile(UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName(),
                len, SECURE_ANYONE_ACCOUNT, SECURE_USER_ACCOUNT);
        if (!createFileResult.getResult()) {
            log.error("create " + UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName() + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(createFileResult.getStatus());
        }

        // userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult2 = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult2.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult2.getStatus());
        }
        PinInfo userPinInfo2 = verifyUserPinResult2.getData();
        if(!userPinInfo2.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // 写入内容
        BaseResult writeFileResult = skf.writeFile(UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName(), dataBytes, len);
        if (!writeFileResult.getResult()) {
            log.error("write " + UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName() + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(writeFileResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * Exports the encryption certificate from the first container of APP2 without checking any
     * PIN. exportCertificate(false) selects the encryption certificate; getSignCert passes true
     * for the signing one.
     */
    @Override
    public BaseResult<String, IBaseStatus> getEncryptCert(String devName) {


        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP2
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP2_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }
        // 获取container
        BaseResult<List<String>, IBaseStatus> enumContainerResult = skf.enumContainer();
        if (!enumContainerResult.getResult()) {
            log.error("enum container error!");
            return BaseResult.error(enumContainerResult.getStatus());
        }
        // 取第一个容器
        List<String> containerList = enumContainerResult.getData();
        // Takes index 0 of the enumerated containers. An empty list makes get(0) throw
        // IndexOutOfBoundsException instead of returning an error result.
        String containerName = containerList.get(0);

        // 打开容器
        BaseResult openContainerResult = skf.openContainer(containerName);
        if (!openContainerResult.getResult()) {
            log.error("open container error!");
            return BaseResult.error(openContainerResult.getStatus());
        }

        // 导出加密证书
        BaseResult<String, IBaseStatus> exportCertResult = skf.exportCertificate(false);
        if (!exportCertResult.getResult()) {
            log.error("export cert error!");
            return BaseResult.error(exportCertResult.getStatus());
        }

        BaseResult closeDefaultResult = skf.closeDefault();
        if (!closeDefaultResult.getResult()) {
            log.error("close dev error!");
            return BaseResult.error(closeDefaultResult.getStatus());
        }

        // Built with the constructor and the flag true rather than okData, and carries the
        // exported certificate string as its data.
        return new BaseResult<>(exportCertResult.getData(),true);
    }

    /**
     * Identical to getEncryptCert except that exportCertificate is passed true, which the comment
     * below marks as the signing certificate.
     */
    @Override
    public BaseResult<String, IBaseStatus> getSignCert(String devName) {

        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP2
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP2_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }
        // 获取container
        BaseResult<List<String>, IBaseStatus> enumContainerResult = skf.enumContainer();
        if (!enumContainerResult.getResult()) {
            log.error("enum container error!");
            return BaseResult.error(enumContainerResult.getStatus());
        }
        // 取第一个容器
        List<String> containerList = enumContainerResult.getData();
        String containerName = containerList.get(0);

        // 打开容器
        BaseResult openContainerResult = skf.openContainer(containerName);
        if (!openContainerResult.getResult()) {
            log.error("open container error!");
            return BaseResult.error(openContainerResult.getStatus());
        }

        // 导出签名证书
        BaseResult<String, IBaseStatus> exportCertResult = skf.exportCertificate(true);
        if (!exportCertResult.getResult()) {
            log.error("export cert error!");
            return BaseResult.error(exportCertResult.getStatus());
        }

        BaseResult closeDefaultResult = skf.closeDefault();
        if (!closeDefaultResult.getResult()) {
            log.error("close dev error!");
            return BaseResult.error(closeDefaultResult.getStatus());
        }

        return new BaseResult<>(exportCertResult.getData(),true);
    }

    /**
     * Connects without opening an application, because the serial number comes from device info.
     * Returns the SerialNumber field of Struct_DEVINFO encoded as a hex string by HexStringUtils.
     */
    @Override
    public BaseResult<String, IBaseStatus> getKeySerialNumber(String devName) {



        // 0、参数校验
        if(Objects.isNull(devName) || devName.isEmpty() ){
            return BaseResult.error(SKFStatus.USBKEY_NOT_EXIST);
        }

        String keyMaker = checkKeyMaker(devName);

        // 设备厂商
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 获取设备信息
        BaseResult<Struct_DEVINFO,IBaseStatus> getDevInfoResult = skf.getDevInfo();
        if(!getDevInfoResult.getResult()){
            return BaseResult.error(getDevInfoResult.getStatus());
        }
        Struct_DEVINFO struct_devinfo = getDevInfoResult.getData();

        String keySerialNumber = HexStringUtils.toHexString(struct_devinfo.SerialNumber);

        // 释放设备
        skf.closeDefault();
        // The closeDefault result above is ignored, so the serial number is returned even if the
        // release fails.
        return BaseResult.okData(keySerialNumber);
    }

    /**
     * Sets the device label right after connecting, with no application opened and no PIN checked,
     * then releases the device.
     */
    @Override
    public BaseResult setKeyLabel(String devName, String label) {
        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            return BaseResult.error(connectDevResult.getStatus());
        }

        BaseResult setLabelResult = skf.setLabel(label);

        if(!setLabelResult.getResult()){
            return BaseResult.error(setLabelResult.getStatus());
        }

        BaseResult releaseDev = skf.closeDefault();
        if(!releaseDev.getResult()){
            return BaseResult.error(releaseDev.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * A success result means the file exists. If getFileInfo succeeds and deleteFlag is true, the
     * user PIN is verified before deleteFile. If getFileInfo fails, its status (for example a
     * missing file) is returned as an error. deleteFlag is a Boolean unboxed in the if, so a null
     * flag throws NullPointerException when the file exists.
     */
    @Override
    public BaseResult checkFileExist(String devName, String applicationName, String fileName, Boolean deleteFlag, String pin) {
        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }

        // 打开APP
        BaseResult openApplicationResult = skf.openApplication(applicationName);
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }

        // 文件是否存在
        BaseResult checkFileExistResult = skf.getFileInfo(fileName);
        if(checkFileExistResult.getResult()){
            // 存在并且删除
            if(deleteFlag){
                // 校验pin

                BaseResult<PinInfo,IBaseStatus> verifyPin = skf.verifyPIN(pin,userPinType);
                if(!verifyPin.getResult()){
                    log.error(verifyPin.getStatus().getUserTip());
                    return BaseResult.error(verifyPin.getStatus());
                }

                PinInfo pinInfo = verifyPin.getData();

                // Same isVerify mapping as in the write methods: a call that succeeds but reports
                // an unverified PIN becomes SAR_PIN_INCORRECT.
                if(!pinInfo.isVerify()){
                    return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
                }

                // 删除文件
                BaseResult deleteFileResult = skf.deleteFile(fileName);
                if(!deleteFileResult.getResult()){
                    log.error(deleteFileResult.getStatus().getUserTip());
                    return BaseResult.error(deleteFileResult.getStatus());
                }
                log.info("file " + fileName + " exist and delete success");
                return BaseResult.ok();
            }
            // The file exists and deleteFlag is false, so nothing is deleted and ok is returned.
            return BaseResult.ok();
        }else{
            return BaseResult.error(checkFileExistResult.getStatus());
        }
    }

    /**
     * General write into APP3: creates fileName sized to dataBytes.length with anyone and user
     * flags, then writes dataBytes. Unlike the named write methods, the user PIN is checked only
     * once, before createFile.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> writeFile(String fileName, byte[] dataBytes, String devName, String userPin) {

        // 创建请求标志
        long SECURE_USER_ACCOUNT = 0x00000010;
        long SECURE_ANYONE_ACCOUNT = 0x000000FF;

        // 文件长度
        long len = dataBytes.length;

        // 设备厂商
        String keyMaker = checkKeyMaker(devName);
        if (KeyMakerEnum.LongMai.getMakerName().equals(keyMaker)) {
            skf = LongMai;
        }
        if (KeyMakerEnum.YingDaXin.getMakerName().equals(keyMaker)) {
            skf = YingDaXin;
        }

        // 打开设备
        BaseResult connectDevResult = skf.connectDev(devName);
        if (!connectDevResult.getResult()) {
            log.error("connect device error!");
            return BaseResult.error(connectDevResult.getStatus());
        }
        // 打开APP3
        BaseResult openApplicationResult = skf.openApplication(UKeyAppEnum.APP3_NAME.getValue());
        if (!openApplicationResult.getResult()) {
            log.error("open application error!");
            return BaseResult.error(openApplicationResult.getStatus());
        }

        // userPin
        BaseResult<PinInfo,IBaseStatus> verifyUserPinResult = skf.verifyPIN(userPin,userPinType);
        if(!verifyUserPinResult.getResult()){
            log.error("verify userPin of " + UKeyAppEnum.APP3_NAME.getValue() + "application error!");
            return BaseResult.error(verifyUserPinResult.getStatus());
        }
        PinInfo userPinInfo = verifyUserPinResult.getData();
        if(!userPinInfo.isVerify()){
            return BaseResult.error(SKFStatus.SAR_PIN_INCORRECT);
        }

        // 写文件
        BaseResult createFileResult = skf.createFile(fileName,
                len, SECURE_ANYONE_ACCOUNT, SECURE_USER_ACCOUNT);
        if (!createFileResult.getResult()) {
            log.error("create " + fileName + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(createFileResult.getStatus());
        }

        // 写入内容
        BaseResult writeFileResult = skf.writeFile(fileName, dataBytes, len);
        if (!writeFileResult.getResult()) {
            log.error("write " + fileName + "in " + UKeyAppEnum.APP3_NAME.getValue() + " error!");
            return BaseResult.error(writeFileResult.getStatus());
        }

        // 释放设备
        BaseResult releaseUKeySKFResult = skf.closeDefault();
        if (!releaseUKeySKFResult.getResult()) {
            return BaseResult.error(releaseUKeySKFResult.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * Delegates to IControlService.flushDevice by device serial number. On success it returns
     * BaseResult.ok(), so the UKeyWrap from the control service is not passed back.
     */
    @Override
    public BaseResult<UKeyWrap, IBaseStatus> fleshDevice(String deviceSerialNumber) {

        BaseResult<UKeyWrap, IBaseStatus> flushResult = iControlService.flushDevice(deviceSerialNumber);

        if(!flushResult.getResult()){
            return BaseResult.error(flushResult.getStatus());
        }

        return BaseResult.ok();
    }

    /**
     * Maps a device name to its maker string, or returns null when no entry matches. The cache is
     * reloaded through getDeviceInfoList only when it is null or empty, so a non-empty cache that
     * lacks devName returns null without a reload. Example: the cache holds one device named A; a
     * lookup for B scans it, finds nothing and returns null.
     */
    private String checkKeyMaker(String devName){

        /*
        * 按设备名查找厂商
        * 缓存的设备列表为空时先刷新设备列表
        * */

        if (this.deviceInfoList != null && !this.deviceInfoList.isEmpty()) {

            for(DeviceInfo deviceInfo : deviceInfoList){
                // equals is called on the stored name, so devName itself may be null here without
                // throwing.
                if( deviceInfo.getDeviceName().equals(devName) ){
                    return deviceInfo.getKeyMaker();
                }
            }

        }
        if(Objects.isNull(this.deviceInfoList) || this.deviceInfoList.isEmpty()){
            // The refresh may fail and leave deviceInfoList null or empty; the null guard then
            // skips the loop or the loop finds nothing, and null is returned.
            getDeviceInfoList();
            if (this.deviceInfoList != null) {
                for (DeviceInfo deviceInfo : deviceInfoList) {
                    if (deviceInfo.getDeviceName().equals(devName)) {
                        return deviceInfo.getKeyMaker();
                    }
                }
            }
        }
        return null;
    }


}
