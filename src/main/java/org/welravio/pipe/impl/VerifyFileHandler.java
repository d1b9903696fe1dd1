/*
 * Checks a signed file in two passes that match what SignFileHandler produced. It parses the
 * node's P7, validates the certificate chain it carries and takes the first certificate as signer,
 * then verifies the writer info's signature over the plain data alone. Next it rebuilds the info
 * bytes followed by the plain data and verifies the P7's own signature over them. Both checks must
 * pass for the node to be returned.
 */
package org.welravio.pipe.impl;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;

import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证签名内容
 * 包括写信息文件在内的二次校验
 */
public class VerifyFileHandler implements NodeHandler {

    private final ICryptoService cryptoService;

    private final Logger logger = LoggerFactory.getLogger(VerifyFileHandler.class);

    private VerifyFileHandler() {
        this.cryptoService = ICryptoServiceImpl.getInstance();
    }

    private static class InnerInstance {
        private static final NodeHandler instance = new VerifyFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        logger.debug("VerifyFileHandler.handle start");

        node.getActiveDevice();

        CryptedHandleBean cryptedHandleBean = node.getActiveCryptedBean();
        FileNodeV2 fileNodeV2 = node.getNode();

        byte[] plainData = fileNodeV2.getPlainData();
        UKeyFileWriterInfoV3 uKeyFileWriterInfoV3 = fileNodeV2.getuKeyFileWriterInfo();
        byte[] signFileData = uKeyFileWriterInfoV3.getSign();
        byte[] p7 = fileNodeV2.getSignFileData();

        BaseResult<PKCS7ParsedSignData, IBaseStatus> parseP7Result = cryptoService.parseSignedDataP7(p7);
        if (!parseP7Result.getResult()) {
            return BaseResult.error(parseP7Result.getStatus());
        }

        List<X509Certificate> certs = parseP7Result.getData().getCerts();

        BaseResult<Boolean, IBaseStatus> verifyChainResult = cryptoService.checkCertChainValidate(certs);
        if (!verifyChainResult.getResult()) {
            // A chain failure is reported with a fixed status instead of the service's own status.
            return BaseResult.error(SDKStatusImp.CERTIFICATE_CHAIN_VERIFICATION_FAILED);
        }

        // The first certificate in the P7 is taken as the signer; an empty list throws
        // IndexOutOfBoundsException.
        X509Certificate signCert = certs.get(0);

        BaseResult<Boolean, IBaseStatus> verifyResult = cryptoService.sm2Verify(cryptedHandleBean, plainData, signFileData,
                (ECPublicKey) signCert.getPublicKey());
        if (!verifyResult.getResult()) {
            return BaseResult.error(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED);
        }

        byte[] fileInfoBytes = fileNodeV2.getFileInfoData();
        // Same layout as the signer, info bytes first and plain data after, so changing the order
        // on either side makes every second check fail.
        byte[] result = new byte[fileInfoBytes.length + plainData.length];
        System.arraycopy(fileInfoBytes, 0, result, 0, fileInfoBytes.length);
        System.arraycopy(plainData, 0, result, fileInfoBytes.length, plainData.length);

        byte[] signFileAllData = parseP7Result.getData().getSign();

        // The second pass reuses verifyResult and checks the signature stored in the P7 over the
        // combined bytes.
        verifyResult = cryptoService.sm2Verify(cryptedHandleBean, result, signFileAllData,
                (ECPublicKey) signCert.getPublicKey());
        if (!verifyResult.getResult()) {
            return BaseResult.error(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED);
        }
        return BaseResult.okData(node);
    }
}
