// Stand-in for the host platform's bill list control: the rows of its list view, selection and filter.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getPrimaryKeyValue();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }

    public FilterParameter getFilterParameter() {
        FilterParameter p = new FilterParameter();
        p.setQFilters(list().getFilters());
        return p;
    }

    public void setFilterParameter(FilterParameter p) {
        list().getFilters().clear();
        list().getFilters().addAll(p.getQFilters());
    }

    public void setFilter(QFilter filter) {
        list().getFilters().clear();
        if (filter != null) {
            list().getFilters().add(filter);
        }
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        list().refresh();
    }

    public int queryBillDataCount() {
        return list().getRows().size();
    }
}
