/*
 * Converts a file node's directory path and file name between their plain and encrypted forms,
 * using a lookup map that the file device keeps for the node's root directory. There are two
 * shared instances, one for each direction, and each is fixed at construction. handle reads the
 * source-side path and name from the node and looks up each path segment and the name in that
 * direction's map. It then writes the results into the opposite-side fields of the same node. It
 * relies on an earlier step having set the node's directory path and filled the HAFSCache for that
 * root, as PipeInitHandler does.
 */
package org.welravio.pipe.impl;

import java.util.List;
import java.util.Map;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.validate.PathValidator;
import org.welravio.constant.SDKStatusImp;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.storage.UKeyFileDirPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathMatchHandler implements NodeHandler {

    private final Logger log = LoggerFactory.getLogger(PathMatchHandler.class);

    /**
     * Fixed when the instance is built; it decides which cache map is used and which pair of node
     * fields is read and which is written.
     */
    private PipeConstant type;


    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData node) {
        Map<String, String> matchMap = null;

        DeviceWrap fileDevice = node.getFileDevice();
        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();
        FileNodeV2 fileNodeV2 = node.getNode();
        // hafs path
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootFilePath = fileDirPath.getFilePath();


        String needMatchPath;
        String needMatchName;
        // The cache is keyed by the root file path, the same key PipeInitHandler uses when it
        // stores a rebuilt cache. Plain to encrypted uses the crypted cache, and the reverse
        // direction uses the reverted cache.
        if (PipeConstant.PLAIN_TO_ENCRYPTED == this.type) {
            // plain to encrypted
            HAFSCache hafsCache = haFileSystemManage.getCacheMap().get(rootFilePath);
            matchMap = hafsCache.getCryptedCache();
            needMatchPath = fileNodeV2.getPlainPath();
            needMatchName = fileNodeV2.getPlainName();
        } else if (PipeConstant.ENCRYPTED_TO_PLAIN == this.type) {
            // encrypted to plain
            HAFSCache hafsCache = haFileSystemManage.getCacheMap().get(rootFilePath);
            matchMap = hafsCache.getRevertCryptedCache();
            needMatchPath = fileNodeV2.getEncryptedPath();
            needMatchName = fileNodeV2.getEncryptedName();
        } else {
            // Not reached by instances from getInstance, because the private constructor is only
            // called with the two supported directions.
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }


        String pathMatch;
        // A null or empty source path is treated as the root and maps to an empty target path
        // without a lookup.
        if (needMatchPath != null && !"".equals(needMatchPath)) {
            BaseResult<String, IBaseStatus> encryptedPath = matchPath(needMatchPath, matchMap);
            if (!encryptedPath.getResult()) {
                return BaseResult.error(encryptedPath.getStatus());
            }

            pathMatch = encryptedPath.getData();
        } else {
            pathMatch = "";
        }

        String nameMatch = null;
        // The name is looked up as one whole key, while the path is split and looked up segment by
        // segment. A missing name fails the whole step, and the node is left unchanged.
        if (needMatchName != null && !"".equals(needMatchName)) {
            nameMatch = matchMap.get(needMatchName);
            if (nameMatch == null) {
                return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
            }

        }

        // Results go to the opposite side of the node, so plain to encrypted fills the encrypted
        // path and name that ReadFileHandler later reads.
        if (PipeConstant.PLAIN_TO_ENCRYPTED == this.type) {
            fileNodeV2.setEncryptedPath(pathMatch);
            fileNodeV2.setEncryptedName(nameMatch);
        } else if (PipeConstant.ENCRYPTED_TO_PLAIN == this.type) {
            fileNodeV2.setPlainPath(pathMatch);
            fileNodeV2.setPlainName(nameMatch);
        } else {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

        return BaseResult.okData(node);
    }

    /**
     * Match the path
     *
     * @param plainPath the path to match
     * @param matchMap  the match map
     * @return the matched path
     */
    private BaseResult<String, IBaseStatus> matchPath(String plainPath, Map<String, String> matchMap) {
        String path;
        // A lone backslash is the root and becomes an empty path, so the root itself is never
        // looked up in the map.
        if ("\\".equals(plainPath)) {
            path = "";
        } else {
            // validate the plain path
            boolean validPath = PathValidator.isValidPath(plainPath);
            // An invalid path is reported as FILE_NOT_FOUND rather than as a parameter error.
            if (!validPath) {
                return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
            }
            List<String> dirs = PathValidator.splitPath(plainPath);
            StringBuilder sb = new StringBuilder();
            // Each segment is mapped on its own, and the results are joined with a leading
            // backslash each. For example, segments a and b that map to x and y give \x\y. The
            // first segment that has no mapping ends the match with FILE_NOT_FOUND.
            for (String dir : dirs) {
                String matchPath = matchMap.get(dir);
                if (matchPath == null) {
                    return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
                }
                sb.append("\\").append(matchPath);
            }
            path = sb.toString();
        }
        return BaseResult.okData(path);
    }

    /**
     * Private, so the only instances are the two created by the holder class.
     */
    private PathMatchHandler(PipeConstant type) {
        this.type = type;
    }

    /**
     * The holder is initialised on the first getInstance call, so both instances are built lazily
     * and once, with the JVM's class-initialisation guarantees.
     */
    private static class InnerInstance {
        private static NodeHandler plainToEncrypted;
        private static NodeHandler encryptedToPlain;

        static {
            plainToEncrypted = new PathMatchHandler(PipeConstant.PLAIN_TO_ENCRYPTED);
            encryptedToPlain = new PathMatchHandler(PipeConstant.ENCRYPTED_TO_PLAIN);
        }
    }

    public static NodeHandler getInstance(PipeConstant type) {
        // A null type fails in the switch with a NullPointerException, and any other unsupported
        // value raises IllegalArgumentException.
        switch (type) {
            case PLAIN_TO_ENCRYPTED:
                return InnerInstance.plainToEncrypted;
            case ENCRYPTED_TO_PLAIN:
                return InnerInstance.encryptedToPlain;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
