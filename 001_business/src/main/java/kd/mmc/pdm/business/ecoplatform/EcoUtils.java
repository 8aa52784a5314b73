package kd.mmc.pdm.business.ecoplatform;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工程变更平台的工具方法：工程变更单（pdm_bom_eco）、组件清单变更（pdm_ecobom）及其分录
 */
public class EcoUtils {

    public static final String ECO_BILL = "pdm_bom_eco";

    private static final String ECO_BILL_FIELDS = "id,billno,billstatus,org,pentry.ecobomid,pentry.ecorouteid,"
        + "pentry.ecotype,pentry.pentrybom,pentry.pentryexecmode,pentry.pentryvaliddate";

    /** 组件清单变更所属的工程变更单（变更单的变更对象分录 pentry.ecobomid 指向它） */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIdSet) {
        return getEcoChangeBillData("pentry.ecobomid", ecoBomIdSet);
    }

    static DynamicObject[] getEcoChangeBillData(String field, Set<Long> idSet) {
        return BusinessDataServiceHelper.load(ECO_BILL, ECO_BILL_FIELDS, new QFilter[] {new QFilter(field, "in", idSet)});
    }

    /** 变更单中指向该组件清单变更的变更对象分录 */
    public static DynamicObject getEcoPEntry(DynamicObject ecoBill, Long ecoBomId) {
        if (ecoBill == null) {
            return null;
        }
        for (DynamicObject pentry : ecoBill.getDynamicObjectCollection("pentry")) {
            if (ecoBomId != null && ecoBomId.longValue() == pentry.getLong("ecobomid")) {
                return pentry;
            }
        }
        return null;
    }

    /** 变更单缓存（组件清单变更id -> 变更单），没有时读取并放入 */
    public static DynamicObject getEcoBillDynamicObject(Long ecoBomId, Map<Long, DynamicObject> ecoBillMap) {
        return ecoBillMap.computeIfAbsent(ecoBomId, id -> {
            DynamicObject[] bills = getEcoChangeBillData(Collections.singleton(id));
            return bills.length == 0 ? null : bills[0];
        });
    }

    /** 组织可用的默认变更类型（已启用、设为默认） */
    public static DynamicObject getDefaultEcoType(Long orgId) {
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_ecotype", orgId));
        return BusinessDataServiceHelper.loadSingle("pdm_ecotype", new QFilter[] {filter});
    }

    /** 工艺路线变更的默认变更类型：只能是状态类型为A的变更类型，默认的优先 */
    public static DynamicObject getDefaultEcoTypeByRt(Long orgId) {
        DynamicObject ecoType = getDefaultEcoType(orgId);
        if (ecoType != null && "A".equals(ecoType.getString("statustype"))) {
            return ecoType;
        }
        QFilter filter = new QFilter("statustype", "=", "A");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_ecotype", orgId));
        DynamicObject[] types = BusinessDataServiceHelper.load("pdm_ecotype", "id", new QFilter[] {filter}, "number");
        return types.length == 0 ? null : BusinessDataServiceHelper.loadSingle(types[0].getPkValue(), "pdm_ecotype");
    }

    /** 变更类型的主键行设置方式（groupkeytype、refkeytype）是否为手工编辑（A） */
    public static boolean isEditMode(DynamicObject ecoType, String field) {
        return ecoType != null && "A".equals(ecoType.getString(field));
    }

    /** 按变更类型确定评估状态：状态类型为A（不需评估）的直接评估完成（C），其余保持，空的为待评估（A） */
    public static String getEstimateStatusByEcoType(DynamicObject ecoType, String estimateStatus) {
        if (ecoType != null && "A".equals(ecoType.getString("statustype"))) {
            return "C";
        }
        return estimateStatus == null || estimateStatus.isEmpty() ? "A" : estimateStatus;
    }

    /** 最早实施时间：取分录已记录的最早实施时间与本次实施时间中较早的 */
    public static void setMinActtime(DynamicObject entry) {
        Date actTime = entry.getDate("acttime");
        Date minActTime = entry.getDate("minacttime");
        if (actTime != null && (minActTime == null || actTime.before(minActTime))) {
            entry.set("minacttime", actTime);
        }
    }

    public static void addToMap(Map<String, String> target, Map<String, String> source) {
        if (target != null && source != null) {
            target.putAll(source);
        }
    }

    /** 刷新组织下实体数据的基础数据缓存 */
    public static void refreshBaseDataCache(String entity, Long orgId) {
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id",
            new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(entity, orgId)})) {
            BaseDataServiceHelper.clearCache(obj);
        }
    }

    /** 生产BOM分录id -> 分录数据（所属BOM、物料、生效与失效日期） */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", "id,number,entry.id entryid,"
            + "entry.entrymaterial entrymaterial,entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate",
            new QFilter[] {new QFilter("entry.id", "in", mftBomEntryIdSet)})) {
            map.put(row.getLong("entryid"), row);
        }
        return map;
    }
}
