/*
 * A LinkedHashMap from String keys to byte[] values that holds at most 24 entries. After each
 * insertion, removeEldestEntry drops the head entry once the size passes 24. When the accessOrder
 * argument is true, reads move an entry to the tail, so the dropped entry is the least recently
 * used one. The lookup and removal overrides answer false, null or the given default for a key
 * that is not a String or a value that is not a byte[], and pass only typed arguments on to the
 * map.
 */
package app.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruByteMap extends LinkedHashMap {
    @Override
    public final boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        return super.containsKey((String) key);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (!(value instanceof byte[])) {
            return false;
        }
        // byte[] does not override equals, so this matches by array identity: a different array
        // with the same bytes counts as absent.
        return super.containsValue((byte[]) value);
    }

    @Override
    public final Object get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return (byte[]) super.get((String) key);
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        return (byte[]) super.getOrDefault((String) key, (byte[]) defaultValue);
    }

    @Override
    public final Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return (byte[]) super.remove((String) key);
    }

    // Drops the eldest entry once more than 24 are held.
    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        return super.size() > 24;
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        if (!(value instanceof byte[])) {
            return false;
        }
        return super.remove((String) key, (byte[]) value);
    }

    /**
     * The caller chooses the ordering. With accessOrder false the map evicts in insertion order,
     * and the 24-entry limit still applies.
     */
    public LruByteMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
