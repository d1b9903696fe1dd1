/*
 * Provides a single shared storage service that prepares a hardware key's file system and
 * translates plain directory and file names into encrypted or hashed names. genkey reads and
 * parses review key data from the active device. It passes the result to initUKeyFiles, which runs
 * initDir to format the target and rebuild its directory tree, then initMainKey to write two P7
 * files built from three certificates. getEncryptPath and getEncryptFileName fill the per-root
 * HAFSCache and the MacCache, while the checkExist methods only read cryptedMatchMap. SKF file
 * reads go through the static SKFDataCache and are switched back to APP2 afterwards.
 */
package org.welravio.storage.impl;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welravio.base.CryptUtilManagement;
import org.welravio.base.UKeyUtils;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.validate.PathValidator;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.constant.UKeyPermission;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.MacCache;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.pipe.impl.LocalWriteHandler;
import org.welravio.skf.SGDTag;
import org.welravio.skf.SKFConstant;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.PinInfo;
import org.welravio.storage.AccessControl;
import org.welravio.storage.IStorageService;
import org.welravio.storage.SKFDataCache;
import org.welravio.storage.UKeyFileDirPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton: the constructor is private and the only instance lives in InnerInstance, so every
 * caller shares the two collaborators below.
 */
public class IStorageServiceImpl implements IStorageService {

    private final Logger log = LoggerFactory.getLogger(IStorageServiceImpl.class);

    /**
     * Used for P7 generation, directory-name encryption, file-name hashing and parsing the review
     * key parameters.
     */
    private final ICryptoService cryptoService;
    /**
     * Only used to turn Base64 certificate text into X509Certificate objects in initMainKey.
     */
    private CryptUtilManagement cryptUtilManagement;

    /**
     * Runs once, when InnerInstance is first initialised, and binds this service to the crypto and
     * utility singletons at that moment.
     */
    private IStorageServiceImpl() {
        this.cryptoService = ICryptoServiceImpl.getInstance();
        this.cryptUtilManagement = CryptUtilManagement.getInstance();
    }

