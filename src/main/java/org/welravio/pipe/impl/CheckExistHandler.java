/*
 * Answers whether a plain-named directory or file already exists on the device, using the storage
 * service's cached lookups. The outcome is reported through the status of an ok result that
 * carries the node unchanged, rather than through a data flag. Only a failed lookup becomes an
 * error result. The handler is a stateless lazily created singleton that holds the storage
 * service.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckExistHandler implements NodeHandler {

    private final Logger logger = LoggerFactory.getLogger(CheckExistHandler.class);
    private IStorageService storageService = IStorageServiceImpl.getInstance();


    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        DeviceWrap fileDevice = node.getFileDevice();

        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String fileType = node.getFileType();
        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        // A null or empty plainName means the node names a directory, so only rootPath plus
        // plainPath is checked. For example, plainPath "docs" with plainName "a.txt" checks a
        // file, and the same path with an empty name checks the directory.
        Boolean checkExistIsDir = plainName == null || plainName.isEmpty();
        BaseResult<Boolean, IBaseStatus> checkExist;
        if (checkExistIsDir) {
            // 如果此处没有 plain 那么就是 dir
            checkExist = storageService.checkDirExistByCache(fileDevice, rootPath, plainPath);
        } else {
            checkExist = storageService.checkExistByCache(fileDevice, rootPath, plainPath, plainName);
        }

        // A lookup that fails passes its own status on as an error, which stops the pipeline
        // before any existence status is set.
        if (!checkExist.getResult()) {
            return BaseResult.error(checkExist.getStatus());
        }

        Boolean existData = checkExist.getData();
        BaseResult<PipeData, IBaseStatus> nodeResult = BaseResult.okData(node);

        // The four branches cover every combination of exists and isDir, so callers must read the
        // status, not the result flag, to tell "found" from "not found".
        if (existData && checkExistIsDir) {
            nodeResult.setStatus(SDKStatusImp.FILE_DIR_HAVE_EXIST);
        } else if (existData && !checkExistIsDir) {
            nodeResult.setStatus(SDKStatusImp.FILE_HAVE_EXIST);
        } else if (!existData && checkExistIsDir) {
            nodeResult.setStatus(SDKStatusImp.FILE_DIR_NOT_FOUND);
        } else {
            nodeResult.setStatus(SDKStatusImp.FILE_NOT_FOUND);
        }
        return nodeResult;
    }


    private CheckExistHandler() {

    }

    private static class InnerInstance {
        /**
         * Holder idiom: the instance is built when getInstance first touches InnerInstance, and
         * JVM class initialisation makes that creation happen once.
         */
        private static NodeHandler instance = new CheckExistHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
