// Stand-in for the host platform's request context: the current user and org, set from the data file.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void copyAndSet(RequestContext rc) {
        set(rc.userId, rc.orgId);
    }

    /** Called by the store when it loads the "_context" of a data file. */
    public static void set(long userId, long orgId) {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        current = c;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
