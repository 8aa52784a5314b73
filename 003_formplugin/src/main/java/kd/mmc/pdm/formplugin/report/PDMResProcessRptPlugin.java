/*
 * Drives the resource/process-route report: it defaults the organisation filter, fills in each
 * row's resource numbers, and opens related pages from hyperlinks in the "reportlistap" grid. Rows
 * come from the query side with the columns processroute, routenumber and workcenter.
 * processRowData adds a "resources" column using one batched query over all work centres in the
 * rows. hyperLinkClick uses the same row columns to open the process route, the resource list or
 * the work centre. The hyperlink handler fires only because registerListener attaches this plugin
 * to the grid.
 */
package kd.mmc.pdm.formplugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.constants.RptQueryConst;

/**
 * 资源工艺关系报表插件
 *
 */
public class PDMResProcessRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /** 资源组：工序的工作中心 */
    private static final String MPDM_WORKCENTRE = "mpdm_workcentre";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }


    @Override
    public void initialize() {
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
    }


    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }


    @Override
    public void afterBindData(EventObject e) {
        // 默认查当前组织的工艺路线
        if (this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }


    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // 资源组（工作中心）下的资源编码，逗号分隔
        Set<Long> groupIds = new HashSet<>(16);
        // Collecting ids into a set first lets a single query serve every row, and a work centre
        // that repeats is looked up only once.
        for (DynamicObject row : rowData) {
            groupIds.add(row.getLong("workcenter"));
        }
        Map<Long, StringJoiner> resources = new HashMap<>(16);
        // Resources are read in order of number, so each joined list comes out in number order.
        DynamicObjectCollection coll = QueryServiceHelper.query(RptQueryConst.MPDM_RESOURCES, "number,workcenter",
                new QFilter[] { new QFilter("workcenter", "in", groupIds) }, "number");
        for (DynamicObject res : coll) {
            // Resources are grouped per work centre; for example, work centre 10 with resources R1
            // and R2 becomes "R1,R2".
            resources.computeIfAbsent(res.getLong("workcenter"), k -> new StringJoiner(",")).add(res.getString("number"));
        }
        for (DynamicObject row : rowData) {
            StringJoiner numbers = resources.get(row.getLong("workcenter"));
            // A work centre with no resources gets an empty string rather than null.
            row.set("resources", numbers == null ? "" : numbers.toString());
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The row is fetched from the report model by the clicked row index, and nothing opens
        // when no row is found.
        DynamicObject rowData = ((ReportList) event.getSource()).getReportModel().getRowData(event.getRowIndex());
        if (rowData == null) {
            return;
        }
        // Clicks on any field other than these three are ignored.
        String fieldName = event.getFieldName();
        if ("routenumber".equals(fieldName)) {
            showProcessRoutePage(rowData);
        } else if ("resources".equals(fieldName)) {
            showResourceListPage(rowData);
        } else if ("workcenter".equals(fieldName)) {
            showResourceGroupPage(rowData);
        }
    }


    private void showProcessRoutePage(DynamicObject rowData) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(RptQueryConst.PDM_PROCESSROUTE);
        // The route's primary key is the "processroute" column, which is the route id under the
        // alias set by the query.
        param.setPkId(rowData.getLong("processroute"));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }


    private void showResourceListPage(DynamicObject rowData) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(RptQueryConst.MPDM_RESOURCES);
        // The list is narrowed to the clicked row's work centre, matching the grouping used for
        // the "resources" column.
        param.getListFilterParameter().getQFilters().add(new QFilter("workcenter", "=", rowData.getLong("workcenter")));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }


    private void showResourceGroupPage(DynamicObject rowData) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(MPDM_WORKCENTRE);
        // The work-centre id from the row serves as the primary key of the base-data form, which
        // opens read-only in a new main tab.
        param.setPkId(rowData.getLong("workcenter"));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

}
