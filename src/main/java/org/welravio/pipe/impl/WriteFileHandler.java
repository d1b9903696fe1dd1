/*
 * Stores one pipeline node's encrypted file, info file and sign file on the file device, and also
 * the MAC file when the device's MAC cache asks for a flush. handle goes through V2_sync. V2_sync
 * reads the old content of all three files first when the cache reports that the plain file
 * already exists, then writes the files one at a time and stops at the first failure. Each single
 * write goes through writeAndBackup, which restores or deletes its own file when it fails, while
 * rollback restores or deletes all three files together. The storage service comes from a shared
 * singleton, and the handler itself is a lazily built singleton.
 */
package org.welravio.pipe.impl;

import java.util.concurrent.CompletableFuture;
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

/**
 * Writes the encrypted file, its info file and its sign file to the device,
 * rolling back each write that fails.
 */
public class WriteFileHandler implements NodeHandler{

    private final Logger logger = LoggerFactory.getLogger(WriteFileHandler.class);

    /**
     * Used only to turn old file content into Base64 for the rollback logs.
     */
    CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();
    /**
     * Set once by the private constructor from the storage singleton; every read, write, update
     * and delete in this class goes through it.
     */
    private IStorageService storageService;
    /**
     * Taken only by handleOld, around its writes and rollback; V2_sync and V2 do not take it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        // The pipeline gets either the same node wrapped as success or the status of the first
        // write that failed.
        return V2_sync(node);
    }

    /**
     * Writes encrypted file, then info file, then sign file, then the MAC file if the cache asks
     * for it; stops at the first failure, puts back the files this call already wrote and returns
     * its status.
     */
    private BaseResult<PipeData, IBaseStatus> V2_sync(PipeData node) {
        logger.debug("WriteFileHandler handle start");
        DeviceWrap fileDevice = node.getFileDevice();
        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        // rootPath is put in front of the encrypted path below, while the info file path is used
        // as given and the sign file sits under the directory's own sign path.
        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        logger.debug("WriteFileHandler checkExistByCache start");
        // existResult is unboxed below; checkExistByCache gives TRUE or FALSE, never a null value.
        BaseResult<Boolean, IBaseStatus> checkExist = storageService.checkExistByCache(fileDevice, rootPath, plainPath, plainName);
        Boolean existResult = checkExist.getData();


        // The full directory is plain concatenation, e.g. root "\\data" and encrypted path "\\ab"
        // give "\\data\\ab", so the encrypted path must carry its own leading separator.
        String encryptedAllPath = rootPath + fileNodeV2.getEncryptedPath();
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
        // Old content is read only when the plain file exists; for a new file the empty arrays
        // stay, and rollback then deletes the files instead of writing them back.
        if(existResult) {
            // All three reads finish before any write, so rollback can still put back the content
            // from before this call after writeAndBackup has replaced a file.
            oldFileData = storageService.fileExistAndRead(fileDevice, encryptedAllPath, encryptedName).getData();
            oldFileInfo = storageService.fileExistAndRead(fileDevice, fileInfoPath, fileInfoName).getData();
            oldSignData = storageService.fileExistAndRead(fileDevice, rootSignPath, signFileName).getData();
        }
        logger.debug("WriteFileHandler writeAndBackup start");

        // Each write rolls back itself; if the info, sign or MAC write fails, rollback also puts
        // back the files written before it.
        BaseResult writeResult = writeAndBackup(existResult, fileDevice, encryptedAllPath, encryptedName, encryptedData);
        // A failed encrypted write returns at once without calling rollback, because
        // writeAndBackup has already restored or deleted that one file and nothing else has been
        // written yet.
        if(!writeResult.getResult()) return BaseResult.error(writeResult.getStatus());

        BaseResult infoResult = writeAndBackup(existResult, fileDevice, fileInfoPath, fileInfoName, fileInfoData);
        if(!infoResult.getResult()) {
            // rollback uses the single existResult flag for all three files: when the plain file
            // existed it updates each one back to the content saved above, otherwise it deletes
            // each path.
            rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
            return BaseResult.error(infoResult.getStatus());
        }

        BaseResult signResult = writeAndBackup(existResult, fileDevice, rootSignPath, signFileName, signFileData);
        if(!signResult.getResult()) {
            rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
            return BaseResult.error(signResult.getStatus());
        }

        // The MAC cache hangs off the device's HA file system manager; a null cache, or one that
        // needs no flush, skips this step and leaves macBoolean true.
        MacCache macCache = fileDevice.getHaFileSystemManage().getMacCache();
        boolean macBoolean = Boolean.TRUE;
        if(macCache != null && macCache.isNeedFlush()) {
            byte[] encryptMac = macCache.getEncryptMac();
            // The MAC file's own exist flag, not existResult, decides whether it is updated or
            // written for the first time.
            boolean exist = macCache.isExist();

            // The MAC file sits at the root path "\\" under a fixed name taken from the file enum.
            BaseResult macResult = writeAndBackup(exist, fileDevice, "\\", UKeyFileEnum.HAFS_UKEY_MAC_MATCH.getFileName(), encryptMac);
            if(!macResult.getResult()) {
                // writeAndBackup has already handled the MAC file itself, so this call puts back
                // only the three data files.
                rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
                return BaseResult.error(macResult.getStatus());
            }
            macBoolean = macResult.getResult();
        }

        // Every earlier failure has already returned, so on reaching this line each result checked
        // here is true and the node goes back as success.
        boolean success = writeResult.getResult() && infoResult.getResult() && signResult.getResult() && macBoolean;
        logger.debug("WriteFileHandler writeAndBackup end: result{}",success);
        if(success) return BaseResult.okData(node);
        return BaseResult.error(SDKStatusImp.FILE_WRITE_ERROR);
    }

