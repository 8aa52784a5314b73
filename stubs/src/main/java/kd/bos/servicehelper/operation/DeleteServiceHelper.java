// Stand-in for the host platform's delete service: removes records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Records are removed from the in-process store instead of the platform's database.
 */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.records(entityName, filters, null, -1)) {
            n += Store.delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
