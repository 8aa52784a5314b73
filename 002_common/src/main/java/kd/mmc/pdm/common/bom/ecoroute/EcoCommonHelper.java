package kd.mmc.pdm.common.bom.ecoroute;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the engineering change BOM and route: copying properties, comparing values, numbering.
 */
public class EcoCommonHelper {

    /** The highest operation number of the route in the given process sequence; 0 if none. */
    public static int getMaxOperationNo(Long routeId, String processSeq) {
        int max = 0;
        if (routeId == null) {
            return max;
        }
        for (DynamicObject row : QueryServiceHelper.query("pdm_route", "processentry.operationno operationno",
                new QFilter[] { new QFilter("id", "=", routeId), new QFilter("processentry.parent", "=", processSeq) })) {
            String no = row.getString("operationno");
            if (no != null && no.trim().matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(no.trim()));
            }
        }
        return max;
    }

    /** Copies every property that both objects have, except the excluded ones. */
    public static void putAllProperties(DynamicObject src, DynamicObject dst, Set<String> excluded) {
        copy(src, dst, excluded, true);
    }

    /** Copies the header properties (no entries) that both objects have, except the excluded ones. */
    public static void putHeadProperties(DynamicObject src, DynamicObject dst, Set<String> excluded) {
        copy(src, dst, excluded, false);
    }

    private static void copy(DynamicObject src, DynamicObject dst, Set<String> excluded, boolean entries) {
        if (src == null || dst == null) {
            return;
        }
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object v = src.get(name);
            if ((excluded != null && excluded.contains(name)) || (!entries && v instanceof DynamicObjectCollection)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    putAllProperties(row, to.addNew(), excluded);
                }
            } else {
                dst.set(name, v);
            }
        }
    }

    /** True when the values differ: numbers by value, base data by primary key. */
    public static boolean isDifferent(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) != 0;
        }
        if (a != null && b != null && !a.getClass().equals(b.getClass())) {
            return !String.valueOf(a).equals(String.valueOf(b));
        }
        return !Objects.equals(a, b);
    }
}
