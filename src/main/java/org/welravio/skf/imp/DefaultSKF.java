/*
 * Wraps a native SKF library, loaded through JNA, behind SKFInterface. It holds three nested
 * native handles (device, application and container) in mutable fields, and most operations hand
 * one of them, with the library proxy, to a static handler class. The handles must be opened in
 * order: connectDev fills p_hdev, openApplication needs it to fill p_happ, and openContainer needs
 * p_happ to fill p_hcont. Device, crypto-primitive, PIN/file and key/certificate calls then read
 * whichever level they need, and closeDefault releases them in reverse. Handler results are passed
 * back or rewrapped so a failure keeps only its status. Exported certificates are cached per
 * device and application/container name.
 */
package org.welravio.skf.imp;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Optional;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.skf.SGDTag;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.cli.struct.Struct_HashBLOB;
import org.welravio.skf.cli.struct.Struct_SessionKey;
import org.welravio.skf.handle.BaseSKFHandler;
import org.welravio.skf.handle.SKFAppHandler;
import org.welravio.skf.handle.SKFContainerHandler;
import org.welravio.skf.handle.SKFCryptHandler;
import org.welravio.skf.handle.SKFDevHandler;
import org.welravio.skf.handle.SKFFileHandler;
import org.welravio.skf.handle.SKFVerifyHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSKF implements SKFInterface {
    static final Logger log = LoggerFactory.getLogger(DefaultSKF.class);
    /**
     * Fixed user identifier that sm2Sign and sm2Verify pass to the device digest together with the
     * public key. The public digest method takes its own userid instead.
     */
    public static final String USER_ID = "1234567812345678";
    /**
     * Set only after a successful connectDev and cleared by disConnectDev. exportCertificate
     * compares it with the device recorded for a cached certificate.
     */
    private String deviceName;
    private String appName;
    private String containerName;

    /**
     * Certificate strings from the last successful export of each kind. exportCertificate is the
     * only method that writes them, and they outlive disconnecting and closing.
     */
    private String signCertCache;
    private String cryptedCertCache;
    // 缓存证书所属的设备名
    private String signCertDevice;
    private String cryptedCertDevice;
    // 缓存证书所属的应用和容器
    private String signCertContainer;
    private String cryptedCertContainer;

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getContainerName() {
        return containerName;
    }

    /**
     * JNA proxy of the native library. It stays null until the path constructor, loadSKF or
     * setUkey supplies one, and every handler call goes through it.
     */
    WindowSKFApi ukey;

    @Override
    public WindowSKFApi getUkey() {
        return ukey;
    }

    @Override
    public void setUkey(WindowSKFApi ukey) {
        this.ukey = ukey;
    }

    public DefaultSKF() {

    }

    public DefaultSKF(String path) {
        // Loads the native library at the given path and maps its functions onto WindowSKFApi.
        ukey = Native.loadLibrary(path, WindowSKFApi.class);
    }

    @Override
    public BaseResult loadSKF(String path) {
        // Replaces the proxy but leaves the handle fields and certificate caches as they are.
        ukey = Native.loadLibrary(path, WindowSKFApi.class);
        return BaseResult.ok();
    }

    /**
     * Native handle references. Each is null when its level is closed, replaced by a fresh
     * reference before an open call, and freed through BaseSKFHandler.free when closed.
     */
    public volatile PointerByReference p_hdev = null;
    public volatile PointerByReference p_happ = null;
    public volatile PointerByReference p_hcont = null;

    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        return SKFDevHandler.enumDev(ukey);
    }

    @Override
    public BaseResult connectDev(String deviceName) {
        //申请 ukey设备一级指针 创建 ukey句柄
        p_hdev = new PointerByReference();
        // p_hdev is replaced before the call. A failed connect therefore leaves the new, unfilled
        // reference in the field, while deviceName keeps its earlier value.
        BaseResult baseResult = SKFDevHandler.connectDev(ukey, deviceName, p_hdev);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.deviceName = deviceName;
        return baseResult;
    }

    @Override
    public BaseResult disConnectDev() {
        // The handle is freed and nulled only when the native disconnect succeeds. On failure the
        // handle and deviceName stay, so the disconnect can be tried again.
        BaseResult baseResult = SKFDevHandler.disConnectDev(ukey, p_hdev);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        BaseSKFHandler.free(p_hdev);
        p_hdev = null;
        deviceName = null;
        return baseResult;
    }

    @Override
    public BaseResult setLabel(String labelName) {
        // Like the other device-level calls below, this uses p_hdev and so needs connectDev first.
        return SKFDevHandler.setLabel(ukey, p_hdev, labelName);
    }

    @Override
    public BaseResult<Struct_DEVINFO, IBaseStatus> getDevInfo() {
        return SKFDevHandler.getDevInfo(ukey, p_hdev);
    }

    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String deviceName) {
        // Takes a device name rather than a handle, so the state can be read without connecting.
        return SKFDevHandler.getDevState(ukey, deviceName);
    }

    @Override
    public BaseResult lockDev(Integer timeOut) {
        return SKFDevHandler.lockDev(ukey, p_hdev, timeOut);
    }

    @Override
    public BaseResult unlockDev() {
        return SKFDevHandler.unlockDev(ukey, p_hdev);
    }

    @Override
    public BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent() {
        // Neither event call uses a handle. They act on the library as a whole.
        return SKFDevHandler.waitForDevEvent(ukey);
    }

    @Override
    public BaseResult cancelWaitForDevEvent() {
        return SKFDevHandler.cancelWaitForDevEvent(ukey);
    }

    @Override
    public BaseResult changeDevAuthKey() {
        return null;
    }

    @Override
    public BaseResult devAuth(byte[] data) {
        // The raw authentication bytes are wrapped in a data blob before being passed with the
        // device handle.
        Struct_DATABLOB structDatablob = new Struct_DATABLOB(data);
        return SKFVerifyHandler.devAuth(ukey, p_hdev, structDatablob);
    }

    @Override
    public BaseResult changePIN(String oldPin, String newPIN, int PinType) {
        // PIN operations act on the application handle, so openApplication must come first.
        return SKFVerifyHandler.changePIN(ukey, p_happ, oldPin, newPIN, PinType);
    }

    @Override
    public BaseResult getPINInfo() {
        return null;
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType) {
        return SKFVerifyHandler.verifyPIN(ukey, p_happ, pin, pinType);
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN) {
        return SKFVerifyHandler.unblockPin(ukey, p_happ, adminPin, newUserPIN);
    }

    @Override
    public BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long dwCreateFileRights) {
        return SKFAppHandler.createApplication(ukey, p_hdev, appName, adminPin, retryCount, userPin, dwCreateFileRights);
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        return SKFAppHandler.enumApplication(ukey, p_hdev);
    }

    @Override
    public BaseResult deleteApplication(String appName) {
        // After a successful delete, the application handle's memory is freed through
        // BaseSKFHandler.free.
        BaseResult baseResult = SKFAppHandler.deleteApplication(ukey, p_hdev, appName);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        BaseSKFHandler.free(p_happ);
        return baseResult;
    }

    @Override
    public BaseResult openApplication(String appName) {
        // Same pattern as connectDev: a fresh reference is set before the call, and appName is
        // recorded only on success.
        p_happ = new PointerByReference();
        BaseResult baseResult = SKFAppHandler.openApp(ukey, p_hdev, appName, p_happ);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.appName = appName;
        return baseResult;
    }

    @Override
    public BaseResult closeApplication() {
        // Unlike disConnectDev and closeContainer, this frees and clears the handle and name
        // whatever the native close returns.
        BaseResult baseResult = SKFAppHandler.closeApp(ukey, p_happ);
        BaseSKFHandler.free(p_happ);
        p_happ = null;
        appName = null;
        return baseResult;
    }

    @Override
    public BaseResult createFile(String fileName, long contentLen, long ulReadRights, long ulWriteRights) {
        // All file calls address files inside the currently open application through p_happ.
        return SKFFileHandler.fileCreate(ukey, p_happ, fileName, contentLen, ulReadRights, ulWriteRights);
    }

    @Override
    public BaseResult deleteFile(String fileName) {
        return SKFFileHandler.deleteFile(ukey, p_happ, fileName);
    }

    @Override
    public BaseResult enumFiles() {
        return SKFFileHandler.enumFiles(ukey, p_happ);
    }

    @Override
    public BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> getFileInfo(String fileName) {
        return SKFFileHandler.getFileInfo(ukey, p_happ, fileName);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String fileName, long readLen) {
        BaseResult<byte[], IBaseStatus> readFile = SKFFileHandler.readFile(ukey, p_happ, fileName, readLen);
        // Rewraps the result so a failure carries only the status.
        if (!readFile.getResult()) {
            return BaseResult.error(readFile.getStatus());
        }
        return BaseResult.okData(readFile.getData());
    }

    @Override
    public BaseResult writeFile(String fileName, byte[] contentData, long dataLen) {
        // Checks the length before any device call. For example, a 16-byte array with dataLen 32
        // returns SAR_WRITEFILEERR without touching the device.
        if (contentData.length != dataLen) {
            return BaseResult.error(SKFStatus.SAR_WRITEFILEERR);
        }
        return SKFFileHandler.writeFile(ukey, p_happ, fileName, contentData, dataLen);
    }

    @Override
    public BaseResult createContainer(String containerName) {
        // The handler creates the container and returns its handle. On success it becomes the
        // current container and replaces whatever p_hcont held.
        BaseResult<PointerByReference, IBaseStatus> pContainer = SKFContainerHandler.createPContainer(ukey, containerName, p_happ);
        if (pContainer.getResult()) {
            this.p_hcont = pContainer.getData();
            this.containerName = containerName;
        }
        return pContainer;
    }

    @Override
    public BaseResult deleteContainer(String containerName) {
        // The container is deleted by name within the open application. After success the current
        // container handle is freed through BaseSKFHandler.free.
        BaseResult baseResult = SKFContainerHandler.delContainer(ukey, containerName, p_happ);
        if (!baseResult.getResult()) {
            return baseResult;
        }

        BaseSKFHandler.free(p_hcont);
        return baseResult;
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumContainer() {
        return SKFContainerHandler.enumContainer(ukey, p_happ);
    }

    @Override
    public BaseResult openContainer(String containerName) {
        // A fresh reference is set before the call, and containerName is recorded only on success.
        p_hcont = new PointerByReference();
        BaseResult baseResult = SKFContainerHandler.openPContainer(ukey, p_happ, containerName, p_hcont);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.containerName = containerName;
        return baseResult;
    }

    @Override
    public BaseResult closeContainer() {
        // The handle is freed and names cleared only when the native close succeeds.
        BaseResult baseResult = SKFContainerHandler.closeContainer(ukey, p_hcont);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        BaseSKFHandler.free(p_hcont);
        p_hcont = null;
        containerName = null;
        return baseResult;
    }

    @Override
    public BaseResult<Long, IBaseStatus> getContainerType() {
        return SKFContainerHandler.getPContainerType(ukey, p_hcont);
    }

    @Override
    public BaseResult importCertificate(boolean isSignCert, byte[] certificateEncode) {
        // The certificate is written into the open container, as signing or encryption certificate
        // according to the flag.
        return SKFContainerHandler.importCertificate(ukey, p_hcont, isSignCert, certificateEncode);
    }

    /**
     * Certificates are cached per kind (sign or encrypt) together with the device, application
     * and container they came from. Later calls return the cached string without touching the
     * device, unless another device is connected now or another container is open; then they
     * export again. Only a successful export fills the cache.
     */
    @Override
    public BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCert) {
        // The cache key is built from the current names. With no application or container open it
        // becomes "null/null".
        String container = appName + "/" + containerName;
        // A cached signing certificate is returned when no device is connected or the device
        // matches, and when no container is open or the application/container key matches.
        // Example: cached from device D1 and "APP/C1", now connected to D1 with "APP/C2" open, so
        // this check fails and the certificate is exported again.
        if (isSignCert && (signCertCache != null) && (deviceName == null || deviceName.equals(signCertDevice))
                && (containerName == null || container.equals(signCertContainer))) {
            return BaseResult.okData(signCertCache);
        }
        if ((!isSignCert) && (cryptedCertCache != null) && (deviceName == null || deviceName.equals(cryptedCertDevice))
                && (containerName == null || container.equals(cryptedCertContainer))) {
            return BaseResult.okData(cryptedCertCache);
        }
        // Cache miss: export from the current container. A failure returns the status and leaves
        // both caches unchanged.
        BaseResult<String, IBaseStatus> bySKFResult = exportCertBySkf(isSignCert);
        if (!bySKFResult.getResult()) {
            return BaseResult.error(bySKFResult.getStatus());
        }
        String certStr = bySKFResult.getData();
        // Records the certificate with the device and key it came from, so later calls can tell
        // whether the cache still applies.
        if (isSignCert) {
            this.signCertCache = certStr;
            this.signCertDevice = deviceName;
            this.signCertContainer = container;
        } else {
            this.cryptedCertCache = certStr;
            this.cryptedCertDevice = deviceName;
            this.cryptedCertContainer = container;
        }

        return bySKFResult;
    }

    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCert) {
        // Reads straight from the device through the container handle, bypassing the cache.
        return SKFContainerHandler.exportCertificate(ukey, p_hcont, isSignCert);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        // The device generates len random bytes through the device handle. Failures keep only the
        // status.
        BaseResult<byte[], IBaseStatus> random = SKFCryptHandler.genRandom(ukey, p_hdev, len);
        if (!random.getResult()) {
            return BaseResult.error(random.getStatus());
        }
        return BaseResult.okData(random.getData());
    }

    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId) {
        // The key pair is generated inside the open container, and only its public-key blob comes
        // back.
        return SKFCryptHandler.genECCKeyPair(ukey, p_hcont, algId);
    }

    @Override
    public BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob) {
        return SKFCryptHandler.importECCKeyPair(ukey, p_hcont, envelopedkeyblob);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] pbData) {
        // pbData is placed in the hash blob as an already computed hash, so callers pass a digest,
        // not raw data. sm2Sign passes the device digest. algId sets the blob's algorithm.
        Struct_HashBLOB structHashBLOB = new Struct_HashBLOB(algId);
        structHashBLOB.hash = pbData;
        BaseResult<Struct_ECCSIGNATUREBLOB_V2, IBaseStatus> eCCSignData = SKFCryptHandler.eCCSignDataV2(ukey, p_hcont, structHashBLOB);
        if (!eCCSignData.getResult()) {
            return BaseResult.error(eCCSignData.getStatus());
        }
        Struct_ECCSIGNATUREBLOB_V2 data = eCCSignData.getData();
        // Converts the signature structure into the byte form that parseSignData reads back in
        // eCCVerify.
        byte[] sign = SKFConversionUtils.getSignData(data);
        return BaseResult.okData(sign);
    }

    @Override
    public BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign) {
        // Both the Java key and the signature bytes are turned back into native structures.
        // Verification then runs on the device handle, so an open container is not needed.
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        Struct_ECCSIGNATUREBLOB_V2 pbr_sign2 = SKFConversionUtils.parseSignData(sign);
        return SKFCryptHandler.eccVerifyV2(ukey, p_hdev, pPubKey, pbData, pbr_sign2);
    }

    @Override
    public BaseResult<Struct_SessionKey, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey, long algId) {
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        // The session key is created in the open container and wrapped under the given public key.
        // The handler's result is rewrapped, so a failure carries only its status.
        BaseResult<Struct_SessionKey, IBaseStatus> eCCExportSessionKey = SKFCryptHandler.eCCExportSessionKey(ukey, p_hcont, algId, pPubKey);
        if (!eCCExportSessionKey.getResult()) {
            return BaseResult.error(eCCExportSessionKey.getStatus());
        }
        return BaseResult.okData(eCCExportSessionKey.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata) {
        // Encrypts with an external public key through the device handle. The cipher structure
        // comes back flattened to bytes.
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        BaseResult<Struct_ECCCIPHERBLOB, IBaseStatus> extECCEncrypt = SKFCryptHandler.extECCEncrypt(ukey, p_hdev, pPubKey, indata);
        if (!extECCEncrypt.getResult()) {
            return BaseResult.error(extECCEncrypt.getStatus());
        }
        Struct_ECCCIPHERBLOB data = extECCEncrypt.getData();
        byte[] wrappedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(data);
        return BaseResult.okData(wrappedKey);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata) {
        Struct_ECCPUBLICKEYBLOB pPubKey = null;
        try {
            // This overload accepts any PublicKey. A conversion IOException is rethrown unchecked
            // instead of being returned as a status.
            pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        BaseResult<Struct_ECCCIPHERBLOB, IBaseStatus> extECCEncrypt = SKFCryptHandler.extECCEncrypt(ukey, p_hdev, pPubKey, indata);
        if (!extECCEncrypt.getResult()) {
            return BaseResult.error(extECCEncrypt.getStatus());
        }
        Struct_ECCCIPHERBLOB data = extECCEncrypt.getData();
        byte[] wrappedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(data);
        return BaseResult.okData(wrappedKey);
    }

    @Override
    public BaseResult extECCDecrypt() {
        return null;
    }

    @Override
    public BaseResult extECCSign() {
        return null;
    }

    @Override
    public BaseResult extECCVerify() {
        return null;
    }

    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulAlgId, String pid) {
        // getBytes uses the platform default charset, so the same pid can give different bytes on
        // differently configured systems.
        Struct_DATABLOB pidData = new Struct_DATABLOB(pid.getBytes());
        return SKFCryptHandler.generateAgreementDataWithECC(ukey, p_hcont, ulAlgId, pidData);
    }

    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String rspPid, String clientPid) {
        Struct_DATABLOB rspPidBlob = new Struct_DATABLOB(rspPid.getBytes());
        Struct_DATABLOB clientPidBlob = new Struct_DATABLOB(clientPid.getBytes());
        // Both party identifiers are turned into blobs in the same way. The agreement runs in the
        // open container.
        return SKFCryptHandler.generateAgreementDataAndKeyWithECC(ukey, p_hcont, ulAlgId, publicBlob, tempECCPubKeyBlob,
                rspPidBlob, clientPidBlob);
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String rspPid) {
        Struct_DATABLOB rspPidBlob = new Struct_DATABLOB(rspPid.getBytes());
        // The caller's agreement handle is used instead of an instance handle. The result is a new
        // key handle that closeHandle can release.
        return SKFCryptHandler.generateKeyWithECC(ukey, phAgreementHandle, responsePublicBlob, rspTempECCPubKeyBlob, rspPidBlob);
    }

    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag) {
        // Exports the blob from the open container, then converts it to a Java ECPublicKey.
        BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> exportPublicKey = SKFCryptHandler.exportPublicKey(ukey, p_hcont, signFlag);
        if (!exportPublicKey.getResult()) {
            return BaseResult.error(exportPublicKey.getStatus());
        }
        Struct_ECCPUBLICKEYBLOB data = exportPublicKey.getData();
        try {
            // A blob that cannot be converted is logged and reported as PARAM_ERROR instead of
            // throwing.
            return BaseResult.okData(SKFConversionUtils.getPublicKey(data));
        } catch (Exception e) {
            log.error("getPublicKey error, {}", data, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] wrappedData) {
        // Returns a new session key handle from the container. The cipher and MAC methods below
        // take it, and closeHandle releases it.
        return SKFCryptHandler.importSessionKey(ukey, p_hcont, isECC, algId, wrappedData);
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> setSymmKey(byte[] key, int algId) {
        // The symmetric key is bound to the device handle, not the container.
        return SKFCryptHandler.setSymmKey(ukey, p_hdev, key, algId);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(PointerByReference sessionKeyPointer, byte[] contentBytes, Struct_BLOCKCIPHERPARAM.ByValue struct_blockcipherparam) {
        // Uses only the session key handle passed in. The block cipher parameters go by value to
        // the native call.
        BaseResult<byte[], IBaseStatus> encrypt = SKFCryptHandler.encrypt(ukey, sessionKeyPointer, contentBytes, struct_blockcipherparam);
        if (!encrypt.getResult()) {
            return BaseResult.error(encrypt.getStatus());
        }
        return BaseResult.okData(encrypt.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(PointerByReference sessionKeyPointer, byte[] cipherData, Struct_BLOCKCIPHERPARAM.ByValue struct_blockcipherparam) {
        BaseResult<byte[], IBaseStatus> decrypt = SKFCryptHandler.decrypt(ukey, sessionKeyPointer, cipherData, struct_blockcipherparam);
        if (!decrypt.getResult()) {
            return BaseResult.error(decrypt.getStatus());
        }
        return BaseResult.okData(decrypt.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata, ECPublicKey pubkey) {
        Struct_ECCPUBLICKEYBLOB pPubKey = null;
        // With no public key, an empty blob is passed, so the device hashes without the key and
        // userid input.
        if (pubkey == null) {
            pPubKey = new Struct_ECCPUBLICKEYBLOB();
        } else {
            pPubKey = SKFConversionUtils.getPublicBlob(pubkey);
        }
        BaseResult<byte[], IBaseStatus> digest = SKFCryptHandler.digest(ukey, p_hdev, userid, algId, indata, pPubKey);
        if (!digest.getResult()) {
            return BaseResult.error(digest.getStatus());
        }
        return BaseResult.okData(digest.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(PointerByReference sessionK, byte[] indata, Struct_BLOCKCIPHERPARAM structBlockcipherparam) {
        // Computes the MAC with the given session key and cipher parameters. A failure returns
        // only its status.
        BaseResult<byte[], IBaseStatus> cMac = SKFCryptHandler.macByKeyV3(ukey, sessionK, indata, structBlockcipherparam);
        if (!cMac.getResult()) {
            return BaseResult.error(cMac.getStatus());
        }
        return BaseResult.okData(cMac.getData());

    }

    @Override
    public BaseResult closeHandle(PointerByReference pointerByReference) {
        // The native handle is closed. The caller's reference is cleared only on success, so a
        // failed close leaves it usable for a retry.
        Pointer pointer = pointerByReference.getValue();
        BaseResult baseResult = BaseSKFHandler.closeHandle(ukey, pointer);
        if (baseResult.getResult()) {
            pointerByReference.setValue(null);
            return baseResult;
        }
        return baseResult;
    }

    @Override
    public BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName) {
        // Connects and opens the application. A failure at either step returns that step's result.
        BaseResult connectResult = connectDev(inputDeviceName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        // Only the application named "JITAPPLICATION_SM2" goes on to open a container. Any other
        // application returns after opening, with no container.
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        // A null container name selects the first container listed; a given name must match
        // exactly.
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(),
                SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    @Override
    public BaseResult changeApp(String inputAppName) {
        // Closes the container and the application, clearing the application's secure state before
        // closing, but keeps the device connected. Results of these closes are not checked.
        if (p_hcont != null) {
            closeContainer();
        }
        if (p_happ != null) {
            BaseSKFHandler.clearSecureState(ukey, p_happ);
            closeApplication();
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        // Always selects the first container listed in the new application.
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(),
                SKFStatus.SAR_CONTAINER_NOT_FOUND, null);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    public BaseResult openDefault_old(String inputDeviceName, String inputAppName, String inputContainerName) {
        // Resolves every level by enumeration. For example, with null device and application names
        // it connects to the first device listed and opens its first application.
        BaseResult<String, IBaseStatus> initName = getInitName(enumDev(),
                SKFStatus.USBKEY_NOT_EXIST, inputDeviceName);
        if (!initName.getResult()) {
            return initName;
        }

        BaseResult connectResult = connectDev(initName.getData());
        if (!connectResult.getResult()) {
            return connectResult;
        }
        initName = getInitName(enumApplication(),
                SKFStatus.SAR_APPLICATION_NOT_EXISTS, inputAppName);
        if (!initName.getResult()) {
            return initName;
        }
        BaseResult openAppResult = openApplication(initName.getData());
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        initName = getInitName(enumContainer(),
                SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    @Override
    public BaseResult closeDefault() {
        // Closes in reverse order of opening and skips any level already closed. It returns
        // success even if a close failed.
        if (p_hcont != null) {
            closeContainer();
        }
        if (p_happ != null) {
            BaseSKFHandler.clearSecureState(ukey, p_happ);
            closeApplication();
        }
        if (p_hdev != null) {
            disConnectDev();
        }
        return BaseResult.ok();
    }

    /**
     * 通过 pubkey 参数传入公钥
     *
     * @param indata 原始输入数据
     * @param pubkey 公钥
     * @return 签名
     */
    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey) {
        // The device digest is computed with SM3 from the public key, USER_ID and the raw data.
        // That digest is then signed in the open container by eCCSignData.
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(pubkey);
        BaseResult<byte[], IBaseStatus> digestResult = SKFCryptHandler.digest(ukey, p_hdev, USER_ID, SGDTag.SGD_SM3,
                indata, pPubKey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        log.debug("pbr_pbHashData: " + HexStringUtils.toHexString(digestData));
        return eCCSignData(SGDTag.SGD_SM3, digestData);
    }

    /**
     * 通过 pubkey 参数传入公钥
     *
     * @param indata   原始输入数据
     * @param sign     签名
     * @param pubkey   publicKey
     * @param alg_hash 算法类型
     * @return 成功与否
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pubkey, long alg_hash) {
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(pubkey);
        // The hash algorithm comes from the caller, but USER_ID is fixed. Signing and verifying
        // match only if the data, key and algorithm match.
        BaseResult<byte[], IBaseStatus> digestResult = SKFCryptHandler.digest(ukey, p_hdev, USER_ID,
                alg_hash, indata, pPubKey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        log.debug("pbr_pbHashData: " + HexStringUtils.toHexString(digestData));
        // Parsed from the byte form that eCCSignData returns, then checked against the digest on
        // the device handle.
        Struct_ECCSIGNATUREBLOB_V2 pbr_sign2 = SKFConversionUtils.parseSignData(sign);
        return SKFCryptHandler.eccVerifyV2(ukey, p_hdev, pPubKey, digestData, pbr_sign2);
    }

    /**
     * Picks a name from an enumeration result. An enumeration failure is passed through, and an
     * empty list gives errStatus. A null inputName takes the first entry, otherwise the name must
     * be present. Example: list [A, B] gives A for null, B for "B", and errStatus for "C".
     */
    private BaseResult<String, IBaseStatus> getInitName(BaseResult<List<String>, IBaseStatus> enumsResult, SKFStatus errStatus, String inputName) {
        if (!enumsResult.getResult()) {
            return BaseResult.error(enumsResult.getStatus());
        }
        List<String> data = enumsResult.getData();
        if (data.size() == 0) {
            return BaseResult.error(errStatus);
        }
        if (inputName == null) {
            return BaseResult.okData(data.get(0));
        }
        final Optional<String> devNameOp = data.stream().filter(inputName::equals).findFirst();
        if (!devNameOp.isPresent()) {
            return BaseResult.error(errStatus);
        }
        return BaseResult.okData(devNameOp.get());
    }
}
