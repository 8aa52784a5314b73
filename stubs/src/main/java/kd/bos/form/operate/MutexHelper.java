// Stand-in for the host platform's data mutex: in-memory locks by entity, object and operation group.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    public static boolean require(String entity, Object pk, String group, boolean strict, StringBuilder errMsg) {
        boolean got = LOCKS.add(entity + "/" + group + "/" + pk);
        if (!got && errMsg != null) {
            errMsg.append("The data is locked by another operation.");
        }
        return got;
    }

    public static boolean release(String entity, String group, String pk) {
        return LOCKS.remove(entity + "/" + group + "/" + pk);
    }
}
