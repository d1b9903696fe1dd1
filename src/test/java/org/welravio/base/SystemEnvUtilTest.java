/*
 * Checks detectEnv against the running JVM; the expected values assume a 64-bit Linux host.
 */
package org.welravio.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemEnvUtilTest {

    @Test
    public void detectsThisMachine() {
        SystemEnvUtil.EnvInfo env = SystemEnvUtil.detectEnv();
        String arch = System.getProperty("os.arch");
        assertEquals("linux", env.osName);
        assertEquals(arch, env.osArchRaw);
        // Any architecture except aarch64 is expected as x86_64; for example, amd64 gives
        // libMyLib_linux_x86_64_64.
        assertEquals("aarch64".equals(arch) ? "aarch64" : "x86_64", env.arch);
        assertEquals(64, env.bits);
        assertEquals("libMyLib_linux_" + env.arch + "_64", env.libName);
    }
}
