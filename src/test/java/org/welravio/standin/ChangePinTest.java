/*
 * Follows one PIN change on RED1 from start to end. A change is refused before login and refused
 * with a wrong old PIN. With the right old PIN it succeeds and logs the key out. After that the
 * old PIN fails and the new one works. Last, the control service changes the PIN back without a
 * logout.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.constant.SDKStatusImp;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.PinInfo;

public class ChangePinTest {

    @Test
    public void changePinThenLogInWithTheNewPin() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        String red = ids.get("RED1");
        assertEquals(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.changePin(red, StandInKeys.PIN, "87654321").getStatus());
        StandInKeys.login(api, red, StandInKeys.PIN);
        // A wrong old PIN is reported with the SKF status SAR_PIN_INCORRECT instead of an SDK
        // status.
        assertEquals(SKFStatus.SAR_PIN_INCORRECT, api.changePin(red, "00000000", "87654321").getStatus());

        StandInKeys.login(api, red, StandInKeys.PIN);
        assertEquals(Boolean.TRUE, api.changePin(red, StandInKeys.PIN, "87654321").getData());
        // logged out; listings must not retry the old PIN
        api.getDeviceList();
        api.getDeviceList();
        PinInfo old = api.login(red, StandInKeys.PIN).getData();
        assertFalse(old.isVerify());
        // The remaining count must be exactly 9 after the two listings and this one failed login.
        assertEquals(Long.valueOf(9), old.getPulRemainRetryCount());
        assertTrue(api.login(red, "87654321").getData().isVerify());

        // a change through the control service keeps the key logged in, with the new PIN saved
        assertEquals(Boolean.TRUE, IControlServiceImpl.getInstance().changePin(red, "87654321", StandInKeys.PIN).getData());
        api.getDeviceList();
        // A key that is not logged in gets UKEY_NOT_LOGGED_IN from logout, so TRUE here shows the
        // key stayed logged in through the change and the listing.
        assertEquals(Boolean.TRUE, api.logout(red).getData());
    }
}
