// Stand-in for the host platform's extension plug-in proxy: the default plug-in plus the extensions the metadata names for the point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Metadata;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> extensions = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> p = new PluginProxy<>(defaultPlugin);
        JSONArray names = Metadata.extension(extPoint);
        for (Object n : names == null ? new JSONArray() : names) {
            try {
                p.extensions.add(type.cast(Class.forName((String) n).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + n + " of " + extPoint, e);
            }
        }
        return p;
    }

    /** The extensions' results, or the default plug-in's when no extension is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (extensions.isEmpty()) {
            if (defaultPlugin != null) {
                results.add(call.apply(defaultPlugin));
            }
        } else {
            extensions.forEach(e -> results.add(call.apply(e)));
        }
        return results;
    }

    /** Calls the default plug-in, then every extension; their results in that order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        extensions.forEach(e -> results.add(call.apply(e)));
        return results;
    }
}
