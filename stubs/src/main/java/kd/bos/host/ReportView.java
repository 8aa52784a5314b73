// Stand-in for the host platform's report view: runs the report plug-ins and the query plug-in, and keeps the rows.
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    private final ReportQueryParam queryParam = new ReportQueryParam();

    @Override
    protected void loadData() {
        super.loadData();
        // the filter's defaults are set as the form initialises: no change events
        model.beginInit();
        fire(AbstractReportFormPlugin.class, pl -> pl.initDefaultQueryParam(queryParam));
        model.endInit();
    }

    @Override
    protected Control newControl(String key) {
        return key.startsWith("reportlist") ? new ReportList() : key.startsWith("reportfilter") ? new ReportFilter()
                : super.newControl(key);
    }

    /** A report's refresh runs its query again. */
    @Override
    protected kd.bos.entity.operate.result.OperationResult doOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new kd.bos.entity.operate.result.OperationResult();
        }
        return super.doOperation(operateKey, option);
    }

    /** Runs the query: the filter from the form's fields, verifyQuery, beforeQuery, the query plug-in, processRowData. */
    public void refresh() {
        FilterInfo filter = new FilterInfo();
        DynamicObject d = model.getDataEntity();
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            filter.addFilterItem(p.getName(), d.get(p.getName()));
        }
        queryParam.setFilter(filter);
        queryParam.setMessage(null);
        for (AbstractFormPlugin pl : plugins) {
            if (pl instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) pl).verifyQuery(queryParam)) {
                session.log("query stopped by " + pl.getClass().getSimpleName());
                return;
            }
        }
        fire(AbstractReportFormPlugin.class, pl -> pl.beforeQuery(queryParam));
        DynamicObjectCollection rows = ((ReportList) getControl("reportlistap")).getReportModel().getRows();
        rows.clear();
        String cls = meta.getString("query");
        if (cls == null) {
            // a report form whose plug-ins fill their own grid in beforeQuery
            fire(AbstractReportFormPlugin.class, pl -> pl.afterQuery(queryParam));
            return;
        }
        try {
            Object q = Class.forName(cls).getDeclaredConstructor().newInstance();
            if (q instanceof AbstractReportListDataPlugin) {
                ((AbstractReportListDataPlugin) q).setQueryParam(queryParam);
                DataSet ds = ((AbstractReportListDataPlugin) q).query(queryParam, null);
                // A query plug-in that returns no data set shows no rows.
                for (Row r : ds == null ? new java.util.ArrayList<Row>() : ds) {
                    DynamicObject o = new DynamicObject();
                    for (Field f : ds.getRowMeta().getFields()) {
                        o.set(f.getName(), r.get(f.getName()));
                    }
                    rows.add(o);
                }
            } else {
                ((AbstractReportTreeDataPlugin) q).setQueryParam(queryParam);
                for (TreeNode n : ((AbstractReportTreeDataPlugin) q).query(queryParam, null)) {
                    n.iterate(Integer.MAX_VALUE, t -> {
                        DynamicObject o = new DynamicObject();
                        o.set("id", t.getId());
                        o.set("parentid", t.getParentid());
                        o.set("text", t.getText());
                        if (t.getData() instanceof Map) {
                            ((Map<?, ?>) t.getData()).forEach((k, v) -> o.set(String.valueOf(k), v));
                        }
                        rows.add(o);
                    });
                }
            }
        } catch (kd.bos.exception.KDException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query " + cls, e);
        }
        fire(AbstractReportFormPlugin.class, pl -> pl.processRowData("reportlistap", rows, queryParam));
        fire(AbstractReportFormPlugin.class, pl -> pl.afterQuery(queryParam));
        session.log("query: " + rows.size() + " row(s)");
        if (queryParam.getMessage() != null) {
            // the query's message shows on the report
            session.log("message: " + queryParam.getMessage());
        }
    }

    @Override
    public String show() {
        StringBuilder sb = new StringBuilder(super.show());
        List<DynamicObject> rows = ((ReportList) getControl("reportlistap")).getReportModel().getRows();
        sb.append("  report rows: ").append(rows.size()).append('\n');
        for (int i = 0; i < rows.size(); i++) {
            sb.append("    [").append(i).append("] ").append(values(rows.get(i))).append('\n');
        }
        return sb.toString();
    }
}
