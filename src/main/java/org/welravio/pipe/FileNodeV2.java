/*
 * Mutable tree node with the same plain, encrypted, _info.txt, signing, directory-flag and
 * child-list fields as FileNode3, plus a UKeyFileWriterInfoV3 reference. Its children are
 * FileNodeV2 nodes, so a tree built from it cannot hold FileNode3 nodes. Accessors store and
 * return references as given, so changing a returned byte array or child list changes the node.
 * All fields start null, or false for the flag.
 */
package org.welravio.pipe;

import java.util.List;

import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.storage.UKeyFileDirPath;

public class FileNodeV2 {
    /**
     * This field is package-private, unlike the others, so classes in org.welravio.pipe can reach
     * it without the accessor.
     */
    UKeyFileDirPath fileDirPath;
    // 明文文件名字
    private String plainName;
    private String plainPath;
    private byte[] plainData;

    private String encryptedName;
    private String encryptedPath;
    private byte[] encryptedData;
    /**
     * The writer info is held only by reference and is never filled from or synced with the other
     * fields, so it stays null until setuKeyFileWriterInfo is called.
     */
    private UKeyFileWriterInfoV3 uKeyFileWriterInfo;
    //_info.txt文件路径
    private String fileInfoPath;
    //_info.txt文件名称
    private String fileInfoName;
    //_info.txt文件数据
    private byte[] fileInfoData;

    private String signCertPath;
    private String signFileName;
    private String signFilePath;
    private byte[] signFileData;

    /**
     * This list is null until set, so code walking the tree must check for null before iterating.
     */
    private List<FileNodeV2> childNodes;
    /**
     * The flag is not derived from childNodes: a node can report false here yet hold children, so
     * the two stay consistent only if whoever sets them keeps them so.
     */
    private boolean isDirectory;

    public UKeyFileDirPath getFileDirPath() {
        return fileDirPath;
    }

    public void setFileDirPath(UKeyFileDirPath fileDirPath) {
        this.fileDirPath = fileDirPath;
    }

    public String getPlainName() {
        return plainName;
    }

    public void setPlainName(String plainName) {
        this.plainName = plainName;
    }

    public String getPlainPath() {
        return plainPath;
    }

    public void setPlainPath(String plainPath) {
        this.plainPath = plainPath;
    }

    public byte[] getPlainData() {
        return plainData;
    }

    public void setPlainData(byte[] plainData) {
        this.plainData = plainData;
    }

    public String getEncryptedName() {
        return encryptedName;
    }

    public void setEncryptedName(String encryptedName) {
        this.encryptedName = encryptedName;
    }

    public String getEncryptedPath() {
        return encryptedPath;
    }

    public void setEncryptedPath(String encryptedPath) {
        this.encryptedPath = encryptedPath;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * The accessor names keep the field's lowercase u after get and set, so callers must use that
     * exact spelling.
     */
    public UKeyFileWriterInfoV3 getuKeyFileWriterInfo() {
        return uKeyFileWriterInfo;
    }

    public void setuKeyFileWriterInfo(UKeyFileWriterInfoV3 uKeyFileWriterInfo) {
        this.uKeyFileWriterInfo = uKeyFileWriterInfo;
    }

    public String getSignCertPath() {
        return signCertPath;
    }

    public void setSignCertPath(String signCertPath) {
        this.signCertPath = signCertPath;
    }

    public String getSignFileName() {
        return signFileName;
    }

    public void setSignFileName(String signFileName) {
        this.signFileName = signFileName;
    }

    public String getSignFilePath() {
        return signFilePath;
    }

    public void setSignFilePath(String signFilePath) {
        this.signFilePath = signFilePath;
    }

    public byte[] getSignFileData() {
        return signFileData;
    }

    public void setSignFileData(byte[] signFileData) {
        this.signFileData = signFileData;
    }

    public List<FileNodeV2> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<FileNodeV2> childNodes) {
        this.childNodes = childNodes;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public String getFileInfoPath() {
        return fileInfoPath;
    }

    public void setFileInfoPath(String fileInfoPath) {
        this.fileInfoPath = fileInfoPath;
    }

    public String getFileInfoName() {
        return fileInfoName;
    }

    public void setFileInfoName(String fileInfoName) {
        this.fileInfoName = fileInfoName;
    }

    public byte[] getFileInfoData() {
        return fileInfoData;
    }

    public void setFileInfoData(byte[] fileInfoData) {
        this.fileInfoData = fileInfoData;
    }
}
