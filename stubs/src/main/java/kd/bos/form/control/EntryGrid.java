// Stand-in for the host platform's entry grid: the grid of one entry of the form's data.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntryGrid extends AbstractGrid {
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** The column controls: one per field of the entry's rows. */
    public List<Control> getControls() {
        List<Control> cs = new ArrayList<>();
        DynamicObjectType t = getModel().getEntryEntity(key).getDynamicObjectType();
        for (IDataEntityProperty p : t == null ? new ArrayList<IDataEntityProperty>() : t.getProperties()) {
            if (!(p instanceof EntryProp)) {
                cs.add(view.getControl(p.getName()));
            }
        }
        return cs;
    }
}