    @Override
    public BaseResult loginHA(DeviceWrap deviceWrap, String pin) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        String devName = deviceWrap.getDefaultName();
        BaseResult baseResult = haFileSystemManage.loginHA(devName, pin);
        if (baseResult.getStatus() != HAFSStatus.HAFS_NEED_FORMAT) {
            return baseResult;
        }
        // 需要格式化时重新连接并格式化，仍返回登录结果
        haFileSystemManage.connectDev(devName);
        haFileSystemManage.formatHA();
        return baseResult;
    }

    @Override
    public BaseResult initUKeyFiles(DeviceWrap deviceWrap, byte[] reviewKeyData) {
        BaseResult result;
        deviceWrap.getHaFileSystemManage();
        deviceWrap.getDefaultName();
        // initMainKey refuses roles up to 1; they are refused here already, before initDir wipes
        // the device.
        if (deviceWrap.getRole() <= 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        //1 initDir
        BaseResult initDirResult = initDir(deviceWrap);
        if (!initDirResult.getResult()) {
            return BaseResult.error(initDirResult.getStatus());
        }
        //2 initMainKey
        result = initMainKey(deviceWrap, reviewKeyData);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult initDir(DeviceWrap deviceWrap) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        String devName = deviceWrap.getDefaultName();
        BaseResult baseResult = haFileSystemManage.connectDev(devName);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        // A failed PIN check stops the method, unless the device is not yet formatted; so does a
        // failed format. The createDir results below are overwritten unchecked.
        baseResult = haFileSystemManage.verifyPin(UKeyAppEnum.HAFS_PIN.getValue());
        if (!baseResult.getResult() && baseResult.getStatus() != HAFSStatus.HAFS_NEED_FORMAT) {
            return baseResult;
        }
        // The format runs both when the PIN check passed and when it reported HAFS_NEED_FORMAT;
        // only a failed format ends the method here.
        baseResult = haFileSystemManage.formatHA();
        if (!baseResult.getResult()) {
            return baseResult;
        }
        //1 create main dir
        //1.1 create log dir
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_LOGS_DIR.getFileName());
        //1.2 创建填报目录
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName());
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_REPORT_SIGN_DIR.getFileName());
        //1.3 创建审核目录
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName());
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_REVIEW_SIGN_DIR.getFileName());

        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_REPORT_INFO_DIR.getFileName());
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_REVIEW_INFO_DIR.getFileName());
        baseResult = haFileSystemManage.createDir(UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName());

        // Clears the write handler's cache only after the new tree exists. The cast requires
        // getInstance to hand back a LocalWriteHandler, otherwise a ClassCastException is thrown.
        LocalWriteHandler instance = (LocalWriteHandler) LocalWriteHandler.getInstance();
        instance.cleanCache();
        return haFileSystemManage.verifyPin(UKeyAppEnum.HAFS_PIN.getValue());
    }

    @Override
    public BaseResult initMainKey(DeviceWrap deviceWrap, byte[] reviewKeyFileData) {
        int role = deviceWrap.getRole();
        if (role <= 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        SKFInterface skf = deviceWrap.getSkf();
        deviceWrap.getDefaultName();
        deviceWrap.getLoginPwd();

        //1 获取用户证书
        BaseResult<String, IBaseStatus> exportCertificate = skf.exportCertificate(false);
        String userCert = exportCertificate.getData();
        //2 获取管理员证书和审核证书
        byte[] adminCertBytes = getSKFDataFromCache(deviceWrap, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName());
        byte[] reviewCertBytes = getSKFDataFromCache(deviceWrap, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName());
        // getSKFDataFromCache gives null when a file cannot be read from the key.
        if (adminCertBytes == null || reviewCertBytes == null) {
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }
        // The cached files hold certificate text that getCertificateFromBase64Str parses, hence
        // the conversion from bytes to String.
        String adminCert = new String(adminCertBytes);
        String reviewCert = new String(reviewCertBytes);
        X509Certificate userX509Cert;
        X509Certificate adminX509Cert;
        X509Certificate reviewX509Cert;
        List<X509Certificate> x509Certificates = new ArrayList<>();
        try {
            userX509Cert = cryptUtilManagement.getCertificateFromBase64Str(userCert);
            adminX509Cert = cryptUtilManagement.getCertificateFromBase64Str(adminCert);
            reviewX509Cert = cryptUtilManagement.getCertificateFromBase64Str(reviewCert);
        } catch (Exception e) {
            log.error("cert error: cert\n{} ", userCert, e);
            // Any parse failure among the three certificates maps to PARAM_ERROR.
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        //3 组装p7文件，生成p7文件的byte []
        x509Certificates.add(reviewX509Cert);
        x509Certificates.add(userX509Cert);
        x509Certificates.add(adminX509Cert);
        BaseResult<Boolean, IBaseStatus> buildP7Result;
        // The all-key file is built without review key data; only the second P7 below receives
        // reviewKeyFileData.
        buildP7Result = buildAndWriteP7(haFileSystemManage, deviceWrap, x509Certificates, UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE, null);
        if (!buildP7Result.getResult()) {
            return BaseResult.error(buildP7Result.getStatus());
        }
        return buildAndWriteP7(haFileSystemManage, deviceWrap, x509Certificates, UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE, reviewKeyFileData);
    }


    /**
     * Generates a P7 for one target file and writes it to the root directory under the enum's file
     * name. A genP7 failure returns its status without touching the file system; otherwise the
     * result of createAndWriteFile is returned as is.
     */
    private BaseResult<Boolean, IBaseStatus> buildAndWriteP7(HAFileSystemManage haFileSystemManage, DeviceWrap deviceWrap, List<X509Certificate> x509Certificates, UKeyFileEnum uKeyFileEnum, byte[] reviewKeyFileData) {
        BaseResult<byte[], IBaseStatus> p7MainResult;
        p7MainResult = cryptoService.genP7(deviceWrap, x509Certificates, uKeyFileEnum, reviewKeyFileData);
        if (!p7MainResult.getResult()) {
            return BaseResult.error(p7MainResult.getStatus());
        }
        String p7FileName = uKeyFileEnum.getFileName();
        byte[] p7 = p7MainResult.getData();
        return haFileSystemManage.createAndWriteFile("\\", p7FileName, p7, false);
    }


    @Override
    public BaseResult<PinInfo, IBaseStatus> initMK(DeviceWrap deviceWrap, String pin) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult<byte[], IBaseStatus> fileExistAndRead(DeviceWrap deviceWrap, String filePath, String fileName) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        return haFileSystemManage.readFile(filePath, fileName);
    }

    @Override
    public BaseResult<UKeyFileDirPath, IBaseStatus> checkHaveRight(String activeSerialNumber, String fileSerialNumber, String fileType, UKeyPermission right) {
        UKeyFileDirPath uKeyFileDirPath = null;
        if (UKeyFileEnum.HAFS_UKEY_REPORT_TYPE.getFileName().equals(fileType)) {
            uKeyFileDirPath = new UKeyFileDirPath(UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName(), UKeyFileEnum.HAFS_UKEY_REPORT_SIGN_DIR.getFileName(), UKeyFileEnum.HAFS_UKEY_REPORT_INFO_DIR.getFileName());
        } else if (UKeyFileEnum.HAFS_UKEY_REVIEW_TYPE.getFileName().equals(fileType)) {
            uKeyFileDirPath = new UKeyFileDirPath(UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName(), UKeyFileEnum.HAFS_UKEY_REVIEW_SIGN_DIR.getFileName(),
                    UKeyFileEnum.HAFS_UKEY_REVIEW_INFO_DIR.getFileName());
        }
        if (uKeyFileDirPath == null) {
            return BaseResult.error(SDKStatusImp.FILE_NO_PERMISSION);
        }

        boolean result;
        result = AccessControl.hasPermission(activeSerialNumber, uKeyFileDirPath.getFilePath(), right);
        if (!result) {
            return BaseResult.error(SDKStatusImp.FILE_NO_PERMISSION);
        }

        // A null activeSerialNumber skips the cross-key check entirely; equal serial numbers skip
        // it too, so only a different, non-null active key needs otherKeyHasPermission.
        if (activeSerialNumber != null && !activeSerialNumber.equals(fileSerialNumber)) {
            boolean permissionResult;
            permissionResult = AccessControl.otherKeyHasPermission(activeSerialNumber, fileSerialNumber);
            if (!permissionResult) {
                return BaseResult.error(SDKStatusImp.FILE_NO_PERMISSION);
            }
        }

        return BaseResult.okData(uKeyFileDirPath);
    }

    @Override
    public BaseResult deleteFile(DeviceWrap deviceWrap, String dirPath, String fileName) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        return haFileSystemManage.deleteFile(dirPath, fileName);
    }

    @Override
    public BaseResult writeFile(DeviceWrap deviceWrap, String dirPath, String fileName, byte[] data) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        return haFileSystemManage.createAndWriteFile(dirPath, fileName, data, false);
    }

    @Override
    public BaseResult createFile(DeviceWrap deviceWrap, String dirPath, String fileName) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        return haFileSystemManage.createFile(dirPath, fileName);
    }

    @Override
    public BaseResult updateFile(DeviceWrap deviceWrap, String dirPath, String fileName, byte[] data) {
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        return haFileSystemManage.writeFile(dirPath, fileName, data, false);
    }

    @Override
    public BaseResult<String, IBaseStatus> getEncryptPath(CryptedHandleBean cryptedHandleBean, DeviceWrap fileDevice, String encryptedFileRoot, String dirPath, boolean genPath) {

        //如果是根目录
        if ("\\".equals(dirPath)) {
            return BaseResult.okData("");
        }
        boolean validPath = PathValidator.isValidPath(dirPath);
        if (!validPath) {
            log.error("PathValidator.isValidPath error: param {}", dirPath);
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        // Assumes a cache was registered for encryptedFileRoot; a missing entry makes haFsCache
        // null and the next line throws.
        HAFSCache haFsCache = haFileSystemManage.getCacheMap().get(encryptedFileRoot);
        Map<String, String> cryptedCache = haFsCache.getCryptedCache();
        Map<String, HAFSNode> fileNodeMap = haFileSystemManage.getFileNodeMap();
        List<String> dirs = PathValidator.splitPath(dirPath);
        StringBuilder sb = new StringBuilder();
        // 逐级加密目录名，缺失的目录按需创建
        for (String dir : dirs) {
            // The cache key is the bare segment name, not its full path, so a name reuses the same
            // encrypted segment at every depth and under every parent.
            String encryptPath = cryptedCache.get(dir);
            if (encryptPath == null) {
                //文件夹未被创建
                if (!genPath) {
                    // With genPath false, the first uncached segment ends the method. Directories
                    // for earlier cached segments may already have been created by then.
                    return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
                }
                encryptPath = genDir(dir, cryptedHandleBean);
                // The mapping is cached before the directory is created on the device, and the
                // createDir result is not checked.
                cryptedCache.put(dir, encryptPath);
                sb.append("\\").append(encryptPath);
                String createDir = encryptedFileRoot + sb;
                haFileSystemManage.createDir(createDir);
            } else {
                sb.append("\\").append(encryptPath);
                String createDir = encryptedFileRoot + sb;
                HAFSNode hafsNode = fileNodeMap.get(createDir);
                // fileNodeMap is keyed by full encrypted path from the root, so the directory is
                // recreated when the cache knows the name but the device holds no node for it.
                if (hafsNode == null) {
                    // 文件夹在缓存存在 但在硬盘不存在
                    haFileSystemManage.createDir(createDir);
                }
            }
        }
        return BaseResult.okData(sb.toString());
    }

    /**
     * Encrypts the UTF-8 bytes of one directory name with the given handle and Base64-encodes the
     * ciphertext. The encrypt status is not consulted; only its data is used.
     */
    private String genDir(String dir, CryptedHandleBean cryptedHandleBean) {
        BaseResult<byte[], IBaseStatus> encrypt = cryptoService.encrypt(dir.getBytes(StandardCharsets.UTF_8), cryptedHandleBean);
        byte[] data = encrypt.getData();
        return Base64Utils.toBase64String(data);
    }

    @Override
    public BaseResult<String, IBaseStatus> getEncryptFileName(CryptedHandleBean cryptedHandleBean, DeviceWrap fileDevice, String encryptedFileRoot, String fileName, Boolean genFile) {
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        MacCache macCache = haFileSystemManage.getMacCache();
        String macName = macCache.get(fileName);
        // An empty cached string counts as a miss.
        if (macName != null && !macName.isEmpty()) {
            macCache.setNeedFlush(false);
            //缓存中已有，直接返回
            return BaseResult.okData(macName);
        } else {
            //未加密时生成哈希文件名并放入缓存
            if (genFile) {
                BaseResult<X509Certificate, IBaseStatus> signCertResult = cryptedHandleBean.getCryptor().getSignCert();
                X509Certificate signCert = signCertResult.getData();
                byte[] fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
                // The hash is computed over the name with the signing certificate's public key,
                // which must be an EC key or the cast fails.
                BaseResult<byte[], IBaseStatus> hashResult = cryptoService.genHash(cryptedHandleBean, fileNameBytes, SGDTag.SGD_SM3, (ECPublicKey) signCert.getPublicKey());
                byte[] hashName = hashResult.getData();
                String hashNameStr = Base64Utils.toBase64String(hashName);
                macCache.put(fileName, hashNameStr);
                macCache.setNeedFlush(true);
                return BaseResult.okData(hashNameStr);
            } else {
                return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
            }
        }
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> checkExistByCache(DeviceWrap fileDevice, String encryptedFileRoot, String dirPath, String fileName) {
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        String path;
        if ("\\".equals(dirPath)) {
            path = encryptedFileRoot + "\\" + fileName;
        } else {
            path = encryptedFileRoot + "\\" + dirPath + "\\" + fileName;
        }
        path = path.replaceAll("\\\\+", "\\\\");

        Map<String, HAFSCache> cacheMap = haFileSystemManage.getCacheMap();
        HAFSCache hafsCache = cacheMap.get(encryptedFileRoot);
        Map<String, String> cryptedMatchMap = hafsCache.getCryptedMatchMap();
        String encryptPath = cryptedMatchMap.get(path);
        if (encryptPath == null) {
            return BaseResult.okData(Boolean.FALSE);
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> checkDirExistByCache(DeviceWrap fileDevice, String encryptedFileRoot, String dirPath) {
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        String path;
        if ("\\".equals(dirPath)) {
            path = encryptedFileRoot;
        } else {
            path = encryptedFileRoot + "\\" + dirPath;
        }
        path = path.replaceAll("\\\\+", "\\\\");

        Map<String, HAFSCache> cacheMap = haFileSystemManage.getCacheMap();
        HAFSCache hafsCache = cacheMap.get(encryptedFileRoot);
        Map<String, String> cryptedMatchMap = hafsCache.getCryptedMatchMap();
        String encryptPath = cryptedMatchMap.get(path);
        if (encryptPath == null) {
            return BaseResult.okData(Boolean.FALSE);
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> genkey(UKeyWrap uKeyWrap, String deviceName) {
        //1 获取并解析信封密钥
        String active = uKeyWrap.getActiveDevice();
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap activeDevice = deviceMap.get(active);
        // Only the role-1 device may generate keys for another device, and the target must have
        // role above 1 or initUKeyFiles refuses.
        if (activeDevice.getRole() != UKeyStatEnum.KEY_RED_INITED.getType()) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        DeviceWrap initDevice = deviceMap.get(deviceName);

        byte[] reviewKeyData;
        // This read goes through SKFDataCache, so a file already cached under this name is used
        // without reading the active device again.
        reviewKeyData = getSKFDataFromCache(activeDevice, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());
        BaseResult<byte[], IBaseStatus> parseResult = cryptoService.parseReviewKeyParam(activeDevice, reviewKeyData);
        if (!parseResult.getResult()) {
            return BaseResult.error(parseResult.getStatus());
        }
        byte[] parseData = parseResult.getData();

        //2 初始化目标设备文件
        BaseResult initKeyResult = initUKeyFiles(initDevice, parseData);
        if (!initKeyResult.getResult()) {
            return BaseResult.error(initKeyResult.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public byte[] getSKFDataFromCache(DeviceWrap activeDevice, String targetApp, String fileName) {
        byte[] fileData;
        byte[] cache = SKFDataCache.getCacheMap().get(fileName);
        if (cache != null) {
            return cache;
        }
        SKFInterface activeSKF = activeDevice.getSkf();
        activeDevice.getDefaultName();
        String loginPwd = activeDevice.getLoginPwd();
        // The SKF app is switched to targetApp for the read; on a failed read the method switches
        // back to APP2 too, and returns null.
        activeSKF.changeApp(targetApp);
        BaseResult<byte[], IBaseStatus> readResult = UKeyUtils.readFile(activeSKF, fileName);
        if (!readResult.getResult()) {
            log.error("cant readFile: {}", fileName);
            activeSKF.changeApp(UKeyAppEnum.APP2_NAME.getValue());
            if (loginPwd != null) {
                activeSKF.verifyPIN(loginPwd, SKFConstant.USER_TYPE);
            }
            return null;
        }
        fileData = readResult.getData();
        SKFDataCache.getCacheMap().put(fileName, fileData);
        // 切回应用并重新校验登录口令
        activeSKF.changeApp(UKeyAppEnum.APP2_NAME.getValue());
        if (loginPwd != null) {
            activeSKF.verifyPIN(loginPwd, SKFConstant.USER_TYPE);
        }
        return fileData;
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> clearStorage(UKeyWrap data, String deviceName) {
        DeviceWrap deviceWrap = data.getDeviceMap().get(deviceName);
        BaseResult initDirResult = initDir(deviceWrap);
        if (!initDirResult.getResult()) {
            return BaseResult.error(initDirResult.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> deleteDir(String dirPath, String fileType) {
        return null;
    }

    /**
     * Holder class: the JVM initialises it, and so creates the instance, on the first getInstance
     * call, and class initialisation makes that creation happen once even with concurrent callers.
     */
    private static class InnerInstance {
        private static final IStorageServiceImpl instance = new IStorageServiceImpl();
    }

    public static IStorageService getInstance() {
        return InnerInstance.instance;
    }
}
