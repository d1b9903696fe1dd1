/*
 * Pipeline step for the info file that returns its node unchanged as success and does not touch
 * storage. It also holds a single-file write helper that rolls back on failure, and it is built
 * lazily as a singleton through a holder class.
 */
package org.welravio.pipe.impl;

import java.util.concurrent.locks.ReentrantLock;

import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteInfoHandler implements NodeHandler{

    private final Logger logger = LoggerFactory.getLogger(WriteInfoHandler.class);

    CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();
    /**
     * Set once in the constructor and used by writeAndBackup and rollbackWrite.
     */
    private final IStorageService storageService;
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        // The result is always success carrying the same node.
        return V2_sync(node);
    }

    // Passes the node on unchanged.
    private BaseResult<PipeData, IBaseStatus> V2_sync(PipeData node) {
        node.getFileDevice();
        node.getNode();

        return BaseResult.okData(node);
    }
    private BaseResult writeAndBackup(Boolean existResult, DeviceWrap fileDevice, String path, String name, byte[] data) {
        // oldData starts as an empty array, not null, so if an exception comes before the read,
        // rollbackWrite still runs; it updates an existing file with that empty content or deletes
        // a new one.
        byte[] oldData = new byte[0];
        BaseResult result = BaseResult.error(BaseStatusImp.PARAM_ERROR);
        try {
            if(existResult) {
                // A null read means the file is absent, so it is written new instead of updated.
                oldData = storageService.fileExistAndRead(fileDevice, path, name).getData();
                if(oldData != null) {

                    result = storageService.updateFile(fileDevice, path, name, data);
                } else {
                    result = storageService.writeFile(fileDevice, path, name, data);
                }
            } else {
                result = storageService.writeFile(fileDevice, path, name, data);
            }

            if(!result.getResult()) {
                rollbackWrite(existResult, fileDevice, path, name, oldData);
            }
        } catch (Exception e) {
            rollbackWrite(existResult, fileDevice, path, name, oldData);
        }finally {
            // Returning from finally drops any exception from the try or the catch; the caller
            // gets PARAM_ERROR if no storage call returned.
            return result;
        }
    }
    /**
     * Logs the old content as Base64, then updates the file back to it when existResult is true,
     * or deletes it when false.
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
    private WriteInfoHandler() {
        this.storageService = IStorageServiceImpl.getInstance();
    }

    private static class InnerInstance {
        /**
         * Built on the first getInstance call through the holder class, and only once.
         */
        private static final NodeHandler instance = new WriteInfoHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
