package org.welravio.skf.handle;

import static org.junit.Assert.assertNull;

import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;

import org.junit.Test;

/** free resets a handle reference: a later read gives a null handle. */
public class BaseSKFHandlerTest {

    @Test
    public void freeResetsTheHandle() {
        // Eight bytes of native memory, so the handle starts non-null.
        PointerByReference handle = new PointerByReference(new Memory(8));
        BaseSKFHandler.free(handle);
        assertNull(handle.getValue());
    }
}
