/*
 * Sets up RED1 as a logged-in admin once, then tries two blue-key initialisations that must fail.
 * One is genkey on a key without a blue role, and one is record initialisation of a key missing
 * its review certificate. Both must fail with a status and leave the key unchanged and usable.
 * Both tests share the same copied keys, so BLUE2 stays without its review certificate for the
 * rest of the class.
 */
package org.welravio.storage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.constant.SDKStatusImp;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.standin.StandInKeys;

/** Blue-key initialisations that cannot go through, with the admin key (RED1) logged in. */
public class InitUKeyFilesTest {

    private static APIService api;
    private static Map<String, String> ids;

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
        StandInKeys.initAdmin(api, ids);
    }

    @Test
    public void genkeyForAKeyWithoutABlueRoleLeavesItsStorageAlone() {
        // BLUE1 has not been given a role (-2)
        assertEquals(SDKStatusImp.UKEY_RIGHT_ERROR, IStorageServiceImpl.getInstance()
                .genkey(IControlServiceImpl.getInstance().getuKeyWrap(), ids.get("BLUE1")).getStatus());
        // A refused genkey must not create BLUE1's ha/tree folder.
        assertFalse(Files.exists(StandInKeys.home().resolve("BLUE1/ha/tree")));
    }

    @Test
    public void aKeyWithoutItsReviewCertificateIsRefusedAndStaysUsable() throws Exception {
        Path app3 = StandInKeys.home().resolve("BLUE2/skf/apps/" + StandInKeys.APP3);
        // Both the file and its attrs entry are removed, so the review certificate is gone from
        // app_3.
        Files.delete(app3.resolve("files/review.cert"));
        Files.delete(app3.resolve("attrs/review.cert"));
        assertEquals(SDKStatusImp.FILE_NOT_FOUND, api.recordKeyInitialize(ids.get("BLUE2"), StandInKeys.user("u")).getStatus());
        // After the refusal, BLUE2 still reports as present.
        assertTrue(api.checkDeviceState(ids.get("BLUE2")).getData());
    }
}
