// Stand-in for the host platform's report event SortAndFilterEvent.
package kd.bos.report.events;

import java.util.EventObject;

public class SortAndFilterEvent extends EventObject {
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        super(columnName);
    }

    public String getColumnName() {
        return (String) getSource();
    }

    /**
     * Stored only; this stub has no getter for either flag.
     */
    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
