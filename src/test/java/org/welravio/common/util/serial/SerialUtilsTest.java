/*
 * Checks that a tagged boxed Integer, here 42, keeps its value after SerialUtils.serial followed
 * by deserialize.
 */
package org.welravio.common.util.serial;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SerialUtilsTest {

    public static class Counted {
        @TLVTag(1)
        private Integer count;
    }

    @Test
    public void integerFieldSurvivesRoundTrip() throws Exception {
        Counted counted = new Counted();
        counted.count = 42;
        assertEquals(Integer.valueOf(42), SerialUtils.deserialize(SerialUtils.serial(counted).getData(), Counted.class).count);
    }
}
