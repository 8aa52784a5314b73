/*
 * Drives the edit form for a characteristic rule: it opens modal pickers from four entry grids and
 * writes each picker's result back into the row that opened it. The action id given to each
 * CloseCallBack is what closedCallBack switches on to find the target grid and fields, so a
 * picker's callback id and its case label must stay in step. Values typed by hand in the value
 * selector are saved in the page cache under the feature's primary key and handed back the next
 * time that feature's selector opens. Changing the rule type sets whether the formula can be
 * edited and clears the formula and the condition rows. Save checks that brackets pair up across
 * condition rows, and both save and submit end the formula with a semicolon.
 */
package kd.mmc.pdm.formplugin.chararule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.util.chararul.CharaRuleUtils;

public class CharaRuleEdit extends AbstractFormPlugin implements CellClickListener {

    private static Log logger = LogFactory.getLog(CharaRuleEdit.class);

    /**
     * 特征公式
     */
    private static final String CALLBACKACTIONID_FORMULAFORM = "formulaform";
    private static final String KEY_SELECTEDCHARAVAL = "selectedcharaval";
    /**
     * Entity that setValueShowParam queries and that lists the feature definitions offered by the
     * PDM_FEATUREF7 picker.
     */
    private static final String PDM_FEATUREDEFINITION = "pdm_featuredefinition";
    /**
     * Form id of the feature definition picker opened by the three-argument showWorkScopeForm.
     */
    private static final String PDM_FEATUREF7 = "pdm_featuref7";

