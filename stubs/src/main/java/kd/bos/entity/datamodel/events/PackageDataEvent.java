// Stand-in for the host platform's event sent when a grid cell's value is formatted for display.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class PackageDataEvent extends EventObject {
    private Object formatValue;
    private final List<String> noMergeKey = new ArrayList<>();

    public PackageDataEvent(Object source, Object formatValue) {
        super(source);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public List<String> getNoMergeKey() {
        return noMergeKey;
    }
}
