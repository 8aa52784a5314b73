// Stand-in for the host platform's query service: rows of selected paths from the store's records.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every query is answered through Query from the in-process store rather than from the platform's
 * database, so results hold only what this process has put there.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return Query.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return Query.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = Query.query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.records(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.exists(entityName, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /** Plain paths are read from the store; other select items are SQL expressions over the paths they name. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = Query.fields(selectFields);
        boolean plain = fields.stream().allMatch(f -> f[0].matches("[A-Za-z_][\\w.]*"));
        StringBuilder read = new StringBuilder();
        if (plain) {
            read.append(selectFields);
        } else {
            for (String[] f : fields) {
                for (String p : kd.bos.algo.dataset.AbstractDataSet.identifiers(f[0])) {
                    read.append(read.length() == 0 ? "" : ",").append(p);
                }
            }
        }
        // Columns keep their fields' types when the filters leave them no value: the types of all the entity's rows
        DataSet ds = kd.bos.algo.dataset.AbstractDataSet.of(Query.query(entityName, read.toString(), filters, orderBy, top),
                () -> Query.query(entityName, read.toString(), null, null, -1));
        return plain ? ds : ds.select(selectFields);
    }
}
