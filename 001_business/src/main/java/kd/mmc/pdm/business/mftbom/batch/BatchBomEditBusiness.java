/*
 * Holds the rules and handlers for batch-editing manufacturing BOMs, where each change row carries
 * a letter change type and E to H are delete and the three option operations. The check methods
 * return true for a failing row and some of them append a localized message to the caller's
 * StringBuilder. The handle methods change the BOM's entry collection in place, and handleDelEntry
 * also records removed replace-group entries in a per-instance map that callers read back through
 * the getter. The remaining static and instance methods switch form tabs on and off and fill row
 * fields as the user edits.
 */
package kd.mmc.pdm.business.mftbom.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 批量修改生产BOM：变更行与BOM分录的处理、校验及界面联动。
 */
public class BatchBomEditBusiness {

    /** 删除处理时受影响的替代组分录，按BOM编码。 */
    private final Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(8);

    /**
     * Returns the live map; handleDelEntry only adds to it, so one instance keeps collecting
     * across calls until the caller clears it.
     */
    public Map<String, List<DynamicObject>> getBomEntryRepalceMap() {
        return bomEntryRepalceMap;
    }

    /** 规则与工位页签只对新增、修改、替换及选项新增、修改可编辑。 */
    public void initRuleAndWorkControlV(IFormView view, String changeType) {
        // D, E and G lock the tabs; every other type, including null, leaves them editable.
        boolean editable = !Arrays.asList("D", "E", "G").contains(changeType);
        view.setEnable(editable, "subentryentity", "workstationentry");
    }

