/*
 * Imports a local directory tree into the device's HA file system in encrypted form. For each file
 * under the source path, it encrypts the name of every directory level, the file name and the
 * content. The encrypted file is written into a temporary tree next to the source. The
 * PIPE_WRITE_LOCAL_DIR_SUB sub-pipeline is run on the same reused FileNodeV2 to produce info and
 * sign data, which are also saved locally. After all files are done, the three local trees are
 * copied into the HA file system, the file system is reloaded, and the local trees are deleted. A
 * cache of encrypted names is kept across calls on the single instance until cleanCache clears it.
 */
package org.welravio.pipe.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.req.InputFileReq;
import org.welravio.bean.req.PCFileInputReq;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.validate.PathValidator;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.InputDirPipeData;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.NodePipeline;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalWriteHandler implements NodeHandler {

    Logger log = LoggerFactory.getLogger(LocalWriteHandler.class);

    private IStorageService storageService = IStorageServiceImpl.getInstance();

    private ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    /**
     * Keys are plain names only, so directory names and file names share entries. Entries last
     * across handle calls until cleanCache.
     */
    private Map<String, String> cryptedCache = new HashMap<>();
    public void cleanCache(){
        this.cryptedCache.clear();
    }

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {

        // 审核密钥信息
        CryptedHandleBean activeCryptedHandleBean = node.getActiveCryptedBean();
        FileNodeV2 fileNodeV2 = node.getNode();
        // 规划根目录路径
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        // The handler needs an InputDirPipeData; any other PipeData type makes this cast throw.
        InputDirPipeData inputData = (InputDirPipeData) node;
        String sourcePath = inputData.getSourcePath();

        // 分割 localPath 到 localPath + last dir 到 保存目录 dir
        // 1. 最后一个分隔符
        int i = sourcePath.lastIndexOf(File.separator);
        // 2. 前面部分
        String localPath = sourcePath.substring(0, i);
        // 3. 路径的最后一个目录 或者文件名
        String lastPath = sourcePath.substring(i + 1);
        // 4. 获取 加密后最后一个 名称
        String encryptedLastPath = gen(lastPath, activeCryptedHandleBean);
        // 5. 信息目录, 签名目录
        String saveInfoLocalPath = localPath + File.separator + fileDirPath.getFileInfoPath().substring(1);
        String saveSignLocalPath = localPath + File.separator + fileDirPath.getSignFilePath().substring(1);

        // 转换为文件列表, 递归获取路径完型
        PCFileInputReq pcFileInputReq = new PCFileInputReq(sourcePath);

        // 格式化文件列表
        List<InputFileReq> inputFileReqs = pcFileInputReq.formatFileList();

        for (InputFileReq inputFileReq : inputFileReqs) {
            String encryptPath = null;
            String encryptLocalPath = null;
            String encryptName = null;
            byte[] encryptData = null;
            String dirPath = inputFileReq.getDirPath();
            String fileName = inputFileReq.getFileName();
            byte[] data = inputFileReq.getData();

            // Files directly under the source have a dirPath of a single backslash and get no
            // encrypted directory levels.
            if ("\\".equals(dirPath)) {
                // 根目录, 无需加密路径
                encryptPath = dirPath;
                encryptLocalPath = File.separator;
            } else {
                // 对路径中的每一层文件夹进行加密
                List<String> dirs = PathValidator.splitPath(dirPath);
                StringBuilder sb = new StringBuilder();
                StringBuilder localSb = new StringBuilder();
                for (String dir : dirs) {
                    // 已加密过则复用缓存
                    String encryptDir = cryptedCache.get(dir);
                    // Both branches build the same paths; the only difference is whether gen is
                    // called and the result cached.
                    if (encryptDir == null) {
                        // 未加密过, 加密为 b64, 防止有特殊字符 不利于传输
                        encryptDir = gen(dir, activeCryptedHandleBean);
                        cryptedCache.put(dir, encryptDir);
                        sb.append("\\").append(encryptDir);
                        localSb.append(File.separator).append(encryptDir);
                    } else {
                        sb.append("\\").append(encryptDir);
                        localSb.append(File.separator).append(encryptDir);
                    }
                }
                encryptPath = sb.toString();
                encryptLocalPath = localSb.toString();
            }

            // 文件名加密
            String encryptFileNameStr = cryptedCache.get(fileName);
            if (encryptFileNameStr != null) {
                encryptName = encryptFileNameStr;
            } else {
                encryptName = gen(fileName, activeCryptedHandleBean);
                cryptedCache.put(fileName, encryptName);
            }
            // 加密数据
            BaseResult<byte[], IBaseStatus> encryptDataResult = cryptoService.encryptData(data, activeCryptedHandleBean);
            encryptData = encryptDataResult.getData();

            // 本地创建文件
            String saveLocalPath = localPath + File.separator + encryptedLastPath + encryptLocalPath;
            try {
                // An IOException is rethrown unchecked, so handle ends with an exception rather
                // than an error result, and files already written locally stay on disk.
                saveFile(saveLocalPath, encryptName, encryptData);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // For "\a\b" under "docs", the plain path becomes "\docs\a\b" and the write path
            // "\E(docs)\E(a)\E(b)". Root-level files keep just "\docs" and "\E(docs)".
            String ukeyPlainPath = "\\" + lastPath;
            String writePath = "\\" + encryptedLastPath;
            if (!"\\".equals(dirPath)) {
                ukeyPlainPath = ukeyPlainPath + dirPath;
                writePath = writePath + encryptPath;
            }


            // 构建单个 file node, 进行文件签名处理
            fileNodeV2.setPlainPath(ukeyPlainPath);
            fileNodeV2.setPlainName(fileName);
            fileNodeV2.setPlainData(data);
            fileNodeV2.setEncryptedName(encryptName);
            fileNodeV2.setEncryptedData(encryptData);
            fileNodeV2.setEncryptedPath(writePath);

            // 基于此节点构建一个数据签名管道
            NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_LOCAL_DIR_SUB);
            // A new sub-pipeline is run for each file on the whole PipeData. Its first failure
            // ends the import, leaving the local trees in place and nothing copied to the HA side.
            BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(node);
            if (!execute.getResult()) {
                return BaseResult.error(execute.getStatus());
            }

            // 数据写入到本地路径
            byte[] fileInfoData = fileNodeV2.getFileInfoData();
            String fileInfoName = fileNodeV2.getFileInfoName();
            byte[] signFileData = fileNodeV2.getSignFileData();
            String signFileName = fileNodeV2.getSignFileName();

            try {
                saveFile(saveInfoLocalPath, fileInfoName, fileInfoData);
                saveFile(saveSignLocalPath, signFileName, signFileData);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // 本地保存完成, 将本地临时文件写入上报文件
        DeviceWrap fileDevice = node.getFileDevice();
        String sourceFilePath = localPath + File.separator + encryptedLastPath;
        String createPath = rootPath + "\\" + encryptedLastPath;
        // Pattern.quote is needed because, on Windows, the separator is a backslash, which is a
        // regex metacharacter. The replacement "\\\\" in source is two characters that the regex
        // engine turns into one literal backslash, so the HA path always uses backslashes.
        createPath = createPath.replaceAll(Pattern.quote(File.separator), "\\\\");

        // 创建目录
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        // The encrypted top directory is created on the HA side before the local tree is copied
        // into it.
        BaseResult dir = haFileSystemManage.createDir(createPath);
        if (!dir.getResult()) {
            return BaseResult.error(dir.getStatus());
        }

        // 写入
        BaseResult copyHostDirResult = haFileSystemManage.copyHostDirToHA(sourceFilePath, createPath);
        if (!copyHostDirResult.getResult()) {
            return BaseResult.error(copyHostDirResult.getStatus());
        }
        BaseResult copyHostDirResultInfo = haFileSystemManage.copyHostDirToHA(saveInfoLocalPath, fileDirPath.getFileInfoPath());
        if (!copyHostDirResultInfo.getResult()) {
            return BaseResult.error(copyHostDirResultInfo.getStatus());
        }
        BaseResult copyHostDirResultSign = haFileSystemManage.copyHostDirToHA(saveSignLocalPath, fileDirPath.getSignFilePath());
        if (!copyHostDirResultSign.getResult()) {
            return BaseResult.error(copyHostDirResultSign.getStatus());
        }
        // 重新加载目录树，使导入的文件立即可读、可列出
        BaseResult reloadResult = haFileSystemManage.init();
        if (!reloadResult.getResult()) {
            return BaseResult.error(reloadResult.getStatus());
        }


        // 如果成功, 则 将文件清理
        try {
            // Local cleanup runs only after every copy and the reload succeeded.
            deleteFolder(sourceFilePath);
            deleteFolder(saveInfoLocalPath);
            deleteFolder(saveSignLocalPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return BaseResult.okData(node);
    }

    /**
     * Encrypts the UTF-8 bytes of one name with the given bean and returns the ciphertext as
     * Base64 text, so the result can be used as a path segment.
     */
    private String gen(String dir, CryptedHandleBean cryptedHandleBean) {
        // 加密为 b64, 防止有特殊字符 不利于传输
        BaseResult<byte[], IBaseStatus> encrypt = cryptoService.encrypt(dir.getBytes(StandardCharsets.UTF_8), cryptedHandleBean);
        byte[] data = encrypt.getData();
        return Base64Utils.toBase64String(data);
    }

    /**
     * createDirectories builds any missing parent levels of a nested encrypted path. Files.write
     * with no options creates the file or truncates an existing one.
     */
    public void saveFile(String dirPath, String fileName, byte[] data) throws IOException {
        // 创建路径对象
        Path filePath = Paths.get(dirPath, fileName);

        // 确保目录存在（如果不存在则创建）
        Files.createDirectories(filePath.getParent());

        // 写入文件内容（自动创建文件或覆盖已存在的文件）
        Files.write(filePath, data);

        log.debug("文件已保存到: " + filePath.toAbsolutePath());
    }

    /**
     * 删除目录及其下所有内容
     *
     * @param pathStr 要删除的目录路径
     * @throws IOException 如果删除失败
     */
    public static void deleteFolder(String pathStr) throws IOException {
        Path path = Paths.get(pathStr);

        // A path that does not exist is a no-op rather than an error.
        if (Files.exists(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // 先删除文件
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // 删除目录本身
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }


    private LocalWriteHandler() {
    }

    /**
     * The holder class is initialised only on the first getInstance call, which gives one shared
     * instance and so one shared name cache.
     */
    private static class InnerInstance {
        private static NodeHandler instance = new LocalWriteHandler();
    }

    public static NodeHandler getInstance() {
        return LocalWriteHandler.InnerInstance.instance;
    }

}
