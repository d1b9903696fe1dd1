/*
 * Checks key initialisation by the admin key. keys() makes the keys fresh once and initialises
 * RED1 as admin. Each test then initialises a blue key to a role and checks the role and label in
 * the device listing. For BLUE1 it also checks the names in its HA root. listed finds a key's
 * entry in getDeviceList by the id that ids maps its name to. haRoot reads the names directly
 * under the key's ha/tree folder on disk. The two tests use different blue keys.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.constant.SDKStatusImp;

/** The admin key (RED1, role 1) initialises the blue keys. */
public class BlueKeyInitializeTest {

    private static APIService api;
    private static Map<String, String> ids;

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
        StandInKeys.initAdmin(api, ids);
    }

    private static DeviceInfoRsp listed(String name) {
        // get() throws NoSuchElementException when the key is missing from the listing, which
        // fails the test.
        return api.getDeviceList().getData().stream().filter(d -> d.getDeviceName().equals(ids.get(name))).findFirst().get();
    }

    /** The HA of the key: its folders and files at the root. */
    private static Set<String> haRoot(String name) {
        // list() gives null when the folder is absent, and Arrays.asList then throws a
        // NullPointerException.
        return new HashSet<>(Arrays.asList(StandInKeys.home().resolve(name + "/ha/tree").toFile().list()));
    }

    @Test
    public void recordKeyInitialize() {
        // The label expected is "user" followed by the role number, here user2, as user4 is for
        // role 4 in the other test.
        StandInKeys.initBlue(api, ids.get("BLUE1"), 2);
        assertEquals(2, listed("BLUE1").getRole());
        assertEquals("user2", listed("BLUE1").getLabel());
        assertEquals(new HashSet<>(Arrays.asList("logs", "report", "report-sign", "review", "review-sign", "report-info",
                "review-info", "need-review", "main-all.p7", "main-review.p7")), haRoot("BLUE1"));
        // main-all.p7 must hold content, not just exist.
        assertTrue(new File(StandInKeys.home().toFile(), "BLUE1/ha/tree/main-all.p7").length() > 0);
        // the red key itself is not a blue key
        assertEquals(SDKStatusImp.UKEY_RIGHT_ERROR, api.recordKeyInitialize(ids.get("RED1"), StandInKeys.user("x")).getStatus());
    }

    @Test
    public void reviewThenRecordAndReviewKeyInitialize() {
        // BLUE2 is made role 3 first and then initialised again as role 4. The listing must then
        // show the later role and its label.
        StandInKeys.initBlue(api, ids.get("BLUE2"), 3);
        assertEquals(3, listed("BLUE2").getRole());
        assertTrue(haRoot("BLUE2").contains("main-review.p7"));
        StandInKeys.initBlue(api, ids.get("BLUE2"), 4);
        assertEquals(4, listed("BLUE2").getRole());
        assertEquals("user4", listed("BLUE2").getLabel());
    }
}
