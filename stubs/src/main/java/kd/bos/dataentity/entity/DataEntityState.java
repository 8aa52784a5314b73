// Stand-in for the host platform's data entity state: which properties changed, whether it came from the store.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;

    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal >= 0) {
            bizChanged.set(ordinal, changed);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return ordinal >= 0 && bizChanged.get(ordinal);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
