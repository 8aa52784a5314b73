// Stand-in for the host platform's service dispatch: calls the stand-in of another application's service by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.mpscmm.msplan.mservice.service.mrp.MRPCalcRuntimeService;

/**
 * The service is looked up by its service name alone, and cloud and app only appear in the error
 * message, whereas the platform's dispatch routes the call to the named cloud and application.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = Map.of("IMRPCalcRuntimeService", new MRPCalcRuntimeService());

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = SERVICES.get(service);
        com.alibaba.fastjson.JSONArray ext = target == null ? kd.bos.host.Metadata.extension(service) : null;
        if (ext != null && !ext.isEmpty()) {
            try {
                target = Class.forName(ext.getString(0)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("No service " + cloud + "." + app + "." + service);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + service + "." + method);
    }
}
