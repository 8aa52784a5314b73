// Stand-in for the host platform's data entity state: which properties changed, whether it came from the store.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState implements java.io.Serializable {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal >= 0) {
            bizChanged.set(ordinal, changed);
        }
    }
}
