/*
 * Checks that MacCache.put on a key already present also replaces the value seen by the reverse
 * lookup. After "old" and then "new" are put for a.txt, getKeyByValue finds a.txt only by "new"
 * and gives null for "old".
 */
package org.welravio.hafs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MacCacheTest {

    @Test
    public void putOfAnExistingKeyDropsItsOldValue() {
        MacCache cache = new MacCache();
        cache.put("a.txt", "old");
        cache.put("a.txt", "new");
        assertNull(cache.getKeyByValue("old"));
        assertEquals("a.txt", cache.getKeyByValue("new"));
    }
}
