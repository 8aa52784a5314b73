// Stand-in for the host platform's dynamic entity type: a name and its properties in order; gains a property when first set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    /** Adds the property (the stand-in's types grow as values are set); returns the one that holds the name. */
    public synchronized DynamicProperty registerProperty(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
        if (old != null) {
            return old;
        }
        p.parent = this;
        p.ordinal = properties.size();
        properties.add(p);
        if (p.getDynamicCollectionItemPropertyType() != null) {
            p.getDynamicCollectionItemPropertyType().parent = this;
        }
        return p;
    }

    /** Puts the property in the place of the one with its name (a plain field found to be a reference). */
    public synchronized DynamicProperty replaceProperty(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
        p.parent = this;
        p.ordinal = old.ordinal;
        properties.set(old.ordinal, p);
        return p;
    }

    public DynamicProperty addProperty(String name) {
        return registerProperty(new DynamicProperty(name));
    }

    @Override
    public String toString() {
        return name;
    }
}
