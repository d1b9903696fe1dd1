/*
 * Deletes a directory tree. It first flattens the node tree into its leaf files, deletes each one
 * through its own PIPE_DELETE pipeline run, and then removes the directory itself through the
 * device's HA file system manager. The first failing file delete stops the walk and returns that
 * status, and files deleted before it are not restored. The directory removal's status decides the
 * final result.
 */
package org.welravio.pipe.impl;

import java.util.ArrayList;
import java.util.List;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKeyPermission;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.NodePipeline;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDirHandler implements NodeHandler {

    private final Logger logger = LoggerFactory.getLogger(DeleteDirHandler.class);
    private IStorageService storageService = IStorageServiceImpl.getInstance();
    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();


    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        DeviceWrap fileDevice = node.getFileDevice();
        String fileType = node.getFileType();
        String serialNumber = fileDevice.getSerialNumber();

        FileNodeV2 fileNodeV2 = node.getNode();

        // 先将所有 file node 返回, 逐个删除
        List<FileNodeV2> fileNodeList = getAllFileNode(fileNodeV2);
        // For an empty directory the list is empty and the code goes straight to removing the
        // directory.
        for (FileNodeV2 deleteNode : fileNodeList) {
            BaseResult<PipeData, IBaseStatus> deletedResult = deleteNode(serialNumber, fileType, deleteNode);
            if (!deletedResult.getResult()) {
                return BaseResult.error(deletedResult.getStatus());
            }
        }

        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        String encryptedPath = fileNodeV2.getEncryptedPath();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String filePath = fileDirPath.getFilePath();

        // The encrypted path is appended only when it names a subdirectory. When it is null, empty
        // or the root "\\", filePath alone is removed, which is the whole root under fileDirPath.
        if (encryptedPath != null && !encryptedPath.isEmpty() && !"\\".equals(encryptedPath)) {
            filePath = filePath + encryptedPath;
        }
        BaseResult deleteDir = haFileSystemManage.deleteDir(filePath);

        if (deleteDir.getResult()) {
            return BaseResult.okData(node);
        }
        return BaseResult.error(deleteDir.getStatus());
    }

    /**
     * Walks the tree depth first. Directory nodes add only what their children yield, so the list
     * holds files only, in child order. For example, dir{a, sub{b}} gives [a, b].
     */
    private List<FileNodeV2> getAllFileNode(FileNodeV2 fileNodeV2) {
        ArrayList<FileNodeV2> fileNodeV2s = new ArrayList<>();
        if (fileNodeV2 == null) {
            return fileNodeV2s;
        }

        if (fileNodeV2.isDirectory()) {
            List<FileNodeV2> childNodes = fileNodeV2.getChildNodes();
            childNodes.forEach(fileNode -> {
                List<FileNodeV2> allFileNode = getAllFileNode(fileNode);
                fileNodeV2s.addAll(allFileNode);
            });
        } else {
            fileNodeV2s.add(fileNodeV2);
        }

        return fileNodeV2s;

    }


    private BaseResult<PipeData, IBaseStatus> deleteNode(String serialNumber, String fileType, FileNodeV2 deleteNode) {
        UKeyFileDirPath fileDirPath = deleteNode.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String plainPath = deleteNode.getPlainPath();
        String plainName = deleteNode.getPlainName();

        // Each file gets a fresh PipeData whose node carries only the plain path and name, and the
        // device is given by serial number instead of a DeviceWrap. This leaves the delete
        // pipeline to resolve the rest. WRITE permission is requested for every file.
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(plainPath);
        fileNodeV2.setPlainName(plainName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(serialNumber);
        pipeData.setFileType(fileType);
        pipeData.setPermission(UKeyPermission.WRITE);

        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_DELETE);
        return nodePipeline.execute(pipeData);
    }

    private static class InnerInstance {
        private static NodeHandler instance = new DeleteDirHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
