// Stand-in for the host platform's list row cache; lists here are read from the store each time, so there is nothing to clear.
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
