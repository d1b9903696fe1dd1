/*
 * Bean for one log entry, recording an operation type, file type, path and name, whether the
 * operation succeeded, and a message.
 */
package org.welravio.storage;

/**
 * 自定义日志条目
 */
public class LogContent {

    private String type;
    private String fileType;
    private String path;
    private String name;
    /**
     * Defaults to false, so an entry whose result was never set reads as a failure.
     */
    private boolean result;
    private String msg;

    public LogContent() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Prints all six fields; a null string prints as 'null' inside quotes, so path=null and
        // the text "null" look the same.
        return "LogContent{" +
                "type='" + type + '\'' +
                ", fileType='" + fileType + '\'' +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", result=" + result +
                ", msg='" + msg + '\'' +
                '}';
    }
}
