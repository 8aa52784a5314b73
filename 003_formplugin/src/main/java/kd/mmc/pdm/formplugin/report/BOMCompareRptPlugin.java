/*
 * Runs a report form that compares two BOMs side by side. Most filter fields for the first BOM
 * have a matching field ending in 1 for the second BOM. Defaults are set when query parameters are
 * initialised and again when data is bound. Lookups on the filter panel are narrowed by the user's
 * permitted organisations and by the chosen material, and verifyQuery collects every missing or
 * out-of-range condition into one message before a query runs. After rows return, processRowData
 * fills in the quantity difference and can drop rows that show no difference, while the
 * compare-field setting is edited in a modal form whose close callback reads the user's choice
 * from a distributed cache.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMCompareFieldSetBusiness;
import kd.mmc.pdm.common.util.CommonUtils;

public class BOMCompareRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Key of the text box that shows the chosen compare fields as labels; a click on it opens the
     * setting form through click(), and initCompareField and closedCallBack write label JSON into
     * it.
     */
    private static String FIELD_SET_SHOW = "fieldsetshow";

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {

        // Both organisation fields start from the organisation in the current request context;
        // initOrg decides whether that organisation is actually filled in.
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        //组织字段默认值
        initOrg(orgId);
        //设置默认值
        this.getModel().setValue("expandconfig", 1637711947497568256L);
        this.getModel().setValue("expandconfig1", 1637711947497568256L);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);

        // Material fields get both before and after F7 listeners, while the org, version and
        // config code fields below get only the before listener, which adds filters or blocks the
        // lookup; each control is null-checked before a listener is attached.
        BasedataEdit mater1 = (BasedataEdit) this.getControl("material");
        BasedataEdit mater2 = (BasedataEdit) this.getControl("material1");
        if(mater1 != null) {
            mater1.addBeforeF7SelectListener(this);
            mater1.addAfterF7SelectListener(this);
        }
        if(mater2 != null) {
            mater2.addBeforeF7SelectListener(this);
            mater2.addAfterF7SelectListener(this);
        }

        BasedataEdit org = (BasedataEdit) this.getControl("org");
        BasedataEdit org1 = (BasedataEdit) this.getControl("org1");
        if(org != null) {
            org.addBeforeF7SelectListener(this);
        }
        if(org1 != null) {
            org1.addBeforeF7SelectListener(this);
        }

        BasedataEdit version = (BasedataEdit) this.getControl("bomversion");
        BasedataEdit version1 = (BasedataEdit) this.getControl("bomversion1");
        if(version != null) {
            version.addBeforeF7SelectListener(this);
        }
        if(version1 != null) {
            version1.addBeforeF7SelectListener(this);
        }
        BasedataEdit configcode = (BasedataEdit) this.getControl("configcode");
        BasedataEdit configcode1 = (BasedataEdit) this.getControl("configcode1");
        if(configcode != null) {
            configcode.addBeforeF7SelectListener(this);
        }
        if(configcode1 != null) {
            configcode1.addBeforeF7SelectListener(this);
        }

        // Clicks on the compare-field text box reach click(), which opens the setting form.
        TextEdit text = (TextEdit) this.getControl(FIELD_SET_SHOW);
        text.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

       // Resets the compare-field setting to all seven fields, all selected, each time data is
       // bound.
       initCompareField();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();

        //组织
        DynamicObject org = null;
        String tagName = "";

        // Every second-BOM key used here ends in 1 (org1, material1, bomversion1, configcode1), so
        // the side is picked from the key, and the message chosen here names that side.
        if(key.contains("1")) {
            org = (DynamicObject)this.getModel().getValue("org1");

            tagName = ResManager.loadKDString("BOM二 : 使用组织不能为空。","BOMCompareRptPlugin_0","mmc-pdm-formplugin");
        }else {
            org = (DynamicObject)this.getModel().getValue("org");

            tagName = ResManager.loadKDString("BOM一 : 使用组织不能为空。","BOMCompareRptPlugin_1","mmc-pdm-formplugin");
        }

        // Any lookup other than the organisation itself needs that side's organisation first,
        // otherwise the lookup is cancelled with a notice; the method still goes on to add the
        // filters below.
        if (CommonUtils.isNull(org) && !StringUtils.equals(key, "org") && !StringUtils.equals(key, "org1")) {
            //使用组织不能为空
            this.getView().showErrorNotification(tagName);
            event.setCancel(true);
        }

        //增加基础资料过滤
        ListShowParameter fParameter = (ListShowParameter) event.getFormShowParameter();


        ListFilterParameter filterParameter = fParameter.getListFilterParameter();

        // Filters added to this list narrow the rows that the lookup list shows.
        List<QFilter> qList = filterParameter.getQFilters();

        if(StringUtils.equals(key, "org") || StringUtils.equals(key, "org1")) {
            //BOM组织
            RequestContext requestContext = RequestContext.get();
            long userID = Long.parseLong(requestContext.getUserId());
            String formId = this.getView().getFormShowParameter().getFormId();
            // Asks for the organisations this user may use for this form under the pdm app and the
            // given permission item; if the user has permission on all organisations no filter is
            // added, otherwise the list is limited to the returned ids.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userID), BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");


            if (!hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
                qList.add(new QFilter("id", "in", orgIds));
            }
        }else if(StringUtils.equals(key, "bomversion")){
            DynamicObject material = (DynamicObject)this.getModel().getValue("material");
            // A version can be chosen only once a material is set on BOM one, and the versions
            // shown are then limited to that material's id.
            if(material == null){
                //BOM一:请先填写产品编码。
                this.getView().showErrorNotification(ResManager.loadKDString("BOM一: 请先填写产品编码。","BOMCompareRptPlugin_2","mmc-pdm-formplugin"));
                event.setCancel(true);
                return;
            }
            long matId = Long.parseLong(material.getPkValue().toString());
            qList.add(new QFilter("material", "=", matId));
        }else if(StringUtils.equals(key, "bomversion1")){
            // The same rule applies to BOM two, reading material1.
            DynamicObject material = (DynamicObject)this.getModel().getValue("material1");
            if(material == null){
                //BOM二:请先填写产品编码。
                this.getView().showErrorNotification(ResManager.loadKDString("BOM二: 请先填写产品编码。","BOMCompareRptPlugin_3","mmc-pdm-formplugin"));
                event.setCancel(true);
                return;
            }
            long matId = Long.parseLong(material.getPkValue().toString());
            qList.add(new QFilter("material", "=", matId));
        }

    }

    /**
     * 初始化组织字段默认值
     * 如果当前组织属性是生产才允许带出,否则使用组织字段默认值为空
     */
    public void initOrg(Long orgId){

        // An org id of 0 clears only org and returns early, so org1 keeps whatever value it had.
        IReportView view = this.getView();
        IDataModel model = view.getModel();

        if(orgId.longValue()==0) {
            model.setValue("org", 0L);
            return ;
        }
        // Loads only the produce flag from cache and compares it as the text "true", so both sides
        // are filled only for a production organisation and are set to 0 otherwise.
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org","fisproduce,id");
        String isproduce = orgObj.getString("fisproduce");
        //组织属性是生产才会填充
        if("true".equals(isproduce)) {

            model.setValue("org", orgId);
            model.setValue("org1", orgId);
        }else {
            //不符合条件清空
            model.setValue("org", 0L);
            model.setValue("org1", 0L);
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        //查询条件
        FilterInfo filterInfo = queryParam.getFilter();

        // Every failed check appends one line, so the user sees all problems in a single message
        // instead of one per query attempt.
        StringBuilder error = new StringBuilder();

        String tag1 = ResManager.loadKDString("BOM一 : ","BOMCompareRptPlugin_4","mmc-pdm-formplugin");
        String tag2 = ResManager.loadKDString("BOM二 : ","BOMCompareRptPlugin_5","mmc-pdm-formplugin");

        // Each demand quantity must be above zero, because a compareTo result from zero of 0 or
        // more means the value is not positive; for example 0 and -1 fail and 0.5 passes.
        BigDecimal demandcount = (BigDecimal) filterInfo.getBigDecimal("demandcount");
        BigDecimal demandcount1 =(BigDecimal) filterInfo.getBigDecimal("demandcount1");

        Boolean flag = Boolean.TRUE;
        if (CommonUtils.isNull(filterInfo.getValue("org"))) {
            error.append(tag1).append(ResManager.loadKDString("使用组织不能为空。","BOMCompareRptPlugin_6","mmc-pdm-formplugin")).append('\n');
        }
        if (CommonUtils.isNull(filterInfo.getValue("material"))) {
            error.append(tag1).append(ResManager.loadKDString("产品编码不能为空。","BOMCompareRptPlugin_7","mmc-pdm-formplugin")).append('\n');
        }
        if (CommonUtils.isNull(filterInfo.getValue("expandconfig"))) {
            error.append(tag1).append(ResManager.loadKDString("BOM展开设置不能为空。","BOMCompareRptPlugin_8","mmc-pdm-formplugin")).append('\n');
        }
        if (BigDecimal.ZERO.compareTo(demandcount)>=0) {
            error.append(tag1).append(ResManager.loadKDString("需求数量必须大于0。","BOMCompareRptPlugin_9","mmc-pdm-formplugin")).append('\n');
        }

        // The same four checks repeat for BOM two, using the tag for that side.
        if (CommonUtils.isNull(filterInfo.getValue("org1")) ) {
            error.append(tag2).append(ResManager.loadKDString("使用组织不能为空。","BOMCompareRptPlugin_6","mmc-pdm-formplugin")).append('\n');
        }
        if (CommonUtils.isNull(filterInfo.getValue("material1")) ) {
            error.append(tag2).append(ResManager.loadKDString("产品编码不能为空。","BOMCompareRptPlugin_7","mmc-pdm-formplugin")).append('\n');
        }
        if (CommonUtils.isNull(filterInfo.getValue("expandconfig1"))) {
            error.append(tag2).append(ResManager.loadKDString("BOM展开设置不能为空。","BOMCompareRptPlugin_8","mmc-pdm-formplugin")).append('\n');
        }
        if (BigDecimal.ZERO.compareTo(demandcount1)>=0) {
            error.append(tag2).append(ResManager.loadKDString("需求数量必须大于0。","BOMCompareRptPlugin_9","mmc-pdm-formplugin")).append('\n');
        }

        //查询日期
        if (CommonUtils.isNull(filterInfo.getValue("searchdate")) ) {
            error.append(ResManager.loadKDString("查询日期不能为空。","BOMCompareRptPlugin_10","mmc-pdm-formplugin")).append('\n');
        }

        // 展开方式需选择
        String showtype = filterInfo.getString("showtype");
        // Search date, expansion type and level count apply to both BOMs, so their messages carry
        // no side tag.
        if (showtype == null || "".equals(showtype)) {
            error.append(ResManager.loadKDString("请选择展开方式。","BOMCompareRptPlugin_11","mmc-pdm-formplugin")).append('\n');
        }

        int levelCount = filterInfo.getInt("levelcount");
        // Levels 1 to 30 inclusive pass; for example 0 and 31 fail and 30 passes.
        if (levelCount < 1 || levelCount > 30){
            error.append(ResManager.loadKDString("展开层数必须在1-30范围内。","BOMCompareRptPlugin_23","mmc-pdm-formplugin")).append('\n');
        }

        //仅显示差异
        if(!filterInfo.getBoolean("isstandardqty") && !filterInfo.getBoolean("isvaliddate") && !filterInfo.getBoolean("isinvaliddate") && filterInfo.getBoolean("isdisplaydiffer")){
            // Showing only differences needs at least one of standard quantity, valid date or
            // invalid date to be compared; with none selected, processRowData would find no row
            // different and would drop every row.
            error.append(ResManager.loadKDString("仅显示差异时，请至少选择一项比较内容。","BOMCompareRptPlugin_12","mmc-pdm-formplugin")).append('\n');
        }

        if (error.length() > 0) {
            this.getView()
                    .showMessage(
                            ResManager.loadKDString("请按提示进行操作。","BOMCompareRptPlugin_13","mmc-pdm-formplugin"),
                            error.toString(), MessageTypes.Default);
            flag = false;
        }

        // The query goes ahead only if the base check passes and no error was collected; the base
        // check is evaluated first, so it runs even when errors were found.
        return super.verifyQuery(queryParam) && flag;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        //Model
        IDataModel model = getModel();

        // Changing BOM one's material clears the config code, replace number and version that
        // depend on it, and this happens before the null check, so clearing the material clears
        // them too.
        if (StringUtils.equals(key, "material")) {
            //清空版本、物料替代号、组件替代号等字段
            model.setValue("configcode", null);
            model.setValue("replaceno", null);
            model.setValue("bomversion", null);

            DynamicObject materialObj = (DynamicObject) model.getValue("material");
            if(materialObj == null){
                return;
            }
            // The material's base unit is copied into matunit, and a material without a base unit
            // stops the change with a business error.
            DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
            if (baseUnit == null) {
                throw new KDBizException(ResManager.loadKDString("物料对应的基本单位为空。","BOMCompareRptPlugin_14","mmc-pdm-formplugin"));
            }
            model.setValue("matunit", baseUnit);
        }

        // BOM two's material is handled the same way, using its fields ending in 1.
        if (StringUtils.equals(key, "material1")) {
            //清空版本、物料替代号、组件替代号等字段
            model.setValue("configcode1", null);
            model.setValue("replaceno1", null);
            model.setValue("bomversion1", null);

            DynamicObject materialObj = (DynamicObject) model.getValue("material1");
            if(materialObj == null){
                return;
            }
            DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
            if (baseUnit == null) {
                throw new KDBizException(ResManager.loadKDString("物料对应的基本单位为空。","BOMCompareRptPlugin_14","mmc-pdm-formplugin"));
            }
            model.setValue("matunit1", baseUnit);
        }
    }


    /**
     * Reloads the BOM type by the id of the given object, reading only id, status and enable from
     * cache; the argument must not be null because its id is read first.
     */
    public DynamicObject getBomType(DynamicObject bomtypeObj) {

        long id = bomtypeObj.getLong("id");

        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomtype", "id,status,enable", new QFilter[] {
                new QFilter("id", "=", id)
        });
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //查询条件
        FilterInfo filterInfo = queryParam.getFilter();
        BigDecimal zero = new BigDecimal("0");
        // The four compare options come from the query filter, and each row is checked only
        // against the options that are switched on.
        Boolean isstandardqty = (Boolean) filterInfo.getValue("isstandardqty");

        Boolean isvaliddate = (Boolean) filterInfo.getValue("isvaliddate");

        Boolean isinvaliddate = (Boolean) filterInfo.getValue("isinvaliddate");

        Boolean isdisplaydiffer = (Boolean) filterInfo.getValue("isdisplaydiffer");

        Boolean isdiffer = false;

        // Rows to drop are gathered in a separate collection of the same type and parent and
        // removed after the loop, so the index-based loop is never disturbed by removals.
        DynamicObjectCollection delCol = new DynamicObjectCollection(rowData.getDynamicObjectType(), rowData.getParent());

        //处理用量及日期差异
        for (int i = 0; i < rowData.size();i++){
            isdiffer = false;
            DynamicObject row = (DynamicObject)rowData.get(i);
            // A missing date is replaced by the same fixed instant on both sides, so two missing
            // dates count as equal, while a missing date and a set date count as different.
            Date validdate1 = row.getDate("entryvaliddate") == null ? new Date(1) : row.getDate("entryvaliddate");
            Date validdate2 = row.getDate("entryvaliddate1") == null ? new Date(1) : row.getDate("entryvaliddate1");
            Date invaliddate1 = row.getDate("entryinvaliddate") == null ? new Date(1) : row.getDate("entryinvaliddate");
            Date invaliddate2 = row.getDate("entryinvaliddate1") == null ? new Date(1) : row.getDate("entryinvaliddate1");
            BigDecimal qty1 = (BigDecimal)row.getBigDecimal("commonusedleft");
            BigDecimal qty2 = (BigDecimal)row.getBigDecimal("commonusedright");

            // The larger precision of the two quantities is used as the scale of the difference,
            // with rounding mode 4 (half up); for example, 1.25 (precision 3) and 0.5 (precision
            // 1) give 0.75 set to scale 3, which is 0.750 and is stored as the text 0.75 after
            // trailing zeros are stripped.
            int precision = qty1.precision();
            if(precision < qty2.precision()){
                precision = qty2.precision();
            }
            BigDecimal qtydiffer = qty1.subtract(qty2).abs().setScale(precision, 4);
            row.set("qtydiffer", qtydiffer.stripTrailingZeros().toPlainString());

            // A row differs if any enabled option finds a difference; quantities are compared with
            // compareTo, so 0.00 and 0 count as equal.
            if(isstandardqty && qtydiffer.compareTo(zero) != 0){
                //字段差异
                isdiffer = true;
            }
            if(isvaliddate && !validdate1.equals(validdate2)){
                //字段差异
                isdiffer = true;
            }
            if(isinvaliddate && !invaliddate1.equals(invaliddate2)){
                //字段差异
                isdiffer = true;
            }

            // Rows without any difference are dropped only when showing differences alone is
            // selected; otherwise every row is kept.
            if(!isdiffer && isdisplaydiffer ){
                delCol.add(row);
            }
        }
        rowData.removeAll(delCol);
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);

        evt.getFormatedFilterString();
   }
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {



        // Only these four columns get sorting and filtering turned on, and the other columns are
        // left as the events set them.
        Set<String> set = new TreeSet<>(Arrays.asList("entrymaterialattr","entrymaterialid","productmaterialid","productmaterialid1"));
        for (SortAndFilterEvent sort : allColumns)
        {
            if (!set.contains(sort.getColumnName()))
                continue;
            sort.setSort(true);
            sort.setFilter(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String sourceFldKey = source.getKey();

        //比较字段设置
        if (FIELD_SET_SHOW.equals(sourceFldKey)) {
            // Only the compare-field text box opens the setting form; every other click reaches
            // only the base class.
            this.showConfigSetForm();
        }
    }

    private void showConfigSetForm(){

        // Opens the compare-field setting as a 960 by 330 pixel modal in edit status, with the
        // custom parameter view set to true; the close callback action id fieldSet is the one
        // closedCallBack matches to read the result back.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("pdm_bomcompare_field");
        baseShowParameter.setCustomParam("view",Boolean.TRUE);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCaption(ResManager.loadKDString("比较维护设置","BOMCompareRptPlugin_15","mmc-pdm-formplugin"));
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this,"fieldSet");
        baseShowParameter.setCloseCallBack(closeCallBack);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("330px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        // 打开比较字段设置
        this.getView().showForm(baseShowParameter);
    }


    private void initCompareField(){

        IReportView view = this.getView();
        IDataModel model = view.getModel();

        // fieldset holds the raw field keys and fieldsetshow holds the localized labels for the
        // same seven fields, all set to true; closedCallBack later rebuilds both from the user's
        // saved choice using the same key-to-label pairs.
        JSONObject obj = new JSONObject();
        obj.put("entrymaterialId", true);
        obj.put("entryversion", true);
        obj.put("entrymaterialattr", true);
        obj.put("entryauxproperty", true);
        obj.put("entryqtytype", true);
        obj.put("entryunit", true);
        obj.put("entryisreplace", true);

        JSONObject retJson = new JSONObject();
        retJson.put(ResManager.loadKDString("组件编码","BOMCompareRptPlugin_16","mmc-pdm-formplugin"),true);
        retJson.put(ResManager.loadKDString("BOM版本","BOMCompareRptPlugin_17","mmc-pdm-formplugin"),true);
        retJson.put(ResManager.loadKDString("物料属性","BOMCompareRptPlugin_18","mmc-pdm-formplugin"),true);
        retJson.put(ResManager.loadKDString("辅助属性","BOMCompareRptPlugin_19","mmc-pdm-formplugin"),true);
        retJson.put(ResManager.loadKDString("用量类型","BOMCompareRptPlugin_20","mmc-pdm-formplugin"),true);
        retJson.put(ResManager.loadKDString("基本单位","BOMCompareRptPlugin_21","mmc-pdm-formplugin"),true);
        retJson.put(ResManager.loadKDString("替代件","BOMCompareRptPlugin_22","mmc-pdm-formplugin"),true);

        model.setValue("fieldsetshow", retJson.toString());
        model.setValue("fieldset", obj.toString());
        view.updateView("fieldsetshow");
        view.updateView("fieldset");//刷新界面
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IReportView view = this.getView();
        IDataModel model = view.getModel();

        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("fieldSet".equals(actionId)) {
            // The saved setting is read from a shared distributed cache under a key built from the
            // current user id, so each user has a separate entry; a missing or empty entry leaves
            // the current setting untouched.
            RequestContext rc = RequestContext.get();
            long userId = rc.getCurrUserId();
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bom-compare-fieldset");
            String dateKey = "bom-compare-fieldset-" + userId;
            String jsonStr = (String)cache.get(dateKey);

            if (jsonStr == null || "".equals(jsonStr)) {
                return ;
            }
            JSONObject jsonObj = JSONObject.parseObject(jsonStr);

            // Each of the seven known keys is mapped to its localized label with its flag; keys
            // outside those seven get no label, but their flag is still checked.
            Set<Map.Entry<String, Object>> entrySet = jsonObj.entrySet();
            JSONObject retJson = new JSONObject();
            List<String> delList = new ArrayList<String>(entrySet.size());
            for(Map.Entry<String, Object> entry: entrySet){
                String field = entry.getKey();
                Object value = entry.getValue();
                if("entrymaterialId".equals(field)){
                    retJson.put(ResManager.loadKDString("组件编码","BOMCompareRptPlugin_16","mmc-pdm-formplugin"),value);
                }
                if("entryversion".equals(field)){
                    retJson.put(ResManager.loadKDString("BOM版本","BOMCompareRptPlugin_17","mmc-pdm-formplugin"),value);
                }
                if("entrymaterialattr".equals(field)){
                    retJson.put(ResManager.loadKDString("物料属性","BOMCompareRptPlugin_18","mmc-pdm-formplugin"),value);
                }
                if("entryauxproperty".equals(field)){
                    retJson.put(ResManager.loadKDString("辅助属性","BOMCompareRptPlugin_19","mmc-pdm-formplugin"),value);
                }
                if("entryqtytype".equals(field)){
                    retJson.put(ResManager.loadKDString("用量类型","BOMCompareRptPlugin_20","mmc-pdm-formplugin"),value);
                }
                if("entryunit".equals(field)){
                    retJson.put(ResManager.loadKDString("基本单位","BOMCompareRptPlugin_21","mmc-pdm-formplugin"),value);
                }
                if("entryisreplace".equals(field)){
                    retJson.put(ResManager.loadKDString("替代件","BOMCompareRptPlugin_22","mmc-pdm-formplugin"),value);
                }
                //是否让比较
                boolean isCompare = (Boolean)value;
                // Every value must be a Boolean because it is cast directly, and fields set to
                // false are collected as not compared.
                if(!isCompare){
                    //不比较需要删除
                    delList.add(field);
                }
            }
            //删掉未选择的字段数据
            BOMCompareFieldSetBusiness.delField(delList);

            // After the unchosen keys are passed to delField, both model fields are overwritten
            // with the new labels and the raw JSON and refreshed on screen, so fieldset always
            // mirrors the cached choice exactly.
            model.setValue("fieldsetshow", retJson.toString());
            model.setValue("fieldset", jsonObj.toString());
            view.updateView("fieldsetshow");
            view.updateView("fieldset");//刷新界面
        }
    }

}
