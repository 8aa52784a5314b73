// Stand-in for the host platform's property of a dynamic entity type: reads and writes a DynamicObject's value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    protected String name;
    protected int ordinal = -1;
    protected LocaleString displayName;
    protected Object defaultValue;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    /** What an unset value reads as (a check box false, a number 0); null when the field has none. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The row type when this property holds an entry (entry properties override this). */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
