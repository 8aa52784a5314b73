// Stand-in for the host platform's list view: lists its entity's records from the store, with selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private int[] selected = new int[0];
    private CommonFilterColumn mainOrg;

    @Override
    protected void loadData() {
        super.loadData();
        // The use-org filter of a base data list: the current org.
        getPageCache().put("useOrg", String.valueOf(kd.bos.context.RequestContext.get().getOrgId()));
        if (param instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        }
        FilterContainerInitArgs fa = new FilterContainerInitArgs(new FilterContainerInitEvent(this));
        // A list whose entity has an org field gets the main-org filter column, defaulting to the current org.
        if (EntityMetadataCache.getDataEntityType(entityId).getProperty("org") != null) {
            mainOrg = new CommonFilterColumn("org.id");
            mainOrg.setDefaultValues(new ArrayList<>(Arrays.asList(getPageCache().get("useOrg"))));
            fa.getCommonFilterColumns().add(mainOrg);
        }
        fire(AbstractListPlugin.class, pl -> pl.filterContainerInit(fa));
        filters.addAll(fa.getQfilters());
        refresh();
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        fire(AbstractListPlugin.class, pl -> pl.setFilter(e));
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(e.getQFilters());
        rows.clear();
        // All matching records are read in one call, ordered by id, with no paging, while the
        // platform's list reads and shows its rows a page at a time.
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entityId, "id", all.toArray(new QFilter[0]), "id")));
        String entry = meta.getString("listentry");
        // A list that shows an entry ("entry", or "entry.subentry"): one row per row of it, the row it belongs to as its parent.
        for (String en : entry == null ? new String[0] : entry.split("\\.")) {
            List<DynamicObject> heads = new ArrayList<>(rows);
            rows.clear();
            heads.forEach(h -> rows.addAll(h.getDynamicObjectCollection(en)));
        }
        if (entry != null) {
            // the filters hold for each listed row: only the entry rows that match them
            Set<Object> ids = new HashSet<>();
            QueryServiceHelper.query(entityId, entry + ".id rowid", all.toArray(new QFilter[0])).forEach(r -> ids.add(r.get("rowid")));
            rows.removeIf(r -> !ids.contains(r.getPkValue()));
        }
        selected = new int[0];
    }

    public String getBillFormId() {
        return param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null
                ? ((ListShowParameter) param).getBillFormId() : entityId;
    }

    public void select(int[] rowIndexes) {
        selected = rowIndexes.clone();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        boolean entryRow = meta.getString("listentry") != null;
        boolean subRow = entryRow && meta.getString("listentry").contains(".");
        for (int r : selected) {
            if (r >= 0 && r < rows.size()) {
                DynamicObject o = rows.get(r);
                DynamicObject er = subRow ? (DynamicObject) o.getParent() : o;
                ListSelectedRow row = new ListSelectedRow(entryRow ? ((DynamicObject) er.getParent()).getPkValue() : o.getPkValue());
                if (entryRow) {
                    row.setEntryPrimaryKeyValue(er.getPkValue());
                }
                if (subRow) {
                    row.setSubEntryPrimaryKeyValue(o.getPkValue());
                }
                row.setRowKey(r);
                c.add(row);
            }
        }
        return c;
    }

    /** The orgs chosen in the main-org filter column (its values), else the orgs of the selected rows. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgs = new ArrayList<>();
        if (mainOrg != null) {
            mainOrg.getDefaultValues().forEach(v -> orgs.add(Long.valueOf(String.valueOf(v))));
            return orgs;
        }
        for (int r : selected) {
            DynamicObject o = rows.get(r);
            for (String k : new String[] {"org", "createorg", "useorg"}) {
                if (o.getDataEntityType().getProperty(k) != null && o.get(k) != null) {
                    Object v = o.get(k);
                    orgs.add(v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : Long.valueOf(String.valueOf(v)));
                    break;
                }
            }
        }
        return orgs;
    }

    @Override
    protected Control newControl(String key) {
        return key.startsWith("billlist") ? new BillList() : super.newControl(key);
    }

    /** A click on a hyperlink cell of the list: the plug-ins' billListHyperLinkClick, then the control's listeners. */
    public void hyperLinkClick(String field, int row) {
        select(new int[] {row});
        ListSelectedRow current = getSelectedRows().isEmpty() ? null : getSelectedRows().get(0);
        BillList list = getControl("billlistap");
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(list, field, row, current);
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        fire(AbstractListPlugin.class, pl -> pl.billListHyperLinkClick(args));
        list.fire(HyperLinkClickListener.class, l -> l.hyperLinkClick(e));
        if (!args.isCancel() && "billno".equals(field) && current != null) {
            // the bill number link's own action: the record opens, read-only, in its bill form
            kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
            p.setFormId(getBillFormId());
            p.setPkId(current.getPrimaryKeyValue());
            p.setStatus(kd.bos.bill.OperationStatus.VIEW);
            showForm(p);
        }
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        if ("close".equals(operateKey)) {
            return super.doOperation(operateKey, option);
        }
        if ("returndata".equals(operateKey)) {
            // A lookup list's OK: the selected rows go back to the parent's closedCallBack.
            returnDataToParent(getSelectedRows());
            close();
            return new OperationResult();
        }
        List<Object> sel = new ArrayList<>();
        Arrays.stream(selected).forEach(s -> sel.add(rows.get(s).getPkValue()));
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, entityId, getSelectedRows().getPrimaryKeyValues(), option);
        refresh();
        // rows still listed stay selected, as afterDoOperation reads them
        select(java.util.stream.IntStream.range(0, rows.size()).filter(i -> sel.contains(rows.get(i).getPkValue())).toArray());
        return r;
    }

    @Override
    public String show() {
        StringBuilder sb = new StringBuilder(super.show());
        sb.append("  list ").append(entityId).append(": ").append(rows.size()).append(" row(s)\n");
        for (int i = 0; i < rows.size(); i++) {
            final int r = i;
            boolean sel = Arrays.stream(selected).anyMatch(s -> s == r);
            Object head = rows.get(i).getParent();
            sb.append(sel ? "   *[" : "    [").append(i).append("] ").append(head instanceof DynamicObject ? "(" + values((DynamicObject) head) + ") " : "")
                    .append(values(rows.get(i))).append('\n');
        }
        return sb.toString();
    }
}
