/*
 * Holds three path strings, filePath, signFilePath and fileInfoPath, fixed at construction: the
 * fields are final and there are no setters, and each getter returns its stored value.
 */
package org.welravio.storage;

public class UKeyFileDirPath {

    private final String filePath;
    private final String signFilePath;
    private final String fileInfoPath;

    public String getFilePath() {
        return filePath;
    }

    public String getSignFilePath() {
        return signFilePath;
    }

    public String getFileInfoPath() {
        return fileInfoPath;
    }

    public UKeyFileDirPath(String filePath, String signFilePath, String fileInfoPath) {
        this.filePath = filePath;
        this.signFilePath = signFilePath;
        this.fileInfoPath = fileInfoPath;
    }
}
