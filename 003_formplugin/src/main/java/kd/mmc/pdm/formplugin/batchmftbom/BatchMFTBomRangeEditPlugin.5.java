package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Form plugin that validates batch component edits against BOMs and applies them, collecting one
 * failure message per rejected row.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    private List<String> modifyField = new ArrayList<>();
    private DynamicObject changeOrgDO = null;

    private StringBuffer errorMsg = new StringBuffer();

    /**
     * 保留对应的替换方案
     * 
     * @param bomInfo
     *            bom基本信息
     * @param replaceEntry
     *            替换信息
     * @param modifyBomEntryDOC
     *            要操作的组件信息
     * @param row
     *            行号
     * @param logEntryErrorMsg
     *            错误信息
     */
    private boolean reserveReplacePlan(DynamicObject bomInfo, DynamicObject replaceEntry,
            DynamicObjectCollection modifyBomEntryDOC, int row, StringBuilder logEntryErrorMsg) {
        boolean existReplace = false;
        DynamicObjectCollection bomEntryColls = bomInfo.getDynamicObjectCollection("entry");

        // The replace row is copied with its new material, version and aux property. The
        // substitute check then compares the component as it will be after the edit, and
        // replaceEntry itself stays unchanged.
        DynamicObject copyReplaceEntry = cloneReplaceEntry(replaceEntry);

        CheckBOMUtils checkBOMUtils = new CheckBOMUtils();
        for (int i = 0; i < modifyBomEntryDOC.size(); i++) {
            DynamicObject modifyEntry = (DynamicObject)modifyBomEntryDOC.get(i);
            String replaceGroup = modifyEntry.getString("entryreplacegroup");
            // Each matched entry's replace group is checked. One message is appended per
            // conflicting entry, so several can accumulate, and the method returns true if any
            // conflicted.
            if (checkBOMUtils.checkBomReplaceEntryNewEntry(bomInfo, bomEntryColls, copyReplaceEntry, replaceGroup,
                null)) {
                existReplace = true;
                // The number is empty when the new material is unset.
                String entryMatNumber = replaceEntry.getDynamicObject("new_entrymaterialid") != null
                    ? replaceEntry.getDynamicObject("new_entrymaterialid").getString("number") : "";
                String errorMsg =
                    String.format(ResManager.loadKDString(
                        "替换失败，第%1$s行，保留替代方案时替换后的组件[%2$s]不能与替代料一致，请检查新组件与替代料的辅助属性、版本、配置号是否一致。",
                        "BatchMFTBomRangeEditPlugin_68", "mmc-pdm-formplugin", new Object[0]), row, entryMatNumber);
                logEntryErrorMsg.append(errorMsg);
            }
        }
        return existReplace;
    }

    /**
     * 复制替换分录，并用新组件的物料、版本和辅助属性替换原值
     * 
     * @param replaceEntry
     */
    private DynamicObject cloneReplaceEntry(DynamicObject replaceEntry) {
        // Only the four fields below are overwritten. Every other field keeps the replace row's
        // values.
        CloneUtils cloneUtils = new CloneUtils(false, false);
        DynamicObject copyReplaceEntry = (DynamicObject)cloneUtils.clone(replaceEntry);
        copyReplaceEntry.set("entrymaterial", replaceEntry.getDynamicObject("new_entrymaterial"));
        copyReplaceEntry.set("entrymaterialid", replaceEntry.getDynamicObject("new_entrymaterialid"));
        copyReplaceEntry.set("entryversion", replaceEntry.getDynamicObject("new_entryversion"));
        copyReplaceEntry.set("entryauxproperty", replaceEntry.getDynamicObject("new_entryauxproperty"));
        return copyReplaceEntry;
    }

    /**
     * 提示错误信息
     *
     * @param logEntryErrorMsg
     * @param entry
     * @param changeOrg
     * @param purpose
     * @param opType
     */
    private void getCheckMatIsAuditMsg(StringBuilder logEntryErrorMsg, DynamicObject entry, Long changeOrg,
            String purpose, String opType) {
        // The new_ material field is reported when the entry uses new fields. Otherwise the
        // current material is reported.
        boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
        String matrialField = "entrymaterialid";
        if (useNewField) {
            matrialField = "new_entrymaterialid";
        }
        DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, matrialField);
        String matNumber = MMCUtils.getDynamicObjectStringData(entryMaterialDO, "number");
        QFilter orgQFilter = new QFilter("id", "in", changeOrg);
        // The change org's name is looked up by its id for the message.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] {orgQFilter});
        String org = MMCUtils.getDynamicObjectStringData(queryOne, "name");

        String opTypeMsg = new BatchBomEditBusiness().getOpTypeMsg(opType);

        String matStr =
            ResManager.loadKDString("物料生产信息", "BatchMFTBomRangeEditPlugin_36", "mmc-pdm-formplugin", new Object[0]);
        // Purpose "B" names the plain material. Any other purpose names the material production
        // info.
        if ("B".equals(purpose)) {
            matStr = ResManager.loadKDString("物料", "BatchMFTBomRangeEditPlugin_37", "mmc-pdm-formplugin", new Object[0]);
        }
        logEntryErrorMsg
            .append(String
                .format(
                    ResManager.loadKDString(
                        "在“%1$s”下，“%2$s”、“%3$s”不存在审核且可用的“%4$s”。", "BatchMFTBomRangeEditPlugin_38",
                        "mmc-pdm-formplugin", new Object[0]),
                    org, opTypeMsg, matNumber, matStr));

    }

    /**
     * 后台进行一次校验
     * 
     * @param replaceEntry
     * @param modifyBomEntryDOC
     * @param errorMsg
     * @param bomReplaceRowSet
     */
    private boolean checkReplacePlan(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            StringBuilder errorMsg, Set<Integer> bomReplaceRowSet) {
        // Null inputs return false without touching bomReplaceRowSet.
        if (modifyBomEntryDOC == null || replaceEntry == null) {
            logger.info("");
            return false;
        }
        MMCUtils.getDynamicObjectBooleanData(replaceEntry, "entryisjumplevel").booleanValue();

        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            DynamicObject replacePlanDO =
                MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryreplaceplan");
            if (replacePlanDO != null) {
                int row = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
                // seq is 1-based and the set holds 0-based indexes, so seq 3 is stored as 2.
                bomReplaceRowSet.add(row - 1);
            }
        }

        // Always false. Callers use the filled bomReplaceRowSet instead.
        return false;

    }

    /**
     * 数量和用量校验
     *
     * @param replaceEntry
     * @param modifyBomEntryDOC
     * @param fieldList
     * @param qtyAndSetupErrorMsg
     */
    private boolean checkQtyAndSetup(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            List<String> fieldList, StringBuilder qtyAndSetupErrorMsg) {
        // Returns true only when a setup-list sum exceeds the component quantity, and then appends
        // the message. Checks run only when exactly one side changes: both fraction fields without
        // the setup list, or the setup list without them. Every other combination returns false.
        if (modifyBomEntryDOC == null || replaceEntry == null)
            return false;

        // A null builder is replaced by a local one, so the message then does not reach the
        // caller.
        if (qtyAndSetupErrorMsg == null) {
            qtyAndSetupErrorMsg = new StringBuilder();
        }

        // 修改分子分母 && 不修改用量列表
        if (fieldList.contains("entryqtynumerator") && fieldList.contains("entryqtydenominator")
            && !fieldList.contains("setupentry")) {
            // The edit row's new numerator and denominator are checked against each matched BOM
            // entry's existing setup list. Example: 3 over 2 gives 1.5, and existing setups of 1
            // and 0.8 sum to 1.8, so the check fails.
            BigDecimal count = new BigDecimal(0);
            BigDecimal qtyNumberator =
                MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtynumerator", new BigDecimal(0));
            BigDecimal qtyDenominator =
                MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtydenominator", new BigDecimal(0));
            DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryunit");
            BigDecimal zero = new BigDecimal("0");
            // 分子、分母必须大于0
            if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                // 组成数量之和
                for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                    BigDecimal setupCount = new BigDecimal(0);
                    // 用量列表 判断总数量是否大于所填数量之和
                    DynamicObjectCollection setupDOC = modifyBomEntryDO.getDynamicObjectCollection("setupentry");
                    // Matched entries without a setup list are not checked.
                    if (setupDOC == null || setupDOC.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject setupDo : setupDOC) {
                        // 获取用量
                        BigDecimal setupEntryQty =
                            MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                        setupCount = setupCount.add(setupEntryQty);
                    }
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。",
                            "BatchMFTBomRangeEditPlugin_39", "mmc-pdm-formplugin", new Object[0]));
                        return true;
                    }
                }
            }
            // 修改用量列表 && 不改分子分母
        } else if (!fieldList.contains("entryqtynumerator") && !fieldList.contains("entryqtydenominator")
            && fieldList.contains("setupentry")) {
            // 获取所有用量列表值之和
            DynamicObjectCollection setupDOC = replaceEntry.getDynamicObjectCollection("setupentry");
            // The edit row's new setup list is summed once and compared with each matched entry's
            // own numerator over denominator. An empty list sums to 0 and never fails.
            BigDecimal setupCount = new BigDecimal(0);
            if (setupDOC == null || setupDOC.isEmpty()) {
            } else {
                for (DynamicObject setupDo : setupDOC) {
                    // 获取用量
                    BigDecimal setupEntryQty =
                        MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                    setupCount = setupCount.add(setupEntryQty);
                }
            }

            // 组成数量之和
            BigDecimal zero = new BigDecimal("0");
            for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                BigDecimal count = new BigDecimal(0);
                BigDecimal qtyNumberator =
                    MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtynumerator", new BigDecimal(0));
                BigDecimal qtyDenominator =
                    MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtydenominator", new BigDecimal(0));
                DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryunit");
                // 分子、分母必须大于0
                if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                    count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。",
                            "BatchMFTBomRangeEditPlugin_39", "mmc-pdm-formplugin", new Object[0]));
                        return true;
                    }
                }

            }
        }

        return false;
    }

    private BigDecimal divideUnit(BigDecimal divisor, BigDecimal dividend, DynamicObject qtyUnit) {
        String precisionaccount = "1";
        // With no unit the quantity is 0, so any positive setup sum compared against it fails the
        // check.
        if (qtyUnit == null) {
            return new BigDecimal(0);
        }
        precisionaccount = MMCUtils.getDynamicObjectStringData(qtyUnit, "precisionaccount");
        Integer precision = 10;
        if (qtyUnit != null) {
            precision = MMCUtils.getDynamicObjectIntegerData(qtyUnit, "precision");
        }
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        // A precisionaccount of "2" rounds down and "3" rounds up. Any other value keeps HALF_UP.
        if (precisionaccount.equalsIgnoreCase("2")) {
            roundingMode = RoundingMode.FLOOR;
        } else if (precisionaccount.equalsIgnoreCase("3")) {
            roundingMode = RoundingMode.CEILING;
        }
        // The first argument is the numerator and the second the denominator, whatever their names
        // say. The scale comes from the unit's precision. Example: 1 over 3 with precision 2 gives
        // 0.33 under HALF_UP and FLOOR, and 0.34 under CEILING.
        BigDecimal entryQty = divisor.divide(dividend, precision, roundingMode);
        return entryQty;
    }

    /**
     * 组件修改
     *
     * @param bomInfo
     * @param modifyEntry
     * @param logEntryErrorMsg
     * @param bomReplaceRowSet:需要生成替代方案的行号
     * @return 修改成功则返回true
     */
    private boolean handleModifyEntry(DynamicObject bomInfo, DynamicObject modifyEntry, StringBuilder logEntryErrorMsg,
            Set<Integer> bomReplaceRowSet) {
        // Validations run in order and stop at the first failure with one message. BOM entries
        // change only after all of them pass, at handleBomEntry. Returns true only when every
        // changed entry also passes checkEntry.
        if (bomInfo == null || modifyEntry == null) {
            return false;
        }
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        DynamicObject modifyMaterilDO = getMaterialToEntry(modifyEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMaterilDO, "number");
        // 子单据体
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        // 要修改的BOM分录
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，%s不存在分录。",
                "BatchMFTBomRangeEditPlugin_40", "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }
        // 行号
        int row = modifyEntry.getInt("seq");
        // 调用子单据体校验：判断原BOM是否存在子单据体
        boolean existEntry = checkBomExistEntry(entryDOC, modifyEntry, modifyBomEntryDOC, purpose, "B");
        // 修改的组件不存在
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString(
                "修改失败，第%1$s行组件编码[%2$s]在BOM中不存在。", "BatchMFTBomRangeEditPlugin_41", "mmc-pdm-formplugin", new Object[0]),
                row, modifyMaterilNumber));

            return false;
        }

        // 校验：组件对应的配置号是否在BOM中存在
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(modifyEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。",
                "BatchMFTBomRangeEditPlugin_42", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;

        }

        // 判断新物料是否和主产品一致
        if (checkNewEntry(bomInfo, modifyEntry)) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM主产品一致。",
                "BatchMFTBomRangeEditPlugin_43", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;
        }
        // 判断新物料是否和联产品一致
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        // The co-product check runs only for BOMs flagged iscoproduct.
        if (coIsProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, modifyEntry);
        }

        if (checkCoProduct) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。",
                "BatchMFTBomRangeEditPlugin_44", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;
        }
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        // modifyField lists the fields changed in this edit and decides which quantity check runs.
        boolean qtyAndSetupFlag = this.checkQtyAndSetup(modifyEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg);
        if (qtyAndSetupFlag) {
            String msg = String
                .format(
                    ResManager.loadKDString(
                        "第“%1$s行”组件编码“%2$s”已更新：%3$s。", "BatchMFTBomRangeEditPlugin_74",
                        "mmc-pdm-formplugin", new Object[0]),
                    row, modifyMaterilNumber, qtyAndSetupErrorMsg);
            logEntryErrorMsg.append(msg);
            return false;
        }
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        // From here the matched entries are changed in place, so a later false return leaves those
        // changes on bomInfo.
        handleBomEntry(bomInfo, modifyEntry, "B", modifyBomEntryDOC);
        // 获取bom类型中的是否拆分版本
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int rowIndex = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            String entryInfo =
                CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, rowIndex, this.changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改组件后，BOM %1$s", "BatchMFTBomRangeEditPlugin_75",
                        "mmc-pdm-formplugin", new Object[0]),
                    entryInfo));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取组件基本资料分录中的物料
     *
     * @param entry
     */
    private DynamicObject getMaterialToEntry(DynamicObject entry) {
        // Falls back to the masterid of entrymaterial when entrymaterialid is empty.
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 获取分录中新组件的物料
     * 
     * @param entry
     */
    private DynamicObject getNewMaterialToEntry(DynamicObject entry) {
        // Falls back to the masterid of new_entrymaterial when new_entrymaterialid is empty.
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

}
