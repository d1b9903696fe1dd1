/*
 * Creates the encrypted form of a node's plain directory path on the device by asking the storage
 * service for the encrypted path with the active crypto bean. Its effect comes from that service
 * call. The node is passed on unchanged on success, and the service's status is returned as an
 * error on failure.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDirHandler implements NodeHandler {

    private final Logger logger = LoggerFactory.getLogger(CreateDirHandler.class);

    private IStorageService storageService = IStorageServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        logger.debug("CreateDirHandler handle start");

        DeviceWrap fileDevice = node.getFileDevice();

        FileNodeV2 fileNodeV2 = node.getNode();
        CryptedHandleBean activeCryptedHandleBean = node.getActiveCryptedBean();

        // 传入rootpath 加密的 path 需要进行 组合处理
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();

        // The root path and the plain path go in separately so the service can combine them with
        // the encrypted path segments. Only the result flag is checked; the returned path string
        // is not stored on the node.
        BaseResult<String, IBaseStatus> genEncryptPathResult = storageService.getEncryptPath(activeCryptedHandleBean,
                fileDevice, rootPath, plainPath, Boolean.TRUE);

        if (!genEncryptPathResult.getResult()) {
            return BaseResult.error(genEncryptPathResult.getStatus());
        }
        return BaseResult.okData(node);
    }


    private CreateDirHandler() {

    }

    private static class InnerInstance {
        private static NodeHandler instance = new CreateDirHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
