/*
 * Signs a node's plain data with the active cryptor's signing certificate and packs the result as
 * a P7 signed-data blob. It signs the plain data first and stores that signature in the writer
 * info, serializes the writer info, then signs and hashes the serialized info followed by the
 * plain data. The P7 is built from the certificate, the digest, the info bytes and the second
 * signature, and the node receives both the info bytes and the P7. Each crypto failure returns
 * that call's status.
 */
package org.welravio.pipe.impl;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.serial.SerialUtils;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.skf.SGDTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名数据，并且返回签名数据的p7
 */
public class SignFileHandler implements NodeHandler {

    private final Logger log = LoggerFactory.getLogger(SignFileHandler.class);

    private final ICryptoService cryptoService;

    private SignFileHandler() {
        this.cryptoService = ICryptoServiceImpl.getInstance();
    }

    private static class InnerInstance {
        private static final NodeHandler instance = new SignFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        log.debug("SignFileHandler handle start");
        FileNodeV2 fileNodeV2 = node.getNode();

        CryptedHandleBean activeCryptedBean = node.getActiveCryptedBean();
        // The writer info must already be set on the node; it is changed here and then serialized.
        UKeyFileWriterInfoV3 uKeyFileWriterInfoV3 = fileNodeV2.getuKeyFileWriterInfo();

        ICustomCryptor customSigner = activeCryptedBean.getCryptor();
        BaseResult<X509Certificate, IBaseStatus> exportCertificate = customSigner.getSignCert();
        if (!exportCertificate.getResult()) {
            return BaseResult.error(exportCertificate.getStatus());
        }
        X509Certificate signCert = exportCertificate.getData();

        byte[] data = fileNodeV2.getPlainData();

        // 签名
        CryptedHandleBean cryptedHandleBean = node.getActiveCryptedBean();
        BaseResult<byte[], IBaseStatus> signResult = cryptoService.genSign(cryptedHandleBean, data, signCert);
        if (!signResult.getResult()) {
            return BaseResult.error(signResult.getStatus());
        }

        byte[] signResultData = signResult.getData();
        // The first signature is set before serialization, so the info bytes produced below are
        // taken after the sign field is filled.
        uKeyFileWriterInfoV3.setSign(signResultData);

        // uKeyFileWriterInfoV3 序列化
        BaseResult<byte[], IBaseStatus> serial = SerialUtils.serial(uKeyFileWriterInfoV3);
        byte[] fileInfoBytes = serial.getData();

        // Layout is info then data: 3 info bytes and 5 data bytes give an 8-byte array with data
        // at offsets 3..7. VerifyFileHandler rebuilds the same layout, so the order cannot change
        // on one side only.
        byte[] result = new byte[fileInfoBytes.length + data.length];
        System.arraycopy(fileInfoBytes, 0, result, 0, fileInfoBytes.length);
        System.arraycopy(data, 0, result, fileInfoBytes.length, data.length);
        BaseResult<byte[], IBaseStatus> signAllResult = cryptoService.genSign(cryptedHandleBean, result, signCert);

        if (!signAllResult.getResult()) {
            return BaseResult.error(signAllResult.getStatus());
        }
        byte[] signAllResultData = signAllResult.getData();

        // The cast requires an EC public key in the certificate; any other key type throws
        // ClassCastException.
        ECPublicKey publicKey = (ECPublicKey) signCert.getPublicKey();
        // The digest covers the same combined bytes as the second signature, using SGD_SM3 and the
        // signer's public key.
        BaseResult<byte[], IBaseStatus> genHash = cryptoService.genHash(cryptedHandleBean, result, SGDTag.SGD_SM3, publicKey);
        if (!genHash.getResult()) {
            return BaseResult.error(genHash.getStatus());
        }

        byte[] messageDigest = genHash.getData();


        log.debug("SignFileHandler buildSignDataP7 start");
        BaseResult<byte[], IBaseStatus> buildResult = cryptoService.buildSignDataP7(
                cryptedHandleBean,
                signCert,
                messageDigest,
                fileInfoBytes,
                signAllResultData
        );

        if (!buildResult.getResult()) {
            return BaseResult.error(buildResult.getStatus());
        }

        byte[] p7 = buildResult.getData();
        fileNodeV2.setFileInfoData(fileInfoBytes);
        fileNodeV2.setSignFileData(p7);

        return BaseResult.okData(node);
    }
}
