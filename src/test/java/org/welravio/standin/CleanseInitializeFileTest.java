/*
 * Checks cleansing the admin key. Once RED1 is initialised as admin, a cleanse of BLUE1, which was
 * never initialised, reports UKEY_HAD_CLEAN. The cleanse of RED1 succeeds and lists it with role
 * -1. A second cleanse of RED1 is then refused with UKEY_RIGHT_ERROR.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.constant.SDKStatusImp;

public class CleanseInitializeFileTest {

    @Test
    public void cleansingTheRedKeyMakesItUninitialised() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        String red = ids.get("RED1");
        StandInKeys.initAdmin(api, ids);
        // a key without an owner file has nothing to cleanse
        assertEquals(SDKStatusImp.UKEY_HAD_CLEAN, api.cleanseInitializeFile(ids.get("BLUE1")).getStatus());
        // Only RED1 is cleansed; BLUE1 was refused above without a change.
        assertEquals(Boolean.TRUE, api.cleanseInitializeFile(red).getData());
        assertEquals(-1, api.getDeviceList().getData().stream()
                .filter(d -> d.getDeviceName().equals(red)).findFirst().get().getRole());
        // the active key is no longer an admin key
        assertEquals(SDKStatusImp.UKEY_RIGHT_ERROR, api.cleanseInitializeFile(red).getStatus());
    }
}
