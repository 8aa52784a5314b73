// Stand-in for the host platform's licence service: no licence is installed here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "No licence for feature group " + group + ".");
    }
}
