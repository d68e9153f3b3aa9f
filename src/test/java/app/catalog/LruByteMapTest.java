/*
 * Checks that LruByteMap keeps only its newest twenty-four entries, and that lookups with a
 * non-String key miss without changing the map.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LruByteMapTest {
    @Test
    public void keepsTheTwentyFourMostRecentlyPutEntries() {
        LruByteMap map = new LruByteMap(16, 0.75f, true);
        for (int i = 0; i < 30; i++) {
            map.put("page" + i, new byte[] {(byte) i});
        }
        // Thirty puts with twenty-four kept drops six entries, page0 through page5, so page6 is
        // the oldest entry left.
        assertEquals(24, map.size());
        assertFalse(map.containsKey("page5"));
        assertTrue(map.containsKey("page6"));
        assertEquals(29, ((byte[]) map.get("page29"))[0]);
    }

    @Test
    public void keysOfAnotherTypeReadAsAbsent() {
        LruByteMap map = new LruByteMap(16, 0.75f, true);
        map.put("page", new byte[] {1});
        assertNull(map.get(42));
        assertFalse(map.containsKey(42));
        assertNull(map.remove(42));
        assertEquals(1, map.size());
    }
}
