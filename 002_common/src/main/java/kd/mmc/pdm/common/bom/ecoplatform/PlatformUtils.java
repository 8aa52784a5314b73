/*
 * Static helpers with no state of their own, shared by the engineering change platform code. The
 * empty checks treat a 0 id and blank text as missing. The isDiff methods decide whether a before
 * value and an after value count as changed. getUnionString builds underscore-joined keys, which
 * getEcoBomId and getGroupNo split apart again. The map getters read loosely typed row values as
 * longs, ints, text, dates and booleans, mostly with defaults in place of nulls. The remaining
 * helpers cover set parsing, copying, spreadsheet text and error messages.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 工程变更平台的通用工具：空值判断、差异比较、键串拼接与解析、取值与异常文本。
 */
public class PlatformUtils {

    /** 组合键的分隔符：首段为分录id，其余为组号等。 */
    private static final String SPLIT = "_";

    /**
     * A zero id counts as empty as well as null, so addAllLocks skips rows whose id getLongValue
     * returned as 0.
     */
    public static boolean isNullLong(Long value) {
        return value == null || value.longValue() == 0L;
    }

    public static boolean isNullString(String value) {
        return StringUtils.isBlank(value);
    }

    public static boolean isNullCollection(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isNullJsonObject(JSONObject json) {
        return json == null || json.isEmpty();
    }

    /** 数据集为空或没有行。 */
    public static boolean isNullDataSet(DataSet ds) {
        return ds == null || !ds.hasNext();
    }

    public static boolean isDiffString(String a, String b) {
        // Null and space-padded text compare as equal: null, "" and "  " are all the same, and " A
        // " matches "A".
        return !Objects.equals(a == null ? "" : a.trim(), b == null ? "" : b.trim());
    }

    public static boolean isDiffDate(Date a, Date b) {
        // Two nulls are not different, but one null against a date is. Otherwise the instants are
        // compared in milliseconds, so any difference in time of day counts.
        if (a == null || b == null) {
            return a != b;
        }
        return a.getTime() != b.getTime();
    }

    public static boolean isDiffBoolean(Boolean a, Boolean b) {
        // Null and false are treated alike; only TRUE stands apart.
        return !Boolean.TRUE.equals(a) != !Boolean.TRUE.equals(b);
    }

    /** 按主键比较两个对象。 */
    public static boolean isDiffDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a != b;
        }
        // Keys compare as text, so a Long key 5 and a String key "5" count as the same.
        return !String.valueOf(a.getPkValue()).equals(String.valueOf(b.getPkValue()));
    }

    /** 参数ECN_DisableGroupNo未设置时按禁用组号处理。 */
    public static boolean isDisableGroupNo() {
        String value = PdmParamSetHelper.getStringParamValue("ECN_DisableGroupNo");
        // Any value other than a blank one or "true" (ignoring case and surrounding spaces) keeps
        // group numbers enabled.
        return StringUtils.isEmpty(value) || "true".equalsIgnoreCase(value.trim());
    }

    /**
     * Joins the string form of each value with the separator: (12, "G1") gives "12_G1", and a null
     * value is written as "null".
     */
    public static String getUnionString(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(SPLIT);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** getUnionString(分录id, 组号)的首段。 */
    public static Long getEcoBomId(String keyString) {
        // Reads up to the first separator, so "12_G1" and "12" both give 12. A first segment that
        // is not a number throws NumberFormatException.
        int i = keyString.indexOf(SPLIT);
        return Long.valueOf(i < 0 ? keyString : keyString.substring(0, i));
    }

    /** getUnionString(分录id, 组号)首段之后的部分。 */
    public static String getGroupNo(String keyString) {
        int i = keyString.indexOf(SPLIT);
        // Takes everything after the first separator, so "12_G1_A" gives "G1_A"; with no separator
        // the result is empty.
        return i < 0 ? "" : keyString.substring(i + 1);
    }

    public static <T> void addList(List<T> list, T value) {
        // Nulls and values already present are not added. The contains check scans the whole list
        // on every call.
        if (value != null && !list.contains(value)) {
            list.add(value);
        }
    }

    /** 解析"[1, 2]"或"1,2"形式的串。 */
    public static Set<String> ParseStringToSet(String str) {
        // Example: "[\"a\", b, ,a]" loses its brackets and is split on commas. Each item is
        // trimmed and stripped of one pair of double quotes, and empty items are dropped, giving
        // {a, b}.
        Set<String> set = new HashSet<>(16);
        if (StringUtils.isBlank(str)) {
            return set;
        }
        String s = str.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        for (String item : s.split(",")) {
            String v = item.trim();
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            if (!v.isEmpty()) {
                set.add(v);
            }
        }
        return set;
    }

    public static Set<Long> ParseStringToLongSet(String str) {
        Set<Long> set = new HashSet<>(16);
        // Each item must parse as a long or NumberFormatException is thrown; "[1, 2]" gives {1,
        // 2}.
        for (String v : ParseStringToSet(str)) {
            set.add(Long.valueOf(v));
        }
        return set;
    }

    public static Set<Long> ListToSet(List<?> list) {
        Set<Long> set = new HashSet<>(16);
        if (list != null) {
            for (Object o : list) {
                if (o != null) {
                    // Reads each value through toString, so 3, 3L and "3" all give 3, while a
                    // value such as 2.5 throws NumberFormatException.
                    set.add(Long.valueOf(o.toString()));
                }
            }
        }
        return set;
    }

    public static Set<Long> jsonArrayToSet(JSONArray array) {
        return array == null ? new HashSet<>(16) : ListToSet(array);
    }

    public static Long getFirstLongValueFromMap(Map<Long, Long> map) {
        // Which value comes "first" follows the map's own iteration order; for a HashMap that is
        // not the order of insertion.
        return map == null || map.isEmpty() ? null : map.values().iterator().next();
    }

    public static Long getLongValue(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // A missing key or empty text gives 0. Numbers are truncated (2.9 gives 2), and any other
        // value is parsed from its text.
        return v == null || "".equals(v) ? 0L : (v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString()));
    }

    public static int getIntValue(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null || "".equals(v) ? 0 : (v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString()));
    }

    public static String getStringValue(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null ? "" : v.toString();
    }

    public static Date getDateValue(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // Numbers are read as epoch milliseconds; any other type, including date text, gives null.
        return v instanceof Date ? (Date) v : v instanceof Number ? new Date(((Number) v).longValue()) : null;
    }

    public static boolean getBooleanValue(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // Besides a Boolean, the text "true" in any case or "1" gives true; everything else,
        // including null, gives false.
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** 同类型的新对象，逐个属性复制值。 */
    public static DynamicObject copyDynamicObject(DynamicObject src) {
        // Builds a new object of the source type and sets each property by name from the source.
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            copy.set(property.getName(), src.get(property.getName()));
        }
        return copy;
    }

    public static byte[] encode(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** 以=、+、-、@开头的文本在表格中会被当作公式，前置单引号。 */
    public static String excelCSVChar(String value) {
        // Only text starting with =, +, - or @ gets a prefix, except a plain negative number such
        // as "-12.5", which stays a number. "=SUM(A1)" becomes "'=SUM(A1)" and "-abc" becomes
        // "'-abc".
        if (value == null || value.isEmpty() || "=+-@".indexOf(value.charAt(0)) < 0
            || value.matches("-\\d+(\\.\\d+)?")) {
            return value;
        }
        return "'" + value;
    }

    public static String getErrorMsg(OperationResult result) {
        // Returns null for a missing or successful result. Otherwise it returns the messages of
        // all error and validation infos joined by spaces, or the result's own message when there
        // are none.
        if (result == null || result.isSuccess()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage()).append(' ');
        }
        return sb.length() > 0 ? sb.toString().trim() : result.getMessage();
    }

    public static String getExceptionString(Throwable e) {
        StringWriter sw = new StringWriter();
        // Returns the full stack trace text, including any causes.
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getSimpleExceptionString(Throwable e) {
        // Falls back to the exception's class name when it has no message.
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }

    /** 工程变更单是否仍存在。 */
    public static boolean checkBillExist(Long billId) {
        return QueryServiceHelper.exists("pdm_bom_eco", new QFilter[] {new QFilter("id", "=", billId)});
    }

    /** 在新主页签中按给定状态打开单据。 */
    public static void openBillInfoShowPage(String formId, Long billId, IFormView view, OperationStatus status) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(status);
        view.showForm(showParameter);
    }
}
