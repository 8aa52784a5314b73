package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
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
 * 工程变更单（pdm_eco）的执行：把组件分录的变更写入制造BOM。
 */
public class ECNUtil {

    /** 产品分录执行状态：已执行。 */
    public static final String EXECSTATUS_DONE = "B";

    /** 不随变更复制到BOM组件的字段。 */
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("id", "seq", "entrymode",
        "entrybom", "entrybomentryid"));

    /** 对象的主键，对象为空时为0。 */
    public static Long getDynamicObjectId(DynamicObject obj) {
        return MMCUtils.getDynamicObjectPK(obj);
    }

    /**
     * 审核后执行变更单：每个未执行的产品分录，按其BOM上的组件分录变更方式处理BOM组件
     * （新增A加行、修改后C按entrybomentryid改行、删除D删行、失效E写失效日期，修改前B不处理），
     * 有新版本时换BOM版本，然后回写执行状态和执行日期。isExec为false时只校验不保存。
     * 返回错误信息，成功为空串。
     */
    public static String exeECNOp(DynamicObject eco, boolean isExec, String opKey) {
        if (eco == null || !"audit".equalsIgnoreCase(opKey)) {
            return "";
        }
        StringBuilder errors = new StringBuilder();
        List<DynamicObject> boms = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject pentry : eco.getDynamicObjectCollection("pentry")) {
            DynamicObject bomRef = pentry.getDynamicObject("pentrybom");
            if (bomRef == null || EXECSTATUS_DONE.equals(pentry.getString("pentryexecstatus"))) {
                continue;
            }
            DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomRef.getPkValue(), "pdm_mftbom");
            if (bom == null) {
                errors.append(String.format(ResManager.loadKDString("变更单%s的BOM[%s]不存在。", "ECNUtil_0", "mmc-pdm-common"),
                        eco.getString("billno"), bomRef.getString("number"))).append("\r\n");
                continue;
            }
            Date validDate = pentry.getDate("pentryvaliddate") == null ? now : pentry.getDate("pentryvaliddate");
            int before = errors.length();
            for (DynamicObject row : eco.getDynamicObjectCollection("entry")) {
                if (getDynamicObjectId(row.getDynamicObject("entrybom")).equals(getDynamicObjectId(bomRef))) {
                    applyEntry(bom, row, validDate, errors);
                }
            }
            if (errors.length() > before) {
                continue;
            }
            if (pentry.getDynamicObject("pentrynewversion") != null) {
                bom.set("version", pentry.getDynamicObject("pentrynewversion"));
            }
            pentry.set("pentryexecstatus", EXECSTATUS_DONE);
            pentry.set("pentryexecdate", now);
            boms.add(bom);
        }
        if (isExec && errors.length() == 0) {
            if (!boms.isEmpty()) {
                SaveServiceHelper.save(boms.toArray(new DynamicObject[0]));
            }
            SaveServiceHelper.save(new DynamicObject[] {eco});
        }
        return errors.toString();
    }

    private static void applyEntry(DynamicObject bom, DynamicObject row, Date validDate, StringBuilder errors) {
        String mode = row.getString("entrymode");
        DynamicObjectCollection bomEntries = bom.getDynamicObjectCollection("entry");
        if (ECOEntryModeEnum.NEW.value.equals(mode)) {
            DynamicObject target = bomEntries.addNew();
            EcoCommonHelper.putAllProperties(row, target, SKIP);
            if (target.getDate("entryvaliddate") == null) {
                target.set("entryvaliddate", validDate);
            }
            return;
        }
        if (ECOEntryModeEnum.BCHANGE.value.equals(mode)) {
            return;
        }
        Long srcId = row.getLong("entrybomentryid");
        DynamicObject target = null;
        for (DynamicObject bomEntry : bomEntries) {
            if (srcId.equals(getDynamicObjectId(bomEntry))) {
                target = bomEntry;
            }
        }
        if (target == null) {
            errors.append(String.format(ResManager.loadKDString("BOM[%s]第%s行变更的组件在BOM中不存在。", "ECNUtil_1",
                    "mmc-pdm-common"), bom.getString("number"), row.getInt("seq"))).append("\r\n");
        } else if (ECOEntryModeEnum.EDIT.value.equals(mode)) {
            EcoCommonHelper.putAllProperties(row, target, SKIP);
        } else if (ECOEntryModeEnum.DELETE.value.equals(mode)) {
            bomEntries.remove(target);
        } else if (ECOEntryModeEnum.DISABLE.value.equals(mode)) {
            Date invalidDate = row.getDate("entryinvaliddate");
            target.set("entryinvaliddate", invalidDate == null ? validDate : invalidDate);
        }
    }
}
