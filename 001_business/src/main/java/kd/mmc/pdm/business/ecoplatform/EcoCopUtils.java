/*
 * Loads co-product change entries by id and writes their implementation times back to production
 * BOM co-product entries through EcoUtils.saveEntryDates. Rows are loaded with
 * updateRefDataActtime and the result is passed to updateMftBomData.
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
 * 组件清单变更的联副产品分录（pdm_ecobomcopentry_f7）的工具方法
 */
public class EcoCopUtils {

    /** 联副产品分录没有关联实施号与成组号，实施时间只在本行：返回这些分录以返写生产BOM */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> copEntryIdSet, String fromType) {
        return Arrays.asList(BusinessDataServiceHelper.load("pdm_ecobomcopentry_f7",
            "entryid,copentrymode,copacttime,oldcopentryid,newcopentryid", new QFilter[] {new QFilter("entryid", "in", copEntryIdSet)}));
    }

    /** 返写生产BOM的联副产品分录：新增行（新分录）的生效日期、其余（原分录）的失效日期取实施时间 */
    public static void updateMftBomData(List<DynamicObject> copEntries, String fromType) {
        Map<Long, Object[]> dates = new HashMap<>(16);
        for (DynamicObject e : copEntries) {
            // A mode A row points at the new BOM entry and sets its valid date. Every other mode
            // points at the old entry and sets its invalid date.
            boolean isAdd = "A".equals(e.getString("copentrymode"));
            long bomCopEntryId = e.getLong(isAdd ? "newcopentryid" : "oldcopentryid");
            // Rows with no linked BOM entry or no time are skipped. When two rows share a BOM
            // entry id, the later row replaces the earlier one.
            if (bomCopEntryId != 0L && e.getDate("copacttime") != null) {
                dates.put(bomCopEntryId, new Object[] {isAdd, e.getDate("copacttime")});
            }
        }
        EcoUtils.saveEntryDates("pdm_mftbom", "copentry", "copentryvaliddate", "copentryinvaliddate", dates);
    }
}
