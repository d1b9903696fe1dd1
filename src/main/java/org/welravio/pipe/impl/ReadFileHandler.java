/*
 * Loads a node's stored file from the file device into the node. It reads the encrypted content,
 * the writer-info record in raw and deserialized form, and the sign-file data. It needs an earlier
 * step to have set the file device, the directory path and the encrypted path and name, as the
 * plain-to-encrypted path match does. Reading the content or the info file fails as
 * FILE_NOT_FOUND. The sign file is stored with whatever data its read returns.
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

public class ReadFileHandler implements NodeHandler {

    Logger log = LoggerFactory.getLogger(ReadFileHandler.class);

    IStorageService storageService = IStorageServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        log.debug("ReadFileHandler handle start");
        DeviceWrap fileDevice = node.getFileDevice();

        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        // The root path prefixes only the encrypted content path. The info and sign files are read
        // from the paths stored on the node as they are.
        String rootPath = fileDirPath.getFilePath();


        String encryptedName = fileNodeV2.getEncryptedName();
        String encryptedPath = fileNodeV2.getEncryptedPath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        String signFilePath = fileNodeV2.getSignFilePath();
        String signFileName = fileNodeV2.getSignFileName();

        String fileInfoPath = fileNodeV2.getFileInfoPath();
        String fileInfoName = fileNodeV2.getFileInfoName();

        // 1.1 read file
        String encryptedAllPath = rootPath + encryptedPath;
        // The full directory is the root path followed by the encrypted path. For example, root \R
        // and path \x\y give \R\x\y, and an empty encrypted path reads directly from the root. Any
        // read failure is reported as FILE_NOT_FOUND, whatever its own status was.
        BaseResult<byte[], IBaseStatus> readFile = storageService.fileExistAndRead(fileDevice, encryptedAllPath, encryptedName);
        if(!readFile.getResult()){
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }
        byte[] fileData = readFile.getData();
        fileNodeV2.setEncryptedData(fileData);

        // 2.1 read file info
        BaseResult<byte[], IBaseStatus> readFileInfo = storageService.fileExistAndRead(fileDevice, fileInfoPath, fileInfoName);
        if(!readFileInfo.getResult()){
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }
        byte[] fileInfoData = readFileInfo.getData();
        // Both the parsed record and the raw bytes are kept on the node, so later steps can use
        // either form.
        UKeyFileWriterInfoV3 deserialize = UKeyFileWriterInfoV3.deserialize(fileInfoData);
        fileNodeV2.setuKeyFileWriterInfo(deserialize); // 文件数据描述
        fileNodeV2.setFileInfoData(fileInfoData);

        // 2.2 read sign file
        BaseResult<byte[], IBaseStatus> signFileResult = storageService.fileExistAndRead(fileDevice, signFilePath, signFileName);
        // Only the data is taken, and the sign read's status does not stop the handler.
        byte[] signData = signFileResult.getData();
        fileNodeV2.setSignFileData(signData);

        // 3. return pipe data
        return BaseResult.okData(node);
    }

    private ReadFileHandler() {
    }

    private static class InnerInstance {
        private static NodeHandler instance = new ReadFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
