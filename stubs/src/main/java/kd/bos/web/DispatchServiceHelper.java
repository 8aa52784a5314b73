// Stand-in for the host platform's web service dispatch: calls a service that the host registered by name.
package kd.bos.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public class DispatchServiceHelper {
    private static final Map<String, BiFunction<String, Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    /** Without a registered service there is no page to act on and the result is empty. */
    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        BiFunction<String, Object[], Object> handler = SERVICES.get(service);
        return handler == null ? "" : handler.apply(method, args);
    }
}
