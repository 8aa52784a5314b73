// Stand-in for the planning application's plan view: every org in the store belongs to it.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PlanViewOrgHelper {
    public static Set<Long> getOrgIdsByPlanView() {
        long userId = RequestContext.get().getCurrUserId();
        return new LinkedHashSet<>(PermissionServiceHelper.getAllPermissionOrgs(userId, null, null, null));
    }
}
