/*
 * Decides whether a field change is real by normalising the old and new values before comparing
 * them, so equal values in different forms do not count as a change.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 字段值改变的判断与取值。
 */
public class ChangeDataUtil {

    public static Object getNewValue(ChangeData changeData) {
        return changeData == null ? null : changeData.getNewValue();
    }

    /** 新旧值确有不同：对象按主键、数值按大小、空串与空相同。 */
    public static boolean isRealChanged(ChangeData changeData) {
        if (changeData == null) {
            return false;
        }
        Object oldValue = norm(changeData.getOldValue());
        Object newValue = norm(changeData.getNewValue());
        // compareTo ignores scale, so 1.0 and 1.00 are equal, and Integer 5 against BigDecimal
        // 5.00 is also equal after norm.
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        return oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }

    /**
     * A DynamicObject becomes its primary key, and numbers that are not BigDecimal are rebuilt
     * from toString.
     */
    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            v = new BigDecimal(v.toString());
        }
        // Only null and "" become null; a whitespace string is kept, so " " against null counts as
        // changed.
        return v == null || "".equals(v) ? null : (v instanceof Number ? v : v.toString());
    }
}
