// Stand-in for the host platform's cache factory: in-memory caches by region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> shared = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final TempFileCacheDownloadable tempFiles = new TempFileCacheDownloadable();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * In this stub each region is a map in this process's memory, so entries are not shared
     * between servers as in the platform's distributed cache.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return shared.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean encrypted) {
        return getDistributeSessionlessCache(region);
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return local.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
