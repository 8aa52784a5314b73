// Stand-in for the host platform's reference loader: references resolve from the store when read, so nothing to do.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] objs, IDataEntityType type) {
    }
}
