// Stand-in for the host platform's bill list control: the rows of its list view, selection and filter.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    /** Embedded in a form that is not a list: the form metadata's "lists" names the listed entity. */
    private final java.util.List<QFilter> filters = new java.util.ArrayList<>();
    private final java.util.List<Object> ids = new java.util.ArrayList<>();
    private int[] selected = new int[0];

    private ListView list() {
        return view instanceof ListView ? (ListView) view : null;
    }

    private void load() {
        String entity = kd.bos.host.Metadata.form(view.getFormShowParameter().getFormId()).getJSONObject("lists").getString(key);
        ids.clear();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "id",
                filters.toArray(new QFilter[0]), "id")) {
            ids.add(o.getPkValue());
        }
        selected = new int[0];
        state.put("rows", new java.util.ArrayList<>(ids));
    }

    public void select(int[] rows) {
        selected = rows.clone();
        state.put("selected", java.util.Arrays.toString(rows));
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (list() != null) {
            return list().getSelectedRows();
        }
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int r : selected) {
            if (r >= 0 && r < ids.size()) {
                // Each row picked here carries only its primary key, unlike the platform's
                // selected rows, which also hold fields such as the bill number.
                c.add(new kd.bos.entity.datamodel.ListSelectedRow(ids.get(r)));
            }
        }
        return c;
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
        p.setQFilters(new java.util.ArrayList<>(list() != null ? list().getFilters() : filters));
        return p;
    }

    public void setFilterParameter(FilterParameter p) {
        java.util.List<QFilter> f = list() != null ? list().getFilters() : filters;
        f.clear();
        f.addAll(p.getQFilters());
    }

    public void setFilter(QFilter filter) {
        java.util.List<QFilter> f = list() != null ? list().getFilters() : filters;
        f.clear();
        if (filter != null) {
            f.add(filter);
        }
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        if (list() == null) {
            load();
            return;
        }
        list().refresh();
    }

    public int queryBillDataCount() {
        if (list() == null) {
            load();
            return ids.size();
        }
        return list().getRows().size();
    }
}
