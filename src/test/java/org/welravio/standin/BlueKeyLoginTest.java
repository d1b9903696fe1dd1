/*
 * Checks what initialised blue keys can do once logged in. keys() makes RED1 admin, BLUE1 role 2
 * and BLUE2 role 4, then logs RED1 out. logout() logs both blue keys out after each test, so every
 * test starts with no key logged in. The tests cover an encrypted write and read, refusal of
 * admin-only calls, the certificate chain inside a file's signature, and the storage report of
 * another key.
 */
package org.welravio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.constant.SDKStatusImp;

/** Logins of initialised blue keys: BLUE1 as a record key (2), BLUE2 as record and review (4). */
public class BlueKeyLoginTest {

    private static APIService api;
    private static Map<String, String> ids;
    private static final byte[] DATA = "blue data".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
        StandInKeys.initAdmin(api, ids);
        StandInKeys.initBlue(api, ids.get("BLUE1"), 2);
        StandInKeys.initBlue(api, ids.get("BLUE2"), 4);
        api.logout(ids.get("RED1"));
    }

    @After
    public void logout() {
        // Both keys are logged out whether or not the test logged them in, and the results are not
        // checked.
        api.logout(ids.get("BLUE1"));
        api.logout(ids.get("BLUE2"));
    }

    @Test
    public void recordKeyLogsInWithItsKeys() {
        String blue = ids.get("BLUE1");
        StandInKeys.login(api, blue, StandInKeys.PIN);
        // The Java literal "\\" is a single backslash, the root folder of the key's tree.
        assertEquals(Boolean.TRUE, api.writeEncryptedFile(blue, "\\", "a.txt", "1", DATA).getData());
        assertArrayEquals(DATA, api.readEncryptedFile(blue, "\\", "a.txt", "1").getData());
        // only the admin key initialises keys
        assertEquals(SDKStatusImp.UKEY_RIGHT_ERROR, api.recordKeyInitialize(ids.get("BLUE2"), StandInKeys.user("x")).getStatus());
        // deprecated: answers ok and formats nothing
        assertTrue(api.formatKey(blue, StandInKeys.PIN).getResult());
        // The same bytes come back after formatKey, so the earlier write is still on the key.
        assertArrayEquals(DATA, api.readEncryptedFile(blue, "\\", "a.txt", "1").getData());
    }

    @Test
    public void reviewKeySignsWithAChildCertificate() throws Exception {
        String blue = ids.get("BLUE2");
        StandInKeys.login(api, blue, StandInKeys.PIN);
        assertEquals(Boolean.TRUE, api.writeEncryptedFile(blue, "\\", "r.txt", "2", DATA).getData());
        List<FileNodeRsp> list = api.readEncryptedFileList(blue, "\\", "2").getData();
        FileNodeRsp file = list.stream().filter(f -> "r.txt".equals(f.getName())).findFirst().get();
        CryptUtilManagement crypt = CryptUtilManagement.getInstance();
        // The signature carries at least two certificates in order: a child certificate first and
        // the key's own sign certificate second.
        List<X509Certificate> certs = crypt.p7ParseSignedData(file.getDataSign()).getCerts();
        X509Certificate keySign = crypt.getCertificateFromBase64Str(api.getUserInfo(blue).getData().getSignCert());
        assertEquals(keySign, certs.get(1));
        // verify throws, and so fails the test, unless the child certificate was signed by the
        // key's sign key.
        certs.get(0).verify(keySign.getPublicKey());
        assertTrue(certs.get(0).getSubjectX500Principal().getName().contains("CN=user4"));
    }

    @Test
    public void getDeviceStorageInfo() {
        StandInKeys.login(api, ids.get("BLUE1"), StandInKeys.PIN);
        // BLUE1 is logged in but asks about BLUE2. The report must come back with a total of 64 *
        // 1024 * 1024 = 67108864 bytes.
        DeviceStorageInfoRsp info = api.getDeviceStorageInfo(ids.get("BLUE2")).getData();
        assertEquals(64L * 1024 * 1024, info.getTotalSize());
        // Free space must lie strictly between 0 and the total, so part of BLUE2's storage is in
        // use.
        assertTrue(info.getFreeSize() > 0 && info.getFreeSize() < info.getTotalSize());
        // The same request for the red key is refused with UKEY_RIGHT_ERROR.
        assertEquals(SDKStatusImp.UKEY_RIGHT_ERROR, api.getDeviceStorageInfo(ids.get("RED1")).getStatus());
    }
}