    /**
     * Runs the three writeAndBackup calls in parallel through supplyAsync on the common
     * ForkJoinPool, with no saved old content and no rollback across files; each write still
     * restores only its own file.
     */
    private BaseResult<PipeData, IBaseStatus> V2(PipeData node) {
        DeviceWrap fileDevice = node.getFileDevice();
        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        BaseResult<Boolean, IBaseStatus> checkExist = storageService.checkExistByCache(fileDevice, rootPath, plainPath, plainName);
        Boolean existResult = checkExist.getData();

        String encryptedAllPath = rootPath + fileNodeV2.getEncryptedPath();
        String encryptedName = fileNodeV2.getEncryptedName();
        byte[] encryptedData = fileNodeV2.getEncryptedData();

        String fileInfoPath = fileNodeV2.getFileInfoPath();
        String fileInfoName = fileNodeV2.getFileInfoName();
        byte[] fileInfoData = fileNodeV2.getFileInfoData();

        String rootSignPath = fileDirPath.getSignFilePath();
        String signFileName = fileNodeV2.getSignFileName();
        byte[] signFileData = fileNodeV2.getSignFileData();

        CompletableFuture<BaseResult> writeFuture = CompletableFuture.supplyAsync(() -> {
            return writeAndBackup(existResult, fileDevice, encryptedAllPath, encryptedName, encryptedData);
        });

        CompletableFuture<BaseResult> writeInfo = CompletableFuture.supplyAsync(() -> {
            return writeAndBackup(existResult, fileDevice, fileInfoPath, fileInfoName, fileInfoData);
        });

        CompletableFuture<BaseResult> writeSign = CompletableFuture.supplyAsync(() -> {
            return writeAndBackup(existResult, fileDevice, rootSignPath, signFileName, signFileData);
        });

        // allOf waits until all three tasks end, so the joins below return at once; writeAndBackup
        // returns from its finally block, so each task yields a result and does not fail with an
        // exception.
        CompletableFuture.allOf(writeFuture, writeInfo, writeSign).join();

        BaseResult writeResult = writeFuture.join();
        BaseResult infoResult = writeInfo.join();
        BaseResult signResult = writeSign.join();
        // A single failure turns the whole call into FILE_WRITE_ERROR and drops the specific
        // status; files that were written successfully stay in place.
        boolean success = writeResult.getResult() && infoResult.getResult() && signResult.getResult();
        if(success) return BaseResult.okData(node);
        return BaseResult.error(SDKStatusImp.FILE_WRITE_ERROR);
    }
    // Writes or updates one file; on failure the previous content is restored.
    private BaseResult writeAndBackup(Boolean existResult, DeviceWrap fileDevice, String path, String name, byte[] data) {
        // Stays null until the old content is read, so an exception before that restores nothing.
        byte[] oldData = existResult ? null : new byte[0];
        // Starts as PARAM_ERROR, so if a storage call throws before it returns, this status is
        // what the caller gets.
        BaseResult result = BaseResult.error(BaseStatusImp.PARAM_ERROR);
        try {
            // When the plain file is reported to exist, this file is read again: content present
            // means update in place, and null means it is missing, so it is written new.
            if(existResult) {
                oldData = storageService.fileExistAndRead(fileDevice, path, name).getData();
                if(oldData != null) {

                    result = storageService.updateFile(fileDevice, path, name, data);
                } else {
                    result = storageService.writeFile(fileDevice, path, name, data);
                }
            } else {
                result = storageService.writeFile(fileDevice, path, name, data);
            }

            // On failure rollbackWrite updates the file back to oldData when existResult is true,
            // or deletes the path when it is false.
            if(!result.getResult()) {
                logger.error("writeAndBackup end: result{}",result.getStatus());
                rollbackWrite(existResult, fileDevice, path, name, oldData);
            }
        } catch (Exception e) {
            if(oldData != null) rollbackWrite(existResult, fileDevice, path, name, oldData);
        }finally {
            // Returning from finally drops any exception thrown in the try or the catch, including
            // one from rollbackWrite, so callers always get a BaseResult; a result already
            // returned by storage is kept.
            return result;
        }
    }
    /**
     * Logs the old content as Base64, then restores it: an update with oldData when existResult is
     * true, a delete when it is false; the storage results are ignored.
     */
    private void rollbackWrite(Boolean existResult, DeviceWrap fileDevice, String path, String name, byte[] oldData){
        logger.error("write file rollback:");
        logger.error("path:{}, name:{}, \noldData: {}", path, name, cryptUtilManagement.toBase64String(oldData));
        if(existResult) {
            storageService.updateFile(fileDevice, path, name, oldData);
        }else {
            storageService.deleteFile(fileDevice, path, name);
        }
    }
    /**
     * Writes or updates all three files under the lock without stopping early, so a failure on the
     * first file does not prevent the other two writes. Any failure or exception then rolls back
     * all three with the content read before the lock was taken.
     */
    public BaseResult<PipeData, IBaseStatus> handleOld(PipeData node) {
        DeviceWrap fileDevice = node.getFileDevice();
        FileNodeV2 fileNodeV2 = node.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String plainPath = fileNodeV2.getPlainPath();
        String plainName = fileNodeV2.getPlainName();

        BaseResult<Boolean, IBaseStatus> checkExist = storageService.checkExistByCache(fileDevice, rootPath, plainPath, plainName);
        Boolean existResult = checkExist.getData();


        String encryptedAllPath =rootPath + fileNodeV2.getEncryptedPath();
        String encryptedName = fileNodeV2.getEncryptedName();
        byte[] encryptedData = fileNodeV2.getEncryptedData();


        String fileInfoPath = fileNodeV2.getFileInfoPath();
        String fileInfoName = fileNodeV2.getFileInfoName();
        byte[] fileInfoData = fileNodeV2.getFileInfoData();

        String rootSignPath = fileDirPath.getSignFilePath();
        String signFileName = fileNodeV2.getSignFileName();
        byte[] signFileData = fileNodeV2.getSignFileData();

        byte[] oldFileData = new byte[0];
        byte[] oldFileInfo = new byte[0];
        byte[] oldSignData = new byte[0];
        if(existResult) {
            oldFileData = storageService.fileExistAndRead(fileDevice, encryptedAllPath, encryptedName).getData();
            oldFileInfo = storageService.fileExistAndRead(fileDevice, fileInfoPath, fileInfoName).getData();
            oldSignData = storageService.fileExistAndRead(fileDevice, rootSignPath, signFileName).getData();
        }
        // The lock covers the writes and the rollback but not the reads of old content above,
        // which happen before it is taken.
        lock.lock();
        boolean success = false;
        try {
            // Whether to update or write follows existResult alone, whereas writeAndBackup reads
            // each file again to decide.
            if(existResult) {
                BaseResult updateFile = storageService.updateFile(fileDevice, encryptedAllPath, encryptedName, encryptedData);
                BaseResult updateFile1 = storageService.updateFile(fileDevice, fileInfoPath, fileInfoName, fileInfoData);
                BaseResult updateFile2 = storageService.updateFile(fileDevice, rootSignPath, signFileName, signFileData);
                success = updateFile.getResult() && updateFile1.getResult() && updateFile2.getResult();
            } else {
                BaseResult writeFile = storageService.writeFile(fileDevice, encryptedAllPath, encryptedName, encryptedData);
                BaseResult writeFile1 = storageService.writeFile(fileDevice, fileInfoPath, fileInfoName, fileInfoData);
                BaseResult writeFile2 = storageService.writeFile(fileDevice, rootSignPath, signFileName, signFileData);
                success = writeFile.getResult() && writeFile1.getResult() && writeFile2.getResult();
            }
            if(!success) {
                rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
            }
        } catch (Exception e) {
           // An exception leaves success false, so after this rollback the call returns
           // FILE_WRITE_ERROR.
           rollback(existResult, fileDevice, encryptedAllPath, encryptedName, oldFileData, fileInfoPath, fileInfoName, oldFileInfo, rootSignPath, signFileName, oldSignData);
           logger.error("write exception: {}",e);
        } finally {
            // Unlocking in finally releases the lock even when the rollback itself throws.
            lock.unlock();
        }
        if(success) return BaseResult.okData(node);
        return BaseResult.error(SDKStatusImp.FILE_WRITE_ERROR);
    }

