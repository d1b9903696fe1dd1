/*
 * Checks that a PIN passed to the reflective HAFS call helpers never reaches System.err. This
 * holds whether the method lookup fails (BaseHAFSHandler) or the call returns a failing code
 * (BaseHAFSHandlerV2). It also checks that BaseHAFSHandlerV2.free leaves the handle reference
 * null. Each logging test swaps System.err for an in-memory stream and restores it in finally.
 * Only then does it search the captured text for the PIN.
 */
package org.welravio.hafs.ydx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;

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
            // Restoring in finally means a throwing call or assertion cannot leave System.err
            // redirected for later tests.
            System.setErr(saved);
        }
        assertFalse(err.toString().contains("Pin-4821"));
    }

    /** A device that refuses every PIN, as the Windows library does when it is wrong. */
    public static class RefusingDevice {
        /**
         * Returns 1 for every PIN, and the test below requires invokeMethod to report that code as
         * a failed result.
         */
        public Integer HAFS_VerifyPIN(Integer hDev, String pin) {
            return 1;
        }
    }

    @Test
    public void pinIsNotLoggedWhenVerifyFails() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            BaseResult result = BaseHAFSHandlerV2.invokeMethod(new RefusingDevice(), "HAFS_VerifyPIN", new Object[]{1, "Pin-4821"}, null);
            assertFalse(result.getResult());
        } finally {
            System.setErr(saved);
        }
        assertFalse(err.toString().contains("Pin-4821"));
    }

    @Test
    public void freeResetsTheHandle() {
        // The reference starts out pointing at 8 bytes of native memory, so free has a non-null
        // value to clear.
        PointerByReference handle = new PointerByReference(new Memory(8));
        BaseHAFSHandlerV2.free(handle);
        assertNull(handle.getValue());
    }
}
