// Stand-in for the host platform's web service dispatch: the services run in this process, on the console's open pages.
package kd.bos.web;

import kd.bos.host.FormService;

public class DispatchServiceHelper {
    /** FormService.batchInvokeAction(pageId, actions): the actions run on that page; other services are not here. */
    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        if ("FormService".equals(service) && "batchInvokeAction".equals(method)) {
            return FormService.batchInvokeAction((String) args[0], (String) args[1]);
        }
        throw new UnsupportedOperationException(service + "." + method);
    }
}
