// Stand-in for the host platform's form layout metadata: one control of a form layout (key, caption, hidden).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private final String key;
    private final LocaleString name;
    private final boolean hidden;

    public ControlAp(String key, String name, boolean hidden) {
        this.key = key;
        this.name = new LocaleString(name == null ? key : name);
        this.hidden = hidden;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }
}
