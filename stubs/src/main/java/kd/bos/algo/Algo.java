// Stand-in for the host platform's DataSet engine entry: builders and the in-memory DataSet cache.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    public static void removeCacheDataSet(String cacheId) {
        CACHE.remove(cacheId);
    }

    public static void putCacheDataSet(CachedDataSet ds) {
        CACHE.put(ds.getCacheId(), ds);
    }
}
