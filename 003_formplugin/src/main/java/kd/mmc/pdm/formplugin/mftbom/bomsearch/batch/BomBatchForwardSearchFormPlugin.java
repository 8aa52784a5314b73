/*
 * Drives a batch forward BOM search report page on which the user fills a "queryentry" grid of
 * materials, quantities and units, then runs the report over all rows at once. Editing a material
 * row clears its dependent fields and refills the unit and, optionally, the default configured
 * code. Before a query, verifyQuery checks the header and every row; beforeQuery then copies the
 * whole grid into the query's custom parameters for the report side. Rows can also be bulk-loaded:
 * the import operation opens a modal import form, and the JSON it returns is written into the grid
 * by addToEntry.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Specialises the shared batch search plugin for forward search: it adds grid-level field
 * reactions, F7 filtering, validation and Excel row loading on top of the parent's behaviour.
 */
public class BomBatchForwardSearchFormPlugin extends BomBatchSearchFormPlugin{
    private static Log log = LogFactory.getLog(BomBatchForwardSearchFormPlugin.class);
    /**
     * Column order for TableValueSetter in addToEntry; each row array built there must add its
     * values in exactly this order, or values land in the wrong columns.
     */
    private static String[] fieldArray = new String[]{
            "querymaterial",
            "querybomversion",
            "queryconfigurecode",
            "queryinsteadnum",
            "queryqty",
            "queryunit"
    };

    /**
     * Returns the fields allowed for sorting and header filtering, which verifyQuery also uses to
     * reject unsupported head filters. Showtype "A" additionally permits "level" and "bomlevel";
     * any other showtype, including null, gets the shorter set. A new TreeSet is built on each
     * call, so callers may modify it.
     */
    @Override
    public Set<String> sortAndFilterFieldSet(){
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String showType = (String)model.getValue("showtype");
        if("A".equals(showType)){
            return new TreeSet<>(Arrays.asList("level",
                    "bomlevel",
                    "entrymaterialattr",
                    "rootmaterialid",
                    "rootconfigcode",
                    "materialid",
                    "entrymaterialid",
                    "entryconfigcode",
                    "entryqtytype",
                    "featuretype",
                    "featuretypename"));
        }
        return new TreeSet<>(Arrays.asList(
                "entrymaterialattr",
                "rootmaterialid",
                "rootconfigcode",
                "materialid",
                "entrymaterialid",
                "entryconfigcode",
                "entryqtytype",
                "featuretype",
                "featuretypename"));
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // The parent's defaults are applied first, so the expand configuration set next replaces
        // any value the parent put there.
        super.initDefaultQueryParam(queryParam);
        //默认正查展开配置
        this.getModel().setValue("bomexpandconfig", 1637711947497568256L);
    }

