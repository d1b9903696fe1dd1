/*
 * Prepares a pipeline node for writing a signed file. It fills the node's FileNodeV2 with the
 * signed file name and its directories, plus a UKeyFileWriterInfoV3 record holding the device
 * role, the serial numbers of the encryption and signing certificates, the owner's name and
 * department, and the create and update times. The crypto service names the signed file from the
 * plain path and the active encryption bean. That same name is used to look up an existing info
 * file on the file device through the storage service, so a rewrite keeps its first creation time.
 * Results go back into the passed node, which is returned in a success result.
 */
package org.welravio.pipe.impl;

import java.security.cert.X509Certificate;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.LocalTimeUtils;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance serves every call, so handle keeps all per-call data in locals and only the
 * service references live in fields.
 */
public class WritePrepareHandler implements NodeHandler {

  Logger log = LoggerFactory.getLogger(WritePrepareHandler.class);

  private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
  private IStorageService storageService = IStorageServiceImpl.getInstance();

  @Override
  public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
    log.debug("WritePrepareHandler.handle start");
    CryptedHandleBean activeCryptedBean = node.getActiveCryptedBean();
    UKeyP7Info p7Info = activeCryptedBean.getuKeyP7Info();

    DeviceWrap activeDevice = node.getActiveDevice();
    activeDevice.getSkf();
    // 取出待加密文件
    FileNodeV2 fileNode = node.getNode();
    UKeyFileDirPath fileDirPath = fileNode.getFileDirPath();
    String filePath = fileDirPath.getFilePath(); // 文件路径
    String signFilePath = fileDirPath.getSignFilePath(); // 签名的文件存放路径
    String fileInfoPath = fileDirPath.getFileInfoPath(); // info路径

    int role = activeDevice.getRole();

    UKeyFileWriterInfoV3 uKeyFileWriterInfoV3 = new UKeyFileWriterInfoV3();
    // Serial numbers become upper-case hex with no leading zeros; for example, a serial of 255
    // gives "FF".
    String cryptedSerialNumber = p7Info.getCertSerialNumber().toString(16).toUpperCase();
    ICustomCryptor customSigner = activeCryptedBean.getCryptor();
    BaseResult<X509Certificate, IBaseStatus> exportCertificate = customSigner.getSignCert();

    // 签名后文件存储路径
    X509Certificate signCert = exportCertificate.getData();
    // The returned name is used both as the signed file name and, further down, as the info file
    // name, so the info lookup and the stored record share it.
    BaseResult<String, IBaseStatus> fileSignPathResult = cryptoService.getFileSignPath(filePath, fileNode.getPlainPath(), fileNode.getPlainName(), activeCryptedBean);
    String signFileName = fileSignPathResult.getData();

    fileNode.setSignCertPath(signFilePath);
    fileNode.setSignFileName(signFileName);
    fileNode.setSignFilePath(signFilePath);

    // 声明时间
    DeviceWrap fileDevice = node.getFileDevice();
    // Both times start as now, and only createTime may be replaced by a stored value, so
    // updateTime always marks this write.
    String createTime = LocalTimeUtils.getNowStr();
    String updateTime = createTime;
    // 尝试读取已有的info文件以沿用创建时间
    BaseResult<byte[], IBaseStatus> fileInfoBytes = storageService.fileExistAndRead(fileDevice, fileInfoPath, signFileName);
    if (fileInfoBytes.getResult()) {
      byte[] fileInfoData = fileInfoBytes.getData();
      UKeyFileWriterInfoV3 deserialize = UKeyFileWriterInfoV3.deserialize(fileInfoData);
      createTime = deserialize.getCreateTime();
      log.debug("file[{}] exist! fileWriter info:{}", fileNode.getPlainName(), deserialize);
    }
    String signCertSerialNumber = signCert.getSerialNumber().toString(16).toUpperCase();
    OwnerInfo ownerInfo = activeDevice.getOwnerInfo();
    uKeyFileWriterInfoV3.setRole(role);
    uKeyFileWriterInfoV3.setFileCryptedCertSerialNum(cryptedSerialNumber);
    uKeyFileWriterInfoV3.setFileSignCertSerialNum(signCertSerialNumber);
    uKeyFileWriterInfoV3.setCreateTime(createTime);
    uKeyFileWriterInfoV3.setUpdateTime(updateTime);

    uKeyFileWriterInfoV3.setUserName(ownerInfo.getUserName());
    uKeyFileWriterInfoV3.setUserDepartment(ownerInfo.getUserDepartment());

    // 数据放回节点
    fileNode.setuKeyFileWriterInfo(uKeyFileWriterInfoV3);
    // 设置fileInfo相关信息
    fileNode.setFileInfoPath(fileInfoPath);
    fileNode.setFileInfoName(signFileName);

    return BaseResult.okData(node);
  }

  private WritePrepareHandler() {
  }

  /**
   * Holder class: the instance is built when getInstance first touches it, and Java class
   * initialisation makes that happen once even across threads.
   */
  private static class InnerInstance {
    private static NodeHandler instance = new WritePrepareHandler();
  }

  public static NodeHandler getInstance() {
    return WritePrepareHandler.InnerInstance.instance;
  }

}
