/*
 * Mutable tree node for one file or directory. It carries the plain name, path and bytes, the
 * encrypted name, path and bytes, and the _info.txt path, name and bytes. It also holds signing
 * paths and bytes, a directory flag and child nodes of the same type. Accessors store and return
 * the exact references given, so changing a returned byte array or child list changes the node
 * itself. Fields start null, or false for the flag.
 */
package org.welravio.pipe;

import java.util.List;

import org.welravio.storage.UKeyFileDirPath;

public class FileNode3 {
    /**
     * This is the only field without private access, so code in org.welravio.pipe can read or
     * replace it directly as well as through the accessors.
     */
    UKeyFileDirPath fileDirPath;
    // 明文文件名字
    private String plainName;
    private String plainPath;
    private byte[] plainData;

    /**
     * The encrypted name, path and data sit beside the plain ones, so one node can hold both forms
     * of the same entry at once.
     */
    private String encryptedName;
    private String encryptedPath;
    private byte[] encryptedData;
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
     * This list is null until set, so callers must check for null before iterating over children.
     */
    private List<FileNode3> childNodes;
    /**
     * The flag defaults to false and is not derived from childNodes, so a node can hold children
     * while reporting itself as a file; whoever sets the two keeps them consistent.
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

    public List<FileNode3> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<FileNode3> childNodes) {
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