    private boolean isDefaultConfigcode(){
        return (boolean) this.getModel().getValue("defaultconfigcode");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The page cache flag lets other code write fields without triggering these cascades; when
        // it is "true", every change is ignored.
        if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))){
            return;
        }
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change is read; a change set holding several rows has its other rows
        // ignored here.
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        IFormView view = getView();
        IDataModel model = view.getModel();
        if ("querymaterial".equals(propertyName)) {
            //更新BOM版本，替代号，计量单位
            model.setValue("querybomversion",null, rowIndex);
            model.setValue("queryconfigurecode",null, rowIndex);
            model.setValue("queryinsteadnum",null, rowIndex);
            model.setValue("queryunit",null, rowIndex);
            if(newValue == null){
                return ;
            }
            DynamicObject materialObj = (DynamicObject)newValue;
            DynamicObject baseUnit = (DynamicObject)materialObj.get("baseunit");
            // With no base unit, the method stops after showing the tip, so the default configured
            // code is not filled and the row is not refreshed.
            if(baseUnit == null){
                this.getView().showTipNotification(ResManager.loadKDString("物料对应的基本单位为空。","BomBatchForwardSearchFormPlugin_0",
                        "mmc-pdm-formplugin",new Object[0]));
                return;
            }
            model.setValue("queryunit",baseUnit, rowIndex);

            // Uses the "defaultconfigcode" checkbox; getDefaultConfigCode may return null, in
            // which case the field simply stays empty.
            if(isDefaultConfigcode()){
                DynamicObject configCode = getDefaultConfigCode(materialObj);
                model.setValue("queryconfigurecode", configCode, rowIndex);
            }

            view.updateView("querybomversion", rowIndex);
            view.updateView("queryconfigurecode", rowIndex);
            view.updateView("queryinsteadnum", rowIndex);
            view.updateView("queryunit", rowIndex);
        }else if("showtype".equals(propertyName)){
            // The "isshowlast" option is hidden for showtype "A" and shown for every other value.
            String showType = (String) model.getValue("showtype");
            if("A".equals(showType)){
                view.setVisible(false, "isshowlast");
                view.updateView();
            }else{
                view.setVisible(true,"isshowlast");
                view.updateView();
            }
        }else if("defaultconfigcode".equals(propertyName)){
            // Only switching the box on fills the codes; switching it off leaves the existing
            // codes in place. Rows without a material are skipped, and each filled row is
            // refreshed individually.
            if((boolean)newValue == true){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
                if(entryEntity == null || entryEntity.isEmpty()){
                    return;
                }
                for(int i = 0; i < entryEntity.size(); i++){
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject material = entry.getDynamicObject("querymaterial");
                    if(material != null){
                        DynamicObject configCode = getDefaultConfigCode(material);
                        model.setValue("queryconfigurecode", configCode, i);
                        view.updateView("queryconfigurecode", i);
                    }
                }
            }
        }
    }

    /**
     * Looks up the configured code marked as default for the material's id, reading through the
     * platform cache. If no record matches, the result is null.
     */
    private DynamicObject getDefaultConfigCode(DynamicObject material){
        if(material == null){
            return null;
        }
        long matId = material.getLong("id");
        QFilter matfilter = new QFilter("material", "=",matId);
        QFilter isDefault = new QFilter("isdefault", "=", "1");
        DynamicObject configcodeObj = BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode", new QFilter[]{
            matfilter, isDefault
        });
        return configcodeObj;
    }

    /**
     * Builds the export file name from a localized prefix plus the parent's getExcelName of the
     * search date and org, adding it to the list before the parent handles that list.
     */
    @Override
    public void setExcelName(List<String> list){
        String name = ResManager.loadKDString("BOM批量正查_","BomBatchForwardSearchFormPlugin_1",
                "mmc-pdm-formplugin",new Object[0]);
        Date searchDate = (Date)this.getModel().getValue("searchdate");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        name = name + getExcelName(searchDate, org);
        list.add(name);
        super.setExcelName(list);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //添加转换用户自定义参数
        addCustomParam(queryParam);
        super.beforeQuery(queryParam);
        // Collapses the filter panel and reveals the toolbar and report list once a query starts.
        ReportFilter reportfilterap = (ReportFilter)this.getControl("reportfilterap");
        reportfilterap.setCollapse(true);

        this.getView().setVisible(true,  new String[]{"toolbarap","reportlistap"});
    }

    /**
     * 添加转换用户自定义参数
     * @param queryParam
     */
    public void addCustomParam(ReportQueryParam queryParam){
        // Any existing custom parameters are kept; the grid is put under "queryentry", replacing
        // an earlier entry with that key.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
        Map<String, Object> customParamMap = queryParam.getCustomParam();
        if(customParamMap == null){
            customParamMap = new HashMap<>(16);
        }
        customParamMap.put("queryentry", entryEntity);
        queryParam.setCustomParam(customParamMap);
    }

    /**
     * Adjusts the selection lists opened from the grid's base-data fields. It stops early when
     * there is no list-style show parameter or list filter. Material selection is refused until an
     * org is set, and the version list is limited to versions of the row's material.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty srcDEP = e.getProperty();
        String srcDEPName = srcDEP == null?null:srcDEP.getName();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        FormShowParameter fsp = e.getFormShowParameter();

        if (fsp == null) {
            return;
        }

        ListShowParameter lsp = fsp instanceof ListShowParameter?(ListShowParameter)fsp:null;
        ListFilterParameter lfp = lsp == null?null:lsp.getListFilterParameter();

        if(lsp == null){
            return;
        }

        if(lfp == null){
            return;
        }
        // The row index comes from the event, so filtering uses the material of the same grid row
        // as the version being picked.
        int rowIndex = e.getRow();

        if("querymaterial".equalsIgnoreCase(srcDEPName)){
            //选择物料前须先填写使用组织
            DynamicObject orgObj = (DynamicObject) model.getValue("org");
            if(orgObj == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。","BomBatchForwardSearchFormPlugin_2",
                        "mmc-pdm-formplugin",new Object[0]));
                e.setCancel(true);
                return;
            }
        }

        List<QFilter> qFilterList = new ArrayList<>();
        // With no material on the row, no filter is added and the version list opens unfiltered.
        if("querybomversion".equalsIgnoreCase(srcDEPName)){
            //过滤bom版本
            DynamicObject materialInfoObj = (DynamicObject) model.getValue("querymaterial", rowIndex);
            if(materialInfoObj != null){
                qFilterList.add(new QFilter("material", "=", materialInfoObj.getPkValue()));
            }
        }

        // The list filters are replaced, not appended to, and only when at least one filter was
        // built.
        if(!MMCUtils.isEmptyList(qFilterList)){
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }

    }

    /**
     * Validates before running the report and returns false after showing a tip at the first
     * failure. Checks run in order: showtype present, head filters supported by that showtype,
     * search date, expand configuration, org, every row's material and quantity, and finally row
     * count against the configured maximum.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam){
        FilterInfo filterInfo = queryParam.getFilter();
        //查询时间
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject org = filterInfo.getDynamicObject("org");
        //BOM展开设置
        DynamicObject bomexpandconfig = filterInfo.getDynamicObject("bomexpandconfig");
        //展开方式
        String showtype = filterInfo.getString("showtype");
        if(showtype != null && !"".equals(showtype)){
            List<QFilter> headFilters = filterInfo.getHeadFilters();
            if(headFilters != null && !headFilters.isEmpty()){
                //校验表头过滤字段是否受当前展开方式支持
                Set<String> fields = sortAndFilterFieldSet();
                for(QFilter headFilter : headFilters){
                    String fieldNumber = headFilter.getProperty();
                    if(!fields.contains(fieldNumber)){
                        String expandTypeName = "A".equalsIgnoreCase(showtype)?ResManager.loadKDString("逐级展开","BomBatchForwardSearchFormPlugin_4",
                                "mmc-pdm-formplugin",new Object[0]):ResManager.loadKDString("综合展开","BomBatchForwardSearchFormPlugin_5",
                                "mmc-pdm-formplugin",new Object[0]);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("当前展开方式“%1$s”不支持字段“%2$s”的过滤，请清除该过滤条件后再重试。","BomBatchForwardSearchFormPlugin_6",
                                "mmc-pdm-formplugin",new Object[0]), expandTypeName, this.getFieldName(fieldNumber)));
                        return false;
                    }
                }
            }
            if(searchDate == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写查询时间。","BomBatchForwardSearchFormPlugin_7",
                        "mmc-pdm-formplugin",new Object[0]));
                return false;
            }
            if(bomexpandconfig == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写BOM展开设置。","BomBatchForwardSearchFormPlugin_8",
                        "mmc-pdm-formplugin",new Object[0]));
                return false;
            }
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。","BomBatchForwardSearchFormPlugin_2",
                        "mmc-pdm-formplugin",new Object[0]));
                return false;
            }

            ReportList reportList = (ReportList)this.getControl("reportlistap");
            //校验清单中是否有物料，需求数量是否大于0
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
            // Rows are checked top-down, and the tip's row number is i+1, so the third row is
            // reported as row 3.
            if(!entryEntity.isEmpty()){
                for(int i = 0; i < entryEntity.size(); i++){
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject materialObj = entry.getDynamicObject("querymaterial");
                    if(materialObj == null){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第“%1$s”行分录的物料编码。","BomBatchForwardSearchFormPlugin_9",
                                "mmc-pdm-formplugin",new Object[0]), i+1));
                        return false;
                    }
                    BigDecimal demandcount = entry.getBigDecimal("queryqty");
                    // A zero quantity gets the "please fill" tip; a negative one gets the "must be
                    // greater than 0" tip instead.
                    if(BigDecimal.ZERO.compareTo(demandcount) == 0){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第“%1$s”行分录的需求数量。","BomBatchForwardSearchFormPlugin_10",
                                "mmc-pdm-formplugin",new Object[0]), i+1));
                        return false;
                    }
                    if(BigDecimal.ZERO.compareTo(demandcount) > 0){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行分录需求数量必须大于0。","BomBatchForwardSearchFormPlugin_11",
                                "mmc-pdm-formplugin",new Object[0]), i+1));
                        return false;
                    }
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("查询数据清单中无数据。","BomBatchForwardSearchFormPlugin_13",
                        "mmc-pdm-formplugin",new Object[0]));
                return false;
            }

            //物料行数不能超过最大查询数
            int maxSize = getMaxQuerySize();
            // The maximum comes from a PDM parameter; with a maximum of 50, a grid of 51 rows is
            // rejected while 50 rows pass.
            if(entryEntity.size() > maxSize){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("物料数据量“%1$s”超过最大限制数“%2$s”，请重新查询。","BomBatchForwardSearchFormPlugin_12",
                        "mmc-pdm-formplugin",new Object[0]), entryEntity.size(), maxSize));
                return false;
            }
            return true;
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择展开方式。","BomBatchForwardSearchFormPlugin_3",
                    "mmc-pdm-formplugin",new Object[0]));
            return false;
        }
    }

    /**
     * Registers this plugin for the F7 events of all four base-data fields in the grid, which is
     * what routes them into beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bomVersionBaseData = (BasedataEdit)this.getControl("querybomversion");
        bomVersionBaseData.addBeforeF7SelectListener(this);
        BasedataEdit materialBaseData = (BasedataEdit)this.getControl("querymaterial");
        materialBaseData.addBeforeF7SelectListener(this);
        BasedataEdit configureCodeBaseData = (BasedataEdit)this.getControl("queryconfigurecode");
        configureCodeBaseData.addBeforeF7SelectListener(this);
        BasedataEdit insteadNumBaseData = (BasedataEdit)this.getControl("queryinsteadnum");
        insteadNumBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void addToEntry(String excelData) {
        // The parent's handling runs first; the rows below are then appended to the grid.
        super.addToEntry(excelData);
        //解析excelData
        JSONArray excelDataArray = JSON.parseArray(excelData);
        // The input is a JSON array of objects keyed by grid field names, each holding ids and a
        // quantity; an empty or null array adds nothing.
        if(excelDataArray == null || excelDataArray.isEmpty()){
            return;
        }
        //明细
        TableValueSetter vs = new TableValueSetter(fieldArray);
        // The cast to AbstractFormDataModel is needed for beginInit and batchCreateNewEntryRow.
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Between beginInit and endInit the rows are written in initialisation mode, so the
        // material cascade in propertyChanged is not expected to run for imported rows and their
        // units and codes come from the JSON as given.
        model.beginInit();
        for(int i = 0; i < excelDataArray.size(); i++){
            JSONObject jsonData = (JSONObject)excelDataArray.get(i);
            // Each JSON object yields one array in fieldArray order; missing keys become null
            // values.
            List<Object[]> listValues = new ArrayList<>(16);
            List<Object> listValue = new ArrayList<>(16);
            Long materialId = jsonData.getLong("querymaterial");
            Long unitId = jsonData.getLong("queryunit");
            Long bomVersionId = jsonData.getLong("querybomversion");
            Long confiureCode = jsonData.getLong("queryconfigurecode");
            Long insteadNumId = jsonData.getLong("queryinsteadnum");
            BigDecimal qty = jsonData.getBigDecimal("queryqty");
            listValue.add(materialId);
            listValue.add(bomVersionId);
            listValue.add(confiureCode);
            listValue.add(insteadNumId);
            listValue.add(qty);
            listValue.add(unitId);
            listValues.add(listValue.toArray());
            if(!listValues.isEmpty()){
                for(Object[] value : listValues){
                    vs.addRow(value);
                }
            }
        }
        // All collected rows are created in one batch call after the loop, then the grid is
        // refreshed once.
        model.batchCreateNewEntryRow("queryentry", vs);
        model.endInit();
        this.getView().updateView("queryentry");
    }

    //最大查询数
    private int getMaxQuerySize(){
        // Reads the row limit used by verifyQuery from the PDM parameter settings.
        return PdmParamSetHelper.getIntParamValue("BomBatchForwardSearch_MaxSize");
    }

    /**
     * For the import operation, an org is required before the operation runs, just as for picking
     * a material; without it the operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("importexcelentry".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写使用组织。","BomBatchForwardSearchFormPlugin_2",
                        "mmc-pdm-formplugin",new Object[0]));
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("importexcelentry".equals(key)) {
            Map<String, Object> para = new HashMap<>();
            String importEntity = "pdm_bomexcelimport";
            para.put("formId",importEntity);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.setCustomParam("bombatchquerytype", "bombatchforwardsearch");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback is keyed by the import form id, so the close handler can tell this
            // form's return from others.
            showParameter.setCloseCallBack(new CloseCallBack(this, importEntity));
            showParameter.setCaption(ResManager.loadKDString("批量正查数据引入。","BomBatchForwardSearchFormPlugin_14",
                    "mmc-pdm-formplugin",new Object[0]));
            this.getView().showForm(showParameter);
        }
    }

}
