/*
 * Reads a measurement unit's precision and rounding setting for BigDecimal scaling. A null unit
 * gives precision 0 and half-up rounding.
 */
package kd.mmc.pdm.common.util;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计量单位的精度与舍入方式。
 */
public class UnitUtils {

    /** 单位精度，单位为空时为0。 */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 0 : unit.getInt("precision");
    }

    /**
     * 单位舍入类型precisionaccount（2向下、3向上，其余四舍五入）转为BigDecimal的舍入方式。
     */
    public static int getRoundType(DynamicObject unit) {
        String type = unit == null ? null : unit.getString("precisionaccount");
        if ("2".equals(type)) {
            // ordinal() returns the enum's position, which equals the legacy BigDecimal ROUND_
            // constants: FLOOR is 3, CEILING is 2 and HALF_UP is 4.
            return RoundingMode.FLOOR.ordinal();
        }
        if ("3".equals(type)) {
            return RoundingMode.CEILING.ordinal();
        }
        return RoundingMode.HALF_UP.ordinal();
    }
}
