// Stand-in for the host platform's event sent before entry rows are deleted (a cancel keeps them).
package kd.bos.entity.datamodel.events;

import kd.bos.form.events.CancelEvent;

public class BeforeDeleteEntryEventArgs extends CancelEvent {
    private final int[] rowIndexs;

    public BeforeDeleteEntryEventArgs(Object source, int[] rowIndexs) {
        super(source);
        this.rowIndexs = rowIndexs;
    }
}
