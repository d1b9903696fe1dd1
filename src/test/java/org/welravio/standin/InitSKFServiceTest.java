package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.welravio.standin.StandInKeys.ADMIN_PIN;
import static org.welravio.standin.StandInKeys.APP2;
import static org.welravio.standin.StandInKeys.APP3;
import static org.welravio.standin.StandInKeys.APP3_PIN;
import static org.welravio.standin.StandInKeys.PIN;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.init.skf.InitSKFService;
import org.welravio.skf.SKFStatus;

/** Key issuing through InitSKFService, which takes SKF device names. */
public class InitSKFServiceTest {

    /**
     * Set once in keys() and shared by every test, so a test that changes a key must leave it
     * usable for the tests after it.
     */
    private static APIService api;
    private static InitSKFService init;

    /**
     * fresh() deletes $UKEY_HOME and copies stubs/keys into it before the SDK is pointed at it, so
     * this runs once before any test in the class.
     */
    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        init = InitSKFService.getInstance();
    }

    /**
     * Keyed by SKF device name; if two keys shared a name, the one listed last would win.
     */
    private static Map<String, DeviceInfo> listed() {
        Map<String, DeviceInfo> byName = new HashMap<>();
        init.getDeviceInfoList().getData().forEach(d -> byName.put(d.getDeviceName(), d));
        return byName;
    }

    @Test
    public void listingAndKeyInfo() {
        Map<String, DeviceInfo> byName = listed();
        assertEquals(new HashSet<>(java.util.Arrays.asList("RED1", "BLUE1", "BLUE2")), byName.keySet());
        assertEquals("RED", byName.get("RED1").getKeyType());
        assertEquals("Maplecrest", byName.get("BLUE1").getKeyMaker());
        assertEquals("RED", init.readKeyInfo("RED1").getData());
        assertEquals("BLUE", init.readKeyInfo("BLUE2").getData());
        // A blank device name matches no key and gives USBKEY_NOT_EXIST instead of a key type.
        assertEquals(SKFStatus.USBKEY_NOT_EXIST, init.readKeyInfo("").getStatus());
    }

    @Test
    public void keySerialNumberIsTheApiDeviceId() {
        // The API names each device by the key's serial number, so the set of API names must equal
        // the three serials read through SKF.
        List<String> apiIds = api.getDeviceList().getData().stream().map(d -> d.getDeviceName()).collect(Collectors.toList());
        assertEquals(new HashSet<>(apiIds), new HashSet<>(java.util.Arrays.asList(init.getKeySerialNumber("RED1").getData(),
                init.getKeySerialNumber("BLUE1").getData(), init.getKeySerialNumber("BLUE2").getData())));
        assertEquals(SKFStatus.USBKEY_NOT_EXIST, init.getKeySerialNumber("").getStatus());
    }

    @Test
    public void verifyUserAndAdminPins() {
        assertTrue(init.verifyUserPin("RED1", APP2, PIN).getData().isVerify());
        // A wrong PIN still returns PinInfo data; the failure shows only in isVerify.
        assertFalse(init.verifyUserPin("RED1", APP2, "00000000").getData().isVerify());
        assertTrue(init.verifyAdminPin("RED1", APP2, ADMIN_PIN).getData().isVerify());
        // The user PIN is not accepted as the admin PIN of the same application.
        assertFalse(init.verifyAdminPin("RED1", APP2, PIN).getData().isVerify());
    }

    @Test
    public void certificatesAreThoseOfEachKey() {
        String redEnc = init.getEncryptCert("RED1").getData();
        String blueEnc = init.getEncryptCert("BLUE1").getData();
        String redSign = init.getSignCert("RED1").getData();
        String blueSign = init.getSignCert("BLUE1").getData();
        assertNotEquals(redEnc, blueEnc);
        assertNotEquals(redSign, blueSign);
        // Each key's certificate read over SKF must match the one the API keeps for that serial,
        // so RED1 and BLUE1 are not mixed up.
        assertEquals(api.getUserInfo(init.getKeySerialNumber("BLUE1").getData()).getData().getEncryptCert(), blueEnc);
        assertEquals(api.getUserInfo(init.getKeySerialNumber("RED1").getData()).getData().getSignCert(), redSign);
        // NOKEY matches no device, so getResult is false.
        assertFalse(init.getEncryptCert("NOKEY").getResult());
    }

    @Test
    public void setKeyLabel() throws Exception {
        assertTrue(init.setKeyLabel("BLUE1", "blue-one").getResult());
        // the SDK reads a label when it first finds a key, so look at the key itself
        assertTrue(Files.readAllLines(StandInKeys.home().resolve("BLUE1/skf/dev.info")).contains("label=blue-one"));
        assertFalse(init.setKeyLabel("NOKEY", "x").getResult());
    }

    @Test
    public void ownerInfoThenFleshDevice() {
        // BLUE2 as issued has no owner info file yet.
        assertEquals(SKFStatus.SAR_FILE_NOT_EXIST, init.readOwnerInfo("BLUE2").getStatus());
        OwnerInfo owner = new OwnerInfo();
        owner.setUserName("owner");
        owner.setUserDepartment("QA");
        owner.setRole(2);
        String serial = init.getKeySerialNumber("BLUE2").getData();
        owner.setKeySerialNumber(serial);
        // Owner info is written under app_3, so the JITAPPLICATION_SM2 user PIN is refused and
        // only APP3_PIN works.
        assertEquals(SKFStatus.SAR_PIN_INCORRECT, init.writeOwnerInfo(owner, "BLUE2", PIN).getStatus());
        assertTrue(init.writeOwnerInfo(owner, "BLUE2", APP3_PIN).getResult());
        assertEquals("owner", init.readOwnerInfo("BLUE2").getData().getUserName());

        // the SDK reads the new role once the device is refreshed
        assertTrue(init.fleshDevice(serial).getResult());
        // After fleshDevice, the API listing entry for that serial reports role 2, the role
        // written into the owner info above.
        assertEquals(2, api.getDeviceList().getData().stream().filter(d -> d.getDeviceName().equals(serial))
                .findFirst().get().getRole());
    }

    @Test
    public void adminAndReviewCertificatesAreWrittenOnce() {
        // Any certificate will do as content, so BLUE1's encrypt certificate is reused.
        String cert = init.getEncryptCert("BLUE1").getData();
        assertTrue(init.writeAdminEncryptCert(cert, "RED1", APP3_PIN).getResult());
        assertTrue(init.writeReviewEncryptCert(cert, "RED1", APP3_PIN).getResult());
        // The admin certificate lands in app_3 as the file admin.cert.
        assertEquals(cert, init.readFile("RED1", APP3, "admin.cert").getData());
        // BLUE1 as issued already holds both certificates, so a second write is refused and does
        // not overwrite them.
        assertEquals(SKFStatus.SAR_FILE_ALREADY_EXIST, init.writeAdminEncryptCert(cert, "BLUE1", APP3_PIN).getStatus());
        assertEquals(SKFStatus.SAR_FILE_ALREADY_EXIST, init.writeReviewEncryptCert(cert, "BLUE1", APP3_PIN).getStatus());
    }

    @Test
    public void writeFileThenReadIt() {
        byte[] content = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        assertTrue(init.writeFile("notes.json", content, "BLUE1", APP3_PIN).getResult());
        assertEquals("{\"a\":1}", init.readFile("BLUE1", APP3, "notes.json").getData());
        // RED1 already has review.init, so writeFile will not replace an existing file.
        assertEquals(SKFStatus.SAR_FILE_ALREADY_EXIST, init.writeFile("review.init", content, "RED1", APP3_PIN).getStatus());
        // Reading a name that was never written gives SAR_FILE_NOT_EXIST.
        assertEquals(SKFStatus.SAR_FILE_NOT_EXIST, init.readFile("BLUE1", APP3, "none.json").getStatus());
        assertEquals(SKFStatus.USBKEY_NOT_EXIST, init.readFile("", APP3, "notes.json").getStatus());
    }

    @Test
    public void checkFileExistAndDelete() {
        assertTrue(init.writeFile("gone.txt", new byte[]{1}, "BLUE2", APP3_PIN).getResult());
        // With false the call only checks that the file exists.
        assertTrue(init.checkFileExist("BLUE2", APP3, "gone.txt", false, APP3_PIN).getResult());
        // With true the check still succeeds and also removes the file, as the next line shows.
        assertTrue(init.checkFileExist("BLUE2", APP3, "gone.txt", true, APP3_PIN).getResult());
        assertEquals(SKFStatus.SAR_FILE_NOT_EXIST, init.checkFileExist("BLUE2", APP3, "gone.txt", false, APP3_PIN).getStatus());
    }

    @Test
    public void changeUserPin() {
        // A wrong old PIN is refused, and BLUE1 keeps its PIN.
        assertEquals(SKFStatus.SAR_PIN_INCORRECT, init.changeUserPin("00000000", "87654321", APP2, "BLUE1").getStatus());
        assertTrue(init.changeUserPin(PIN, "87654321", APP2, "BLUE1").getResult());
        assertTrue(init.verifyUserPin("BLUE1", APP2, "87654321").getData().isVerify());
        // Sets the PIN back so later tests in the class still find BLUE1 with PIN.
        assertTrue(init.changeUserPin("87654321", PIN, APP2, "BLUE1").getResult());
    }
}
