// Stand-in for the host platform's form layout metadata: the controls inside each container of a form, read from the form's "containers" object in pdm-metadata.json ({"<container>": [{"key", "name", "hidden"}]}).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class FormMetadata {
    private final JSONObject containers;

    private FormMetadata(JSONObject containers) {
        this.containers = containers;
    }

    /** The layout of a form, null for an unknown form. */
    public static FormMetadata load(String formId) {
        JSONObject form = Metadata.form(formId);
        return form == null ? null : new FormMetadata(form.getJSONObject("containers"));
    }

    /** The controls placed directly in a container, in layout order. */
    public List<ControlAp<?>> getItems(String containerKey) {
        List<ControlAp<?>> items = new ArrayList<>();
        JSONArray array = containers == null ? null : containers.getJSONArray(containerKey);
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new ControlAp<Object>(item.getString("key"), item.getString("name"), item.getBooleanValue("hidden")));
        }
        return items;
    }
}
