package kd.mmc.pdm.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls a business service of this application by its name.
 */
public class BizDipatchServiceUtils {

    public static Object invokeBizService(String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService("mmc", "pdm", serviceName, methodName, params);
    }
}
