package kd.mmc.pdm.common.workcard;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Updates tool requirement cards (pdm_toolrequirecard) on their entry rows.
 */
public class ToolRequireCardUpdateStatus {

    /**
     * Sets the maintenance users of the given entry rows of the given cards to the given people,
     * replacing the users they had, and stamps the modifier and date on each row.
     */
    public static void updateMuluser(Set<Long> ids, Set<Object> entryIds, List<Long> personIds) {
        DynamicObject[] cards = BusinessDataServiceHelper.load("pdm_toolrequirecard",
                "id,billno,entryentity.muluser,entryentity.moduser,entryentity.moddate",
                new QFilter[] { new QFilter("id", "in", ids) });
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name",
                new QFilter[] { new QFilter("id", "in", personIds) });
        Long me = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject card : cards) {
            for (DynamicObject row : card.getDynamicObjectCollection("entryentity")) {
                if (!entryIds.contains(row.getPkValue())) {
                    continue;
                }
                DynamicObjectCollection mul = row.getDynamicObjectCollection("muluser");
                mul.clear();
                for (DynamicObject user : users) {
                    mul.addNew().set("fbasedataid", user);
                }
                row.set("moduser", me);
                row.set("moddate", new Date());
            }
        }
        SaveServiceHelper.save(cards);
    }
}
