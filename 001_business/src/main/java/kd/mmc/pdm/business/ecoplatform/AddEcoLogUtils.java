/*
 * Builds change log objects in memory, one per change entry per operation. Each log is keyed by
 * entry id in the caller's logMap and also appended to the caller's logList. Every field whose
 * text form changed adds a row to the log's entryentity. Callers share logMap and logList across
 * calls, so later calls add rows to the same log. Nothing here saves; persisting logList is left
 * to the caller.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工程变更平台的变更记录（pdm_ecochangelog）：每个变更分录一条记录，分录行记下字段的旧值与新值
 */
public class AddEcoLogUtils {

    /** 变更分录的变更记录，同一分录在本次操作中共用一条 */
    private static DynamicObject getLog(DynamicObject entry, DynamicObject ecoBill, DynamicObject ecoPEntry,
        Map<String, DynamicObject> logMap, List<DynamicObject> logList, String remark) {
        // Flattened entry objects carry entryid; other entries use their own primary key. Either
        // shape maps to the same log key.
        Object entryId = entry.containsProperty("entryid") ? entry.get("entryid") : entry.getPkValue();
        // The key is the id's string form. Only the first call for an entry sets ecoBill,
        // ecoPEntry, remark and createtime; later calls reuse that log.
        return logMap.computeIfAbsent(String.valueOf(entryId), k -> {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pdm_ecochangelog");
            // A missing bill or parent entry is stored as 0.
            log.set("bomecoid", ecoBill == null ? 0L : ecoBill.getPkValue());
            log.set("ecobomentryid", entryId);
            log.set("pentryid", ecoPEntry == null ? 0L : ecoPEntry.getPkValue());
            log.set("remark", remark);
            log.set("createtime", new Date());
            logList.add(log);
            return log;
        });
    }

    /**
     * Reference objects compare by primary key and null becomes an empty string. For example, an
     * old null and a new "" both give "" and write no row.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : String.valueOf(value);
    }

    private static void addRow(DynamicObject log, String field, Object oldValue, Object newValue) {
        if (text(oldValue).equals(text(newValue))) {
            return;
        }
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("field", field);
        row.set("oldvalue", text(oldValue));
        row.set("newvalue", text(newValue));
    }

    /** 比较变更前后的分录，记下变化的字段；变更类型变化与主键标志的新值（newValueMap）也记下 */
    public static void addEcoLog(DynamicObject oldEntry, DynamicObject newEntry, DynamicObject ecoBill,
        DynamicObject ecoPEntry, Map<String, DynamicObject> logMap, List<DynamicObject> logList, String remark,
        DynamicObject oldEcoType, DynamicObject ecoType, Map<String, Object> newValueMap) {
        // Nothing is logged unless both versions exist, so a brand-new entry with no old version
        // gets no log.
        if (oldEntry == null || newEntry == null) {
            return;
        }
        DynamicObject log = getLog(newEntry, ecoBill, ecoPEntry, logMap, logList, remark);
        for (IDataEntityProperty p : newEntry.getDataEntityType().getProperties()) {
            String name = p.getName();
            // id and entryid identify the entry and are left out of the field rows.
            if (!"id".equals(name) && !"entryid".equals(name)) {
                // newValueMap overrides the entry's own value whenever it contains the key, even
                // when the mapped value is null.
                Object newValue = newValueMap != null && newValueMap.containsKey(name) ? newValueMap.get(name) : newEntry.get(name);
                addRow(log, name, oldEntry.get(name), newValue);
            }
        }
        addRow(log, "ecotype", oldEcoType, ecoType);
        // When no field changed, the log is dropped from both logMap and logList so no empty log
        // is kept. A log that an earlier call already filled is never empty here, so it stays.
        if (log.getDynamicObjectCollection("entryentity").isEmpty()) {
            logMap.values().remove(log);
            logList.remove(log);
        }
    }

    /** 实施时间与评估状态（手工评估完成）的变更记录 */
    public static void addEcoLogByActtime(DynamicObject entry, DynamicObject ecoBill, DynamicObject ecoPEntry,
        Map<String, DynamicObject> logMap, List<DynamicObject> logList, String remark, Date oldActtime,
        String oldEstimateStatus) {
        DynamicObject log = getLog(entry, ecoBill, ecoPEntry, logMap, logList, remark);
        // These rows go into the same log as any other change to this entry in the same operation.
        addRow(log, "acttime", oldActtime, entry.getDate("acttime"));
        addRow(log, "estimatestatus", oldEstimateStatus, entry.getString("estimatestatus"));
    }

    /** 一个字段的变更记录：旧值 oldValue、新值 newValue */
    public static void addEcoLogByField(DynamicObject entry, Object oldValue, Object newValue, String field,
        String fieldName, DynamicObject ecoBill, DynamicObject ecoPEntry, Map<String, DynamicObject> logMap,
        List<DynamicObject> logList, String remark) {
        addRow(getLog(entry, ecoBill, ecoPEntry, logMap, logList, remark), field, oldValue, newValue);
    }
}
