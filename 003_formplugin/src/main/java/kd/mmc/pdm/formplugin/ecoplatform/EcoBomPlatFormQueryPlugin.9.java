package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * 临时置换数据.同步刷新对应数据.然后回滚,返回查询结果.
     */
    private Map<Long, DynamicObject> getTempKeyData(Set<Long> ecoIdSet, Set<Long> ecoBomentryIdSet, int[] selectRows) {
        // With no BOM entry ids there is nothing to query, so an empty map is returned and no data
        // is loaded.
        if (PlatformUtils.isNullSet(ecoBomentryIdSet)) {
            return new HashMap<>(16);
        }
        // 处理临时置换数据时使用.
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        // 处理临时置换数据时使用.
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        int selectSize = selectRows.length;
        List<DynamicObject> updateEcoBillList = new ArrayList<>(16);
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<>(16);
        Set<Long> updateKeyEcoBomIdSet = new HashSet<>(16);
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<>(16);
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            // Only BOM change rows that are not COP changes and that pass the audit check take
            // part. Any other selected row is left out of the temporary update.
            if (!isBomChange(rowIndex) || isCopChange(rowIndex) || !isAuditStatus(null, rowIndex)) {
                continue;
            }
            // 先备份操作逻辑,最后保存后在刷新.
            // 变更类型
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            // 变更类单据体主键id
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            // 变后单据体主键id
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            // 变更类单据Id
            Long ecoId = getLongValue("ecoid", rowIndex);
            // 单据体id
            Long ecoPentryId = getLongValue("ecopentryid", rowIndex);
            // 成组号
            String entryGroupno = getStringValue("entrygroupno", rowIndex);
            // 关联实施号
            String entryRefno = getStringValue("entryrefno", rowIndex);
            // 成组主键
            boolean isRefKey = getBooleanValue("refkey", rowIndex);
            // 关联主键
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // 实际时间
            Date acttime = getDateValue("acttime", rowIndex);
            // 生效时间
            Date pentrtValidDate = getDateValue("pentryvaliddate", rowIndex);
            // 待消耗数量
            BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);
            // 获取变更单据头
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            // 获取变更单据体
            DynamicObject ecoBillPentry = getEcoBillEntryDynamicObject(ecoBill, ecoPentryId);
            if (ecoBillPentry == null) {
                continue;
            }
            String entrymode = getStringValue("entrymode", rowIndex);
            boolean isDiff = isEcnPentryDiff(ecoBillPentry, rowIndex);
            if (isDiff) {
                // 仅进行操作,然后回滚.
                ecoBillPentry.set("ecotype", ecoType);
                ecoBillPentry.set("pentryvaliddate", pentrtValidDate);
                PlatformUtils.addList(updateEcoBillList, ecoBill);
            }
            // 获取BOM
            DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
            boolean isEcoBomEntryDiff = isEcoBomEntryDiff(ecoBomEntry, rowIndex);
            // 备份一些关键对象
            if (isEcoBomEntryDiff) {
                // Checked before the fields below are overwritten, because it compares the stored
                // entry with the grid row.
                boolean isSetKey = isEcoBomEntryReSetKeyDiff(ecoBomEntry, rowIndex);
                if (isSetKey) {
                    updateKeyEcoBomIdSet.add(ecoBomEntry.getLong("ecobomid"));
                }
                ecoBomEntry.set("acttime", acttime);
                ecoBomEntry.set("entryrefno", entryRefno);
                ecoBomEntry.set("entrygroupno", entryGroupno);
                ecoBomEntry.set("refkey", isRefKey);
                ecoBomEntry.set("groupkey", isGroupKey);
                ecoBomEntry.set("tranqty", tranQty);
                PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntry);
                // In mode "B" the after-entry gets the same reference, group, time and quantity
                // values. Its key flags are not set here.
                if ("B".equals(entrymode)) {
                    DynamicObject ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                    if (ecoBomEntryAfter != null) {
                        ecoBomEntryAfter.set("entryrefno", entryRefno);
                        ecoBomEntryAfter.set("entrygroupno", entryGroupno);
                        ecoBomEntryAfter.set("acttime", acttime);
                        ecoBomEntryAfter.set("tranqty", tranQty);
                        PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntryAfter);
                    }
                }

                // Collects the reference numbers per BOM. The key recalculation below uses them.
                initEcoBomRefNoMap(ecoBomEntry, rowIndex, ecoBomRefNoMap);
            }
        }
        // Stays empty when no selected row differs from the stored data. Callers then get no key
        // entries at all.
        Map<Long, DynamicObject> keyDyMap = new HashMap<>(16);
        if (!updateEcoBillList.isEmpty() || !updateEcoBomEntryList.isEmpty()) {
            // Every update below and the key query share this one transaction, so a single
            // rollback undoes all of them.
            TXHandle required = TX.required();
            try {
                if (!updateEcoBillList.isEmpty()) {
                    SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]),
                            OperateOption.create());
                }
                if (!updateEcoBomEntryList.isEmpty()) {
                    SaveServiceHelper.update(
                            updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]),
                            OperateOption.create());
                }
                // Keys are recalculated only for BOMs whose key-relevant fields changed.
                if (!updateKeyEcoBomIdSet.isEmpty()) {
                    EcoUtils.updateEcoBomKeyByEcoBomId(updateKeyEcoBomIdSet, ecoBomRefNoMap, "");
                }

                Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
                // Must run inside the transaction, before the rollback and close, or it would read
                // the stored data instead of the temporary values.
                keyDyMap = EcoUtils.getKeyEcoBomEntry(ecoBomentryIdSet, cacheAllRefIdMap);
                // Rolls back even on success: the updates exist only so the key query below sees
                // the grid values. Nothing from this method is ever committed.
                required.markRollback();
            } catch (Exception e) {
                // Rolls back and rethrows, so a failed temporary update cannot leave partial
                // changes behind.
                required.markRollback();
                throw e;
            } finally {
                required.close();
            }
        }
        return keyDyMap;
    }


    /**
     * 验证数据是否发生变化.
     */
    private String checkDataChange(int[] selectRows) {
        // Every selected row is validated. The first missing record ends the check with a message
        // for that row only.
        int selectSize = selectRows.length;
        Set<Long> ecoIdSet = new HashSet<>(selectSize);
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(selectSize);
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoId = getLongValue("ecoid", rowIndex);
            ecoIdSet.add(ecoId);
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            // The route check comes first. A COP change row skips both its entry and its
            // after-entry id.
            if (isRouteChange(rowIndex)) {
                ecoRouteEntryIdSet.add(ecoBomEntryId);
            } else if (isCopChange(rowIndex)) {
                continue;
            } else {
                ecoBomentryIdSet.add(ecoBomEntryId);
            }
            // An after-entry id of 0 means the row has no after-entry, so nothing more is
            // collected.
            if (ecoBomEntryAfterId.equals(0L)) {
                continue;
            }
            if (isRouteChange(rowIndex)) {
                ecoRouteEntryIdSet.add(ecoBomEntryAfterId);
            } else {
                ecoBomentryIdSet.add(ecoBomEntryAfterId);
            }

        }
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(ecoRouteEntryIdSet);
        StringBuilder allString = new StringBuilder();
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            if (isCopChange(rowIndex)) {
                continue;
            }
            // 变更类单据单据体id
            Long ecoPEntryId = getLongValue("ecopentryid", rowIndex);
            // 变更类单据id
            Long ecoId = getLongValue("ecoid", rowIndex);
            // 变更类BOM单据体主键id
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            // 变后单据体主键id
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            // 变更类型
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            // 开始过渡时间
            Date transtartdate = getDateValue("transtartdate", rowIndex);
            // 实际时间
            Date acttime = getDateValue("acttime", rowIndex);
            // 待消耗数量
            BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);
            // 单据状态
            String billStatus = getStringValue("billstatus", rowIndex);
            // 成组号
            String entryGroupno = getStringValue("entrygroupno", rowIndex);
            // 关联实施号
            String entryRefno = getStringValue("entryrefno", rowIndex);
            // 成组主键
            boolean isRefKey = getBooleanValue("refkey", rowIndex);
            // 关联主键
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // 评估状态
            String estimateStatus = getStringValue("estimatestatus", rowIndex);
            boolean isBomChange = isBomChange(rowIndex);
            boolean isRouteChange = isRouteChange(rowIndex);
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            if (ecoBill == null) {
                // Returns at once. Changes found in earlier rows are dropped in favour of this
                // message.
                return getNoDataMsgA(rowIndex);
            }
            DynamicObject ecoBillEntry = getEcoBillEntryDynamicObject(ecoBill, ecoPEntryId);
            if (ecoBillEntry == null) {
                return getNoDataMsgA(rowIndex);
            }
            // 当前单据状态
            String billStatusOld = ecoBill.getString("billStatus");
            // A status changed since the grid was loaded is reported on its own, without the field
            // list.
            if (!billStatusOld.equals(billStatus)) {
                return getNoDataMsgD(rowIndex);
            }
            StringBuilder sb = new StringBuilder();

            // 变更类型
            if (PlatformUtils.isDiffDynamicObject(ecoBillEntry.getDynamicObject("ecotype"), ecoType)) {
                sb.append(ResManager.loadKDString("变更类型", "EcoBomPlatFormQueryPlugin_63",
                        "mmc-pdm-formplugin")).append(" ");
            }
            if (isBomChange) {
                DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
                if (ecoBomEntry == null) {
                    return getNoDataMsgB(rowIndex);
                }
                DynamicObject ecoBomEntryAfter = null;
                // In mode "B" the after-entry must still exist. If it is gone, the row counts as
                // missing data.
                if ("B".equals(ecoBomEntry.getString("entrymode"))) {
                    ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                    if (ecoBomEntryAfter == null) {
                        return getNoDataMsgB(rowIndex);
                    }
                }
                // 开始过渡时间
                Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
                // 实际时间
                Date acttimeOld = ecoBomEntry.getDate("acttime");
                // 待消耗数量
                BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
                //成组号
                String oldEntryGroupno =
                        ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
                //关联实施号
                String oldEntryRefNo = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
                //成组主键
                boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
                //关联主键
                boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
                // The estimate status is derived again from the grid's change type. If it no
                // longer matches the shown status, the change type affects evaluation and the row
                // is flagged.
                String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);

                if (PlatformUtils.isDiffDate(transtartdate, transtartdateOld)) {
                    sb.append(ResManager.loadKDString("开始过渡时间", "EcoBomPlatFormQueryPlugin_64",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
                    sb.append(ResManager.loadKDString("实施时间", "EcoBomPlatFormQueryPlugin_65",
                            "mmc-pdm-formplugin")).append(" ");
                }
                // compareTo ignores scale, so 1.0 and 1.00 count as equal.
                if (tranQty.compareTo(tranQtyOld) != 0) {
                    sb.append(ResManager.loadKDString("待消耗数量", "EcoBomPlatFormQueryPlugin_66",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (!entryGroupno.equals(oldEntryGroupno)) {
                    sb.append(ResManager.loadKDString("成组号", "EcoBomPlatFormQueryPlugin_67",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (!entryRefno.equals(oldEntryRefNo)) {
                    sb.append(ResManager.loadKDString("关联实施号", "EcoBomPlatFormQueryPlugin_68",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)) {
                    sb.append(ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_69",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld)) {
                    sb.append(ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_70",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (!estimateStatusNew.equals(estimateStatus)) {
                    sb.append(ResManager.loadKDString("评估状态", "EcoBomPlatFormQueryPlugin_71",
                            "mmc-pdm-formplugin")).append(" ");
                }
            } else if (isRouteChange) {
                DynamicObject ecoRouteEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);
                if (ecoRouteEntry == null) {
                    return getNoDataMsgC(rowIndex);
                }
                DynamicObject ecoRouteEntryAfter = null;
                if ("B".equals(ecoRouteEntry.getString("entrymode"))) {
                    ecoRouteEntryAfter = ecoRouteEntryDataMap.get(ecoBomEntryAfterId);
                    if (ecoRouteEntryAfter == null) {
                        return getNoDataMsgC(rowIndex);
                    }
                }
                // 实际时间
                Date acttimeOld = ecoRouteEntry.getDate("acttime");
                // 评估状态
                String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
                    sb.append(ResManager.loadKDString("实施时间", "EcoBomPlatFormQueryPlugin_65",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (!estimateStatusNew.equals(estimateStatus)) {
                    sb.append(ResManager.loadKDString("评估状态", "EcoBomPlatFormQueryPlugin_71",
                            "mmc-pdm-formplugin")).append(" ");
                }
            }
            // Each field name is followed by a space, so one changed field is enough to pass this
            // check.
            if (sb.length() > 1) {
                allString.append(String.format(
                        ResManager.loadKDString("第“%1$s”行字段：%2$s不是有效的。", "EcoBomPlatFormQueryPlugin_72",
                                "mmc-pdm-formplugin"), rowIndex + 1, sb));
            }
        }

        // The closing hint is added once, after all row messages, and only if some row changed.
        if (allString.length() > 1) {
            allString.append(ResManager.loadKDString("发生了变化,请先保存BOM或刷新数据后再重试.",
                    "EcoBomPlatFormQueryPlugin_73", "mmc-pdm-formplugin"));
        }

        // An empty string means no selected row differs from the stored data.
        return allString.toString();
    }

    /**
     * 判断是否存在实施时间调整,未进行备注. 参数控制
     */
    private String checkActtimeIsChange(int[] selectRows) {
        // Turned off by the parameter: no check is made, and null means "no problem".
        if (!PdmParamSetHelper.getBooleanParamValue("ECN_ActtimeAdjustRemark")) {
            return null;
        }
        int selectSize = selectRows.length;
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(selectSize);
        Set<Integer> cSet = new HashSet<>(selectSize);
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            String actTimeRemark = getStringValue("acttimeadjustremark", rowIndex);
            boolean isBomChange = isBomChange(rowIndex);
            // Only rows without an adjustment remark need their stored time loaded. Rows that have
            // a remark are never reported.
            if (StringUtils.isEmpty(actTimeRemark)) {
                Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
                if (isBomChange) {
                    ecoBomentryIdSet.add(ecoBomEntryId);
                    // An after-entry id of 0 means there is no after-entry to load.
                    if (!ecoBomEntryAfterId.equals(0L)) {
                        ecoBomentryIdSet.add(ecoBomEntryAfterId);
                    }
                } else {
                    ecoRouteEntryIdSet.add(ecoBomEntryId);
                    if (!ecoBomEntryAfterId.equals(0L)) {
                        ecoRouteEntryIdSet.add(ecoBomEntryAfterId);
                    }
                }
            }
        }
        // Null when every selected row already has a remark.
        if (ecoBomentryIdSet.isEmpty() && ecoRouteEntryIdSet.isEmpty()) {
            return null;
        }
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(ecoRouteEntryIdSet);
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            // 实际时间
            Date acttime = getDateValue("acttime", rowIndex);
            DynamicObject ecoBomEntry = null;
            // Every non-BOM row is looked up in the route data, in line with the id collection
            // above.
            if (isBomChange(rowIndex)) {
                ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
            } else {
                ecoBomEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);
            }
            // Rows whose entry was not loaded are skipped here and never reported by this check.
            if (ecoBomEntry == null) {
                continue;
            }
            String actTimeRemark = getStringValue("acttimeadjustremark", rowIndex);
            // Checked again because this loop visits every selected row, not only the ones
            // collected above.
            if (!StringUtils.isEmpty(actTimeRemark)) {
                continue;
            }
            // 实际时间
            Date acttimeOld = ecoBomEntry.getDate("acttime");
            if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
                // Row numbers are stored 1-based. Selected indexes 1 and 4 are shown as rows 2 and
                // 5.
                cSet.add(rowIndex + 1);
            }

        }
        if (!cSet.isEmpty()) {
            // The rows are printed with the set's toString, for example "[2, 5]". A HashSet does
            // not guarantee that order.
            return String.format(
                    ResManager.loadKDString("第%s行数据已调整实施时间，请录入“实施时间调整备注”。", "EcoBomPlatFormQueryPlugin_74",
                            "mmc-pdm-formplugin"), cSet.toString());
        }
        return null;
    }
}
