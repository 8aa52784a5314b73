/*
 * Report form plugin behind a batch BOM search. initDefaultQueryParam fills the "org" field from
 * the request's current org and user through initOrg. registerListener attaches this plugin to the
 * org picker so beforeF7Select can limit that picker to organizations the user is permitted on in
 * the "pdm" app. Import dialog data comes back through closedCallBack as one string under
 * "excelimportdata" and is passed to addToEntry. The other methods supply localized captions,
 * enable sort and filter on chosen columns, build export names and map field keys to captions.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;

public class BomBatchSearchFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, IDataModelChangeListener {
    private static Log log = LogFactory.getLog(BomBatchSearchFormPlugin.class);

    public BomBatchSearchFormPlugin() {
    }

    /**
     * Field keys that setSortAndFilter enables; the set returned here is empty, so on its own it
     * enables no column.
     */
    public Set<String> sortAndFilterFieldSet() {
        return new HashSet(16);
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        long userId = rc.getCurrUserId();
        this.initOrg(orgId, userId);
    }

    /**
     * An org id of 0 means the request has no current organization, so the field is set to 0
     * without a permission lookup. Otherwise ORGAndPermissionUtils chooses the org from the user,
     * the current org, this form's entity number and app id, and the fixed permission item, and
     * that result is stored.
     */
    public void initOrg(Long orgId, Long userId) {
        IReportView view = this.getView();
        IDataModel model = view.getModel();
        if (orgId.equals(0L)) {
            model.setValue("org", 0L);
        } else {
            String entityNum = model.getDataEntityType().getName();
            String appId = model.getDataEntityType().getAppId();
            Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId, orgId, entityNum, appId, "47150e89000000ac", "04");
            model.setValue("org", orgByUserOrg);
        }

    }

    /**
     * beforeF7Select only fires for controls registered here, so this must run before the org
     * picker opens; the cast requires "org" to be a BasedataEdit.
     */
    public void registerListener(EventObject e) {
        BasedataEdit orgText = (BasedataEdit)this.getView().getControl("org");
        orgText.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty srcDEP = e.getProperty();
        // A null property gives a null name, which never equals "org", so no filter is built.
        String srcDEPName = srcDEP == null ? null : srcDEP.getName();
        FormShowParameter fsp = e.getFormShowParameter();
        if (fsp == null) {
        } else {
            // Only list pickers that already carry a ListFilterParameter are changed; any other
            // show parameter is left untouched.
            ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
            ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
            if (lsp == null) {
            } else if (lfp == null) {
            } else {
                List<QFilter> qFilterList = new ArrayList();
                if ("org".equals(srcDEPName)) {
                    // limit the selectable organizations to those the current user has permission on
                    RequestContext requestContext = RequestContext.get();
                    long userID = Long.parseLong(requestContext.getUserId());
                    String formId = this.getView().getFormShowParameter().getFormId();
                    HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
                    // A user with permission on every organization gets no filter; otherwise the
                    // picker is limited to ids in the permitted-org list.
                    if (!hasPermOrgResult.hasAllOrgPerm()) {
                        List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
                        qFilterList.add(new QFilter("id", "in", orgIds));
                    }
                }

                // The show parameter is rewritten only when a filter was built, so other fields
                // keep their original filters.
                if (!MMCUtils.isEmptyList(qFilterList)) {
                    lfp.setQFilters(qFilterList);
                    lsp.setListFilterParameter(lfp);
                    e.setFormShowParameter(lsp);
                }

            }
        }
    }

    public String getQueryMaterialHeadName() {
        return ResManager.loadKDString("物料编码", "BomBatchSearchFormPlugin_0", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("选项类.编码", "BomBatchSearchFormPlugin_1", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("版本号.编码", "BomBatchSearchFormPlugin_2", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("替代号", "BomBatchSearchFormPlugin_3", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryQtyHeadName() {
        return ResManager.loadKDString("需求数量", "BomBatchSearchFormPlugin_4", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("配置号", "BomBatchSearchFormPlugin_5", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getLevelName() {
        return ResManager.loadKDString("层级", "BomBatchSearchFormPlugin_6", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Walks every column event, skipping those whose column name is not in sortAndFilterFieldSet
     * and switching on both sort and filter for the rest. For example, with the set {"material"}
     * and columns material and qty, only material becomes sortable and filterable.
     */
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        Set<String> sortFilterSet = this.sortAndFilterFieldSet();
        Iterator iterator = allColumns.iterator();

        while(true) {
            SortAndFilterEvent sort;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                sort = (SortAndFilterEvent)iterator.next();
            } while(!sortFilterSet.contains(sort.getColumnName()));

            sort.setSort(true);
            sort.setFilter(true);
        }
    }

    /**
     * Produces the search time as yyyy-MM-dd HH:mm:ss, followed by an underscore and the org's
     * "name" when an org is given; a null org leaves the timestamp alone.
     */
    public String getExcelName(Date searchDate, DynamicObject org) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String name = sdf.format(searchDate);
        if (org != null) {
            name = name + "_" + org.getString("name");
        }

        return name;
    }

    public void addToEntry(String excelData) {
    }

    /**
     * Only the "pdm_bomexcelimport" action is handled, and a null return from the dialog is
     * ignored. The return value is the map BomBatchSearchImportPlugin passes to
     * returnDataToParent, whose "excelimportdata" entry holds the parsed upload.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e != null) {
            switch(e.getActionId()) {
                case "pdm_bomexcelimport":
                    Object returnData = e.getReturnData();
                    if (returnData == null) {
                        return;
                    }

                    Map<String, Object> result = (Map)returnData;
                    String excelData = (String)result.get("excelimportdata");
                    this.addToEntry(excelData);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * "level" is matched ignoring case and answered with the level caption without reading the
     * report list. Otherwise the first "reportlistap" column whose field key equals fieldNumber
     * ignoring case gives its caption in the current locale, so "Material" finds a column keyed
     * "material". A missing control or no match returns the key itself.
     */
    public String getFieldName(String fieldNumber) {
        if ("level".equalsIgnoreCase(fieldNumber)) {
            return this.getLevelName();
        } else {
            ReportList reportList = (ReportList)this.getControl("reportlistap");
            if (reportList == null) {
                return fieldNumber;
            } else {
                List<AbstractReportColumn> columnList = reportList.getColumns();
                Iterator iterator = columnList.iterator();

                ReportColumn column;
                do {
                    if (!iterator.hasNext()) {
                        return fieldNumber;
                    }

                    AbstractReportColumn abstractColumn = (AbstractReportColumn)iterator.next();
                    column = (ReportColumn)abstractColumn;
                } while(!column.getFieldKey().equalsIgnoreCase(fieldNumber));

                return column.getCaption().getLocaleValue();
            }
        }
    }
}
