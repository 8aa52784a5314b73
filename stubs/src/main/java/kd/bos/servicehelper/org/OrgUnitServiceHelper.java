// Stand-in for the host platform's org service: every org in the store has every org function.
package kd.bos.servicehelper.org;

import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String orgViewType) {
        return orgId != null && QueryServiceHelper.exists("bos_org", orgId);
    }
}
