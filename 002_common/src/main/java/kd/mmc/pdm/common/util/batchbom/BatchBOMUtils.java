/*
 * Builds the list of entry field names that a batch BOM change writes, and checks component dates
 * against the invalid date of a change. getReplaceFieldList starts from getModifyFieldList and
 * appends the component identity fields held in REPLACE_FIELDS. The three-argument
 * getModifyFieldList passes straight through to the two-argument one without reading properties.
 * All methods are static and share only that constant.
 */
package kd.mmc.pdm.common.util.batchbom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 批量修改BOM的字段与日期工具。
 */
public class BatchBOMUtils {

    /** 替换组件时除修改字段外必带的组件字段。 */
    private static final String[] REPLACE_FIELDS = {"entrymaterial", "entrymaterialid", "entryversion",
        "entryauxproperty", "entryunit"};

    /** 去掉界面字段的后缀（_ctrl、_qty、_set）。 */
    private static String clearSuffix(String field) {
        // Suffixes are tried in this order and only the first one found counts, cutting at its
        // first occurrence: "a_set_qty" gives "a_set" because _qty is checked before _set.
        for (String suffix : new String[] {"_ctrl", "_qty", "_set"}) {
            if (field.contains(suffix)) {
                return field.substring(0, field.indexOf(suffix));
            }
        }
        return field;
    }

    /** 修改字段（去后缀、去重）；只有销售BOM类型可改配置号entryconfiguredcode。 */
    public static List<String> getModifyFieldList(List<String> modifyField, DynamicObject bomInfo) {
        // A new list is built on every call, so getReplaceFieldList can append to it without
        // affecting other callers.
        List<String> list = new ArrayList<>();
        if (modifyField != null) {
            for (String field : modifyField) {
                String name = clearSuffix(field);
                // Different interface fields can strip to the same name, such as "entryqty_ctrl"
                // and "entryqty_set"; only the first is kept, in first-seen order.
                if (!list.contains(name)) {
                    list.add(name);
                }
            }
        }
        // A null bomInfo or a BOM without a type keeps entryconfiguredcode; it is dropped only
        // when a type exists and its issalebom is false.
        DynamicObject bomType = bomInfo == null ? null : bomInfo.getDynamicObject("type");
        if (bomType != null && !bomType.getBoolean("issalebom")) {
            list.remove("entryconfiguredcode");
        }
        return list;
    }

    /** 同上，properties为BOM组件分录的属性（按名称取值赋值，不另作筛选）。 */
    public static List<String> getModifyFieldList(List<String> modifyField, DataEntityPropertyCollection properties,
        DynamicObject bomInfo) {
        return getModifyFieldList(modifyField, bomInfo);
    }

    /** 替换时的字段：组件物料、版本、辅助属性、单位加上修改字段。 */
    public static List<String> getReplaceFieldList(List<String> modifyField, DataEntityPropertyCollection properties,
        DynamicObject bomInfo) {
        List<String> list = getModifyFieldList(modifyField, properties, bomInfo);
        // Identity fields are appended only if missing: modify [entryqty, entryunit] gives
        // [entryqty, entryunit, entrymaterial, entrymaterialid, entryversion, entryauxproperty].
        for (String field : REPLACE_FIELDS) {
            if (!list.contains(field)) {
                list.add(field);
            }
        }
        return list;
    }

    /** 变更行上的失效日期，未填为当前时间。 */
    public static Date getInvalidityDateFromChangeEntry(DynamicObject changeEntry) {
        // A null changeEntry is treated like an empty date, so the result is never null.
        Date date = changeEntry == null ? null : changeEntry.getDate("entryinvaliddate");
        return date == null ? new Date() : date;
    }

    /** 失效日期是否落在BOM组件的生效、失效日期之间（含两端，空日期不限）。 */
    public static boolean checkInvalidDate(DynamicObject bomEntry, Date invalidDate) {
        // Missing input counts as out of range instead of raising an error.
        if (bomEntry == null || invalidDate == null) {
            return false;
        }
        Date valid = bomEntry.getDate("entryvaliddate");
        Date invalid = bomEntry.getDate("entryinvaliddate");
        // Comparison uses the full timestamp: with valid 1 Jan 00:00 and invalid 31 Jan 00:00, 31
        // Jan 00:00 passes but 31 Jan 08:00 fails.
        return (valid == null || !invalidDate.before(valid)) && (invalid == null || !invalidDate.after(invalid));
    }
}
