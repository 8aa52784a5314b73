/*
 * Drives a report of replacement plans, one row per plan, main-material entry and
 * replacement-material entry, with a production-organisation filter held in the model field
 * "orgf". On creation it picks a default organisation and runs the search. While rows are
 * packaged, it merges repeated head, main and replacement cells, tracking row boundaries through a
 * page-scoped local memory cache. Hyperlinks open the selected plan read-only, or open a list when
 * several plans are selected. Toolbar operations run against the plans behind the selected rows.
 * BOM add and update operations go through a BOM selection list whose close callback applies the
 * chosen entries. Every operation routed through doAfterExecOp finishes by releasing the "modify"
 * mutex on each selected plan.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 查看替代方案
 */
public class ReplacePlanUserReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * 替代方案编码
     */
    public static final String BOM_REPLACE_FORM = "mpdm_replaceplan";

    private static final Log logger = LogFactory.getLog(ReplacePlanUserReportFormPlugin.class);

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

    }

    /**
     * Runs once the new report form exists: it sets the default organisation from the request
     * context, then starts the first query through the filter panel's search.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        RequestContext rc = RequestContext.get();

        Long orgId = rc.getOrgId();
        Long userId = rc.getCurrUserId();

        initOrg(orgId, userId);

        ReportFilter filter = this.getView().getControl("reportfilterap");
        filter.search();
    }

    /**
     * 默认生产组织：根据当前用户ID和组织ID在所有有权限的生产组织里取第一个组织
     */
    public void initOrg(Long orgId, Long userId) {
        // Falls back to 0 when there is no current organisation. Otherwise it resolves the
        // organisation from the user's permissions on this report's entity and app, using a fixed
        // permission item and organisation view type.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 当前组织为空时默认置0
        if (orgId.equals(0L)) {
            model.setValue("orgf", 0L);
            return;
        }

        String entityNum = model.getDataEntityType().getName();
        String appId = model.getDataEntityType().getAppId();
        Long orgByUserOrg = getOrgByUserOrg(userId, orgId, entityNum, appId, "47150e89000000ac", "04");
        model.setValue("orgf", orgByUserOrg);
    }

    /**
     * 根据当前用户ID和组织ID取组织：如果此组织具备指定的组织职能，则直接取这个组织，否则取所有有权限组织里的第一个组织。
     */
    public static Long getOrgByUserOrg(Long userId, Long orgId, String entityNum, String appId, String permItemId,
                                       String orgViewType) {

        // Keeps the caller's organisation when it has the requested organisation function. If not,
        // it returns the first organisation the user holds permission for. When that list is null
        // or empty, control falls through to the 0 return.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, orgViewType)) {
            return orgId;
        } else {
            HasPermOrgResult hasPermOrgResult =
                PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

            if (hasPermOrgs != null && hasPermOrgs.size() > 0) {
                // 取所有有权限的组织中的第一个
                return hasPermOrgs.get(0);
            }

        }

        // 0 tells callers that no usable organisation was found; initOrg writes it into "orgf" as
        // is.
        return 0L;
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // After the base class configures the columns, every column is switched to sortable and
        // filterable, so users can sort and filter on any field.
        super.setSortAndFilter(allColumns);

        // 显式设置可排序、可过滤
        for (SortAndFilterEvent sort : allColumns) {
            if (allColumns.contains(sort)) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }

    @Override
    public void setMergeColums(List<String> columns) {
        // Appends the full id and field list from getMergeColums to whatever the base class passed
        // in, so all head, main and replacement columns become merge candidates. A null list is
        // passed to super unchanged.
        if (columns != null) {
            columns.addAll(this.getMergeColums());
        }
        super.setMergeColums(columns);
    }

    // 头
    private static String[] mergeHeadFiledls = {"createorg", "number", "name", "replacemethod", "replacestra", "status",
        "enable", "bomuser"};
    /**
     * Head fields that must stop merging once the plan id changes; the id column is left out of
     * this list.
     */
    private static List<String> mergeHeadFileds = Arrays.stream(mergeHeadFiledls).collect(Collectors.toList());

    // 主件-->主件
    private static String[] mergeMasterFiledls =
        {"priority", "material", "maternumber", "matername", "modelnum", "auxpty", "bomversion", "isreplace", "unit",
            "mole", "deno", "useratio"};
    /**
     * Main-material fields that must stop merging once mainmaterentryid changes.
     */
    private static List<String> mergeMasterFileds = Arrays.stream(mergeMasterFiledls).collect(Collectors.toList());

    // 替代-->主件
    private static String[] mergeReplaceFiledls = {"reppriority", "repmaterial", "repmaternumber", "repmatername",
        "repmodelnum", "repauxpty", "repbomversion", "isrep", "repunit", "repqtytype",
        "repmole", "repdeno", "repeffectdate", "repinvaliddate", "repuseratio",
        "repfixscrap", "repscraprate"};

    /**
     * Replacement-material fields that must stop merging once repmaterentryid changes.
     */
    private static List<String> mergeReplaceFileds = Arrays.stream(mergeReplaceFiledls).collect(Collectors.toList());

    /**
     * Created lazily by getLocalCache; volatile, so the double-checked creation there publishes a
     * fully built cache to other threads.
     */
    private volatile LocalMemoryCache localcache = null;

    /**
     * Double-checked locking on this instance, so only one thread creates or fetches the
     * "replaceplan_region" cache and later calls read the field without locking.
     */
    private LocalMemoryCache getLocalCache() {
        if (localcache == null) {
            synchronized (this) {
                if (localcache == null) {
                    CacheConfigInfo localConfig = new CacheConfigInfo();
                    localConfig.setTimeout(8 * 3600 + 20);// 8小时+20秒
                    localConfig.setMaxItemSize(16);// 多分区
                    localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("replaceplan_region",
                        "String", localConfig);
                }
            }
        }
        return localcache;
    }

    private String getLocalCacheV(String cacheKey) {
        // Keys are prefixed with the page id, so two open report pages never share the
        // previous-row values that packageData stores.
        Object cacheValue = this.getLocalCache().get(this.getView().getPageId() + "_" + cacheKey);
        if (cacheValue != null) {
            return (String)cacheValue;
        }
        // A missing entry comes back as an empty string, which packageData treats as "no previous
        // row yet".
        return "";
    }

    private void putLocalCache(String cacheKey, String cacheValue) {
        // Overwrites the value for this page and key, so only the most recent row's value is kept.
        getLocalCache().put(this.getView().getPageId() + "_" + cacheKey, cacheValue);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {

        // Called per cell while the report packages its rows. The cache carries the previous row's
        // id values, which lets this method spot where a new plan or entry begins.
        ReportColumn currtColumn = (ReportColumn)packageDataEvent.getSource();
        String currtFieldKey = currtColumn.getFieldKey();

        // Example: rows with plan id 5, 5, 7. Row 2 matches the cached 5, so its head cells may
        // merge. Row 3 sees 7, which differs, so all head fields are added as no-merge keys for
        // it, and then 7 is cached.
        if ("id".equals(currtFieldKey)) {
            String currtColV = packageDataEvent.getFormatValue().toString();
            String condition_prevalue = getLocalCacheV("pre_id");
            // On the first packaged row there is no cached value, so nothing is excluded from
            // merging.
            if (condition_prevalue != null && !condition_prevalue.isEmpty()) {
                if (!condition_prevalue.equals(currtColV)) {
                    packageDataEvent.getNoMergeKey().addAll(mergeHeadFileds);
                }
            }
            putLocalCache("pre_id", currtColV);
        }

        // 主件分录
        if ("mainmaterentryid".equals(currtFieldKey)) {
            String currtColV = packageDataEvent.getFormatValue().toString();
            String condition_prevalue = getLocalCacheV("pre_mainmaterentryid");
            if (condition_prevalue != null && !condition_prevalue.isEmpty()) {
                if (!condition_prevalue.equals(currtColV)) {
                    packageDataEvent.getNoMergeKey().addAll(mergeMasterFileds);
                }
            }
            putLocalCache("pre_mainmaterentryid", currtColV);
        }

        // 替代分录
        if ("repmaterentryid".equals(currtFieldKey)) {
            // A replacement entry id can be absent, so a null value is treated as empty instead of
            // calling toString on it.
            String currtColV = packageDataEvent.getFormatValue() != null ? packageDataEvent.getFormatValue().toString()
                : "";
            String condition_prevalue = getLocalCacheV("pre_repmaterentryid");
            if (condition_prevalue != null && !condition_prevalue.isEmpty()) {
                if (!condition_prevalue.equals(currtColV)) {
                    // A change in replacement entry keeps the replacement fields from merging into
                    // the previous row's cells.
                    packageDataEvent.getNoMergeKey().addAll(mergeReplaceFileds);
                }
            }
            putLocalCache("pre_repmaterentryid", currtColV);
        }
        super.packageData(packageDataEvent);
    }

    /**
     * Returns the three id columns (id, mainmaterentryid, repmaterentryid), each followed by its
     * group of fields. packageData compares these ids to decide where merging stops.
     */
    private List<String> getMergeColums() {
        //@formatter:off
        List<String> columns = new ArrayList<String>(8);
        columns.add("id");
        columns.add("createorg");
        columns.add("number");// 替代编码
        columns.add("name");// 替代名称
        columns.add("replacemethod");// 替代方式
        columns.add("replacestra");// 物料选择替代策略
        columns.add("status");
        columns.add("enable");
        columns.add("bomuser");// 使用研发BOM

        columns.add("mainmaterentryid");
        columns.add("priority");
        columns.add("material");
        columns.add("maternumber");
        columns.add("matername");
        columns.add("modelnum");
        columns.add("auxpty");
        columns.add("bomversion");
        columns.add("isreplace");
        columns.add("unit");
        columns.add("mole");
        columns.add("deno");
        columns.add("useratio");

        columns.add("repmaterentryid");
        columns.add("reppriority");
        columns.add("repmaterial");
        columns.add("repmaternumber");
        columns.add("repmatername");
        columns.add("repmodelnum");
        columns.add("repauxpty");
        columns.add("repbomversion");
        columns.add("isrep");
        columns.add("repunit");
        columns.add("repqtytype");
        columns.add("repmole");
        columns.add("repdeno");
        columns.add("repeffectdate");
        columns.add("repinvaliddate");
        columns.add("repuseratio");
        columns.add("repfixscrap");
        columns.add("repscraprate");
        return columns;
        //@formatter:on
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the report list are routed to hyperLinkClick.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        ReportList reportList = (ReportList)hyperLinkClickEvent.getSource();

        // The clicked row index and the selected rows are passed on together: the selection
        // decides which form opens, and the clicked row supplies the id for the single-plan case.
        int[] selectedRows = reportList.getEntryState().getSelectedRows();
        int rowIndex = hyperLinkClickEvent.getRowIndex();

        hyperLink(selectedRows, rowIndex, reportList);
    }

    /**
     * Example: three selected rows that all belong to plan 5 collapse to one PK, so the plan of
     * the clicked row opens read-only. Rows from plans 5 and 7 open a list of both. With no rows
     * selected the set is empty and nothing opens.
     */
    private void hyperLink(int[] selectedRows, int rowIndex, ReportList reportList) {
        // 1、收集选择的数据PK
        Set<Long> pks = getSelectPKs(selectedRows, reportList);
        // 2、根据选择的单据PK数量，判断打开单据查看界面还是F7界面。
        DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
        if (pks.size() == 1) {// 2.1点击超链接，只打开一张
            long replacePk = rowData.getLong("id");
            this.showEditForm(replacePk);// 查看替代方案
        } else if (pks.size() > 1) {// 2.2选中多张替代单时打开F7
            this.showBillListForm(pks, reportList);// 选择替代方案
        }
    }

    /**
     * 收集选择的数据PK
     */
    private Set<Long> getSelectPKs(int[] selectedRows, ReportList reportList) {
        // Duplicates collapse in the set, because several report rows (entries) share the same
        // plan id.
        Set<Long> replacePks = new HashSet<Long>(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
            int selectedRow = selectedRows[i];
            DynamicObject rowData = reportList.getReportModel().getRowData(selectedRow);
            long replaceID = rowData.getLong("id");
            replacePks.add(replaceID);
        }
        return replacePks;
    }

    private void showBillListForm(Set<Long> replacePks, ReportList reportList) {
        // Opens the replacement-plan list, restricted by an id IN filter to just the selected
        // plans.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(BOM_REPLACE_FORM, true, 0, false);
        List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", QCP.in, replacePks));
        this.getView().showForm(showListForm);
    }

    /**
     * pkId is passed as a string, and the plan opens in VIEW status in a new main tab.
     */
    private void showEditForm(long replacePk) {
        Map<String, Object> para = new HashMap<String, Object>(4);
        para.put("formId", BOM_REPLACE_FORM);
        para.put("pkId", replacePk + "");

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setStatus(OperationStatus.VIEW);

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "new":
                this.showReplacePlanNewForm("new", e);
                break;
            case "copy":
                this.showReplacePlanNewForm("copy", e);
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "disable":
            case "enable":
            case "addbomdata":
            case "updatebomdata":
            case "repconfig":
            case "replaceupdatelog":
                doAfterExecOp(operateKey, e);
                break;
            default:
                break;// 其余按钮的操作
        }
    }

    /**
     * 新增、复制后打开单据页面
     */
    private void showReplacePlanNewForm(String optypeNew, AfterDoOperationEventArgs e) {

        // The organisation is read from the "orgf" filter value, or 0 when no organisation object
        // is set. It becomes both the use organisation and the "org" custom parameter of the new
        // plan form.
        Object orgF = this.getModel().getValue("orgf");
        Long orgID = (orgF instanceof DynamicObject) ? ((DynamicObject)orgF).getLong("id") : 0L;
        Long bizOrgId = 0L;

        BaseShowParameter fsp = new BaseShowParameter();
        fsp.setFormId(BOM_REPLACE_FORM);
        fsp.setUseOrgId(orgID);

        Map<String, Object> customs = new HashMap<String, Object>(2);
        customs.put("org", orgID);
        fsp.setCustomParams(customs);

        // Opens in ADDNEW status for both "new" and "copy"; the operation key passed in does not
        // change which form is shown.
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 执行操作成功后的逻辑处理
     */
    private void doAfterExecOp(String optype, AfterDoOperationEventArgs e) {
        // Nothing happens after a failed operation, and in that case the mutex release in the
        // finally block below is not reached either.
        if (!e.getOperationResult().isSuccess()) {// 操作失败
            return;
        }

        // 获取报表列表
        ReportList reportList = this.getView().getControl("reportlistap");
        // The target plans come from the rows currently selected in the report list, collapsed to
        // distinct plan ids.
        int[] selectedRows = reportList.getEntryState().getSelectedRows();

        // 获取选择的替代方案数据集
        Set<Long> selectPKs = getSelectPKs(selectedRows, reportList);
        try {
            // Six status operations are run here on the loaded plans. The remaining routed keys
            // (BOM add and update, config, log) go to doAfterBussinessOperation.
            if ("submit".equals(optype) || "unsubmit".equals(optype) || "audit".equals(optype)
                || "unaudit".equals(optype) || "disable".equals(optype) || "enable".equals(optype)) {

                // 载入替代方案数据，有可能选择了多条数据进行操作，因此声明一个数组
                DynamicObject[] replaceDatas = loadReplacePlan(selectPKs);
                if (selectPKs.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "ReplacePlanUserReportFormPlugin_8", "mmc-pdm-formplugin", new Object[0]));
                    return;
                }
                // 执行对应的操作
                execOparation(replaceDatas, optype);
            } else {
                this.doAfterBussinessOperation(selectPKs, optype);
            }
        } finally {
            // Runs even when the empty-selection tip returns early, releasing the "modify" mutex
            // on each selected plan id.
            releaseLocks(selectPKs);// 释放锁
        }

    }

    /** 执行完操作（按钮）后的业务处理 **/
    private void doAfterBussinessOperation(Set<Long> selectPKs, String optype) {
        // 打开替代参数设置页面
        if ("repconfig".equals(optype)) {
            // Opens the replacement parameter settings form on a fixed record id.
            showConfigSetForm(1742916443785135104L);

        } else if ("addbomdata".equals(optype) || "updatebomdata".equals(optype)) {
            this.openBatchReplacePlan(selectPKs, optype);
        } else if ("replaceupdatelog".equals(optype)) {
            this.openReplacePlanLog(selectPKs);
        }
    }

    /**
     * 打开BOM选择界面，选择要按替代方案新增或更新的BOM分录。
     */
    private void openBatchReplacePlan(Set<Long> selectPKs, String optype) {
        // 业务组织
        Long bizOrgId = this.getQFilterOrg();
        Object[] pkIds = selectPKs.toArray(new Object[0]);
        CopyCodeFromReplacePlanUtils replacePlanUtils = new CopyCodeFromReplacePlanUtils(this.getPageCache(), getView());
        if (!replacePlanUtils.checkSelectDataSize(pkIds)) {
            return;
        }

        Long pkId = (Long)pkIds[0];
        if (!replacePlanUtils.checkReplacePlanData(pkId)) {
            return;
        }

        // The boolean is true for "addbomdata" and false for "updatebomdata", which decides which
        // kind of BOM entries the helper collects for this plan and organisation.
        Set<Long> bomEntryIdSet = replacePlanUtils.getPPBomDataEntryIdSet(pkId, "addbomdata".equals(optype), bizOrgId);
        if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
            // When no BOM entry matches, the plan number is loaded from cache only to build the
            // tip message.
            DynamicObject replacePlan =
                (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(pkId, BOM_REPLACE_FORM, "id,number");
            String orgName = replacePlanUtils.getOrgName(bizOrgId);
            this.getView()
                .showTipNotification(
                    String.format(
                        ResManager.loadKDString("替代方案[%1$s]在业务组织[%2$s]下未找到适配的BOM数据。",
                            "ReplacePlanUserReportFormPlugin_11", "bd-mpdm-formplugin", new Object[0]),
                        replacePlan.getString("number"), orgName));
            return;
        }

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pdm_mftbomlist_f7", true);
        // The operation key becomes the callback action id; closedCallBack uses it to tell add
        // from update.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, optype));
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("entry.id", QCP.in, bomEntryIdSet));
        // Entry-level selection with merged rows switched off, so the returned rows carry entry
        // primary keys limited to bomEntryIdSet.
        listShowParameter.setSelectedEntity("entry");
        listShowParameter.setCustomParam("ismergerows", false);
        listShowParameter.setCaption(replacePlanUtils.getBomF7Caption(optype));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only returns from the BOM F7 list opened by openBatchReplacePlan are processed here;
        // other action ids, or an empty return, fall through with no effect.
        if (event == null) {
            return;
        }

        CopyCodeFromReplacePlanUtils replacePlanUtils = new CopyCodeFromReplacePlanUtils(this.getPageCache(), getView());
        // 操作
        String actID = event.getActionId();
        Object returnDataObj = event.getReturnData();
        ListSelectedRowCollection returnLSRC =
            returnDataObj instanceof ListSelectedRowCollection ? (ListSelectedRowCollection)returnDataObj : null;
        // Comes out as 0 when the return data is not a row collection or has no rows, which skips
        // the add/update branch below.
        int returnLSRCSize = (returnLSRC != null && !returnLSRC.isEmpty()) ? returnLSRC.size() : 0;
        if (StringUtils.isEmpty(actID) || returnDataObj == null) {// 1.判断返回结果。
            return;
        }
        if (("addbomdata".equalsIgnoreCase(actID) || "updatebomdata".equalsIgnoreCase(actID)) && returnLSRCSize > 0) {
            // 2.1 处理选择的BOM集合
            Set<Long> bomEntryIdSelectSet = new HashSet<Long>(16);
            for (int index = 0; index < returnLSRCSize; index++) {
                ListSelectedRow returnLSR = returnLSRC.get(index);
                if (returnLSR == null) {
                    continue;
                }
                Object returnPKObj = returnLSR.getEntryPrimaryKeyValue();
                // A selected row without an entry key stops the whole callback with a tip, and
                // none of the chosen rows are applied.
                if (returnPKObj == null) {
                    String msg = ResManager.loadKDString(
                        "您没有选择BOM分录数据，请在弹出的BOM选择F7界面，表格右上角的工具栏点击[显示全部]后再重试。","ReplacePlanUserReportFormPlugin_27", "bd-mpdm-formplugin", new Object[0]);
                    this.getView().showTipNotification(msg);
                    return;
                }
                Long returnPK = returnPKObj == null ? -1L : Long.parseLong(returnPKObj.toString());
                // Only positive entry ids are kept, so zero or negative keys are dropped silently.
                if (returnPK > 0L) {
                    bomEntryIdSelectSet.add(returnPK);
                }
            }
            
            if (!replacePlanUtils.validBomData(bomEntryIdSelectSet, actID)) {
                return;
            }
            
            // 当前替代方案数据的ID
            ReportList reportList = this.getView().getControl("reportlistap");
            int[] selectedRows = reportList.getEntryState().getSelectedRows();
            Set<Long> selectPKs = getSelectPKs(selectedRows, reportList);
            Object[] pkIds = selectPKs.toArray(new Object[0]);
            Long pkId = (Long)pkIds[0];// 取一个
            // 业务组织
            Long orgId = this.getQFilterOrg();
            // 2.2 处理数据
            if (!replacePlanUtils.addDataMutex(pkId)) {
                return;
            }
            // 执行更新操作
            try {
                // Exceptions are logged and rethrown, and the finally block releases the plan's
                // mutex whatever the outcome.
                replacePlanUtils.execUpdataOp(bomEntryIdSelectSet, pkId, orgId, actID);
            } catch (Exception exception) {
                logger.error(exception);
                throw exception;
            } finally {
                replacePlanUtils.release(pkId);
            }
        }
    }

    private void openReplacePlanLog(Set<Long> selectPKs) {
        // Opens the replacement-plan log list in a new main tab.
        Object[] pkIds = selectPKs.toArray(new Object[0]);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("mpdm_replaceplan_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListFilterParameter listFilter = new ListFilterParameter();
        QFilter qFilter = null;
        // If no plan id is selected, or the first id is 0, the log is filtered by the current
        // business organisation instead of by plan.
        if (pkIds == null || pkIds.length <= 0 || pkIds[0] == null || pkIds[0].equals(0L)) {
            // 业务组织
            Long bizOrgId = this.getQFilterOrg();
            qFilter = new QFilter("org", QCP.equals, bizOrgId);
        } else {

            qFilter = new QFilter("entryentity.replaceplan", QCP.in, pkIds);
        }
        listFilter.setFilter(qFilter);
        // Newest logs first, then grouped by plan and entry sequence.
        listFilter.setOrderBy("createtime desc , entryentity.replaceplan,entryentity.seq");
        listShowParameter.setListFilterParameter(listFilter);
        this.getView().showForm(listShowParameter);
    }

    private Long getQFilterOrg() {
        // Gives the id of the "orgf" filter organisation, or 0 when the field holds no
        // organisation object.
        IDataModel model = this.getModel();
        Object orgFilter = model.getValue("orgf");
        Long orgPk = 0L;
        if (orgFilter instanceof DynamicObject) {
            orgPk = ((DynamicObject)orgFilter).getLong("id");
        }
        return orgPk;
    }

    // 打开替代参数设置界面
    private void showConfigSetForm(Object pkId) {
        // Shows the config form as a 1080x400 modal in EDIT status, with the custom parameter
        // "view" set to true.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("mpdm_bomrepconfig");
        baseShowParameter.setPkId(pkId);
        baseShowParameter.setCustomParam("view", Boolean.TRUE);
        baseShowParameter.setShowTitle(true);
        baseShowParameter
            .setCaption(ResManager.loadKDString("替代参数设置", "ReplacePlanUserReportFormPlugin_29", "bd-mpdm-formplugin", new Object[0]));
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1080px");
        css.setHeight("400px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(baseShowParameter);
    }

    /** 释放锁 **/
    private void releaseLocks(Set<Long> selectPKs) {
        // An empty selection needs no releases.
        if (selectPKs.isEmpty()) {
            return;
        }

        for (Long pk : selectPKs) {
            if (pk == null) {
                continue;
            }
            // Releases the "modify" mutex on the replacement-plan entity for each non-null plan
            // id.
            MutexHelper.release(BOM_REPLACE_FORM, "modify", pk.toString());
        }
    }

    /** 执行具体的操作 **/
    private void execOparation(DynamicObject[] replaceDatas, String optype) {

        // Runs the operation whose key matches optype on all loaded plans as one call, so a single
        // result covers the whole batch.
        OperationResult executeOperate =
            OperationServiceHelper.executeOperate(optype, BOM_REPLACE_FORM, replaceDatas, OperateOption.create());
        boolean success = executeOperate.isSuccess();
        // 用于优化提示信息用
        String opTypeName = transOperationName(optype);
        // 提示单据操作
        if (!success) {
            // On failure the platform's operation-result dialog shows the details, titled with the
            // translated operation name.
            getView().showOperationResult(executeOperate, opTypeName);
        } else {
            StringBuilder successMsg = new StringBuilder();
            successMsg.append(opTypeName)
                .append(ResManager.loadKDString("成功。", "ReplacePlanUserReportFormPlugin_7", "mmc-pdm-formplugin", new Object[0]));
            getView().showSuccessNotification(successMsg.toString());
        }
    }

    /**
     * 优化提示信息
     */
    private String transOperationName(String optype) {
        // Gives the localised name for the six status operations and an empty string for any other
        // key.
        String opTypeName = "";
        switch (optype) {
            case "submit":
                opTypeName = ResManager.loadKDString("提交", "ReplacePlanUserReportFormPlugin_1", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "unsubmit":
                opTypeName = ResManager.loadKDString("撤销", "ReplacePlanUserReportFormPlugin_2", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "audit":
                opTypeName = ResManager.loadKDString("审核", "ReplacePlanUserReportFormPlugin_3", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "unaudit":
                opTypeName = ResManager.loadKDString("反审核", "ReplacePlanUserReportFormPlugin_4", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "disable":
                opTypeName = ResManager.loadKDString("禁用", "ReplacePlanUserReportFormPlugin_5", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "enable":
                opTypeName = ResManager.loadKDString("启用", "ReplacePlanUserReportFormPlugin_6", "mmc-pdm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return opTypeName;
    }

    /**
     * 载入替代方案数据
     */
    private DynamicObject[] loadReplacePlan(Set<Long> selectPKs) {
        // An empty dynamic object is created only to get the plan entity's type, which the bulk
        // load by PK then needs.
        DynamicObject replacePlan = ORM.create().newDynamicObject(BOM_REPLACE_FORM);
        DynamicObject[] replaceDatas =
            BusinessDataServiceHelper.load(selectPKs.toArray(new Object[0]), replacePlan.getDynamicObjectType());
        return replaceDatas;
    }

    /**
     * 刷新前先校验查询form的数据是否完整
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // The base result is kept, and a missing production organisation can only turn it to
        // false.
        boolean verifyFlag = super.verifyQuery(queryParam);

        // 过滤面板数据验证：
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject orgFilter = (DynamicObject)filterInfo.getDynamicObject("orgf");

        // A missing "orgf" filter blocks the query and shows an error asking for a production
        // organisation.
        if (!(orgFilter instanceof DynamicObject)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("生产组织不能为空，请填写生产组织。",
                    "ReplacePlanUserReportFormPlugin_9", "mmc-pdm-formplugin", new Object[0]));
            verifyFlag = false;
        }

        return verifyFlag;
    }

    // 导出
    public void exportInitialize(ReportExportInitializeEvent event) {
        // Export merges cells by business keys rather than row ids. Head columns merge within the
        // same plan number. Main columns merge within number plus main material number, and
        // replacement columns within number plus replacement material number.
        List<MergeColumnRule> rules = new ArrayList<>(10);

        // 替代编码
        List<String> headGroupColumns = new ArrayList<>(1);
        headGroupColumns.add("number");
        List<String> headMergeColumns = this.getHeadMergeColums();
        rules.add(new MergeColumnRule(headGroupColumns, headMergeColumns));
        // 主件
        List<String> mainGroupColumns = new ArrayList<>(1);
        mainGroupColumns.add("number");
        mainGroupColumns.add("maternumber");
        List<String> mainMergeColumns = this.getMainMergeColums();
        // Example: two exported rows with plan number and main material number both equal get
        // their main columns merged, even if their replacement materials differ.
        rules.add(new MergeColumnRule(mainGroupColumns, mainMergeColumns));
        // 替代
        List<String> repGroupColumns = new ArrayList<>(1);
        repGroupColumns.add("number");
        repGroupColumns.add("repmaternumber");
        List<String> repMergeColumns = this.getRepMergeColums();
        rules.add(new MergeColumnRule(repGroupColumns, repMergeColumns));
        event.setMergeColumnRules(rules);
    }

    /**
     * Head group of the export merge rules: plan id plus the plan-level fields.
     */
    private List<String> getHeadMergeColums() {
        List<String> columns = new ArrayList<>(16);
        columns.add("id");
        columns.add("createorg");
        columns.add("number");
        columns.add("name");
        columns.add("replacemethod");
        columns.add("replacestra");
        columns.add("status");
        columns.add("enable");
        columns.add("bomuser");
        return columns;
    }

    /**
     * Main-material group of the export merge rules, starting with its entry id.
     */
    private List<String> getMainMergeColums() {
        List<String> columns = new ArrayList<>(16);
        columns.add("mainmaterentryid");
        columns.add("priority");
        columns.add("material");
        columns.add("maternumber");
        columns.add("matername");
        columns.add("modelnum");
        columns.add("auxpty");
        columns.add("bomversion");
        columns.add("isreplace");
        columns.add("unit");
        columns.add("mole");
        columns.add("deno");
        columns.add("useratio");
        return columns;
    }

    /**
     * Replacement-material group of the export merge rules, starting with its entry id.
     */
    private List<String> getRepMergeColums() {
        List<String> columns = new ArrayList<>(32);
        columns.add("repmaterentryid");
        columns.add("reppriority");
        columns.add("repmaterial");
        columns.add("repmaternumber");
        columns.add("repmatername");
        columns.add("repmodelnum");
        columns.add("repauxpty");
        columns.add("repbomversion");
        columns.add("isrep");
        columns.add("repunit");
        columns.add("repqtytype");
        columns.add("repmole");
        columns.add("repdeno");
        columns.add("repeffectdate");
        columns.add("repinvaliddate");
        columns.add("repuseratio");
        columns.add("repfixscrap");
        columns.add("repscraprate");
        return columns;
    }
}
