/*
 * Reports whether a material uses auxiliary properties by querying its flag in the material
 * master.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料工具。
 */
public class MaterialUtil {

    /** 物料是否启用辅助属性（bd_material.isuseauxpty）。 */
    public static boolean isUseAuxpty(DynamicObject material) {
        if (material == null || material.getPkValue() == null) {
            return false;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_material", "isuseauxpty",
            new QFilter[] {new QFilter("id", "=", material.getPkValue())});
        // A material that is not found reads as false, the same as a cleared flag.
        return row != null && row.getBoolean("isuseauxpty");
    }
}
