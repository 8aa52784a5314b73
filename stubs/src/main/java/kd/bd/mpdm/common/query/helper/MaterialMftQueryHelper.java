// Stand-in for the BOM application's material production info lookup (bd_materialmftinfo) from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftQueryHelper {
    private static final String MFT = "bd_materialmftinfo";

    public static DynamicObject getDataCacheByID(Object mftId) {
        return mftId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id(mftId), MFT);
    }

    /** The production info of a material (object or id) in an org (object or id). */
    public static DynamicObject getDataCacheByMaterial(Object material, Object org) {
        return material == null || org == null ? null : getDataCacheByMaterialID(id(material), id(org), null);
    }

    /** The production info of a material in an org. */
    public static DynamicObject getDataCacheByMaterialID(Long materialId, Long orgId, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache(MFT,
                new QFilter[] {new QFilter("masterid", "=", materialId), new QFilter("createorg", "=", orgId)});
    }

    private static Long id(Object o) {
        return o instanceof DynamicObject ? ((DynamicObject) o).getLong("id") : Long.valueOf(o.toString());
    }
}
