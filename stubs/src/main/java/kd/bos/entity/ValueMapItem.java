// Stand-in for the host platform's combo item: a value and its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements java.io.Serializable {
    private String value;
    private LocaleString name;

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
