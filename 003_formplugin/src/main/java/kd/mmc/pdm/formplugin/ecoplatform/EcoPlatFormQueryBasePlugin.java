/*
 * Serves as the shared base for ECO platform report forms: it reads typed cell values from the
 * report rows, classifies each row by bill status, change type, product type and estimate status,
 * and turns selected rows into id sets, lock maps, diff checks and effective-time beans. Extension
 * changes arrive as a JSON string keyed by table name; parseExtJson, getExtEntryJsonObject and
 * isMatchExtTable filter them, and genUpdateExtDbSql turns each match into an update statement
 * that the caller runs. Callers lock bills with batchRequire before editing and free them with
 * releaseLock afterwards. Effective-date changes rewrite the ECO bill entry and its BOM or route
 * entries, then save both in one transaction.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageTypes;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.ActTimeBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeCopBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeRouteBean;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoPlatFormQueryBasePlugin extends AbstractReportFormPlugin {

    /**
     * Written to only by genUpdateExtDbSql, which logs each generated statement, and by
     * parseExtJson, which logs parse failures with the raw text.
     */
    private static final Log log = LogFactory.getLog(EcoPlatFormQueryBasePlugin.class);
    /**
     * Operation key for the pdm_bom_eco mutex; batchRequire and releaseLock must pass the same
     * key, or a release would not match its lock.
     */
    public static final String EDIT = "modify";
    public static final int MAX_UPDATE_ROW = 100;
    public static final String ECOTYPE_CHANGE_CHAR = "ecotypechange";
    public static final String AUTOADJUSTACTTIME = "autoAdjustActTime";
    /**
     * Route for all direct SQL in this class: execSql and the group-key and ref-key lookups all
     * run against it.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");
    /**
     * Clears the group-key flag of one ECO BOM entry; the entry id is the only bound parameter.
     */
    protected static final String UPDATESQLA = " update t_fmm_ecobomentry set fgroupkey = '0' where fentryid = ?  ";
    /**
     * Clears the ref-key flag of one ECO BOM entry, bound by entry id like UPDATESQLA.
     */
    protected static final String UPDATESQLB = " update t_fmm_ecobomentry set frefkey = '0' where fentryid = ? ";
    /**
     * Column keys that can be passed to refreshFiledValue so these cells are repainted for each
     * updated row.
     */
    protected static final String[] fieldArray = {"billstatus", "auditdate", "ecotype"};

    /**
     * Entry modes read by updateEntryCollActtime when it decides whether to overwrite the entry
     * valid date as well.
     */
    protected static final List<String> values = Arrays.asList("B", "E");
    /**
     * Sentinel put in place of a blank product type, so a product-type set can match rows that
     * have none.
     */
    public static final String NULLVALUE = "NULL";

    /**
     * True when the organization multi-select filter is null or has no values; verifyQuery uses it
     * to block a query.
     */
    public boolean verifyOrgisNull() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org_filter");
        return org == null || org.isEmpty();
    }

    /**
     * Checks run in a fixed order: organization first, then change object. The first failure shows
     * a tip and returns false, so the superclass check only runs when both filters are filled.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        if (verifyOrgisNull()) {
            getView().showTipNotification(ResManager.loadKDString("请先录入变更组织。", "EcoPlatFormQueryBasePlugin_1",
                "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        String changeTypes = (String) this.getModel().getValue("changetype_filter");
        if (StringUtils.isEmpty(changeTypes)) {
            getView().showTipNotification(ResManager.loadKDString("请先录入变更对象。", "EcoPlatFormQueryBasePlugin_2",
                "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Reads the id through the "fbasedataid.id" path of a multi-basedata collection. It returns 0,
     * never null, for an empty or null collection, so callers test against 0.
     */
    public Long getFirstId(DynamicObjectCollection coll) {
        if (!PlatformUtils.isNullCollection(coll)) {
            return ((DynamicObject) coll.get(0)).getLong("fbasedataid.id");
        }
        return 0L;
    }

    /**
     * When the helper returns no default organization, the filter keeps whatever value it already
     * had.
     */
    public void initOrg() {
        DynamicObjectCollection coll = PlatFormQueryDataHelper.getCurrentDefaultOrg();
        if (coll == null || coll.isEmpty()) {
            return;
        }
        this.getModel().setValue("org_filter", coll);
    }

    /**
     * With a loaded object the status is compared ignoring case. Without one, the row's billstatus
     * cell is read through getStringValue, which maps null to "", and compared exactly.
     */
    public boolean isSubmitStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "B".equalsIgnoreCase(dy.getString("billstatus"));
        } else {
            String billStatus = getStringValue("billstatus", rowIndex);
            return "B".equals(billStatus);
        }
    }

    /**
     * Same two-path check as isSubmitStatus, for code "A"; the object path reads the property as
     * "billStatus".
     */
    public boolean isAddStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "A".equalsIgnoreCase(dy.getString("billStatus"));
        } else {
            String billStatus = getStringValue("billstatus", rowIndex);
            return "A".equals(billStatus);
        }
    }

    /**
     * Same two-path check for code "C".
     */
    public boolean isAuditStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "C".equalsIgnoreCase(dy.getString("billstatus"));
        } else {
            String billStatus = getStringValue("billstatus", rowIndex);
            return "C".equals(billStatus);
        }
    }

    /**
     * Duplicate ids collapse, and 0 (an empty cell, since getLongValue maps null to 0) is skipped.
     * Example: rows {0, 2} holding ids 5 and null give {5}.
     */
    public Set<Long> getIdSet(int[] selectRows, String fieldNumber) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            Long id = getLongValue(fieldNumber, rowIndex);
            if (!id.equals(0L)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * A blank product type is replaced by NULLVALUE before the membership test. Example: with pSet
     * {"10000", "NULL"}, a row with no product type and id 8 adds 8, while a "10720" row is
     * skipped.
     */
    public Set<Long> getIdSetByProductType(int[] selectRows, String fieldNumber, Set<String> pSet) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            String productType = getStringValue("producttype", rowIndex);
            if (StringUtils.isEmpty(productType)) {
                productType = NULLVALUE;
            }
            if (pSet.contains(productType)) {
                Long id = getLongValue(fieldNumber, rowIndex);
                if (!id.equals(0L)) {
                    idSet.add(id);
                }
            }
        }
        return idSet;
    }

    /**
     * Product types that count as cooperative entries; these are the same two codes that
     * isCopChange tests.
     */
    public Set<String> genBomCopEntryProductType() {
        Set<String> set = new HashSet<>(16);
        set.add("10720");
        set.add("10730");
        return set;
    }


    /**
     * Product types that count as plain BOM entries: "10000", plus NULLVALUE so rows with no
     * product type are included.
     */
    public Set<String> genBomEntryProductType() {
        Set<String> set = new HashSet<>(16);
        set.add("10000");
        set.add(NULLVALUE);
        return set;
    }

    /**
     * Unions the before-entry and after-entry ids of the matching rows, so a single row can add
     * two ids. The null-set checks guard the addAll calls.
     */
    public Set<Long> genEcoBomEntryIdSet(int[] selectRows, Set<String> productTypeSet) {
        Set<Long> entrys = new HashSet<>(selectRows.length);
        Set<Long> entrys1 = getIdSetByProductType(selectRows, "ecoentryid", productTypeSet);
        Set<Long> entrys2 = getIdSetByProductType(selectRows, "ecoentryafterid", productTypeSet);
        if (!PlatformUtils.isNullSet(entrys1)) {
            entrys.addAll(entrys1);
        }
        if (!PlatformUtils.isNullSet(entrys2)) {
            entrys.addAll(entrys2);
        }
        return entrys;
    }

    /**
     * Reads the boolean "submitandaudit" option from the bill parameters of pdm_bom_eco.
     */
    public boolean getSubmitAndAudit() {
        DynamicObject billParameter = ParameterReader.getBillParameter("pdm_bom_eco");
        return billParameter.getBoolean("submitandaudit");
    }

    /**
     * Returns 0 when the row has no organization.
     */
    public Long getOrgId(int rowIndex) {
        DynamicObject org = getDynamicObjectValue("org", rowIndex);
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * Prefers the after material and falls back to the before material, so a row with only a
     * before value still resolves. Returns 0 when both are empty.
     */
    public Long getMaterialId(int rowIndex) {
        DynamicObject material = getDynamicObjectValue("aftermaterial", rowIndex);
        if (material == null) {
            material = getDynamicObjectValue("beforematerial", rowIndex);
        }
        return material == null ? 0L : material.getLong("id");
    }

    /**
     * Same after-then-before fallback as getMaterialId, applied to the feature type.
     */
    public Long getFeatureTypeId(int rowIndex) {
        DynamicObject featureType = getDynamicObjectValue("afterfeaturetype", rowIndex);
        if (featureType == null) {
            featureType = getDynamicObjectValue("beforefeaturetype", rowIndex);
        }
        return featureType == null ? 0L : featureType.getLong("id");
    }

    /**
     * Calls updateView once per field per row, so the cost is rows times fields.
     */
    public void refreshFiledValue(Set<Integer> updateRowSet, String[] fieldArray) {
        for (Integer integer : updateRowSet) {
            int i = integer;
            for (String field : fieldArray) {
                getView().updateView(field, i, 0);
            }
        }
    }

    /**
     * Base of the typed getters below; every one of them reads the report model through this
     * method.
     */
    public Object getValue(String filed, int rowIndex) {
        return this.getModel().getValue(filed, rowIndex);
    }

    /**
     * Null becomes "" and non-string values go through toString, so callers can compare the result
     * with equals without a null check.
     */
    public String getStringValue(String filed, int rowIndex) {
        Object obj = getValue(filed, rowIndex);
        return obj == null ? "" : (obj instanceof String ? (String) obj : obj.toString());
    }

    /**
     * Null becomes 0; any value that is not a Long is parsed from its text, so non-numeric text
     * throws NumberFormatException.
     */
    public Long getLongValue(String filed, int rowIndex) {
        Object obj = getValue(filed, rowIndex);
        return obj == null ? 0L : (obj instanceof Long ? (Long) obj : Long.parseLong(obj.toString()));
    }

    /**
     * Null becomes BigDecimal.ZERO, so compareTo can be used directly; any non-BigDecimal value
     * fails the cast.
     */
    public BigDecimal getBigDecimalValue(String filed, int rowIndex) {
        Object obj = getValue(filed, rowIndex);
        return obj == null ? BigDecimal.ZERO : (BigDecimal) obj;
    }

    public DynamicObject getDynamicObjectValue(String filed, int rowIndex) {
        Object obj = getValue(filed, rowIndex);
        return obj == null ? null : (DynamicObject) obj;
    }

    public Date getDateValue(String filed, int rowIndex) {
        Object obj = getValue(filed, rowIndex);
        return obj == null ? null : (java.util.Date) obj;
    }

    /**
     * Null becomes false; any value that is not a Boolean fails the cast.
     */
    public boolean getBooleanValue(String filed, int rowIndex) {
        Object obj = getValue(filed, rowIndex);
        return obj == null ? Boolean.FALSE : (Boolean) obj;
    }

    public void setValue(String filed, Object value, int rowIndex) {
        this.getModel().setValue(filed, value, rowIndex);
    }

    /**
     * Runs the given statement text as-is on the scm route.
     */
    public void execSql(String sqls) {
        DB.execute(scmDBRoute, sqls);
    }

    /**
     * When the message is empty nothing is shown. A code of -1 opens a dialog under a generic
     * error title; any other code shows a tip. The code is returned unchanged, so callers can
     * write return returnAndShowMessage(...).
     */
    public int returnAndShowMessage(int returnCode, String message) {
        if (!StringUtils.isEmpty(message)) {
            if (returnCode == -1) {
                getView().showMessage(
                    ResManager.loadKDString("操作发生错误", "EcoPlatFormQueryBasePlugin_3", "mmc-pdm-formplugin",
                        new Object[0]), message, MessageTypes.Default);
            } else {
                getView().showTipNotification(message);
            }
        }
        return returnCode;
    }

    /**
     * 根据分录id返回变更单的分录数据
     * @param ecoBill 变更单数据
     * @param entryId 分录id
     * @return DynamicObject 单行分录数据
     */
    public DynamicObject getEcoBillEntryDynamicObject(DynamicObject ecoBill, Long entryId) {
        // Linear scan of the "pentry" collection comparing the id property; returns null when no
        // entry matches.
        int size = ecoBill.getDynamicObjectCollection("pentry").size();
        DynamicObject pentry;
        for (int i = 0; i < size; i++) {
            pentry = (DynamicObject) ecoBill.getDynamicObjectCollection("pentry").get(i);
            if (entryId.equals(pentry.getLong("id"))) {
                return pentry;
            }
        }
        return null;
    }

    /**
     * Tries the pdm_bom_eco mutex for each bill id and records the ids it gets in successIds. On
     * the first failure it releases every id in successIds, including any recorded before this
     * call, clears the set and returns the bill number joined to the lock message. Example: with
     * {1:"N1", 2:"N2"}, a failure on 2 releases 1 and returns "N2：" plus the message. On full
     * success it returns the accumulated message, and the caller must later pass successIds to
     * releaseLock.
     */
    public String batchRequire(Map<Long, String> map, Set<Long> successIds) {
        StringBuilder lockMsg = new StringBuilder();
        for (Map.Entry<Long, String> entry : map.entrySet()) {
            Long key = entry.getKey();
            String value = entry.getValue();
            boolean mutex = MutexHelper.require("pdm_bom_eco", key, EDIT, true, lockMsg);
            if (mutex) {
                successIds.add(key);
            } else {
                for (Long successId : successIds) {
                    MutexHelper.release("pdm_bom_eco", EDIT, String.valueOf(successId));
                }
                successIds.clear();
                return String.join("：", value, lockMsg.toString());
            }
        }
        return lockMsg.toString();
    }

    /**
     * Releases each id under the same entity and operation key that batchRequire used.
     */
    public void releaseLock(Set<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        for (Long id : ids) {
            MutexHelper.release("pdm_bom_eco", EDIT, String.valueOf(id));
        }
    }

    /**
     * @param jsonObject 解析的二开JSON对象
     * @param pkFieldNumber 更新sql的where字段对象
     * @param pkValue 更新sql的where字段值
     * @param tableName 更新的到表对象
     * @return String update的执行sql
     * 
     */
    public String genUpdateExtDbSql(JSONObject jsonObject, String pkFieldNumber, Long pkValue, String tableName) {
        // Builds " update T set f1 = v1, f2 = v2 where pk = id". Each value's text is inserted
        // as-is, so string values must already carry their SQL quotes in the JSON. Empty keys are
        // skipped, and isize counts only the written fields so the commas fall between them.
        // Example: {"fa":1} for table t, pk fentryid and id 9 gives " update t set fa = 1 where
        // fentryid = 9". Null input or no keys returns null.
        if (jsonObject == null) {
            return null;
        }
        Set<String> extFieldSet = jsonObject.keySet();
        if (PlatformUtils.isNullSet(extFieldSet)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" update ").append(tableName).append(" set ");
        int isize = 0;
        for (String field : extFieldSet) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            Object value = jsonObject.get(field);
            isize++;
            if (isize > 1) {
                sb.append(", ");
            }
            sb.append(field).append(" = ").append(value);
        }
        sb.append(" where ").append(pkFieldNumber).append(" = ").append(pkValue);
        String sql = sb.toString();
        log.info("---genUpdateExtDbSql---" + sql);
        return sql;
    }

    /**
     * Empty input and parse failures both yield an empty JSONObject instead of an exception. On
     * failure the error and the raw text are logged, and a dialog shows the parser message.
     */
    public JSONObject parseExtJson(String extchangejson) {
        if (!StringUtils.isEmpty(extchangejson)) {
            try {
                return JSON.parseObject(extchangejson);
            } catch (Exception e) {
                log.error(e);
                log.info(extchangejson);
                String errorMessage = String.format(
                    ResManager.loadKDString("二开修改数据进行JsonObject解析时发生错误：%1$s。",
                        "EcoPlatFormQueryBasePlugin_4", "mmc-pdm-formplugin", new Object[0]),
                    e.getMessage());
                getView().showMessage(
                    ResManager.loadKDString("操作发生错误", "EcoPlatFormQueryBasePlugin_3", "mmc-pdm-formplugin",
                        new Object[0]), errorMessage, MessageTypes.Default);
            }
        }
        return new JSONObject(16);
    }

    /**
     * Returns the nested object stored under the table-name key. When the top-level object is
     * empty or lacks that key, a new empty object comes back, so callers only need an emptiness
     * check.
     */
    public JSONObject getExtEntryJsonObject(JSONObject extChangeJsonObject, String entryName) {
        if (PlatformUtils.isNullJsonObject(extChangeJsonObject)) {
            return new JSONObject(16);
        }
        if (extChangeJsonObject.containsKey(entryName)) {
            return extChangeJsonObject.getJSONObject(entryName);
        }

        return new JSONObject(16);
    }

    /**
     * 需要更新的扩展分录表
     * @return Set<String>
     */
    private Set<String> getUpdateExtTableSet() {
        // The five table names that genExtUpdateSql looks up as top-level keys of the extension
        // JSON.
        Set<String> set = new HashSet<>(10);
        set.add("t_pdm_bomecopentry");
        set.add("t_fmm_ecobomcopentry");
        set.add("t_fmm_ecobomentry");
        set.add("t_pdm_ecorouteoperation_e");
        set.add("t_pdm_ecorouteoperation");
        return set;
    }

    //组装扩展表的字段更新操作sql需要的后面的where字段信息
    public String genExtUpdateSqlPkField(String extTable, String pentryPkField, String ecoBomEntryPkField,
        Long pentryPk, Long ecoBomEntryPk) {
        // Only t_pdm_bomecopentry is keyed by the pentry field; every other table is keyed by the
        // ECO BOM entry field.
        if ("t_pdm_bomecopentry".equals(extTable)) {
            return pentryPkField;
        }
        return ecoBomEntryPkField;
    }

    //组装扩展表的字段更新操作sql需要的后面的where字段取值信息
    public Long genExtUpdateSqlPkValue(String extTable, String pentryPkField, String ecoBomEntryPkField, Long pentryPk,
        Long ecoBomEntryPk) {
        // Returns the key value that matches genExtUpdateSqlPkField for the same table, so the
        // where column and its value stay paired.
        if ("t_pdm_bomecopentry".equals(extTable)) {
            return pentryPk;
        }
        return ecoBomEntryPk;
    }

    public boolean isCopChange(String productType) {
        // Product types 10720 and 10730 mark a cooperative entry; everything else, including
        // blank, is not.
        return "10720".equals(productType) || "10730".equals(productType);
    }

    public boolean isCopChange(int rowIndex) {
        // Row form of the check above; a missing cell reads as "" and so is not cooperative.
        String productType = getStringValue("producttype", rowIndex);
        return this.isCopChange(productType);
    }

    /**
     * idA is always added, even when it is 0; idB is added only when it is non-zero.
     */
    public void addToSet(Set<Long> set, Long idA, Long idB) {
        set.add(idA);
        if (!idB.equals(0L)) {
            set.add(idB);
        }
    }

    public DynamicObject getEntryFromMap(Map<Long, DynamicObject> ecoBomEntryDataMap,
        Map<Long, DynamicObject> ecoBomCopEntryDataMap, Long ecoBomEntryId, boolean isCopChange) {
        // Both maps are keyed by entry id; the flag picks which map to search, and the result is
        // null when the id is absent.
        if (!isCopChange) {
            return ecoBomEntryDataMap.get(ecoBomEntryId);
        }
        return ecoBomCopEntryDataMap.get(ecoBomEntryId);
    }

    /**
     * 判断是否可以更新扩展数据
     * @param extTable 扩展信息来源分录表名
     * @param changeType 变更类型，B是工艺变更
     * @param productType 成品类型
     * @return boolean true表示可以更新
     */
    public boolean isMatchExtTable(String extTable, String changeType, String productType) {
        // Decision table: t_pdm_bomecopentry always matches. A blank or "A" change type matches
        // t_fmm_ecobomentry for non-cooperative products and t_fmm_ecobomcopentry for cooperative
        // ones. "B" matches the two route tables. Example: ("t_fmm_ecobomentry", "A", "10720") is
        // false, because 10720 is cooperative.
        if ("t_pdm_bomecopentry".equals(extTable)) {
            return true;
        }
        if (StringUtils.isNull(changeType) || "A".equals(changeType)) {
            if ("t_fmm_ecobomentry".equals(extTable) && !isCopChange(productType)) {
                return true;
            } else if ("t_fmm_ecobomcopentry".equals(extTable) && isCopChange(productType)) {
                return true;
            }
        } else if ("B".equals(changeType)) {
            if ("t_pdm_ecorouteoperation_e".equals(extTable)
                || "t_pdm_ecorouteoperation".equals(extTable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成需要更新的扩展表数据的sql字符串集合
     * @param extchangejson json字符串
     * @param pentryPkField 下发的主键字段
     * @param ecoBomEntryPkField “下发的主键字段”转为需要更新到的表的实际的主键字段
     * @param pentryPk 下发的主键字段值
     * @param ecoBomEntryPk “下发的主键字段值”转为需要更新到的表的实际的主键字段对应的字段值
     * @param updateExtDBList 需要更新的扩展表数据的sql字符串集合
     * @param changeType 变更类型，B是工艺变更
     * @param productType 成品类型
     */
    public void genExtUpdateSql(String extchangejson, String pentryPkField, String ecoBomEntryPkField, Long pentryPk,
        Long ecoBomEntryPk, List<String> updateExtDBList, String changeType, String productType) {
        // For each known table that has a non-empty nested object and passes isMatchExtTable, one
        // update statement is appended to updateExtDBList. The tables come from a HashSet, so the
        // order of the statements is not fixed; the caller executes them.
        if (StringUtils.isEmpty(extchangejson)) {
            return;
        }
        JSONObject extChangeJsonObject = parseExtJson(extchangejson);
        if (extChangeJsonObject == null) {
            return;
        }
        Set<String> extSet = getUpdateExtTableSet();
        for (String extTable : extSet) {
            JSONObject extJsonObject = getExtEntryJsonObject(extChangeJsonObject, extTable);
            if (!PlatformUtils.isNullJsonObject(extJsonObject) && isMatchExtTable(extTable, changeType, productType)) {
                String updateField = genExtUpdateSqlPkField(extTable, pentryPkField, ecoBomEntryPkField, pentryPk,
                    ecoBomEntryPk);
                Long updatePkValue = genExtUpdateSqlPkValue(extTable, pentryPkField, ecoBomEntryPkField, pentryPk,
                    ecoBomEntryPk);
                String execSql = genUpdateExtDbSql(extJsonObject, updateField, updatePkValue, extTable);
                if (!StringUtils.isEmpty(execSql)) {
                    updateExtDBList.add(execSql);
                }
            }
        }
    }

    /**
     * True for any estimate status other than "C", including an empty cell.
     */
    public boolean isUnEstimateStatus(int rowIndex) {
        String estimateStatus = getStringValue("estimatestatus", rowIndex);
        return !"C".equals(estimateStatus);
    }

    public boolean isEstimateStatusB(int rowIndex) {
        String estimateStatus = getStringValue("estimatestatus", rowIndex);
        return "B".equals(estimateStatus);
    }

    public boolean isEstimateStatusA(int rowIndex) {
        String estimateStatus = getStringValue("estimatestatus", rowIndex);
        return "A".equals(estimateStatus);
    }

    public boolean isEstimateStatusC(int rowIndex) {
        String estimateStatus = getStringValue("estimatestatus", rowIndex);
        return "C".equals(estimateStatus);
    }

    public Set<Long> getAllEcoBomEntryIdSet(Map<Long, DynamicObject> ecoBomEntryDataMap,
        Map<Long, DynamicObject> ecoBomCopEntryDataMap, Map<Long, DynamicObject> ecoRouteEntryDataMap, Long ecoBomId,
        int rowIndex) {
        Set<Long> allIdSet = new HashSet<>(16);

        // For a BOM change, entries from both the plain and the cooperative maps are collected
        // when their ecobomid equals the given header id. For a route change, the route map is
        // matched on ecorouteid, so ecoBomId must then hold the route header id.
        if (this.isBomChange(rowIndex)) {
            for (Map.Entry<Long, DynamicObject> entrys : ecoBomEntryDataMap.entrySet()) {
                DynamicObject entry = entrys.getValue();
                if (ecoBomId.equals(entry.getLong("ecobomid"))) {
                    allIdSet.add(entrys.getKey());
                }
            }
            for (Map.Entry<Long, DynamicObject> entrys : ecoBomCopEntryDataMap.entrySet()) {
                DynamicObject entry = entrys.getValue();
                if (ecoBomId.equals(entry.getLong("ecobomid"))) {
                    allIdSet.add(entrys.getKey());
                }
            }
        } else {
            for (Map.Entry<Long, DynamicObject> entrys : ecoRouteEntryDataMap.entrySet()) {
                DynamicObject entry = entrys.getValue();
                if (ecoBomId.equals(entry.getLong("ecorouteid"))) {
                    allIdSet.add(entrys.getKey());
                }
            }
        }
        return allIdSet;
    }

    /**
     * Matches on the stored "entryid" property rather than the map key; linear in the map size.
     * Returns null when nothing matches.
     */
    public DynamicObject getEcoBomEntryFromMap(Map<Long, DynamicObject> ecoBomEntryDataMap, Long ecoBomEntryId) {
        for (Map.Entry<Long, DynamicObject> entrys : ecoBomEntryDataMap.entrySet()) {
            DynamicObject entry = entrys.getValue();
            if (ecoBomEntryId.equals(entry.getLong("entryid"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Collects the "entryid" of every entry whose replace group equals the given one;
     * entryReplaceGroup must be non-null because equals is called on it.
     */
    public Set<Long> getSameReplaceGroupIdSet(Map<Long, DynamicObject> ecoBomEntryDataMap, String entryReplaceGroup) {
        Set<Long> idSet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> entrys : ecoBomEntryDataMap.entrySet()) {
            DynamicObject entry = entrys.getValue();
            if (entryReplaceGroup.equals(entry.getString("entryreplacegroup"))) {
                idSet.add(entry.getLong("entryid"));
            }
        }
        return idSet;
    }

    /**
     * A row without an ECO type is never editable; otherwise EcoUtils decides from the type's
     * "groupkeytype" setting.
     */
    public boolean isEditGroupKey(int rowIndex) {
        DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
        if (ecoType == null) {
            return false;
        }
        return EcoUtils.isEditMode(ecoType, "groupkeytype");
    }

    /**
     * Same rule as isEditGroupKey, using the "refkeytype" setting.
     */
    public boolean isEditRefKey(int rowIndex) {
        DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
        if (ecoType == null) {
            return false;
        }

        return EcoUtils.isEditMode(ecoType, "refkeytype");
    }

    public Long getFirstLongValueFromMap(Map<Long, Long> dataMap) {
        return PlatformUtils.getFirstLongValueFromMap(dataMap);
    }

    public boolean isBomChange(int rowIndex) {
        String changeType = getStringValue("changetype", rowIndex);
        // A blank change type counts as a BOM change, so isBomChange and isRouteChange never both
        // hold. A value other than blank, "A" or "B" satisfies neither.
        return (StringUtils.isNull(changeType) || "A".equals(changeType));
    }

    /**
     * 判断是否为「工艺变更」
     * @param rowIndex 列表行索引
     * @return true：是「工艺变更」，false：不是「工艺变更」
     */
    public boolean isRouteChange(int rowIndex) {
        String changeType = getStringValue("changetype", rowIndex);
        return "B".equals(changeType);
    }

    /**
     * 获取单据的「变更类型」
     * @param rowIndex 列表行索引
     * @return 「变更类型」字符串
     */
    public String getChangeType(int rowIndex) {
        return getStringValue("changetype", rowIndex);
    }

    /**
     * 根据起始过滤条件名称 获取对应的截止过滤条件名称
     * @param fromName name of filter 过滤条件名称
     * @return 过滤名称 From=To
     */
    protected String getFilterToFilterName(String fromName) {
        // Returns "" for a filter name with no matching to-filter, so callers can test the result
        // with an emptiness check.
        if ("materialinfofrom_filter".equals(fromName)) {
            return "materialinfoto_filter";
        }
        else if ("materialfrom_filter".equals(fromName)) {
            return "materialto_filter";
        } else if ("featurefrom_filter".equals(fromName)) {
            return "featureto_filter";
        }

        return "";
    }

    /**
     * 根据过滤条件名称 获取对应的实体名称
     * @param fromName name of filter 过滤条件名称
     * @return 实体名称
     */
    protected String getEntityName(String fromName) {
        // Only the feature filter maps to the feature type entity; every other name, unknown ones
        // included, falls back to bd_material.
        if ("featurefrom_filter".equals(fromName)) {
            return "mpdm_featuretype";
        }

        return "bd_material";
    }


    public boolean updateEcoBomEntryByPvalidDate(Date pentryInvalidDate, Long ecoBillId, Long ecopentryid,
        Long ecoBomId, DynamicObject ecoType) {
        // 修改生效单的生效日期和单据类型
        DynamicObject ecoBill = updateEcnBillByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoType);
        // 修改BOM生效信息
        String selectProperties =
            "id,entry.entrymode,entry.acttime,entry.entryvaliddate,entry.entryinvaliddate,entry.id,entry.estimatestatus,"
                + "copentry.copentrymode,copentry.copacttime,copentry.copentryvaliddate,copentry.copentryinvaliddate,copentry.id,copentry.copestimatestatus";
        // Loads only the entry and cooperative-entry fields that updateEntryCollActtime reads or
        // writes.
        DynamicObject ecobom = BusinessDataServiceHelper.loadSingle("pdm_ecobom", selectProperties,
            new QFilter[] {new QFilter("id", "=", ecoBomId)});
        DynamicObjectCollection coll = ecobom.getDynamicObjectCollection("entry");
        DynamicObjectCollection copcoll = ecobom.getDynamicObjectCollection("copentry");
        boolean isCop = false;
        // The plain collection is processed with the flag false and the cooperative one with true,
        // so each uses its own field names. Rows whose mode is not "A" are removed from the loaded
        // collections before the save.
        this.updateEntryCollActtime(coll, pentryInvalidDate, isCop);
        this.updateEntryCollActtime(copcoll, pentryInvalidDate, !isCop);
        // 数据更新(生效单&BOM)
        this.saveDataByPentryVakidDate(ecoBill, ecobom);
        // Always returns true; a failure in loading or saving surfaces as an exception instead.
        return true;
    }

    /**
     * 修改生效单指定分录的生效日期和变更类型
     */
    private DynamicObject updateEcnBillByPvalidDate(Date pentryInvalidDate, Long ecoBillId, Long ecopentryid,
        DynamicObject ecoType) {
        // Loads only the pentry fields it changes. Only the first pentry whose primary key equals
        // ecopentryid is updated. If none matches, the bill comes back unchanged and is still
        // saved by the caller.
        String selectProperties = "id,pentry.pentryvaliddate,pentry.ecotype,pentry.id";
        DynamicObject ecoBill = BusinessDataServiceHelper.loadSingle("pdm_bom_eco", selectProperties,
            new QFilter[] {new QFilter("id", "=", ecoBillId)});
        DynamicObjectCollection ecoBillColl = ecoBill.getDynamicObjectCollection("pentry");
        for (int i = 0; i < ecoBillColl.size(); i++) {
            DynamicObject pentry = (DynamicObject) ecoBillColl.get(i);
            if (((Long) pentry.getPkValue()).equals(ecopentryid)) {
                pentry.set("ecotype", ecoType);
                pentry.set("pentryvaliddate", pentryInvalidDate);
                break;
            }

        }
        return ecoBill;
    }

    /**
     * 修改工艺路线的生效日期和生效状态
     * @param pentryInvalidDate 生效日期
     * @param ecoBillId 生效单Id
     * @param ecopentryid 生效分录Id
     * @param ecoRouteId 工艺路线id
     */
    public boolean updateEcoRouteEntryByPvalidDate(Date pentryInvalidDate, Long ecoBillId, Long ecopentryid,
        Long ecoRouteId, DynamicObject ecoType) {
        // 修改生效单的生效日期和单据类型
        DynamicObject ecoBill = updateEcnBillByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoType);
        // 修改工艺路线生效信息
        String selectProperties =
            "id,processentry.entrymode,processentry.acttime,processentry.entryvaliddate,processentry.entryinvaliddate,processentry.id,processentry.estimatestatus";
        // The route variant loads only the process-entry fields that updateEntryCollActtime uses,
        // and processes them with the non-cooperative field names.
        DynamicObject ecoRoute = BusinessDataServiceHelper.loadSingle("pdm_ecoroute", selectProperties,
            new QFilter[] {new QFilter("id", "=", ecoRouteId)});
        DynamicObjectCollection coll = ecoRoute.getDynamicObjectCollection("processentry");
        boolean isCop = false;
        updateEntryCollActtime(coll, pentryInvalidDate, isCop);
        saveDataByPentryVakidDate(ecoBill, ecoRoute);
        return true;
    }

    /**
     * 批量修改分录生效日期，删除生效状态非 新增的行
     * @param coll 待修改数据
     * @param pentryInvalidDate 生效日期
     * @param isCopChange 是否协同
     */
    private void updateEntryCollActtime(DynamicObjectCollection coll, Date pentryInvalidDate, boolean isCopChange) {
        // Rows are collected first and removed after the loop, because removing rows while the
        // index loop runs would shift later rows and skip some of them.
        List<DynamicObject> deleteRowList = new ArrayList<>(16);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject entry = (DynamicObject) coll.get(i);
            String entrymode = entry.getString(isCopChange ? "copentrymode" : "entrymode");
            if (!"A".equals(entrymode)) {
                deleteRowList.add(entry);
            } else {
                // Rows with mode "A" keep their place and get the new actual time.
                entry.set(isCopChange ? "copacttime" : "acttime", pentryInvalidDate);
                if (!values.contains(entrymode)) {
                    entry.set(isCopChange ? "copentryvaliddate" : "entryvaliddate", pentryInvalidDate);
                }
            }
        }

        if (!deleteRowList.isEmpty()) {
            for (DynamicObject entry : deleteRowList) {
                coll.remove(entry);
            }
        }
    }

    /**
     * 事务保存数据
     * @param ecoBill 生效单
     * @param ecobom BOM或工艺路线
     */
    private void saveDataByPentryVakidDate(DynamicObject ecoBill, DynamicObject ecobom) {
        // Both saves share one transaction, bill first and then the BOM or route. Any exception
        // marks rollback before being rethrown, so neither save persists alone; close runs in
        // finally either way.
        TXHandle required = TX.required();
        try {
            // 保存生效单
            SaveServiceHelper.save(new DynamicObject[] {ecoBill}, OperateOption.create());
            // 保存生效单下游单据
            SaveServiceHelper.save(new DynamicObject[] {ecobom}, OperateOption.create());
        } catch (Exception e) {
            required.markRollback();
            throw e;
        } finally {
            required.close();
        }
    }

    // 根据生效单 判断是工艺变更还是BOM变更
    public String getChangeType(DynamicObject ecoBill) {
        return ecoBill.getString("changetype");
    }

    // 对比BOM变更分录与当前行数据是否有差异
    public boolean isEcoBomEntryDiff(DynamicObject ecoBomEntry, int rowIndex) {
        // Reports a difference when any listed field of the row differs from the stored entry. It
        // also reports one when the row's ECO type would produce a different estimate status than
        // the current one.
        DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
        Date transtartdate = getDateValue("transtartdate", rowIndex);
        Date acttime = getDateValue("acttime", rowIndex);
        BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);
        String entryGroupno = getStringValue("entrygroupno", rowIndex);
        String entryRefno = getStringValue("entryrefno", rowIndex);
        boolean isRefKey = getBooleanValue("refkey", rowIndex);
        boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
        String estimateStatus = getStringValue("estimatestatus", rowIndex);

        Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
        Date acttimeOld = ecoBomEntry.getDate("acttime");
        BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
        // Null stored group and ref numbers become "", so they equal an empty row cell, which
        // getStringValue also reads as "".
        String entryGroupnoOld = ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
        String entryRefNoOld = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
        boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
        boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
        String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
        // tranQty is compared with compareTo, so 1.0 and 1.00 count as equal. Dates and booleans
        // go through the PlatformUtils helpers.
        return PlatformUtils.isDiffDate(transtartdate, transtartdateOld)
            || PlatformUtils.isDiffDate(acttime, acttimeOld) || tranQty.compareTo(tranQtyOld) != 0
            || !entryGroupno.equals(entryGroupnoOld) || !entryRefno.equals(entryRefNoOld)
            || PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)
            || PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld) || !estimateStatusNew.equals(estimateStatus);
    }

    /**
     * Same field comparison as isEcoBomEntryDiff, but without the two dates and the estimate
     * status.
     */
    public boolean isEcoBomEntryReSetKeyDiff(DynamicObject ecoBomEntry, int rowIndex) {
        BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);
        String entryGroupno = getStringValue("entrygroupno", rowIndex);
        String entryRefno = getStringValue("entryrefno", rowIndex);
        boolean isRefKey = getBooleanValue("refkey", rowIndex);
        boolean isGroupKey = getBooleanValue("groupkey", rowIndex);

        BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
        String entryGroupnoOld = ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
        String entryRefNoOld = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
        boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
        boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
        return tranQty.compareTo(tranQtyOld) != 0 || !entryGroupno.equals(entryGroupnoOld)
            || !entryRefno.equals(entryRefNoOld) || PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)
            || PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld);
    }

    /**
     * True when the ECO type or the pentry valid date of the row differs from the stored bill
     * entry.
     */
    public boolean isEcnPentryDiff(DynamicObject ecoBillPEntry, int rowIndex) {
        DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
        Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);
        boolean isEcoTypeDiff = PlatformUtils.isDiffDynamicObject(ecoBillPEntry.getDynamicObject("ecotype"), ecoType);
        boolean isPEntryInvalidDateDiff =
            PlatformUtils.isDiffDate(ecoBillPEntry.getDate("pentryvaliddate"), pentryValidDate);
        return isEcoTypeDiff || isPEntryInvalidDateDiff;
    }

    /**
     * A route entry differs when the actual time changed or the row's ECO type would change its
     * estimate status.
     */
    public boolean isEcoRouteEntryDiff(DynamicObject ecoRouteEntry, int rowIndex) {
        DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
        Date acttimeOld = ecoRouteEntry.getDate("acttime");
        String estimateStatus = this.getStringValue("estimatestatus", rowIndex);
        String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
        Date acttime = this.getDateValue("acttime", rowIndex);

        return PlatformUtils.isDiffDate(acttime, acttimeOld) || !estimateStatusNew.equals(estimateStatus);
    }

    /**
     * Same rule as the route check, but the stored time is read from "copacttime".
     */
    public boolean isEcoBomCopEntryDiff(DynamicObject ecoBomCopEntry, int rowIndex) {
        DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
        Date acttimeOld = ecoBomCopEntry.getDate("copacttime");
        String estimateStatus = this.getStringValue("estimatestatus", rowIndex);
        String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
        Date acttime = this.getDateValue("acttime", rowIndex);

        return PlatformUtils.isDiffDate(acttime, acttimeOld) || !estimateStatusNew.equals(estimateStatus);
    }

    /**
     * These mappers name the property to read on a plain or a cooperative BOM entry, so callers
     * can share code between the two kinds.
     */
    public String getEntryModeField(boolean isCopChange) {
        return isCopChange ? "copentrymode" : "entrymode";
    }

    public String getActtimeField(boolean isCopChange) {
        return isCopChange ? "copacttime" : "acttime";
    }

    public String getEstimateStatusField(boolean isCopChange) {
        return "estimatestatus";
    }

    public String getMaterialIdField(boolean isCopChange) {
        return isCopChange ? "copentrymaterialid" : "entrymaterial";
    }

    public String getUnitField(boolean isCopChange) {
        return isCopChange ? "copentryunit" : "entryunit";
    }

    /**
     * Acts only when the row's ref number differs from the stored one. It then adds whichever of
     * the two values are non-empty to the set kept under the entry's ecobomid, reusing an existing
     * set so several rows accumulate. Example: stored "R1", row "R2", header 7 gives {7: {R1,
     * R2}}.
     */
    public void initEcoBomRefNoMap(DynamicObject ecoBomEntry, int rowIndex, Map<Long, Set<String>> ecoBomRefNoMap) {
        String entryRefno = this.getStringValue("entryrefno", rowIndex);
        if (!entryRefno.equals(ecoBomEntry.getString("entryrefno"))) {
            Set<String> clearRefnoSet = ecoBomRefNoMap.get(ecoBomEntry.getLong("ecobomid"));
            if (clearRefnoSet == null) {
                clearRefnoSet = new HashSet<>(16);
            }
            if (!PlatformUtils.isNullString(entryRefno)) {
                clearRefnoSet.add(entryRefno);
            }
            if (!PlatformUtils.isNullString(ecoBomEntry.getString("entryrefno"))) {
                clearRefnoSet.add(ecoBomEntry.getString("entryrefno"));
            }
            ecoBomRefNoMap.put(ecoBomEntry.getLong("ecobomid"), clearRefnoSet);
        }
    }

    public ActTimeBean genActtimeBean(int rowIndex) {
        // The dates are cast directly from the cells, so they may be null.
        Date actTime = (Date) getValue("acttime", rowIndex);
        Date entryValidDate = (Date) getValue("entryvaliddate", rowIndex);
        Date entryInValidDate = (Date) getValue("entryinvaliddate", rowIndex);
        Long ecoBillId = this.getLongValue("ecoid", rowIndex);
        String ecoBillNumber = this.getStringValue("billno", rowIndex);
        String entrymode = this.getStringValue("entrymode", rowIndex);
        String billStatus = this.getStringValue("billstatus", rowIndex);
        Long mftBomEntryId = this.getLongValue("bomentryid", rowIndex);
        Long mftBomEntryAfterId = 0L;

        // The after entry id is read only for entry mode "B"; for every other mode it stays 0.
        if ("B".equals(entrymode)) {
            mftBomEntryAfterId = this.getLongValue("afterbomentryid", rowIndex);
        }
        Long materialId = this.getMaterialId(rowIndex);
        // Falls back to the feature type when the row has no material, so materialId holds
        // whichever of the two ids is present.
        if (materialId == null || materialId.equals(0L)) {
            materialId = this.getFeatureTypeId(rowIndex);
        }

        return new ActTimeBean(actTime, entryValidDate, entryInValidDate, mftBomEntryId,
            mftBomEntryAfterId, ecoBillId, ecoBillNumber, entrymode, billStatus, materialId);
    }

    /**
     * Takes the same inputs and fallbacks as genActtimeBean, but builds the cooperative bean type.
     */
    public ActTimeCopBean genActtimeBomCopBean(int rowIndex) {
        Date actTime = (Date) getValue("acttime", rowIndex);
        Date entryValidDate = (Date) getValue("entryvaliddate", rowIndex);
        Date entryInValidDate = (Date) getValue("entryinvaliddate", rowIndex);
        Long ecoBillId = this.getLongValue("ecoid", rowIndex);
        String ecoBillNumber = this.getStringValue("billno", rowIndex);
        String entrymode = this.getStringValue("entrymode", rowIndex);
        String billStatus = this.getStringValue("billstatus", rowIndex);
        Long mftBomEntryId = this.getLongValue("bomentryid", rowIndex);
        Long mftBomEntryAfterId = 0L;
        if ("B".equals(entrymode)) {
            mftBomEntryAfterId = this.getLongValue("afterbomentryid", rowIndex);
        }
        Long materialId = this.getMaterialId(rowIndex);
        if (materialId == null || materialId.equals(0L)) {
            materialId = this.getFeatureTypeId(rowIndex);
        }

        return new ActTimeCopBean(actTime, entryValidDate, entryInValidDate, mftBomEntryId,
            mftBomEntryAfterId, ecoBillId, ecoBillNumber, entrymode, billStatus, materialId);
    }

    /**
     * For route rows the "bomentryid" and "afterbomentryid" cells hold route entry ids. Operation
     * number and process sequence are carried in place of a material.
     */
    public ActTimeRouteBean genActtimeRouteBean(int rowIndex) {
        Date actTime = (Date) getValue("acttime", rowIndex);
        Date entryValidDate = (Date) getValue("entryvaliddate", rowIndex);
        Date entryInValidDate = (Date) getValue("entryinvaliddate", rowIndex);
        Long ecoBillId = this.getLongValue("ecoid", rowIndex);
        String ecoBillNumber = this.getStringValue("billno", rowIndex);
        String entrymode = this.getStringValue("entrymode", rowIndex);
        String billStatus = this.getStringValue("billstatus", rowIndex);
        Long routeEntryId = this.getLongValue("bomentryid", rowIndex);
        Long routeEntryAfterId = 0L;
        if ("B".equals(entrymode)) {
            routeEntryAfterId = this.getLongValue("afterbomentryid", rowIndex);
        }
        String operationNo = this.getStringValue("operationno", rowIndex);
        String processSeq = this.getStringValue("processseq", rowIndex);
        return new ActTimeRouteBean(actTime, entryValidDate, entryInValidDate,
            routeEntryId, routeEntryAfterId, ecoBillId, ecoBillNumber, entrymode, billStatus, operationNo, processSeq);
    }

    /**
     * 判断是否禁用「组」生成
     * @return true：禁用，false：不禁用。
     */
    public boolean isDisableGroupNo() {
        // The flag is cached in the page cache as the text "true" or "false", so PlatformUtils is
        // asked only once per page. An empty cache value triggers that lookup.
        String value = this.getPageCache().get("isDisableGroupNo");
        if (StringUtils.isEmpty(value)) {
            boolean isDisableGroupNo = PlatformUtils.isDisableGroupNo();
            value = isDisableGroupNo ? "true" : "false";
            this.getPageCache().put("isDisableGroupNo", value);
        }
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Keeps the bill number of the first selected row for each distinct bill id. The resulting
     * id-to-number map has the shape that batchRequire takes.
     */
    public Map<Long, String> getSelectDataMap(int[] selectRows) {
        Map<Long, String> dataMap = new HashMap<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            Long billId = this.getLongValue("ecoid", rowIndex);
            if (!dataMap.containsKey(billId)) {
                dataMap.put(billId, this.getStringValue("billno", rowIndex));
            }
        }

        return dataMap;
    }

    public Map<String, Object> genNewValueMap(DynamicObject keyDy, Long ecoBomEntryId, boolean isReComputeKey,
        DynamicObject oldEcoBomEntry) {
        // When keys are recomputed, the stored entry's flags are kept. Otherwise keyDy's flags are
        // used only if its entryid equals ecoBomEntryId; in any other case the method returns
        // null.
        if (isReComputeKey) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("groupkey", oldEcoBomEntry.getBoolean("groupkey"));
            map.put("refkey", oldEcoBomEntry.getBoolean("refkey"));
            return map;
        } else {
            if (keyDy != null) {
                Long entryId = keyDy.getLong("entryid");
                if (entryId.equals(ecoBomEntryId)) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("groupkey", keyDy.getBoolean("groupkey"));
                    map.put("refkey", keyDy.getBoolean("refkey"));
                    return map;
                }
            }
        }
        return null;
    }

    public void genUpdateGroupKeyEcoBomEntrys(Long ecoBomId, String entryGroupno, Long ecoBomEntryId,
        List<DynamicObject> updateUnGroupKeyList) {
        // Finds the other entries of the same ECO BOM header (fid) that share the group numbers
        // and currently have the group-key flag set to '1', excluding the entry itself.
        String querySql =
            "select fentryid from t_fmm_ecobomentry " + "where fid = ? and fentrygroupnos = ? " + "and fentryid  <> ? "
                + " and fgroupkey = '1' ";
        Set<Long> ecoBomentryIdSet = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(EcoBomPlatFormQueryPlugin.class.getName() + "_getUpdateGroupKeyEcoBomEntrys",
            scmDBRoute, querySql, new Object[] {ecoBomId, entryGroupno, ecoBomEntryId});) {
            while (ds.hasNext()) {
                ecoBomentryIdSet.add(ds.next().getLong("fentryid"));
            }
        }
        // Turns the found ids into loaded entries and appends them to the caller's list.
        this.queryResultToList(ecoBomentryIdSet, updateUnGroupKeyList);
    }

    public void genUpdateRefKeyEcoBomEntrys(String entryRefno, Long ecoBomEntryId,
        List<DynamicObject> updateUnRefKeyList) {
        // Unlike the group-key query, this lookup is not limited to one header. It finds entries
        // anywhere with the same ref numbers, the ref-key flag set and an estimate status other
        // than 'C', excluding this entry.
        String querySql = "select fentryid from t_fmm_ecobomentry " + "where fentryrefnos = ? and fentryid  <> ? "
            + " and festimatestatus <> 'C' " + " and frefkey = '1' ";
        Set<Long> ecoBomentryIdSet = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(EcoBomPlatFormQueryPlugin.class.getName() + "_getUpdateRefKeyEcoBomEntrys",
            scmDBRoute, querySql, new Object[] {entryRefno, ecoBomEntryId});) {
            while (ds.hasNext()) {
                ecoBomentryIdSet.add(ds.next().getLong("fentryid"));
            }
        }
        this.queryResultToList(ecoBomentryIdSet, updateUnRefKeyList);
    }

    /**
     * Does nothing for an empty id set. Otherwise it loads the entries through
     * PlatFormQueryDataHelper and appends each one through PlatformUtils.addList.
     */
    private void queryResultToList(Set<Long> ecoBomentryIdSet, List<DynamicObject> updateUnGroupKeyList) {
        if (!ecoBomentryIdSet.isEmpty()) {
            Map<Long, DynamicObject> maps = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
            if (maps != null && !maps.isEmpty()) {
                for (Map.Entry<Long, DynamicObject> entrys : maps.entrySet()) {
                    PlatformUtils.addList(updateUnGroupKeyList, entrys.getValue());
                }
            }
        }
    }
}
