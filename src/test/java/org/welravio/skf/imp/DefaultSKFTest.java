package org.welravio.skf.imp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jna.ptr.PointerByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welravio.base.DLLLoaderV2;
import org.welravio.standin.StandInKeys;

/** DefaultSKF's own state on a stand-in key: handle references. */
public class DefaultSKFTest {

    private DefaultSKF skf;

    @Before
    public void connect() throws Exception {
        StandInKeys.fresh();
        skf = new DefaultSKF();
        skf.setUkey(DLLLoaderV2.loadSKF());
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
        assertNull(key.getValue());
    }
}
