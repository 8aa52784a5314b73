/*
 * Query and update helpers for change bills and the flattened component change entries. Entries
 * that share a reference number, or share a group number inside one component change, form sets
 * with one key row each. updateEcoBomKeyByEcoBomId chooses the key rows, and updateRefDataActtime
 * copies a key row's time to the rest of its set. The continuity-point methods copy times between
 * entries on the same BOM entry. updateMftBomData, through saveEntryDates, writes the final times
 * back as valid or invalid dates. Most reads go through loadEntries.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更平台的工具方法：工程变更单（pdm_bom_eco）、组件清单变更（pdm_ecobom）及其分录
 */
public class EcoUtils {

    public static final String ECO_BILL = "pdm_bom_eco";

    /**
     * Both this class and EcoRouteUtils load change bills with these fields. The parent entries
     * hold the links to component and route changes.
     */
    private static final String ECO_BILL_FIELDS = "id,billno,billstatus,org,pentry.ecobomid,pentry.ecorouteid,"
        + "pentry.ecotype,pentry.pentrybom,pentry.pentryexecmode,pentry.pentryvaliddate";

    /** 组件清单变更所属的工程变更单（变更单的变更对象分录 pentry.ecobomid 指向它） */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIdSet) {
        return getEcoChangeBillData("pentry.ecobomid", ecoBomIdSet);
    }

    /**
     * The field argument chooses which parent-entry link must be in idSet.
     */
    static DynamicObject[] getEcoChangeBillData(String field, Set<Long> idSet) {
        return BusinessDataServiceHelper.load(ECO_BILL, ECO_BILL_FIELDS, new QFilter[] {new QFilter(field, "in", idSet)});
    }

    /** 变更单中指向该组件清单变更的变更对象分录 */
    public static DynamicObject getEcoPEntry(DynamicObject ecoBill, Long ecoBomId) {
        if (ecoBill == null) {
            return null;
        }
        for (DynamicObject pentry : ecoBill.getDynamicObjectCollection("pentry")) {
            // A null ecoBomId matches no entry, so the method returns null.
            if (ecoBomId != null && ecoBomId.longValue() == pentry.getLong("ecobomid")) {
                return pentry;
            }
        }
        return null;
    }

    /** 变更单缓存（组件清单变更id -> 变更单），没有时读取并放入 */
    public static DynamicObject getEcoBillDynamicObject(Long ecoBomId, Map<Long, DynamicObject> ecoBillMap) {
        // If several bills match, the first one loaded is used. computeIfAbsent stores nothing
        // when the loader returns null, so a missing bill is queried again on every call.
        return ecoBillMap.computeIfAbsent(ecoBomId, id -> {
            DynamicObject[] bills = getEcoChangeBillData(Collections.singleton(id));
            return bills.length == 0 ? null : bills[0];
        });
    }

    /** 组织可用的默认变更类型（已启用、设为默认） */
    public static DynamicObject getDefaultEcoType(Long orgId) {
        // The default flag, the enabled flag and the organization's base data filter are all
        // required.
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_ecotype", orgId));
        return BusinessDataServiceHelper.loadSingle("pdm_ecotype", new QFilter[] {filter});
    }

    /** 工艺路线变更的默认变更类型：只能是状态类型为A的变更类型，默认的优先 */
    public static DynamicObject getDefaultEcoTypeByRt(Long orgId) {
        DynamicObject ecoType = getDefaultEcoType(orgId);
        // The organization default is used only when its status type is A.
        if (ecoType != null && "A".equals(ecoType.getString("statustype"))) {
            return ecoType;
        }
        QFilter filter = new QFilter("statustype", "=", "A");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_ecotype", orgId));
        // Only ids are loaded, ordered by number. The first one is reloaded with all fields, and
        // the result is null when the organization has no A-type change type.
        DynamicObject[] types = BusinessDataServiceHelper.load("pdm_ecotype", "id", new QFilter[] {filter}, "number");
        return types.length == 0 ? null : BusinessDataServiceHelper.loadSingle(types[0].getPkValue(), "pdm_ecotype");
    }

    /** 变更类型的主键行设置方式（groupkeytype、refkeytype）是否为手工编辑（A） */
    public static boolean isEditMode(DynamicObject ecoType, String field) {
        // A null type returns false.
        return ecoType != null && "A".equals(ecoType.getString(field));
    }

    /** 按变更类型确定评估状态：状态类型为A（不需评估）的直接评估完成（C），其余保持，空的为待评估（A） */
    public static String getEstimateStatusByEcoType(DynamicObject ecoType, String estimateStatus) {
        // For example, a type with status A gives C whatever the current status. Otherwise a null
        // or empty status gives A, and B stays B.
        if (ecoType != null && "A".equals(ecoType.getString("statustype"))) {
            return "C";
        }
        return estimateStatus == null || estimateStatus.isEmpty() ? "A" : estimateStatus;
    }

    /** 最早实施时间：取分录已记录的最早实施时间与本次实施时间中较早的 */
    public static void setMinActtime(DynamicObject entry) {
        Date actTime = entry.getDate("acttime");
        Date minActTime = entry.getDate("minacttime");
        // minacttime only ever moves earlier. A null or later acttime leaves it unchanged.
        if (actTime != null && (minActTime == null || actTime.before(minActTime))) {
            entry.set("minacttime", actTime);
        }
    }

    public static void addToMap(Map<String, String> target, Map<String, String> source) {
        // If either map is null, nothing happens. On equal keys, source values overwrite target
        // values.
        if (target != null && source != null) {
            target.putAll(source);
        }
    }

    /** 刷新组织下实体数据的基础数据缓存 */
    public static void refreshBaseDataCache(String entity, Long orgId) {
        // Only the ids of records visible to the organization are loaded, and the cache is cleared
        // one record at a time.
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id",
            new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(entity, orgId)})) {
            BaseDataServiceHelper.clearCache(obj);
        }
    }

    /** 生产BOM分录id -> 分录数据（所属BOM、物料、生效与失效日期） */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        // Each row joins header and entry fields. The map key is the entry id, while id and number
        // belong to the owning BOM.
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", "id,number,entry.id entryid,"
            + "entry.entrymaterial entrymaterial,entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate",
            new QFilter[] {new QFilter("entry.id", "in", mftBomEntryIdSet)})) {
            map.put(row.getLong("entryid"), row);
        }
        return map;
    }

    /** 实体 entity 中 keyField 在 ids 内的行：keyField -> valueField */
    public static Map<Long, Long> getLongMap(String entity, String keyField, String valueField, Set<Long> ids) {
        Map<Long, Long> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, keyField + "," + valueField,
            new QFilter[] {new QFilter(keyField, "in", ids)})) {
            // When a key appears on several rows, the last row's value is kept.
            map.put(row.getLong(keyField), row.getLong(valueField));
        }
        return map;
    }

    /** 组件清单变更分录（平铺的分录实体，entryid 为分录id） */
    public static final String ECOBOM_ENTRY = "pdm_ecobom_entryf7";

    /**
     * Entries from loadEntries carry only these fields, so every field this class reads or updates
     * on them is listed here.
     */
    private static final String ENTRY_FIELDS = "entryid,ecobomid,entrymode,acttime,minacttime,entryvaliddate,"
        + "entryinvaliddate,bomentry,entrygroupno,entryrefno,estimatestatus,groupkey,refkey,continuouspoint";

    static DynamicObject[] loadEntries(QFilter filter) {
        // Results are sorted by entryid, so wherever this class takes element 0, it gets the
        // lowest matching entry id.
        return BusinessDataServiceHelper.load(ECOBOM_ENTRY, ENTRY_FIELDS, new QFilter[] {filter}, "entryid");
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only numbers count as empty.
        return s == null || s.trim().isEmpty();
    }

    private static Long getEcoBomIdByPEntry(Long pentryId) {
        DynamicObject row = QueryServiceHelper.queryOne(ECO_BILL, "pentry.ecobomid ecobomid",
            new QFilter[] {new QFilter("pentry.id", "=", pentryId)});
        // If no parent entry matches, the result is 0, which matches no component change.
        return row == null ? 0L : row.getLong("ecobomid");
    }

    /**
     * This matches flagged key rows with the given value and excludes excludeIds. A null or empty
     * excludeIds adds no exclusion.
     */
    private static QFilter keyFilter(String keyField, String valueField, Object value, Set<Long> excludeIds) {
        QFilter f = new QFilter(valueField, "=", value);
        f.and(new QFilter(keyField, "=", Boolean.TRUE));
        if (excludeIds != null && !excludeIds.isEmpty()) {
            f.and(new QFilter("entryid", "not in", excludeIds));
        }
        return f;
    }

    /**
     * Group numbers are compared only inside the component change of the given parent entry.
     */
    private static QFilter groupKeyFilter(Long pentryId, String groupNo, Set<Long> excludeIds) {
        return keyFilter("groupkey", "entrygroupno", groupNo, excludeIds)
            .and(new QFilter("ecobomid", "=", getEcoBomIdByPEntry(pentryId)));
    }

    /** 变更单父分录下的成组号在给定分录之外是否已有成组主键行 */
    public static boolean checkHasGroupKey(Long pentryId, String groupNo, Set<Long> excludeIds) {
        return loadEntries(groupKeyFilter(pentryId, groupNo, excludeIds)).length > 0;
    }

    /** 已保存的成组主键行的实施时间 */
    public static Date getGroupNoEcoBomKeyActtime(Long pentryId, String groupNo) {
        DynamicObject[] rows = loadEntries(groupKeyFilter(pentryId, groupNo, null));
        // The lowest entry id wins. The result is null when there is no key row or the key row has
        // no time.
        return rows.length == 0 ? null : rows[0].getDate("acttime");
    }

    /** 关联实施号在给定分录之外是否已有关联主键行 */
    public static boolean checkHasRefKey(String refNo, Set<Long> excludeIds) {
        // Reference numbers span all component changes, so unlike the group case no
        // component-change filter is added.
        return loadEntries(keyFilter("refkey", "entryrefno", refNo, excludeIds)).length > 0;
    }

    /** 关联主键行：分录id -> 关联实施号 */
    public static Map<Long, String> getRefKeyEntryIdSet(Set<String> refNoSet) {
        Map<Long, String> map = new HashMap<>(16);
        // Rows without the refkey flag are ignored.
        for (DynamicObject row : loadEntries(new QFilter("entryrefno", "in", refNoSet).and(new QFilter("refkey", "=", Boolean.TRUE)))) {
            map.put(row.getLong("entryid"), row.getString("entryrefno"));
        }
        return map;
    }

    /** 关联实施号 -> 关联主键行的实施时间 */
    public static Map<String, Date> getRefEcoBomKeyActtime(Set<String> refNoSet) {
        Map<String, Date> map = new HashMap<>(16);
        for (DynamicObject row : loadEntries(new QFilter("entryrefno", "in", refNoSet).and(new QFilter("refkey", "=", Boolean.TRUE)))) {
            // If one number has several key rows, the time from the last one loaded (the highest
            // entry id) is kept.
            map.put(row.getString("entryrefno"), row.getDate("acttime"));
        }
        return map;
    }

    /** 关联实施号已有评估完成（C）的数据，含评估中（B）时也算：返回这些实施号 */
    public static Set<String> checkRefnoIsEnd(Set<String> refNoSet, boolean withEstimating) {
        // For example, withEstimating false finds only numbers that have a row in C.
        // withEstimating true also counts rows in B.
        Set<String> status = withEstimating ? new HashSet<>(Arrays.asList("B", "C")) : Collections.singleton("C");
        Set<String> set = new HashSet<>(16);
        for (DynamicObject row : loadEntries(new QFilter("entryrefno", "in", refNoSet).and(new QFilter("estimatestatus", "in", status)))) {
            set.add(row.getString("entryrefno"));
        }
        return set;
    }

    /** 关联实施号 -> (组件清单变更id -> 其变更单上的变更类型id) */
    public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refNoSet, Set<Long> ecoBomIdSet) {
        Map<String, Map<Long, Long>> map = new HashMap<>(16);
        Map<Long, Long> typeMap = new HashMap<>(16);
        // Type lookups are cached per component change, so each change bill is queried once. A
        // change with no bill maps to 0.
        for (DynamicObject row : loadEntries(new QFilter("entryrefno", "in", refNoSet))) {
            Long ecoBomId = row.getLong("ecobomid");
            Long typeId = typeMap.computeIfAbsent(ecoBomId, id -> {
                DynamicObject p = QueryServiceHelper.queryOne(ECO_BILL, "pentry.ecotype ecotype",
                    new QFilter[] {new QFilter("pentry.ecobomid", "=", id)});
                return p == null ? 0L : p.getLong("ecotype");
            });
            // Each component change appears once under each reference number.
            map.computeIfAbsent(row.getString("entryrefno"), k -> new HashMap<>(4)).put(ecoBomId, typeId);
        }
        return map;
    }

    /** 变更单父分录下未选中的成组号数据：变更方式（A新增、E失效）-> 父分录id+成组号 -> 实施时间 */
    public static Map<String, Map<String, String>> getOtherGroupNos(Set<Long> pentryIdSet, Set<Long> selectIdSet,
        Set<Long> noGroupNoIdSet) {
        Map<String, Map<String, String>> map = new HashMap<>(4);
        map.put("A", new HashMap<>(16));
        map.put("E", new HashMap<>(16));
        // Times come back as text in this pattern, or an empty string when there is no time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject p : QueryServiceHelper.query(ECO_BILL, "pentry.id pentryid,pentry.ecobomid ecobomid",
            new QFilter[] {new QFilter("pentry.id", "in", pentryIdSet)})) {
            for (DynamicObject row : loadEntries(new QFilter("ecobomid", "=", p.getLong("ecobomid")))) {
                // Only modes A and E have a bucket. Rows in other modes, rows without a group
                // number, selected rows and rows in noGroupNoIdSet are all skipped.
                Map<String, String> groups = map.get(row.getString("entrymode"));
                Long entryId = row.getLong("entryid");
                if (groups == null || isEmpty(row.getString("entrygroupno")) || selectIdSet.contains(entryId)
                    || noGroupNoIdSet.contains(entryId)) {
                    continue;
                }
                Date actTime = row.getDate("acttime");
                // The key joins the parent entry id and the group number through
                // PlatformUtils.getUnionString. When several rows share a group number, the last
                // row loaded sets the time.
                groups.put(PlatformUtils.getUnionString(p.getLong("pentryid"), row.getString("entrygroupno")),
                    actTime == null ? "" : sdf.format(actTime));
            }
        }
        return map;
    }

    /** 同一生产BOM分录上、其他变更单中同一关联实施号的连续断点变更：生产BOM分录id -> 那张变更单的单号 */
    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> mftBomEntryIdSet, Long ecoId) {
        Map<Long, String> map = new HashMap<>(4);
        // A blank reference number returns an empty map without running a query.
        if (isEmpty(refNo)) {
            return map;
        }
        for (DynamicObject row : loadEntries(new QFilter("bomentry", "in", mftBomEntryIdSet).and(new QFilter("entryrefno", "=", refNo)))) {
            if (isEmpty(row.getString("continuouspoint"))) {
                continue;
            }
            DynamicObject bill = QueryServiceHelper.queryOne(ECO_BILL, "id,billno",
                new QFilter[] {new QFilter("pentry.ecobomid", "=", row.getLong("ecobomid"))});
            // Rows belonging to this change bill are skipped by comparing bill ids. ecoId must be
            // non-null because it is unboxed here.
            if (bill != null && bill.getLong("id") != ecoId.longValue()) {
                // If several other bills touch one BOM entry, the last bill number is kept.
                map.put(row.getLong("bomentry"), bill.getString("billno"));
            }
        }
        return map;
    }

    /** 连续断点：分录id -> 同一生产BOM分录上其他标了连续点的分录id */
    public static Map<Long, Set<Long>> getContinuityEcnIdMap(Set<Long> ecoEntryIdSet) {
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject row : loadEntries(new QFilter("entryid", "in", ecoEntryIdSet))) {
            Set<Long> set = new HashSet<>(4);
            // An entry without a BOM entry or without a continuity point maps to an empty set.
            for (DynamicObject other : getPointPartners(row)) {
                set.add(other.getLong("entryid"));
            }
            map.put(row.getLong("entryid"), set);
        }
        return map;
    }

    private static DynamicObject[] getPointPartners(DynamicObject row) {
        // A partner shares the BOM entry, has a non-empty continuity point and is not the row
        // itself.
        if (row.getLong("bomentry") == 0L || isEmpty(row.getString("continuouspoint"))) {
            return new DynamicObject[0];
        }
        return loadEntries(new QFilter("bomentry", "=", row.getLong("bomentry"))
            .and(new QFilter("continuouspoint", "!=", "")).and(new QFilter("entryid", "!=", row.getLong("entryid"))));
    }

    /** 分录及与之同关联实施号、同变更单同成组号的全部分录id */
    public static Set<Long> getAllEcoBomEntryIdSet(Set<Long> ecoBomEntryIdSet) {
        // The result always contains the input ids. It expands only one level, so partners of
        // partners are not added.
        Set<Long> all = new HashSet<>(ecoBomEntryIdSet);
        for (DynamicObject row : loadEntries(new QFilter("entryid", "in", ecoBomEntryIdSet))) {
            for (DynamicObject other : getSameKeyEntries(row)) {
                all.add(other.getLong("entryid"));
            }
        }
        return all;
    }

    /**
     * Reference partners come from every component change, while group partners come only from the
     * row's own change. The row itself is included, and an entry matching both numbers appears
     * twice.
     */
    private static List<DynamicObject> getSameKeyEntries(DynamicObject row) {
        List<DynamicObject> list = new ArrayList<>(8);
        if (!isEmpty(row.getString("entryrefno"))) {
            Collections.addAll(list, loadEntries(new QFilter("entryrefno", "=", row.getString("entryrefno"))));
        }
        if (!isEmpty(row.getString("entrygroupno"))) {
            Collections.addAll(list, loadEntries(new QFilter("entrygroupno", "=", row.getString("entrygroupno"))
                .and(new QFilter("ecobomid", "=", row.getLong("ecobomid")))));
        }
        return list;
    }

    public static DynamicObject[] getAllEcoBomEntryDynamicObject(Set<Long> ecoBomEntryIdSet) {
        return loadEntries(new QFilter("entryid", "in", ecoBomEntryIdSet));
    }

    /** 分录id -> 决定其实施时间的主键行（有关联实施号取关联主键行，否则取成组主键行）；cache 记主键行id -> 所辖分录id */
    public static Map<Long, DynamicObject> getKeyEcoBomEntry(Set<Long> ecoBomEntryIdSet, Map<Long, Set<Long>> cache) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        Map<Long, DynamicObject> keys = new HashMap<>(16);
        for (DynamicObject row : loadEntries(new QFilter("entryid", "in", ecoBomEntryIdSet))) {
            // A reference number takes precedence, so a row with both numbers resolves only
            // through its reference key. A row with neither number gets no entry in either map.
            DynamicObject[] keyRows = !isEmpty(row.getString("entryrefno"))
                ? loadEntries(keyFilter("refkey", "entryrefno", row.getString("entryrefno"), null))
                : isEmpty(row.getString("entrygroupno")) ? new DynamicObject[0]
                : loadEntries(keyFilter("groupkey", "entrygroupno", row.getString("entrygroupno"), null)
                    .and(new QFilter("ecobomid", "=", row.getLong("ecobomid"))));
            if (keyRows.length > 0) {
                // The keys map ensures that all rows sharing a key row map to the same
                // DynamicObject instance.
                DynamicObject key = keys.computeIfAbsent(keyRows[0].getLong("entryid"), id -> keyRows[0]);
                map.put(row.getLong("entryid"), key);
                // cache must be non-null. A key row lists itself when its own id is among the
                // requested ids.
                cache.computeIfAbsent(key.getLong("entryid"), id -> new HashSet<>(8)).add(row.getLong("entryid"));
            }
        }
        return map;
    }

    /** 重算组件清单变更的主键行：每个成组号、每个关联实施号恰有一行主键（已有的保留，没有的取实施时间最早的行） */
    public static void updateEcoBomKeyByEcoBomId(Set<Long> ecoBomIdSet, Map<Long, Set<String>> ecoBomRefNoMap, String fromType) {
        // Rows whose flag changed are keyed by entry id here. Later reads reuse these instances
        // through getOrDefault, so a later pass sees an earlier pass's flags, and all changed rows
        // are saved in one update at the end.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>(16);
        for (Long ecoBomId : ecoBomIdSet) {
            Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(8);
            Set<String> refNos = new HashSet<>(8);
            // Reference numbers supplied by the caller are processed even when no entry of this
            // change still carries them.
            if (ecoBomRefNoMap != null && ecoBomRefNoMap.get(ecoBomId) != null) {
                refNos.addAll(ecoBomRefNoMap.get(ecoBomId));
            }
            for (DynamicObject row : loadEntries(new QFilter("ecobomid", "=", ecoBomId))) {
                if (!isEmpty(row.getString("entrygroupno"))) {
                    groups.computeIfAbsent(row.getString("entrygroupno"), k -> new ArrayList<>(4))
                        .add(changed.getOrDefault(row.getLong("entryid"), row));
                }
                if (!isEmpty(row.getString("entryrefno"))) {
                    refNos.add(row.getString("entryrefno"));
                }
            }
            for (List<DynamicObject> rows : groups.values()) {
                setOneKey(rows, "groupkey", changed);
            }
            for (String refNo : refNos) {
                List<DynamicObject> refRows = new ArrayList<>(8);
                // Reference sets are loaded across all component changes, so this pass can reflag
                // rows of other changes.
                for (DynamicObject row : loadEntries(new QFilter("entryrefno", "=", refNo))) {
                    refRows.add(changed.getOrDefault(row.getLong("entryid"), row));
                }
                setOneKey(refRows, "refkey", changed);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.values().toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * Keeps the first row that is already flagged. If none is, it picks the earliest time; any row
     * with a time beats rows without one, and ties or all-null keep the first row. For example,
     * times null, 5 and 3 pick the row with 3.
     */
    private static void setOneKey(List<DynamicObject> rows, String keyField, Map<Long, DynamicObject> changed) {
        DynamicObject key = null;
        for (DynamicObject row : rows) {
            if (row.getBoolean(keyField) && key == null) {
                key = row;
            }
        }
        if (key == null) {
            for (DynamicObject row : rows) {
                Date t = row.getDate("acttime");
                if (key == null || t != null && (key.getDate("acttime") == null || t.before(key.getDate("acttime")))) {
                    key = row;
                }
            }
        }
        for (DynamicObject row : rows) {
            // The comparison is by identity. Extra flagged rows are cleared and recorded in
            // changed.
            boolean isKey = row == key;
            if (row.getBoolean(keyField) != isKey) {
                row.set(keyField, isKey);
                changed.put(row.getLong("entryid"), row);
            }
        }
    }

    /** 主键行的实施时间带到同关联实施号、同成组号的其他分录，保存并返回这些分录 */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomEntryIdSet, String fromType) {
        Map<Long, DynamicObject> changed = new LinkedHashMap<>(16);
        // Only requested rows that are key rows and have a time act as sources.
        for (DynamicObject key : loadEntries(new QFilter("entryid", "in", ecoBomEntryIdSet))) {
            Date actTime = key.getDate("acttime");
            if (actTime == null || !key.getBoolean("refkey") && !key.getBoolean("groupkey")) {
                continue;
            }
            for (DynamicObject row : getSameKeyEntries(key)) {
                Long id = row.getLong("entryid");
                // Requested rows are never overwritten, and each target changes at most once,
                // taking the first key row met. Rows that already hold the time are left alone.
                if (!ecoBomEntryIdSet.contains(id) && !changed.containsKey(id) && !actTime.equals(row.getDate("acttime"))) {
                    row.set("acttime", actTime);
                    // minacttime follows the copied time, so it never stays later than acttime.
                    setMinActtime(row);
                    changed.put(id, row);
                }
            }
        }
        // Only the rows changed here are returned and saved. The requested key rows themselves are
        // not included.
        List<DynamicObject> list = new ArrayList<>(changed.values());
        if (!list.isEmpty()) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]), OperateOption.create());
        }
        return list;
    }

    /** 连续断点：评估完成的分录把实施时间带到同一生产BOM分录上的连续断点分录，保存并返回它们 */
    public static List<DynamicObject> updateContinuityPointEcnData(List<DynamicObject> entries, String fromType, Set<Long> ecoBomEntryIdSet) {
        List<DynamicObject> list = new ArrayList<>(8);
        for (DynamicObject entry : entries) {
            for (DynamicObject other : getPointPartners(entry)) {
                // An entry without a time changes nothing. Unlike updateRefDataActtime, this
                // method does not touch minacttime.
                if (entry.getDate("acttime") != null && !entry.getDate("acttime").equals(other.getDate("acttime"))) {
                    other.set("acttime", entry.getDate("acttime"));
                    list.add(other);
                }
            }
        }
        if (!list.isEmpty()) {
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]), OperateOption.create());
        }
        return list;
    }

    /** 连续断点分录的关联数据同步实施时间，并加入待返写的分录 */
    public static void updateRefDataByPoint(List<DynamicObject> pointList, Set<Long> ecoBomEntryIdSet, List<DynamicObject> updateList) {
        Set<Long> ids = new HashSet<>(8);
        // Point entries are added to updateList first. The rows that updateRefDataActtime changes
        // through their shared numbers are appended after them.
        for (DynamicObject point : pointList) {
            ids.add(point.getLong("entryid"));
            updateList.add(point);
        }
        // Only point entries that are key rows with a time act as sources here, and
        // updateRefDataActtime saves what it changes.
        updateList.addAll(updateRefDataActtime(ids, "point"));
    }

    /** 按变更分录返写生产BOM分录：新增的生效日期、失效与变更前的失效日期取实施时间 */
    public static void updateMftBomData(List<DynamicObject> entries, String fromType) {
        Map<Long, Object[]> dates = new HashMap<>(16);
        for (DynamicObject e : entries) {
            // Entries with no BOM entry or no time are skipped. Mode A writes the valid date and
            // every other mode writes the invalid date.
            if (e.getLong("bomentry") != 0L && e.getDate("acttime") != null) {
                dates.put(e.getLong("bomentry"), new Object[] {"A".equals(e.getString("entrymode")), e.getDate("acttime")});
            }
        }
        saveEntryDates("pdm_mftbom", "entry", "entryvaliddate", "entryinvaliddate", dates);
    }

    /** 实体 entity 的分录 entry 中 dates 所列的行（分录id -> {是否新增, 日期}）：新增的写 validField，其余写 invalidField，保存 */
    static void saveEntryDates(String entity, String entry, String validField, String invalidField, Map<Long, Object[]> dates) {
        // Empty input runs no query and saves nothing.
        if (dates.isEmpty()) {
            return;
        }
        // Only ids and the two date fields are loaded, and the loaded objects are saved as a
        // whole.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id," + entry + "." + validField + "," + entry + "." + invalidField,
            new QFilter[] {new QFilter(entry + ".id", "in", dates.keySet())});
        for (DynamicObject obj : objs) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                // Rows not listed in dates are left unchanged.
                Object[] d = dates.get(row.getLong("id"));
                if (d != null) {
                    // d[0] is the Boolean add flag and d[1] is the date to write.
                    row.set((Boolean) d[0] ? validField : invalidField, d[1]);
                }
            }
        }
        SaveServiceHelper.save(objs);
    }
}
