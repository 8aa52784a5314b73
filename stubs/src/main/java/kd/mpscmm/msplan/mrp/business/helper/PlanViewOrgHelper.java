// Stand-in for the planning application's plan view: every org in the store belongs to it.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanViewOrgHelper {
    public static Set<Long> getOrgIdsByPlanView() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
