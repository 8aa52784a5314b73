// Stand-in for the host platform's transaction handle: a transaction keeps a copy of the store's records and puts it back when it is rolled back (raw SQL is not undone).
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private static TXHandle current;
    /** The scope that was open before this one. */
    private final TXHandle previous;
    /** The transaction this scope joins (required inside another), or null for its own. */
    private final TXHandle joined;
    private final Map<String, Map<Long, DynamicObject>> before;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean requiresNew) {
        previous = current;
        joined = requiresNew || current == null ? null : current.transaction();
        before = joined == null ? Store.snapshot() : null;
        current = this;
    }

    private TXHandle transaction() {
        return joined == null ? this : joined;
    }

    public void markRollback() {
        transaction().rollback = true;
    }

    public void setRollback(boolean rollback) {
        transaction().rollback = rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        current = previous;
        if (joined == null && rollback) {
            Store.restore(before);
        }
    }
}
