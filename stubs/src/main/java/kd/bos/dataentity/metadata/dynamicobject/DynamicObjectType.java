// Stand-in for the host platform's dynamic entity type: a name and its properties in order; gains a property when first set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    protected String name;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds the property (the stand-in's types grow as values are set); returns the one that holds the name. */
    public synchronized DynamicProperty registerProperty(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
        if (old != null) {
            return old;
        }
        p.ordinal = properties.size();
        properties.add(p);
        return p;
    }

    /** Puts the property in the place of the one with its name (a plain field found to be a reference). */
    public synchronized DynamicProperty replaceProperty(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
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
