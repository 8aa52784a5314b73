/*
 * Null-safe readers and converters used across the module. Reads from an IDataModel, a
 * DynamicObject or a Map give null, a default, false or 0 when the source is null, instead of
 * throwing. The string, number, boolean and integer getters all go through the private toStr,
 * toDecimal, toBool and toInt converters at the end. Other helpers build LocaleString values from
 * multilingual data, build a FormShowParameter, and turn a DataSet into a list of maps and back.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 取值工具：从数据模型、动态对象、Map中安全取值（对象为空时返回空或默认值），空判断，数据集与列表互转。
 */
public class MMCUtils {

    /**
     * Whitespace-only text counts as empty, so a string of spaces is empty here.
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptySet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static Integer getMapIntegerData(Map<?, ?> map, Object key, Integer defValue) {
        Object v = map == null ? null : map.get(key);
        // Any Number is truncated to int, so 2.9 gives 2. A numeric string is not parsed and gives
        // the default.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defValue;
    }

    // ---- 数据模型 ----

    public static Object getDataModelData(IDataModel dm, String key) {
        // A null model gives null rather than an exception. The row overload reads one entry row
        // the same way.
        return dm == null ? null : dm.getValue(key);
    }

    public static Object getDataModelData(IDataModel dm, String key, int row) {
        return dm == null ? null : dm.getValue(key, row);
    }

    public static String getDataModelStringData(IDataModel dm, String key) {
        // A reference value gives its primary key as text, and an empty string becomes null.
        return toStr(getDataModelData(dm, key), null);
    }

    public static String getDataModelStringData(IDataModel dm, String key, String defValue) {
        return toStr(getDataModelData(dm, key), defValue);
    }

    public static String getDataModelStringData(IDataModel dm, String key, int row) {
        return toStr(getDataModelData(dm, key, row), null);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key) {
        return toDecimal(getDataModelData(dm, key), null);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, int row) {
        return toDecimal(getDataModelData(dm, key, row), null);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, int row, BigDecimal defValue) {
        return toDecimal(getDataModelData(dm, key, row), defValue);
    }

    public static boolean getDataModelBooleanData(IDataModel dm, String key) {
        // A null model or a missing value reads as false.
        return toBool(getDataModelData(dm, key));
    }

    public static Integer getDataModelIntegerData(IDataModel dm, String key) {
        // Strings are parsed, so "12" gives 12. Non-numeric text throws NumberFormatException.
        return toInt(getDataModelData(dm, key));
    }

    public static Date getDataModelDateData(IDataModel dm, String key, int row) {
        Object v = getDataModelData(dm, key, row);
        // A value of any other type, not only null, comes back as null.
        return v instanceof Date ? (Date) v : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key) {
        Object v = getDataModelData(dm, key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int row) {
        Object v = getDataModelData(dm, key, row);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    // ---- 动态对象 ----

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        // A null key is treated like a null object and gives null.
        return obj == null || key == null ? null : obj.get(key);
    }

    /** 对象主键，对象或主键为空时为0。 */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        // A numeric key is widened to long. Any other key is parsed from its text, so "123" gives
        // 123 and non-numeric text throws NumberFormatException.
        return pk == null ? 0L : (pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString()));
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return toStr(getDynamicObjectData(obj, key), null);
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defValue) {
        return toStr(getDynamicObjectData(obj, key), defValue);
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key, BigDecimal defValue) {
        return toDecimal(getDynamicObjectData(obj, key), defValue);
    }

    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // Boolean true, "true" in any letter case and "1" give true. Everything else, including
        // null, gives false.
        return toBool(getDynamicObjectData(obj, key));
    }

    public static int getDynamicObjectIntegerData(DynamicObject obj, String key) {
        Integer v = toInt(getDynamicObjectData(obj, key));
        // A missing or empty value gives 0 instead of null.
        return v == null ? 0 : v;
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        Object v = getDynamicObjectData(obj, key);
        return v instanceof Date ? (Date) v : null;
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object v = getDynamicObjectData(obj, key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public static ILocaleString getDynamicObjectLocaleStringData(DynamicObject obj, String key) {
        // Only the object is checked for null; the key is passed straight through.
        return obj == null ? null : obj.getLocaleString(key);
    }

    /** 多语言值转LocaleString，空则返回null。 */
    public static LocaleString OrmLocaleValueToLocaleString(Object olvObj) {
        // Any other type, including null, gives null.
        if (!(olvObj instanceof OrmLocaleValue)) {
            return null;
        }
        OrmLocaleValue olv = (OrmLocaleValue) olvObj;
        LocaleString ls = new LocaleString();
        for (Object key : olv.keySet()) {
            // Null or empty language keys are skipped and never enter the result.
            if (key != null && !key.toString().isEmpty()) {
                ls.setItem(key.toString(), olv.get(key.toString()));
            }
        }
        // If no key survived, the result is null rather than an empty LocaleString.
        return ls.size() == 0 ? null : ls;
    }

    /** 多语言分录（每行一种语言）转LocaleString，空则返回null。 */
    public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object ldocObj, String propName) {
        if (!(ldocObj instanceof LocaleDynamicObjectCollection) || StringUtils.isEmpty(propName)) {
            return null;
        }
        LocaleDynamicObjectCollection ldoc = (LocaleDynamicObjectCollection) ldocObj;
        IDataEntityProperty localeProp = ldoc.getLocaleIdProperty();
        LocaleString ls = new LocaleString();
        for (DynamicObject row : ldoc) {
            // Each row holds one language. Its language id comes from the collection's locale id
            // property and its text from propName; rows without an id are skipped.
            String localeId = localeProp == null ? null : row.getString(localeProp.getName());
            if (!StringUtils.isEmpty(localeId)) {
                ls.setItem(localeId, row.getString(propName));
            }
        }
        return ls.size() == 0 ? null : ls;
    }

    // ---- 界面与数据集 ----

    public static FormShowParameter createFormShowParameter(String formId, ShowType showType,
        Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        // Null custom params leave the parameter's own defaults in place. The close callback is
        // set even when it is null.
        if (customParams != null) {
            fsp.setCustomParams(customParams);
        }
        fsp.setCloseCallBack(closeCallBack);
        return fsp;
    }

    /** 读完数据集，每行转为字段名到值的Map。 */
    public static List<Map<String, Object>> parseToList(DataSet ds) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (ds == null) {
            return list;
        }
        // Field names are read once from the row meta and reused for every row.
        String[] names = ds.getRowMeta().getFieldNames();
        while (ds.hasNext()) {
            Row row = ds.next();
            // LinkedHashMap keeps the column order of the data set. A capacity of twice the field
            // count avoids resizing under the default load factor.
            Map<String, Object> map = new LinkedHashMap<>(names.length * 2);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            list.add(map);
        }
        return list;
    }

    /** 按行结构把Map列表还原为数据集，caller为算法名称（字符串、类或对象）。 */
    public static DataSet parseToDataSet(Object caller, List<Map<String, Object>> list, RowMeta rowMeta) {
        // A String is used as is, a Class gives its name, and any other object gives its class
        // name. A null caller throws NullPointerException.
        String name = caller instanceof String ? (String) caller
            : caller instanceof Class ? ((Class<?>) caller).getName() : caller.getClass().getName();
        DataSetBuilder builder = Algo.create(name).createDataSetBuilder(rowMeta);
        String[] names = rowMeta.getFieldNames();
        for (Map<String, Object> map : list) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // Values are taken by field name, so a key missing from a map puts null in that
                // column, and extra keys are ignored.
                values[i] = map.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static String toStr(Object v, String defValue) {
        // A reference value is reduced to its primary key before it is converted.
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // Both null and the empty string fall back to defValue. Whitespace is kept as is.
        return v == null || v.toString().isEmpty() ? defValue : v.toString();
    }

    private static BigDecimal toDecimal(Object v, BigDecimal defValue) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Numbers go through their text form, so Integer 5 becomes 5 and Double 0.1 becomes 0.1.
        // An empty string or any other type gives defValue, and non-numeric text throws
        // NumberFormatException.
        return v instanceof Number || (v instanceof String && !((String) v).isEmpty()) ? new BigDecimal(v.toString()) : defValue;
    }

    private static boolean toBool(Object v) {
        // Only a Boolean true, "true" in any letter case, or "1" counts as true.
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    private static Integer toInt(Object v) {
        // Numbers are truncated to int. An empty string or any other type gives null.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue())
            : v instanceof String && !((String) v).isEmpty() ? Integer.valueOf((String) v) : null;
    }
}
