/*
 * Holds one pending upload: the device, file type and source directory the worker needs, plus an
 * id for retry counting. Lists of it are written to and read from queue.log as JSON.
 */
package org.welravio.storage.queue;

/**
 * No equals or hashCode override, so list removal and comparison work by object identity.
 */
public class SaveTask {

  private String deviceName;

  private String plainPath;

  private String fileType;

  private String createPath;

  /**
   * Key for retry counts; tasks sharing an id share one count.
   */
  private String taskId;

  public SaveTask() {
  }

  public SaveTask(String taskId, String deviceName, String plainPath, String fileType,
      String createPath) {
    this.taskId = taskId;
    this.deviceName = deviceName;
    this.plainPath = plainPath;
    this.fileType = fileType;
    this.createPath = createPath;
  }


  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getPlainPath() {
    return plainPath;
  }

  public void setPlainPath(String plainPath) {
    this.plainPath = plainPath;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public String getCreatePath() {
    return createPath;
  }

  public void setCreatePath(String createPath) {
    this.createPath = createPath;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }
}
