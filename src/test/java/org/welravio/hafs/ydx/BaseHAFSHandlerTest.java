package org.welravio.hafs.ydx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.impl.BaseStatusImp;

public class BaseHAFSHandlerTest {

    @Test
    public void pinIsNotLoggedWhenVerifyCannotBeCalled() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            // No HAFS_VerifyPIN(Integer, String) exists on the target, so the lookup fails.
            BaseResult result = BaseHAFSHandler.invokeMethod(new Object(), "HAFS_VerifyPIN", new Object[]{1, "Pin-4821"}, null);
            assertEquals(BaseStatusImp.SERVER_ERROR, result.getStatus());
        } finally {
            System.setErr(saved);
        }
        assertFalse(err.toString().contains("Pin-4821"));
    }
}
