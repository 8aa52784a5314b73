package kd.mmc.pdm.formplugin.batchmftbom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * Applies batch BOM range changes row by row: "D" invalidates a component and "C" replaces one.
 * Each handler appends its reason to the caller's StringBuilder and returns false on the first
 * failed check.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    /**
     * 日期格式化
     */
    private SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 按BOM编码记录受替代处理影响的分录
     */
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(32);

    private List<String> modifyField = new ArrayList<>();

    /**
     * Starts at -1 and is passed unchanged to the material audit check.
     */
    private Long changeOrg = -1L;

    /**
     * Starts null and is passed to CheckBOMUtils.checkEntry for every changed entry.
     */
    private DynamicObject changeOrgDO = null;

    /**
     * 代替计划保持标志
     */
    private boolean replacePlanFlag = false;

    /**
     * 处理BOM指定行失效
     *
     * @param bomInfo            BOM对象
     * @param invalidEntry       变更失效行
     * @param logEntryErrorMsg   错误日志
     * @return 是否失效成功
     */
    private boolean handleInvalidEntry(DynamicObject bomInfo, DynamicObject invalidEntry,
            StringBuilder logEntryErrorMsg){
        // Returns false without writing any message.
        if (bomInfo == null || invalidEntry == null) {
            return false;
        }

        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");

        // 获取到失效的组件
        DynamicObject materilDO = getMaterialToEntry(invalidEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");
        // 获取到修改对应的分录
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("失效失败，%1$s不存在分录。", "BatchMFTBomRangeEditPlugin_20", "mmc-pdm-formplugin",
                            new Object[0]), bomNumber));
            return false;
        }
        // A true result means no matching BOM entry was found, and the change fails.
        // modifyBomEntryDOC starts empty, and every later step works only on the entries left in
        // it.
        boolean existEntry = checkBomExistEntry(entryDOC, invalidEntry, modifyBomEntryDOC, purpose, "D");
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_21", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber));
            return false;
        }
        // A true result means the entry's configuration has no match among the found entries.
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(invalidEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_22", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber));
            return false;
        }
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        // 需要校验失效时间在主料或者替代料的生效失效时间范围内
        Date invalidDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(invalidEntry);
        // This must run before the loop below. It appends the other members of each affected
        // replace group to modifyBomEntryDOC, so the loop gives them the same invalid date. It
        // also records them in bomEntryRepalceMap under the BOM number.
        boolean replaceInvalid = replacePlanInvalidBomEntry(bomNumber, entryDOC, modifyBomEntryDOC, invalidDate);
        if (!replaceInvalid) {
            // A null invalid date appears as empty text in the message.
            String invalidDateStr = invalidDate != null ? formatData.format(invalidDate) : "";
            logEntryErrorMsg.append(String.format(ResManager.loadKDString(
                            "失效失败，失效组件[%1$s]进行了替代，失效时间[%2$s]不在主料或者替代料的生失效时间范围之内，请检查主料和替代料的生失效时间。",
                            "BatchMFTBomRangeEditPlugin_67", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber, invalidDateStr));
            return false;
        }
        logger.info("失效组件：失效操作后失效时间为"
                + (invalidDate != null ? formatData.format(invalidDate) : "") + " ；");
        // checkValidDate runs before the new invalid date is written, so it checks each entry's
        // existing dates. Entries handled before a failure keep the new date.
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
            String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
            if (StringUtils.isEmpty(checkValidDate)) {
                modifyBomEntryDO.set("entryinvaliddate", invalidDate);
            } else {
                logEntryErrorMsg.append(ResManager.loadKDString("失效失败，变更后",
                                "BatchMFTBomRangeEditPlugin_23", "mmc-pdm-formplugin", new Object[0]))
                        .append(checkValidDate);
                return false;
            }
            // 校验变更后的分录
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntryDO, isVersion, seq, changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(ResManager.loadKDString("失效组件后，BOM",
                                "BatchMFTBomRangeEditPlugin_24", "mmc-pdm-formplugin", new Object[0]))
                        .append(entryInfo);
                return false;
            }
        }
        return true;
    }

    /**
     * 同替代组的其他分录一并失效
     *
     * @param bomNumber          BOM编码
     * @param bomEntryDOC         BOM分录
     * @param modifyBomEntryDOC   待失效的分录
     * @param invalidDate         失效日期
     * @return 失效日期是否在替代分录的生失效时间范围内
     */
    private boolean replacePlanInvalidBomEntry(String bomNumber, DynamicObjectCollection bomEntryDOC,
            DynamicObjectCollection modifyBomEntryDOC, Date invalidDate) {
        // Starts true, so a change with no replace group passes the date check trivially.
        boolean replaceDivide = true;

        // Maps each replace group to the id of the changed entry in that group. If two changed
        // entries share a group, the later one's id overwrites the earlier one.
        HashMap<String, Long> replacePlanGroupMap = new HashMap<>(2);
        for (DynamicObject modifyEntry : modifyBomEntryDOC) {
            String entryReplacePlan = modifyEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(entryReplacePlan)) {
                continue;
            }
            long entryID = modifyEntry.getLong("id");
            replacePlanGroupMap.put(entryReplacePlan, entryID);
        }
        if (replacePlanGroupMap.isEmpty()) {
            return replaceDivide;
        }
        // A new list is used when the BOM number has no list yet. It is stored back at the end
        // even if nothing was added.
        List<DynamicObject> bomEntrys = bomEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(4));
        for (DynamicObject bomEntry : bomEntryDOC) {
            String bomReplaceGroup = bomEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(bomReplaceGroup) || !replacePlanGroupMap.containsKey(bomReplaceGroup)) {
                continue;
            }
            long entryID = replacePlanGroupMap.get(bomReplaceGroup);
            long bomEntryID = bomEntry.getLong("id");
            // Skips the changed entry itself, which is already in modifyBomEntryDOC.
            if (entryID == bomEntryID) {
                continue;
            }

            // Stops at the first group member whose validity range does not cover invalidDate.
            // Members checked before it have already been appended to modifyBomEntryDOC and to the
            // map list, which is still stored at the end.
            replaceDivide = BatchBOMUtils.checkInvalidDate(bomEntry, invalidDate);
            if (!replaceDivide) {
                break;
            }
            modifyBomEntryDOC.add(bomEntry);
            bomEntrys.add(bomEntry);
        }
        bomEntryRepalceMap.put(bomNumber, bomEntrys);
        return replaceDivide;
    }

    /**
     * 处理替换行
     *
     * @param bomInfo            BOM对象
     * @param replaceEntry       变更替换行
     * @param newAndOldReplaceG  新旧代替组
     * @param logEntryErrorMsg   错误日志
     * @return 是否替换成功
     */
    private boolean handleReplaceEntry(DynamicObject bomInfo, DynamicObject replaceEntry,
            StringBuilder logEntryErrorMsg, Set<Integer> bomReplaceRowSet, Map<String, String> newAndOldReplaceG){
        if (bomInfo == null || replaceEntry == null) {
            return false;
        }
        // The change row's seq is used only in error messages.
        int row = replaceEntry.getInt("seq");
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        // 获取到替换的组件
        DynamicObject modifyMateril = getMaterialToEntry(replaceEntry);
        if (modifyMateril == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行被替换组件不能为空。",
                    "BatchMFTBomRangeEditPlugin_25", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMateril, "number");

        // 替换组件不能为空
        DynamicObject replaceMaterilInfo = getNewMaterialToEntry(replaceEntry);
        if (replaceMaterilInfo == null) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("替换失败，第%s行替换组件不能为空。",
                            "BatchMFTBomRangeEditPlugin_26", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String replaceMaterilNumber = MMCUtils.getDynamicObjectStringData(replaceMaterilInfo, "number");
        // 获取到修改对应的分录
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_27",
                            "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }
        boolean existEntry = checkBomExistEntry(entryDOC, replaceEntry, modifyBomEntryDOC, purpose, "C");
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行被替换组件[%2$s]在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_28", "mmc-pdm-formplugin", new Object[0]), row,
                    modifyMaterilNumber));
            return false;
        }
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(replaceEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_29", "mmc-pdm-formplugin", new Object[0]), row,
                    modifyMaterilNumber));
            return false;
        }
        // A true result means the new component is the same as the BOM's main product.
        if (checkNewEntry(bomInfo, replaceEntry)) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM主产品一致。",
                            "BatchMFTBomRangeEditPlugin_30", "mmc-pdm-formplugin", new Object[0]), row,
                    replaceMaterilNumber));
            return false;
        }
        // 联副产品不支持替换
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, replaceEntry);
        }
        if (checkCoProduct) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM联副产品一致。",
                    "BatchMFTBomRangeEditPlugin_31", "mmc-pdm-formplugin", new Object[0]), row, replaceMaterilNumber));
            return false;
        }
        StringBuilder replaceErrorMsg = new StringBuilder();
        // The row fails only when checkReplacePlan returns true and also wrote a message. A true
        // result with an empty message lets the row continue.
        if (checkReplacePlan(replaceEntry, modifyBomEntryDOC, replaceErrorMsg, bomReplaceRowSet)
                && !StringUtils.isEmpty(replaceErrorMsg)) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行。",
                    "BatchMFTBomRangeEditPlugin_32", "mmc-pdm-formplugin", new Object[0]), row))
                    .append(replaceErrorMsg);
            return false;
        }
        // A true result means the row fails. If replacePlanFlag is off, the delete path changes
        // the BOM entry list at this point, so the checks below already see the reduced list.
        if (checkRepEntryExsitReplace(logEntryErrorMsg, row, replaceEntry, bomInfo, modifyBomEntryDOC)) {
            return false;
        }
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        if (checkQtyAndSetup(replaceEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第“%1$s”行组件编码“%2$s”已替换，%3$s。",
                                    "BatchMFTBomRangeEditPlugin_73", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber,
                            qtyAndSetupErrorMsg));
            return false;
        }
        // 校验物料是否已审核
        if (CheckBOMUtils.checkMaterialIsAudit(replaceEntry, changeOrg, purpose)) {
            getCheckMatIsAuditMsg(logEntryErrorMsg, replaceEntry, changeOrg, purpose, "C");
            return false;
        }

        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, replaceEntry, "C");
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第%1$s行组件编码",
                            "BatchMFTBomRangeEditPlugin_34", "mmc-pdm-formplugin", new Object[0]), row))
                    .append(checkEntryLegal);
            return false;
        }
        String opType = "C";
        // From here on the BOM entries are changed. A failure in the validation loop below returns
        // false without undoing that change.
        handleBomEntry(bomInfo, replaceEntry, opType, modifyBomEntryDOC, newAndOldReplaceG);
        // 验证处理后数据
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
            boolean isVersion = bomTypeDO.getBoolean("isversion");
            // 校验变更后的分录
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, seq, changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(ResManager.loadKDString("替换组件后，BOM",
                                "BatchMFTBomRangeEditPlugin_35", "mmc-pdm-formplugin", new Object[0]))
                        .append(entryInfo);
                return false;
            }

        }
        return true;
    }

    private boolean checkRepEntryExsitReplace(StringBuilder logEntryErrorMsg, int row,
            DynamicObject replaceEntry, DynamicObject bomInfo, DynamicObjectCollection modifyBomEntryDOC) {
        boolean existReplace = false;
        // When the flag is on the replace plan is kept, and that step can fail. When it is off the
        // group entries are deleted, and that step never fails.
        if (replacePlanFlag) {
            existReplace = reserveReplacePlan(bomInfo, replaceEntry, modifyBomEntryDOC, row, logEntryErrorMsg);
        } else {
            delReplacePlanEntry(bomInfo, modifyBomEntryDOC);
        }
        return existReplace;
    }

    /**
     * 删除代替计划
     */
    private void delReplacePlanEntry(DynamicObject bomInfo,
            DynamicObjectCollection modifyBomEntryDOC) {
        DynamicObjectCollection bomEntryColls = bomInfo.getDynamicObjectCollection("entry");
        List<DynamicObject> rmBomEntrys = new ArrayList<>(8);
        List<DynamicObject> logBomEntrys = new ArrayList<>(8);
        CloneUtils cloneUtils = new CloneUtils(false, false);
        // Blank groups can be collected here, but they never match because blank entry groups are
        // skipped below.
        Set<String> replaceGroups = new HashSet<>(modifyBomEntryDOC.size());
        for (int i = 0; i < modifyBomEntryDOC.size(); i++) {
            DynamicObject modifyBOMEntry = modifyBomEntryDOC.get(i);
            String replaceGroup = modifyBOMEntry.getString("entryreplacegroup");
            replaceGroups.add(replaceGroup);
        }
        for (int j = 0; j < bomEntryColls.size(); j++) {
            DynamicObject bomEntry = bomEntryColls.get(j);
            String bomEntryReplaceGroup = bomEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(bomEntryReplaceGroup) || !replaceGroups.contains(bomEntryReplaceGroup)) {
                continue;
            }
            // Entries flagged entryisreplace are removed outright. The remaining group members
            // stay in the BOM with their replace group, plan and flag cleared.
            boolean entryIsReplace = bomEntry.getBoolean("entryisreplace");
            if (entryIsReplace) {
                rmBomEntrys.add(bomEntry);
            } else {
                bomEntry.set("entryreplacegroup", "");
                bomEntry.set("entryreplaceplan", null);
                bomEntry.set("entryisreplaceplanmm", false);
            }
            // The clone is taken after clearing, so logged main-material copies already show a
            // blank group. Removed entries keep their original values in the log.
            logBomEntrys.add((DynamicObject) cloneUtils.clone(bomEntry));

        }
        // Removal happens after the indexed loop so that the collection is not shortened while it
        // is being walked.
        if (!rmBomEntrys.isEmpty()) {
            bomEntryColls.removeAll(rmBomEntrys);
        }
        if (!logBomEntrys.isEmpty()) {
            String bomNumber = bomInfo.getString("number");
            // Appends to the same per-BOM list that replacePlanInvalidBomEntry fills. Entries
            // therefore accumulate across every row this plugin instance handles.
            List<DynamicObject> bomLogEntrys = bomEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(8));
            bomLogEntrys.addAll(logBomEntrys);
            bomEntryRepalceMap.put(bomNumber, bomLogEntrys);
        }
    }
}
