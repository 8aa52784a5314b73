// Stand-in for the host platform's data entity copier: a deep copy of an object and its entry rows.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored, so every property is copied, whereas the platform's CloneUtils
     * copies only stored properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source, clearPrimaryKeyValue);
    }

    /** Deep copy: entry rows are copied, references stay as they are (objects or ids). */
    public static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties().toArray(new IDataEntityProperty[0])) {
            Object v = source.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = from instanceof LocaleDynamicObjectCollection
                        ? new LocaleDynamicObjectCollection(from.getDynamicObjectType(), target)
                        : from instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), target)
                        : new DynamicObjectCollection(from.getDynamicObjectType(), target);
                for (DynamicObject row : from) {
                    to.add(copy(row, clearPk));
                }
                v = to;
            } else if (v instanceof LocaleString) {
                LocaleString l = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                l.putAll((LocaleString) v);
                v = l;
            }
            if (v != null && !(clearPk && "id".equals(p.getName()))) {
                target.set(p.getName(), v);
            }
        }
        return target;
    }
}
