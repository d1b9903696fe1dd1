/*
 * Simulates unplugging RED1 by renaming its folder while it is logged in. The test polls until the
 * listing drops to two keys, then checks that the key reads as absent and refuses login, and that
 * moving the folder back lists three keys again.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.constant.SDKStatusImp;

public class UnplugTest {

    @Test
    public void removingTheKeyFolderEndsItsSession() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        String red = ids.get("RED1");
        StandInKeys.login(api, red, StandInKeys.PIN);

        Path key = StandInKeys.home().resolve("RED1");
        Path away = StandInKeys.home().resolve(".RED1");
        Files.move(key, away);
        // the monitor thread drops the key when the removal event arrives
        for (int i = 0; i < 50 && api.getDeviceList().getData().size() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, api.getDeviceList().getData().size());
        assertFalse(api.checkDeviceState(red).getData());
        assertEquals(SDKStatusImp.UKEY_NOT_FOUND, api.login(red, StandInKeys.PIN).getStatus());

        // The listing must show the returned key at once, without polling.
        Files.move(away, key);
        assertEquals(3, api.getDeviceList().getData().size());
    }
}
