/*
 * Removes BLUE2's key info and writes it again with writeKeyInfo, using the admin and user PINs.
 * The test then checks the key type reads back, that the refreshed API listing still shows no
 * role, and that BLUE1, which still has key info, is refused.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.init.bean.KeyInfo;
import org.welravio.init.skf.InitSKFService;
import org.welravio.skf.SKFStatus;

public class WriteKeyInfoTest {

    @Test
    public void tagAnUntaggedKey() throws Exception {
        // home() only reads UKEY_HOME, so this path can be built before fresh() recreates the
        // folder.
        Path app2 = StandInKeys.home().resolve("BLUE2/skf/apps/" + StandInKeys.APP2);
        APIService api = StandInKeys.fresh();
        // Both the file and its attrs entry are deleted, so the key has no key info at all.
        Files.delete(app2.resolve("files/key-info.json"));
        Files.delete(app2.resolve("attrs/key-info.json"));
        InitSKFService init = InitSKFService.getInstance();

        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setKeyType("BLUE");
        assertTrue(init.writeKeyInfo(keyInfo, "BLUE2", StandInKeys.ADMIN_PIN, StandInKeys.PIN).getResult());
        assertEquals("BLUE", init.readKeyInfo("BLUE2").getData());
        String id = init.getKeySerialNumber("BLUE2").getData();
        init.fleshDevice(id);
        // -2 is the role of a key that has been tagged but not given a blue role.
        assertEquals(-2, api.getDeviceList().getData().stream().filter(d -> d.getDeviceName().equals(id))
                .findFirst().get().getRole());
        assertEquals(SKFStatus.SAR_FILE_ALREADY_EXIST,
                init.writeKeyInfo(keyInfo, "BLUE1", StandInKeys.ADMIN_PIN, StandInKeys.PIN).getStatus());
    }
}
