// Stand-in for the host platform's ORM: new objects and ids from the store's sequence.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * Ignores the entity name: all entities draw from the store's one id sequence.
     */
    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
        return Store.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
