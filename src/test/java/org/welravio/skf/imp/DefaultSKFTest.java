/*
 * Checks DefaultSKF's own bookkeeping on RED1. Before each test the keys are made fresh, the SKF
 * library is loaded through DLLLoaderV2 and RED1 is connected. After each test closeDefault runs.
 * One test requires closeHandle to null the reference it was given. The other requires
 * exportCertificate to follow whichever container is currently open.
 */
package org.welravio.skf.imp;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welravio.base.DLLLoaderV2;
import org.welravio.standin.StandInKeys;

/** DefaultSKF's own state on a stand-in key: handle references and the certificate cache. */
public class DefaultSKFTest {

    private DefaultSKF skf;

    @Before
    public void connect() throws Exception {
        StandInKeys.fresh();
        skf = new DefaultSKF();
        skf.setUkey(DLLLoaderV2.loadSKF());
        // A failed connect stops the test here, since every test needs the device connected.
        assertTrue(skf.connectDev("RED1").getResult());
    }

    @After
    public void close() {
        skf.closeDefault();
    }

    @Test
    public void closeHandleClearsTheReference() {
        PointerByReference key = skf.setSymmKey(new byte[16], 1026).getData();
        assertTrue(skf.closeHandle(key).getResult());
        // closeHandle must clear the caller's reference as well as close the handle, so a later
        // read of it gives null.
        assertNull(key.getValue());
    }

    @Test
    public void certificateOfTheOpenContainer() throws Exception {
        // a second container in RED1's application, holding BLUE1's keys and certificates
        Path from = StandInKeys.home().resolve("BLUE1/skf/apps/JITAPPLICATION_SM2/containers/SM2Container");
        Path to = StandInKeys.home().resolve("RED1/skf/apps/JITAPPLICATION_SM2/containers/SM2Container2");
        Files.createDirectories(to);
        // Copies every file of BLUE1's container into a new container of RED1's application, so
        // the two containers hold different keys' certificates.
        for (Path file : Files.newDirectoryStream(from)) {
            Files.copy(file, to.resolve(file.getFileName()));
        }
        assertTrue(skf.openApplication(StandInKeys.APP2).getResult());
        assertTrue(skf.openContainer("SM2Container").getResult());
        String first = skf.exportCertificate(false).getData();
        // Closing the first container before opening the second makes the next export come from
        // SM2Container2.
        skf.closeContainer();
        assertTrue(skf.openContainer("SM2Container2").getResult());
        assertNotEquals(first, skf.exportCertificate(false).getData());
    }
}
