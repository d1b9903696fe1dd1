/*
 * Exposes the SDK's device, PIN, encrypted-file, signature-check and key-initialisation operations
 * as one singleton, delegating the work to the control, storage and crypto services. Most file
 * operations follow one shape: normalise the directory path, check that some device is logged in,
 * fill a PipeData with a FileNodeV2 plus device name, file type and permission, then run a
 * NodePipeline picked by a PipeConstant key. Results travel in BaseResult objects; each step's
 * failing status is handed back unchanged and later steps are skipped. The key-initialisation
 * methods read the manage PIN from the logged-in red key, write owner info onto the target key,
 * refresh the device state, then either switch application or generate keys.
 */
package org.welravio.api.impl;

import com.sun.jna.Platform;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welravio.api.APIService;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.crypted.impl.SoftwareCryptor;
import org.welravio.bean.req.IFilesInputReq;
import org.welravio.bean.req.InputFileReq;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.bean.rsp.VerifyInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.validate.PathValidator;
import org.welravio.common.validate.ValidatorFactory;
import org.welravio.config.GlobalExceptionHandler;
import org.welravio.constant.SDKConfig;
import org.welravio.constant.SDKConstant;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyPermission;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.control.IControlService;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.event.UKeyEventHandler;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.InputDirPipeData;
import org.welravio.pipe.NodePipeline;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.skf.bean.PinInfo;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIServiceImpl implements APIService {

    /**
     * Each service field holds the process-wide instance returned by getInstance, so state such as
     * login sessions lives in those services rather than here.
     */
    final Logger log = LoggerFactory.getLogger(APIServiceImpl.class);
    final IStorageService storageService = IStorageServiceImpl.getInstance();
    final IControlService controlService = IControlServiceImpl.getInstance();
    final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    static {
        // Runs once when the class is first loaded, before any instance exists; on Android the
        // global exception handler and the event handler are not set up.
        if (!Platform.isAndroid()) {
            GlobalExceptionHandler.register();
            // The returned instance is discarded; the call only forces the event handler singleton
            // to be created at load time.
            UKeyEventHandler.getInstance();
        }
    }

    /**
     * Private so the only instance is the one built in InnerInstance.
     */
    private APIServiceImpl() {
    }

    /**
     * Holder class: the JVM builds the instance the first time getInstance touches it, which makes
     * creation lazy and happen once without explicit locking.
     */
    static class InnerInstance {
        /**
         * Callers receive whatever ValidatorFactory.createValidator returns for the private
         * instance, so every APIService call goes through that wrapper rather than straight to
         * this object.
         */
        public static final APIService instance = ValidatorFactory.createValidator(APIService.class, new APIServiceImpl());
    }

    public static APIService getInstance() {
        return InnerInstance.instance;
    }

    /**
     * Returns false and changes nothing once SDKConfig reports it is initialised; otherwise points
     * the config at the bundled test properties and returns true, so it must run before
     * initialisation to have any effect.
     */
    public static boolean initTestEnv() {
        if (SDKConfig.initialized) {
            return false;
        }
        SDKConfig.setConfigPath("/sdk-default-test.properties");
        return true;
    }

    @Override
    public BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList() {
        return controlService.getDeviceList();
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> checkDeviceState(String deviceName) {
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        if (checkResult.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        if (checkResult.getStatus() == SDKStatusImp.UKEY_NOT_FOUND) {
            return BaseResult.okData(Boolean.FALSE);
        }
        return BaseResult.error(checkResult.getStatus());
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> login(String deviceName, String pin) {
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        return controlService.login(deviceName, pin);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> logout(String deviceName) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        return controlService.logout(deviceName);
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> formatKey(String deviceName, String pin) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap uKeyWrap = checkResult.getData();
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap fileDevice = deviceMap.get(deviceName);
        return storageService.initMK(fileDevice, pin);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> changePin(String deviceName, String oldPin, String newPin) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        BaseResult<Boolean, IBaseStatus> changePin = controlService.changePin(deviceName, oldPin, newPin);
        if (!changePin.getResult()) {
            return changePin;
        }
        controlService.logout(deviceName);
        return changePin;
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> unlock(String deviceName, String newPin) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        return controlService.unlockUkey(data, deviceName, newPin);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> checkEncryptedExist(String deviceName, String dirPath, String fileName, String fileType, Boolean needGen) {
        // Strips trailing backslashes, except a run that starts the string, so "a\b\\" becomes
        // "a\b" while a lone "\" root stays. Slashes are converted only afterwards, so "a/b/"
        // becomes "a\b\" and keeps its trailing separator. The same two steps start every
        // encrypted-file method here.
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");

        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        // WRITE permission is asked for even though this step only checks, because with needGen
        // true the same call may go on to create the entry.
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_CHECK_DIR_FILE_EXIST);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        IBaseStatus status = execute.getStatus();
        if (!needGen) {
            // Only the two "already exists" statuses count as present; any other status of a
            // successful run is taken as absent.
            if (status != SDKStatusImp.FILE_DIR_HAVE_EXIST && status != SDKStatusImp.FILE_HAVE_EXIST) {
                return BaseResult.okData(Boolean.FALSE);
            }
            return BaseResult.okData(Boolean.TRUE);
        }
        if (status != SDKStatusImp.FILE_DIR_HAVE_EXIST && status != SDKStatusImp.FILE_HAVE_EXIST) {
            // A null or empty file name means the caller asked about the directory itself, so the
            // directory is created; otherwise an empty file is created inside dirPath. Both calls
            // normalise the path and check the session again.
            Boolean checkExistIsDir = fileName == null || fileName.isEmpty();
            if (checkExistIsDir) {
                return createEncryptedDir(deviceName, dirPath, fileType);
            } else {
                return createEncryptedFile(deviceName, dirPath, fileName, fileType);
            }
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createEncryptedDir(String deviceName, String dirPath, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_CREATE_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (execute.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        return BaseResult.error(execute.getStatus());
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> deleteEncryptedDir(String deviceName, String dirPath, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_DELETE_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (execute.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        return BaseResult.error(execute.getStatus());
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> writeEncryptedFile(String deviceName, String dirPath, String fileName, String fileType, byte[] data) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        fileNodeV2.setPlainData(data);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createEncryptedFile(String deviceName, String dirPath, String fileName, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");

        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        fileNodeV2.setPlainData(" ".getBytes(StandardCharsets.UTF_8));
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_CREATE_FILE);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> writePlainFile(String deviceName, String dirPath, String fileName, String fileType, byte[] data) {

        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        fileNodeV2.setPlainData(data);
        pipeData.setNode(fileNodeV2);
        // The checked device is set as both the active device and the file device, so the pipeline
        // reads from and writes to the same key.
        pipeData.setActiveDevice(checkDeviceActive.getData());
        pipeData.setFileDevice(checkDeviceActive.getData());
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_PLAIN);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readEncryptedFile(String deviceName, String dirPath, String fileName, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");

        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.READ);

        NodePipeline readPipeLine = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_READ_PLAIN);
        BaseResult<PipeData, IBaseStatus> readPlain = readPipeLine.execute(pipeData);
        // The first path wins only when the pipeline succeeds and also returns a non-null
        // PipeData; a failure here is not reported, it just falls through to the second pipeline.
        if (readPlain.getResult() && readPlain.getData() != null) {
            return BaseResult.okData(pipeData.getNode().getPlainData());
        }

        // The same pipeData object is reused, so any fields the first pipeline set on it are still
        // present when this one runs.
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_READ);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(pipeData.getNode().getPlainData());
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> deleteEncryptedFile(String deviceName, String dirPath, String fileName, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.READ);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_DELETE);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<List<FileNodeRsp>, IBaseStatus> readEncryptedFileList(String deviceName, String dirPath, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.READ);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_READ_FILE_LIST);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        FileNodeV2 node = pipeData.getNode();
        // For a directory node this yields one response per child rather than one for the
        // directory itself; see wrapRspList.
        List<FileNodeRsp> rsps = wrapRspList(node, Boolean.TRUE);
        return BaseResult.okData(rsps);
    }

    @Override
    public BaseResult<List<FileNodeRsp>, IBaseStatus> exportFile(String deviceName, String dirPath, String fileName, String fileType, boolean needSignFlag) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", "");
        dirPath = dirPath.replaceAll("/", "\\\\");
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.READ);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_EXPORT_FILE_LIST);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        FileNodeV2 node = pipeData.getNode();
        List<FileNodeRsp> rsps = wrapRspList(node, needSignFlag);
        return BaseResult.okData(rsps);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> inputPathFile(String deviceName, String targetPath, String type, IFilesInputReq pcFileInputReq) {
        // 检查设备
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 检查导入地址长度
        List<InputFileReq> inputFileReqs = pcFileInputReq.formatFileList();
        for (InputFileReq inputFileReq : inputFileReqs) {
            // The target path and the entry's relative dir are joined, and a doubled leading
            // backslash is folded to one: "\" plus "\sub" gives "\\sub", which becomes "\sub".
            // Slashes are converted after that.
            String savePath = targetPath + inputFileReq.getDirPath();
            savePath = savePath.replaceFirst("^\\\\\\\\", "\\\\");
            savePath = savePath.replaceAll("/", "\\\\");
            inputFileReq.setDirPath(savePath);
            // Rejects when the split path has PATH_LIMIT parts or more, so the deepest accepted
            // path has PATH_LIMIT minus one parts.
            if (PathValidator.splitPath(savePath).size() >= SDKConstant.PATH_LIMIT) {
                return BaseResult.error(SDKStatusImp.FILE_PATH_TOO_LONG);
            }
        }

        // Records the files written so far so a later failure can delete them and leave the batch
        // all-or-nothing.
        List<InputFileReq> hadSave = new ArrayList<>();
        for (InputFileReq inputFileReq : inputFileReqs) {
            BaseResult<Boolean, IBaseStatus> writeEncryptedFile = writeEncryptedFile(deviceName, inputFileReq.getDirPath(), inputFileReq.getFileName(), type, inputFileReq.getData());
            if (writeEncryptedFile.getResult()) {
                hadSave.add(inputFileReq);
            } else {
                // Deletes the earlier files in write order; the delete results are not checked,
                // and the status of the failing write is what the caller gets.
                hadSave.forEach(
                        input -> deleteEncryptedFile(deviceName, input.getDirPath(), input.getFileName(), type)
                );
                return BaseResult.error(writeEncryptedFile.getStatus());
            }
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> inputPathFileAsync(String deviceName, String sourcePath, String fileType) {
        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
        InputDirPipeData pipeData = new InputDirPipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        pipeData.setSourcePath(sourcePath);
        pipeData.setNode(fileNodeV2);
        pipeData.setActiveDevice(checkDeviceActive.getData());
        pipeData.setFileDevice(checkDeviceActive.getData());
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_PLAIN_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> inputPathFileFormLocal(String deviceName, String sourcePath, String fileType) {
        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
        InputDirPipeData pipeData = new InputDirPipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        pipeData.setSourcePath(sourcePath);
        pipeData.setNode(fileNodeV2);
        pipeData.setActiveDevice(checkDeviceActive.getData());
        pipeData.setFileDevice(checkDeviceActive.getData());
        pipeData.setDeviceName(deviceName);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_LOCAL_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<VerifyInfoRsp, IBaseStatus> verifyFile(String deviceName, byte[] data, byte[] p7Sign) {
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        DeviceWrap activeDevice = checkResult.getData();
        BaseResult<PKCS7ParsedSignData, IBaseStatus> p7ParseDataResult = cryptoService.parseSignedDataP7(p7Sign);
        if (!p7ParseDataResult.getResult()) {
            return BaseResult.error(p7ParseDataResult.getStatus());
        }
        PKCS7ParsedSignData pkcs7ParsedData = p7ParseDataResult.getData();
        List<X509Certificate> certs = pkcs7ParsedData.getCerts();
        // The first certificate in the parsed list is taken as the signer; its public key is used
        // for the SM2 check below.
        X509Certificate certificate = certs.get(0);
        byte[] sign = pkcs7ParsedData.getSign();
        byte[] fileInfoData = pkcs7ParsedData.getCustomData();

        BaseResult<Boolean, IBaseStatus> verifyChainResult = cryptoService.checkCertChainValidate(certs);
        if (!verifyChainResult.getResult()) {
            return BaseResult.error(verifyChainResult.getStatus());
        }

        // The signed message is the writer info embedded in the signature followed by the file
        // bytes: 10 bytes of writer info and 5 of data give 15 bytes, with the data at index 10 to
        // 14.
        byte[] verifyData = new byte[fileInfoData.length + data.length];
        System.arraycopy(fileInfoData, 0, verifyData, 0, fileInfoData.length);
        System.arraycopy(data, 0, verifyData, fileInfoData.length, data.length);

        CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
        // Verification uses a software cryptor, so no key hardware is involved; the public key is
        // cast to ECPublicKey because SM2 keys are elliptic-curve keys.
        cryptedHandleBean.setCryptor(new SoftwareCryptor());
        BaseResult<Boolean, IBaseStatus> verifyResult = cryptoService.sm2Verify(cryptedHandleBean, verifyData, sign, (ECPublicKey) certificate.getPublicKey());
        VerifyInfoRsp verifyInfoRsp = new VerifyInfoRsp();
        boolean verifyResultData = true;
        if (!verifyResult.getResult()) {
            verifyResultData = false;
            verifyInfoRsp.setVerify(verifyResultData);
            return BaseResult.okData(verifyInfoRsp);
        }
        // 验签成功才反序列化
        UKeyFileWriterInfoV3 uKeyFileWriterInfo = UKeyFileWriterInfoV3.deserialize(fileInfoData);
        verifyInfoRsp.setVerify(verifyResultData);
        verifyInfoRsp.setRole(uKeyFileWriterInfo.getRole());
        verifyInfoRsp.setCreateTime(uKeyFileWriterInfo.getCreateTime());
        verifyInfoRsp.setUpdateTime(uKeyFileWriterInfo.getUpdateTime());
        verifyInfoRsp.setUserName(uKeyFileWriterInfo.getUserName());
        verifyInfoRsp.setUserDepartment(uKeyFileWriterInfo.getUserDepartment());
        return BaseResult.okData(verifyInfoRsp);
    }

    /**
     * A directory turns into a flat list of its direct children, each converted recursively, with
     * the directory itself left out; a file turns into a one-element list holding just that file.
     */
    private List<FileNodeRsp> wrapRspList(FileNodeV2 node, boolean needSign) {
        List<FileNodeRsp> fileNodeRsps = new ArrayList<>();
        if (node.isDirectory()) {
            List<FileNodeV2> childNodes = node.getChildNodes();
            childNodes.forEach(pipeNode -> {
                fileNodeRsps.add(wrapRsp(pipeNode, needSign));
            });
        } else {
            fileNodeRsps.add(wrapRsp(node, needSign));
        }
        return fileNodeRsps;
    }

    /**
     * Directory responses carry no data and hold their converted children; file responses carry
     * the plain bytes and the writer fields: role, create and update time, user name and
     * department.
     */
    private FileNodeRsp wrapRsp(FileNodeV2 node, boolean needSign) {
        String plainName = node.getPlainName();
        if (node.isDirectory()) {
            FileNodeRsp fileNodeRsp = new FileNodeRsp(plainName, Boolean.TRUE, null);
            List<FileNodeV2> childNodes = node.getChildNodes();
            List<FileNodeRsp> child = new ArrayList<>();
            childNodes.forEach(pipeNode -> {
                child.add(wrapRsp(pipeNode, needSign));
            });
            fileNodeRsp.setChildren(child);
            return fileNodeRsp;
        } else {
            FileNodeRsp fileNodeRsp = new FileNodeRsp(plainName, Boolean.FALSE, null);
            byte[] plainData = node.getPlainData();
            fileNodeRsp.setData(plainData);

            // File nodes are expected to carry writer info here, since its fields are read without
            // a null check.
            UKeyFileWriterInfoV3 uKeyFileWriterInfoV3 = node.getuKeyFileWriterInfo();
            fileNodeRsp.setRole(uKeyFileWriterInfoV3.getRole());
            fileNodeRsp.setCreateTime(uKeyFileWriterInfoV3.getCreateTime());
            fileNodeRsp.setUpdateTime(uKeyFileWriterInfoV3.getUpdateTime());
            fileNodeRsp.setUserName(uKeyFileWriterInfoV3.getUserName());
            fileNodeRsp.setUserDepartment(uKeyFileWriterInfoV3.getUserDepartment());

            // The detached signature bytes are copied only on request, so plain listings skip
            // them.
            if (needSign) {
                uKeyFileWriterInfoV3.getSign();
                byte[] signFileData = node.getSignFileData();
                fileNodeRsp.setDataSign(signFileData);
            }
            return fileNodeRsp;
        }
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> reportReviewData(String deviceName, String dirPath, String fileName, String fileType, byte[] data) {
        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<List<FileNodeRsp>, IBaseStatus> exportReviewData(String deviceName) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(String deviceName, String name, byte[] data) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(String deviceName) {

        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        DeviceWrap deviceWrap = checkResult.getData();
        return controlService.getUserInfo(deviceWrap);
    }

    @Override
    public BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(String deviceName) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        DeviceWrap deviceWrap = data.getDeviceMap().get(deviceName);
        // Allowed when the role equals the KEY_BLUE_NOT_INIT type or is greater than 1; any other
        // role gets UKEY_RIGHT_ERROR. The same role rule guards the key-initialisation targets
        // below.
        if (!(deviceWrap.getRole() == UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() || deviceWrap.getRole() > 1)) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        return controlService.getDeviceStorageInfo(deviceWrap);
    }

    // 管理密钥初始化
    @Override
    public BaseResult<Boolean, IBaseStatus> adminKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 前置检查权限
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        Map<String, DeviceWrap> deviceMap = data.getDeviceMap();
        // The active device, not the one named, must be a red key (initialised or not); the manage
        // PIN is read from it, while the owner info is written to the device named by deviceName.
        DeviceWrap activeDevice = deviceMap.get(data.getActiveDevice());
        boolean isRed = activeDevice.getRole() == UKeyStatEnum.KEY_RED_INITED.getType() || activeDevice.getRole()
                == UKeyStatEnum.KEY_RED_NOT_INIT.getType();
        if (!isRed) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 获取管理密钥
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        activeDevice.getDefaultName();
        // 构造触发写入的信息
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setExtendInfo(userInfoReq.getExtendInfo());
        ownerInfo.setKeySerialNumber(deviceName);
        // The role written is KEY_RED_INITED, and this is the only initialiser that also copies
        // the request's extend info.
        ownerInfo.setRole(UKeyStatEnum.KEY_RED_INITED.getType());
        DeviceWrap needInitDevice = deviceMap.get(deviceName);
        // The raw BaseResult is only checked for success; its status is what gets returned on
        // failure.
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        // 先进行登出操作
        logout(deviceName);
        // 刷新设备
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        // 切换到 APP2 应用
        return controlService.changeApp(deviceName, UKeyAppEnum.APP2_NAME.getValue());
    }

    // 密件密钥初始化
    @Override
    public BaseResult<Boolean, IBaseStatus> recordKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 前置检查权限
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        // 拿到活动设备
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);
        if (activeDevice.getRole() != UKeyStatEnum.KEY_RED_INITED.getType()) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 获取管理密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        // 通过指定的设备名称找到创建密钥的目标设备
        DeviceWrap needInitDevice = data.getDeviceMap().get(deviceName);
        if (!(needInitDevice.getRole() == UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() || needInitDevice.getRole() > 1)) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 构造信息
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setKeySerialNumber(deviceName);
        // The role written is KEY_BLUE_INITED; the review and record-review initialisers differ
        // from this one only in the role they write.
        ownerInfo.setRole(UKeyStatEnum.KEY_BLUE_INITED.getType());
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        // Key generation uses the wrap returned by the refresh, so it sees the role just written
        // rather than the state from before the write.
        data = flushResult.getData();
        return storageService.genkey(data, deviceName);
    }

    // 复核密钥初始化
    @Override
    public BaseResult<Boolean, IBaseStatus> reviewKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 前置检查权限
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        // 拿到活动设备
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);
        if (activeDevice.getRole() != UKeyStatEnum.KEY_RED_INITED.getType()) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 获取管理密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        // 通过指定的设备名称找到创建密钥的目标设备
        DeviceWrap needInitDevice = data.getDeviceMap().get(deviceName);
        needInitDevice.getDefaultName();
        if (!(needInitDevice.getRole() == UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() || needInitDevice.getRole() > 1)) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 构造信息
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setKeySerialNumber(deviceName);
        ownerInfo.setRole(UKeyStatEnum.KEY_BLUE_REVIEW_INITED.getType());
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        data = flushResult.getData();
        return storageService.genkey(data, deviceName);
    }

    // 密件复核密钥初始化
    @Override
    public BaseResult<Boolean, IBaseStatus> recordAndReviewKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 前置检查权限
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        // 拿到活动设备
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);
        if (activeDevice.getRole() != UKeyStatEnum.KEY_RED_INITED.getType()) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 获取管理密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        // 通过指定的设备名称找到创建密钥的目标设备
        DeviceWrap needInitDevice = data.getDeviceMap().get(deviceName);
        needInitDevice.getDefaultName();
        if (!(needInitDevice.getRole() == UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() || needInitDevice.getRole() > 1)) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 构造信息
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setKeySerialNumber(deviceName);
        ownerInfo.setRole(UKeyStatEnum.KEY_BLUE_RECORD_REVIEW_INITED.getType());
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        // 刷新一遍
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        data = flushResult.getData();
        return storageService.genkey(data, deviceName);
    }


    @Override
    public BaseResult<Boolean, IBaseStatus> cleanseInitializeFile(String deviceName) {
        // 前置检查权限
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // The target wrap is taken from the session check before the role and PIN checks; it is
        // the object handed to clearSkfInfo.
        DeviceWrap needCleanDevice = checkResult.getData().getDeviceMap().get(deviceName);
        UKeyWrap data = checkResult.getData();
        // 拿到活动设备
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);
        if (activeDevice.getRole() != UKeyStatEnum.KEY_RED_INITED.getType()) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 获取管理密钥
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        BaseResult clearResult = controlService.clearSkfInfo(needCleanDevice, managePin);
        if (clearResult.getResult()) {
            // 执行操作成功后刷新设备
            BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
            if (!flushResult.getResult()) {
                return BaseResult.error(flushResult.getStatus());
            }
            UKeyWrap ukeyWrap = flushResult.getData();
            DeviceWrap flushDevice = ukeyWrap.getDeviceMap().get(deviceName);
            // The storage clear is chosen from the refreshed role, but it is passed the wrap
            // captured before the refresh. For a role of 1 or less it returns TRUE without
            // touching storage.
            if (flushDevice.getRole() > 1) {
                return storageService.clearStorage(data, deviceName);
            }
            return BaseResult.okData(Boolean.TRUE);
        }
        return BaseResult.error(clearResult.getStatus());
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> changeKeyPin(String deviceName, String oldLoginPin, String newLoginPin, String oldManagePin, String newManagePin) {
        return BaseResult.okData(Boolean.TRUE);
    }
}
