/*
 * Takes and releases modify locks on component lists or operation plans for the rows of a change.
 * addAllLocks picks the entity to lock from the bill type and the order type, locks each distinct
 * entity and stock id once, and records each success in the caller's map. Failed ids are never
 * recorded, so that same map can be passed to clearAllLocks even when some locks failed, and only
 * the recorded locks are released.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.operate.MutexHelper;

/**
 * 生效单生成时对组件清单或工序计划加的修改锁。
 */
public class OrderMutexLockUtils {

    private static final String OP_KEY = "modify";

    /** 变更类型A（BOM）锁组件清单：订单类型P为生产组件清单，其他为委外组件清单；其他变更类型锁工序计划。 */
    private static String getEntity(String billType, String orderType) {
        // Example: bill type "B" gives sfc_manftech whatever the order type. Bill type "A" with
        // order type "P" gives pom_mftstock, and with any other order type om_mftstock.
        if (!"A".equals(billType)) {
            return "sfc_manftech";
        }
        return "P".equals(orderType) ? "pom_mftstock" : "om_mftstock";
    }

    /**
     * 按行的stockid加锁，成功的按实体记入successIdMaps；返回加锁失败的单号（stockno），逗号分隔，全部成功为空串。
     */
    public static String addAllLocks(List<Map<String, Object>> allData, Map<String, Set<Long>> successIdMaps,
        String billType) {
        StringBuilder failed = new StringBuilder();
        // Keys join the entity and the id, as in "pom_mftstock5", so a stock that appears on
        // several rows is locked and reported only once.
        Set<String> done = new HashSet<>(16);
        for (Map<String, Object> row : allData) {
            Long id = PlatformUtils.getLongValue(row, "stockid");
            String entity = getEntity(billType, PlatformUtils.getStringValue(row, "ordertype"));
            // Ids that are missing or 0 are skipped and are not reported as failures.
            if (PlatformUtils.isNullLong(id) || !done.add(entity + id)) {
                continue;
            }
            if (MutexHelper.require(entity, id, OP_KEY, true, new StringBuilder())) {
                successIdMaps.computeIfAbsent(entity, k -> new HashSet<>(16)).add(id);
            } else {
                // Example: failures on stocks S1 and S2 give "S1,S2".
                failed.append(failed.length() > 0 ? "," : "").append(PlatformUtils.getStringValue(row, "stockno"));
            }
        }
        return failed.toString();
    }

    /** 释放addAllLocks记下的锁。 */
    public static void clearAllLocks(Map<String, Set<Long>> lockMaps, String billType) {
        if (lockMaps == null) {
            return;
        }
        // The bill type is not used here; each recorded id is released under the entity it was
        // locked on.
        for (Map.Entry<String, Set<Long>> entry : lockMaps.entrySet()) {
            for (Long id : entry.getValue()) {
                MutexHelper.release(entry.getKey(), OP_KEY, String.valueOf(id));
            }
        }
    }
}
