// Stand-in for the Kingdee platform's distributed (redis) cache: an in-memory map whose entries expire after their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** keeps the value for timeoutSeconds (0 or less: no expiry) */
    public void put(String key, String value, int timeoutSeconds) {
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Entry(value, expireAt));
    }

    /** sets a field of the hash kept under the key, without expiry */
    @SuppressWarnings("unchecked")
    public synchronized void put(String key, String field, Object value) {
        Entry e = live(key);
        Map<String, Object> hash = e != null && e.value instanceof Map ? (Map<String, Object>) e.value : new ConcurrentHashMap<>();
        hash.put(field, value);
        entries.put(key, new Entry(hash, Long.MAX_VALUE));
    }

    /** a field of the hash kept under the key, or null */
    public Object get(String key, String field) {
        Entry e = live(key);
        return e != null && e.value instanceof Map ? ((Map<?, ?>) e.value).get(field) : null;
    }

    public boolean contains(String key) {
        return live(key) != null;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expireAt <= System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e;
    }
}
