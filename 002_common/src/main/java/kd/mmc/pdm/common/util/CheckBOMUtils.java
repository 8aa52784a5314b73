/*
 * Checks the component rows of a batch BOM edit. Each message checker formats a localized text
 * with the row number and returns "" on success, so callers can concatenate the results and test
 * the length. Rows may carry fields with the new_ prefix, and checkUseNewField, through
 * getMaterial, decides whether the material and auxiliary-property fields are read from the new or
 * the old names. The database checks call QueryServiceHelper.exists on bd_materialmftinfo, and the
 * duplicate checks compare rows by a material, version and auxiliary-property key built in
 * entryKey.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;

/**
 * 批量修改BOM时对变更行与BOM组件的校验，返回的错误信息为空表示通过。
 */
public class CheckBOMUtils {

    /** 变更行是否使用新组件字段（new_entrymaterialid有值）。 */
    public static boolean checkUseNewField(DynamicObject entry) {
        // Needs both the property on the row's type and a non-null value; a row type without the
        // field falls back to the old fields.
        return entry != null && entry.containsProperty("new_entrymaterialid") && entry.get("new_entrymaterialid") != null;
    }

    private static DynamicObject getMaterial(DynamicObject entry) {
        return entry.getDynamicObject(checkUseNewField(entry) ? "new_entrymaterialid" : "entrymaterialid");
    }

    /** 组件物料必填。 */
    public static String checkEntryMaterial(DynamicObject entry, int row) {
        // Message key CheckBOMUtils_0 is shared with checkEntry and checkBomTypeMatchMaterial, so
        // editing its text changes all three.
        return getMaterial(entry) == null ? String.format(ResManager.loadKDString("第%s行组件编码不能为空。",
                "CheckBOMUtils_0", "mmc-pdm-common"), row) : "";
    }

    /** 物料启用辅助属性时辅助属性必填。 */
    public static String checkEntryAuxproperty(DynamicObject entry, int row, DynamicObject changeOrg) {
        DynamicObject material = getMaterial(entry);
        // The auxiliary field follows the same new-or-old choice as the material, so a new
        // material is checked against new_entryauxproperty.
        String auxField = checkUseNewField(entry) ? "new_entryauxproperty" : "entryauxproperty";
        // A null material passes here; checkEntryMaterial is the check that reports it.
        if (material != null && MaterialUtil.isUseAuxpty(material) && entry.get(auxField) == null) {
            return String.format(ResManager.loadKDString("第%s行组件编码“%s”启用了辅助属性，辅助属性不能为空。",
                    "CheckBOMUtils_1", "mmc-pdm-common"), row, material.getString("number"));
        }
        return "";
    }

