/*
 * Checks cleansing an initialised blue key. cleanseInitializeFile on BLUE1 succeeds, and the
 * listing then shows role -2 for it, while main-all.p7 stays in its HA tree. A second cleanse
 * reports UKEY_HAD_CLEAN, and BLUE1 can no longer log in.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.constant.SDKStatusImp;

public class CleanseBlueKeyTest {

    @Test
    public void cleansedBlueKeyIsUninitialisedAndKeepsItsHa() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        String blue = ids.get("BLUE1");
        StandInKeys.initAdmin(api, ids);
        StandInKeys.initBlue(api, blue, 2);
        assertEquals(Boolean.TRUE, api.cleanseInitializeFile(blue).getData());
        assertEquals(-2, api.getDeviceList().getData().stream().filter(d -> d.getDeviceName().equals(blue))
                .findFirst().get().getRole());
        assertTrue(Files.exists(StandInKeys.home().resolve("BLUE1/ha/tree/main-all.p7")));
        assertEquals(SDKStatusImp.UKEY_HAD_CLEAN, api.cleanseInitializeFile(blue).getStatus());
        // With RED1 logged out, the login on BLUE1 below fails with UKEY_NOT_INITIALIZED.
        api.logout(ids.get("RED1"));
        assertEquals(SDKStatusImp.UKEY_NOT_INITIALIZED, api.login(blue, StandInKeys.PIN).getStatus());
    }
}
