/*
 * Reads the plain copy of a file from the fixed review directory and stores its bytes on the
 * pipe's node. The stored file name is derived by the crypto service from the node's plain path
 * and name and the active crypted bean, and the storage service checks for the file and reads it
 * in one call. A missing file counts as success without data, while other storage failures are
 * passed on with their status.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取明文文件（明文路径是待审核目录）
 */
public class ReadPlainHandler implements NodeHandler {

    private final Logger LOGGER = LoggerFactory.getLogger(ReadPlainHandler.class);

    private IStorageService storageService = IStorageServiceImpl.getInstance();
    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    private static class InnerInstance {
        private static NodeHandler instance = new ReadPlainHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        LOGGER.debug("ReadPlainHandler handle start");

        DeviceWrap fileDevice = node.getFileDevice();
        CryptedHandleBean cryptedHandleBean = node.getActiveCryptedBean();
        FileNodeV2 fileNodeV2 = node.getNode();
        // The root is always the review directory, not the node's own file-dir path.
        String rootPath = UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        BaseResult<String, IBaseStatus> fileSignPathResult = cryptoService.getFileSignPath(
                rootPath, plainPath, plainName, cryptedHandleBean
        );
        String fileName = fileSignPathResult.getData();

        BaseResult<byte[], IBaseStatus> fileExistResult = storageService.fileExistAndRead(fileDevice, rootPath, fileName);
        if (fileExistResult.getResult()) {
            fileNodeV2.setPlainData(fileExistResult.getData());
            return BaseResult.okData(node);
        }

        // 如果明文找不到的情况
        if (fileExistResult.getStatus() == HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR) {
            return BaseResult.ok();
        }

        return BaseResult.error(fileExistResult.getStatus());
    }

}
