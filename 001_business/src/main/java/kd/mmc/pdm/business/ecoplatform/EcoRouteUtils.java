/*
 * Finds the change bills that own route changes, and writes route change rows' implementation
 * times back to route process entries as valid or invalid dates. Loading and saving are delegated
 * to EcoUtils. Rows are loaded with updateRefDataActtime and passed to updateRouteEntryData.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工艺路线变更（pdm_ecoroute）的工具方法
 */
public class EcoRouteUtils {

    /** 工艺路线变更所属的工程变更单（变更单的变更对象分录 pentry.ecorouteid 指向它） */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoRouteIdSet) {
        return EcoUtils.getEcoChangeBillData("pentry.ecorouteid", ecoRouteIdSet);
    }

    /** 工艺路线变更分录没有关联实施号与成组号，实施时间只在本行：返回这些分录以返写工艺路线 */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoRouteEntryIdSet, String fromType) {
        return Arrays.asList(BusinessDataServiceHelper.load("pdm_ecoroute_entryf7",
            "entryid,entrymode,acttime,oldprocessentryid,newprocessentryid", new QFilter[] {new QFilter("entryid", "in", ecoRouteEntryIdSet)}));
    }

    /** 返写工艺路线（pdm_route）的工序分录：新增行（新工序）的生效日期、其余（原工序）的失效日期取实施时间 */
    public static void updateRouteEntryData(List<DynamicObject> routeEntries, String fromType) {
        Map<Long, Object[]> dates = new HashMap<>(16);
        for (DynamicObject e : routeEntries) {
            // For example, a mode A row with newprocessentryid 12 sets entry 12's valid date. A
            // mode E row with oldprocessentryid 7 sets entry 7's invalid date.
            boolean isAdd = "A".equals(e.getString("entrymode"));
            long processEntryId = e.getLong(isAdd ? "newprocessentryid" : "oldprocessentryid");
            // Rows missing the process entry or the time are skipped. A repeated process entry id
            // keeps the last row.
            if (processEntryId != 0L && e.getDate("acttime") != null) {
                dates.put(processEntryId, new Object[] {isAdd, e.getDate("acttime")});
            }
        }
        EcoUtils.saveEntryDates("pdm_route", "processentry", "entryvaliddate", "entryinvaliddate", dates);
    }
}
