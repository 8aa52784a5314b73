// Stand-in for the host platform's multi-select reference property: rows whose "fbasedataid" refers to another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.addProperty("id");
        t.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
        return t;
    }
}
