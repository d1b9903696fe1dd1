/*
 * Removes a file's entry from the review directory, if there is one. The crypto service works out
 * the stored file name from the plain path, the plain name and the active crypted bean. The
 * storage service then checks that the file exists and deletes it. A missing file counts as
 * success, and the unchanged node is passed on.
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

public class DeletePlainHandler implements NodeHandler {

    private final Logger logger = LoggerFactory.getLogger(DeletePlainHandler.class);

    private IStorageService storageService = IStorageServiceImpl.getInstance();
    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();


    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        logger.debug("DeletePlainHandler handle start");
        DeviceWrap fileDevice = node.getFileDevice();
        CryptedHandleBean cryptedHandleBean = node.getActiveCryptedBean();
        FileNodeV2 fileNodeV2 = node.getNode();
        // The directory is the fixed review directory from the enum, not the node's own file
        // directory path.
        String rootPath = UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        // 检查审核目录是否存在该文件
        BaseResult<String, IBaseStatus> fileSignPathResult = cryptoService.getFileSignPath(rootPath, plainPath, plainName, cryptedHandleBean);
        String fileName = fileSignPathResult.getData();

        BaseResult<byte[], IBaseStatus> fileExistResult = storageService.fileExistAndRead(fileDevice, rootPath, fileName);
        // "Not found" is told apart from other read failures by comparing the status by identity.
        // It returns success because there is nothing left to delete.
        if (fileExistResult.getStatus() == HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR) {
            // 文件不存在, 无需删除
            return BaseResult.okData(node);
        }
        // The file exists and was read. A failed delete passes on the storage status; a successful
        // one continues the pipeline.
        if (fileExistResult.getResult()) {
            BaseResult deleteResult = storageService.deleteFile(fileDevice, rootPath, fileName);
            if (!deleteResult.getResult()) return BaseResult.error(deleteResult.getStatus());
            return BaseResult.okData(node);
        }
        // Any other read failure, other than not found, is reported with its own status.
        return BaseResult.error(fileExistResult.getStatus());
    }

    private static class InnerInstance {
        private static NodeHandler instance = new DeletePlainHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
