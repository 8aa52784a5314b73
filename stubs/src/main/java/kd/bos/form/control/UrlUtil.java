// Stand-in for the host platform's URL helper: reads a query parameter of a URL.
package kd.bos.form.control;

public class UrlUtil {
    public static String getParam(String url, String name) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String kv : url.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                return kv.substring(eq + 1);
            }
        }
        return null;
    }
}
