// Stand-in for the host platform's transaction scopes: required joins the open transaction, requiresNew opens its own.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(true);
    }
}
