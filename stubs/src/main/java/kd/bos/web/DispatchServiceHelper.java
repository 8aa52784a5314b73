// Stand-in for the host platform's web service dispatch: no web services run here, so every call gives an empty result.
package kd.bos.web;

public class DispatchServiceHelper {
    /** There is no page to act on and the result is empty. */
    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        return "";
    }
}
