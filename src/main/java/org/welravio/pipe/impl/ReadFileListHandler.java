/*
 * Looks up a file or directory in the device's cached node map under the root path plus the
 * encrypted path and optional encrypted name, and turns it into FileNodeV2 results. A single file
 * is read by running a fresh pipeline of this handler's type on a separate PipeData, and the node
 * it yields replaces the pipe's node. A directory is walked recursively by buildChildNode, which
 * sends files through such sub-pipelines and names subdirectories from the cache's revert map.
 * Children that fail are dropped instead of failing the listing. One shared instance exists per
 * supported PipeConstant, obtained through getInstance.
 */
package org.welravio.pipe.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.NodePipeline;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.storage.UKeyFileDirPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadFileListHandler implements NodeHandler {
    Logger log = LoggerFactory.getLogger(ReadFileListHandler.class);
    /**
     * Pipeline type used to build every sub-pipeline in buildChildNode; it is fixed per instance
     * by getInstance.
     */
    private PipeConstant type;

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeNode) {
        log.debug("ReadFileListHandler handle start");
        // 数据解析
        DeviceWrap fileDevice = pipeNode.getFileDevice();
        FileNodeV2 fileNodeV2 = pipeNode.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String encryptedPath = fileNodeV2.getEncryptedPath();
        String encryptedName = fileNodeV2.getEncryptedName();
        // Key into the node map: with rootPath "R", encryptedPath "\a" and encryptedName "f" the
        // key is "R\a\f"; without a name it is "R\a", which names a directory.
        String encryptPathNameStr = rootPath + encryptedPath;
        if (encryptedName != null) {
            encryptPathNameStr = rootPath + encryptedPath + "\\" + encryptedName;
        }
        // 查询文件
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        Map<String, HAFSNode> fileNodeMap = haFileSystemManage.getFileNodeMap();
        Map<String, HAFSCache> cacheMap = haFileSystemManage.getCacheMap();
        // The cache for this root supplies the map from encrypted names to plain names used for
        // directory entries; a root with no cache entry makes the next call throw
        // NullPointerException.
        HAFSCache hafsCache = cacheMap.get(rootPath);
        Map<String, String> revertCryptedCache = hafsCache.getRevertCryptedCache();
        HAFSNode hafsNode = fileNodeMap.get(encryptPathNameStr);
        if (hafsNode == null) {
            // A null encrypted name means a directory was asked for, so the missing-node status is
            // chosen to match.
            SDKStatusImp sdkStatusImp = encryptedName != null ? SDKStatusImp.FILE_NOT_FOUND : SDKStatusImp.FILE_DIR_NOT_FOUND;
            return BaseResult.error(sdkStatusImp);
        }

        // For a single file, the pipe's node is replaced by the node built from the sub-pipeline,
        // so the caller gets that node back; a file that cannot be read fails the call.
        if (!hafsNode.isDirectory()) {
            FileNodeV2 childNode = buildChildNode(pipeNode, hafsNode, revertCryptedCache);
            if (childNode == null) {
                return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
            }
            pipeNode.setNode(childNode);
            return BaseResult.okData(pipeNode);
        }

        // For a directory the pipe's own node keeps its identity and only receives the built
        // children and the directory flag.
        List<FileNodeV2> childNodes = new ArrayList<>();
        Map<String, HAFSNode> children = hafsNode.getChildren();
        Collection<HAFSNode> values = children.values();
        // A child whose sub-pipeline fails comes back as null and is left out of childNodes.
        values.forEach(childHafsNode -> {

            FileNodeV2 rsp = buildChildNode(pipeNode, childHafsNode, revertCryptedCache);
            if (rsp != null) childNodes.add(rsp);
        });

        fileNodeV2.setChildNodes(childNodes);
        fileNodeV2.setDirectory(Boolean.TRUE);

        return BaseResult.okData(pipeNode);
    }

    // 构建 子节点
    private FileNodeV2 buildChildNode(PipeData pipeNode, HAFSNode node, Map<String, String> revertCryptedCache) {
        // Builds one result node from a cached node and returns null when a file's sub-pipeline
        // fails; the recursion over subdirectories ends at files or empty directories. The
        // relative path includes the root prefix, which is why the path is cut back below.
        String encryptPath = node.getRelativePath();
        FileNodeV2 pipeFileNode = pipeNode.getNode();
        UKeyFileDirPath fileDirPath = pipeFileNode.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();

        String name = node.getName();
        // For a file, the relative path must contain a backslash before the name, otherwise
        // substring(0, -1) throws.
        int lastSlashIndex = encryptPath.lastIndexOf("\\");
        if (!node.isDirectory()) {
            String encryptedName = name;
            // Drops the name and then the root: "R\a\f" becomes "R\a" and then "\a". replaceAll
            // with a quoted pattern removes every literal occurrence of rootPath, not only the
            // leading one.
            String encryptedPath = encryptPath.substring(0, lastSlashIndex).replaceAll(Pattern.quote(rootPath), "");
            // 读取明文信息
            PipeData subPipe = new PipeData();
            subPipe.setFileDevice(pipeNode.getFileDevice());
            subPipe.setActiveDevice(pipeNode.getActiveDevice());
            subPipe.setActiveCryptedBean(pipeNode.getActiveCryptedBean());
            FileNodeV2 subNode = new FileNodeV2();
            subNode.setFileDirPath(fileDirPath);
            subNode.setEncryptedPath(encryptedPath);
            subNode.setEncryptedName(encryptedName);
            subPipe.setNode(subNode);
            // The sub-pipeline works on its own PipeData carrying the device, active device and
            // crypted bean, so the parent pipe's node is not overwritten; the finished node is
            // read back from subPipe because handlers may replace it.
            NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(type);
            BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(subPipe);
            if (!execute.getResult()) {
                log.error("ReadFileListHandler error: subNode{}", subNode);
                return null;
            }
            return subPipe.getNode();

        } else {
            FileNodeV2 dirFileNode = new FileNodeV2();
            dirFileNode.setDirectory(Boolean.TRUE);
            // Directory names do not go through a pipeline; the plain name comes from the cache
            // map and is null when the encrypted name has no entry.
            String dirPlainName = revertCryptedCache.get(name);
            dirFileNode.setPlainName(dirPlainName);

            Map<String, HAFSNode> hafsNodeMap = node.getChildren();
            Collection<HAFSNode> values = hafsNodeMap.values();
            List<FileNodeV2> fileNodeV2s = new ArrayList<>(values.size());
            values.forEach(n -> {
                FileNodeV2 decryptNode = buildChildNode(pipeNode, n, revertCryptedCache);
                if (decryptNode != null) fileNodeV2s.add(decryptNode);
            });
            dirFileNode.setChildNodes(fileNodeV2s);

            return dirFileNode;
        }
    }

    private ReadFileListHandler(PipeConstant type) {
        this.type = type;
    }

    /**
     * Holder class: both instances are created when getInstance first touches it, and the JVM's
     * class initialisation makes that happen once.
     */
    private static class InnerInstance {
        private static final NodeHandler readListJustName = new ReadFileListHandler(PipeConstant.READ_LIST_JUST_NAME);
        private static final NodeHandler readListAll = new ReadFileListHandler(PipeConstant.READ_LIST_ALL_);
    }

    /**
     * Only the two listing types are accepted; any other value throws IllegalArgumentException,
     * and a null type throws NullPointerException from the enum switch.
     */
    public static NodeHandler getInstance(PipeConstant type) {
        switch (type) {
            case READ_LIST_JUST_NAME:
                return InnerInstance.readListJustName;
            case READ_LIST_ALL_:
                return InnerInstance.readListAll;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
}
