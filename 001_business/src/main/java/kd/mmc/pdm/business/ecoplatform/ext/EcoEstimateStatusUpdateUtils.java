/*
 * Creates one pdm_ecoestimateend record per given entry id, stamped with the current time and the
 * current user, and saves all of them in a single save call.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 评估状态的更新记录
 */
public class EcoEstimateStatusUpdateUtils {

    /** 记录评估完成的组件清单变更分录（每个分录一条：分录id、完成时间、操作人） */
    public static void addEsEndRecord(Set<Long> ecoBomEntryIdSet) {
        // The array is sized to the set, so each iteration fills exactly one slot; an empty set
        // leads to saving an empty array.
        DynamicObject[] records = new DynamicObject[ecoBomEntryIdSet.size()];
        int i = 0;
        for (Long entryId : ecoBomEntryIdSet) {
            records[i] = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimateend");
            records[i].set("ecobomentryid", entryId);
            records[i].set("enddate", new Date());
            // The post-increment on the last set moves to the next slot only after all three
            // fields of the current record are filled.
            records[i++].set("operator", RequestContext.get().getCurrUserId());
        }
        SaveServiceHelper.save(records);
    }
}
