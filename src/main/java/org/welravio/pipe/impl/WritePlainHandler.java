/*
 * Stores a node's plain data in the review directory on the file device. The file name comes from
 * the crypto service, built from the plain path and name with the active device's crypt handle.
 * That name is read first: a not-found status leads to a new write, a successful read to an update
 * in place, and any other failure stops the pipeline with the read's status. On success the node
 * passes on unchanged.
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

public class WritePlainHandler implements NodeHandler {
    private final Logger logger = LoggerFactory.getLogger(WritePlainHandler.class);


    private IStorageService storageService = IStorageServiceImpl.getInstance();
    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        logger.debug("WritePlainHandler.handle start");
        DeviceWrap fileDevice = node.getFileDevice();
        DeviceWrap activeDevice = node.getActiveDevice();
        // The name is derived with the active device's crypt handle, but every storage call below
        // goes to fileDevice.
        CryptedHandleBean cryptedHandleBean = activeDevice.getCryptedHandleBean();


        FileNodeV2 fileNodeV2 = node.getNode();
        String rootPath = UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();
        byte[] plainData = fileNodeV2.getPlainData();
        // The derived name is taken from getData alone; rootPath is the fixed review directory
        // name from the file enum.
        BaseResult<String, IBaseStatus> fileSignPathResult = cryptoService.getFileSignPath(rootPath, plainPath, plainName, cryptedHandleBean);

        String fileName = fileSignPathResult.getData();
        // Reading the whole file serves as the existence check; the content read is not used.
        BaseResult<byte[], IBaseStatus> fileExistResult = storageService.fileExistAndRead(fileDevice, rootPath, fileName);
        // The status is compared by identity with the not-found constant, so only that exact
        // status object takes the write branch.
        if(fileExistResult.getStatus() == HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR) {
            // A failed writeFile or updateFile stops the pipeline with its status.
            BaseResult writeResult = storageService.writeFile(fileDevice, rootPath, fileName, plainData);
            if(!writeResult.getResult()) return BaseResult.error(writeResult.getStatus());
            return BaseResult.okData(node);
        } else {
            if(fileExistResult.getResult()) {
                BaseResult updateResult = storageService.updateFile(fileDevice, rootPath, fileName, plainData);
                if(!updateResult.getResult()) return BaseResult.error(updateResult.getStatus());
                return BaseResult.okData(node);
            } else {
                // Any read failure other than not found is passed back as it is, and nothing is
                // written.
                return BaseResult.error(fileExistResult.getStatus());
            }
        }
    }

    /**
     * Built on the first getInstance call through the holder class, and only once.
     */
    private static class InnerInstance {
        private static NodeHandler instance = new WritePlainHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
