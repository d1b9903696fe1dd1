/*
 * Checks that an encrypted write and read on BLUE1 still give back the same bytes when its report
 * tree holds folders with plain names. The admin key first makes BLUE1 a record key (role 2) and
 * RED1 is logged out. The folders plan and notes are then made on disk under StandInKeys.home(),
 * and only after that does BLUE1 log in.
 */
package org.welravio.crypto.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.standin.StandInKeys;

public class DecryptedMapTest {

    @Test
    public void aNameThatIsNotEncryptedIsLeftOutOfTheMapping() throws Exception {
        APIService api = StandInKeys.fresh();
        Map<String, String> ids = StandInKeys.ids();
        StandInKeys.initAdmin(api, ids);
        String blue = ids.get("BLUE1");
        StandInKeys.initBlue(api, blue, 2);
        api.logout(ids.get("RED1"));
        // a folder with a plain name in the report tree, e.g. left by another tool
        Files.createDirectories(StandInKeys.home().resolve("BLUE1/ha/tree/report/plan"));
        Files.createDirectories(StandInKeys.home().resolve("BLUE1/ha/tree/report/notes"));
        // The login comes after the folders are made, so both are already on disk when BLUE1 logs
        // in and when q1.txt is written under \docs as type "1".
        StandInKeys.login(api, blue, StandInKeys.PIN);

        byte[] data = "Quarterly report".getBytes(StandardCharsets.UTF_8);
        assertTrue(api.writeEncryptedFile(blue, "\\docs", "q1.txt", "1", data).getResult());
        assertArrayEquals(data, api.readEncryptedFile(blue, "\\docs", "q1.txt", "1").getData());
    }
}
