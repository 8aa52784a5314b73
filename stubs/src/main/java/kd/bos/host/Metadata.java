// Stand-in for the host platform's metadata service: reads and merges every pdm-metadata.json on the class path.
package kd.bos.host;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
    private static JSONObject all;

    public static synchronized JSONObject all() {
        if (all == null) {
            JSONObject m = new JSONObject();
            for (String s : new String[] {"forms", "entities", "operations", "extensions"}) {
                m.put(s, new JSONObject());
            }
            try {
                Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("pdm-metadata.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject one = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        one.forEach((k, v) -> {
                            JSONObject sec = m.getJSONObject(k);
                            if (sec == null) {
                                m.put(k, v);
                            } else {
                                sec.putAll((JSONObject) v);
                            }
                        });
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            all = m;
        }
        return all;
    }

    public static JSONObject forms() {
        return all().getJSONObject("forms");
    }

    public static JSONObject entities() {
        return all().getJSONObject("entities");
    }

    public static JSONObject operations() {
        return all().getJSONObject("operations");
    }

    public static JSONObject extensions() {
        return all().getJSONObject("extensions");
    }

    public static JSONObject form(String formId) {
        return forms().getJSONObject(formId);
    }

    public static JSONObject entity(String entityId) {
        return entities().getJSONObject(entityId);
    }

    /** The operation's validators and plug-ins, keyed "entityId.opKey". */
    public static JSONObject operation(String entityId, String opKey) {
        return operations().getJSONObject(entityId + "." + opKey);
    }

    public static JSONArray extension(String name) {
        return extensions().getJSONArray(name);
    }
}
