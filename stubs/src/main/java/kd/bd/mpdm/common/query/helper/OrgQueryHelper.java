// Stand-in for the BOM application's org lookup: the org record from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {
    public static DynamicObject getDataCacheByID(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }
}
