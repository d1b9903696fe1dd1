package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.constant.SDKStatusImp;

public class AdminKeyInitializeTest {

    @Test
    public void redKeyBecomesTheAdminKey() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        String red = ids.get("RED1");
        // the settings load with the first admin job, so the test settings can still be chosen
        assertTrue(APIServiceImpl.initTestEnv());
        StandInKeys.login(api, red, StandInKeys.PIN);
        // RED1 is logged in before adminKeyInitialize, and the job ends with the key logged out.
        assertEquals(Boolean.TRUE, api.adminKeyInitialize(red, StandInKeys.user("admin")).getData());

        DeviceInfoRsp rsp = api.getDeviceList().getData().stream()
                .filter(d -> d.getDeviceName().equals(red)).findFirst().get();
        // Role 1 marks the admin key. Before the job, RED1 lists with -1.
        assertEquals(1, rsp.getRole());
        assertEquals("admin", rsp.getLabel());
        // logged out by the job
        assertEquals(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.logout(red).getStatus());
        // now the settings are loaded and stay as they are
        assertFalse(APIServiceImpl.initTestEnv());
    }
}
