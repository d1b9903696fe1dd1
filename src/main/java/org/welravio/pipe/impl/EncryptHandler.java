/*
 * Fills in the encrypted form of one file node and refreshes the device's encrypted MAC cache.
 * Using the active crypted bean, it gets an encrypted path and an encrypted file name from the
 * storage service, then encrypts the plain data. The node's encrypted path, name and data are set
 * only after all three succeed, so an early failure leaves the node unchanged. If the file
 * device's MAC cache is flagged for flushing, its serialised properties are encrypted and stored
 * back on the cache. Each failure returns its own status at once.
 */
package org.welravio.pipe.impl;

import java.io.IOException;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.MacCache;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(EncryptHandler.class);

    private IStorageService storageService = IStorageServiceImpl.getInstance();

    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        log.debug("EncryptHandler handle start");

        // 获取每个节点的文件系统, 源设备
        DeviceWrap activeDevice = node.getActiveDevice();
        DeviceWrap fileDevice = node.getFileDevice();

        FileNodeV2 fileNodeV2 = node.getNode();

        CryptedHandleBean activeCryptedHandleBean = node.getActiveCryptedBean();

        // 规划根目录路径
        String rootPath = fileNodeV2.getFileDirPath().getFilePath();

        // 原始信息
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();
        byte[] data = fileNodeV2.getPlainData();

        // 获取目录与文件明文加密后的根据辅助密钥生成加密名称
        // 生成加密路径
        BaseResult<String, IBaseStatus> genEncryptPathResult = this.storageService.getEncryptPath(activeCryptedHandleBean, fileDevice, rootPath, plainPath, Boolean.TRUE);
        if (!genEncryptPathResult.getResult())
            return BaseResult.error(genEncryptPathResult.getStatus());
        String encryptPathNameStr = genEncryptPathResult.getData();

        // 生成加密文件名
        BaseResult<String, IBaseStatus> genEncryptFileNameResult = this.storageService.getEncryptFileName(activeCryptedHandleBean, fileDevice, rootPath, plainName, Boolean.TRUE);
        if (!genEncryptFileNameResult.getResult())
            return BaseResult.error(genEncryptFileNameResult.getStatus());
        String encryptFileNameStr = genEncryptFileNameResult.getData();

        // The content is encrypted with encryptData, while the MAC properties below use encrypt.
        BaseResult<byte[], IBaseStatus> encryptData = cryptoService.encryptData(data, activeCryptedHandleBean);
        if (!encryptData.getResult())
            return BaseResult.error(encryptData.getStatus());
        byte[] encryptDataBytes = encryptData.getData();

        // 设置加密信息到节点中
        fileNodeV2.setEncryptedData(encryptDataBytes);
        fileNodeV2.setEncryptedPath(encryptPathNameStr);
        fileNodeV2.setEncryptedName(encryptFileNameStr);

        // 加密 mac 缓存
        // 获取上报路径 mac
        CryptedHandleBean reportCrypted = activeDevice.getCryptedHandleBean();
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        MacCache macCache = haFileSystemManage.getMacCache();
        // 仅在需要刷新时加密
        if (macCache.isNeedFlush()) {
            byte[] properties = null;
            try {
                properties = macCache.toBytes();
            } catch (IOException e) {
                log.error("haFileSystemManage.getMacCache() error {},", macCache.getProperties(), e);
                // A failure to serialise the cache is reported as a parameter error, not as a
                // crypto or storage error.
                return BaseResult.error(BaseStatusImp.PARAM_ERROR);
            }
            BaseResult<byte[], IBaseStatus> encryptedProperties = cryptoService.encrypt(properties, reportCrypted);
            if (!encryptedProperties.getResult())
                return BaseResult.error(encryptedProperties.getStatus());
            byte[] encryptedPropertiesData = encryptedProperties.getData();
            // Only the encrypted bytes are kept on the cache; this handler does not write them
            // anywhere.
            macCache.setEncryptMac(encryptedPropertiesData);
        }

        return BaseResult.okData(node);
    }

    private EncryptHandler() {
    }

    private static class InnerInstance {
        private static NodeHandler instance = new EncryptHandler();
    }

    public static NodeHandler getInstance() {
        return EncryptHandler.InnerInstance.instance;
    }
}
