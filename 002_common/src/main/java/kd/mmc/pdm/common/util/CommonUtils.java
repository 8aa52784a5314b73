/*
 * Gives one shared emptiness test and a fresh filter list for audited, enabled manufacturing BOMs,
 * which callers can extend because each call builds a new list.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 报表的通用工具。
 */
public class CommonUtils {

    /** 空对象、空白字符串、空集合、主键为0的对象都视为空。 */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            Object pk = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
            // A DynamicObject whose primary key is null or 0 counts as empty even when its other
            // fields are set.
            return pk == null || "0".equals(pk.toString());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other value is empty when its toString trims to nothing, so "  " is empty but the
        // number 0 is not.
        return value.toString().trim().isEmpty();
    }

    /** 制造BOM的默认过滤：已审核且可用。 */
    public static List<QFilter> getDefautQFilter() {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }
}
