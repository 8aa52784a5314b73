// Stand-in for the host platform's shared cache: an in-memory map with expiry times.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    public Object get(String key) {
        Long end = expiry.get(key);
        if (end != null && end < System.currentTimeMillis()) {
            remove(key);
        }
        return map.get(key);
    }

    public void put(String key, Object value) {
        expiry.remove(key);
        map.put(key, value);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        map.put(key, value);
        expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public void remove(String key) {
        map.remove(key);
        expiry.remove(key);
    }

    /** A value kept under a key of a named hash. */
    public void put(String type, String key, Object value) {
        put(type + "." + key, value);
    }
}
