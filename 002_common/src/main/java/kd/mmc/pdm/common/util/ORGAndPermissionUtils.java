/*
 * Picks the organizations a user may work in for an entity permission item, checked within an
 * organization view type.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织与权限：按组织职能与权限项取组织。
 */
public class ORGAndPermissionUtils {

    /** 当前组织具备该职能则取它，否则取有权限组织中的第一个，都没有为0。 */
    public static Long getOrgByUserOrg(Long userId, Long orgId, String entityNum, String appId, String permItemId,
        String orgViewType) {
        // The user's current organization is preferred whenever it has the requested function, and
        // then no permission lookup is made.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, orgViewType)) {
            return orgId;
        }
        List<Long> orgs = getAllOrgByPermission(userId, appId, entityNum, permItemId, orgViewType);
        // The first organization is the first in the order the permission service returned, and 0
        // means none was found.
        return orgs.isEmpty() ? 0L : orgs.get(0);
    }

    /** 用户对该实体权限项有权限的全部组织。 */
    public static List<Long> getAllOrgByPermission(Long userId, String appId, String entityNum, String permItemId,
        String orgViewType) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        List<Long> orgs = result == null ? null : result.getHasPermOrgs();
        // The result is a new list, so callers may change it without touching the service result.
        // A null result gives an empty list.
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }
}
