/*
 * Deletes the three files stored for one entry (the encrypted data file, its info file and its
 * signature file) from the node's file device, and puts them back if the deletion does not fully
 * succeed. The handler first reads all three files and keeps their bytes, then deletes them under
 * a lock. If any deletion of a file that had been read fails, or if an exception is thrown,
 * rollback writes the saved bytes back. On success the same PipeData is returned so the pipeline
 * can go on; otherwise the caller gets FILE_WRITE_ERROR.
 */
package org.welravio.pipe.impl;

import java.util.concurrent.locks.ReentrantLock;

import org.welravio.base.CryptUtilManagement;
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

public class DeleteFileHandler implements NodeHandler {

    IStorageService storageService = IStorageServiceImpl.getInstance();

    CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();


    private final Logger logger = LoggerFactory.getLogger(DeleteFileHandler.class);
    /**
     * There is only one instance, returned by getInstance, so this lock makes delete-and-rollback
     * sequences from different threads run one at a time. The reads before it are not covered by
     * the lock.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        DeviceWrap fileDevice = node.getFileDevice();
        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();
        String encryptedPathStr = fileNodeV2.getEncryptedPath();
        // Only the data file's path is relative to the root directory and joined to it here. The
        // info and sign paths from the node are used exactly as given.
        String encryptedAllPath = rootPath + encryptedPathStr;

        String encryptedName = fileNodeV2.getEncryptedName();
        String fileInfoPath = fileNodeV2.getFileInfoPath();
        String fileInfoName = fileNodeV2.getFileInfoName();
        String signFilePath = fileNodeV2.getSignFilePath();
        String signFileName = fileNodeV2.getSignFileName();

        // These snapshots are the only copy rollback can restore from, so they must be taken
        // before any deletion starts.
        byte[] oldFileData = storageService.fileExistAndRead(fileDevice, encryptedAllPath, encryptedName).getData();
        byte[] oldFileInfo = storageService.fileExistAndRead(fileDevice, fileInfoPath, fileInfoName).getData();
        byte[] oldSignData = storageService.fileExistAndRead(fileDevice, signFilePath, signFileName).getData();

        boolean success = false;
        lock.lock();
        try {
            // All three deletions are attempted before any result is checked, so a failure on the
            // first file does not stop the other two from being removed.
            BaseResult deleteFile = storageService.deleteFile(fileDevice, encryptedAllPath, encryptedName);
            BaseResult deleteFileInfo = storageService.deleteFile(fileDevice, fileInfoPath, fileInfoName);
            BaseResult deleteSign = storageService.deleteFile(fileDevice, signFilePath, signFileName);
            // A file that could not be read above was not there to delete, so its failed deletion
            // does not count.
            success = (deleteFile.getResult() || oldFileData == null) && (deleteFileInfo.getResult() || oldFileInfo == null)
                    && (deleteSign.getResult() || oldSignData == null);
            // Rollback writes back all three files, including ones whose deletion succeeded, so
            // the entry goes back to its state before the call.
            if (!success)
                this.rollback(fileDevice,  encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo,
                    signFilePath, signFileName, oldSignData);
        } catch (Exception e) {
            // Any exception thrown during the three deletions writes all three files back from the
            // bytes read earlier, then logs the error; the caller receives FILE_WRITE_ERROR.
            this.rollback(fileDevice,  encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo,
                    signFilePath, signFileName, oldSignData);
            logger.error("write exception: {}", e);
        } finally {
            lock.unlock();
        }
        // The result is ok only when all three files are gone.
        if (success) return BaseResult.okData(node);
        return BaseResult.error(SDKStatusImp.FILE_WRITE_ERROR);
    }

    /**
     * Logs each saved file as Base64 together with its path and name before writing it back. The
     * data can then still be recovered from the log if a write-back fails. The files are restored
     * in the same order they were deleted.
     */
    private void rollback(DeviceWrap fileDevice, String encryptedAllPath,
                          String encryptedName, byte[] oldFileData,
                          String fileInfoPath, String fileInfoName,
                          byte[] oldFileInfo, String rootSignPath,
                          String signFileName, byte[] oldSignData) {
        logger.error("delete file rollback:");
        logger.error("path:{}, name:{}, \noldData: {}", encryptedAllPath, encryptedName, cryptUtilManagement.toBase64String(oldFileData));
        logger.error("path:{}, name:{}, \noldData: {}", fileInfoPath, fileInfoName, cryptUtilManagement.toBase64String(oldFileInfo));
        logger.error("path:{}, name:{}, \noldData: {}", rootSignPath, signFileName, cryptUtilManagement.toBase64String(oldSignData));
        storageService.writeFile(fileDevice, encryptedAllPath, encryptedName, oldFileData);
        storageService.writeFile(fileDevice, fileInfoPath, fileInfoName, oldFileInfo);
        storageService.writeFile(fileDevice, rootSignPath, signFileName, oldSignData);
    }

    private DeleteFileHandler() {
    }
    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation creates exactly one handler.
     */
    private static class InnerInstance {
        private static NodeHandler instance = new DeleteFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
