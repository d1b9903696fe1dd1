/*
 * Checks type "2" files and the permission rules between keys. keys() makes RED1 admin, BLUE1 role
 * 2 and BLUE2 role 3, then logs RED1 out. Each test logs its own key in and out. One test runs a
 * review key through a write, read, listing and signature check. One requires a record key's write
 * to BLUE2 to be refused with FILE_NO_PERMISSION. One requires the admin key's listing of BLUE2 to
 * fail while main-review.p7 is damaged and to succeed once it is restored.
 */
package org.welravio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.VerifyInfoRsp;
import org.welravio.constant.SDKStatusImp;

/**
 * Type "2" (review) files on BLUE2 as a review key (role 3, software cryptor); BLUE1 is a record
 * key (role 2).
 */
public class FileJobsReviewTest {

    private static final byte[] DATA = "review data".getBytes(StandardCharsets.UTF_8);

    private static APIService api;
    private static Map<String, String> ids;

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
        StandInKeys.initAdmin(api, ids);
        StandInKeys.initBlue(api, ids.get("BLUE1"), 2);
        StandInKeys.initBlue(api, ids.get("BLUE2"), 3);
        api.logout(ids.get("RED1"));
    }

    @Test
    public void reviewKeyWritesReadsListsAndVerifies() {
        String blue = ids.get("BLUE2");
        StandInKeys.login(api, blue, StandInKeys.PIN);
        assertEquals(Boolean.TRUE, api.createEncryptedDir(blue, "\\rev", "2").getData());
        assertEquals(Boolean.TRUE, api.writeEncryptedFile(blue, "\\rev", "r.txt", "2", DATA).getData());
        assertArrayEquals(DATA, api.readEncryptedFile(blue, "\\rev", "r.txt", "2").getData());
        // get(0) relies on r.txt being the only entry in \rev, which this test created.
        FileNodeRsp file = api.readEncryptedFileList(blue, "\\rev", "2").getData().get(0);
        assertEquals("r.txt", file.getName());
        assertEquals(3, file.getRole());
        // The listing gives the name, role and signature, but no file content.
        assertNull(file.getData());
        // The content is checked against the signature taken from the listing, and the signer is
        // named user3, the label of role 3.
        VerifyInfoRsp good = api.verifyFile(blue, DATA, file.getDataSign()).getData();
        assertTrue(good.isVerify());
        assertEquals("user3", good.getUserName());
        // Changed content with the same signature must fail to verify.
        assertFalse(api.verifyFile(blue, "altered".getBytes(StandardCharsets.UTF_8), file.getDataSign()).getData().isVerify());
        api.logout(blue);
    }

    @Test
    public void recordKeyMayNotTouchAnotherKey() {
        String record = ids.get("BLUE1");
        StandInKeys.login(api, record, StandInKeys.PIN);
        // BLUE1 is logged in but names BLUE2 as the target key.
        assertEquals(SDKStatusImp.FILE_NO_PERMISSION,
                api.writeEncryptedFile(ids.get("BLUE2"), "\\", "x.txt", "1", DATA).getStatus());
        api.logout(record);
    }

    @Test
    public void theAdminKeyPreparesItsKeysAgainAfterAFailedTry() throws Exception {
        String blue = ids.get("BLUE2");
        StandInKeys.login(api, blue, StandInKeys.PIN);
        // Gives BLUE2 one type "1" file for the admin listing to find; the result of the write is
        // not checked.
        api.writeEncryptedFile(blue, "\\", "a.txt", "1", DATA);
        api.logout(blue);
        Path review = StandInKeys.home().resolve("BLUE2").resolve("ha").resolve("tree").resolve("main-review.p7");
        byte[] saved = Files.readAllBytes(review);
        StandInKeys.login(api, ids.get("RED1"), StandInKeys.PIN);
        // Only this one listing runs with the damaged file, and finally writes the saved bytes
        // back even if the assertion throws.
        Files.write(review, "broken".getBytes(StandardCharsets.UTF_8));
        try {
            assertFalse(api.readEncryptedFileList(blue, "\\", "1").getResult());
        } finally {
            Files.write(review, saved);
        }
        // With the file restored, a second listing by the same admin session succeeds and finds
        // a.txt.
        assertEquals("a.txt", api.readEncryptedFileList(blue, "\\", "1").getData().get(0).getName());
        api.logout(ids.get("RED1"));
    }
}
