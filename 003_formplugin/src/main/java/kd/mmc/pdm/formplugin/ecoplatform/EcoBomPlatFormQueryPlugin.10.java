package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEcoLogUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.EcoBomPlatformConst;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Query-platform form plugin: validates selected rows before ECO updates, propagates product
 * effective-date edits across rows, and clears the group/reference key flag on entries.
 */
public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Handles a product effective-date edit on one grid row. A negative row index or a null date
     * is ignored.
     */
    private void pentryValidDateChangeUpdate(java.util.Date pentryInvalidDate, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        if (pentryInvalidDate == null) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        Long ecopentryid = this.getLongValue("ecopentryid", rowIndex);
        boolean isAddStatus = this.isAddStatus(null, rowIndex);
        // In add status the new date is written straight to the ECO. The view refreshes only when
        // the update reports a change. Otherwise the date is only copied onto other grid rows.
        if (isAddStatus) {
            Long ecoBillId = this.getLongValue("ecoid", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            boolean isUpdate = false;
            if (this.isBomChange(rowIndex)) {
                isUpdate = updateEcoBomEntryByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoBomId, ecoType);
            } else {
                isUpdate = updateEcoRouteEntryByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoBomId, ecoType);
            }
            if (isUpdate) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("调整生效时间，保存成功。", "EcoBomPlatFormQueryPlugin_75", "mmc-pdm-formplugin", new Object[0]));
            }
        } else {
            int[] selectRows = entryGrid.getSelectRows();
            // The same date goes into both the product effective date and the implementation time,
            // so the two stay aligned on every affected row.
            String[] filedArray = new String[] { "pentryvaliddate", "acttime" };
            Object[] valueArray = new Object[] { pentryInvalidDate, pentryInvalidDate };
            // The rows sharing this ecopentryid are updated first, then the remaining selected
            // rows.
            this.updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
            this.updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
        }
    }

    /**
     * Returns false and shows a tip if the selected rows break the product effective-date rules.
     * The first pass collects data; the second compares it with the saved ECO.
     */
    private boolean checkSelectDataPEntryValidDate(int[] selectRows) {
        StringBuilder message = new StringBuilder();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<Long, Date> newDataMap = new HashMap<>(16);
        Map<Long, Set<Long>> selectMap = new HashMap<>(16);
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        Set<Long> ecoIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            Long ecoEntryId = this.getLongValue("ecoentryid", rowIndex);
            Long ecoEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
            Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);
            Long ecoId = this.getLongValue("ecoid", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            Date oldPentryValidDate = newDataMap.get(pentryId);
            // The first row seen for an ecopentryid sets the reference date. Later rows with a
            // different date are reported and skipped, so they never enter selectMap.
            if (oldPentryValidDate == null) {
                newDataMap.put(pentryId, pentryValidDate);
            } else {
                if (PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                    message.append(String.format(ResManager.loadKDString("不允许第“%1$s”行变更单的产品生效时间“%2$s”与其它行不一致“%3$s”。", "EcoBomPlatFormQueryPlugin_76", "mmc-pdm-formplugin", new Object[0]), realSeq, sdf.format(pentryValidDate), sdf.format(oldPentryValidDate)));
                    continue;
                }
            }
            Set<Long> selectSet = selectMap.get(pentryId);
            if (selectSet == null) {
                selectSet = new HashSet<>(16);
            }
            selectSet.add(ecoEntryId);
            // An ecoentryafterid of 0 means the row has no after-change entry, so only the entry
            // id is counted.
            if (!ecoEntryAfterId.equals(Long.valueOf(0))) {
                selectSet.add(ecoEntryAfterId);
            }
            selectMap.put(pentryId, selectSet);
            if (this.isBomChange(rowIndex)) {
                ecoBomIdSet.add(ecoBomId);
            } else {
                ecoRouteIdSet.add(ecoBomId);
            }
            ecoIdSet.add(ecoId);
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        // If every row was rejected or none were selected, there is nothing to load and the check
        // passes.
        if (ecoBomIdSet.isEmpty() && ecoRouteIdSet.isEmpty()) {
            return true;
        }
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long, DynamicObject> ecoBomEntryDataMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoBomCopEntryDataMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = new HashMap<>(16);
        if (!ecoBomIdSet.isEmpty()) {
            QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
            ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(filter);
            ecoBomCopEntryDataMap = PlatFormQueryDataHelper.getEcoBomCopData(filter);
        }
        if (!ecoRouteIdSet.isEmpty()) {
            QFilter filter = new QFilter("ecorouteid", "in", ecoRouteIdSet);
            ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(filter);
        }
        Set<Long> execPEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            // Each ecopentryid is checked once, on its first selected row.
            if (!execPEntryIdSet.add(pentryId)) {
                continue;
            }
            Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);
            Long ecoId = this.getLongValue("ecoid", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            DynamicObject ecoPEntry = this.getEcoBillEntryDynamicObject(ecoBill, pentryId);
            Date oldPentryValidDate = null;
            if (ecoPEntry != null) {
                oldPentryValidDate = ecoPEntry.getDate("pentryvaliddate");
            }
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            // Only adjust type "B" requires every component entry of the product to be selected
            // when its effective date changes.
            Boolean adjustType = ecoType != null && "B".equals(ecoType.getString("adjusttype"));
            if (adjustType && PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                Set<Long> allEcoBomEntryIdSet = getAllEcoBomEntryIdSet(ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoRouteEntryDataMap, ecoBomId, rowIndex);
                Set<Long> selectEcoBomEntryIdSet = selectMap.get(pentryId);
                // Only counts are compared, not ids. For example, 5 entries on the BOM against 3
                // selected ids fails, while 5 against 5 passes.
                if (allEcoBomEntryIdSet.size() > selectEcoBomEntryIdSet.size()) {
                    message.append(String.format(ResManager.loadKDString("第“%1$s”行变更单进行了产品生效时间修改，不允许本次更新未选择该产品对应的组件分录。", "EcoBomPlatFormQueryPlugin_77", "mmc-pdm-formplugin", new Object[0]), realSeq));
                }
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns false and shows a tip if rows sharing a replacement group under one ecopentryid
     * disagree, or if a changed group is only partly selected.
     */
    private boolean checkSelectDataReplaceGroupNo(int[] selectRows) {
        StringBuilder message = new StringBuilder();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Date> newDataMap = new HashMap<>(16);
        Map<String, String> newRefNoMap = new HashMap<>(16);
        Map<String, Set<Long>> selectMap = new HashMap<>(16);
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            String replaceGroupNo = this.getStringValue("entryreplacegroup", rowIndex);
            if (StringUtils.isEmpty(replaceGroupNo)) {
                continue;
            }
            String entryMode = this.getStringValue("entrymode", rowIndex);
            // Rows without a replacement group, or with entry mode "B" or "C", are left out of
            // both passes.
            if ("B".equals(entryMode) || "C".equals(entryMode)) {
                continue;
            }
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            Date actTime = this.getDateValue("acttime", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            // Groups are keyed per product entry. For example, pentry 1001 with group "G1" gives
            // "1001_G1", so the same group number under another pentry is a separate group.
            String reKeys = pentryId + "_" + replaceGroupNo;
            Date oldActtime = newDataMap.get(reKeys);
            if (oldActtime == null) {
                newDataMap.put(reKeys, actTime);
            } else {
                if (PlatformUtils.isDiffDate(oldActtime, actTime)) {
                    message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在替代组号，但其实施时间[%2$s]与其它相同替代组号的行不一致[%3$s]，不允许。", "EcoBomPlatFormQueryPlugin_85", "mmc-pdm-formplugin", new Object[0]), realSeq, sdf.format(actTime), sdf.format(oldActtime)));
                    continue;
                }
            }
            String entryRefNo = this.getStringValue("entryrefno", rowIndex);
            if (entryRefNo == null) {
                // A null reference number counts as "" so it matches rows whose value is empty.
                entryRefNo = "";
            }
            String oldRefno = newRefNoMap.get(reKeys);
            if (oldRefno == null) {
                newRefNoMap.put(reKeys, entryRefNo);
            } else {
                if (PlatformUtils.isDiffString(oldRefno, entryRefNo)) {
                    message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在替代组号，但其关联实施号[%2$s]与其它相同替代组号的行不一致[%3$s]，不允许。", "EcoBomPlatFormQueryPlugin_87", "mmc-pdm-formplugin", new Object[0]), realSeq, entryRefNo, oldRefno));
                    continue;
                }
            }
            Set<Long> selectSet = selectMap.get(reKeys);
            if (selectSet == null) {
                selectSet = new HashSet<>(16);
            }
            selectSet.add(ecoBomEntryId);
            selectMap.put(reKeys, selectSet);
            ecoBomIdSet.add(ecoBomId);
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        if (ecoBomIdSet.isEmpty()) {
            return true;
        }
        Map<Long, DynamicObject> ecoBomEntryDataMap = new HashMap<>(16);
        if (!ecoBomIdSet.isEmpty()) {
            QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
            ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(filter);
        }
        Set<Long> execPEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            String replaceGroupNo = this.getStringValue("entryreplacegroup", rowIndex);
            if (StringUtils.isEmpty(replaceGroupNo)) {
                continue;
            }
            String entryMode = this.getStringValue("entrymode", rowIndex);
            if ("B".equals(entryMode) || "C".equals(entryMode)) {
                continue;
            }
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            // Only the first qualifying row of each ecopentryid is checked against the saved data,
            // using that row's replacement group.
            if (!execPEntryIdSet.add(pentryId)) {
                continue;
            }
            Date actTime = this.getDateValue("acttime", rowIndex);
            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            String entryRefNo = this.getStringValue("entryrefno", rowIndex);
            DynamicObject ecoBomEntry = this.getEcoBomEntryFromMap(ecoBomEntryDataMap, ecoBomEntryId);
            if (ecoBomEntry == null) {
                continue;
            }
            Date oldActtime = ecoBomEntry.getDate("acttime");
            String oldEntryRefNo = ecoBomEntry.getString("entryrefno");
            // When neither implementation time nor reference number differs from the saved entry,
            // partial selection of the group is allowed.
            if (!PlatformUtils.isDiffDate(oldActtime, actTime) && !PlatformUtils.isDiffString(oldEntryRefNo, entryRefNo)) {
                continue;
            }
            Set<Long> allEcoBomEntryIdSet = getSameReplaceGroupIdSet(ecoBomEntryDataMap, replaceGroupNo);
            String reKeys = pentryId + "_" + replaceGroupNo;
            Set<Long> selectEcoBomEntryIdSet = selectMap.get(reKeys);
            // As with the product date check, only sizes are compared. For example, 4 entries in
            // the group against 2 selected ids is rejected.
            if (allEcoBomEntryIdSet.size() > selectEcoBomEntryIdSet.size()) {
                message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单进行了实施时间或关联实施号字段修改，且本行存在替代组号，但是本次更新未选择该替代组号对应的全部组件分录，不允许。", "EcoBomPlatFormQueryPlugin_86", "mmc-pdm-formplugin", new Object[0]), realSeq));
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Input is a comma-separated list of change types. "A" toggles the BOM fields and "B" toggles
     * the route fields; "A,B" shows both. A string made only of commas changes nothing.
     */
    private void changeTypeValueChange(String changeType) {
        if (StringUtils.isEmpty(changeType)) {
            return;
        }
        Set<String> types = Arrays.stream(changeType.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        if (!types.isEmpty()) {
            showFieldVisible(EcoBomPlatformConst.BOMCHANGETYPE_FIELDS, changeType.contains("A"));
            showFieldVisible(EcoBomPlatformConst.ROUTECHANGETYPE_FIELDS, changeType.contains("B"));
        }
    }

    private void showFieldVisible(final String[] fields, boolean isVisible) {
        this.getView().setVisible(isVisible, fields);
        // The group-number fields are hidden after the field set is shown, so they stay hidden
        // while group numbers are disabled. Reversing these calls would leave them visible.
        if (isVisible && this.isDisableGroupNo()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "entrygroupno", "groupkey" });
        }
    }

    /**
     * Records a change log for each entry, then sets its groupkey or refkey column to '0' by entry
     * id. An empty list returns before any batch or save runs.
     */
    public void saveUnKeyAndAddLogs(List<DynamicObject> updateUnKeyList, String keyField) {
        if (updateUnKeyList.isEmpty()) {
            return;
        }
        List<Object[]> sqlParamList = getEcoBomEntryIdParam(updateUnKeyList);
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        String logremark = ResManager.loadKDString("实施调整主键行后，自动更新其他行为非主键。", "EcoBomPlatFormQueryPlugin_90", "mmc-pdm-formplugin", new Object[0]);
        for (DynamicObject ecoBomEntry : updateUnKeyList) {
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            // ecoBillMap is passed to every call, so later entries can reuse bills already placed
            // in it.
            DynamicObject ecoBill = EcoUtils.getEcoBillDynamicObject(ecoBomId, ecoBillMap);
            DynamicObject ecoPEntry = EcoUtils.getEcoPEntry(ecoBill, ecoBomId);
            AddEcoLogUtils.addEcoLogByField(ecoBomEntry, true, false, keyField, getFieldName(keyField), ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList, logremark);
        }
        // A keyField other than "groupkey" or "refkey" runs no update, but the log entries are
        // still saved.
        if ("groupkey".equals(keyField)) {
            DB.executeBatch(scmDBRoute, " update t_fmm_ecobomentry set fgroupkey = '0' where fentryid = ?  ", sqlParamList);
        }
        if ("refkey".equals(keyField)) {
            DB.executeBatch(scmDBRoute, " update t_fmm_ecobomentry set frefkey = '0' where fentryid = ? ", sqlParamList);
        }
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
        }
    }

    /**
     * Gives the localized display name for the key field used in the log, or the raw field name if
     * it is not recognised.
     */
    private String getFieldName(String keyField) {
        if ("groupkey".equals(keyField)) {
            return ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_88", "mmc-pdm-formplugin", new Object[0]);
        }
        if ("refkey".equals(keyField)) {
            return ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_89", "mmc-pdm-formplugin", new Object[0]);
        }
        return keyField;
    }

    /**
     * Builds one single-value parameter row per entry, in list order, for the fentryid placeholder
     * in the batch update.
     */
    public List<Object[]> getEcoBomEntryIdParam(List<DynamicObject> updateUnKeyList) {
        List<Object[]> paramList = new ArrayList<Object[]>(updateUnKeyList.size());
        for (DynamicObject entry : updateUnKeyList) {
            paramList.add(new Object[] { entry.getLong("entryid") });
        }
        return paramList;
    }
}
