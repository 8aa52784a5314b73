// Stand-in for the host platform's multi-language field rows (one row per locale).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection() {
    }

    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    /** The property of a row that holds its locale id. */
    public IDataEntityProperty getLocaleIdProperty() {
        return getDynamicObjectType().getProperty("localeid");
    }

    /** The property's value on the row of the current locale, null when there is none. */
    public Object getCurrentLocaleValue(IDataEntityProperty p) {
        for (DynamicObject row : this) {
            if (LocaleString.CURRENT.equals(row.getString("localeid"))) {
                return row.get(p);
            }
        }
        return null;
    }
}
