/*
 * Reads module parameters by number from the parameter setting entity, with built-in defaults for
 * keys that are not set. Every read is a fresh query, and the int and boolean readers are built on
 * the string reader.
 */
package kd.mmc.pdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品数据管理的参数：参数设置（pdm_paramset，编码number、值value）中的值，未设置时取默认值。
 */
public class PdmParamSetHelper {

    /**
     * Only these four keys have defaults. Any other key that is not set reads as null.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>(16);

    static {
        DEFAULTS.put("bomforwordsearch-thread-count", "4");
        DEFAULTS.put("BomBatchForwardSearch_MaxSize", "1000");
        DEFAULTS.put("BomBatchBackSearch_MaxSize", "1000");
        DEFAULTS.put("ecoPlatFormEffectOrder_taskNum", "50");
    }

    public static String getStringParamValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value",
            new QFilter[] {new QFilter("number", "=", key)});
        String value = param == null ? null : param.getString("value");
        // A blank stored value counts as not set, and a stored value is trimmed before use.
        return value == null || value.trim().isEmpty() ? DEFAULTS.get(key) : value.trim();
    }

    public static int getIntParamValue(String key) {
        String value = getStringParamValue(key);
        // A missing value with no default gives 0. Non-numeric text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static boolean getBooleanParamValue(String key) {
        String value = getStringParamValue(key);
        // Only "true" in any letter case, or "1", counts as true. A missing value gives false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
