/*
 * Static helpers that load X.509 certificates from files, byte arrays or streams, validate them
 * against a root certificate with PKIX, and take the last certificate out of a Base64 PKCS#7
 * bundle; they share no state besides the logger. Most factory and validator lookups name the "BC"
 * provider, so Bouncy Castle must be registered with the JCA before those calls. Chain checks log
 * and return false on failure instead of throwing.
 */
package org.welravio.common.util.pki;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardBCUtil {
    private static final Logger log = LoggerFactory.getLogger(StandardBCUtil.class);

    public static final String BC = "BC";
    private StandardBCUtil() {
    }

    /**
     * Reads the whole file as text, trims it and decodes it as Base64; any failure, from reading
     * or decoding, becomes a PARAM_ERROR result instead of an exception.
     */
    private static BaseResult<byte[],IBaseStatus> isBase64Format(File certificateFile) {
        try {
            String fileContent = new String(Files.readAllBytes(certificateFile.toPath())).trim();
            return BaseResult.okData(Base64.decode(fileContent));
        } catch (Exception e) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }


    private static boolean isStandardPEMFormat(File certificateFile) throws IOException {
        // 检查第一行是否为 PEM 证书头
        try (BufferedReader reader = new BufferedReader(new FileReader(certificateFile))) {
            // 读取第一行
            String firstLine = reader.readLine();
            // Only the first line is inspected, so a PEM file with anything before its header line
            // is not recognised here and falls through to the later attempts.
            if (firstLine != null && firstLine.contains("-----BEGIN CERTIFICATE-----")) {
                return true;
            }
        }
        return false;
    }


    /**
     * 证书文件可能是base64  可能是pem 也可能是der格式    可能没有 begin end 也可能有base64换行     用户不知道这个证书是什么格式 加载方法应该尝试自动判断，而不用用户选择
     */
    public static X509Certificate loadCertificate(File certificateFile) throws Exception {
        // 初始化证书工厂
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        // Tries three readings in turn: PEM text parsed directly, then Base64 text decoded to DER,
        // then the raw file as binary DER.
        if(isStandardPEMFormat(certificateFile)){
            try(FileInputStream fis = new FileInputStream(certificateFile)){
                return (X509Certificate) factory.generateCertificate(fis);
            }
        }

        // 方法1:非严格base64-base64的仅仅内容--可以去除pem的结构说明包括begin 和end
        BaseResult<byte[], IBaseStatus> base64Format = isBase64Format(certificateFile);
        // If the Base64 decode succeeds but the bytes are not a certificate, the parse exception
        // propagates and the raw-DER attempt below is never reached.
        if(base64Format.getResult()){
            byte[] derBytes=base64Format.getData();
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(derBytes));
        }

        try(FileInputStream fis = new FileInputStream(certificateFile)){
            return (X509Certificate) factory.generateCertificate(fis);
        }
    }


    public static X509Certificate getCertificate(byte[] data) throws CertificateException, IOException, NoSuchProviderException {
        return getCertificate(new ByteArrayInputStream(data));
    }

    public static X509Certificate getCertificate(InputStream in) throws CertificateException, IOException, NoSuchProviderException {
        // Instantiating Bouncy Castle's factory class directly skips the provider lookup by name,
        // so this overload works even when "BC" is not registered.
        org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory certificateFactory = new org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
        return (X509Certificate) certificateFactory.engineGenerateCertificate(in);
    }

    public static boolean checkCertChainValidate(X509Certificate rootCACert, X509Certificate signedCert) {
        try {
            // The path holds only signedCert, so validation passes only when rootCACert issued it
            // directly; no intermediates are considered.
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(
                    signedCert
            ));
            TrustAnchor trustAnchor = new TrustAnchor(rootCACert, null);
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            trustAnchors.add(trustAnchor);
            PKIXParameters params = new PKIXParameters(trustAnchors);
            // Revocation checking is off, so no CRL or OCSP lookup is made and a revoked
            // certificate still passes.
            params.setRevocationEnabled(false);
            CertPathValidator validator = CertPathValidator.getInstance("PKIX", BC);

            // This will throw an exception if the certificate chain is invalid
            validator.validate(certPath, params);

            return true; //Validate passed.
        } catch (Exception e) {
            // Every setup or validation failure is logged with the signed certificate's serial
            // number and reported as false rather than thrown.
            log.error("checkCertChainValidate error, cert:{}", signedCert.getSerialNumber());
            return false;//Validate failed
        }
    }

    /**
     * @param certList cert list   first request certificate  ----last root ca certificate
     * @return
     */
    public static boolean checkCertChainValidate(List<X509Certificate> certList) {

        // This check sits outside the try, so a null or one-element list throws
        // IllegalArgumentException instead of returning false.
        if (certList == null || certList.size() < 2) {
            throw new IllegalArgumentException("证书链至少需要签名者证书和根证书");
        }

        try {

            // 2. 创建证书路径（除根证书外的所有证书）
            List<X509Certificate> certPathList = certList.subList(0, certList.size() - 1);
            // For [leaf, intermediate, root] the path is [leaf, intermediate] and root becomes the
            // sole trust anchor, so the list must run from signer toward the root.
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(certPathList);

            // 3. 获取根证书作为信任锚
            X509Certificate rootCACert = certList.get(certList.size() - 1);
            TrustAnchor trustAnchor = new TrustAnchor(rootCACert, null);

            // 4. 配置PKIX参数
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            trustAnchors.add(trustAnchor);

            PKIXParameters params = new PKIXParameters(trustAnchors);
            params.setRevocationEnabled(false); // 禁用吊销检查（根据需求可调整）

            // 5. 执行证书链验证
            CertPathValidator validator = CertPathValidator.getInstance("PKIX", BC);
            validator.validate(certPath, params);

            return true; // 验证通过
        } catch (Exception e) {
            log.error("checkCertChainValidate error: {}", e.toString());
            return false; // 验证失败
        }
    }


    /**
     * 从p7bCerts解析证书链
     *
     * @param p7bBase64
     */
    public static X509Certificate getP7bLastCert(String p7bBase64) throws CertificateException, NoSuchProviderException {
        // 1. 将p7bBase64字符串转换为字节数组并解析
        // 假设p7bBase64是Base64字符串，需要先解码
        byte[] p7bBytes = Base64.decode(p7bBase64);

        // 2. 使用CertificateFactory解析PKCS#7格式的证书链
        CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
        // Which certificate counts as last depends on the order the provider yields from the
        // PKCS#7 structure; nothing here sorts the chain.
        Collection<? extends Certificate> certs = cf.generateCertificates(
                new ByteArrayInputStream(p7bBytes));

        // 3. 检查是否解析到证书
        if (certs.isEmpty()) {
            // An empty bundle yields null rather than an exception, so callers must check for it.
            System.out.println("未解析到证书");
            return null;
        }

        // 4. 将证书集合转换为列表
        List<? extends Certificate> certList = (List<? extends Certificate>) certs;

        // 5. 获取最后一个证书
        return (X509Certificate) certList.get(certList.size() - 1);
    }
}
