/*
 * Writes a new encrypted file to the device as three files: the encrypted data, a file-info record
 * and a signature. It can also refresh the device's MAC file when the HA file system's MacCache
 * asks for a flush. The plain name is first checked against the storage cache, and an existing
 * file is refused. The writes run under a lock, and any failed write or exception triggers a
 * rollback that deletes or restores all three files. The handler then reports FILE_WRITE_ERROR, or
 * the MAC write's own status if that write was the one that failed.
 */
package org.welravio.pipe.impl;

import java.util.concurrent.locks.ReentrantLock;

import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.hafs.MacCache;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFileHandler implements NodeHandler {
    private final Logger logger = LoggerFactory.getLogger(CreateFileHandler.class);
    CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    private final IStorageService storageService = IStorageServiceImpl.getInstance();
    /**
     * The handler is a singleton, so this one lock serialises every write made through it in this
     * JVM, including the MAC flush, across all devices.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        DeviceWrap fileDevice = node.getFileDevice();

        // 文件没有 ,已存在 error 不可写
        FileNodeV2 fileNodeV2 = node.getNode();

        // 传入rootpath 加密的 path 需要进行 组合处理
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();

        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();


        // The check uses the plain path and name, while the writes below use the encrypted path
        // and name carried by the same node, so the node must already hold both forms.
        BaseResult<Boolean, IBaseStatus> checkExist = storageService.checkExistByCache(fileDevice, rootPath, plainPath, plainName);
        Boolean existResult = checkExist.getData();
        if (existResult) {
            return BaseResult.error(SDKStatusImp.FILE_HAVE_EXIST);
        }

        // 都这个地方 - 合并 encryptedPath 使用 加密的文件路径区分


        String encryptedAllPath = rootPath + fileNodeV2.getEncryptedPath();
        // The data file goes under rootPath joined directly to the node's encrypted path. The info
        // file uses fileInfoPath exactly as given. The sign file sits under the sign root taken
        // from fileDirPath.
        String encryptedName = fileNodeV2.getEncryptedName();
        byte[] encryptedData = fileNodeV2.getEncryptedData();
        String fileInfoPath = fileNodeV2.getFileInfoPath();
        String fileInfoName = fileNodeV2.getFileInfoName();
        byte[] fileInfoData = fileNodeV2.getFileInfoData();

        String rootSignPath = fileDirPath.getSignFilePath();
        String signFileName = fileNodeV2.getSignFileName();
        byte[] signFileData = fileNodeV2.getSignFileData();

        // 保存旧的
        byte[] oldFileData = new byte[0];
        byte[] oldFileInfo = new byte[0];
        byte[] oldSignData = new byte[0];

        // The old contents captured here are what rollback writes back when existResult is set.
        // Otherwise they stay empty arrays and are used only in the rollback log output.
        if (existResult) {
            oldFileData = storageService.fileExistAndRead(fileDevice, encryptedAllPath, encryptedName).getData();
            oldFileInfo = storageService.fileExistAndRead(fileDevice, fileInfoPath, fileInfoName).getData();
            oldSignData = storageService.fileExistAndRead(fileDevice, rootSignPath, signFileName).getData();
        }
        boolean success = false;
        lock.lock();
        try {
            if (existResult) {
                BaseResult updateFile = storageService.updateFile(fileDevice, encryptedAllPath, encryptedName, encryptedData);
                BaseResult updateFile1 = storageService.updateFile(fileDevice, fileInfoPath, fileInfoName, fileInfoData);
                BaseResult updateFile2 = storageService.updateFile(fileDevice, rootSignPath, signFileName, signFileData);
                success = updateFile.getResult() && updateFile1.getResult() && updateFile2.getResult();
            } else {
                BaseResult writeFile = storageService.writeFile(fileDevice, encryptedAllPath, encryptedName, encryptedData);
                BaseResult writeFile1 = storageService.writeFile(fileDevice, fileInfoPath, fileInfoName, fileInfoData);


                BaseResult writeFile2 = storageService.writeFile(fileDevice, rootSignPath, signFileName, signFileData);

                // 设置标志位
                MacCache macCache = fileDevice.getHaFileSystemManage().getMacCache();
                boolean macBoolean = Boolean.TRUE;
                if (macCache != null && macCache.isNeedFlush()) {
                    // 写申请 mac
                    byte[] encryptMac = macCache.getEncryptMac();
                    boolean exist = macCache.isExist();
                    // The MAC file sits at the device root path "\\". The cache's own exist flag
                    // decides whether writeAndBackup updates the file or creates it.
                    BaseResult macResult = writeAndBackup(exist, fileDevice, "\\", UKeyFileEnum.HAFS_UKEY_MAC_MATCH.getFileName(), encryptMac);
                    if (!macResult.getResult()) {
                        // The three files already written are undone before returning; the finally
                        // block still releases the lock.
                        rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
                        return BaseResult.error(macResult.getStatus());
                    }
                    macBoolean = macResult.getResult();
                }

                // Success needs all three writes and the MAC step. The writes are not
                // short-circuited, so a later file is still written after an earlier one fails,
                // and the rollback below removes them together.
                success = writeFile.getResult() && writeFile1.getResult() && writeFile2.getResult() && macBoolean;
            }


            // Failure rolls back, and the method then returns FILE_WRITE_ERROR.
            if (!success) {
                rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
            }

        } catch (Exception e) {
            // An exception thrown by a storage call lands here. Success is still false, so after
            // rollback the method returns FILE_WRITE_ERROR instead of propagating the exception.
            rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
            logger.error("write exception: ", e);
        } finally {
            lock.unlock();
        }
        if (success) return BaseResult.okData(node);
        return BaseResult.error(SDKStatusImp.FILE_WRITE_ERROR);
    }

    /**
     * Restores the three files as a group. When existResult is set, it writes back the captured
     * old bytes. Otherwise it deletes all three, whether or not each one was actually written. The
     * deletes' results are ignored, and the old contents are logged in Base64 before anything is
     * changed.
     */
    private void rollback(boolean existResult, DeviceWrap fileDevice, String encryptedAllPath, String encryptedName, byte[] oldFileData, String fileInfoPath, String fileInfoName, byte[] oldFileInfo, String rootSignPath, String signFileName, byte[] oldSignData) {
        logger.error("write file rollback:");
        logger.error("path:{}, name:{}, \noldData: {}", encryptedAllPath, encryptedName, cryptUtilManagement.toBase64String(oldFileData));
        logger.error("path:{}, name:{}, \noldData: {}", fileInfoPath, fileInfoName, cryptUtilManagement.toBase64String(oldFileInfo));
        logger.error("path:{}, name:{}, \noldData: {}", rootSignPath, signFileName, cryptUtilManagement.toBase64String(oldSignData));
        if (existResult) {
            storageService.updateFile(fileDevice, encryptedAllPath, encryptedName, oldFileData);
            storageService.updateFile(fileDevice, fileInfoPath, fileInfoName, oldFileInfo);
            storageService.updateFile(fileDevice, rootSignPath, signFileName, oldSignData);
        } else {
            storageService.deleteFile(fileDevice, encryptedAllPath, encryptedName);
            storageService.deleteFile(fileDevice, fileInfoPath, fileInfoName);
            storageService.deleteFile(fileDevice, rootSignPath, signFileName);
        }
    }

    private CreateFileHandler() {

    }

    private static class InnerInstance {
        private final static NodeHandler instance = new CreateFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }

    /**
     * Writes one file with a single-file rollback. When existResult is true, it reads the current
     * content first and updates the file if there is any, or writes it fresh if there is none.
     * When existResult is false, it writes straight away. A result that reports failure triggers
     * rollbackWrite. The result starts as PARAM_ERROR, so an exception thrown before any write
     * completes returns that status.
     */
    private BaseResult writeAndBackup(Boolean existResult, DeviceWrap fileDevice, String path, String name, byte[] data) {
        // Stays null until the old content is read, so an exception before that restores nothing.
        byte[] oldData = existResult ? null : new byte[0];
        BaseResult result = BaseResult.error(BaseStatusImp.PARAM_ERROR);
        try {
            try {
                if (existResult) {
                    oldData = storageService.fileExistAndRead(fileDevice, path, name).getData();
                    if (oldData != null) {
                        // 写 Mac 到户keytore
                        result = storageService.updateFile(fileDevice, path, name, data);
                    } else {
                        result = storageService.writeFile(fileDevice, path, name, data);
                    }
                } else {
                    // 写 Mac 到户keytore
                    result = storageService.writeFile(fileDevice, path, name, data);
                }
                if (!result.getResult()) {
                    logger.error("writeAndBackup end: result{}", result.getStatus());
                    rollbackWrite(existResult, fileDevice, path, name, oldData);
                }
                return result;
            } catch (Exception e) {
                // oldData is still null if the exception came from the read itself, and in that
                // case nothing is rolled back.
                if (oldData != null) rollbackWrite(existResult, fileDevice, path, name, oldData);
                return result;
            }
        } catch (Throwable e) {
            // The outer catch also covers any Throwable from the inner rollback or return, so the
            // method never throws to its caller.
            return result;
        }
    }

    /**
     * Mirrors rollback for a single file: it restores the old bytes when existResult is true, or
     * deletes the file otherwise. The outcome is only logged, not returned.
     */
    private void rollbackWrite(Boolean existResult, DeviceWrap fileDevice, String path, String name, byte[] oldData) {
        logger.error("write file rollback:");
        logger.error("path:{}, name:{}, \noldData: {}", path, name, cryptUtilManagement.toBase64String(oldData));
        if (existResult) {
            storageService.updateFile(fileDevice, path, name, oldData);
        } else {
            storageService.deleteFile(fileDevice, path, name);
        }
    }

}
