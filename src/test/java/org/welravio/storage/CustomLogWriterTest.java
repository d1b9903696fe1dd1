/*
 * Logs one write entry through CustomLogWriter for a logged-in blue key. The test then exports
 * that day's INFO log from the key's file system and expects the user and file name in it, while
 * yesterday's log is empty.
 */
package org.welravio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.bean.DeviceWrap;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.pipe.PipeData;
import org.welravio.standin.StandInKeys;

public class CustomLogWriterTest {

    @Test
    public void anEntryIsWrittenToTheDaysLog() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        // Role 2 makes StandInKeys name the user user2, which the log line must show as loginKey.
        String blue = StandInKeys.blueLoggedIn(api, ids, "BLUE1", 2);
        DeviceWrap device = IControlServiceImpl.getInstance().getuKeyWrap().getDeviceMap().get(blue);
        PipeData pipeData = new PipeData();
        // The same key is set as both the active and the file device.
        pipeData.setActiveDevice(device);
        pipeData.setFileDevice(device);
        LogContent content = new LogContent();
        content.setType("write");
        content.setName("q1.txt");

        CustomLogWriter.log(pipeData, "INFO", content);
        // The export reads the log file for the given date only, so the entry shows up under
        // LocalDate.now().
        String today = CustomLogWriter.exportLog(device.getHaFileSystemManage(), LocalDate.now(), "INFO");
        assertTrue(today, today.contains("loginKey [user2]") && today.contains("filename [q1.txt]"));
        // another day has its own file, and nothing was logged then
        assertEquals("", CustomLogWriter.exportLog(device.getHaFileSystemManage(), LocalDate.now().minusDays(1), "INFO"));
    }
}
