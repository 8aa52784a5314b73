// Stand-in for the BOM application's local change-object cache: objects kept in this process, reached by a Base64 key.
package kd.bd.mpdm.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class ECNLocalCacheUtils {
    private static final Map<String, DynamicObject> OBJECTS = new ConcurrentHashMap<>();

    /** Keeps a copy of the object and returns its key. */
    public static String serializeToBase64(DynamicObject obj, String cacheType) {
        String key = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        OBJECTS.put(key, CloneUtils.copy(obj, false));
        return key;
    }

    /** A copy of the object kept under the key, or null. */
    public static DynamicObject deSerializeFromBase64(String key, String cacheType) {
        DynamicObject obj = key == null ? null : OBJECTS.get(key);
        return obj == null ? null : CloneUtils.copy(obj, false);
    }

    /** No control strategies are cached per object here, so there is nothing to clear. */
    public static void clearLocalCtrlCache(Set<String> keys) {
    }
}
