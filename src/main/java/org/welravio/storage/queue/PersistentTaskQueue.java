/*
 * Runs a device's pending uploads on one worker thread and keeps their list in queue.log on the
 * device's HAFS storage, so the list outlives the process. The constructor reads or creates that
 * file, start loads the saved tasks into the in-memory queue and launches consumeLoop, and addTask
 * persists and queues new ones. For each task, the worker copies every file under the task's
 * directory through writeEncryptedFile, then deletes the directory and drops the task from the
 * saved list. Failed tasks are requeued up to RETRY_NUM times. saveTaskList is changed and saved
 * only under this object's lock, which addTask, the worker and retry share.
 */
package org.welravio.storage.queue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.welravio.api.APIService;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentTaskQueue {

  Logger log = LoggerFactory.getLogger(PersistentTaskQueue.class);

  private DeviceWrap deviceWrap;

  /**
   * Raw queue.log contents read by the constructor, left null when the file had to be created;
   * only loadTasksFromUKey reads it.
   */
  private byte[] storageData;

  /**
   * Every task not yet uploaded, including the one running and any out of retries; it mirrors
   * queue.log, while taskQueue holds only what the worker will still try.
   */
  private List<SaveTask> saveTaskList;

  public PersistentTaskQueue(DeviceWrap deviceWrap) {
    this.deviceWrap = deviceWrap;
    HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
    BaseResult<byte[], IBaseStatus> fileExist = haFileSystemManage.readFile(
        UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName(), LOG_FILE_NAME);
    // Only a not-found error creates a fresh file; any other read result, success or not, keeps
    // whatever data came back.
    if (!fileExist.getResult() && fileExist.getStatus() == HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR) {
      haFileSystemManage.createFile(UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName(),
          LOG_FILE_NAME);
      log.debug("gen task file: device:{}", deviceWrap.getSerialNumber());
    } else {
      this.storageData = fileExist.getData();
    }
  }

  private final Queue<SaveTask> taskQueue = new ConcurrentLinkedQueue<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile boolean running = false;


  public static final int RETRY_NUM = 5;
  /**
   * Failed attempts per task id, held only in memory, so counts restart with each new queue
   * object.
   */
  public Map<String, Integer> TASK_RETRY_RECORD = new ConcurrentHashMap<>();

  public static final String LOG_FILE_NAME = "queue.log";

  public void start() {
    if (running) {
      return;
    }

    // Falls back to an empty list for a missing, empty or unparsable file.
    List<SaveTask> pendingTasks = loadTasksFromUKey();
    this.saveTaskList = pendingTasks;
    if (pendingTasks != null) {
      // The same objects go into both the list and the queue, which lets the worker's remove(task)
      // find them later.
      taskQueue.addAll(this.saveTaskList);
    }

    // Set before submitting, because consumeLoop exits as soon as it sees false.
    running = true;

    worker.submit(this::consumeLoop);
  }

  public void stop() {
    // The loop sees this after its current task or its one-second sleep. awaitTermination waits at
    // most 3 seconds, and a task still running past that keeps going after stop returns.
    running = false;
    worker.shutdown();
    try {
      worker.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * The list is persisted before the task is queued, so a stopped process finds it in queue.log.
   * start() must run first, or saveTaskList is null. The list is changed and saved under this
   * queue's lock, which the worker takes too.
   */
  public synchronized void addTask(SaveTask task) {
    saveTaskList.add(task);
    saveTasksToUKey(saveTaskList);
    taskQueue.offer(task);
  }

  private void consumeLoop() {
    while (running) {
      // poll returns null on an empty queue instead of blocking, so the loop sleeps one second
      // between checks.
      SaveTask task = taskQueue.poll();
      if (task != null) {
        try {
          log.info("[info] Task[{}] start", task.getCreatePath());
          long start = System.currentTimeMillis();
          BaseResult<Boolean, IBaseStatus> consumeResult = consumeTask(task);
          if (consumeResult.getResult()) {
            synchronized (this) {
              // SaveTask does not override equals, so remove matches the exact object taken from
              // the queue.
              saveTaskList.remove(task);
              saveTasksToUKey(saveTaskList);
            }
            long end = System.currentTimeMillis();
            log.info("[info] Task[{}] success , run time:{}ms", task.getCreatePath(),
                (end - start));
          } else {
            log.error("[Error] Task[{}] failed, will retry later: {}", task.getCreatePath(),
                consumeResult.getStatus());
            // On failure the task stays in saveTaskList, so it remains in queue.log whatever retry
            // decides.
            retry(task, saveTaskList);
          }
        } catch (Exception e) {
          log.error("[Error] Task[{}] failed, will retry later: {}", task.getCreatePath(), e);
          retry(task, saveTaskList);
        }
      } else {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
      }
    }
  }

  /**
   * Counts go from 1 to 5: the first failure stores 1, and each later one adds 1 while below
   * RETRY_NUM. The sixth failure finds 5, so the task is only logged and not requeued, for at most
   * six attempts; it stays saved and returns at the next start.
   */
  private synchronized void retry(SaveTask task, List<SaveTask> tasks) {
    String taskId = task.getTaskId();
    Integer retryNum = TASK_RETRY_RECORD.get(taskId);
    if (retryNum == null) {
      taskQueue.offer(task);
      TASK_RETRY_RECORD.put(taskId, 1);
    } else {
      if (retryNum < RETRY_NUM) {
        taskQueue.offer(task);
        TASK_RETRY_RECORD.put(taskId, ++retryNum);
      } else {
        log.error("retry error: task{}", task.getCreatePath());
      }
    }
    saveTasksToUKey(tasks);
  }


  /**
   * Loads the node tree under createPath and merges it into the file system's node map, then
   * uploads each file node. The first failed write is returned at once and the directory is kept,
   * so files already written are written again on retry. Only after every write succeeds is
   * createPath deleted.
   */
  public BaseResult<Boolean, IBaseStatus> consumeTask(SaveTask task) {
    APIService instance = APIServiceImpl.getInstance();
    String deviceName = task.getDeviceName();
    String fileType = task.getFileType();
    String createPath = task.getCreatePath();
    HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
    BaseResult<LoadNodeRsp, IBaseStatus> loadNodeResult = haFileSystemManage.loadNode(createPath);
    LoadNodeRsp loadNodeRsp = loadNodeResult.getData();
    Map<String, HAFSNode> hafsNodeMap = haFileSystemManage.getFileNodeMap();
    Map<String, HAFSNode> fileNodeMap = loadNodeRsp.getFileNodeMap();
    hafsNodeMap.putAll(fileNodeMap);
    Collection<HAFSNode> values = fileNodeMap.values();
    for (HAFSNode value : values) {
      if (!value.isDirectory()) {
        String relativePath = value.getRelativePath();
        String name = value.getName();
        int i = relativePath.lastIndexOf(name);
        // The parent path is the relative path up to the name, minus one separator: "/a/b/x.txt"
        // with name "x.txt" gives index 5 and "/a/b".
        String path = relativePath.substring(0, i - 1);
        BaseResult<byte[], IBaseStatus> readResult = haFileSystemManage.readFile(path,
            name);
        byte[] data = readResult.getData();
        // Strips the first occurrence of the HAFS_UKEY_NEED_REVIEW_DIR name, matched literally
        // through Pattern.quote; with that name D, "D/sub" becomes "/sub".
        path = path.replaceFirst(Pattern.quote(UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName()),
            "");
        BaseResult<Boolean, IBaseStatus> writeEncryptedFile = instance.writeEncryptedFile(
            deviceName, path, name, fileType, data);
        if (!writeEncryptedFile.getResult()) {
          return writeEncryptedFile;
        }
      }
    }
    BaseResult deleteDirResult = haFileSystemManage.deleteDir(createPath);
    if (deleteDirResult.getResult()) {
      return BaseResult.okData(true);
    } else {
      return BaseResult.error(deleteDirResult.getStatus());
    }
  }

  private List<SaveTask> loadTasksFromUKey() {
    // A single zero byte is the empty-list marker that saveTasksToUKey writes.
    if ((storageData == null) || (Arrays.equals(storageData, new byte[]{0}))) {
      return new ArrayList<>();
    }
    try {
      String jsonString = new String(storageData, StandardCharsets.UTF_8);
      return CusJsonUtil.parseArrayFromString(jsonString, SaveTask.class);
    } catch (Exception e) {
      // Parse errors are only logged and yield an empty list, so none of the saved tasks get
      // queued.
      log.error("[Error] Failed to load from UKey: " + e.getMessage());
    }
    return new ArrayList<>();
  }

  private void saveTasksToUKey(List<SaveTask> tasks) {
    try {
      if (tasks.isEmpty()) {
        // a single zero byte marks an empty task list
        saveTask(new byte[]{0x0});
      } else {
        byte[] jsonBytes = CusJsonUtil.toJSONByteBySortField(tasks);
        saveTask(jsonBytes);
      }
    } catch (Exception e) {
      // Failures are only logged, so the in-memory list can run ahead of queue.log without the
      // caller knowing.
      log.error("[Error] Failed to save to UKey: " + e.getMessage());
    }
  }

  /**
   * Writes data to queue.log in the HAFS_UKEY_NEED_REVIEW_DIR directory and returns it unchanged;
   * a failed write is only logged.
   */
  private byte[] saveTask(byte[] data) {
    HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
    BaseResult baseResult = haFileSystemManage.writeFile(UKeyFileEnum.HAFS_UKEY_NEED_REVIEW_DIR.getFileName(),
        PersistentTaskQueue.LOG_FILE_NAME, data, false);
    if (!baseResult.getResult()) {
      log.error("saveTask error: data:\n {}", new String(data));
    }
    return data;
  }

  /**
   * Counts saveTaskList, so the result includes the running task and tasks past their retry limit;
   * it is 0 before start.
   */
  public Integer getPendingTask() {
    if (saveTaskList == null) {
      return 0;
    }
    return saveTaskList.size();
  }
}
