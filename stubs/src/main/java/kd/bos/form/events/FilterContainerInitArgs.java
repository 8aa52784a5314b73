// Stand-in for the host platform's FilterContainerInitArgs: the event a form plug-in receives.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerInitArgs extends EventObject {
    private List<QFilter> qfilters = new ArrayList<>();

    public FilterContainerInitArgs(FilterContainerInitEvent e) {
        super(e);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return (FilterContainerInitEvent) getSource();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return getFilterContainerInitEvent().getCommonFilterColumns();
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
