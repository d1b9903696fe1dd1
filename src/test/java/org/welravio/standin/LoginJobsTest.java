/*
 * Tests logging RED1 in and out through APIService, using device ids taken from the SKF listing.
 * The keys are copied once for the class, and the @After logout makes each test start with RED1
 * logged out. The tests check that a wrong PIN is reported without being logged, that an extra
 * container does not break login, that logout holds through a device listing, and that an
 * uninitialised key is refused.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.common.rsp.BaseResult;
import org.welravio.constant.SDKStatusImp;
import org.welravio.skf.bean.PinInfo;

/** Login and logout of the red key. */
public class LoginJobsTest {

    private static APIService api;
    private static Map<String, String> ids;

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
    }

    /**
     * Runs after every test, even when RED1 was never logged in; the result is ignored.
     */
    @After
    public void logout() {
        api.logout(ids.get("RED1"));
    }

    @Test
    public void loginChecksThePin() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured only around the failing login and restored in finally, so a failure
        // cannot leave System.err redirected for later tests.
        System.setErr(new PrintStream(log, true));
        BaseResult<PinInfo, ?> wrong;
        try {
            wrong = api.login(ids.get("RED1"), "00000000");
        } finally {
            System.setErr(err);
        }
        // the failed SKF_VerifyPIN is logged with its parameters, but not with the PIN
        assertTrue(log.toString().contains("SKF_VerifyPIN"));
        assertFalse(log.toString().contains("00000000"));
        // The call itself succeeds; only isVerify reports the wrong PIN.
        assertTrue(wrong.getResult());
        assertFalse(wrong.getData().isVerify());
        // Nine retries remain after this single wrong attempt, so this holds only while no earlier
        // test in the class entered a wrong RED1 PIN.
        assertEquals(Long.valueOf(9), wrong.getData().getPulRemainRetryCount());
        assertTrue(api.login(ids.get("RED1"), StandInKeys.PIN).getData().isVerify());
    }

    @Test
    public void loginWithContainerNamesOver64Bytes() throws Exception {
        Path containers = StandInKeys.home().resolve("RED1/skf/apps/JITAPPLICATION_SM2/containers");
        // The extra container folder is deleted in finally, so the other tests see RED1 as issued.
        Path more = Files.createDirectories(containers.resolve("SM2Container-archive-of-the-first-quarter-of-the-year"));
        try {
            StandInKeys.login(api, ids.get("RED1"), StandInKeys.PIN);
        } finally {
            Files.delete(more);
        }
    }

    @Test
    public void logoutEndsTheSessionForGood() {
        StandInKeys.login(api, ids.get("RED1"), StandInKeys.PIN);
        // BLUE1 has no session, so its logout reports UKEY_NOT_LOGGED_IN and leaves RED1 logged
        // in.
        assertEquals(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.logout(ids.get("BLUE1")).getStatus());
        assertEquals(Boolean.TRUE, api.logout(ids.get("RED1")).getData());
        // a listing must not log the key back in with the saved PIN
        api.getDeviceList();
        // A second logout must find no session, which shows the listing did not log RED1 back in.
        assertEquals(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.logout(ids.get("RED1")).getStatus());
    }

    @Test
    public void uninitialisedBlueKeyCannotLogIn() {
        assertEquals(SDKStatusImp.UKEY_NOT_INITIALIZED, api.login(ids.get("BLUE1"), StandInKeys.PIN).getStatus());
    }
}
