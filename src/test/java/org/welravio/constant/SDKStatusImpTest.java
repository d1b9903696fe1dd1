/*
 * Checks that getErrorInfo finds FILE_PATH_TOO_LONG from its code string A2006.
 */
package org.welravio.constant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SDKStatusImpTest {

    @Test
    public void codeOfThisEnumResolvesToItsStatus() {
        assertEquals(SDKStatusImp.FILE_PATH_TOO_LONG, SDKStatusImp.getErrorInfo("A2006"));
    }
}
