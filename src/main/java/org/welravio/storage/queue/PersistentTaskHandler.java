/*
 * Keeps one persistent upload queue per device in a static map keyed by serial number, shared by
 * all callers. On Windows, initQueue creates a device's queue once and starts it, and rmQueue
 * stops and drops it. On other platforms both do nothing, so the map stays empty there.
 */
package org.welravio.storage.queue;

import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;

import org.welravio.bean.DeviceWrap;

public class PersistentTaskHandler {

  private static final Map<String, PersistentTaskQueue> queueMap = new HashMap<>();

  public static void initQueue(DeviceWrap deviceWrap) {
    if (Platform.isWindows()) {
      String serialNumber = deviceWrap.getSerialNumber();
      PersistentTaskQueue persistentTaskQueue = queueMap.get(serialNumber);
      if (persistentTaskQueue == null) {
        persistentTaskQueue = new PersistentTaskQueue(deviceWrap);
        queueMap.put(serialNumber, persistentTaskQueue);
      }
      // start returns at once if the queue is already running, so calling initQueue twice for a
      // device starts no second worker.
      persistentTaskQueue.start();
    }
  }

  public static void rmQueue(String serialNumber) {
    if (Platform.isWindows()) {
      PersistentTaskQueue persistentTaskQueue = queueMap.get(serialNumber);
      if (persistentTaskQueue != null) {
        // The queue leaves the map and its worker is stopped; the next initQueue makes a new one.
        queueMap.remove(serialNumber).stop();
      }
    }
  }

  /**
   * The queue is fetched straight from the map, so initQueue must already have stored one under
   * this same key.
   */
  public static void addQueue(String deviceName, SaveTask task) {
    PersistentTaskQueue persistentTaskQueue = queueMap.get(deviceName);
    persistentTaskQueue.addTask(task);
  }

  /**
   * Returns 0 when no queue exists for the key, for example off Windows or after rmQueue.
   */
  public static Integer checkPendingTask(String deviceName) {
    PersistentTaskQueue persistentTaskQueue = queueMap.get(deviceName);
    if (persistentTaskQueue == null) {
      return 0;
    }
    return persistentTaskQueue.getPendingTask();
  }


}
