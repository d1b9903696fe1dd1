/*
 * Checks that an admin key can reset a blue key's user PIN. After fresh keys, RED1 is made admin,
 * the API unlocks BLUE1 with a new PIN, and InitSKFService must then reject the old PIN and accept
 * the new one.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.init.skf.InitSKFService;
import org.welravio.skf.bean.PinInfo;

public class UnlockTest {

    @Test
    public void adminKeyUnlocksABlueKey() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        StandInKeys.initAdmin(api, ids);
        assertEquals(Boolean.TRUE, api.unlock(ids.get("BLUE1"), "87654321").getData());

        InitSKFService init = InitSKFService.getInstance();
        // Checked over SKF by device name, apart from the API session that did the unlock.
        PinInfo old = init.verifyUserPin("BLUE1", "JITAPPLICATION_SM2", StandInKeys.PIN).getData();
        assertFalse(old.isVerify());
        assertTrue(init.verifyUserPin("BLUE1", "JITAPPLICATION_SM2", "87654321").getData().isVerify());
    }
}
