// Stand-in for the host platform's application registry: an application's id is its number.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }

    /** The application of a form: the first part of its id, e.g. "pdm" for "pdm_ecoestimate_result". */
    public static String getAppIdByFormNum(String formId) {
        int i = formId.indexOf('_');
        return i > 0 ? formId.substring(0, i) : formId;
    }
}
