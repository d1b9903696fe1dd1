/*
 * Checks the HAFS objects against library(), a dynamic proxy of a JNA interface. The proxy fills
 * the out-parameters of HAFS_ConnectDev, HAFS_OpenFile and HAFS_GetDevSN and returns 0 from every
 * call. Each proxy-backed test calls connectDev("BLUE1") before the call it checks. The last test
 * instead loads a library file from the stubs build output and expects connectDev to report the
 * failed listing.
 */
package org.welravio.hafs.ydx.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.welravio.common.rsp.BaseResult;
import org.welravio.hafs.ydx.cli.LinuxHAFsApi;
import org.welravio.hafs.ydx.cli.WindowHAFsApi;

/**
 * The HAFS objects; the Linux and JNA ones on a library that answers every call with success: a
 * connect gives handle 1, an open gives file 2 and the serial number is "SN-0042".
 */
public class HAFSObjTest {

    private static <T> T library(Class<T> api) {
        // The handler decides by method name alone, and any argument it does not touch stays as
        // the caller passed it.
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            String name = method.getName();
            // An IntByReference second argument gets handle 1, and any other second argument is
            // taken to be a PointerByReference and gets pointer 1.
            if ("HAFS_ConnectDev".equals(name) && args[1] instanceof IntByReference) {
                ((IntByReference) args[1]).setValue(1);
            } else if ("HAFS_ConnectDev".equals(name)) {
                ((PointerByReference) args[1]).setValue(new Pointer(1));
            } else if ("HAFS_OpenFile".equals(name)) {
                ((PointerByReference) args[3]).setValue(new Pointer(2));
            } else if ("HAFS_GetDevSN".equals(name)) {
                byte[] sn = "SN-0042".getBytes(StandardCharsets.US_ASCII);
                // Only the 7 ASCII bytes are copied into the caller's buffer and the rest of it is
                // left untouched. getDevSN must then give exactly "SN-0042", without whatever
                // follows in the buffer.
                System.arraycopy(sn, 0, args[1], 0, sn.length);
            }
            // Zero is returned for every call. It is boxed as a Long or an Integer to match the
            // method's primitive return type, because the proxy would throw ClassCastException on
            // a mismatched box.
            return method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        }));
    }

    @Test
    public void serialNumberEndsAtItsNul() {
        LinuxX64HAFSObj linux = new LinuxX64HAFSObj();
        linux.setINSTANCE(library(LinuxHAFsApi.class));
        linux.connectDev("BLUE1");
        assertEquals("SN-0042", linux.getDevSN().getData());

        JnaHAFSObj jna = new JnaHAFSObj();
        jna.INSTANCE = library(WindowHAFsApi.class);
        jna.connectDev("BLUE1");
        assertEquals("SN-0042", jna.getDevSN().getData());
    }

    @Test
    public void emptyContentIsWritten() {
        JnaHAFSObj jna = new JnaHAFSObj();
        jna.INSTANCE = library(WindowHAFsApi.class);
        jna.connectDev("BLUE1");
        // Both calls get an empty byte array, and each must report success instead of treating
        // zero length as an error.
        assertTrue(jna.createAndWriteFile("\\docs", "a.txt", new byte[0], false).getResult());
        assertTrue(jna.writeFile("\\docs", "a.txt", new byte[0], false).getResult());
    }

    @Test
    public void connectDevReportsAFailedListing() {
        // The stand-in HAFS library has none of the JNI entry points, so listing the devices fails.
        File lib = new File("stubs/target/META-INF/ydx/linux/" + System.getProperty("os.arch") + "/libHAFsApi.so");
        BaseResult result = new LinuxJNIReflectCall(lib.getAbsolutePath()).connectDev("BLUE1");
        assertFalse(result.getResult());
    }
}
