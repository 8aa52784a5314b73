// Stand-in for the host platform's event sent before an F7 list opens for a base data field.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.CancelEvent;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends CancelEvent {
    private final int row;
    private final IDataEntityProperty property;
    private ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter p) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = p;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(ListShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
