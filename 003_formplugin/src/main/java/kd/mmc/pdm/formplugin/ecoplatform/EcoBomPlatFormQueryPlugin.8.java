package kd.mmc.pdm.formplugin.ecoplatform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEcoLogUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Query plugin for the engineering-change BOM platform. It handles the manual "estimate end"
 * action, the effect-order form and bulk row updates by reference number.
 */
public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

    /**
     * Checks whether the selected rows may be manually marked as estimate-finished. Returns 0 when
     * any check fails, after showing all collected messages at once. Otherwise it returns the
     * number of related entries that will be updated.
     */
    private int verifyHandEstimateEnd(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();
        Map<String, String> groupNoRefMap = new HashMap<>(16);
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
        // Unsaved grid changes stop the check before any row is examined.
        String chkChangeMsg = checkDataChange(selectRows);
        if (!StringUtils.isEmpty(chkChangeMsg)) {
            this.getView().showTipNotification(chkChangeMsg);
            return 0;
        }
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            // Row numbers in messages are one-based.
            int realSeq = rowIndex + 1;
            String ecnBillNo = this.getStringValue("billno", rowIndex);
            if (this.isRouteChange(rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”的变更对象为工艺路线，不允许进行手工评估完成操作。",
                        "EcoBomPlatFormQueryPlugin_83", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else if (this.isCopChange(rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]为联副产品变更，不允许进行手工评估完成操作。",
                        "EcoBomPlatFormQueryPlugin_84", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else if (!isAuditStatus(null, rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是审核状态，不允许进行手工评估完成操作。",
                        "EcoBomPlatFormQueryPlugin_55", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else if (this.isEstimateStatusC(rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”已完成评估，无法手动完成评估操作。",
                        "EcoBomPlatFormQueryPlugin_56", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else {
                Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
                String groupNo = this.getStringValue("entrygroupno", rowIndex);
                String refNo = this.getStringValue("entryrefno", rowIndex);
                ecoBomEntryIdSet.add(this.getLongValue("ecoentryid", rowIndex));
                // Grouping is checked only when both the group number and the reference number are
                // filled. The key joins the change bill id with the group, so the same group
                // number under two bills is never compared. For example, group G1 with ref R1 on
                // row 1 and ref R2 on row 3 of one bill reports row 3.
                if (!PlatformUtils.isNullString(groupNo) && !PlatformUtils.isNullString(refNo)) {
                    String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
                    String oldRefNo = groupNoRefMap.get(groupKeyString);
                    if (PlatformUtils.isNullString(oldRefNo)) {
                        groupNoRefMap.put(groupKeyString, refNo);
                    } else {
                        if (!oldRefNo.equals(refNo)) {
                            message.append(String.format(ResManager.loadKDString(
                                    "第“%1$s”行成组号“%2$s”关联实施号不一致，无法手动完成评估。",
                                    "EcoBomPlatFormQueryPlugin_57", "mmc-pdm-formplugin", new Object[0]), realSeq, groupNo));
                        }
                    }
                }
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return 0x000000;
        }
        int updateSize = 0;
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        if (!ecoBomEntryIdSet.isEmpty()) {
            // The selection is widened to every related entry. The map from the first pass is
            // reused, so a conflict between a selected row and an unselected related row is also
            // caught.
            Set<Long> allEcoBomEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
            DynamicObject[] dycoll = EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);
            if (dycoll != null && dycoll.length > 0) {
                int allSize = dycoll.length;
                DynamicObject dy;
                for (int i = 0; i < allSize; i++) {
                    dy = dycoll[i];
                    // Entries that are already finished are not counted, and their bills are not
                    // checked.
                    if ("C".equals(dy.getString("estimatestatus"))) {
                        continue;
                    }
                    Long ecoBomId = dy.getLong("ecobomid");
                    ecoBomIdSet.add(ecoBomId);
                    String groupNo = dy.getString("entrygroupno");
                    String refNo = dy.getString("entryrefno");
                    if (!PlatformUtils.isNullString(groupNo) && !PlatformUtils.isNullString(refNo)) {
                        String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
                        String oldRefNo = groupNoRefMap.get(groupKeyString);
                        if (PlatformUtils.isNullString(oldRefNo)) {
                            groupNoRefMap.put(groupKeyString, refNo);
                        } else {
                            if (!oldRefNo.equals(refNo)) {
                                message.append(String.format(ResManager.loadKDString("成组号“%1$s”与关联实施号“%2$s”不一致，无法手动完成评估。",
                                        "EcoBomPlatFormQueryPlugin_58", "mmc-pdm-formplugin", new Object[0]), groupNo,
                                        oldRefNo + " " + refNo));
                                // A mismatching entry is not counted, but the message still makes
                                // the method return 0.
                                continue;
                            }
                        }
                    }
                    updateSize++;
                }
            }
        }
        if (!ecoBomIdSet.isEmpty()) {
            DynamicObject[] ecoBill = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
            if (ecoBill != null && ecoBill.length > 0) {
                int allSize = ecoBill.length;
                DynamicObject dy;
                Set<Long> repeatIdSet = new HashSet<>(16);
                for (int i = 0; i < allSize; i++) {
                    dy = ecoBill[i];
                    if (!"C".equals(dy.getString("billstatus"))) {
                        // Only one message is reported per bill, even when several entries share
                        // it.
                        if (repeatIdSet.add(dy.getLong("id"))) {
                            message.append(String.format(
                                    ResManager.loadKDString("工程变更单“%1$s”的单据状态不等于“已审核”，无法进行“手工评估完成”。",
                                            "EcoBomPlatFormQueryPlugin_59", "mmc-pdm-formplugin", new Object[0]),
                                    dy.getString("billno")));
                        }
                    }
                }
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return 0x000000;
        }
        return updateSize;
    }

    /**
     * Cancels the operation when no bill is selected or the order-data check fails.
     */
    private void doBeforeUpdateOrderData(BeforeDoOperationEventArgs e) {
        Set<Long> pdmBomEcoIds = getSelectBillIdSet();
        if (pdmBomEcoIds == null || pdmBomEcoIds.isEmpty()) {
            e.setCancel(true);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
        int[] selectRows = entryGrid.getSelectRows();
        if (!verifyUpdateOrderData(pdmBomEcoIds, selectRows)) {
            e.setCancel(true);
        }
    }

    private void doAfterUpdateOrderData(String operateKey) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
        int[] selectRows = entryGrid.getSelectRows();
        // Selected entries are split by product type into BOM entries and co-product entries.
        Set<Long> entrys = genEcoBomEntryIdSet(selectRows, genBomEntryProductType());
        Set<Long> copentrys = genEcoBomEntryIdSet(selectRows, genBomCopEntryProductType());
        Set<Long> pentrys = getIdSet(selectRows, "ecopentryid");
        Map<String, Object> map = new HashMap<>(16);
        map.put("entrys", entrys);
        map.put("copentrys", copentrys);
        map.put("pentrys", pentrys);
        // Org and change type are read from the first selected row only, so at least one row must
        // be selected.
        map.put("orgid", getOrgId(selectRows[0]));
        map.put("changetype", getChangeType(selectRows[0]));
        showEffectOrderFrom(map);
    }

    private void showEffectOrderFrom(Map<String, Object> map) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(map);
        showParameter.setFormId("pdm_ecoplatform_order");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Writes the values to rows that match refNo, skipping exceptionRow. While this runs, the
     * page-cache flag and beginInit/endInit keep change listeners from reacting to these writes.
     * The changed fields are refreshed once at the end.
     */
    private void updateKeyUnSelectByRefNo(int[] selectRows, String refNo, String[] fieldArray, Object[] valueArray,
            int exceptionRow) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int rowCount = this.getModel().getEntryRowCount("entryentitys");
        this.getPageCache().put("isIgnoreChangeListener", "true");
        Set<Integer> updateRowSet = new HashSet<>(16);
        model.beginInit();
        // with many rows, only the selected rows are walked instead of the whole entry
        if (rowCount > 100 && selectRows.length >= 2) {
            // The threshold is more than 100 rows with at least two selected. Below it, every row
            // is scanned.
            rowCount = selectRows.length;
            for (int i = 0; i < rowCount; i++) {
                int rowIndex = selectRows[i];
                if (exceptionRow != rowIndex) {
                    updateRowDataByRefNo(rowIndex, fieldArray, valueArray, refNo, updateRowSet);
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                if (exceptionRow != i) {
                    updateRowDataByRefNo(i, fieldArray, valueArray, refNo, updateRowSet);
                }
            }
        }
        model.endInit();
        refreshFiledValue(updateRowSet, fieldArray);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Marks related estimate entries as finished, writes the change logs and runs the configured
     * extension. It returns 2 on every path that returns normally.
     */
    private int handEstimateEnd(Set<Long> idSet, int[] selectRows) {
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            // Route changes and co-product changes are left out, matching the check method.
            if (!this.isCopChange(rowIndex) && !this.isRouteChange(rowIndex)) {
                ecoBomEntryIdSet.add(this.getLongValue("ecoentryid", rowIndex));
            }
        }
        if (ecoBomEntryIdSet.isEmpty()) {
            return 2;
        }
        ResManager.loadKDString("手工评估完成", "EcoBomPlatFormQueryPlugin_61",
                "mmc-pdm-formplugin", new Object[0]);
        String logremark = ResManager.loadKDString("工程变更控制平台“手工评估完成”。", "EcoBomPlatFormQueryPlugin_62",
                "mmc-pdm-formplugin", new Object[0]);
        Set<Long> allEcoBomEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
        DynamicObject[] dycoll = EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);
        if (dycoll == null || dycoll.length < 1) {
            return 2;
        }
        int allSize = dycoll.length;
        List<DynamicObject> updateDyList = new ArrayList<>(allSize);
        DynamicObject ecoBill = null;
        String estimateStatus;
        DynamicObject dy;
        Long ecoBomId;
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        for (int i = 0; i < allSize; i++) {
            dy = dycoll[i];
            estimateStatus = dy.getString("estimatestatus");
            if ("C".equals(estimateStatus)) {
                continue;
            }
            ecoBomId = dy.getLong("ecobomid");
            Set<Long> ecoBomIdSet = new HashSet<>(16);
            ecoBomIdSet.add(ecoBomId);
            // Bills are read one entry at a time, because each entry needs its own bill and
            // P-entry.
            DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
            ecoBill = ecoBills[0];
            DynamicObject ecoPentry = EcoUtils.getEcoPEntry(ecoBill, ecoBomId);
            // An entry with no matching P-entry is neither updated nor logged.
            if (ecoPentry != null) {
                dy.set("estimatestatus", "C");
                updateDyList.add(dy);
                // The pre-update status is captured before the change and passed to the log, so
                // the log records the old value.
                AddEcoLogUtils.addEcoLogByActtime(dy, ecoBill, ecoPentry, ecoRecordLogMap, ecoRecordLogList, logremark,
                        dy.getDate("acttime"), estimateStatus);
            }
        }
        // All saves share one transaction. Any exception marks it for rollback and is rethrown.
        TXHandle required = TX.required();
        try {
            if (!updateDyList.isEmpty()) {
                // Continuity points are computed before the save. Reference data and the
                // manufacturing BOM are updated only when points exist.
                List<DynamicObject> pointList = EcoUtils.updateContinuityPointEcnData(updateDyList,
                        "handEstimateEnd", ecoBomEntryIdSet);
                SaveServiceHelper.update(
                        updateDyList.toArray(new DynamicObject[updateDyList.size()]),
                        OperateOption.create());
                if (!PlatformUtils.isNullList(pointList)) {
                    EcoUtils.updateRefDataByPoint(pointList, ecoBomEntryIdSet, updateDyList);
                    EcoUtils.updateMftBomData(updateDyList, "handEstimateEnd");
                }
            }
            if (!ecoRecordLogList.isEmpty()) {
                SaveServiceHelper.save(
                        ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                        OperateOption.create());
            }
            if (!allEcoBomEntryIdSet.isEmpty()) {
                // The end record covers all related entry ids, including entries that were already
                // finished before this run.
                EcoEstimateStatusUpdateUtils.addEsEndRecord(allEcoBomEntryIdSet);
                // optional extension plugin configured by parameter, run after estimate end
                String extClassPlugin = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
                if (!StringUtils.isEmpty(extClassPlugin)) {
                    Object object;
                    try {
                        object = Class.forName(extClassPlugin).newInstance();
                        // A configured class that does not extend AbstractEstimateEndExtPlugin is
                        // silently ignored.
                        if (AbstractEstimateEndExtPlugin.class.isInstance(object)) {
                            log.info(" begin exec extplugin:" + extClassPlugin);
                            long startTime = System.currentTimeMillis();
                            String extResult =
                                    ((AbstractEstimateEndExtPlugin) object).exec(allEcoBomEntryIdSet);
                            long exextimelong = System.currentTimeMillis() - startTime;
                            log.info(" end exec extplugin:" + extClassPlugin + ",extResult="
                                    + extResult + ",costs=" + exextimelong + "ms");
                        }
                    } catch (InstantiationException | IllegalAccessException
                            | ClassNotFoundException e) {
                        // Load and instantiation failures are only logged and do not roll back the
                        // transaction. Exceptions thrown from exec do propagate and roll it back.
                        log.error(e);
                    }
                }
            }
        } catch (Exception e) {
            required.markRollback();
            throw e;
        } finally {
            required.close();
        }
        return 2;
    }
}
