/*
 * Alters one key's files so that record-key initialisation fails, then checks that the failure is
 * reported and that BLUE1 keeps its uninitialised label.
 */
package org.welravio.control.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.standin.StandInKeys;

public class WriteSkfInfoTest {

    @Test
    public void anOwnerFileThatCannotBeWrittenFailsTheInitialisation() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        // BLUE1's app_3 was issued with another PIN than the manage PIN
        Path app3 = StandInKeys.home().resolve("BLUE1/skf/apps/" + StandInKeys.APP3 + "/app.info");
        // Rewrites only the user_pin value of that app.info on disk, before initAdmin runs.
        Files.write(app3, new String(Files.readAllBytes(app3), "UTF-8")
                .replace("user_pin=" + StandInKeys.APP3_PIN, "user_pin=Mng-00000000").getBytes("UTF-8"));
        StandInKeys.initAdmin(api, ids);

        String blue = ids.get("BLUE1");
        assertFalse(api.recordKeyInitialize(blue, StandInKeys.user("user2")).getResult());
        // After the failed recordKeyInitialize, the device list still shows the label
        // KEY_BLUE_NOT_INIT.
        assertEquals("KEY_BLUE_NOT_INIT", api.getDeviceList().getData().stream()
                .filter(d -> d.getDeviceName().equals(blue)).findFirst().get().getLabel());
    }
}
