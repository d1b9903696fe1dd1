/*
 * Loads only the metadata of a node's file. It confirms through the file device's cache that the
 * plain path and name exist, then reads the writer-info record and the sign-file data into the
 * node, and the encrypted content is never read. It works from plain names, so it does not need
 * the encrypted path and name to be filled first. A missing file or a failed info read returns
 * FILE_NOT_FOUND.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyFileWriterInfoV3;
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

public class ReadFileInfoOnlyHandler implements NodeHandler {

    Logger log = LoggerFactory.getLogger(ReadFileInfoOnlyHandler.class);

    IStorageService storageService = IStorageServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        log.debug("ReadFileInfoOnlyHandler handle start");
        DeviceWrap fileDevice = node.getFileDevice();

        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        // The root path is passed to the existence check, while the info and sign files are read
        // from the paths already stored on the node.
        String rootPath = fileDirPath.getFilePath();

        // 1. 校验文件的存在
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();
        String fileInfoPath = fileNodeV2.getFileInfoPath();
        String fileInfoName = fileNodeV2.getFileInfoName();

        // 文件是否存在
        BaseResult<Boolean, IBaseStatus> checkExist = storageService.checkExistByCache(fileDevice, rootPath, plainPath, plainName);

        // Only the Boolean data of the check is used, and a false value stops the handler before
        // any file is read.
        Boolean existResult = checkExist.getData();
        if (!existResult) {
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }

        // 2. 读取文件信息
        BaseResult<byte[], IBaseStatus> readFileInfo = storageService.fileExistAndRead(fileDevice, fileInfoPath, fileInfoName);
        // Any failure to read the info file is reported as FILE_NOT_FOUND, whatever its own status
        // was.
        if (!readFileInfo.getResult()) {
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }

        byte[] fileInfoData = readFileInfo.getData();
        // As in the full read, both the parsed record and the raw bytes are kept on the node.
        UKeyFileWriterInfoV3 deserialize = UKeyFileWriterInfoV3.deserialize(fileInfoData);
        fileNodeV2.setuKeyFileWriterInfo(deserialize); // 文件数据描述
        fileNodeV2.setFileInfoData(fileInfoData);

        // 3. read sign file
        String signFilePath = fileNodeV2.getSignFilePath();
        String signFileName = fileNodeV2.getSignFileName();
        BaseResult<byte[], IBaseStatus> signFileResult = storageService.fileExistAndRead(fileDevice, signFilePath, signFileName);
        // The sign data is stored as returned, and the read's status is not examined.
        byte[] signData = signFileResult.getData();
        fileNodeV2.setSignFileData(signData);

        // 4. return pipe data
        return BaseResult.okData(node);
    }

    private ReadFileInfoOnlyHandler() {
    }

    private static class InnerInstance {
        private static final NodeHandler instance = new ReadFileInfoOnlyHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