    /** 用量：分母不为0；阶梯用量要有阶梯行，且每行起始批量不大于截止批量、分母不为0。 */
    public static String qtyEntryValidate(DynamicObject entry, int row) {
        StringBuilder sb = new StringBuilder();
        // The step branch is taken only when entryqtytype equals STEP's code C; every other type,
        // including null, goes to the single-ratio branch.
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entry.getString("entryqtytype"))) {
            DynamicObjectCollection steps = entry.getDynamicObjectCollection("qtyentry");
            // Messages accumulate instead of returning early, so one row can produce several
            // errors.
            if (steps.isEmpty()) {
                sb.append(String.format(ResManager.loadKDString("第%s行组件为阶梯用量，阶梯用量不能为空。",
                        "CheckBOMUtils_2", "mmc-pdm-common"), row));
            }
            for (DynamicObject step : steps) {
                BigDecimal start = step.getBigDecimal("qtyentrybatchstartqty");
                BigDecimal end = step.getBigDecimal("qtyentrybatchendqty");
                // The start is compared only when the end is set and positive: start 100 with end
                // 50 fails, while start 100 with end 0 or null is not checked.
                if (end != null && end.signum() > 0 && start != null && start.compareTo(end) > 0) {
                    sb.append(String.format(ResManager.loadKDString("第%s行组件阶梯用量第%s行起始批量大于截止批量。",
                            "CheckBOMUtils_3", "mmc-pdm-common"), row, step.getInt("seq")));
                }
                // isZero treats null as zero, so a missing step denominator is reported the same
                // way as 0.
                if (isZero(step.getBigDecimal("qtyentryqtydenominator"))) {
                    sb.append(String.format(ResManager.loadKDString("第%s行组件阶梯用量第%s行分母不能为0。",
                            "CheckBOMUtils_4", "mmc-pdm-common"), row, step.getInt("seq")));
                }
            }
        } else if (entry.containsProperty("entryqtydenominator") && isZero(entry.getBigDecimal("entryqtydenominator"))) {
            // Outside step usage, only a row type that has entryqtydenominator is checked, and a
            // null value there counts as zero.
            sb.append(String.format(ResManager.loadKDString("第%s行组件用量分母不能为0。",
                    "CheckBOMUtils_5", "mmc-pdm-common"), row));
        }
        return sb.toString();
    }

    private static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** 生效日期不能晚于失效日期。 */
    public static String checkValidDate(DynamicObject entry, int seq) {
        Date valid = entry.getDate("entryvaliddate");
        Date invalid = entry.getDate("entryinvaliddate");
        // Equal dates pass because after is strict, and a missing date on either side skips the
        // check.
        return valid != null && invalid != null && valid.after(invalid)
            ? String.format(ResManager.loadKDString("第%s行组件生效日期不能晚于失效日期。",
                    "CheckBOMUtils_6", "mmc-pdm-common"), seq) : "";
    }

    /** BOM组件：物料必填、用量合法、日期合法；BOM类型按版本拆分且物料启用版本时版本必填。 */
    public static String checkEntry(DynamicObject entry, boolean isVersion, int seq, DynamicObject changeOrg) {
        // The material here comes from entrymaterial, not from the new-or-old choice; the row is
        // rejected only when both entrymaterial and entrymaterialid are null, and in that case no
        // further checks run.
        DynamicObject material = entry.getDynamicObject("entrymaterial");
        if (material == null && entry.getDynamicObject("entrymaterialid") == null) {
            return String.format(ResManager.loadKDString("第%s行组件编码不能为空。", "CheckBOMUtils_0", "mmc-pdm-common"), seq);
        }
        // Quantity messages come first, then date messages, then the version message.
        StringBuilder sb = new StringBuilder(qtyEntryValidate(entry, seq)).append(checkValidDate(entry, seq));
        // The version rule needs isVersion true and an entrymaterial with isenablematerialversion
        // set, so a row known only by entrymaterialid skips it.
        if (isVersion && material != null && material.getBoolean("isenablematerialversion")
            && entry.getDynamicObject("entryversion") == null) {
            sb.append(String.format(ResManager.loadKDString("第%s行组件启用了物料版本，版本不能为空。",
                    "CheckBOMUtils_7", "mmc-pdm-common"), seq));
        }
        return sb.toString();
    }

    /** 组件物料在变更组织没有已审核的生产信息时返回true。 */
    public static boolean checkMaterialIsAudit(DynamicObject entry, Long changeOrg, String purpose) {
        // True is returned both for a missing material and when no audited record exists, so a
        // true result cannot tell those cases apart.
        DynamicObject material = getMaterial(entry);
        if (material == null) {
            return true;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue()).and(new QFilter("status", "=", "C"));
        // A null or non-positive org drops the org filter, so audited info in any org counts.
        if (changeOrg != null && changeOrg > 0) {
            filter.and(new QFilter("createorg", "=", changeOrg));
        }
        return !QueryServiceHelper.exists("bd_materialmftinfo", new QFilter[] {filter});
    }

    /** 组件物料不能为空，且要有物料生产信息才能进入该类型的BOM；不通过时把原因加到msg。 */
    public static boolean checkBomTypeMatchMaterial(DynamicObject material, DynamicObject bomType, int row,
        StringBuilder msg) {
        if (material == null) {
            msg.append(String.format(ResManager.loadKDString("第%s行组件编码不能为空。",
                    "CheckBOMUtils_0", "mmc-pdm-common"), row));
            return false;
        }
        // With a null bomType the material passes without a query; otherwise any
        // bd_materialmftinfo row for it counts, with no status or org filter, unlike
        // checkMaterialIsAudit.
        if (bomType != null && !QueryServiceHelper.exists("bd_materialmftinfo",
            new QFilter[] {new QFilter("masterid", "=", material.getPkValue())})) {
            msg.append(String.format(ResManager.loadKDString("第%s行组件编码“%s”没有物料生产信息，与BOM类型“%s”不匹配。",
                    "CheckBOMUtils_8", "mmc-pdm-common"), row,
                material.getString("number"), bomType.getString("name")));
            return false;
        }
        return true;
    }

    /** 变更方式的名称：A新增、B修改、C替换、D失效。 */
    public String getOpTypeMsg(String opType) {
        // Null is mapped to "" because a String switch on null throws; unknown codes also give "".
        switch (opType == null ? "" : opType) {
            case "A":
                return ResManager.loadKDString("新增", "CheckBOMUtils_9", "mmc-pdm-common");
            case "B":
                return ResManager.loadKDString("修改", "CheckBOMUtils_10", "mmc-pdm-common");
            case "C":
                return ResManager.loadKDString("替换", "CheckBOMUtils_11", "mmc-pdm-common");
            case "D":
                return ResManager.loadKDString("失效", "CheckBOMUtils_12", "mmc-pdm-common");
            default:
                return "";
        }
    }

    /** 组件的物料（用途B取entrymaterialid，否则取entrymaterial的母版）、版本、辅助属性主键拼成的键。 */
    private static String entryKey(String purpose, DynamicObject entry) {
        // Purpose B reads the material field directly, and other purposes go from entrymaterial to
        // its masterid, so both rows in a comparison must use the same purpose.
        DynamicObject material = "B".equals(purpose) ? MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid")
            : MMCUtils.getDynamicObjectDynamicObjectData(MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial"), "masterid");
        // Parts are joined with underscores; for example, material 11, version 22 and auxiliary
        // property 7 give 11_22_7.
        return MMCUtils.getDynamicObjectPK(material) + "_"
            + MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion")) + "_"
            + MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty"));
    }

    /** 两行是否为同一组件：物料、版本、辅助属性都相同。 */
    public boolean checkTwoEntryConsistent(String purpose, DynamicObject entry, DynamicObject otherEntry) {
        return entry != null && otherEntry != null && entryKey(purpose, entry).equals(entryKey(purpose, otherEntry));
    }

    /** entries中（replaceGroup非空时只看该替代组的行）是否有与entry相同的组件。 */
    public boolean checkExistEntry(String purpose, DynamicObject entry, DynamicObjectCollection entries, String replaceGroup) {
        for (DynamicObject other : entries) {
            // A null or empty group matches every row; otherwise only rows whose entryreplacegroup
            // equals it are compared, and the first match returns true.
            boolean inGroup = replaceGroup == null || replaceGroup.isEmpty()
                || replaceGroup.equals(other.getString("entryreplacegroup"));
            if (inGroup && checkTwoEntryConsistent(purpose, entry, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新组件与BOM中替代组replaceGroup的组件重复时返回true，并在failedMap（可为空）中记下该BOM的错误信息。
     */
    public boolean checkBomReplaceEntryNewEntry(DynamicObject bom, DynamicObjectCollection bomEntries,
        DynamicObject newEntry, String replaceGroup, Map<Long, String> failedMap) {
        // Without a replace group no duplicate check happens and false is returned, whereas
        // checkExistEntry compares every row when the group is empty.
        if (replaceGroup == null || replaceGroup.isEmpty() || !checkExistEntry("B", newEntry, bomEntries, replaceGroup)) {
            return false;
        }
        if (failedMap != null) {
            // The map key is the BOM's primary key, so a later duplicate for the same BOM
            // overwrites the earlier message.
            failedMap.put(MMCUtils.getDynamicObjectPK(bom), String.format(ResManager.loadKDString("BOM“%s”替代组“%s”中已存在相同的组件。",
                    "CheckBOMUtils_13", "mmc-pdm-common"),
                bom.getString("number"), replaceGroup));
        }
        return true;
    }
}
