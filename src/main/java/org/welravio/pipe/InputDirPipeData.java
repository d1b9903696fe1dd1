/*
 * Adds one host directory path to PipeData; the path is kept as given and is null until set.
 */
package org.welravio.pipe;

/**
 * 导入主机目录时的管道数据：sourcePath 为待导入的主机目录。
 */
public class InputDirPipeData extends PipeData {

    private String sourcePath;

    public InputDirPipeData() {
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }
}
