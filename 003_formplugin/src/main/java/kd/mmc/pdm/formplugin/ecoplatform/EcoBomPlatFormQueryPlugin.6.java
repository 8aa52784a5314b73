package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEcoLogUtils;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private final static Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

    /**
     * Applies the changes of the selected rows to ECO bills and BOM or route entries, writes the change logs
     * and commits the updates in one transaction.
     *
     * @return -1 on a failed difference check, 2 if something changed, otherwise 1
     */
    private int saveData(Set<Long> idSet, int[] selectRows) {
        int selectSize = selectRows.length;
        Set<Long> ecoIdSet = new HashSet<>(selectSize);
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoBomCopentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoBomCopentryIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoRouteEntryIdSet = new HashSet<>(selectSize);

        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<>(16);

        this.initDealSaveData(selectRows, ecoIdSet, ecoBomentryIdSet, ecoBomCopentryIdSet, ecoRouteEntryIdSet, auditEcoIdSet, auditEcoBomentryIdSet, auditEcoBomCopentryIdSet, auditEcoRouteEntryIdSet);

        //获取审核的单据赋主键的临时数据
        Map<Long, DynamicObject> keyMap = getTempKeyData(auditEcoIdSet, auditEcoBomentryIdSet, selectRows);

        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        Map<Long, DynamicObject> ecoBomCopEntryDataMap = PlatFormQueryDataHelper.getEcoBomCopData(ecoBomCopentryIdSet);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(ecoRouteEntryIdSet);
        List<DynamicObject> updateEcoBillList = new ArrayList<>(selectSize);
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<>(selectSize);
        List<DynamicObject> updateEcoBomCopEntryList = new ArrayList<>(selectSize);
        List<DynamicObject> updateEcoRouteEntryList = new ArrayList<>(selectSize);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(selectSize);
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(selectSize);
        //是否存在变更
        boolean hasChange = false;
        List<String> updateExtDBList = new ArrayList<>(16);

        Set<Long> updateEcoBomEntryIdSet = new HashSet<>(16);
        Set<Long> updateEcoBomCopEntryIdSet = new HashSet<>(16);
        Set<Long> updateEcoRouteEntryIdSet = new HashSet<>(16);
        Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);
        Set<Long> allEcoRouteEntryIdSet = new HashSet<>(16);

        Set<Long> updateKeyEcoBomIdSet = new HashSet<>(16);

        StringBuilder acttimeAutoAdjustSb = new StringBuilder();


        // The formatter is local to this call, so it is never shared between threads. It is used
        // only for the mismatch messages.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String logremark = ResManager.loadKDString("工程变更控制平台-实施调整", "EcoBomPlatFormQueryPlugin_47", "mmc-pdm-formplugin");

        List<DynamicObject> updateUnGroupKeyList = new ArrayList<>(16);
        List<DynamicObject> updateUnRefKeyList = new ArrayList<>(16);

        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoId = getLongValue("ecoid", rowIndex);
            Long ecoPEntryId = getLongValue("ecopentryid", rowIndex);
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            String entryGroupno = getStringValue("entrygroupno", rowIndex);
            String entryRefno = getStringValue("entryrefno", rowIndex);

            boolean isRefKey = getBooleanValue("refkey", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            String estimateStatus = getStringValue("estimatestatus", rowIndex);
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            Date transtartdate = getDateValue("transtartdate", rowIndex);
            Date acttime = getDateValue("acttime", rowIndex);
            Date pentryValidDate = getDateValue("pentryvaliddate", rowIndex);
            BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);

            String extchangejson = getStringValue("extchangejson", rowIndex);
            String changeType = getStringValue("changetype", rowIndex);
            String productType = getStringValue("producttype", rowIndex);

            boolean isBomChange = this.isBomChange(rowIndex);
            boolean isRouteChange = this.isRouteChange(rowIndex);
            boolean isCopChange = this.isCopChange(productType);

            DynamicObject keyDy = keyMap.get(ecoBomEntryId);

            // The key row's implementation time governs every row sharing its key. Because keyDy
            // is the shared object in keyMap, selecting the key row first moves that time, and
            // later rows are then checked against the new value.
            if (keyDy != null) {
                Long entryId = keyDy.getLong("entryid");
                // This is the key row itself, so its edited time becomes the reference for the
                // other rows of the key.
                if (entryId.equals(ecoBomEntryId)) {
                    keyDy.set("acttime", acttime);
                } else {
                    Date acttime2 = keyDy.getDate("acttime");
                    if (acttime2 != null) {
                        // A differing time is only reported, not rejected. The grid row is reset
                        // to the key's time, and all messages are shown together after the save.
                        if (PlatformUtils.isDiffDate(acttime2, acttime)) {
                            acttimeAutoAdjustSb.append(String.format(ResManager.loadKDString("第“%1$s”行的实施时间“%2$s”与主键行的实施时间“%3$s”不一致，请调整。",
                                            "EcoBomPlatFormQueryPlugin_48",
                                            "mmc-pdm-formplugin"),
                                    (rowIndex + 1),
                                    sdf.format(acttime),
                                    sdf.format(acttime2)));
                        }
                        // Only the grid cell is reset here. The local acttime keeps the value read
                        // from the row and is the one written to the entries below.
                        this.setValue("acttime", acttime2, rowIndex);
                    }
                }
            }

            int diffType = this.isDiff(rowIndex, ecoBillDataMap, ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoRouteEntryDataMap);

            // Returning here writes nothing, because every save happens after the loop. Grid
            // values already reset above stay changed.
            if (diffType == -1){
                return -1;
            }

            // A row with no detected difference and no extra JSON is skipped completely. It does
            // not join the audit sets, so it triggers no write-back.
            if (diffType == 0 && StringUtils.isEmpty(extchangejson)) {
                continue;
            }

            // Extra field updates go to the after entry when one exists. A null or 0 after id
            // means there is none, so the entry itself is used.
            this.genExtUpdateSql(extchangejson, "fentryid", "fentryid", ecoPEntryId, (ecoBomEntryAfterId == null || ecoBomEntryAfterId.equals(0L)) ? ecoBomEntryId : ecoBomEntryAfterId, updateExtDBList, changeType, productType);
            hasChange = true;
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            DynamicObject ecoBillEntry = getEcoBillEntryDynamicObject(ecoBill, ecoPEntryId);
            DynamicObject oldEcoType = ecoBillEntry == null ? null : ecoBillEntry.getDynamicObject("ecotype");
            //替换种类
            if (ecoBillEntry != null && (diffType == 1 || diffType == 3)) {
                ecoBillEntry.set("ecotype", ecoType);
                ecoBillEntry.set("pentryvaliddate", pentryValidDate);
                PlatformUtils.addList(updateEcoBillList, ecoBill);
            }
            //表示有实施时间的变更
            if (diffType == 2 || diffType == 3 || !StringUtils.isEmpty(extchangejson)) {
                if (isBomChange) {
                    DynamicObject ecoBomEntry = getEntryFromMap(ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoBomEntryId, isCopChange);

                    // The entry is expected to be loaded for every BOM row that reaches this
                    // point.
                    Long ecoBomId = ecoBomEntry.getLong("ecobomid");

                    DynamicObject oldEcoBomEntry = null;
                    // The copy is taken before any set below, so the change log compares the true
                    // old values with the new ones. Logs are only kept for bills that pass
                    // isAuditStatus.
                    if (this.isAuditStatus(ecoBill, -1))
                        oldEcoBomEntry = PlatformUtils.copyDynamicObject(ecoBomEntry);

                    //只更新BOM 物料主键
                    if (!isCopChange && this.isEcoBomEntryReSetKeyDiff(ecoBomEntry, rowIndex)) {
                        updateKeyEcoBomIdSet.add(ecoBomId);
                        this.initEcoBomRefNoMap(ecoBomEntry, rowIndex, ecoBomRefNoMap);
                    }
                    // This is checked against the accumulated set, so later rows of a BOM already
                    // marked also skip the single-entry key handling below.
                    boolean isReComputeKet = updateKeyEcoBomIdSet.contains(ecoBomId);

                    DynamicObject ecoBomEntryAfter = null;

                    String entrymode = ecoBomEntry.getString(getEntryModeField(isCopChange));

                    String estimateStatusNew = estimateStatus;

                    if (this.isAuditStatus(ecoBill, -1)) {
                        estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                    }

                    // An entry in mode "B" has a paired after entry. That entry receives the same
                    // time as both valid date and implementation time, so the pair stays aligned.
                    if ("B".equals(entrymode)) {
                        ecoBomEntryAfter = getEntryFromMap(ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoBomEntryAfterId, isCopChange);
                        if (ecoBomEntryAfter != null) {
                            if (!isCopChange) {
                                ecoBomEntryAfter.set("entryvaliddate", acttime);
                                ecoBomEntryAfter.set("acttime", acttime);
                                ecoBomEntryAfter.set("estimatestatus", estimateStatusNew);
                                ecoBomEntryAfter.set("entryrefno", entryRefno);
                                ecoBomEntryAfter.set("entrygroupno", entryGroupno);

                                PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntryAfter);
                            } else {
                                ecoBomEntryAfter.set("copentryvaliddate", acttime);
                                ecoBomEntryAfter.set("copacttime", acttime);
                                ecoBomEntryAfter.set("estimatestatus", estimateStatusNew);
                                PlatformUtils.addList(updateEcoBomCopEntryList, ecoBomEntryAfter);
                            }
                        }
                    }
                    if (!isCopChange) {
                        ecoBomEntry.set("entrygroupno", entryGroupno);
                        ecoBomEntry.set("groupkey", isGroupKey);
                        ecoBomEntry.set("transtartdate", transtartdate);
                        ecoBomEntry.set("acttime", acttime);
                        ecoBomEntry.set("tranqty", tranQty);
                        ecoBomEntry.set("entryrefno", entryRefno);
                        ecoBomEntry.set("refkey", isRefKey);
                        ecoBomEntry.set("estimatestatus", estimateStatusNew);

                        // The minimum implementation time is derived only after acttime has been
                        // set above, so it reflects the new value.
                        if (this.isAuditStatus(ecoBill, -1))
                            EcoUtils.setMinActtime(ecoBomEntry);

                        PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntry);
                    } else {
                        ecoBomEntry.set("copacttime", acttime);
                        ecoBomEntry.set("estimatestatus", estimateStatusNew);

                        PlatformUtils.addList(updateEcoBomCopEntryList, ecoBomEntry);
                    }

                    if (oldEcoBomEntry != null)
                        AddEcoLogUtils.addEcoLog(oldEcoBomEntry, ecoBomEntry, ecoBill, ecoBillEntry, ecoRecordLogMap, ecoRecordLogList, logremark, oldEcoType, ecoType, genNewValueMap(keyDy, ecoBomEntryId, isReComputeKet, oldEcoBomEntry));

                    // Setting this row as group or reference key means other entries lose that
                    // flag. When the BOM's keys are recomputed as a whole, this step is left to
                    // that recomputation.
                    if (isGroupKey && !isReComputeKet) {
                        genUpdateGroupKeyEcoBomEntrys(ecoBomId, entryGroupno, ecoBomEntryId, updateUnGroupKeyList);
                    }
                    if (isRefKey && !isReComputeKet) {
                        genUpdateRefKeyEcoBomEntrys(entryRefno, ecoBomEntryId, updateUnRefKeyList);
                    }

                } else if (isRouteChange) {
                    DynamicObject ecoRouteEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);

                    DynamicObject oldEcoRouteEntry = null;
                    if (this.isAuditStatus(ecoBill, -1))
                        oldEcoRouteEntry = PlatformUtils.copyDynamicObject(ecoRouteEntry);

                    DynamicObject ecoRouteEntryAfter = null;

                    // Route entries always read the fixed "entrymode" field. BOM entries pick the
                    // field by whether the row is a co-product change.
                    String entrymode = ecoRouteEntry.getString("entrymode");
                    String estimateStatusNew = estimateStatus;
                    if (this.isAuditStatus(ecoBill, -1)) {
                        estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                    }
                    if ("B".equals(entrymode)) {
                        ecoRouteEntryAfter = ecoRouteEntryDataMap.get(ecoBomEntryAfterId);
                        if (ecoRouteEntryAfter != null){
                            ecoRouteEntryAfter.set("entryvaliddate", acttime);
                            ecoRouteEntryAfter.set("acttime", acttime);
                            ecoRouteEntryAfter.set("estimatestatus", estimateStatusNew);
                            PlatformUtils.addList(updateEcoRouteEntryList, ecoRouteEntryAfter);
                        }
                    }
                    ecoRouteEntry.set("acttime", acttime);
                    ecoRouteEntry.set("estimatestatus", estimateStatusNew);
                    if (this.isAuditStatus(ecoBill, -1))
                        EcoUtils.setMinActtime(ecoRouteEntry);

                    PlatformUtils.addList(updateEcoRouteEntryList, ecoRouteEntry);

                    if (oldEcoRouteEntry != null)
                        AddEcoLogUtils.addEcoLog(oldEcoRouteEntry, ecoRouteEntry, ecoBill, ecoBillEntry, ecoRecordLogMap, ecoRecordLogList, logremark, oldEcoType, ecoType, null);
                }
            }

            // Only bills that pass isAuditStatus feed the write-back sets. Unaudited bills are
            // saved but not propagated to referencing data.
            if (this.isAuditStatus(ecoBill, -1)) {
                if (isBomChange) {
                    if (isCopChange) {
                        updateEcoBomCopEntryIdSet.add(ecoBomEntryId);
                    } else {
                        updateEcoBomEntryIdSet.add(ecoBomEntryId);
                        // When the change type enables automatic order updates, both the entry and
                        // its after entry are queued for order change generation after the commit.
                        if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                            allEcoBomEntryIdSet.add(ecoBomEntryId);
                            if (!PlatformUtils.isNullLong(ecoBomEntryAfterId)) {
                                allEcoBomEntryIdSet.add(ecoBomEntryAfterId);
                            }
                        }
                    }

                } else if (isRouteChange) {
                    updateEcoRouteEntryIdSet.add(ecoBomEntryId);
                    if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                        allEcoRouteEntryIdSet.add(ecoBomEntryId);
                        if (!PlatformUtils.isNullLong(ecoBomEntryAfterId)) {
                            allEcoRouteEntryIdSet.add(ecoBomEntryAfterId);
                        }
                    }
                }
            }
        }
        if (hasChange) {
            // All saves, logs, extra SQL and write-backs share one transaction. markRollback then
            // rethrow undoes everything and still passes the error on to the caller.
            try (TXHandle required = TX.required()) {
                try {
                    // The bills, entries and logs are saved before the raw extra SQL and the key
                    // recomputation, so those later steps run on rows that already hold the new
                    // values.
                    if (!updateEcoBillList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]), OperateOption.create());
                    }
                    if (!updateEcoBomEntryList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]), OperateOption.create());
                    }
                    if (!updateEcoBomCopEntryList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoBomCopEntryList.toArray(new DynamicObject[updateEcoBomCopEntryList.size()]), OperateOption.create());
                    }
                    if (!updateEcoRouteEntryList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoRouteEntryList.toArray(new DynamicObject[updateEcoRouteEntryList.size()]), OperateOption.create());
                    }
                    if (!ecoRecordLogList.isEmpty()) {
                        SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
                    }

                    if (!updateExtDBList.isEmpty()) {
                        for (String sqls : updateExtDBList) {
                            this.execSql(sqls);
                        }
                    }

                    this.saveUnKeyAndAddLogs(updateUnGroupKeyList, "groupkey");
                    this.saveUnKeyAndAddLogs(updateUnRefKeyList, "refkey");
                    // Key recomputation runs after the per-entry key flags above have been
                    // cleared, so it works from the updated state.
                    if (!updateKeyEcoBomIdSet.isEmpty())
                        EcoUtils.updateEcoBomKeyByEcoBomId(updateKeyEcoBomIdSet, ecoBomRefNoMap, "updatebom");

                    // Each write-back first recalculates implementation times on the referencing
                    // entries, then writes those entries back to the BOM or route data.
                    String fromType = "updatebom";
                    if (!updateEcoBomEntryIdSet.isEmpty()) {
                        List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateEcoBomEntryIdSet, fromType);
                        //返写单据
                        EcoUtils.updateMftBomData(othersEcoBomEntryList, fromType);
                    }

                    if (!updateEcoBomCopEntryIdSet.isEmpty()) {
                        List<DynamicObject> othersEcoBomCopEntryList = EcoCopUtils.updateRefDataActtime(updateEcoBomCopEntryIdSet, fromType);
                        //返写单据
                        EcoCopUtils.updateMftBomData(othersEcoBomCopEntryList, fromType);
                    }

                    if (!updateEcoRouteEntryIdSet.isEmpty()) {
                        List<DynamicObject> othersEcoRouteEntryList = EcoRouteUtils.updateRefDataActtime(updateEcoRouteEntryIdSet, fromType);
                        //返写工艺路线
                        EcoRouteUtils.updateRouteEntryData(othersEcoRouteEntryList, fromType);
                    }
                } catch (Exception e) {
                    required.markRollback();
                    throw e;
                }
            }

            // Order change generation runs after the transaction has closed. A failure is logged
            // and shown as a tip, and the committed changes stay in place.
            if (!allEcoBomEntryIdSet.isEmpty()) {
                String errorMsg = "";
                try {
                    Map<String, Object> xMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeByKey(allEcoBomEntryIdSet, true);
                    errorMsg = (xMap.get("errormsg") == null ? "" : xMap.get("errormsg").toString());
                } catch (Exception e) {
                    log.error(e);
                    errorMsg = PlatformUtils.getSimpleExceptionString(e);
                }
                if (!StringUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                }
            }

            // Process route changes follow the same rule: they are generated after the commit, and
            // errors are only reported as a tip.
            if (!allEcoRouteEntryIdSet.isEmpty()) {
                String errorMsg = "";
                try {
                    Map<String, Object> xMap = GetEcoEffectManuftechBusiness.getInstance().createManftechChangeByKey(allEcoRouteEntryIdSet, true);
                    errorMsg = (xMap.get("errormsg") == null ? "" : xMap.get("errormsg").toString());
                } catch (Exception e) {
                    log.error(e);
                    errorMsg = PlatformUtils.getSimpleExceptionString(e);
                }
                if (!StringUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                }
            }

        }

        // The collected time-mismatch messages are shown even when nothing changed or a generation
        // error tip was already shown.
        if (acttimeAutoAdjustSb.length() > 1) {
            this.getView().showTipNotification(acttimeAutoAdjustSb.toString());
        }

        return hasChange ? 2 : 1;
    }

}
