/*
 * Applies an audited engineering change to manufacturing BOMs and process routes. Both public
 * entry points give execute a PEntryChange callback that gathers the change rows for one product
 * entry. execute walks the unexecuted product entries, and the callback calls apply, which loads
 * the referenced BOM or route, runs applyEntry for each change row and sets the new version.
 * Messages collect in one shared StringBuilder. Nothing is saved unless saving was asked for and
 * the whole bill ran without a message; in that case the changed objects are saved first and the
 * bill, with its updated product entries, last.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;

/**
 * 工程变更的执行：把组件分录的变更写入制造BOM，把工序分录的变更写入工艺路线。
 */
public class ECNUtil {

    /** 产品分录执行状态：已执行。 */
    public static final String EXECSTATUS_DONE = "B";

    /** 不随变更复制到BOM组件或工序的字段：变更行自己的键、变更方式、原行，以及实施时间、评估和连续点等变更行才有的字段。 */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("id", "seq", "entrymode",
        "entrybom", "entrybomentryid", "oldprocessentryid", "newprocessentryid", "bomentry", "acttime", "minacttime",
        "estimatestatus", "continuouspoint", "iscanestimate", "groupkey", "refkey", "transtartdate", "tranqty"));

    /** 变更的对象：产品分录上的引用字段、实体、分录、变更行上指向原分录行的字段、产品分录上的新版本字段。 */
    private enum Target {
        BOM("pentrybom", "pdm_mftbom", "entry", "entrybomentryid", "pentrynewversion"),
        /**
         * Route changes find their operation through oldprocessentryid, which is the id of the
         * route row the change row came from. BOM changes use entrybomentryid instead.
         */
        ROUTE("pentryroute", "pdm_route", "processentry", "oldprocessentryid", "pentrynewrtversion");

        final String refField;
        final String entity;
        final String entry;
        final String srcIdField;
        final String versionField;

        Target(String refField, String entity, String entry, String srcIdField, String versionField) {
            this.refField = refField;
            this.entity = entity;
            this.entry = entry;
            this.srcIdField = srcIdField;
            this.versionField = versionField;
        }

        /**
         * The pattern takes the bill number first, then the number of the referenced BOM or route.
         */
        String notExistMsg() {
            return this == BOM ? ResManager.loadKDString("变更单%s的BOM[%s]不存在。", "ECNUtil_0", "mmc-pdm-common")
                    : ResManager.loadKDString("变更单%s的工艺路线[%s]不存在。", "ECNUtil_2", "mmc-pdm-common");
        }

        /**
         * The pattern takes the number of the loaded object first, then the seq of the change row
         * whose source row is missing.
         */
        String rowGoneMsg() {
            return this == BOM ? ResManager.loadKDString("BOM[%s]第%s行变更的组件在BOM中不存在。", "ECNUtil_1", "mmc-pdm-common")
                    : ResManager.loadKDString("工艺路线[%s]第%s行变更的工序在工艺路线中不存在。", "ECNUtil_3", "mmc-pdm-common");
        }
    }

    /** 一个产品分录的变更：改好要保存的对象并返回，错误写入errors。 */
    private interface PEntryChange {
        /**
         * Implementations return the objects to save, or an empty list when nothing applies.
         * execute counts an entry as done only if the list is non-empty and errors did not grow
         * during the call.
         */
        List<DynamicObject> apply(DynamicObject pentry, Date validDate, StringBuilder errors);
    }

    /** 对象的主键，对象为空时为0。 */
    public static Long getDynamicObjectId(DynamicObject obj) {
        // Delegates to MMCUtils.getDynamicObjectPK, so a null object or key gives 0L and the
        // equals checks here never meet null.
        return MMCUtils.getDynamicObjectPK(obj);
    }

    /**
     * 审核后执行变更单（pdm_eco）：每个未执行的产品分录，按其BOM上的组件分录变更方式处理BOM组件
     * （新增A加行、修改后C按entrybomentryid改行、删除D删行、失效E写失效日期，修改前B不处理），
     * 有新版本时换BOM版本，然后回写执行状态和执行日期。isExec为false时只校验不保存。
     * 返回错误信息，成功为空串。
     */
    public static String exeECNOp(DynamicObject eco, boolean isExec, String opKey) {
        return execute(eco, isExec, opKey, (pentry, validDate, errors) -> {
            // A product entry without a BOM gives 0 here. Its rows may still be collected, but
            // apply returns nothing because the reference is empty.
            Long bomId = getDynamicObjectId(pentry.getDynamicObject("pentrybom"));
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : eco.getDynamicObjectCollection("entry")) {
                // Only change rows whose BOM matches this product entry's BOM are passed on. Rows
                // for other product entries are handled in their own pass.
                if (getDynamicObjectId(row.getDynamicObject("entrybom")).equals(bomId)) {
                    rows.add(row);
                }
            }
            return apply(eco, pentry, Target.BOM, rows, validDate, errors);
        });
    }

    /**
     * 审核后执行工程变更单（pdm_bom_eco）：每个未执行的产品分录，把其工程变更BOM（ecobomid）的组件分录写入BOM（pentrybom）、
     * 工艺路线变更（ecorouteid）的工序分录写入工艺路线（pentryroute，修改后C按oldprocessentryid改工序），
     * 变更方式与exeECNOp相同，然后回写执行状态和执行日期。isExec为false时只校验不保存。返回错误信息，成功为空串。
     */
    public static String exeEcoBillOp(DynamicObject eco, boolean isExec, String opKey) {
        return execute(eco, isExec, opKey, (pentry, validDate, errors) -> {
            List<DynamicObject> changed = new ArrayList<>();
            // An id of 0 means the entry has no change BOM, so no load is made. The route id below
            // works the same way.
            DynamicObject ecoBom = pentry.getLong("ecobomid") == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(pentry.getLong("ecobomid"), "pdm_ecobom");
            if (ecoBom != null) {
                changed.addAll(apply(eco, pentry, Target.BOM, ecoBom.getDynamicObjectCollection("entry"), validDate, errors));
            }
            DynamicObject ecoRoute = pentry.getLong("ecorouteid") == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(pentry.getLong("ecorouteid"), "pdm_ecoroute");
            if (ecoRoute != null) {
                changed.addAll(apply(eco, pentry, Target.ROUTE, ecoRoute.getDynamicObjectCollection("processentry"),
                        validDate, errors));
            }
            // BOM and route results share one list, so a message from either side keeps the whole
            // product entry from being marked done.
            return changed;
        });
    }

    private static String execute(DynamicObject eco, boolean isExec, String opKey, PEntryChange change) {
        // Only the audit operation, in any letter case, executes. Any other key, or a null bill,
        // returns an empty message and changes nothing.
        if (eco == null || !"audit".equalsIgnoreCase(opKey)) {
            return "";
        }
        StringBuilder errors = new StringBuilder();
        List<DynamicObject> targets = new ArrayList<>();
        List<DynamicObject> done = new ArrayList<>();
        // One timestamp serves both as the default valid date and as the execution date written
        // back.
        Date now = new Date();
        for (DynamicObject pentry : eco.getDynamicObjectCollection("pentry")) {
            // Entries already marked executed are skipped, so a second audit does not apply their
            // rows again.
            if (EXECSTATUS_DONE.equals(pentry.getString("pentryexecstatus"))) {
                continue;
            }
            Date validDate = pentry.getDate("pentryvaliddate") == null ? now : pentry.getDate("pentryvaliddate");
            // Errors are detected by growth. If the builder held 40 characters before the call and
            // still holds 40 after it, this entry added no message.
            int before = errors.length();
            List<DynamicObject> changed = change.apply(pentry, validDate, errors);
            if (errors.length() == before && !changed.isEmpty()) {
                targets.addAll(changed);
                done.add(pentry);
            }
        }
        // One message from any entry blocks all saving, including entries that succeeded. With
        // isExec false the same checks run and only the messages are returned.
        if (isExec && errors.length() == 0) {
            for (DynamicObject pentry : done) {
                pentry.set("pentryexecstatus", EXECSTATUS_DONE);
                pentry.set("pentryexecdate", now);
            }
            if (!targets.isEmpty()) {
                // Changed BOMs and routes are saved before the bill, so the executed status is
                // written only after the targets.
                SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
            }
            SaveServiceHelper.save(new DynamicObject[] {eco});
        }
        return errors.toString();
    }

    /** 把变更行写入产品分录所指的对象，有新版本时换版本；返回改好的对象，产品分录没有该对象时为空。 */
    private static List<DynamicObject> apply(DynamicObject eco, DynamicObject pentry, Target t,
            List<DynamicObject> rows, Date validDate, StringBuilder errors) {
        // With no reference on the product entry there is nothing to change. The empty list leaves
        // the entry unmarked.
        DynamicObject ref = pentry.getDynamicObject(t.refField);
        if (ref == null) {
            return Collections.emptyList();
        }
        // The target is loaded by primary key; the edits go to this loaded copy, which execute
        // saves later.
        DynamicObject target = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), t.entity);
        if (target == null) {
            errors.append(String.format(t.notExistMsg(), eco.getString("billno"), ref.getString("number"))).append("\r\n");
            return Collections.emptyList();
        }
        for (DynamicObject row : rows) {
            applyEntry(target, t, row, validDate, errors);
        }
        // The new version is set after all rows are applied, and only when the product entry names
        // one. Otherwise the version stays as loaded.
        if (pentry.getDynamicObject(t.versionField) != null) {
            target.set("version", pentry.getDynamicObject(t.versionField));
        }
        return Collections.singletonList(target);
    }

    private static void applyEntry(DynamicObject obj, Target t, DynamicObject row, Date validDate, StringBuilder errors) {
        String mode = row.getString("entrymode");
        DynamicObjectCollection entries = obj.getDynamicObjectCollection(t.entry);
        // A new row copies every field of the change row except those in SKIP. It then takes the
        // product entry's valid date if the change row had none.
        if (ECOEntryModeEnum.NEW.value.equals(mode)) {
            DynamicObject target = entries.addNew();
            EcoCommonHelper.putAllProperties(row, target, SKIP);
            if (target.getDate("entryvaliddate") == null) {
                target.set("entryvaliddate", validDate);
            }
            return;
        }
        // Before-image rows only record the old values and change nothing.
        if (ECOEntryModeEnum.BCHANGE.value.equals(mode)) {
            return;
        }
        // Edit, delete and disable look for the existing row whose id equals the change row's
        // source id. If several rows match, the loop keeps the last one.
        Long srcId = row.getLong(t.srcIdField);
        DynamicObject target = null;
        for (DynamicObject entry : entries) {
            if (srcId.equals(getDynamicObjectId(entry))) {
                target = entry;
            }
        }
        if (target == null) {
            // When the source row is missing, a message is added and the mode is not applied. The
            // number in the message is that of the loaded BOM or route.
            errors.append(String.format(t.rowGoneMsg(), obj.getString("number"), row.getInt("seq"))).append("\r\n");
        } else if (ECOEntryModeEnum.EDIT.value.equals(mode)) {
            EcoCommonHelper.putAllProperties(row, target, SKIP);
        } else if (ECOEntryModeEnum.DELETE.value.equals(mode)) {
            entries.remove(target);
        } else if (ECOEntryModeEnum.DISABLE.value.equals(mode)) {
            // 失效日期：变更行的实施时间，没有时取其失效日期，再没有时取产品分录的生效日期
            Date invalidDate = row.getDate("acttime") != null ? row.getDate("acttime") : row.getDate("entryinvaliddate");
            target.set("entryinvaliddate", invalidDate == null ? validDate : invalidDate);
        }
    }
}
