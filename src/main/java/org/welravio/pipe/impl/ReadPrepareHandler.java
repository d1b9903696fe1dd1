/*
 * Prepares a node for reading: it confirms through the storage cache that the plain path and name
 * exist under the file-dir root, then asks the crypto service for the derived sign file name. That
 * single name serves as both the sign file name and the file-info name, paired with the sign-file
 * directory and the file-info directory of the same UKeyFileDirPath. Nothing is read here; later
 * steps use the paths set on the node.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reading preprocessing processor
 */
public class ReadPrepareHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(ReadPrepareHandler.class);

    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    private IStorageService storageService = IStorageServiceImpl.getInstance();

    private ReadPrepareHandler() {
    }

    private static class InnerInstance {
        private static NodeHandler instance = new ReadPrepareHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }


    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        log.debug("ReadPrepareHandler handle start");
        CryptedHandleBean cryptedHandleBean = node.getActiveCryptedBean();
        FileNodeV2 fileNode = node.getNode();
        UKeyFileDirPath fileDirPath = fileNode.getFileDirPath();
        String filePath = fileDirPath.getFilePath();
        String signFilePath = fileDirPath.getSignFilePath();
        String fileInfoPath = fileDirPath.getFileInfoPath();
        String plainPath = fileNode.getPlainPath();
        String plainName = fileNode.getPlainName();

        BaseResult<Boolean, IBaseStatus> checkExist = storageService.checkExistByCache(
                node.getFileDevice(), filePath, plainPath, plainName);
        // A null Boolean from the cache check throws NullPointerException on unboxing in the test
        // below; only false leads to FILE_NOT_FOUND.
        Boolean existResult = checkExist.getData();
        if (!existResult) {
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }

        BaseResult<String, IBaseStatus> fileSignPathResult = cryptoService.getFileSignPath(
                filePath, plainPath, plainName, cryptedHandleBean
        );
        if (!fileSignPathResult.getResult()) {
            return BaseResult.error(fileSignPathResult.getStatus());
        }

        String signFileName = fileSignPathResult.getData();
        // The sign-cert path and the sign-file path are both set to the sign-file directory.
        fileNode.setSignCertPath(signFilePath);
        fileNode.setSignFileName(signFileName);
        fileNode.setSignFilePath(signFilePath);

        fileNode.setFileInfoPath(fileInfoPath);
        fileNode.setFileInfoName(signFileName);
        return BaseResult.okData(node);
    }
}
