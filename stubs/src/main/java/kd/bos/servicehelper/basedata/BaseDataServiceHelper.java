// Stand-in for the host platform's base data service: an org sees the records it created and those without a creating org.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataProFilter(entity, orgId, "id");
    }

    public static QFilter getBaseDataProFilter(String entity, Long orgId, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, "id,createorg", new QFilter[0])) {
            long org = o.getLong("createorg");
            if (org == 0L || orgId == null || org == orgId) {
                ids.add(o.getLong("id"));
            }
        }
        return new QFilter(field, "in", ids);
    }

    /** Every org in the store may create base data. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        return PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), appId, entity, null);
    }

    /** The org's own control strategy of the entity (a bd_ctrlstrategy row with that createorg), or null. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        for (DynamicObject o : ctrlRows(entity)) {
            if (o.getLong("createorg") != 0L && String.valueOf(o.getLong("createorg")).equals(orgId)) {
                return o.getString("ctrlstrategy");
            }
        }
        return null;
    }

    /** The entity's default control strategy (field defaultctrlstrategy) from the store's bd_ctrlstrategy, or null. */
    public static DynamicObject getDefaultCtrlStrtgy(String entity) {
        return ctrlRows(entity).stream().filter(o -> o.getLong("createorg") == 0L).findFirst().orElse(null);
    }

    private static List<DynamicObject> ctrlRows(String entity) {
        return QueryServiceHelper.query("bd_ctrlstrategy", "id,entity,createorg,ctrlstrategy,defaultctrlstrategy",
                new QFilter[] {new QFilter("entity", "=", entity)});
    }

    /** Nothing is cached, so there is nothing to clear. */
    public static void clearCache(DynamicObject obj) {
    }
}
