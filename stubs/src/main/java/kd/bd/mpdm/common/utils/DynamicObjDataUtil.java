// Stand-in for the BOM application's data object helpers.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {
    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        return obj == null ? null : obj.getString(field);
    }
}
