// Stand-in for the host platform's base data (F7) field editor: its lookup list, opened through its F7 listeners.
package kd.bos.form.field;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit implements ICloseCallBack {
    private int f7Row = -1;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listen(listener);
    }

    public String getDisplayProp() {
        return "name";
    }

    /** A click on the field: its F7 button. */
    public void click() {
        showF7(-1);
    }

    /**
     * The F7 button at a row (-1: a header field, or the entry's current row): the before-F7 listeners get the
     * lookup list's show parameter and add its filters, then the referenced entity's list opens as a child page.
     * Null when a listener cancelled.
     */
    public ListShowParameter showF7(int row) {
        String[] entry = new String[1];
        IDataEntityProperty p = declared(getModel().getDataEntityType(), key, entry);
        if (entry[0] != null && row < 0) {
            row = getModel().getEntryCurrentRowIndex(entry[0]);
        } else if (entry[0] != null) {
            getModel().setEntryCurrentRowIndex(entry[0], row);
        }
        if (entry[0] != null && (row < 0 || row >= getModel().getEntryRowCount(entry[0]))) {
            throw new IllegalArgumentException(entry[0] + " has no row " + row);
        }
        boolean multi = p instanceof MulBasedataProp;
        IDataEntityProperty ref = multi ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType().getProperty("fbasedataid") : p;
        if (!(ref instanceof BasedataProp)) {
            throw new IllegalArgumentException(key + " is no base data field");
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(((BasedataProp) ref).getBaseEntityId());
        lsp.setLookUp(true);
        lsp.setMultiSelect(multi);
        // the picked rows come back to this field, unless a listener takes them itself with its own callback
        lsp.setCloseCallBack(new CloseCallBack(this, key));
        f7Row = row;
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p, row, lsp);
        fire(BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        view.showForm(e.getFormShowParameter());
        return e.getFormShowParameter();
    }

    /** The lookup list closed: the picked rows set the field (by id), then the after-F7 listeners are told. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        Object[] ids = rows.getPrimaryKeyValues();
        boolean multi = declared(getModel().getDataEntityType(), key, new String[1]) instanceof MulBasedataProp;
        getModel().setValue(key, multi ? Arrays.asList(ids) : ids[0], f7Row);
        AfterF7SelectEvent ae = new AfterF7SelectEvent(this);
        fire(AfterF7SelectListener.class, l -> l.afterF7Select(ae));
    }

    /** The field's property as the entity declares it, on the header or in an entry (whose name goes to entry[0]). */
    private static IDataEntityProperty declared(DynamicObjectType t, String field, String[] entry) {
        IDataEntityProperty p = t.getProperty(field);
        for (IDataEntityProperty ep : t.getProperties()) {
            if (p == null && ep instanceof EntryProp && !(ep instanceof MulBasedataProp)) {
                p = declared(((EntryProp) ep).getDynamicCollectionItemPropertyType(), field, entry);
                entry[0] = p != null && entry[0] == null ? ep.getName() : entry[0];
            }
        }
        return p;
    }
}
