// Stand-in for the host platform's property of a dynamic entity type: reads and writes a DynamicObject's value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected int ordinal = -1;
    protected DynamicObjectType parent;
    protected Class<?> propertyType = Object.class;
    protected LocaleString displayName;
    protected Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return name;
    }

    /** What an unset value reads as (a check box false, a number 0); null when the field has none. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isDbIgnore() {
        return false;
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