    /**
     * Click listeners reach click(), and the four grid registrations reach cellDoubleClick(); a
     * grid left out here would never open its value picker on double-click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "formulaalias", "entryval", "formula_test" });
        this.addClickListeners(new String[] { "value", "prevalue", "convalue", "formulavalue" });
        EntryGrid entryEntity = (EntryGrid)this.getView().getControl("entryentity");
        entryEntity.addCellClickListener(this);
        EntryGrid preEntryEntity = (EntryGrid) this.getView().getControl("preentryentity");
        preEntryEntity.addCellClickListener(this);
        EntryGrid conEntryEntity = (EntryGrid) this.getView().getControl("constrainentryentity");
        conEntryEntity.addCellClickListener(this);
        EntryGrid valueEntryEntity = (EntryGrid) this.getView().getControl("valueentryentity");
        valueEntryEntity.addCellClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key;
        switch(key = source.getKey()) {
            case "entryval":
                // The list form's close callback carries "entryval", which closedCallBack sends to
                // setEntryVal.
                this.showBillList(source.getKey());
                return;
            case "value":
                // Opens the feature definition picker for the main condition grid, and its result
                // comes back under the "valuetype" action id.
                this.clickValue("entryentity", "valuetype");
                return;
            case "formulaalias":
            case "formula_test":
            case "prevalue":
            case "convalue":
            case "formulavalue":
            default:
                return;

        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey;
        switch(fieldKey = cellClickEvent.getFieldKey()) {
            case "value":
                this.clickFeatureValue("entryentity", "valuetype", "featureid");
                return;
            case "prevalue":
                this.clickFeatureValue("preentryentity", "prevaluetype", "prefeatureid");
                return;
            case "convalue":
                this.clickFeatureValue("constrainentryentity", "convaluetype", "confeatureid");
                return;
            case "formulavalue": /* 双击单元格弹出的选择值，返回结果在callbackID=formulavaluetype中 */
                this.clickValue("valueentryentity", "formulavaluetype");
                return;
            default:
        }
    }

    /**
     * Works on the first selected row of the given grid, which is the cell that was just
     * double-clicked.
     */
    private void clickFeatureValue(String entryentity, String valueType, String featureField) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        Object valueTypeStr = model.getValue(valueType, selectRow);
        // Continues only when the value-type field holds the String "1"; a null, non-String or
        // other code leaves the row untouched and opens nothing.
        if (!(valueTypeStr instanceof String) || !StringUtils.equals("1", valueTypeStr.toString())) {
            return;
        }
        this.setFeatureValueShowParam(entryentity, valueType, featureField, selectRow);
    }

    /**
     * Builds the value selector's parameters from the feature in the row: the feature's listed
     * values, or its cached hand-typed values when it has none, plus the row's current value as
     * preselection and type limits.
     */
    private void setFeatureValueShowParam(String entryentity, String valueType, String featureField, int row) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object featureid = this.getModel().getValue(featureField, row);
        DynamicObject featureDO = null;
        String featureType = "";
        int len = -1;
        long featurePKValue = 0L;
        boolean isAllowMulValue = false;
        boolean isAllowNegative = false;
        // With no feature chosen in the row there is nothing to list values for, so the user gets
        // a tip and no form opens.
        if (!(featureid instanceof DynamicObject)) {
            view.showTipNotification(ResManager.loadKDString("请先选择特征。", "CharaRuleEdit_0", "mmc-pdm-formplugin"));
            return;
        }
        featureDO = (DynamicObject) featureid;
        featureType = featureDO.getString("featuretype");
        featurePKValue = featureDO.getLong("id");
        isAllowNegative = featureDO.getBoolean("isallownegative");
        // The "len" parameter is the length for type "A" and the precision for type "B", and stays
        // -1 for any other type; for example, a type "B" feature with precision 4 sends len 4.
        if (StringUtils.equals(featureType, "A")) {
            len = featureDO.getInt("length");
        } else if (StringUtils.equals(featureType, "B")) {
            len = featureDO.getInt("precision");
        }
        DynamicObjectCollection featureListDOC = model.getEntryEntity(entryentity);
        // Holds at most one map, with the row's stored value and its id, so the selector can show
        // what is already chosen.
        List<Map<String, Object>> selectParamData = this.getFeatureDOList(entryentity, featureListDOC, row);
        List<Map<String, Object>> valueData = new ArrayList(4);
        boolean isEdit = false;
        DynamicObjectCollection treeEntryEntity = null;
        if (featureDO != null) {
            treeEntryEntity = featureDO.getDynamicObjectCollection("treeentryentity");
            // A feature with tree entries is a pick-list: each non-null entry becomes a map with
            // its value, name, entry id and numeric feature value id.
            if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
                Iterator valueDO = treeEntryEntity.iterator();
                while (valueDO.hasNext()) {
                    DynamicObject entryDO = (DynamicObject) valueDO.next();
                    if (entryDO == null) {
                        continue;
                    }
                    Map<String, Object> entryMap = new HashMap(4);
                    String entryValue = entryDO.getString("entryvalue");
                    String entryvalueName = entryDO.getString("entryvaluename");
                    long entryPK = entryDO.getLong("id");
                    String featureValue = entryDO.getString("featurevalueid");
                    long featureValueId = 0L;
                    if (StringUtils.isNotBlank(featureValue)) {
                        // The feature value id is parsed only when it is all digits; any other
                        // text, such as "12a", leaves it at 0.
                        if (Pattern.matches("^[0-9]*$", featureValue)) {
                            featureValueId = Long.parseLong(featureValue);
                        }
                    }
                    entryMap.put("entryvalue", entryValue);
                    entryMap.put("entryvaluename", entryvalueName);
                    entryMap.put("entryid", entryPK);
                    entryMap.put("entryauxvalueid", featureValueId);
                    valueData.add(entryMap);
                }
            } else {
                // A feature with no tree entries takes typed values, so the selector opens
                // editable and is preloaded with what recordCacheManualData stored for this
                // feature.
                isEdit = true;
                /**
                 * 如果是手工输值类型，从缓存中将输值临时记录查询出来
                 */
                List<Map<String, Object>> cacheManualDataList = this.queryFeatureValueCacheManualData(view, model, featureField, row);
                valueData = cacheManualDataList;
            }
        }
        Map<String, Object> param = new HashMap(4);
        param.put("isallownegative", isAllowNegative);
        param.put("len", len);
        param.put("featuretype", featureType);
        // Multi-value selection is always off here, and the value-type field name is passed as the
        // close callback id.
        this.showWorkScopeForm(param, valueData, selectParamData, isAllowMulValue, valueType, isEdit);
    }

    /**
     * Opens "mpdm_featurevalselector" modally; the entries of paramData are copied in last, so any
     * of its keys would override one set above.
     */
    private void showWorkScopeForm(Map<String, Object> paramData, List<Map<String, Object>> valueData,
                                   List<Map<String, Object>> selectParamData, boolean isAllowMulValue, String callBack, boolean isEdit) {
        Map<String, Object> params = new HashMap();
        params.put("list", valueData);
        params.put("selectData", selectParamData);
        params.put("isedit", isEdit);
        params.put("isallowmulvalue", isAllowMulValue);
        params.put("formId", "mpdm_featurevalselector");
        if (paramData != null) {
            params.putAll(paramData);
        }
        // The map's "formId" entry names the form to open, and the other entries are passed to it
        // as custom parameters.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBack));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns null only when the collection is null, an empty list when the row's value is blank,
     * and otherwise one map of the row's value and value id; CharaRuleUtils gives the field names
     * for the grid.
     */
    private List<Map<String, Object>> getFeatureDOList(String entryentity, DynamicObjectCollection featureListDOC, int row) {
        if (featureListDOC == null) {
            return null;
        }
        List<Map<String, Object>> paramList = new ArrayList(1);
        IDataModel model = this.getModel();
        Map<String, Object> param = new HashMap(2);
        Object valueId = model.getValue(CharaRuleUtils.getEntryValueIDField(entryentity), row);
        Object value = model.getValue(CharaRuleUtils.getEntryValueField(entryentity), row);
        if (StringUtils.isNotBlank(value)) {
            param.put("entryid", valueId);
            param.put("entryvalue", value);
            paramList.add(param);
        }
        return paramList;
    }

    /**
     * 查询已经录入的手工输值临时数据
     * @param view
     * @param model
     * @param featureField
     * @param row
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> queryFeatureValueCacheManualData(IFormView view, IDataModel model,
                                                                       String featureField, int row) {
        // Returns the list recordCacheManualData last stored for this row's feature, or an empty
        // list when the cache has nothing under that key or when view or model is null.
        List<Map<String, Object>> cacheManualDataList = new ArrayList(2);
        if (view != null && model != null) {
            Object featureObj = model.getValue(featureField, row);
            String featurePkStr = "";
            // The cache key is the feature's primary key as text, so every row that uses the same
            // feature shares one cached list.
            if (featureObj instanceof DynamicObject) {
                DynamicObject featureDO = (DynamicObject) featureObj;
                if (featureDO.getPkValue() != null) {
                    featurePkStr = String.valueOf(featureDO.getPkValue());
                }
            }
            String cacheManualDataJSON = view.getPageCache().get(featurePkStr);
            if (StringUtils.isNotEmpty(cacheManualDataJSON)) {
                // fastjson turns the cached JSON array back into a list whose elements are JSON
                // objects, which the selector reads as maps.
                cacheManualDataList = JSONObject.parseObject(cacheManualDataJSON, List.class);
            }

            return cacheManualDataList;
        } else {
            return cacheManualDataList;
        }
    }

    // 弹出为特征赋值时选择值界面
    private void clickValue(String entryentity, String valueType) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        Object valueTypeStr = model.getValue(valueType, selectRow);
        if (!(valueTypeStr instanceof String) || !StringUtils.equals("1", valueTypeStr.toString())) {
            return;
        }
        this.setValueShowParam(entryentity, valueType, selectRow);
    }

    /**
     * Lists every feature definition the current organisation may use that is also audited (status
     * "C") and enabled, one map per definition, and opens the picker with no preselection.
     */
    private void setValueShowParam(String entryentity, String valueType, int selectRow) {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        // Base-data filter that limits feature definitions to those shared with or owned by the
        // current request's organisation.
        QFilter featureDefBaseQfilter = BaseDataServiceHelper.getBaseDataFilter(PDM_FEATUREDEFINITION, orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = { featureDefBaseQfilter, statusFilter, enableFilter };
        DynamicObjectCollection featureDOC = QueryServiceHelper.query(PDM_FEATUREDEFINITION, this.getSelectFiled(),
                qFilters);
        List<Map<String, Object>> paramList = new ArrayList(16);
        if (featureDOC != null) {
            for (int i = 0; i < featureDOC.size(); i++) {
                DynamicObject featureDO = (DynamicObject) featureDOC.get(i);
                if (featureDO != null) {
                    Map<String, Object> featureMap = new HashMap(8);
                    long featurePK = featureDO.getLong("id");
                    String number = featureDO.getString("number");
                    String name = featureDO.getString("name");
                    String group = featureDO.getString("group.number");
                    String status = featureDO.getString("status");
                    String enable = featureDO.getString("enable");
                    String featuretype = featureDO.getString("featuretype");
                    featureMap.put("id", featurePK);
                    featureMap.put("number", number);
                    featureMap.put("name", name);
                    featureMap.put("group.number", group);
                    featureMap.put("status", status);
                    featureMap.put("enable", enable);
                    featureMap.put("featuretype", featuretype);
                    paramList.add(featureMap);
                }
            }
        }
        // The callback id is the value-type field name, "valuetype" or "formulavaluetype", which
        // closedCallBack maps to the grid to fill.
        this.showWorkScopeForm(paramList, null, valueType);
    }

    /**
     * Comma-separated field list for QueryServiceHelper; "group.number" comes back under that same
     * dotted key, which setValueShowParam reads.
     */
    private String getSelectFiled() {
        StringBuilder fieldBuild = new StringBuilder();
        fieldBuild.append("id,");
        fieldBuild.append("number,");
        fieldBuild.append("name,");
        fieldBuild.append("group.number,");
        fieldBuild.append("group.name,");
        fieldBuild.append("status,");
        fieldBuild.append("enable,");
        fieldBuild.append("featuretype");
        return fieldBuild.toString();
    }

    /**
     * Three-argument overload that opens PDM_FEATUREF7 modally with only the list, selection and
     * form id as parameters.
     */
    private void showWorkScopeForm(List<Map<String, Object>> valueData, List<Map<String, Object>> selectParamData,
                                   String callBackField) {

        Map<String, Object> params = new HashMap();
        params.put("list", valueData);
        params.put("selectData", selectParamData);
        params.put("formId", PDM_FEATUREF7);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackField));
        this.getView().showForm(showParameter);
    }

    /**
     * 子弹窗回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // 取回调监听actionId值
        if (StringUtils.isBlank(evt)) {
            return;
        }
        String action = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (action) {
            case "entryval":
                this.setEntryVal(evt);
                break;
            case "valuetype":
                // The main, pre-condition and constraint grids share one handler, each with its
                // own value and feature-definition field names.
                this.callBackItemSelector(returnData, "entryentity", "value", "valfeaturedef");
                break;
            case "prevaluetype":
                this.callBackItemSelector(returnData, "preentryentity", "prevalue", "prevalfeaturedef");
                break;
            case "convaluetype":
                this.callBackItemSelector(returnData, "constrainentryentity", "convalue", "convalfeaturedef");
                break;
            case "formulavaluetype": // 选择为特征赋值时回调处理
                // The formula value grid expects "pkvalue" and "number" in each returned item,
                // unlike the three grids above, which read "entryvalue" and "entryid".
                this.setValueFeature(returnData, "valueentryentity", "formulavalue", "formvalfeaturedef");
                break;
            case "formulaform":
            default:
                break;
        }
    }

    /**
     *  为特征字段赋值，支持选择或手工录入两种情况
     */
    private void callBackItemSelector(Object returnData, String entryEntity, String value, String valFeatureDef) {
        if (returnData == null) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Map<String, Object> callBackDataMap = null;
        List<Map<String, Object>> dataList = new ArrayList(8);
        if (returnData instanceof Map) {
            callBackDataMap = (Map) returnData;
            Object datas = callBackDataMap.get("datas");
            if (datas instanceof List) {
                dataList = (List) datas;
            }
        }
        if (callBackDataMap == null) {
            return;
        }
        EntryGrid subentryGrid = (EntryGrid) this.getControl(entryEntity);
        // The first selected row is the row whose double-click opened the selector.
        int row = (subentryGrid.getSelectRows())[0];
        /**
         * 缓存只为特征赋值为手工输值临时记录
         */
        Object cacheManualData = callBackDataMap.get("cachemanualdata"); // 手工录入方式值
        // Feature field per grid: "preentryentity" uses prefeatureid, "constrainentryentity" uses
        // confeatureid, and any other grid uses featureid; it must match the field
        // setFeatureValueShowParam read, or the cache key would differ.
        String featureField = "preentryentity".equals(entryEntity) ? "prefeatureid"
                : ("constrainentryentity".equals(entryEntity) ? "confeatureid" : "featureid");
        this.recordCacheManualData(view, model, cacheManualData, featureField, row);

        model.setValue(CharaRuleUtils.getEntryValueField(entryEntity), null, row);
        model.setValue(CharaRuleUtils.getEntryValueIDField(entryEntity), 0L, row);
        if (dataList != null && !dataList.isEmpty()) {
            this.callBackWriteFeatureValue(view, model, dataList, entryEntity, row);
        }
        // Refreshes the grid so the cleared or written values show on the client.
        view.updateView(entryEntity);
    }

    /**
     * 将特征选器中的选值写入特征单据体中
     */
    @SuppressWarnings("unchecked")
    private void callBackWriteFeatureValue(IFormView view, IDataModel model, List<Map<String, Object>> dataList,
                                           String entryEntity, int row) {
        if (view == null || model == null || dataList == null) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            Object entryValue = dataMap.get("entryvalue");
            Object entryIDObj = dataMap.get("entryid");
            Long entryid = 0L;
            if (entryIDObj != null && StringUtils.isNotEmpty(entryIDObj.toString())) {
                // Only an all-digit id is parsed; text such as "-5" or "x1", and a null or empty
                // id, store 0.
                if (Pattern.matches("^[0-9]*$", String.valueOf(entryIDObj))) {
                    entryid = Long.parseLong(entryIDObj.toString());
                }
            }
            model.setValue(CharaRuleUtils.getEntryValueIDField(entryEntity), entryid, row);
            model.setValue(CharaRuleUtils.getEntryValueField(entryEntity), entryValue, row);
        }
    }

    /**
     * 缓存只为特征赋值为手工输值临时记录
     */
    @SuppressWarnings("unchecked")
    private void recordCacheManualData(IFormView view, IDataModel model, Object cacheManualData,
                                       String featureField, int row) {
        if (view == null || model == null || cacheManualData == null) {
            return;
        }
        List<Map<String, Object>> cacheManualDataList = new ArrayList(8);
        Object featureObj = model.getValue(featureField, row);
        String featurePkStr = "";
        if (featureObj instanceof DynamicObject) {
            DynamicObject featureDO = (DynamicObject) featureObj;
            if (featureDO.getPkValue() != null) {
                featurePkStr = String.valueOf(featureDO.getPkValue());
            }
        }
        if (cacheManualData instanceof List) {
            cacheManualDataList = (List) cacheManualData;
            String cacheManualDataJson = JSONObject.toJSONString(cacheManualDataList);
            view.getPageCache().put(featurePkStr, cacheManualDataJson);
        }
    }

    // 选择为特征赋值时回调处理
    private void setValueFeature(Object returnData, String entryEntity, String value, String valFeatureDef) {
        Map<String, Object> returnDataMap = null;
        List<Map<String, Object>> dataList = new ArrayList(8);
        if (returnData instanceof Map) {
            returnDataMap = (Map) returnData;
            Object datas = returnDataMap.get("datas");
            if (datas instanceof List) {
                dataList = (List) datas;
            }
        }
        EntryGrid subentryGrid = (EntryGrid) this.getControl(entryEntity);
        int[] subEntrySelects = subentryGrid.getSelectRows();
        // With no row selected nothing is written, but the grid is still refreshed below.
        if (subEntrySelects != null && subEntrySelects.length > 0) {
            int row = subEntrySelects[0];
            this.writeDataEntry(dataList, entryEntity, value, valFeatureDef, row);
        }
        if ("valueentryentity".equals(entryEntity)) {
            this.setEnableCompare("valueentryentity");
        }
        this.getView().updateView(entryEntity);
    }

    // 值类型为1、特征类型为A且值等于特征编码时，比较符固定为“+”且不允许更改
    private void setEnableCompare(String entryEntity) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryEntityDOC = model.getEntryEntity(entryEntity);
        List<Long> featurePkList = new ArrayList(4);
        for (int i = 0; i < entryEntityDOC.size(); i++) {
            DynamicObject entryEntityDO = (DynamicObject) entryEntityDOC.get(i);
            long featureDefPk = entryEntityDO.getLong("formvalfeaturedef");
            if (featureDefPk > 0L) {
                featurePkList.add(featureDefPk);
            }
        }
        Map<Object, DynamicObject> featureMap = BusinessDataServiceHelper.loadFromCache(
                (Long[]) featurePkList.toArray(new Long[featurePkList.size()]), "pdm_featuredefinition");
        for (int i = 0; i < entryEntityDOC.size(); i++) {
            DynamicObject entryEntityDO = (DynamicObject) entryEntityDOC.get(i);
            long featureDefPk = entryEntityDO.getLong("formvalfeaturedef");
            String formulavaluetype = entryEntityDO.getString("formulavaluetype");
            String formulaValue = entryEntityDO.getString("formulavalue");
            if (featureMap != null && featureMap.containsKey(featureDefPk)) {
                DynamicObject featureDO = (DynamicObject) featureMap.get(featureDefPk);
                if (featureDO != null) {
                    String number = featureDO.getString("number");
                    String featureType = featureDO.getString("featuretype");
                    if ("1".equals(formulavaluetype) && "A".equals(featureType)
                            && StringUtils.equals(formulaValue, number)) {
                        model.setValue("formulacompare", "+", i);
                        view.setEnable(false, i, new String[] { "formulacompare" });
                    } else {
                        view.setEnable(true, i, new String[] { "formulacompare" });
                    }
                } else {
                    view.setEnable(true, i, new String[] { "formulacompare" });
                }
            }
        }
    }

    /**
     * Uses only the first item in the list, so any extra items are ignored, and an empty or null
     * list changes nothing. The key is kept only when "pkvalue" is a Long, and is otherwise 0.
     */
    private void writeDataEntry(List<Map<String, Object>> dataList, String entryEntity, String value,
                                String valFeatureDef, int row) {
        if (dataList != null && dataList.size() != 0) {
            Map<String, Object> dataMap = (Map) dataList.get(0);
            Object pkValueObj = dataMap.get("pkvalue");
            Object number = dataMap.get("number");
            Long pkValue = 0L;
            if (pkValueObj instanceof Long) {
                pkValue = (Long) pkValueObj;
            }
            IDataModel model = this.getModel();
            model.setValue(value, number, row);
            model.setValue(valFeatureDef, pkValue, row);
        }
    }

    /**
     * 字段值改变处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // A change can touch several rows, so each ChangeData is handled with its own row index
        // under the same property name.
        super.propertyChanged(evt);
        ChangeData[] changeSet = evt.getChangeSet();
        String propName = evt.getProperty().getName();
        for (int i = 0; i < changeSet.length; i++) {
            this.propertyChanged(changeSet[i], propName);
        }
    }

    /**
     * 字段值改变处理
     */
    private void propertyChanged(ChangeData changeData, String propName) {
        int rowIndex = changeData.getRowIndex();
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "type":/* 规则分类类型 */
                // Sets whether target fields can be edited and whether the formula can be edited
                // for the new type before refreshFormula compares the old and new values to decide
                // whether to clear things.
                this.propertyChangedType(newValue);
                this.setFormulaEnable(newValue);
                refreshFormula(oldValue, newValue);
                break;
            case "formula":
                // Copies the formula into its alias so the two fields always show the same text.
                this.getModel().setValue("formulaalias", newValue);
                this.getView().updateView("formulaalias");
                break;
            case "formulavaluetype": // 为特征赋值单据体中字段值类型更改时，清空值字段，设置比较符可用
                // A value chosen under the old value type may not suit the new one, so it is
                // cleared; the compare operator is unlocked until setEnableCompare runs again
                // after a new value is picked.
                this.getModel().setValue("formulavalue", "", rowIndex);
                this.getView().setEnable(true, rowIndex, new String[] { "formulacompare" });
                break;
            case "formulavalue":
                break;
            default:
        }
    }

    private void setFormulaEnable(Object newValue) {
        // A null or empty value falls back to the type stored in the model, which is how
        // afterBindData, by passing "", applies the rule to loaded data.
        String type = (newValue == null) ? "" : newValue.toString();
        if (type == null || "".equals(type)) {
            type = (String) this.getModel().getValue("type");
        }
        // Types "1" and "2" have their formula built on save by generateExpression, so the field
        // is locked for them and left editable for any other type.
        if ("1".equals(type) || "2".equals(type)) {
            this.getView().setEnable(false, new String[] { "formula" });
        } else {
            this.getView().setEnable(true, new String[] { "formula" });
        }
    }

    /**
     *
     * 类型值发生改变时处理
     *   false:  为空或不是三（三代表规则分支类型）
     *   true :   不为空且是表示规则分支类型的“3”
     */
    private void propertyChangedType(Object newValue) {
        // Passes true only when the new value is the String "3"; null, non-String values and other
        // codes pass false.
        IFormView view = this.getView();
        String typeStr = "";
        if (newValue instanceof String) {
            typeStr = String.valueOf(newValue);
        }
        if (StringUtils.equals("3", typeStr)) { // 看其是否为规则分支类型，来控制表体字段是否可录入
            this.setTargetControl(true);
        } else {
            this.setTargetControl(false);
        }
    }

    /**
     * 规则分类修改,公式要重新生成 规则分支与规则关系转换时 单据体分录要全部清空
     */
    private void refreshFormula(Object oldValue, Object newValue) {
        // Null counts as "" on both sides, so going from null to "" is not a change; going from
        // "1" to "3" clears the formula, its alias and every row of the condition grid.
        String oldVal = (oldValue == null) ? "" : oldValue.toString();
        String newVal = (newValue == null) ? "" : newValue.toString();
        if (!oldVal.equals(newVal)) {
            this.getModel().setValue("formula", null);
            this.getModel().setValue("formulaalias", null);
            this.getView().updateView("formula");
            this.getView().updateView("formulaalias");
            DynamicObject obj = this.getModel().getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
            entryCol.clear();
            // Brings the model's entry cache in step with the collection cleared just above before
            // the grid is redrawn.
            this.getModel().updateEntryCache(entryCol);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 特征关系生效目标特征控制
     *
     * @param flag
     *                true为可填写 false 为不可填写
     */
    private void setTargetControl(boolean flag) {
    }

    /**
     * 根据具体的值对弹出页面进行设置
     */
    @Override
    public void afterBindData(EventObject e) {
        // Applies the same type "3" rule as propertyChangedType to the data just loaded, then sets
        // whether the formula can be edited from the stored type.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Object type = model.getValue("type");
        if (type instanceof String && StringUtils.equals("3", type.toString())) {
            this.setTargetControl(true);
        } else {
            this.setTargetControl(false);
        }
        this.setFormulaEnable("");
    }

    /**
     * 在操作执行前进行校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Save builds the expression first and then adds the trailing semicolon; submit only adds
        // the semicolon, since the formula is assumed to have been built on save.
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String oprKey = op.getOperateKey();
        switch (oprKey) {
            case "save":
                this.generateExpression();// 公式生成
                this.validFormulaScript(e);// 公式校验
                break;
            case "submit":
                this.validFormulaScript(e);
                break;
            default:
                break;
        }
    }

    /**
     * 公式生成
     */
    private void generateExpression() {
        // Only types "1" and "2" build an expression from the condition grid; type "3", blank and
        // unknown types do nothing here.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object typeObj = model.getValue("type");
        String type = "";
        if (typeObj instanceof String) {
            type = String.valueOf(typeObj);
        }
        /*
         * 数据合法性校验通过后，将其生成相应的公式
         */
        switch (type) {
            case "1":/* 规则分类类型 */
            case "2":/* 规则前置逻辑类型 */
                DynamicObjectCollection entryEntityDOC = model.getEntryEntity("entryentity");
                // checkBracket returns true when brackets pair up; otherwise an error is shown and
                // the expression is not assembled.
                boolean illegal = this.checkBracket(entryEntityDOC, "entryentity", "leftbracket", "rightbracket");
                if (!illegal) {
                    view.showErrorNotification(ResManager.loadKDString("条件中括号不合法，请录入成对的括号。",
                            "CharaRuleEdit_1", "mmc-pdm-formplugin"));
                    return;
                }
                // 表达式或者具体公式校验
                this.assembleExpression(entryEntityDOC, "entryentity");
                break;
            case "3":/* 规则分支类型，直接生效 */
                break;
            default:
                break;
        }
    }

    /**
     * 根据返回包装公式表达式
     */
    private void assembleExpression(DynamicObjectCollection entryEntityDOC, String entryentity) {

    }

    /**
     * 处理括号,校验括号是否合法
     *
     * @param entryEntityDOC
     * @return true代表合法，false代表不合法
     */
    private boolean checkBracket(DynamicObjectCollection entryEntityDOC, String entryentity, String leftBracket,
                                 String rightBracket) {
        // Walks the rows in order and handles the left bracket before the right one on each row,
        // so a single row with "(" and ")" balances. "((" pushes two and "(" one, while "))" pops
        // two and ")" one. It fails as soon as a pop finds too few entries, and succeeds only if
        // the stack is empty at the end. Example: rows "((", then ")" and ")" give true; a row "("
        // followed by "))" gives false. A null collection gives true, and null rows are skipped.
        if (entryEntityDOC == null) {
            return true;
        }
        // 使用栈结构匹配数据
        Stack<String> stack = new Stack();
        boolean illegal = true;
        for (int i = 0; i < entryEntityDOC.size(); i++) {

            DynamicObject entryDO = (DynamicObject) entryEntityDOC.get(i);
            if (entryDO == null) {
                continue;
            }
            String left = entryDO.getString(leftBracket);
            String right = entryDO.getString(rightBracket);
            if (StringUtils.equals("((", left)) {
                stack.push("(");
                stack.push("(");
            } else if (StringUtils.equals("(", left)) {
                stack.push(left);
            }
            if (StringUtils.equals("))", right)) {
                if (stack.size() >= 2) {
                    String pop = stack.pop();
                    String pop1 = stack.pop();
                    if (!StringUtils.equals("(", pop) || !StringUtils.equals("(", pop1)) {
                        illegal = false;
                        break;
                    }
                } else {
                    illegal = false;
                    break;
                }
            } else if (StringUtils.equals(")", right)) {
                if (stack.isEmpty()) {
                    illegal = false;
                    break;
                }
                String pop = stack.pop();
                if (!StringUtils.equals("(", pop)) {
                    illegal = false;
                    break;
                }
            }
        }
        return illegal && stack.isEmpty();
    }

    /**
     * 保存前对于公式合法性进行校验
     */
    private void validFormulaScript(BeforeDoOperationEventArgs e) {
        String formulaScript = (String) this.getModel().getValue("formula");
        // Adds one ";" only when the formula is not null and does not already end with one, so
        // repeated saves do not stack them; for example, "a>1" becomes "a>1;", and the alias is
        // set to the same text.
        if (formulaScript == null || formulaScript.endsWith(";")) {
            return;
        }
        formulaScript += ";";
        this.getModel().setValue("formula", formulaScript);
        this.getModel().setValue("formulaalias", formulaScript);
        this.getView().updateView("formula");
    }

    /**
     * 设置特征
     */
    private void setEntryVal(ClosedCallBackEvent evt) {
        // The list form returns its selection as a ListSelectedRowCollection; an empty or missing
        // selection leaves the fields as they are.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        // 返回选择分录记录为空，直接返回，否则更新值
        if (rows == null || rows.isEmpty()) {
            return;
        }
        this.updateCharactVal(rows);
    }

    /**
     * 更新特征字段值
     *
     * @param rows
     */
    private void updateCharactVal(ListSelectedRowCollection rows) {
        // Queries the feature definitions that own the chosen value entries and keeps one entry
        // per feature. Names, "value/name" pairs and ids are then written as bracketed list text,
        // such as "[01/Red, 02/Blue]".
        List<Object> headSet = new ArrayList<>(rows.size());
        Set<Object> set = new HashSet();

        // 过滤特征值重复数据
        List<Object> entryList = Arrays.asList(rows.getEntryPrimaryKeyValues());
        for (ListSelectedRow row : rows) {
            headSet.add(row.getPrimaryKeyValue());
        }
        QFilter qf1 = new QFilter("treeentryentity.id", "in", entryList);
        List<String> nameList = new ArrayList<>(rows.getEntryPrimaryKeyValues().length);
        List<String> valueList = new ArrayList<>(rows.getEntryPrimaryKeyValues().length);
        // try-with-resources closes the DataSet after it has been read, including when reading
        // fails.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_featuredefinition",
                "id, treeentryentity.id, name,treeentryentity.entryvalue entryvalue,treeentryentity.entryvaluename entryvaluename",
                new QFilter[] { qf1 }, null);) {
            entryList = new ArrayList<>();
            for (Row row : queryDataSet) {
                Object id = row.get("id");
                // Only the first entry returned for each feature id is kept; if two values of one
                // feature were picked, the later one is dropped from every written field.
                if (set.contains(id)) {
                    continue;
                }
                set.add(id);
                entryList.add(row.get("treeentryentity.id"));
                headSet.add(id);
                nameList.add(row.getString("name"));
                valueList.add(row.getString("entryvalue") + "/" + row.getString("entryvaluename"));
            }
            this.getModel().setValue("entryval", valueList.toString());
            this.getModel().setValue("charactdefinit", nameList.toString());
        }
        // entryList now holds only the entry ids kept from the query, not the ids the user picked.
        this.getModel().setValue("entryvalid", entryList.toString());
        this.getModel().setValue("charactdefinitid", headSet.toString());
    }

    /**
     * Finds the entity object numbered "pdm_featuredefval_f7" and opens its list; when the lookup
     * finds nothing, or the key is not "entryval", no form opens.
     */
    private void showBillList(String sourcekey) {
        DynamicObject objectType = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, "entryval")) {
            QFilter filter = new QFilter("number", "in", new String[] { "pdm_featuredefval_f7" });
            objectType = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name",
                    new QFilter[] { filter });
        }
        if (objectType != null) {
            // The entity object's primary key is cast to String and used as the form id of the
            // list to open.
            String entityNumber = (String) objectType.getPkValue();
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, true);
            // The source key becomes the callback action id, which closedCallBack matches in its
            // "entryval" case.
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            if (StringUtils.equalsIgnoreCase(sourcekey, "entryval")) {
                // Only audited (status "C") and enabled feature values can be picked from the
                // list.
                QFilter auditFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                showParameter.getListFilterParameter()
                        .setQFilters(Arrays.asList(new QFilter[] { enableFilter, auditFilter }));
            }
            this.getView().showForm(showParameter);
        }
    }

}
