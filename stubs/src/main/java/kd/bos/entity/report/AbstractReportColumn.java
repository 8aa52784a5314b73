// Stand-in for the host platform's report column base.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class AbstractReportColumn {
    /** The column as the client gets it: its data index is the field key. */
    public Map<String, Object> createColumn() {
        Map<String, Object> m = new HashMap<>();
        m.put("dataIndex", this instanceof ReportColumn ? ((ReportColumn) this).getFieldKey() : null);
        return m;
    }
}
