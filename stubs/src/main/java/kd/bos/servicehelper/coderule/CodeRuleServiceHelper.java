// Stand-in for the host platform's code rules: a running number per entity, skipping numbers already in the store.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> LAST = new ConcurrentHashMap<>();

    public static synchronized String getNumber(String entity, DynamicObject obj, String orgId) {
        String number;
        do {
            int n = LAST.merge(entity, 1, Integer::sum);
            number = String.format("%s-%06d", entity.substring(entity.indexOf('_') + 1).toUpperCase(), n);
        } while (QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("number", "=", number)}));
        return number;
    }

    /** Forgets the running numbers (the store calls this when it is reset). */
    public static void clear() {
        LAST.clear();
    }
}
