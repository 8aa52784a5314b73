/*
 * Lists estimate results, showing either type A or type B results depending on which bill form the
 * list is opened for. That estimate type is added as a filter on the plan program. It also decides
 * how a click on billno behaves. Clicking the result message opens a modal detail form with the
 * stored text. Clicking the bill number on a type B result opens its effect range result. When the
 * opener passes istmctracebillop "yes", the common filter columns are removed.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcoEstimateResultListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(EcoEstimateResultListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Marks the show parameter as having access rights before the filter container is built.
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            // Clearing the common filter columns hides the quick filters for lists opened with
            // istmctracebillop "yes".
            commonFilterColumns.clear();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String estimateType = this.getEstimateTypeFilter();
        // Added to every list query, so a list only shows rows whose plan program has the matching
        // estimate type.
        e.getQFilters().add(new QFilter("planprogram.estimatetype", "=", estimateType));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Example: a list whose bill form is pdm_ecoestimate_result yields "A"; any other bill form,
     * such as one for effect ranges, yields "B".
     */
    public String getEstimateTypeFilter() {
        String estimateType = "A";
        ListView listView = (ListView) this.getView();
        String billFormId = listView.getBillFormId();
        if ("pdm_ecoestimate_result".equals(billFormId)) {
            estimateType = "A";
        } else {
            estimateType = "B";
        }
        return estimateType;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        if (e != null && e.getFieldName() != null) {
            String fieldName = e.getFieldName();
            if ("updateecoresultmsg".equals(fieldName)) {
                // Cancelling stops the list's default hyperlink handling so that only the modal
                // opens.
                e.setCancel(true);
                BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
                ListSelectedRow currentRow = event.getCurrentRow();
                Long pkId = (Long) currentRow.getPrimaryKeyValue();
                // Loads just the updateecoresult field of the clicked row and passes its text to
                // the detail form as "msgString".
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, "pdm_ecoestimate_result", "updateecoresult");
                String msgString = dy.getString("updateecoresult");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pdm_ecologdetial");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCustomParam("msgString", msgString);
                showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));
                this.getView().showForm(showParameter);
            } else if ("billno".equals(fieldName)) {
                String estimateType = this.getEstimateTypeFilter();
                // 评估类型为B时打开变更有效范围结果
                if ("B".equals(estimateType)) {
                    // For type B the default open is cancelled and the effect range result opens
                    // in view mode. For type A the click falls through to the list's default
                    // handling.
                    e.setCancel(true);
                    BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
                    ListSelectedRow currentRow = event.getCurrentRow();

                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("pdm_ecoeffectrange_result");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    // 设置dataid
                    showParameter.setPkId(currentRow.getPrimaryKeyValue());
                    showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecoeffectrange_result"));
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

}
