package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.welravio.api.APIService;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.skf.InitSKFService;
import org.welravio.skf.bean.PinInfo;

/**
 * Test helper: a fresh copy of stubs/keys under $UKEY_HOME (set by the Maven build) and the short
 * chains of jobs that other jobs start from.
 */
public final class StandInKeys {

    public static final String PIN = "12345678";
    /** app_3's user PIN on every stand-in key (the plaintext of MANAGE_PIN) */
    public static final String APP3_PIN = "Mng-48213907";
    /** the admin PIN of both applications (the plaintext of UNLOCK) */
    public static final String ADMIN_PIN = "Ulk-73526148";
    public static final String APP2 = "JITAPPLICATION_SM2";
    public static final String APP3 = "app_3";

    private StandInKeys() {
    }

    public static Path home() {
        // UKEY_HOME must be set; otherwise Paths.get is given null and throws.
        return Paths.get(System.getenv("UKEY_HOME"));
    }

    /** Replaces $UKEY_HOME with the keys as issued and points the SDK at the test settings. */
    public static APIService fresh() throws IOException {
        // Deleting first clears everything an earlier run left, including folders that were moved
        // or files that were broken.
        delete(home());
        Path keys = Paths.get("stubs", "keys");
        try (Stream<Path> walk = Files.walk(keys)) {
            // Files.walk yields each directory before its contents, so a directory exists before
            // its files are copied into it.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = home().resolve(keys.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        APIServiceImpl.initTestEnv();
        return APIServiceImpl.getInstance();
    }

    public static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted. A failed File.delete is ignored.
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** The API's device id of each key, by SKF device name. */
    public static Map<String, String> ids() {
        Map<String, String> ids = new HashMap<>();
        for (DeviceInfo info : InitSKFService.getInstance().getDeviceInfoList().getData()) {
            // The serial number is the id the API takes for the device.
            ids.put(info.getDeviceName(), info.getSerialNumber());
        }
        return ids;
    }

    public static UserInfoReq user(String name) {
        UserInfoReq req = new UserInfoReq();
        req.setUserName(name);
        req.setUserDepartment("QA");
        req.setUserIdentityNumber("110101199001011234");
        return req;
    }

    public static void login(APIService api, String id, String pin) {
        PinInfo pinInfo = api.login(id, pin).getData();
        // Null data counts as a failed login.
        assertTrue(pinInfo != null && pinInfo.isVerify());
    }

    /** RED1 becomes an admin key (role 1) and stays logged in. */
    public static void initAdmin(APIService api, Map<String, String> ids) {
        login(api, ids.get("RED1"), PIN);
        assertTrue(api.adminKeyInitialize(ids.get("RED1"), user("admin")).getResult());
        // Logging in again after the initialise is what leaves the admin key logged in.
        login(api, ids.get("RED1"), PIN);
    }

    /** With the admin key logged in, initialises the blue key id to role 2, 3 or 4. */
    public static void initBlue(APIService api, String id, int role) {
        UserInfoReq user = user("user" + role);
        // Any role other than 2 or 3 takes the record-and-review branch.
        BaseResult<Boolean, IBaseStatus> result = role == 2 ? api.recordKeyInitialize(id, user)
                : role == 3 ? api.reviewKeyInitialize(id, user) : api.recordAndReviewKeyInitialize(id, user);
        assertEquals(Boolean.TRUE, result.getData());
    }

    /** RED1 initialises the blue key named blue to the role, logs out, and the blue key logs in. */
    public static String blueLoggedIn(APIService api, Map<String, String> ids, String blue, int role) {
        initAdmin(api, ids);
        initBlue(api, ids.get(blue), role);
        // RED1 logs out before the blue key logs in, so only the blue key has a session.
        api.logout(ids.get("RED1"));
        login(api, ids.get(blue), PIN);
        return ids.get(blue);
    }
}
