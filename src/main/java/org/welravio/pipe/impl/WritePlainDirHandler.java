package org.welravio.pipe.impl;

import java.util.UUID;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.InputDirPipeData;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.welravio.storage.queue.PersistentTaskHandler;
import org.welravio.storage.queue.SaveTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a host directory into the review directory on the device and queues a save task for it.
 */
public class WritePlainDirHandler implements NodeHandler {
    private final Logger logger = LoggerFactory.getLogger(WritePlainDirHandler.class);


    private IStorageService storageService = IStorageServiceImpl.getInstance();
    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        DeviceWrap fileDevice = node.getFileDevice();
        node.getActiveDevice();


        FileNodeV2 fileNodeV2 = node.getNode();
        String rootPath = UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName();

        // Cast throws ClassCastException unless the pipeline passed an InputDirPipeData.
        InputDirPipeData inputDirPipeData = (InputDirPipeData) node;
        String sourcePath = inputDirPipeData.getSourcePath();

        // last path segment after a backslash or slash, with a leading backslash
        int lastSlashIndex = Math.max(sourcePath.lastIndexOf("\\"), sourcePath.lastIndexOf("/"));
        // With no separator, lastIndexOf gives -1 and the whole path is the segment; e.g.
        // "C:\\a\\docs", "C:/a/docs" and "docs" all give "\\docs".
        String lastPath = "\\" + sourcePath.substring(lastSlashIndex + 1);
        String createPath = rootPath + lastPath;

        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        BaseResult dir = haFileSystemManage.createDir(createPath);
        if(!dir.getResult()) {
            return BaseResult.error(dir.getStatus());
        }

        // A failed copy removes the directory made above before returning.
        BaseResult copyHostDirResult = haFileSystemManage.copyHostDirToHA(sourcePath, createPath);

        if(!copyHostDirResult.getResult()){
            haFileSystemManage.deleteDir(createPath);
            return BaseResult.error(copyHostDirResult.getStatus());
        }
        String serialNumber = fileDevice.getSerialNumber();
        // A random task id, so repeated saves of the same path queue separate tasks.
        String taskId = UUID.randomUUID().toString();
        SaveTask saveTask = new SaveTask(taskId, serialNumber, fileNodeV2.getPlainPath(), node.getFileType(), createPath);

        // Queued by device serial number; the task records the plain path, file type and device
        // directory.
        PersistentTaskHandler.addQueue(serialNumber, saveTask);
        return BaseResult.okData(node);
    }

    private static class InnerInstance {
        private static NodeHandler instance = new WritePlainDirHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
