// Stand-in for the host platform's permission service: every org in the store is permitted.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every org in bos_org is granted whatever user, application, entity or permission item is asked
 * about, where the platform checks the rights assigned to that user.
 */
public class PermissionServiceHelper {
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        return new HasPermOrgResult(true, getAllPermissionOrgs(userId, appId, entity, permItem));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
            String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }

    /** Permitted when the user may act in some org. */
    public static boolean hasNewPermission(long userId, String appId, String entity) {
        return checkPermission(userId, appId, entity, null);
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return !getAllPermissionOrgs(userId, appId, entity, permItem).isEmpty();
    }

    /** 1 when the org is permitted, 0 otherwise. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return getAllPermissionOrgs(userId, appId, entity, permItem).contains(orgId) ? 1 : 0;
    }

    public static int checkFunctionPermission(long userId, long orgId, String entity, String permItem) {
        return checkPermission(userId, orgId, null, entity, permItem);
    }

    public static void clearAllCache() {
    }
}
