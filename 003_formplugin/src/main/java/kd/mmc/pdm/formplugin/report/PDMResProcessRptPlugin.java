package kd.mmc.pdm.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 资源工艺关系报表插件
 *
 */
public class PDMResProcessRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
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

    /**
     * Query validation is left entirely to the base report plugin.
     */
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
    }


    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }


    private void showProcessRoutePage(DynamicObject rowData) {
    }


    private void showResourceListPage(DynamicObject rowData) {
    }


    private void showResourceGroupPage(DynamicObject rowData) {
    }

}
