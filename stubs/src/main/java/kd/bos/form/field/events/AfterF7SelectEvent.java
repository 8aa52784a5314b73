// Stand-in for the host platform's event sent after a base data value was picked in an F7 list.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.CancelEvent;

public class AfterF7SelectEvent extends CancelEvent {
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.listSelectedRowCollection = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