    /**
     * Restores the three files as one unit: when the plain file existed, each saved old content is
     * written back; when it did not, each path is deleted. The results of these storage calls are
     * ignored.
     */
    private void rollback(boolean existResult, DeviceWrap fileDevice, String encryptedAllPath, String encryptedName,
                          byte[] oldFileData, String fileInfoPath, String fileInfoName, byte[] oldFileInfo,
                          String rootSignPath, String signFileName, byte[] oldSignData) {
        logger.error("write file rollback:");
        // A null old value (the file could not be read) is logged as null and restores nothing.
        logger.error("path:{}, name:{}, \noldData: {}", encryptedAllPath, encryptedName, oldFileData == null ? null : cryptUtilManagement.toBase64String(oldFileData));
        logger.error("path:{}, name:{}, \noldData: {}", fileInfoPath, fileInfoName, oldFileInfo == null ? null : cryptUtilManagement.toBase64String(oldFileInfo));
        logger.error("path:{}, name:{}, \noldData: {}", rootSignPath, signFileName, oldSignData == null ? null : cryptUtilManagement.toBase64String(oldSignData));
        if(existResult) {
            storageService.updateFile(fileDevice, encryptedAllPath, encryptedName, oldFileData);
            storageService.updateFile(fileDevice, fileInfoPath, fileInfoName, oldFileInfo);
            storageService.updateFile(fileDevice, rootSignPath, signFileName, oldSignData);
        }else {
            storageService.deleteFile(fileDevice, encryptedAllPath, encryptedName);
            storageService.deleteFile(fileDevice, fileInfoPath, fileInfoName);
            storageService.deleteFile(fileDevice, rootSignPath, signFileName);
        }
    }

    /**
     * Private, so the only instance is the one built by the holder class below.
     */
    private WriteFileHandler() {
        this.storageService = IStorageServiceImpl.getInstance();
    }

    /**
     * Holder idiom: the JVM builds the instance when getInstance first touches InnerInstance, and
     * class initialization runs only once.
     */
    private static class InnerInstance {
        private static NodeHandler instance = new WriteFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
