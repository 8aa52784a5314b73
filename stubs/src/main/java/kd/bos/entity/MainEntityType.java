// Stand-in for the host platform's main entity type: an entity's header type, its entries and reference fields.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    /** The application of the entity: the prefix of its id (pdm_xxx gives pdm). */
    public String getAppId() {
        int i = name == null ? -1 : name.indexOf('_');
        return i < 0 ? name : name.substring(0, i);
    }
}
