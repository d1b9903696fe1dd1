/*
 * Decrypts a node's encrypted bytes with the active crypto bean and stores the plaintext back on
 * the same node for later stages. A failure in the crypto service becomes an error result carrying
 * that service's status. The handler is a lazily created singleton.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptedHandler implements NodeHandler {

    private final Logger logger = LoggerFactory.getLogger(DecryptedHandler.class);

    ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        CryptedHandleBean cryptedHandleBean = node.getActiveCryptedBean();
        FileNodeV2 fileNodeV2 = node.getNode();
        byte[] encryptedData = fileNodeV2.getEncryptedData();
        BaseResult<byte[], IBaseStatus> decryptResult = cryptoService.decryptData(encryptedData, cryptedHandleBean);
        if (!decryptResult.getResult()) {
            return BaseResult.error(decryptResult.getStatus());
        } else {
            byte[] decrypted = decryptResult.getData();
            // The plaintext is written into the node that is passed on, so stages after this one
            // read it from getPlainData.
            fileNodeV2.setPlainData(decrypted);
            return BaseResult.okData(node);
        }
    }

    private DecryptedHandler() {

    }

    private static class InnerInstance {
        private final static NodeHandler instance = new DecryptedHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
