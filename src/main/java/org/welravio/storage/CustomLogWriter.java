/*
 * Formats an audit line about a file operation and appends it to a per-level, per-day log file in
 * the log folder of the device that holds the file, through that device's HAFileSystemManage.
 * exportLog reads one such file back as a string. Failures while writing are caught and logged, so
 * callers of log never see them.
 */
package org.welravio.storage;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.LocalTimeUtils;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLogWriter {

    final static Logger log = LoggerFactory.getLogger(CustomLogWriter.class);
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);

    private static final String USB_PATH = UKeyFileEnum.HAFS_UKEY_LOGS_DIR.getFileName();
    /**
     * File names follow the form level + "-custom-log-" + date + ".log", for example
     * "ERROR-custom-log-<date>.log".
     */
    private static final String LOG_FILE_PREFIX = "-custom-log-";

    public static final String LOG_CONTENT_ERROR = "loginKey [%s]  |  fileKey [%s]  |  Method [%s]  |  filetype [%s]  |  filepath [%s]  |  filename [%s]  |  result [%s]  |  msg [%s]";
    public static final String LOG_CONTENT = "loginKey [%s]  |  fileKey [%s]  |  Method [%s]  |  filetype [%s]  |  filepath [%s]  |  filename [%s]  |  result [%s]";

    /**
     * Any exception, such as a missing device or owner info, is caught here, so a logging failure
     * never interrupts the caller.
     */
    public static void log(PipeData pipeData, String level, LogContent logContent) {
        DeviceWrap activeDevice = pipeData.getActiveDevice();
        DeviceWrap fileDevice = pipeData.getFileDevice();
        try {
            HAFileSystemManage fileHaFileSystemManage = fileDevice.getHaFileSystemManage();
            String activeUserName = activeDevice.getOwnerInfo().getUserName();
            String fileUserName = fileDevice.getOwnerInfo().getUserName();
            String type = logContent.getType();

            String message = String.format(LOG_CONTENT, activeUserName, fileUserName, type, logContent.getFileType(), logContent.getPath(), logContent.getName(), logContent.isResult());
            // The level is matched exactly and case-sensitively. Only "ERROR" switches to the
            // format that adds msg, replacing the line built just above.
            if ("ERROR".equals(level)) {
                message = String.format(LOG_CONTENT_ERROR, activeUserName, fileUserName, type, logContent.getFileType(), logContent.getPath(), logContent.getName(), logContent.isResult(), logContent.getMsg());
            }
            String date = LocalTimeUtils.getDateStr();
            String fileName = level + LOG_FILE_PREFIX + date + ".log";
            String timestamp = LocalTimeUtils.getNowTimestamp();
            // The entry is appended to that day's file in the file device's log folder.
            String logEntry = String.format("%s [%s] - %s%n", timestamp, level, message);
            writeLog(fileHaFileSystemManage, USB_PATH, fileName, logEntry);
        } catch (Exception e) {
            log.error("writeLog error:{}", logContent, e);
        }
    }

    private static void writeLog(HAFileSystemManage haFileSystemManage, String filePath, String fileName, String message) {
        try {
            // 直接尝试读取文件内容
            BaseResult<byte[], IBaseStatus> readFile = haFileSystemManage.readFile(filePath, fileName);

            // 如果文件不存在，则创建文件
            if (readFile.getStatus() == HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR) {
                haFileSystemManage.createFile(filePath, fileName);
            }

            // 写入日志内容
            BaseResult baseResult = haFileSystemManage.writeFile(filePath, fileName, message.getBytes(StandardCharsets.UTF_8), true);
            // Write failures are only logged and not returned.
            if (!baseResult.getResult()) {
                log.error("Failed to write log: " + baseResult.getStatus());
            }
        } catch (Exception e) {
            log.error("Failed to write log: " + e.getMessage());
        }
    }


    public static String exportLog(HAFileSystemManage haFileSystemManage, LocalDate date, String level) {
        // The requested day, in the yyyy-MM-dd form that getDateStr gives the file names.
        String dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE);
        String fileName = level + LOG_FILE_PREFIX + dateStr + ".log";
        BaseResult<byte[], IBaseStatus> readFile = haFileSystemManage.readFile(USB_PATH, fileName);
        byte[] fileData = readFile.getData();
        // A missing or empty file gives an empty string, not null.
        if (fileData == null || fileData.length == 0) {
            return "";
        }
        return new String(fileData);
    }

}