    /** 用途A、C的BOM要求变更行有物料生产信息；不存在时返回true并写入信息。 */
    public boolean checkBomMatMftInfo(DynamicObject bomTypeDO, DynamicObject changeEntry, String changeType,
            StringBuilder logEntryErrorMsg, String opKey) {
        String purpose = MMCUtils.getDynamicObjectStringData(bomTypeDO, "purpose");
        // Only purposes A and C are checked, and option changes F, G and H are skipped even for
        // those purposes; for a purpose B BOM this returns false at once.
        if (!"A".equals(purpose) && !"C".equals(purpose) || isFeatureType(changeType)) {
            return false;
        }
        // A C change row keeps the replacement component in its new_ fields, so those are the ones
        // checked.
        String field = "C".equals(changeType) ? "new_entrymaterial" : "entrymaterial";
        if (changeEntry.getDynamicObject(field) != null) {
            return false;
        }
        // The material is looked up only to show its number in the message.
        DynamicObject material = changeEntry.getDynamicObject("C".equals(changeType) ? "new_entrymaterialid" : "entrymaterialid");
        logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码[%3$s]的物料生产信息不存在。",
                "BatchBomEditBusiness_0", "mmc-pdm-business"), getOpTypeMsg(opKey),
                changeEntry.getInt("seq"), MMCUtils.getDynamicObjectStringData(material, "number")));
        return true;
    }

    /** 选项类变更（F、G、H）只适用于特征选配的配置BOM；不适用时返回true。 */
    public boolean checkBomTypeEntryType(DynamicObject bomDO, String changeType) {
        // A missing BOM or a change that is not an option type passes.
        if (bomDO == null || !isFeatureType(changeType)) {
            return false;
        }
        DynamicObject typeDO = bomDO.getDynamicObject("type");
        // Fails unless the BOM type has purpose B and configuration type B; either one differing
        // is enough to fail.
        return !"B".equals(MMCUtils.getDynamicObjectStringData(typeDO, "purpose"))
                || !"B".equals(MMCUtils.getDynamicObjectStringData(typeDO, "configtype"));
    }

    /** 变更行有配置号而找到的BOM分录中没有相同配置号时返回true。 */
    public boolean checkBomEntryConfCode(DynamicObject changeEntry, DynamicObjectCollection bomEntries) {
        Long code = MMCUtils.getDynamicObjectPK(changeEntry.getDynamicObject("entryconfiguredcode"));
        // A row without a configuration code, or with code 0, is not constrained.
        if (code == null || code == 0L) {
            return false;
        }
        for (DynamicObject entry : bomEntries) {
            // One BOM entry with the same code is enough to pass.
            if (code.equals(MMCUtils.getDynamicObjectPK(entry.getDynamicObject("entryconfiguredcode")))) {
                return false;
            }
        }
        return true;
    }

    /** 分录字段值是否合法：用量分子不为负、分母大于0、损耗率在0到100之间；返回不合法的原因。 */
    public static String checkEntryLegal(String purpose, DynamicObject entry, String opKey) {
        // Only opKey C reads the material from the new_ field; the quantity and scrap fields are
        // read without a prefix.
        String prefix = "C".equals(opKey) ? "new_" : "";
        DynamicObject material = entry.getDynamicObject(prefix + "entrymaterialid");
        String number = "[" + MMCUtils.getDynamicObjectStringData(material, "number") + "]";
        BigDecimal numerator = entry.getBigDecimal("entryqtynumerator");
        BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
        BigDecimal scrap = entry.containsProperty("entryscraprate") ? entry.getBigDecimal("entryscraprate") : null;
        // Checks run in order and only the first problem is returned; a null numerator is
        // accepted, while a null denominator is rejected.
        if (numerator != null && numerator.signum() < 0) {
            return String.format(ResManager.loadKDString("%s的用量分子不能小于0。",
                    "BatchBomEditBusiness_1", "mmc-pdm-business"), number);
        }
        if (denominator == null || denominator.signum() <= 0) {
            return String.format(ResManager.loadKDString("%s的用量分母必须大于0。",
                    "BatchBomEditBusiness_2", "mmc-pdm-business"), number);
        }
        // The scrap rate must be at least 0 and below 100, so 0 and 99.5 pass and 100 fails; when
        // the entry has no such property the check is skipped.
        if (scrap != null && (scrap.signum() < 0 || scrap.compareTo(new BigDecimal(100)) >= 0)) {
            return String.format(ResManager.loadKDString("%s的损耗率必须在0到100之间。",
                    "BatchBomEditBusiness_3", "mmc-pdm-business"), number);
        }
        return "";
    }

    public String getOpTypeMsg(String opType) {
        // Null is treated as an empty code; E to H are named here and every other code goes to
        // CheckBOMUtils.
        switch (opType == null ? "" : opType) {
            case "E":
                return ResManager.loadKDString("删除", "BatchBomEditBusiness_4", "mmc-pdm-business");
            case "F":
                return ResManager.loadKDString("新增选项", "BatchBomEditBusiness_5", "mmc-pdm-business");
            case "G":
                return ResManager.loadKDString("删除选项", "BatchBomEditBusiness_6", "mmc-pdm-business");
            case "H":
                return ResManager.loadKDString("修改选项类", "BatchBomEditBusiness_7", "mmc-pdm-business");
            default:
                return new CheckBOMUtils().getOpTypeMsg(opType);
        }
    }

    /** 删除BOM中与变更行物料、版本、辅助属性相同的分录；替代组分录记入bomEntryRepalceMap。 */
    public boolean handleDelEntry(DynamicObject bomDO, DynamicObject changeEntry, StringBuilder logEntryErrorMsg,
            List<String> modifyField, String opKey, DynamicObject changeOrgDO) {
        // The key joins material, version and auxiliary property, so an entry matches only when
        // all three are the same as on the change row.
        String key = entryKey(changeEntry, "entrymaterialid");
        // Every matching entry is removed, not just the first one.
        List<DynamicObject> removed = removeEntries(bomDO, e -> key.equals(entryKey(e, "entrymaterialid")));
        if (removed.isEmpty()) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码[%3$s]在BOM中不存在。",
                    "BatchBomEditBusiness_8", "mmc-pdm-business"), getOpTypeMsg(opKey),
                    changeEntry.getInt("seq"), MMCUtils.getDynamicObjectStringData(changeEntry.getDynamicObject("entrymaterialid"), "number")));
            return false;
        }
        for (DynamicObject entry : removed) {
            // Only removed entries that belong to a replace group are recorded, grouped under the
            // BOM number.
            if (StringUtils.isNotEmpty(entry.getString("entryreplacegroup"))) {
                bomEntryRepalceMap.computeIfAbsent(bomDO.getString("number"), k -> new ArrayList<>()).add(entry);
            }
        }
        return true;
    }

    /** 选项类变更：F新增选项分录，G删除同一选项的分录，H按修改字段更新同一选项的分录。 */
    public boolean handleFeatureTypeEntry(Long changeOrg, DynamicObject bomDO, DynamicObject changeEntry,
            StringBuilder logEntryErrorMsg, List<String> modifyField, String changeType, DynamicObject changeOrgDO) {
        DynamicObject featureType = changeEntry.getDynamicObject("featuretype");
        // Entries are matched on the option's primary key, so a change row without an option finds
        // no matches: F then adds a row, while G and H fail.
        Long featureId = MMCUtils.getDynamicObjectPK(featureType);
        String number = MMCUtils.getDynamicObjectStringData(featureType, "number");
        DynamicObjectCollection entries = bomDO.getDynamicObjectCollection("entry");
        List<DynamicObject> same = new ArrayList<>();
        for (DynamicObject entry : entries) {
            if (featureId != null && featureId.equals(MMCUtils.getDynamicObjectPK(entry.getDynamicObject("featuretype")))) {
                same.add(entry);
            }
        }
        if ("F".equals(changeType)) {
            // F refuses to add an option that already has entries, so an option appears at most
            // once through this path.
            if (!same.isEmpty()) {
                logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增选项失败，选项[%s]在BOM中已存在。",
                        "BatchBomEditBusiness_9", "mmc-pdm-business"), number));
                return false;
            }
            DynamicObject row = entries.addNew();
            // Passing null copies every field the two rows share; the row is then marked as an
            // option entry with type B.
            copyFields(changeEntry, row, null);
            row.set("entrytype", "B");
            return true;
        }
        // Every type other than F reaches this point and needs existing entries of the option.
        if (same.isEmpty()) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，选项[%2$s]在BOM中不存在。",
                    "BatchBomEditBusiness_10", "mmc-pdm-business"), getOpTypeMsg(changeType), number));
            return false;
        }
        if ("G".equals(changeType)) {
            // G removes all entries of the option; any other type copies only the fields named in
            // modifyField, or all shared fields when it is null.
            entries.removeAll(same);
        } else {
            for (DynamicObject entry : same) {
                copyFields(changeEntry, entry, modifyField);
            }
        }
        return true;
    }

    /** 选项分录（有选项类）的分录类型为B，否则为A。 */
    public void setDefaultValueByFeatureType(IDataModel dm, ChangeData changeData, int row) {
        // Clearing the option value makes the row a normal entry of type A, and setting one makes
        // it type B.
        dm.setValue("entrytype", changeData.getNewValue() == null ? "A" : "B", row);
    }

    /** 按组件物料带出变更组织下的物料生产信息，并清空版本、辅助属性。 */
    public void setEntryMaterialInfoByMaterial(IFormView fv, IDataModel dm, Long changeOrg, ChangeData changeData,
            String propertyName, String targetField) {
        int row = changeData.getRowIndex();
        // The prefix follows the target field, so filling new_entrymaterial also clears
        // new_entryversion and new_entryauxproperty.
        String prefix = targetField.startsWith("new_") ? "new_" : "";
        Object material = changeData.getNewValue();
        DynamicObject info = null;
        if (material instanceof DynamicObject) {
            QFilter filter = new QFilter("masterid", "=", ((DynamicObject) material).getPkValue());
            // The org filter is added only for a positive org id; otherwise any organization's
            // production info for the material can match.
            if (changeOrg != null && changeOrg > 0) {
                filter.and(new QFilter("createorg", "=", changeOrg));
            }
            DynamicObject[] infos = BusinessDataServiceHelper.load("bd_materialmftinfo", "id", new QFilter[] {filter});
            // Only the first matching id is loaded in full; a non-material value, such as null,
            // leaves the field empty.
            info = infos.length == 0 ? null : BusinessDataServiceHelper.loadSingle(infos[0].getPkValue(), "bd_materialmftinfo");
        }
        dm.setValue(targetField, info, row);
        // Version and auxiliary property belong to the previous material, so they are cleared
        // whenever the material changes.
        dm.setValue(prefix + "entryversion", null, row);
        dm.setValue(prefix + "entryauxproperty", null, row);
    }

    /** 子项规则、配套页签只对当前行可编辑的变更类型开放。 */
    public static void showTabPage(IFormView fv, IDataModel model, int row, String tabPageKey) {
        // A negative row gives an empty change type, which leaves the tab enabled; D, E and G
        // disable it.
        String changeType = row < 0 ? "" : MMCUtils.getDataModelStringData(model, "changetype", row);
        fv.setEnable(!Arrays.asList("D", "E", "G").contains(changeType), tabPageKey);
    }

    /** 工位页签只在选中了组件行时开放。 */
    public static void showTabPageWS(IFormView fv, IDataModel model, int row) {
        // Uses the same change-type rule as showTabPage, so with no row selected the workstation
        // tab is enabled.
        showTabPage(fv, model, row, "workstationtab");
    }

    private static boolean isFeatureType(String changeType) {
        return "F".equals(changeType) || "G".equals(changeType) || "H".equals(changeType);
    }

    private static String entryKey(DynamicObject entry, String materialField) {
        // For example, material 10 with version 20 and aux property 30 gives "10|20|30".
        return MMCUtils.getDynamicObjectPK(entry.getDynamicObject(materialField)) + "|"
                + MMCUtils.getDynamicObjectPK(entry.getDynamicObject("entryversion")) + "|"
                + MMCUtils.getDynamicObjectPK(entry.getDynamicObject("entryauxproperty"));
    }

    private static List<DynamicObject> removeEntries(DynamicObject bomDO, Predicate<DynamicObject> match) {
        List<DynamicObject> removed = new ArrayList<>();
        // Removing through the iterator lets the collection shrink while it is being traversed.
        for (Iterator<DynamicObject> it = bomDO.getDynamicObjectCollection("entry").iterator(); it.hasNext();) {
            DynamicObject entry = it.next();
            if (match.test(entry)) {
                removed.add(entry);
                it.remove();
            }
        }
        return removed;
    }

    /** 把变更行上与BOM分录同名的字段（给出fields时只复制这些）复制到分录。 */
    private static void copyFields(DynamicObject from, DynamicObject to, List<String> fields) {
        // Property names come from the target row, and a field is copied only when the source has
        // a property of that name.
        for (String name : to.getDynamicObjectType().getProperties().stream().map(p -> p.getName()).toArray(String[]::new)) {
            // Id and seq are never copied, so the target keeps its own identity and position, and
            // entry collections are skipped rather than shared.
            if ("id".equals(name) || "seq".equals(name) || !from.containsProperty(name) || from.get(name) instanceof DynamicObjectCollection
                    || fields != null && !fields.contains(name)) {
                continue;
            }
            to.set(name, from.get(name));
        }
    }
}
