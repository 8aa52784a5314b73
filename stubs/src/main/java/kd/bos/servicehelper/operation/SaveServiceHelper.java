// Stand-in for the host platform's save service: writes copies of the objects into the store (new ids from one sequence).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.put(o);
        }
        return objs;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }
}
