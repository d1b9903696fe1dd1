/*
 * Prepares a pipe node for a file operation. It resolves the file device and the active device
 * from the inserted-device set, logs into the file device when it differs from the active one,
 * checks the caller's right to the file type, and prepares the active device's keys and cryptor
 * when they are still missing. It then fills the node with both devices, the crypto bean for the
 * file type and the directory path. Last, it makes sure the file device's HAFSCache for that root
 * still matches the encrypted paths present on the device. When it does not, the cache is rebuilt
 * from the device's node map and the decrypted MAC-match file. The device wraps, the cache map and
 * the MAC cache are shared objects that are changed in place.
 */
package org.welravio.pipe.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.constant.UKeyPermission;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.control.IControlService;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.MacCache;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipeInitHandler implements NodeHandler {

    private final Logger log = LoggerFactory.getLogger(PipeInitHandler.class);

    /**
     * The service references come from their own getInstance calls and are held for the life of
     * the single handler instance.
     */
    private final IStorageService storageService = IStorageServiceImpl.getInstance();

    private final IControlService controlService = IControlServiceImpl.getInstance();

    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        String deviceName = node.getDeviceName();
        UKeyPermission permission = node.getPermission();
        String fileType = node.getFileType();

        // The device map and the active device name both come from this one wrap, so the file
        // device and the active device are resolved against the same device set.
        UKeyWrap uKeyWrap = controlService.getuKeyWrap();


        // 0.1 prepare file device and active device info
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap fileDevice = deviceMap.get(deviceName);
        DeviceWrap activeDevice = deviceMap.get(uKeyWrap.getActiveDevice());

        // 0.2 check the device name login
        if (!uKeyWrap.getActiveDevice().equals(deviceName)) {
            BaseResult loginHA = storageService.loginHA(fileDevice, UKeyAppEnum.HAFS_PIN.getValue());
            if (!loginHA.getResult()) {
                return BaseResult.error(loginHA.getStatus());
            }
        }

        // 0.3 check role
        if (fileDevice.getRole() < 0) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_INITIALIZED);
        }


        // 0.4 serial numbers
        String activeSerialNumber = activeDevice.getSerialNumber();
        String fileSerialNumber = fileDevice.getSerialNumber();

        // 1. check permission
        BaseResult<UKeyFileDirPath, IBaseStatus> rightResult = storageService.checkHaveRight(activeSerialNumber, fileSerialNumber, fileType, permission);
        if (!rightResult.getResult()) {
            return BaseResult.error(rightResult.getStatus());
        }

        UKeyFileDirPath fileDirPath = rightResult.getData();


        // 2. prepare active device
        CryptedHandleBean cryptedHandleBean = activeDevice.getCryptedHandleBean();
        // Keys and the cryptor are prepared while the active device has no P7 info, or while a red
        // key's review key has none; after that, later calls reuse them.
        if(cryptedHandleBean.getuKeyP7Info() == null ||
                (activeDevice.getRole() == UKeyStatEnum.KEY_RED_INITED.getType() && activeDevice.getReviewcryptedHandleBean().getuKeyP7Info() == null))
                {
            // prepare active device key
            BaseResult<DeviceWrap, IBaseStatus> prepareResult = controlService.prepareDeviceKey(fileDevice, activeDevice);
            // Key preparation uses both devices. If it fails, the handler returns before the
            // cryptor is prepared.
            if (!prepareResult.getResult()) {
                return BaseResult.error(prepareResult.getStatus());
            }
            // prepare cryptor
            cryptoService.prepareCryptor(activeDevice);
        }

        // 3. build pipe inbound，构造管道信息对象
        buildPipeInbound(node, uKeyWrap, fileDirPath, fileType);

        // 4. check cache
        // 4.1 get the cache node case
        CryptedHandleBean activeCryptedBean = node.getActiveCryptedBean();

        // 4.2 get the hafs path
        String rootFilePath = fileDirPath.getFilePath();
        // The cache map lives on the file device's manager, keyed by root path. It is the same map
        // that PathMatchHandler reads.
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        Map<String, HAFSCache> cacheMap = haFileSystemManage.getCacheMap();
        // This is null on the first use of a root. In that case the fast path is skipped and the
        // cache is built below.
        HAFSCache hafsCache = cacheMap.get(rootFilePath);

        // 4.3 get all node
        Map<String, HAFSNode> nodeMap = haFileSystemManage.getFileNodeMap();
        // The node map's keys are full encrypted paths on the device, and they are compared
        // against the cache below.
        Set<String> allPathSet = nodeMap.keySet();

        // 4.4 get encrypted path，获取加密后的路径，就是加密后的文件名存在表中
        String reportDirFileName = UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName();
        String reviewDirFileName = UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName();
        Set<String> encryptedPathSet = new HashSet<>();

        // Only entries under the type's directory are kept, since the match needs the directory
        // name followed by a backslash. If the report directory name is R, then R\x is kept, while
        // R itself and other directories are dropped. Any other file type returns FILE_MK_NO_INIT
        // before the cache is touched.
        if (UKeyFileEnum.HAFS_UKEY_REPORT_TYPE.getFileName().equals(fileType)) {
            encryptedPathSet = allPathSet.stream().filter(path -> path.startsWith(reportDirFileName + "\\")).collect(Collectors.toSet());
        } else if (UKeyFileEnum.HAFS_UKEY_REVIEW_TYPE.getFileName().equals(fileType)) {
            encryptedPathSet = allPathSet.stream().filter(path -> path.startsWith(reviewDirFileName + "\\")).collect(Collectors.toSet());
        } else {
            return BaseResult.error(SDKStatusImp.FILE_MK_NO_INIT);
        }


        // The cache is reused only when the set of its match-map values equals the device's
        // encrypted path set. For example, cached values {A,B} and device paths {A,B} are reused,
        // but a new path C on the device forces a rebuild. Order and repeated values do not count.
        if (hafsCache != null) {
            Map<String, String> cryptedMatchMap = hafsCache.getCryptedMatchMap();
            if (cryptedMatchMap != null) {
                // first check encryptedPathSet is equal cryptedMatchMap value,做一次校验，缓存和底层数据是否一致
                Collection<String> values = cryptedMatchMap.values();
                Set<String> cryptedMatchSet = new HashSet<>(values);
                if (cryptedMatchSet.equals(encryptedPathSet)) {
                    // rebuild pipe inbound
                    buildPipeInbound(node, uKeyWrap, fileDirPath, fileType);
                    return BaseResult.okData(node);
                }
            }
        }
        // 5. read file and write cache
        // 5.1 read mac file and create mac cache
        // 先尝试读mk_match，缓存不存在则创建一个新的cache
        BaseResult<byte[], IBaseStatus> macEncryptResult = storageService.fileExistAndRead(fileDevice, "\\", UKeyFileEnum.HAFS_UKEY_MAC_MATCH.getFileName());
        byte[] macEncrypted = macEncryptResult.getData();

        MacCache macCache = haFileSystemManage.getMacCache();
        // One MacCache is kept per file-system manager and reused. Its encrypted bytes are
        // replaced on every rebuild, even with null.
        if (macCache == null) {
            macCache = new MacCache();
            //创建cache保存
            haFileSystemManage.setMacCache(macCache);
        }
        macCache.setEncryptMac(macEncrypted);


        // 5.2 decrypt mac
        CryptedHandleBean reportCrypted = activeDevice.getCryptedHandleBean();

        byte[] macData;

        // Only when the file exists is the cache marked as existing, decrypted with the active
        // device's main crypto bean whatever the file type, and loaded. A load IOException is
        // rethrown unchecked.
        if (macEncrypted != null) {
            macCache.setExist(Boolean.TRUE);
            // 如果读取到mk_match不为空进行解密
            BaseResult<byte[], IBaseStatus> decrypt = cryptoService.decrypt(macEncrypted, reportCrypted);
            if (!decrypt.getResult()) {
                return BaseResult.error(decrypt.getStatus());
            }
            macData = decrypt.getData();
            try {
                macCache.loadFromBytes(macData);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
        // 5.3 save hash node to cache
        BaseResult<HAFSCache, IBaseStatus> decryptResult = cryptoService.decryptedMap(encryptedPathSet, activeCryptedBean, macCache);
        // The new cache is built from the filtered encrypted paths, using the node's crypto bean
        // for this file type and the MAC cache. A failure returns without replacing the old entry.
        if (!decryptResult.getResult()) {
            return BaseResult.error(decryptResult.getStatus());
        }

        HAFSCache data = decryptResult.getData();

        // This replaces any earlier cache for the root, so later path matches for this root use
        // the rebuilt maps.
        cacheMap.put(rootFilePath, data);

        return BaseResult.okData(node);
    }

    /**
     * 构造管道对象
     * @param pipeData 管道数据
     * @param uKeyWrap 插入设备集合
     * @param fileDirPath 路径
     * @param fileType 文件类型
     */
    private void buildPipeInbound(PipeData pipeData, UKeyWrap uKeyWrap, UKeyFileDirPath fileDirPath, String fileType) {
        // Devices are resolved again from the wrap by name, so the node holds the same wraps that
        // handle used.
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        String deviceName = pipeData.getDeviceName();
        DeviceWrap fileDevice = deviceMap.get(deviceName);
        DeviceWrap activeDevice = deviceMap.get(uKeyWrap.getActiveDevice());
        pipeData.setFileDevice(fileDevice);
        pipeData.setActiveDevice(activeDevice);

        // The report type uses the active device's main bean and the review type uses its review
        // bean. Any other type leaves the node's bean as it was.
        if (UKeyFileEnum.HAFS_UKEY_REPORT_TYPE.getFileName().equals(fileType)) {
            pipeData.setActiveCryptedBean(activeDevice.getCryptedHandleBean());
        } else if (UKeyFileEnum.HAFS_UKEY_REVIEW_TYPE.getFileName().equals(fileType)) {
            pipeData.setActiveCryptedBean(activeDevice.getReviewcryptedHandleBean());
        }

        FileNodeV2 fileNodeV2 = pipeData.getNode();
        // The directory path is stored on the node's file node, where PathMatchHandler and the
        // read handlers take the root path from.
        fileNodeV2.setFileDirPath(fileDirPath);

        pipeData.setNode(fileNodeV2);
    }

    private PipeInitHandler() {
    }


    private static class InnerInstance {
        private final static NodeHandler instance = new PipeInitHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
