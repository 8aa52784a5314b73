/*
 * Drives a form for changing many production BOMs at once. Custom parameters name the BOMs, the
 * organization, the change type and the fields that may change; the form lists those BOMs and lets
 * the user enter component rows that describe the change. Field, tab and lookup events keep row
 * controls, F7 filters and sub-entries consistent while the user edits. On confirmation the BOMs
 * either go, grouped by type, to an ECN business class, or are each locked, changed row by row in
 * memory, and saved together with cost sync and a change log. Instance fields carry parameters,
 * counters, messages and replace-group snapshots between these steps.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import java.util.Iterator;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import java.util.HashSet;
import java.util.Set;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.bos.dataentity.entity.CloneUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.ORM;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.TextEdit;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Shared logger for progress, parse failures and per-BOM results of a change run.
     */
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    private static final String PDM_MFTBOM = "pdm_mftbom"; // 生产bom
    private static final String NEW_ENTRYMATERIAL = "new_entrymaterial"; // 新物料标识
    private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid"; // 新物料
    private static final String NEW_ENTRYVERSION = "new_entryversion"; // 新版本
    private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty"; // 新辅助属性
    private static final String CHANGETYPE = "changetype"; // 变更方式
    private static final String MASTERID = "masterid"; // 主数据ID

    private static final String CONFIG_CODE = "entryconfiguredcode"; // 构型编码
    private static final String NEW_CONFIG_CODE = "new_entryconfiguredcode"; // 新构型编码

    public static final String TABPAGE_CHARARULE = "tabpage_chararule";// 特征规则页面
    public static final String TABPAGE_MATCHCTLENTRY = "tabpage_matchctlentry";// 配套控制页面

    /**
     * Used only to render dates inside error and log messages.
     */
    private SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 日期格式化

    /** 替换计划的BOMIDS***/
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<String, List<DynamicObject>>(32);
    /**要批量替换计划下的BOMentryId****/
    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<Long, List<DynamicObject>>(32);
    /**
     * Field keys the caller allows to change, from the modifyFileds parameter. loadFormParam
     * leaves it null when that parameter is missing, while getModifyField, which confirmCallBack
     * uses before a run, returns an empty list instead. Control states, field copying and the
     * change log all read it.
     */
    private List<String> modifyField = new ArrayList<String>(); // 批量变更修改列表
    /**
     * BOM ids from the bomList parameter; the parameter value must be a List of Long. Only its
     * emptiness is tested, in queryMFTBOMEntryMaterialPK, while the list filter rereads the
     * parameter itself.
     */
    private List<Long> bomList = new ArrayList<Long>(); // 要变更的父bomid
    /**
     * -1 means no organization was passed; initData writes it to the header only when positive,
     * and getFormParamOrg keeps the current value when the parameter is absent.
     */
    private Long changeOrg = -1L; // 变更组织
    /**
     * Loaded by getFormParamOrg whenever the changeOrg parameter is present; passed to the row
     * checks and to the feature and delete handlers.
     */
    private DynamicObject changeOrgDO = null; // 变更组织对象
    /**
     * One letter from the changetype parameter (A to H). It selects the row control states in
     * initCotrolStatus, becomes the default changetype of every new row, and goes to the BOM type
     * check in preCheckBomData; loadFormParam clears it to an empty string when the parameter is
     * not a String.
     */
    private String changeTypeParam = "A"; // 变更方式参数
    /**
     * When true, replacing a component that sits in a replace group splits the group into a new
     * dated copy; when false, the group's substitute rows are removed and the main rows leave the
     * group.
     */
    private boolean replacePlanFlag = false; // 是否替换计划BOM编辑
    /**
     * Collects failure text for all BOMs of one run; shown as the detail text of the final summary
     * box, and reset by confirmCallBack and initChangeParams.
     */
    private StringBuffer errorMsg = new StringBuffer(); // 错误报错信息
    /**
     * Failure text for the BOM being processed; changeBom resets it before each BOM and copies it
     * into errorMsg and the log only when that BOM fails.
     */
    private StringBuffer errorEntry = new StringBuffer(); // 分录信息
    /**
     * Default valid date written into every existing and newly added component row; taken from the
     * effectiveDate parameter, or the load time when that parameter is absent.
     */
    private Date effectiveDate = new Date();

    /**
     * Per-run totals shown in the summary. changeBom counts one per BOM, the ECN path overwrites
     * both, and checkChangeEntry also increments them, but confirmCallBack zeroes both before any
     * run starts.
     */
    private int successCount = 0;
    private int errorCount = 0;

    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_MATERIAL = "material";
    private static final Object LocaleDynamicObjectCollection = null;

    /**
     * Entity whose id generator supplies the unique prefix of new replace-group numbers in
     * genReplaceGroupNo.
     */
    public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";/* 替换计划实体ID ***/

    public BatchMFTBomRangeEditPlugin() {
        int unused = 0;
    }

    @Override
    public void initialize() {
        // Parses the form's custom parameters into the instance fields that the later lifecycle
        // events read.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        loadFormParam(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Refreshes the BOM list with the parameter filter first, then seeds the header and rows
        // through initData.
        loadBillListTap();
        initData();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        String updateType = String.valueOf(param.get("updatetype"));
        // Update type B is the same value that sends the change to the ECN path in
        // confirmCallBack; in that mode the row valid and invalid date columns are hidden.
        if ("B".equals(updateType)) {
            this.getView().setVisible(false, "entryvaliddate");
            this.getView().setVisible(false, "entryinvaliddate");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        e.getSource();
        // Pushes the model state into the page cache after binding.
        getModel().updateCache();
    }

    private void initData() {
        // Writes the organization only when one was passed, leaving the header value untouched for
        // the default -1.
        if (changeOrg > 0) {
            getModel().setValue("orgchange", changeOrg);
            this.getView().updateView("orgchange");
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
        if (entryEntity != null) {
            // Every row existing at creation gets the parameter date and change type, then its
            // editable fields for that type.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (effectiveDate != null) {
                    getModel().setValue("entryvaliddate", effectiveDate, i);
                }
                getModel().setValue(CHANGETYPE, changeTypeParam, i);
                initCotrolStatus(changeTypeParam, this.getView(), this.getModel(), i);
            }
        }

        setMFTInfoVisible(false);

        // The header opratetype mirrors the change type so that the business helper below and
        // other handlers can read it.
        getModel().setValue("opratetype", changeTypeParam);
        /* ********************* 初始化 规则 和标准工时 页签第一行数据 ********************************* **/
        BatchBomEditBusiness batchBomEditBusiness = new BatchBomEditBusiness();
        batchBomEditBusiness.initRuleAndWorkControlV(this.getView(), changeTypeParam);

        // Both configuration code columns start disabled; initCotrolStatus also disables the
        // per-row config code after each type-specific setup.
        this.getView().setEnable(false, "entryconfiguredcode");/* 鼠标选中构型编码默认不可编辑 **/
        this.getView().setEnable(false, NEW_CONFIG_CODE);/* 新构型编码不可编辑 ***/
        this.getView().updateView("entry");

        initReplaceSetControStatus(this.getView(), changeTypeParam);
    }

    /**
     * Shows or hides the material-info columns together with their read-only name and model
     * columns; initData calls it with false.
     */
    private void setMFTInfoVisible(boolean flag) {
        this.getView().setVisible(flag, "entrymaterial");
        this.getView().setVisible(flag, "new_entrymaterial");
        this.getView().setVisible(flag, "entrymaterialname_r"); /* 物料名称 ***/
        this.getView().setVisible(flag, "entrymaterialmodel_r"); /* 物料规格型号 ***/
        this.getView().setVisible(flag, "entrymaterialidmodel_r"); /* 新物料规格型号 ***/
        this.getView().setVisible(flag, "new_entrymaterialname_r"); /* 新物料名称 ***/
        this.getView().setVisible(flag, "new_entrymaterialmodel_r"); /* 新物料规格型号 ***/

    }

    /** 录入弹框初始化
     * @param param
     *            表单自定义参数
     */
    private void loadFormParam(Map<String, Object> param) {
        // Resets every parameter field first, so a value that the new parameter map lacks does not
        // survive from an earlier load.
        if (bomList != null) bomList.clear();
        if (modifyField != null) modifyField.clear();
        // A positive or null organization goes back to -1 before the parameter is read.
        if (changeOrg == null || changeOrg > 0) changeOrg = -1L;
        if (effectiveDate != null) effectiveDate = null;
        if (!StringUtils.isEmpty(changeTypeParam)) changeTypeParam = "";

        replacePlanFlag = false;
        // 要变更的父BOM列表
        Object bomObj = param.get("bomList");
        // Unchecked cast; the caller must put a List of Long under bomList.
        if (bomObj != null) bomList = (List<Long>) bomObj;

        // 修改的属性列表
        Object modifyObj = param.get("modifyFileds");
        // Stores null rather than an empty list when the parameter is missing; getModifyField
        // later supplies an empty list for the same case.
        if (modifyObj == null) {
            modifyField = null;
        } else
            modifyField = (List<String>) param.get("modifyFileds");

        // The value is parsed through its string form, so both numeric and string parameters work;
        // a non-numeric value throws NumberFormatException.
        if (param.get("changeOrg") != null)
            changeOrg = Long.parseLong(String.valueOf(param.get("changeOrg")));

        // The parameter must match yyyy-MM-dd HH:mm:ss; a mismatch is rethrown as KDException,
        // unlike buildBillListQFilter which only logs it.
        if (param.get("effectiveDate") != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                effectiveDate = format.parse(String.valueOf(param.get("effectiveDate")));
            } catch (ParseException e) {
                throw new KDException(e, new ErrorCode("ParseException", e.getMessage()));
            }
        } else {
            effectiveDate = new Date();
        }

        Object changeTypeObj = param.get("changetype");
        // A non-String change type is ignored and the field keeps the empty string set above.
        if (changeTypeObj instanceof String) {
            changeTypeParam = (String) changeTypeObj;
        }

        Object replacePlan = param.get("replacePlanFlag");
        // Only a real Boolean sets the flag; any other value leaves it false.
        if (replacePlan instanceof Boolean) {
            replacePlanFlag = (Boolean) replacePlan;
        }
    }

    private void loadBillListTap() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Clears the list's cached page rows before setting new filters, so the refresh queries
        // again with them instead of reusing earlier pages.
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
        FilterParameter filterParameter = billList.getFilterParameter();
        List<QFilter> qFilters = this.buildBillListQFilter();
        filterParameter.setQFilters(qFilters);
        billList.setFilterParameter(filterParameter);
        billList.refreshData();
    }

    private List<QFilter> buildBillListQFilter() {
        // Builds the list filter straight from the custom parameters rather than from the instance
        // fields.
        List<QFilter> qFilters = new ArrayList<QFilter>(2);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String updateType = (customParams.get("updatetype") != null) ? customParams.get("updatetype").toString() : "";
        // A missing bomList becomes an empty id list, so the in-filter matches no BOM.
        List<Long> bomPks = (customParams.get("bomList") != null) ? (List<Long>) customParams.get("bomList")
                : new ArrayList<Long>(1);
        qFilters.add(new QFilter("id", "in", bomPks));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date effectiveDate = null;
        // A parse failure is only logged here and the date filter is dropped; loadFormParam would
        // throw for the same value.
        try {
            effectiveDate = (customParams.get("effectiveDate") != null)
                    ? format.parse(String.valueOf(customParams.get("effectiveDate")))
                    : null;
        } catch (ParseException e) {
            logger.info(e.getMessage());
        }
        // Keeps BOMs with an entry row whose invalid date lies after the effective date; this same
        // filter is reused by queryMFTBOMEntryMaterialPK.
        if (effectiveDate != null)
            qFilters.add(new QFilter("entry.entryinvaliddate", ">", effectiveDate));
        return qFilters;
    }

    private void initCotrolStatus(String changeType, IFormView fv, IDataModel dm, int rowIndex) {
        // Sets which fields of one component row are editable for the change type and fixes its
        // entrytype: A for types B, D and E, B for F, G and H. A null view or model or a negative
        // row returns at once; an unknown type only disables the config code.
        if (fv == null || rowIndex < 0 || dm == null) {
            return;
        }
        // The entity name is passed to the helpers that lock or open the sub-entry panels for this
        // form.
        String entityType = dm.getDataEntityType().getName();
        switch (changeType) {
            case "A":// 新增物料
                BatchBomPageOPUtils.inicotrolNewEntryStatus(fv, dm, rowIndex);
                break;
            case "B": // 修改物料
                // Type B shares its setup with the update path in initUpdateEntryControStatus.
                initUpdateEntryControStatus(fv, dm, rowIndex, entityType);
                break;
            case "C": // 替换物料
                // Type C passes modifyField so the helper can base the row's editable fields on
                // the allowed list.
                BatchBomPageOPUtils.inicotrolReplaceEntryStatus(fv, dm, rowIndex, entityType, modifyField);
                break;
            case "D": // 新增配套
                // Type D locks all four sub-entry panels and the new-material fields but leaves
                // the valid date, material id and version editable.
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType); /* 分录 ***/
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType); /* 控制 ***/
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType); /* 数量 ***/
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType); /* 开料 ***/

                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex); /* 新 不可编辑 ***/
                fv.setEnable(true, rowIndex, "entryvaliddate"); /*生效日期 可编辑 ***/
                dm.setValue("entrytype", "A", rowIndex);
                fv.setEnable(false, rowIndex, "featuretype"); /*特征项 不可编辑 ***/
                fv.setEnable(true, rowIndex, "entrymaterialid");
                fv.setEnable(true, rowIndex, "entryversion");
                break;
            // Type E is like D but also turns off the setup-entry button and does not reopen the
            // valid date.
            case "E": // 修改配套
                // 分录不可编辑
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType);

                BatchBomPageOPUtils.setSetupEntryButton(fv, false);
                dm.setValue("entrytype", "A", rowIndex); // 配套
                fv.setEnable(false, rowIndex, "featuretype"); // 配套
                fv.setEnable(true, rowIndex, "entrymaterialid"); // 配套
                fv.setEnable(true, rowIndex, "entryversion"); // 配套
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            // Type F marks the row as a feature row: feature type editable, material id and
            // version locked.
            case "F": // 新增特征项
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                dm.setValue("entrytype", "B", rowIndex);
                fv.setEnable(true, rowIndex, "featuretype");
                fv.setEnable(false, rowIndex, "entrymaterialid");
                fv.setEnable(false, rowIndex, "entryversion");
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            // Type G locks the four panels and otherwise matches F.
            case "G": // 修改特征项
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType); // 分录
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType); // 控制
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType); // 数量
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType); // 开料

                dm.setValue("entrytype", "B", rowIndex); // 特征项
                fv.setEnable(true, rowIndex, "featuretype"); // 特征项
                fv.setEnable(false, rowIndex, "entrymaterialid"); // 配套
                fv.setEnable(false, rowIndex, "entryversion"); // 配套

                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            // Type H opens only the modifyField-listed fields in the four panels and sets the
            // quantity button from modifyField, as type B does, but keeps the row a feature row.
            case "H": // 修改数量
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                // 指定的分录可以编辑
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_entry", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_entrycontrol", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_setupentry", entityType);

                BatchBomPageOPUtils.setQtyOrSetupEntryButton(fv, modifyField, "qty");
                dm.setValue("entrytype", "B", rowIndex); // 特征项
                fv.setEnable(true, rowIndex, "featuretype"); // 特征项
                fv.setEnable(false, rowIndex, "entrymaterialid"); // 配套
                fv.setEnable(false, rowIndex, "entryversion"); // 配套
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            default:
                break;
        }

        // 变单动态替换构型编码可用性 ***/
        BatchBomPageOPUtils.setConfigCodeEnable(fv, rowIndex, false);
    }

    private void initUpdateEntryControStatus(IFormView fv, IDataModel dm, int rowIndex, String entityType) {
        // Type B: only fields named in modifyField open in the four sub-entry panels, the quantity
        // button follows modifyField, and the row is a material row (entrytype A) with material id
        // and version editable and feature type locked.
        BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
        // 指定的分录可以编辑
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_entry", entityType);// 分录
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_entrycontrol", entityType); // 控制
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_qtyentry", entityType); // 数量
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_setupentry", entityType); // 开料

        BatchBomPageOPUtils.setQtyOrSetupEntryButton(fv, modifyField, "qty"); /* 数量 **/
        fv.setEnable(true, rowIndex, "entryversion");
        dm.setValue("entrytype", "A", rowIndex); // 配套
        fv.setEnable(false, rowIndex, "featuretype"); // 配套
        fv.setEnable(true, rowIndex, "entrymaterialid"); // 配套
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks the change button, the entry tab switch, the BOM list hyperlink and every F7
        // lookup that beforeF7Select narrows.
        super.registerListener(e);
        this.addClickListeners("btn_change");

        Tab tab = (Tab) this.getControl("tab_entry");
        tab.addTabSelectListener(this);

        // Controls used here without a null test (entryversion, billlistap, entrymaterial and both
        // location controls) must exist on the form; the others are optional.
        BasedataEdit versionBE = (BasedataEdit) this.getControl("entryversion");
        versionBE.addBeforeF7SelectListener(this);

        BasedataEdit newVersionBE = (BasedataEdit) this.getControl(NEW_ENTRYVERSION);
        if (newVersionBE != null) newVersionBE.addBeforeF7SelectListener(this);

        BillList bom_number = (BillList) this.getControl("billlistap");
        bom_number.addHyperClickListener(this);

        BasedataEdit entryMetaril = (BasedataEdit) this.getControl("entrymaterial");
        BasedataEdit newEntryMetaril = (BasedataEdit) this.getControl(NEW_ENTRYMATERIAL);
        entryMetaril.addBeforeF7SelectListener(this);
        if (newEntryMetaril != null) newEntryMetaril.addBeforeF7SelectListener(this);

        BasedataEdit entryMetarilID = (BasedataEdit) this.getControl("entrymaterialid");
        if (entryMetarilID != null) entryMetarilID.addBeforeF7SelectListener(this);

        BasedataEdit entryfeatureType = (BasedataEdit) this.getControl("featuretype");
        if (entryfeatureType != null) entryfeatureType.addBeforeF7SelectListener(this);

        BasedataEdit entrylocationCtrl = (BasedataEdit) this.getControl("entrylocation_ctrl");
        entrylocationCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryoutlocationCtrl = (BasedataEdit) this.getControl("entryoutlocation_ctrl");
        entryoutlocationCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryWareHouseCtrl = (BasedataEdit) this.getControl("entrywarehouse_ctrl");
        if (entryWareHouseCtrl != null) entryWareHouseCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryoutwarehouseCtrl = (BasedataEdit) this.getControl("entryoutwarehouse_ctrl");
        if (entryoutwarehouseCtrl != null) entryoutwarehouseCtrl.addBeforeF7SelectListener(this);

        BasedataEdit workstationEdit = (BasedataEdit) this.getControl("workstation");
        if (workstationEdit != null) workstationEdit.addBeforeF7SelectListener(this);

        BasedataEdit chararuleno = (BasedataEdit) this.getControl("chararuleno");
        if (chararuleno != null) chararuleno.addBeforeF7SelectListener(this);
    }

    // region F7

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Collects extra filters for the lookup being opened and appends them to the list's
        // existing filters; nothing changes when the show parameter is not a list with a filter
        // parameter, or when no filter was collected.
        String keyName = event.getProperty().getName();
        IDataModel dm = this.getModel();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Row of the entry being edited; the header _ctrl lookups below read header values and
        // ignore it.
        int rowIndex = event.getRow();
        switch (keyName) {
            // Versions are limited to the material master: the master of new_entrymaterial for the
            // new version, of entrymaterialid for the old one, falling back to the object's own pk
            // when it has no master. A row without that material adds no filter.
            case "entryversion": // 版本号
            case "new_entryversion": {// 版本号
                DynamicObject entryMFTInfoDO = null;
                if (StringUtils.equals("new_entryversion", keyName)) {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "new_entrymaterial", rowIndex);
                } else {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterialid", rowIndex);
                }
                if (entryMFTInfoDO == null) {
                    return;
                }
                DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryMFTInfoDO, "masterid");
                String entryMaterialIDStr = entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString()
                        : entryMaterialDO.getPkValue().toString();
                // An empty id string turns into 0, which matches no version.
                Long entryMaterialID = MMCUtils.isEmptyString(entryMaterialIDStr) ? 0L
                        : Long.parseLong(entryMaterialIDStr);
                qFilterList.add(new QFilter("material", "=", entryMaterialID));
                break;
            }
            case "entrymaterial": // 物料
            case "new_entrymaterial": // 物料
            {
                QFilter materialQFilter = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (materialQFilter != null) {
                    qFilterList.add(materialQFilter);
                }
                break;
            }
            // Location lookups offer only the locations listed on the chosen warehouse; the
            // out-location reads the out-warehouse.
            case "entrylocation_ctrl": // 仓位
            case "entryoutlocation_ctrl": // 仓位
            {
                String wareHouseKey = "entrywarehouse_ctrl";
                if (StringUtils.equalsIgnoreCase("entryoutlocation_ctrl", keyName)) {
                    wareHouseKey = "entryoutwarehouse_ctrl";
                }
                DynamicObject entryWarehouseDO = MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey);
                Object entryWarehousePKObj = entryWarehouseDO == null ? null : entryWarehouseDO.getPkValue();
                Long entryWarehousePK = null;
                if (entryWarehousePKObj == null) {
                    entryWarehousePK = 0L;
                } else {
                    entryWarehousePK = Long.parseLong(entryWarehousePKObj.toString());
                }
                // Without a warehouse the id-is-null filter leaves the lookup empty.
                if (entryWarehousePK == null || entryWarehousePK <= 0L) {
                    qFilterList.add(new QFilter("id", "is null", null));
                    break;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.setLength(0);
                    sb.append("masterid");
                    sb.append(", number");
                    sb.append(", name");
                    sb.append(", entryentity");
                    sb.append(", entryentity.seq");
                    sb.append(", entryentity.location");
                    sb.append(", entryentity.location.masterid");
                    sb.append(", entryentity.location.number");
                    sb.append(", entryentity.location.name");
                    DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(entryWarehousePK,
                            "bd_warehouse", sb.toString());
                    DynamicObjectCollection warehouseEntryDOC =
                            warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity");
                    // A warehouse that cannot be loaded, or has no entry collection, adds no
                    // filter at all, so every location is offered.
                    if (warehouseEntryDOC == null) {
                        break;
                    }
                    int warehouseEntryDOCSize = warehouseEntryDOC == null ? 0 : warehouseEntryDOC.size();
                    List locationPKList = new ArrayList<>();
                    for (int index = 0; index < warehouseEntryDOCSize; index++) {
                        DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
                        if (warehouseEntryDO == null) {
                            continue;
                        }
                        DynamicObject locationDO =
                                MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                        Object locationDOPK = locationDO == null ? null : locationDO.getPkValue();
                        if (locationDOPK != null) {
                            locationPKList.add(locationDOPK);
                        }
                    }
                    // A warehouse whose entry rows name no location also empties the lookup.
                    if (MMCUtils.isEmptyList(locationPKList)) {
                        qFilterList.add(new QFilter("id", "is null", null));
                        break;
                    } else {
                        qFilterList.add(new QFilter("id", "in", locationPKList));
                    }
                }
                break;
            }
            // Warehouse lookups offer warehouses whose setup belongs to the supply organization,
            // or the out organization for the out-warehouse, and has initstatus and startstatus B
            // and enable 1.
            case "entrywarehouse_ctrl": // 仓库
            case "entryoutwarehouse_ctrl": // 仓库
            {
                String supplyorgCtrl = "entrysupplyorg_ctrl";
                if (StringUtils.equalsIgnoreCase(keyName, "entryoutwarehouse_ctrl")) {
                    supplyorgCtrl = "entryoutorg_ctrl";
                }
                DynamicObject orgUnit = MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
                Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
                // Without an organization the filter uses org id 0, which offers no warehouse.
                QFilter orgFilter = new QFilter("org.id", "=", orgID > 0L ? orgID : 0L);
                QFilter initstatusFilter = new QFilter("initstatus", "=", "B");// 初始化状态-开启
                QFilter startstatusFilter = new QFilter("startstatus", "=", "B");// 启用状态-启用
                QFilter enableFilter = new QFilter("enable", "=", "1");// 可用状态：可用
                DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                        new QFilter[] {orgFilter, initstatusFilter, startstatusFilter, enableFilter});
                List<Object> obj = new ArrayList<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    obj.add(col.get(i).get("warehouse.id"));
                }
                qFilterList.add(new QFilter("id", "in", obj));
                break;
            }
            // Excludes rule numbers already on the row named by entryseq_rulctl, so one rule
            // cannot be picked twice for a row; the 1-based seq becomes a 0-based index and must
            // be an Integer for the cast.
            case "chararuleno": {// 特性规则编码
                int seq = (int) this.getModel().getValue("entryseq_rulctl");
                DynamicObject entryDOC = (DynamicObject) this.getModel().getEntryRowEntity("entry", seq - 1);
                if (entryDOC != null) {
                    DynamicObjectCollection ruleCollection = entryDOC.getDynamicObjectCollection("subentryentity");
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject ruleDynamicObject : ruleCollection) {
                        ids.add(ruleDynamicObject.getLong("chararuleno.id"));
                    }
                    QFilter qFilter = new QFilter("id", "not in", ids);
                    qFilterList.add(qFilter);
                }
                break;
            }

            // Feature type and component scheme use the same restriction as material, with the key
            // name as the entry column to read.
            case "featuretype": // 特性类型
            case "entrymaterialid": { // 组件方案
                QFilter featuerType = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (featuerType != null) {
                    qFilterList.add(featuerType);
                }
                break;
            }

            // region 车间
            case "workstation":
                break;

            // endregion
        }
        // Leaves the lookup untouched when no filter was collected, so the original filters stay
        // in force.
        if (MMCUtils.isEmptyList(qFilterList)) {
            return;
        }
        lfp.getQFilters().addAll(qFilterList);
        lsp.setListFilterParameter(lfp);
        event.setFormShowParameter(lsp);
    }

    private QFilter createMatOrFilterF7QFilter(String keyName, int rowIndex) {
        // For change types other than A and F, limits the lookup to ids found in the keyName
        // column of the chosen BOMs' entries. New material, types A and F and a null change type
        // get no filter.
        if (rowIndex < 0 || StringUtils.isEmpty(keyName) || "new_entrymaterial".equals(keyName)) {
            return null;
        }
        IDataModel model = this.getModel();
        Object changeType = model.getValue("changetype", rowIndex);
        if (changeType == null || "A".equals(changeType) || "F".equals(changeType)) {
            return null;
        } else {
            // BOM列表选中行
            List<Long> pkList = queryMFTBOMEntryMaterialPK(this.bomList, keyName);
            QFilter qFilter = null;
            // An empty result also returns null, which leaves the lookup unfiltered rather than
            // empty.
            if (pkList != null && !pkList.isEmpty()) {
                qFilter = new QFilter("id", "in", pkList);
            }
            return qFilter;
        }
    }

    // endregion

    // region hyperLinkClick
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the number column opens a BOM; other hyperlink columns are ignored.
        String fieldName = event.getFieldName();
        BillList billList = (BillList) event.getSource();
        Object focusRowPkId = billList.getFocusRowPkId();
        Long clickBomID = 0L;
        // The focused row's pk is the BOM id; a non-Long pk keeps 0, which passes linkBom's guard
        // but matches no BOM.
        if (focusRowPkId instanceof Long) { // 焦点单据Id
            clickBomID = (Long) focusRowPkId;
        }
        int rowIndex = event.getRowIndex();
        if (rowIndex < 0) {
            return;
        }
        switch (fieldName) {
            case "number":// 编码
                this.linkBom(rowIndex, clickBomID);
                break;
            default:
                break;
        }
    }

    /**
     * 点击Bom进行跳转
     *
     * @param rowIndex 焦点所在行
     */
    private void linkBom(int rowIndex, Long clickBomID) {
        // Opens the BOM form in a new main tab in edit status after checking the BOM still exists.
        if (rowIndex < 0 || clickBomID < 0L) {
            return;
        }
        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        boolean exists = QueryServiceHelper.exists("pdm_mftbom", new QFilter[] {qFilterNo});
        if (exists) {
            DynamicObject bomDO = QueryServiceHelper.queryOne("pdm_mftbom", "id", new QFilter[] {qFilterNo});
            Object bomObj = bomDO.get("id");
            if (bomObj instanceof Long) {
                // 点击编码进行跳转
                Map<String, Object> para = new HashMap<String, Object>();
                para.put("formId", "pdm_mftbom");
                para.put("pkId", String.valueOf(clickBomID));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                // The page id combines the form id and BOM id, so a given BOM always gets the same
                // page id.
                showParameter.setPageId("pdm_mftbom" + String.valueOf(clickBomID));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                // 显示界面
                this.getView().showForm(showParameter);
            }
        }
    }

    // endregion

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The change button requires selected BOMs and valid component rows before asking for
        // confirmation; the change itself runs in confirmCallBack under the callback id confirm.
        Control source = (Control) evt.getSource();
        String keySource = source.getKey();
        // region button
        if ("btn_change".equals(keySource)) { // 变更
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            if (entryPKValues == null || entryPKValues.length == 0) {
                getView().showTipNotification(ResManager
                        .loadKDString("请选择要变更的BOM。", "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin"));
                return;
            }
            StringBuilder logEntryErrorMsg = new StringBuilder(); // 错误弹框信息
            StringBuilder infoStr = new StringBuilder();
            boolean checkChagneEntry = this.checkChangeEntry(logEntryErrorMsg, infoStr);
            if (!checkChagneEntry) {
                // Each message ends with a newline, so one failing check splits into one element
                // (the trailing empty part is dropped) and goes to a tip, while two or more go to
                // a confirm box with the full text as detail.
                String[] split = logEntryErrorMsg.toString().split("\n");
                if (split != null && split.length > 1) {
                    getView().showConfirm(infoStr.toString(), logEntryErrorMsg.toString(), MessageBoxOptions.None,
                            ConfirmTypes.Default, null, null, null);
                } else {
                    getView().showTipNotification(logEntryErrorMsg.toString());
                }
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
            getView()
                    .showConfirm(ResManager.loadKDString("确认是否变更?",
                            "BatchMFTBomRangeEditPlugin_1", "mmc-pdm-formplugin"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
        // endregion
    }

    private boolean checkChangeEntry(StringBuilder logEntryErrorMsg, StringBuilder infoStr) {
        // Validates every component row before confirmation, appending one message per problem;
        // returns false if any row failed. A material error or a duplicate key skips the remaining
        // checks of that row.
        DynamicObjectCollection changeEntrys = this.getModel().getEntryEntity("entry");
        if (changeEntrys == null || changeEntrys.isEmpty()) {
            logEntryErrorMsg.append(ResManager
                    .loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin"));
            return false;
        } else {
            // Reloads the organization and its object, which the aux property check below needs.
            changeOrg = getFormParamOrg();
            boolean isAddEntry = true;
            Map<String, List<Integer>> resetMap = new HashMap<>(4);
            // 0-based row counter; messages show row + 1, so every continue path must increment it
            // before skipping.
            int row = 0;
            String resetText = "";
            for (DynamicObject changeEntry : changeEntrys) {
                // 校验组件
                boolean successFlag = true; // 每条分录是否通过检验

                // region 物料校验
                String materialStr = CheckBOMUtils.checkEntryMaterial(changeEntry, row + 1);
                if (!StringUtils.isBlank(materialStr)) {
                    // Breaks after each sentence so that click can count message lines.
                    materialStr = materialStr.replace("。", "。\n");
                    logEntryErrorMsg.append(materialStr);
                    isAddEntry = false;
                    successFlag = false;
                    row++;
                    errorCount++;
                    continue;
                }
                // endregion

                // region 辅助属性校验
                String auxpropertyStr = CheckBOMUtils.checkEntryAuxproperty(changeEntry, row + 1, changeOrgDO);
                if (!StringUtils.isBlank(auxpropertyStr)) {
                    auxpropertyStr = auxpropertyStr.replace("。", "。\n");
                    logEntryErrorMsg.append(auxpropertyStr);
                    isAddEntry = false;
                    successFlag = false;
                }
                // endregion

                // region 组件分录发生变更时判断重复(物料,版本号,辅助属性)
                String changeType = MMCUtils.getDynamicObjectStringData(changeEntry, "changetype");// 变更类型
                // Duplicates are tracked only for types B and C, keyed by the concatenated
                // material, version and aux property ids, e.g. ids 101, 5 and 0 give 10150.
                if (StringUtils.equals(changeType, "B") || StringUtils.equals(changeType, "C")) {
                    DynamicObject materialDO =
                            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
                    Long materialId = MMCUtils.getDynamicObjectPK(materialDO);
                    DynamicObject materialVersionDO =
                            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryversion");
                    Long versionId = MMCUtils.getDynamicObjectPK(materialVersionDO);
                    DynamicObject materialAuxProp =
                            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryauxproperty");
                    Long auxPropId = MMCUtils.getDynamicObjectPK(materialAuxProp);
                    StringBuilder entryEntryStr = new StringBuilder();
                    entryEntryStr.append(materialId).append(versionId).append(auxPropId);
                    // The first row with a key is recorded; later rows with the same key are added
                    // to its list and fail.
                    if (!resetMap.containsKey(entryEntryStr.toString())) {
                        List<Integer> rowList = new ArrayList<>(1);
                        rowList.add(row + 1);
                        resetMap.put(entryEntryStr.toString(), rowList);
                    } else {
                        List<Integer> list = resetMap.get(entryEntryStr.toString());
                        list.add(row + 1);
                        // Set once, by the first duplicate found on a type C row, and then
                        // appended to every duplicate message.
                        if (StringUtils.equals(resetText, "") && StringUtils.equals(changeType, "C")) {
                            resetText = ResManager.loadKDString("被替换的","BatchMFTBomRangeEditPlugin_3", "mmc-pdm-formplugin");
                        }
                        isAddEntry = false;
                        successFlag = false;
                        row++;
                        errorCount++;
                        continue;
                    }
                }
                // endregion

                // region 分录数量校验
                String qtyEntryStr = CheckBOMUtils.qtyEntryValidate(changeEntry, row);
                if (!StringUtils.isEmpty(qtyEntryStr)) {
                    logEntryErrorMsg.append(qtyEntryStr);
                    isAddEntry = false;
                    successFlag = false;
                }
                // endregion

                // region 分录必填字段
                String ownerType = MMCUtils.getDynamicObjectStringData(changeEntry, "entryownertype");
                String issueMode = MMCUtils.getDynamicObjectStringData(changeEntry, "entryissuemode");
                String isBackLush = MMCUtils.getDynamicObjectStringData(changeEntry, "entryisbackflush");

                // The three required-field messages are joined with a comma and closed with a
                // single sentence end, forming one line.
                StringBuilder mustErrorMsg = new StringBuilder();
                if (StringUtils.isEmpty(ownerType)) {
                    isAddEntry = false;
                    successFlag = false;
                    mustErrorMsg.append(String.format(
                            ResManager.loadKDString("请填写组件分录第%s行的“供应方式”。",
                                    "BatchMFTBomRangeEditPlugin_4", "mmc-pdm-formplugin"),
                            row + 1));
                }
                if (StringUtils.isEmpty(issueMode)) {
                    isAddEntry = false;
                    successFlag = false;
                    if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                        mustErrorMsg.append("，");
                    }
                    mustErrorMsg.append(String.format(
                            ResManager.loadKDString("请填写第%s行组件分录的“领送料方式”。",
                                    "BatchMFTBomRangeEditPlugin_5", "mmc-pdm-formplugin"),
                            row + 1));
                }
                if (StringUtils.isEmpty(isBackLush)) {
                    if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                        mustErrorMsg.append("，");
                    }
                    mustErrorMsg.append(String.format(
                            ResManager.loadKDString("请填写组件分录第%s行“倒冲”",
                                    "BatchMFTBomRangeEditPlugin_6", "mmc-pdm-formplugin"),
                            row + 1));

                    successFlag = false;
                    isAddEntry = false;
                }
                if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                    mustErrorMsg.append("。\n");
                    logEntryErrorMsg.append(mustErrorMsg);
                }
                row++;
                // endregion

                if (successFlag) {
                    // Counts per row here; confirmCallBack resets these totals before the change
                    // runs.
                    successCount++;
                } else {
                    errorCount++;
                }
            }
            // Reports each key that appeared on more than one row once, e.g. rows 2 and 5 with the
            // same key give the list 2、5 followed by resetText; keys seen only once produce no
            // message.
            Iterator<Map.Entry<String, List<Integer>>> resetMapIterator = resetMap.entrySet().iterator();
            while (resetMapIterator.hasNext()) {
                Map.Entry<String, List<Integer>> next = resetMapIterator.next();
                List<Integer> valueList = next.getValue();
                if (valueList != null && valueList.size() > 1) {
                    StringBuffer valueMsg = new StringBuffer();
                    for (int i = 0; i < valueList.size(); i++) {
                        if (i == valueList.size() - 1) {
                            valueMsg.append(valueList.get(i));
                        } else {
                            valueMsg.append(valueList.get(i)).append("、");
                        }
                    }
                    valueMsg.append(resetText);
                    String msg = String.format(
                            ResManager.loadKDString("组件分录第%1$s组件编码、版本号、辅助属性重复。",
                                    "BatchMFTBomRangeEditPlugin_7", "mmc-pdm-formplugin"),
                            valueMsg
                            );
                    logEntryErrorMsg.append(msg);
                }
            }
            // Always filled; click uses it as the confirm title only when the check failed with
            // several lines.
            infoStr.append(
                    ResManager.loadKDString("组件校验失败", "BatchMFTBomRangeEditPlugin_11", "mmc-pdm-formplugin"));
            return isAddEntry;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On OK, rereads modifyField and clears the run's messages and counters, then repeats the
        // selection and row checks, since the list or grid can change while the box is open.
        super.confirmCallBack(messageBoxClosedEvent);

        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            this.modifyField = getModifyField();
            this.errorMsg = new StringBuffer();
            this.errorEntry = new StringBuffer();
            this.successCount = 0;
            this.errorCount = 0;
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            if (entryPKValues == null || entryPKValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。",
                        "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }

            // The cast requires the list's primary keys to be Long.
            Long[] bomIds = new Long[entryPKValues.length];
            for (int i = 0; i < entryPKValues.length; i++) {
                bomIds[i] = (Long) entryPKValues[i];
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            if (entryEntity == null || entryEntity.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
                return;
            }

            logger.info("开始执行变更：");

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> param = formShowParameter.getCustomParams();
            String updateType = String.valueOf(param.get("updatetype"));
            // Update type B sends the BOMs through the ECN path; any other type changes the BOMs
            // directly.
            if ("B".equals(updateType)) {
                successCount = branchBillHandle(bomIds, entryEntity, param, errorMsg);
                // Failures are derived rather than counted, e.g. 5 selected BOMs with 3 successes
                // give 2 failures.
                errorCount = bomIds.length - successCount;
            } else {
                changeBom(this.getModel(), bomIds, entryEntity);
            }
            logger.info("变更结束；");
            StringBuilder info = new StringBuilder();
            String msg = String.format(ResManager.loadKDString("变更已完成，成功%1$s条，失败%2$s条。",
                    "BatchMFTBomRangeEditPlugin_76", "mmc-pdm-formplugin", new Object[0]), successCount, errorCount);
            info.append(msg).append("\r\n");
            // Shows the totals with the collected errorMsg as detail text.
            this.getView().showConfirm(info.toString(), errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default,
                    null, null, null);
            // Refreshes the model and quantity sub-entry caches after the run.
            this.getModel().updateCache();
            EntryGrid qtyEntryGrid = getControl("qtyentry");
            if (qtyEntryGrid != null) {
                qtyEntryGrid.getModel().updateCache();
            }
        }
    }

    /**
     * 分单，按BOM类型进行单据拆分，返回成功条数
     */
    private int branchBillHandle(Long[] bomIds, DynamicObjectCollection entryEntity, Map<String, Object> param,
                                 StringBuffer errorMsg){
        // Groups the selected BOMs by BOM type and hands each group to the ECN business class with
        // a copy of the form parameters plus the type pk and type object, summing the reported
        // successes. Example: BOMs 1 and 2 of type 7 and BOM 3 of type 8 make two calls.
        int sucessTotal = 0;
        DynamicObject[] bomInfos = BusinessDataServiceHelper.load("pdm_mftbom",
                "id,number,type.id,type.number,type.purpose,type.configtype",
                new QFilter[]{new QFilter("id", "in", bomIds)});

        // If none of the ids load, a tip is shown and 0 is returned.
        if (bomInfos == null || bomInfos.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin", new Object[0]));
            return sucessTotal;
        }

        Map<Long, Object> typeMap = new HashMap<>(8);
        Map<Long, List<Object>> bomToTypeMap = new HashMap<>(8);
        for (int i = 0; i < bomInfos.length; i++) {
            DynamicObject bomInfo = bomInfos[i];
            long bomPkValue = bomInfo.getLong("id");
            long typePkValue = bomInfo.getLong("type.id");
            Object type = bomInfo.get("type");

            // The first BOM of each type supplies the type object passed on.
            if (!typeMap.containsKey(typePkValue)) {
                typeMap.put(typePkValue, type);
            }

            // getOrDefault returns a fresh list for a new type, so the put is needed to store it.
            List<Object> bomPkList = bomToTypeMap.getOrDefault(typePkValue, new ArrayList<>(16));
            bomPkList.add(bomPkValue);
            bomToTypeMap.put(typePkValue, bomPkList);
        }

        if (typeMap.isEmpty()) {
            return sucessTotal;
        }

        int success = 0;
        for (Map.Entry<Long, Object> entry : typeMap.entrySet()) {
            Long typePk = entry.getKey();
            Object typeObj = entry.getValue();

            List<Object> bomPkList = bomToTypeMap.get(typePk);
            if (bomPkList != null) {
                Long[] bomPks = bomPkList.toArray(new Long[bomPkList.size()]);
                Map<String, Object> branchParam = new HashMap<>(16);
                // Each group gets its own map, so the type keys of one group do not leak into the
                // shared parameter map.
                branchParam.putAll(param);
                branchParam.put("typePK", typePk);
                branchParam.put("typeObj", typeObj);

                success = BatchBomToECNBusiness.getInstance().doEcnmodify(getModel(), bomPks, entryEntity,
                        branchParam, errorMsg);
                sucessTotal += success;
            }
        }
        return sucessTotal;
    }

    private List<String> getModifyField() {
        // Returns an empty list when the parameter is missing, unlike loadFormParam which stores
        // null.
        List<String> modifyField = new ArrayList<>(16);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        Object modifyObj = param.get("modifyFileds");
        if (modifyObj != null) {
            modifyField = (List<String>) param.get("modifyFileds");
        }

        return modifyField;
    }

    private void changeBom(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys) {
        // Applies every component row to each selected BOM under a modify lock, then saves all
        // BOMs that fully passed in one call, refreshes the BOM cache, writes the change log,
        // syncs cost for status C BOMs and reloads the list.
        if (bomIds == null || changeEntrys == null) {
            return;
        }
        // Clears the maps and counters of any earlier run and rereads the organization and
        // replace-plan flag from the parameters.
        initChangeParams();
        List<DynamicObject> handleBom = new ArrayList<>(8);
        // Every BOM whose lock was taken is added here so the finally block can release it.
        List<DynamicObject> lockBomList = new ArrayList<>(8);// 已加互斥锁成功的bom，释放时用

        // 1. 查询BOM
        DynamicObjectCollection bomDOC = queryMFTBOM(bomIds);
        if (bomDOC == null || bomDOC.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin", new Object[0]));
            return;
        }
        List<MFTBOMLogEntry> logEntryList = new ArrayList<>();
        try {
            StringBuilder syncCastbillNo = new StringBuilder();
            List<Object> syncCastBomId = new ArrayList<>(2);// 需要同步成本的BOM ID
            List<DynamicObject> syncCastBoms = new ArrayList<>(2);
            for (DynamicObject bomDO : bomDOC) {
                if (bomDO == null) {
                    continue;
                }

                String bomNumberStr = bomDO.getString("number");
                // True means skip this BOM; its lock may already be held and is released in the
                // finally block.
                if (preCheckBomData(bomDO, bomNumberStr, logEntryList, lockBomList)) {
                    continue;
                }

                // An empty object of the entry type is passed as the changeEntry argument of
                // writeLogEntry.
                DynamicObject obj = new DynamicObject(getModel().getEntryEntity("entry").getDynamicObjectType());
                logger.info(String.format("BOM（%s）开始执行变更。", bomNumberStr));
                DynamicObject bomTypeDO = bomDO.getDynamicObject("type");
                // Fresh per-BOM error text, so one BOM's messages never appear under another.
                this.errorEntry = new StringBuffer();
                // 记录本BOM已处理的行，供各变更处理共用
                Set<Integer> bomReplaceRowSet = new HashSet<>(1);
                // All rows are applied to the loaded BOM in memory; a BOM with any failing row is
                // not added to handleBom, so none of its in-memory changes are saved.
                if (execBatchBOMHandle(changeEntrys, bomDO, bomTypeDO, bomNumberStr, bomReplaceRowSet)){
                    logEntryList.add(writeLogEntry(bomDO, obj, new StringBuilder(errorEntry)));
                    handleBom.add(bomDO);
                    String bomStatus = MMCUtils.getDynamicObjectStringData(bomDO, "status");
                    // Only BOMs in status C are queued for cost sync, which runs once after the
                    // save.
                    if (StringUtils.equals(bomStatus, "C") && bomDO != null) {
                        // 已批准单据加入集合
                        syncCastBomId.add(bomDO.getPkValue());
                        syncCastBoms.add(bomDO);
                        syncCastbillNo.append(bomNumberStr);
                    }
                    this.successCount++;
                    logger.info(String.format("BOM（%s）组件变更处理完成。", bomNumberStr));
                } else {
                    // A failed BOM is logged and reported only when it produced a message.
                    if (!StringUtils.isBlank(this.errorEntry)) {
                        logEntryList.add(writeLogEntry(bomDO, obj, new StringBuilder(errorEntry)));
                        errorMsg.append(this.errorEntry.toString());
                    }
                    this.errorCount++;
                    logger.info(String.format("BOM（%s）组件变更处理失败。失败信息：%s", bomNumberStr,
                            errorEntry.toString()));
                }
            }

            if (!handleBom.isEmpty()) {
                // One save call covers every BOM that passed; the cache refresh, log, cost sync
                // and list reload follow only after it.
                SaveServiceHelper.save(handleBom.toArray(new DynamicObject[handleBom.size()]));
                EcoUtils.refreshBaseDataCache("pdm_mftbom", changeOrg);
                logger.info(String.format("批量更新BOM成功。BOM信息：%s", handleBom.toArray()));
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
                // 待最终处理完成之后统一处理本次所有BOM的成本同步
                if (!syncCastBomId.isEmpty()) {
                    BomSyncCostUtils.syncCost(syncCastBoms.toArray(new DynamicObject[syncCastBoms.size()]));
                }
                loadBillListTap();
            } else {
                // The log is still written when nothing was saved, so lock, source, type and row
                // failures are recorded.
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
            }
        } finally {
            // 释放互斥锁
            for (DynamicObject bom : lockBomList) {
                // Releases each lock taken in checkBomMutex, whether the BOM was saved, skipped or
                // an exception escaped.
                if (bom != null) {
                    Object pkValue = bom.getPkValue();
                    MutexHelper.release("pdm_mftbom", "modify", String.valueOf(pkValue));
                }
            }
            logger.info(String.format("释放BOM的互斥锁。BOM信息：%s", lockBomList == null ? "[]" : lockBomList.toArray()));
        }
    }

    private boolean execBatchBOMHandle(DynamicObjectCollection changeEntrys, DynamicObject bomDO, DynamicObject bomTypeDO, String bomNumberStr, Set<Integer> bomReplaceRowSet){
        // Applies each change row to one BOM by its change type and returns false if any row
        // failed, but keeps going so later rows are still applied and their messages collected.
        // The replace-group map lives for this BOM only, letting several replace rows that hit one
        // group reuse the split made by the first.
        boolean isAddEntry = true;
        // 替换类型处理时共用的新旧替代组记录
        Map<String, String> newAndOldReplaceG = new HashMap<>(4);
        for (DynamicObject changeEntry : changeEntrys) {
            StringBuilder logEntryErrorMsg = new StringBuilder();
            String changeType = changeEntry.getString("changetype");
            // 2.校验变更明细数据类型
            if (new BatchBomEditBusiness().checkBomMatMftInfo(bomTypeDO, changeEntry, changeType, logEntryErrorMsg, changeType)) {
                this.errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
                isAddEntry = false;
                continue;
            }
            // 3.按变更类型处理
            switch (changeType) {
                case "A":
                    if (!handleNewEntry(bomDO, changeEntry, logEntryErrorMsg)) {
                        isAddEntry = false;
                    }
                    break;
                case "B":
                    if (!handleModifyEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet)) {
                        isAddEntry = false;
                    }
                    break;
                case "C":
                    if (!handleReplaceEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet, newAndOldReplaceG)) {
                        isAddEntry = false;
                    }
                    break;
                case "D":
                    if (!handleInvalidEntry(bomDO, changeEntry, logEntryErrorMsg)) {
                        isAddEntry = false;
                    }
                    break;
                case "E":
                    // Type E runs in the business class, and its replace-group snapshots are
                    // merged into bomEntryRepalceMap for the change log.
                    BatchBomEditBusiness batchBomEditBusiness = new BatchBomEditBusiness();
                    if (!batchBomEditBusiness.handleDelEntry(bomDO, changeEntry, logEntryErrorMsg, modifyField, "E",
                            this.changeOrgDO)) {
                        isAddEntry = false;
                    }
                    // 保存当前使用该方案的bom信息、替代组信息
                    this.bomEntryRepalceMap.putAll(batchBomEditBusiness.getBomEntryRepalceMap());
                    break;
                // Types F, G and H share one feature-type handler that receives the type letter.
                case "F":
                case "G":
                case "H":
                    if (!new BatchBomEditBusiness().handleFeatureTypeEntry(
                            this.changeOrg,
                            bomDO,
                            changeEntry,
                            logEntryErrorMsg,
                            modifyField,
                            changeType,
                            this.changeOrgDO
                    )) {
                        isAddEntry = false;
                    }
                    break;
                default:
            }
            // Any handler message is recorded under the BOM number, one line per change row.
            if(!StringUtils.isEmpty(logEntryErrorMsg)) {
                this.errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
            }
        }
        return isAddEntry;
    }

    private boolean preCheckBomData(DynamicObject bomDO, String bomNumberStr, List<MFTBOMLogEntry> logEntryList, List<DynamicObject> lockBomList) {
        // 1.校验互斥锁
        if (!checkBomMutex(bomNumberStr, bomDO, logEntryList, lockBomList)) {
            return true;
        }

        // 2.校验BOM来源
        if(checkBomSource(bomDO, bomNumberStr, logEntryList)){
            return true;
        }

        //3.校验BOM基类的配置类型，非特征选配不允许使用选项类
        if (new BatchBomEditBusiness().checkBomTypeEntryType(bomDO, this.changeTypeParam)) {
            writeBomTypeEntryTypeLog(bomDO, bomNumberStr, logEntryList);
            return true;
        }
        return false;
    }

    private void writeBomTypeEntryTypeLog(DynamicObject bomDO, String bomNumberStr, List<MFTBOMLogEntry> logEntryList){
        // Records the type rejection in errorMsg, the failure count and the log.
        String sourceMsg = ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。", "BatchMFTBomRangeEditPlugin_19", "mmc-pdm-formplugin", new Object[0]);
        this.errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
        this.errorCount++;
        logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(sourceMsg)));
    }

    private boolean checkBomMutex(String bomNumberStr, DynamicObject bomDO, List<MFTBOMLogEntry> logEntryList, List<DynamicObject> lockBomList){
        // Returns true when the modify lock was taken; otherwise records the lock service's
        // message under the BOM number, counts a failure and logs it.
        StringBuilder errMsg = new StringBuilder();
        boolean require = false;
        if (bomDO != null) {
            require = MutexHelper.require("pdm_mftbom", bomDO.getPkValue(), "modify", true, errMsg);
        }
        if (!require) {
            // Separates this message from earlier ones with a newline.
            if (!StringUtils.isEmpty(this.errorMsg)) {
                this.errorMsg.append("\n");
            }
            this.errorMsg.append(bomNumberStr).append("：").append(errMsg.toString());
            this.errorCount++;
            logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(errMsg.toString())));
            return false;
        }
        lockBomList.add(bomDO);
        return true;
    }

    private void initChangeParams(){
        // Resets per-run state; the two maps feed the change log, so leftovers from an earlier run
        // would otherwise be logged again.
        this.bomEntryRepalceMap.clear();
        this.replacePlanBomEntryMap.clear();
        this.errorMsg = new StringBuffer();
        this.errorCount = 0;
        this.successCount = 0;
        this.changeOrg = getFormParamOrg();
        this.replacePlanFlag = getFromParamReplacePlan();
    }

    private boolean getFromParamReplacePlan() {
        // Same rule as in loadFormParam: only a real Boolean counts, anything else is false.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        Object replacePlan = param.get("replacePlanFlag");
        if (replacePlan instanceof Boolean) {
            return (Boolean) replacePlan;
        }
        return false;
    }

    private Long getFormParamOrg() {
        // Returns the changeOrg parameter when present and loads its organization object, else the
        // current field value, e.g. -1 when none was ever passed.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        long changeOrgPk = this.changeOrg;
        if (param.get("changeOrg") != null) {
            changeOrgPk = Long.parseLong(param.get("changeOrg").toString());
            this.changeOrgDO = BusinessDataServiceHelper.loadSingle(changeOrgPk, "bos_org", "id,number,name");
        }
        return changeOrgPk;
    }

    /**
     * 判断bom来源，产品选配生成的订单BOM记录错误并返回true
     */
    public boolean checkBomSource(DynamicObject bomDO, String bomNumberStr, List<MFTBOMLogEntry> logEntryList){
        // Returns true and records a failure when the BOM's datasource is 2; a null BOM returns
        // false.
        boolean bomSourceFlag = false;//如果是false，说明BOM的来源不是"2"订单BOM，允许变更；true则不允许

        if(bomDO == null){
            return bomSourceFlag;
        }

        String dataSource = MMCUtils.getDynamicObjectStringData(bomDO, "datasource");
        if(StringUtils.equals(dataSource,"2")){
            bomSourceFlag = true;
            String sourceMsg = ResManager.loadKDString("不允许变更产品选配生成的订单BOM。", "BatchMFTBomRangeEditPlugin_18", "mmc-pdm-formplugin", new Object[0]);
            this.errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
            this.errorCount++;
            logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(sourceMsg)));
        }

        return bomSourceFlag;
    }

    /**
     * 处理BOM指定行失效
     *
     * @param bomInfo            BOM对象
     * @param invalidEntry       变更失效行
     * @param logEntryErrorMsg   错误日志
     * @return 是否失效成功
     */
    private boolean handleInvalidEntry(DynamicObject bomInfo, DynamicObject invalidEntry,
            StringBuilder logEntryErrorMsg){
        // Sets the change row's invalid date on each matching BOM row and on the other rows of
        // their replace groups, after every check passes; it stops at the first failing check or
        // row, leaving rows already updated in memory.
        if (bomInfo == null || invalidEntry == null) {
            return false;
        }

        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");

        // 获取到失效的组件
        DynamicObject materilDO = getMaterialToEntry(invalidEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");
        // 获取到修改对应的分录
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("失效失败，%1$s不存在分录。", "BatchMFTBomRangeEditPlugin_20", "mmc-pdm-formplugin",
                            new Object[0]), bomNumber));
            return false;
        }
        // The call returns true when no matching row was found, so true is the failure case here.
        boolean existEntry = checkBomExistEntry(entryDOC, invalidEntry, modifyBomEntryDOC, purpose, "D");
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_21", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber));
            return false;
        }
        // True means the change row's configuration is not found among the matched rows.
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(invalidEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_22", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber));
            return false;
        }
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        // The BOM type must be present here, although the purpose lookup above tolerates a null
        // type.
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        // 需要校验失效时间在主料或者替代料的生效失效时间范围内
        Date invalidDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(invalidEntry);
        // Adds the other members of each matched row's replace group to modifyBomEntryDOC, so the
        // loop below also invalidates them.
        boolean replaceInvalid = replacePlanInvalidBomEntry(bomNumber, entryDOC, modifyBomEntryDOC, invalidDate);
        if (!replaceInvalid) {
            String invalidDateStr = invalidDate != null ? formatData.format(invalidDate) : "";
            logEntryErrorMsg.append(String.format(ResManager.loadKDString(
                            "失效失败，失效组件[%1$s]进行了替代，失效时间[%2$s]不在主料或者替代料的生失效时间范围之内，请检查主料和替代料的生失效时间。",
                            "BatchMFTBomRangeEditPlugin_67", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber, invalidDateStr));
            return false;
        }
        logger.info("失效组件：失效操作后失效时间为"
                + (invalidDate != null ? formatData.format(invalidDate) : "") + " ；");
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
            // The valid-date check runs before the date is written; the full row check runs after
            // it.
            String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
            if (StringUtils.isEmpty(checkValidDate)) {
                modifyBomEntryDO.set("entryinvaliddate", invalidDate);
            } else {
                logEntryErrorMsg.append(ResManager.loadKDString("失效失败，变更后",
                                "BatchMFTBomRangeEditPlugin_23", "mmc-pdm-formplugin", new Object[0]))
                        .append(checkValidDate);
                return false;
            }
            // 校验变更后的分录
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntryDO, isVersion, seq, changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(ResManager.loadKDString("失效组件后，BOM",
                                "BatchMFTBomRangeEditPlugin_24", "mmc-pdm-formplugin", new Object[0]))
                        .append(entryInfo);
                return false;
            }
        }
        return true;
    }

    /**
     * 同替代组的其他分录一并失效
     *
     * @param bomNumber          BOM编码
     * @param bomEntryDOC         BOM分录
     * @param modifyBomEntryDOC   待失效的分录
     * @param invalidDate         失效日期
     * @return 失效日期是否在替代分录的生失效时间范围内
     */
    private boolean replacePlanInvalidBomEntry(String bomNumber, DynamicObjectCollection bomEntryDOC,
            DynamicObjectCollection modifyBomEntryDOC, Date invalidDate) {
        // Returns false when any other row in a replace group of the matched rows rejects the
        // invalid date; otherwise adds those rows to modifyBomEntryDOC. Example: matched row 7 in
        // group G1, BOM rows 7 and 8 in G1 and 9 in G2: row 8 is checked and added, 9 is ignored
        // and 7 is skipped as itself.
        boolean replaceDivide = true;

        HashMap<String, Long> replacePlanGroupMap = new HashMap<>(2);
        for (DynamicObject modifyEntry : modifyBomEntryDOC) {
            String entryReplacePlan = modifyEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(entryReplacePlan)) {
                continue;
            }
            long entryID = modifyEntry.getLong("id");
            // Keeps one row id per group; a later matched row of the same group replaces the
            // earlier id.
            replacePlanGroupMap.put(entryReplacePlan, entryID);
        }
        if (replacePlanGroupMap.isEmpty()) {
            return replaceDivide;
        }
        // The added rows are also recorded under the BOM number for the change log.
        List<DynamicObject> bomEntrys = bomEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(4));
        for (DynamicObject bomEntry : bomEntryDOC) {
            String bomReplaceGroup = bomEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(bomReplaceGroup) || !replacePlanGroupMap.containsKey(bomReplaceGroup)) {
                continue;
            }
            long entryID = replacePlanGroupMap.get(bomReplaceGroup);
            long bomEntryID = bomEntry.getLong("id");
            if (entryID == bomEntryID) {
                continue;
            }

            replaceDivide = BatchBOMUtils.checkInvalidDate(bomEntry, invalidDate);
            if (!replaceDivide) {
                // Stops at the first rejected row; rows added before it stay in both lists.
                break;
            }
            modifyBomEntryDOC.add(bomEntry);
            bomEntrys.add(bomEntry);
        }
        bomEntryRepalceMap.put(bomNumber, bomEntrys);
        return replaceDivide;
    }

    /**
     * 处理替换行
     *
     * @param bomInfo            BOM对象
     * @param replaceEntry       变更替换行
     * @param newAndOldReplaceG  新旧代替组
     * @param logEntryErrorMsg   错误日志
     * @return 是否替换成功
     */
    private boolean handleReplaceEntry(DynamicObject bomInfo, DynamicObject replaceEntry,
            StringBuilder logEntryErrorMsg, Set<Integer> bomReplaceRowSet, Map<String, String> newAndOldReplaceG){
        // Replaces the component of every matching BOM row with the new material after a series of
        // checks, each returning false with a message. The replace-plan step runs before the
        // quantity, audit and legality checks, so a later failure can leave removed substitutes in
        // memory, which changeBom then does not save.
        if (bomInfo == null || replaceEntry == null) {
            return false;
        }
        // The change row's seq is used as the row number in every message.
        int row = replaceEntry.getInt("seq");
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        // 获取到替换的组件
        DynamicObject modifyMateril = getMaterialToEntry(replaceEntry);
        if (modifyMateril == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行被替换组件不能为空。",
                    "BatchMFTBomRangeEditPlugin_25", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMateril, "number");

        // 替换组件不能为空
        DynamicObject replaceMaterilInfo = getNewMaterialToEntry(replaceEntry);
        if (replaceMaterilInfo == null) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("替换失败，第%s行替换组件不能为空。",
                            "BatchMFTBomRangeEditPlugin_26", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String replaceMaterilNumber = MMCUtils.getDynamicObjectStringData(replaceMaterilInfo, "number");
        // 获取到修改对应的分录
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_27",
                            "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }
        // True means no matching BOM row was found.
        boolean existEntry = checkBomExistEntry(entryDOC, replaceEntry, modifyBomEntryDOC, purpose, "C");
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行被替换组件[%2$s]在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_28", "mmc-pdm-formplugin", new Object[0]), row,
                    modifyMaterilNumber));
            return false;
        }
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(replaceEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_29", "mmc-pdm-formplugin", new Object[0]), row,
                    modifyMaterilNumber));
            return false;
        }
        // The new material must differ from the BOM's own product.
        if (checkNewEntry(bomInfo, replaceEntry)) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM主产品一致。",
                            "BatchMFTBomRangeEditPlugin_30", "mmc-pdm-formplugin", new Object[0]), row,
                    replaceMaterilNumber));
            return false;
        }
        // 联副产品不支持替换
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        // The co-product check runs only when the BOM is marked as having co-products.
        if (coIsProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, replaceEntry);
        }
        if (checkCoProduct) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM联副产品一致。",
                    "BatchMFTBomRangeEditPlugin_31", "mmc-pdm-formplugin", new Object[0]), row, replaceMaterilNumber));
            return false;
        }
        StringBuilder replaceErrorMsg = new StringBuilder();
        // Records the rows whose BOM entry has a replace plan in bomReplaceRowSet.
        if (checkReplacePlan(replaceEntry, modifyBomEntryDOC, replaceErrorMsg, bomReplaceRowSet)
                && !StringUtils.isEmpty(replaceErrorMsg)) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行。",
                    "BatchMFTBomRangeEditPlugin_32", "mmc-pdm-formplugin", new Object[0]), row))
                    .append(replaceErrorMsg);
            return false;
        }
        // In remove mode this call already deletes substitute rows from the BOM; in keep mode it
        // only checks for conflicts.
        if (checkRepEntryExsitReplace(logEntryErrorMsg, row, replaceEntry, bomInfo, modifyBomEntryDOC)) {
            return false;
        }
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        if (checkQtyAndSetup(replaceEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第“%1$s”行组件编码“%2$s”已替换，%3$s。",
                                    "BatchMFTBomRangeEditPlugin_73", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber,
                            qtyAndSetupErrorMsg));
            return false;
        }
        // 校验物料是否已审核
        if (CheckBOMUtils.checkMaterialIsAudit(replaceEntry, changeOrg, purpose)) {
            getCheckMatIsAuditMsg(logEntryErrorMsg, replaceEntry, changeOrg, purpose, "C");
            return false;
        }

        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, replaceEntry, "C");
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第%1$s行组件编码",
                            "BatchMFTBomRangeEditPlugin_34", "mmc-pdm-formplugin", new Object[0]), row))
                    .append(checkEntryLegal);
            return false;
        }
        String opType = "C";
        // Passes this BOM's shared group map so a group split by an earlier row is reused.
        handleBomEntry(bomInfo, replaceEntry, opType, modifyBomEntryDOC, newAndOldReplaceG);
        // 验证处理后数据
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            // Every changed row, including split copies, is checked after the replacement.
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
            boolean isVersion = bomTypeDO.getBoolean("isversion");
            // 校验变更后的分录
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, seq, changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(ResManager.loadKDString("替换组件后，BOM",
                                "BatchMFTBomRangeEditPlugin_35", "mmc-pdm-formplugin", new Object[0]))
                        .append(entryInfo);
                return false;
            }

        }
        return true;
    }

    private boolean checkRepEntryExsitReplace(StringBuilder logEntryErrorMsg, int row,
            DynamicObject replaceEntry, DynamicObject bomInfo, DynamicObjectCollection modifyBomEntryDOC) {
        // Returns true only in keep-plan mode when the new material conflicts with a substitute;
        // remove mode always returns false after changing the BOM.
        boolean existReplace = false;
        if (replacePlanFlag) {
            existReplace = reserveReplacePlan(bomInfo, replaceEntry, modifyBomEntryDOC, row, logEntryErrorMsg);
        } else {
            delReplacePlanEntry(bomInfo, modifyBomEntryDOC);
        }
        return existReplace;
    }

    /**
     * 删除代替计划
     */
    private void delReplacePlanEntry(DynamicObject bomInfo,
            DynamicObjectCollection modifyBomEntryDOC) {
        // For every replace group of the matched rows, removes substitute rows (entryisreplace
        // true) from the BOM and detaches the other rows from the group; a clone of each touched
        // row is stored under the BOM number for the change log.
        DynamicObjectCollection bomEntryColls = bomInfo.getDynamicObjectCollection("entry");
        List<DynamicObject> rmBomEntrys = new ArrayList<>(8);
        List<DynamicObject> logBomEntrys = new ArrayList<>(8);
        CloneUtils cloneUtils = new CloneUtils(false, false);
        Set<String> replaceGroups = new HashSet<>(modifyBomEntryDOC.size());
        for (int i = 0; i < modifyBomEntryDOC.size(); i++) {
            DynamicObject modifyBOMEntry = modifyBomEntryDOC.get(i);
            String replaceGroup = modifyBOMEntry.getString("entryreplacegroup");
            replaceGroups.add(replaceGroup);
        }
        for (int j = 0; j < bomEntryColls.size(); j++) {
            DynamicObject bomEntry = bomEntryColls.get(j);
            String bomEntryReplaceGroup = bomEntry.getString("entryreplacegroup");
            // Blank groups never match, so matched rows outside any group leave the BOM untouched.
            if (StringUtils.isBlank(bomEntryReplaceGroup) || !replaceGroups.contains(bomEntryReplaceGroup)) {
                continue;
            }
            boolean entryIsReplace = bomEntry.getBoolean("entryisreplace");
            if (entryIsReplace) {
                rmBomEntrys.add(bomEntry);
            } else {
                bomEntry.set("entryreplacegroup", "");
                bomEntry.set("entryreplaceplan", null);
                bomEntry.set("entryisreplaceplanmm", false);
            }
            // The clone is taken after the fields are cleared, so main rows are logged in their
            // detached state.
            logBomEntrys.add((DynamicObject) cloneUtils.clone(bomEntry));

        }
        // Rows are removed only after the loop, so the collection is not changed while it is
        // indexed.
        if (!rmBomEntrys.isEmpty()) {
            bomEntryColls.removeAll(rmBomEntrys);
        }
        if (!logBomEntrys.isEmpty()) {
            String bomNumber = bomInfo.getString("number");
            List<DynamicObject> bomLogEntrys = bomEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(8));
            bomLogEntrys.addAll(logBomEntrys);
            bomEntryRepalceMap.put(bomNumber, bomLogEntrys);
        }
    }

    /**
     * 保留对应的替换方案
     * 
     * @param bomInfo
     *            bom基本信息
     * @param replaceEntry
     *            替换信息
     * @param modifyBomEntryDOC
     *            要操作的组件信息
     * @param row
     *            行号
     * @param logEntryErrorMsg
     *            错误信息
     */
    private boolean reserveReplacePlan(DynamicObject bomInfo, DynamicObject replaceEntry,
            DynamicObjectCollection modifyBomEntryDOC, int row, StringBuilder logEntryErrorMsg) {
        // Builds a copy of the change row carrying the new material and asks CheckBOMUtils, per
        // matched row's replace group, whether that copy conflicts with the group's rows; each
        // conflict appends a message and makes the result true.
        boolean existReplace = false;
        DynamicObjectCollection bomEntryColls = bomInfo.getDynamicObjectCollection("entry");

        DynamicObject copyReplaceEntry = cloneReplaceEntry(replaceEntry);

        CheckBOMUtils checkBOMUtils = new CheckBOMUtils();
        for (int i = 0; i < modifyBomEntryDOC.size(); i++) {
            DynamicObject modifyEntry = (DynamicObject)modifyBomEntryDOC.get(i);
            String replaceGroup = modifyEntry.getString("entryreplacegroup");
            if (checkBOMUtils.checkBomReplaceEntryNewEntry(bomInfo, bomEntryColls, copyReplaceEntry, replaceGroup,
                null)) {
                existReplace = true;
                String entryMatNumber = replaceEntry.getDynamicObject("new_entrymaterialid") != null
                    ? replaceEntry.getDynamicObject("new_entrymaterialid").getString("number") : "";
                String errorMsg =
                    String.format(ResManager.loadKDString(
                        "替换失败，第%1$s行，保留替代方案时替换后的组件[%2$s]不能与替代料一致，请检查新组件与替代料的辅助属性、版本、配置号是否一致。",
                        "BatchMFTBomRangeEditPlugin_68", "mmc-pdm-formplugin", new Object[0]), row, entryMatNumber);
                logEntryErrorMsg.append(errorMsg);
            }
        }
        return existReplace;
    }

    /**
     * 复制替换分录，并用新组件的物料、版本和辅助属性替换原值
     * 
     * @param replaceEntry
     */
    private DynamicObject cloneReplaceEntry(DynamicObject replaceEntry) {
        // Works on a clone so the change row keeps its old material for the steps that follow.
        CloneUtils cloneUtils = new CloneUtils(false, false);
        DynamicObject copyReplaceEntry = (DynamicObject)cloneUtils.clone(replaceEntry);
        copyReplaceEntry.set("entrymaterial", replaceEntry.getDynamicObject("new_entrymaterial"));
        copyReplaceEntry.set("entrymaterialid", replaceEntry.getDynamicObject("new_entrymaterialid"));
        copyReplaceEntry.set("entryversion", replaceEntry.getDynamicObject("new_entryversion"));
        copyReplaceEntry.set("entryauxproperty", replaceEntry.getDynamicObject("new_entryauxproperty"));
        return copyReplaceEntry;
    }

    /**
     * 提示错误信息
     *
     * @param logEntryErrorMsg
     * @param entry
     * @param changeOrg
     * @param purpose
     * @param opType
     */
    private void getCheckMatIsAuditMsg(StringBuilder logEntryErrorMsg, DynamicObject entry, Long changeOrg,
            String purpose, String opType) {
        // Names the new material when the row uses the new fields, else the old one, and states
        // the organization, operation and what is missing.
        boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
        String matrialField = "entrymaterialid";
        if (useNewField) {
            matrialField = "new_entrymaterialid";
        }
        DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, matrialField);
        String matNumber = MMCUtils.getDynamicObjectStringData(entryMaterialDO, "number");
        // The in-filter is given a single Long id.
        QFilter orgQFilter = new QFilter("id", "in", changeOrg);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] {orgQFilter});
        String org = MMCUtils.getDynamicObjectStringData(queryOne, "name");

        String opTypeMsg = new BatchBomEditBusiness().getOpTypeMsg(opType);

        String matStr =
            ResManager.loadKDString("物料生产信息", "BatchMFTBomRangeEditPlugin_36", "mmc-pdm-formplugin", new Object[0]);
        // Purpose B reports a missing material; other purposes report missing material production
        // info.
        if ("B".equals(purpose)) {
            matStr = ResManager.loadKDString("物料", "BatchMFTBomRangeEditPlugin_37", "mmc-pdm-formplugin", new Object[0]);
        }
        logEntryErrorMsg
            .append(String
                .format(
                    ResManager.loadKDString(
                        "在“%1$s”下，“%2$s”、“%3$s”不存在审核且可用的“%4$s”。", "BatchMFTBomRangeEditPlugin_38",
                        "mmc-pdm-formplugin", new Object[0]),
                    org, opTypeMsg, matNumber, matStr));

    }

    /**
     * 后台进行一次校验
     * 
     * @param replaceEntry
     * @param modifyBomEntryDOC
     * @param errorMsg
     * @param bomReplaceRowSet
     */
    private boolean checkReplacePlan(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            StringBuilder errorMsg, Set<Integer> bomReplaceRowSet) {
        // Adds the 0-based index (seq - 1) of every matched row that has a replace plan to
        // bomReplaceRowSet; it returns false on every path and writes no message.
        if (modifyBomEntryDOC == null || replaceEntry == null) {
            logger.info("");
            return false;
        }
        MMCUtils.getDynamicObjectBooleanData(replaceEntry, "entryisjumplevel").booleanValue();

        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            DynamicObject replacePlanDO =
                MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryreplaceplan");
            if (replacePlanDO != null) {
                int row = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
                bomReplaceRowSet.add(row - 1);
            }
        }

        return false;

    }

    /**
     * 数量和用量校验
     *
     * @param replaceEntry
     * @param modifyBomEntryDOC
     * @param fieldList
     * @param qtyAndSetupErrorMsg
     */
    private boolean checkQtyAndSetup(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            List<String> fieldList, StringBuilder qtyAndSetupErrorMsg) {
        // Returns true with a message when the setup quantities of a row would exceed its total
        // quantity; only one of the two edit modes below is checked, and other field combinations
        // return false.
        if (modifyBomEntryDOC == null || replaceEntry == null)
            return false;

        if (qtyAndSetupErrorMsg == null) {
            qtyAndSetupErrorMsg = new StringBuilder();
        }

        // 修改分子分母 && 不修改用量列表
        if (fieldList.contains("entryqtynumerator") && fieldList.contains("entryqtydenominator")
            && !fieldList.contains("setupentry")) {
            // Mode one: numerator and denominator change but setup rows do not, so the new total
            // is compared with each matched row's existing setup sum.
            BigDecimal count = new BigDecimal(0);
            BigDecimal qtyNumberator =
                MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtynumerator", new BigDecimal(0));
            BigDecimal qtyDenominator =
                MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtydenominator", new BigDecimal(0));
            DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryunit");
            BigDecimal zero = new BigDecimal("0");
            // 分子、分母必须大于0
            if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                // With no unit the total is 0, so any positive setup sum fails.
                count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                // 组成数量之和
                for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                    BigDecimal setupCount = new BigDecimal(0);
                    // 用量列表 判断总数量是否大于所填数量之和
                    DynamicObjectCollection setupDOC = modifyBomEntryDO.getDynamicObjectCollection("setupentry");
                    if (setupDOC == null || setupDOC.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject setupDo : setupDOC) {
                        // 获取用量
                        BigDecimal setupEntryQty =
                            MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                        setupCount = setupCount.add(setupEntryQty);
                    }
                    // Example: numerator 3, denominator 2, unit precision 2 give 1.50; existing
                    // setup quantities 1 and 1 sum to 2, which exceeds 1.50 and fails.
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。",
                            "BatchMFTBomRangeEditPlugin_39", "mmc-pdm-formplugin", new Object[0]));
                        return true;
                    }
                }
            }
            // 修改用量列表 && 不改分子分母
        } else if (!fieldList.contains("entryqtynumerator") && !fieldList.contains("entryqtydenominator")
            && fieldList.contains("setupentry")) {
            // 获取所有用量列表值之和
            DynamicObjectCollection setupDOC = replaceEntry.getDynamicObjectCollection("setupentry");
            // Mode two: setup rows change but not the quantity, so the new setup sum is compared
            // with each matched row's own total.
            BigDecimal setupCount = new BigDecimal(0);
            // A missing or empty setup list keeps the sum at 0, which never exceeds a total.
            if (setupDOC == null || setupDOC.isEmpty()) {
            } else {
                for (DynamicObject setupDo : setupDOC) {
                    // 获取用量
                    BigDecimal setupEntryQty =
                        MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                    setupCount = setupCount.add(setupEntryQty);
                }
            }

            // 组成数量之和
            BigDecimal zero = new BigDecimal("0");
            for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                BigDecimal count = new BigDecimal(0);
                BigDecimal qtyNumberator =
                    MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtynumerator", new BigDecimal(0));
                BigDecimal qtyDenominator =
                    MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtydenominator", new BigDecimal(0));
                DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryunit");
                // 分子、分母必须大于0
                if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                    count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。",
                            "BatchMFTBomRangeEditPlugin_39", "mmc-pdm-formplugin", new Object[0]));
                        return true;
                    }
                }

            }
        }

        return false;
    }

    private BigDecimal divideUnit(BigDecimal divisor, BigDecimal dividend, DynamicObject qtyUnit) {
        // Divides the first argument by the second at the unit's precision; precisionaccount 2
        // rounds down (FLOOR), 3 rounds up (CEILING), anything else HALF_UP, and a null unit
        // returns 0.
        String precisionaccount = "1";
        if (qtyUnit == null) {
            return new BigDecimal(0);
        }
        precisionaccount = MMCUtils.getDynamicObjectStringData(qtyUnit, "precisionaccount");
        Integer precision = 10;
        if (qtyUnit != null) {
            precision = MMCUtils.getDynamicObjectIntegerData(qtyUnit, "precision");
        }
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (precisionaccount.equalsIgnoreCase("2")) {
            roundingMode = RoundingMode.FLOOR;
        } else if (precisionaccount.equalsIgnoreCase("3")) {
            roundingMode = RoundingMode.CEILING;
        }
        // Example: 1 / 3 at precision 2 gives 0.33 with HALF_UP and 0.34 with CEILING.
        BigDecimal entryQty = divisor.divide(dividend, precision, roundingMode);
        return entryQty;
    }

    /**
     * 组件修改
     *
     * @param bomInfo
     * @param modifyEntry
     * @param logEntryErrorMsg
     * @param bomReplaceRowSet:需要生成替代方案的行号
     * @return 修改成功则返回true
     */
    private boolean handleModifyEntry(DynamicObject bomInfo, DynamicObject modifyEntry, StringBuilder logEntryErrorMsg,
            Set<Integer> bomReplaceRowSet) {
        // Copies the modifyField-listed fields from the change row onto every matching BOM row,
        // after the existence, configuration, product, co-product and quantity checks pass; each
        // failing check returns false with a message.
        if (bomInfo == null || modifyEntry == null) {
            return false;
        }
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        DynamicObject modifyMaterilDO = getMaterialToEntry(modifyEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMaterilDO, "number");
        // 子单据体
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        // 要修改的BOM分录
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        // Only a null collection is caught here; an empty one reaches checkBomExistEntry, which
        // then reports the component as missing.
        if (entryDOC == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，%s不存在分录。",
                "BatchMFTBomRangeEditPlugin_40", "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }
        // 行号
        int row = modifyEntry.getInt("seq");
        // 调用子单据体校验：判断原BOM是否存在子单据体
        boolean existEntry = checkBomExistEntry(entryDOC, modifyEntry, modifyBomEntryDOC, purpose, "B");
        // 修改的组件不存在
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString(
                "修改失败，第%1$s行组件编码[%2$s]在BOM中不存在。", "BatchMFTBomRangeEditPlugin_41", "mmc-pdm-formplugin", new Object[0]),
                row, modifyMaterilNumber));

            return false;
        }

        // 校验：组件对应的配置号是否在BOM中存在
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(modifyEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。",
                "BatchMFTBomRangeEditPlugin_42", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;

        }

        // 判断新物料是否和主产品一致
        if (checkNewEntry(bomInfo, modifyEntry)) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM主产品一致。",
                "BatchMFTBomRangeEditPlugin_43", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;
        }
        // 判断新物料是否和联产品一致
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, modifyEntry);
        }

        if (checkCoProduct) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。",
                "BatchMFTBomRangeEditPlugin_44", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;
        }
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        // Uses the current modifyField, which confirmCallBack rereads before the run.
        boolean qtyAndSetupFlag = this.checkQtyAndSetup(modifyEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg);
        if (qtyAndSetupFlag) {
            String msg = String
                .format(
                    ResManager.loadKDString(
                        "第“%1$s行”组件编码“%2$s”已更新：%3$s。", "BatchMFTBomRangeEditPlugin_74",
                        "mmc-pdm-formplugin", new Object[0]),
                    row, modifyMaterilNumber, qtyAndSetupErrorMsg);
            logEntryErrorMsg.append(msg);
            return false;
        }
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        // The two-argument overload gives this edit its own replace-group map.
        handleBomEntry(bomInfo, modifyEntry, "B", modifyBomEntryDOC);
        // 获取bom类型中的是否拆分版本
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int rowIndex = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            String entryInfo =
                CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, rowIndex, this.changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改组件后，BOM %1$s", "BatchMFTBomRangeEditPlugin_75",
                        "mmc-pdm-formplugin", new Object[0]),
                    entryInfo));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取组件基本资料分录中的物料
     *
     * @param entry
     */
    private DynamicObject getMaterialToEntry(DynamicObject entry) {
        // Prefers entrymaterialid and falls back to the master of entrymaterial, so rows holding
        // only material info still resolve; the result is null when neither is set.
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 获取分录中新组件的物料
     * 
     * @param entry
     */
    private DynamicObject getNewMaterialToEntry(DynamicObject entry) {
        // Same fallback as getMaterialToEntry, on the new-material fields.
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

	/**
	 * 校验新增物料
	 * @param bomInfo
	 * @param newEntry
	 * @param logEntryErrorMsg
	 * @return
	 */
	private boolean handleNewEntry(DynamicObject bomInfo, DynamicObject newEntry, StringBuilder logEntryErrorMsg) {
		// Appends the change row to the BOM as a new row after the type, product, co-product,
		// audit, legality and row checks pass; each failure returns false with a message.
		if (bomInfo == null || newEntry == null) {
			return false;
		}
		
		// With a null builder, messages go to a local one the caller cannot read.
		if (logEntryErrorMsg == null) {
			logEntryErrorMsg = new StringBuilder();
		}
		
		DynamicObject materilDO = this.getMaterialToEntry(newEntry);
		String newMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO,"number");
		
		DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
		boolean isVersion = bomTypeDO.getBoolean("isversion");
		
		//BOM类型与BOM行的物料一致性检查
		int row = newEntry.getInt("seq");
		DynamicObject entrymaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "entrymaterialid");
		// This check writes its own message into the builder.
		boolean checkBomTypeMatchMaterial = CheckBOMUtils.checkBomTypeMatchMaterial(entrymaterialDO, bomTypeDO, row, logEntryErrorMsg);
		if(!checkBomTypeMatchMaterial) {
			return false;
		}
		
		//主产品一致性检查
		if(this.checkNewEntry(bomInfo, newEntry)) {
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与主产品一致。","BatchMFTBomRangeEditPlugin_47","mmc-pdm-formplugin",new Object[0]),row,newMaterilNumber));
			return false;
		}
		
		//联副产品一致性检查
		Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
		boolean checkCoProduct = false;
		if(coIsProduct) {
			checkCoProduct = this.checkNewEntryCoproduct(bomInfo,newEntry);
		}
		if(checkCoProduct) {
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。","BatchMFTBomRangeEditPlugin_48","mmc-pdm-formplugin",new Object[0]),row,newMaterilNumber));
			return false;
		}
		
		DynamicObject type = bomInfo.getDynamicObject("type");
		String purpose = type == null ? "" : type.getString("purpose");
		//BOM变更仅支持审核状态的物料
		if (CheckBOMUtils.checkMaterialIsAudit(newEntry,changeOrg,purpose)) {
			this.getCheckMatIsAuditMsg(logEntryErrorMsg,newEntry,changeOrg,purpose,"A");
			return false;
		}
		
		//BOM分录字段值是否合法
		String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose,newEntry,"A");
		if(StringUtils.isNotEmpty(checkEntryLegal)) {
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("第%1$s行组件编码","BatchMFTBomRangeEditPlugin_34","mmc-pdm-formplugin",new Object[0]),row)).append(checkEntryLegal);
			return false;
		}
		
		//对新增行数据校验
		String entryInfo = CheckBOMUtils.checkEntry(newEntry, isVersion, row, this.changeOrgDO);
		if (!StringUtils.isBlank(entryInfo)) {
			logEntryErrorMsg.append(entryInfo);
			return false;
		}
		
		// No existing rows are needed for an append, so opEntryDOC is null.
		this.handleBomEntry(bomInfo,newEntry,"A",null);
		return true;
	}
	
	/**
	 * 校验编辑后生效日期是否在原BOM行生效日期内，在范围内时返回false
	 * @param modifyEntry
	 * @param bomEntry
	 * @param opKey
	 */
	private boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry,String opKey) {
		// Returns false when the change row's valid date lies inside the BOM row's
		// valid-to-invalid range, bounds included, e.g. at exactly the row's invalid time it is
		// still inside; a null argument returns true.
		if(modifyEntry == null || bomEntry == null) {
			return true;
		}
		boolean resultFlag = true;
		Date modifVaildDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
		Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
		Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
		if(!modifVaildDate.before(bomEntryValidDate) && !modifVaildDate.after(bomEntryInvalidDate)) {
			if(StringUtils.equals(opKey, "D")) {
			}
			resultFlag = false;
		}
		return resultFlag;
	}
	
	/**
	 * 判断新增的单据体行是否有相同的物料、版本以及特性属性
	 * 有一样则提示不能新增物料相同的分录行
	 * @param bomEntry
	 * @param modifyEntry
	 * @param modifyEntryDOC
	 * @param purpose
	 * @return
	 */
	private boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry, DynamicObjectCollection modifyEntryDOC,String purpose,String opKey) {
		// Collects into modifyEntryDOC every non-substitute BOM row with the same material,
		// version and aux key whose date range covers the change row's valid date; returns true
		// when none matched, so true means not found. Null inputs also return true.
		if(bomEntry == null || modifyEntry == null) {
			return true;
		}
		boolean resultFlag = true;
		//用途为B时取分录物料，否则取物料信息的母版物料
		DynamicObject modifyMaterial = null;
		// Purpose B compares the material ids directly; other purposes compare the masters of the
		// material info.
		if("B".equals(purpose)) {
			modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterialid");
		}else {
			DynamicObject modifyMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
			modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyMaterialInfo, "masterid");
		}
		long mMaterialNumber = MMCUtils.getDynamicObjectPK(modifyMaterial);
		DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
		long mVersionNumber = MMCUtils.getDynamicObjectPK(modifyVersion);
		DynamicObject modifyAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
		long mAuxproAONumber = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
		StringBuilder modifyEntryStr = new StringBuilder();
		// Same concatenated id key as in checkChangeEntry, built for both sides.
		modifyEntryStr.append(mMaterialNumber).append(mVersionNumber).append(mAuxproAONumber);
		//循环单据体分录，判断是否有相同的物料、版本以及特性属性
		for(DynamicObject entry : bomEntry) {
			DynamicObject entryMaterial = null;
			if("B".equals(purpose)) {
				entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
			}else {
				DynamicObject entryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
				entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entryMaterialInfo, "masterid");
			}
			long eMaterialNumber = MMCUtils.getDynamicObjectPK(entryMaterial);
			DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
			long eVersionNumber = MMCUtils.getDynamicObjectPK(entryVersion);
			DynamicObject entryAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
			long eAuxproAONumber = MMCUtils.getDynamicObjectPK(entryAuxproAO);
			StringBuilder entryEntryStr = new StringBuilder();
			entryEntryStr.append(eMaterialNumber).append(eVersionNumber).append(eAuxproAONumber);
			
			boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
			
			// Substitute rows are never matched, even with the same key.
			if(StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce) {
				//复制时，校验是否在原BOM分录生效失效范围内
				boolean validdate = this.checkBomEntryValidDate(modifyEntry, entry, opKey);
				if(!validdate) {
					resultFlag =false;
					// Adds the BOM's own row object, not a copy, so later edits change the BOM
					// directly.
					DynamicObject copyEntry = entry;
					modifyEntryDOC.add(copyEntry);
				}
			}
		}
		return resultFlag;
	}
	
	/**
	 * 处理版本BOM分录数据信息
	 * @param bomInfo 版本BOM
	 * @param newEntry 需要修改或者新增的数据
	 * @param opType 操作类型
	 * @param opEntryDOC 需要修改或者删除的分录
	 */
	private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, 
			String opType, DynamicObjectCollection opEntryDOC) {
		// Gives each call a fresh group map, so type A and B edits never share group splits.
		Map<String,String> newAndOldReplaceG = new HashMap<>(1);
		this.handleBomEntry(bomInfo,newEntry,opType,opEntryDOC,newAndOldReplaceG);
	}
	
	/**
	 * 处理版本BOM分录数据信息
	 * @param bomInfo 版本BOM
	 * @param newEntry 需要修改或者新增的数据
	 * @param opType 操作类型
	 * @param opEntryDOC 需要修改或者删除的分录
	 */
	private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, 
			String opType, DynamicObjectCollection opEntryDOC, Map<String,String> newAndOldReplaceG) {
		//需要操作的分录信息
		DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
		bomInfo.getDynamicObject("type");
		// Type A appends a BOM row copying every property the change row shares with the BOM row
		// type; types B and C edit the rows in opEntryDOC using the field list derived from
		// modifyField, and return early when there are none.
		DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection newEntryProperties = newEntry.getDynamicObjectType().getProperties();
		bomEntryDOC.getDynamicObjectType();
		//将主键删除，让系统自己生成主键
		this.handleQtyEntryPK(newEntry.getDynamicObjectCollection("qtyentry"));
		if("A".equals(opType)) {//新增
			DynamicObject addNew = bomEntryDOC.addNew();
			for(int i=0;i<properties.size();i++) {
				String proName = properties.get(i).getName();
				// The four sub-entry collections are copied row by row instead of being assigned.
				if("qtyentry".equals(proName) || "setupentry".equals(proName) || StringUtils.equals("subentryentity", proName)
						 || StringUtils.equals("workstationentry", proName)) {
					Object bomQtyEntryObj = addNew.get(proName);
					Object newQtyEntryObj = newEntry.get(proName);
					if(bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
						this.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj);
					}
					continue;
				}
				// Properties the change row does not have keep the new row's defaults.
				if(!newEntryProperties.containsKey(proName)) {
					continue;
				}
				// Clears pkid on the change row's multilingual rows and skips the property, so it
				// is not copied to the new row.
				if(StringUtils.equals(proName, "multilanguagetext")) {
					Object multiObj = newEntry.get(proName);
					if(multiObj instanceof LocaleDynamicObjectCollection) {
						LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection)multiObj;
						for(DynamicObject multiDO : multiDOC) {
							//将主键删除，让系统自己生成主键
							multiDO.set("pkid", null);
						}
					}
					continue;
				}
				addNew.set(proName,newEntry.get(proName));
			}
			// seq is the new size, i.e. the 1-based position of the appended row: a BOM with 8
			// rows gets seq 9.
			addNew.set("seq", bomEntryDOC.size());
		}else if("B".equals(opType)) {//编辑
			if (opEntryDOC == null || opEntryDOC.isEmpty()) {
				return;
			}
			//需要修改的字段
			List<String> mPropList = BatchBOMUtils.getModifyFieldList(
					this.modifyField, properties,bomInfo);
			// Logs the derived field list for each edit.
			logger.info(String.format("修改字段：%s", mPropList));
			for (DynamicObject opEntry : opEntryDOC) {
				//处理物料信息
				this.handlePropertyData(bomEntryDOC,mPropList,newEntry,opEntry,"B",newAndOldReplaceG);
			}
		}else if("C".equals(opType)){//替换
			if (opEntryDOC == null || opEntryDOC.isEmpty()) {
				return;
			}
			// Type C derives its own field list from modifyField for replacement.
			List<String> rplacePropList = BatchBOMUtils.getReplaceFieldList(
					this.modifyField, properties,bomInfo);
			
			for (DynamicObject opEntry : opEntryDOC) {
				this.handlePropertyData(bomEntryDOC,rplacePropList,newEntry,opEntry,"C",newAndOldReplaceG);
			}
		}
	}
	
	/**
	 * 非销售BOM类型时移除配置号字段
	 * @param propList
	 * @param bomTypeDO
	 */
	public void isConfigCodeEdit(List<String> propList,DynamicObject bomTypeDO) {
		// Removes entryconfiguredcode from the list unless the BOM type is a sale BOM; an empty
		// list or a null type leaves it unchanged.
		if(propList == null || propList.isEmpty()) {
			return ;
		}
		if(bomTypeDO != null) {
			boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
			if(!issalebom || !propList.contains("entryconfiguredcode")) {
				propList.remove("entryconfiguredcode");
			}
		}
	}
	
	/**
	 * 处理BOM行数据
	 * @param bomEntryDOC 需要操作的数据集合 
	 * @param propField 需要修改的字段列表
	 * @param newEntry 目标数据
	 * @param opEntry 操作的数据
	 * @return
	 */
	private DynamicObject handlePropertyData(DynamicObjectCollection bomEntryDOC,
			List<String> propField, DynamicObject newEntry,DynamicObject opEntry,String opType,Map<String,String> newAndOldReplaceG) {
		// Type C goes through the replace-group aware path; any other type copies the listed
		// fields. Returns the edited row, or null when an argument is missing.
		if(propField == null || newEntry == null || opEntry == null) {
			return null;
		}
		
		if(StringUtils.equals(opType,"C")) {
			this.handleReplaceEntryPropertyData(bomEntryDOC,newEntry,propField,opEntry,opType,newAndOldReplaceG);
		}else {
			this.setEditPropData(propField, opEntry, newEntry,opType);
		}
		return opEntry;
	}
	
	/**
	 * 处理替换时物料属性
	 * @param bomEntryDOC 单据体分录
	 * @param newEntry 新数据
	 * @param propField 修改的字段
	 * @param opEntry 需要操作的行
	 * @param opType 操作类型
	 * @param newAndOldReplaceG 新替代组编号与原替代组编号的对应关系
	 */
	private void handleReplaceEntryPropertyData(DynamicObjectCollection bomEntryDOC, DynamicObject newEntry,
			List<String> propField, DynamicObject opEntry,String opType,Map<String,String> newAndOldReplaceG) {
		// In keep-plan mode, a row in a replace group ends its whole group one second before the
		// new valid date and gets a new group holding copies: the master copy carries the new
		// material and fields, the others keep their own values. Otherwise the row is edited in
		// place.
		String entryrePlaceGroup = opEntry.getString("entryreplacegroup");
		if(replacePlanFlag && StringUtils.isNotEmpty(entryrePlaceGroup)) {
			Date validTime = newEntry.getDate("entryvaliddate");
			//原分录失效日期取新生效日期的前一秒
			Date  invalidDate =getNewEntryValidDate(validTime);
			CloneUtils cloneUtils = new CloneUtils(false,true);
			long masterEntryPk = opEntry.getLong("id");//组主对象主键
			DynamicObject masterCloneEntry = null;
			DynamicObjectCollection cloneEntryRows=  new DynamicObjectCollection();
			// The map's keys are group numbers made earlier for this BOM, so a row already in a
			// new group is edited in place instead of being split again.
			if(newAndOldReplaceG.containsKey(entryrePlaceGroup)) {
				//单据体的替代组已拆分过一组数据
				this.setReplaceEntryMaterialInfo(opEntry, newEntry);
				this.setEditPropData(propField, opEntry, newEntry, opType);
			}else {
				for (int i = 0; i < bomEntryDOC.size(); i++) {
					DynamicObject entryRowData = bomEntryDOC.get(i);
					long masterRowPk = entryRowData.getLong("id");
					// Every row of the group, master included, is cloned and gets the invalid date
					// on the original.
					if(StringUtils.equals(entryrePlaceGroup, entryRowData.getString("entryreplacegroup"))) {
						DynamicObject cloneEntryRow =(DynamicObject) cloneUtils.clone(entryRowData);
						if(masterRowPk==masterEntryPk) {
							masterCloneEntry = cloneEntryRow;
						}else {
							cloneEntryRows.add(cloneEntryRow);
						}
						entryRowData.set("entryinvaliddate", invalidDate);//更新原分录的失效日期
					}
				}
				// A new group is created only when the group has rows besides the master;
				// otherwise the invalid dates set above stay and no copy is appended.
				if(!cloneEntryRows.isEmpty()) {//复制的替代组分录加入新替代组
					int maxSeq=bomEntryDOC.size();
					// The group number is built from the row count before any copy is appended.
					String newReplaceGroupNo = genReplaceGroupNo(bomEntryDOC.size());
					maxSeq=setReplaceCopyMasterEntryData(bomEntryDOC, masterCloneEntry, newEntry, propField, opType, newReplaceGroupNo,
							maxSeq);
					// Records the new group against the old one so later replace rows in this BOM
					// recognise it.
					newAndOldReplaceG.put(newReplaceGroupNo, entryrePlaceGroup);
					for(int i=0;i<cloneEntryRows.size();i++) {
						DynamicObject rowData = cloneEntryRows.get(i);
						rowData.set("entryvaliddate", validTime);
						// Copies are numbered after the master copy, e.g. with 10 rows the master
						// copy gets seq 11 and two others 12 and 13.
						rowData.set("seq", maxSeq+i+1);
						rowData.set("entryreplacegroup", newReplaceGroupNo);
					}
					bomEntryDOC.addAll(cloneEntryRows);
				}
			}
		}else {
			this.setReplaceEntryMaterialInfo(opEntry, newEntry);
			this.setEditPropData(propField, opEntry, newEntry,opType);
		}
	}
	
	/**
	 * 批量替代反写替代组编号时，存在替代组主记录，需要修改
	 * @param bomEntryDOC
	 * @param masterCloneEntry
	 * @param newEntry
	 * @param propField
	 * @param opType
	 * @param newReplaceGroupNo
	 * @param seq 
	 * @return
	 */
	private int setReplaceCopyMasterEntryData(DynamicObjectCollection bomEntryDOC,DynamicObject masterCloneEntry, DynamicObject newEntry,
			List<String> propField, String opType, String newReplaceGroupNo, int seq) {
		
		// Edits and appends the master copy with the next seq and the new group number, returning
		// the last seq used; with no master the given seq is returned unchanged.
		if (masterCloneEntry != null) {
			this.setReplaceEntryMaterialInfo(masterCloneEntry, newEntry);
			this.setEditPropData(propField, masterCloneEntry, newEntry,opType);
			seq++;
			masterCloneEntry.set("seq", seq);
			masterCloneEntry.set("entryreplacegroup", newReplaceGroupNo);
			bomEntryDOC.add(masterCloneEntry);
		}
		return seq;
	}
	
	private static String genReplaceGroupNo(int seq) {
		// Joins a new id from the replace-plan id generator with the row count, giving a group
		// number unique to this split.
		return ORM.create().genLongId(ENTITY_REPLACEPLAN)+"_"+seq;
	}
	
	private Date getNewEntryValidDate(Date validTime) {
		// Subtracts one second through the lenient Calendar, so 10:00:00 becomes 09:59:59 and the
		// minute rolls back when the second is 0.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(validTime);
		int second = calendar.get(Calendar.SECOND)-1;
		calendar.set(Calendar.SECOND,second);
		return calendar.getTime();
	}

	/**
	 * 设置替代物料属性值
	 * @param newEntry
	 * @param opEntry
	 */
	private void setReplaceEntryMaterialInfo(DynamicObject opEntry, DynamicObject newEntry) {
		// Copies the four new-material values (material info, material, version, aux property)
		// into the row's current material fields.
		DynamicObject replaceMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entrymaterial");
		DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entrymaterialid");
		DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entryversion");
		DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry,"new_entryauxproperty");
		opEntry.set("entrymaterial", replaceMaterialInfo);
		opEntry.set("entrymaterialid", replaceMaterial);
		opEntry.set("entryversion", replaceVersion);
		opEntry.set("entryauxproperty", replaceAux);
	}

	/**
	 * 设置编辑字段属性值
	 * @param propField
	 * @param opEntry
	 * @param newEntry
	 */
	private void setEditPropData(List<String> propField, DynamicObject opEntry, DynamicObject newEntry,String opType) {
		// Copies each listed field from newEntry when the row type has it; sub-entry fields
		// replace the row's child rows instead of being assigned.
		DataEntityPropertyCollection properties = opEntry.getDynamicObjectType().getProperties();
		for (String field : propField) {
			if("qtyentry".equals(field) || "setupentry".equals(field) || StringUtils.equals("subentryentity", field)
					 || StringUtils.equals("workstationentry", field)) {
				Object opQtyEntryObj = opEntry.get(field);
				Object newQtyEntryObj = newEntry.get(field);
				if(opQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
					this.updateChildEntry((DynamicObjectCollection)opQtyEntryObj,(DynamicObjectCollection)newQtyEntryObj,opType);
				}
				continue;
			}
			if(properties.containsKey(field)) {
				opEntry.set(field, newEntry.get(field));
			}
		}
	}
	
	/**
	 * 更新子分录数据
	 * @param opQtyEntryDOC 子分录数据源
	 * @param changeEntry 新数据子分录
	 * @param type 操作类型
	 */
	private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC,
			DynamicObjectCollection changeEntry,String type) {
		// Clears the target child rows and copies every property of each source row into new rows,
		// so the result mirrors the source exactly; a null collection on either side leaves the
		// target unchanged.
		if(changeEntry == null || opQtyEntryDOC == null) {
			return ;
		}
		DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
		if(opQtyEntryDOC.size() > 0) {
			opQtyEntryDOC.clear();
		}
		for(DynamicObject dynamicObject : changeEntry) {
			if (properties != null) {
				DynamicObject addRow = opQtyEntryDOC.addNew();
				for(IDataEntityProperty proName : properties) {
					addRow.set(proName, dynamicObject.get(proName));
				}
			}
		}
	}
	
	private void addQtyEntry(DynamicObjectCollection bomQtyEntry,
			DynamicObjectCollection newQtyEntry) {
		
		// Appends a copy of each source child row, except the multilingual collection, whose pkid
		// values are cleared on the source and which is then skipped.
		if(newQtyEntry == null || bomQtyEntry == null) {
			return ;
		}
		DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();
		for(DynamicObject dynamicObject : newQtyEntry) {
			DynamicObject addRow = bomQtyEntry.addNew();
			for(IDataEntityProperty proName : properties) {
				if(StringUtils.equals(proName.getName(), "multilanguagetext")) {
					Object multiObj = dynamicObject.get(proName);
					if(multiObj instanceof LocaleDynamicObjectCollection) {
						LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection)multiObj;
						for(DynamicObject multiDO : multiDOC) {
							//将主键删除，让系统自己生成主键
							multiDO.set("pkid", null);
						}
					}
					continue;
				}
				addRow.set(proName, dynamicObject.get(proName));
			}
		}
	}
	
	/**
	 * 将复制生成的默认主键清空，让系统自己生成主键
	 * @param dynamicObjectCollection
	 */
	private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
		// Clears the id of each child row so saving creates new records instead of reusing the
		// source ids.
		if(dynamicObjectCollection == null) {
			return;
		}
		for(DynamicObject dynamicObject : dynamicObjectCollection) {
			dynamicObject.set("id", null);
		}
	}

  /**
   * Checks whether the material of the new entry is the product material of the BOM itself.
   *
   * @param bomInfo BOM
   * @param newEntry new entry
   * @return true: the material is the BOM product, false: it is not
   */
  public boolean checkNewEntry(DynamicObject bomInfo, DynamicObject newEntry) {
    // Compares the primary keys as strings, e.g. material 55 against BOM product 55 gives true;
    // when the BOM has no product the comparison is with an empty string.
    if (bomInfo == null || newEntry == null) {
      return false;
    }

    // change type A: new material field, C: replacement material field
    String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
    String materialField = "entrymaterialid";
    if (StringUtils.equals(changeType, "C")) {
      materialField = "new_entrymaterialid";
    }
    DynamicObject materialInfo = newEntry.getDynamicObject(materialField);
    if (materialInfo == null) {
      return false;
    }

    StringBuilder materialMsg = new StringBuilder();
    StringBuilder bomMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());

    DynamicObject masterMaterialDO = bomInfo.getDynamicObject("materialid");
    if (masterMaterialDO != null) {
      bomMsg.append(masterMaterialDO.getPkValue());
    }

    return StringUtils.equals(materialMsg.toString(), bomMsg.toString());
  }

  /**
   * Checks whether the material of the new entry is used as a co-product of the BOM.
   *
   * @param bomInfo BOM
   * @param newEntry new entry
   * @return true: the material is a co-product, false: it is not
   */
  public boolean checkNewEntryCoproduct(DynamicObject bomInfo, DynamicObject newEntry) {
    // Compares the pk of the material info field (entrymaterial, or new_entrymaterial for type C)
    // with each co-product's material pk; the aux property read from the co-product row is not
    // compared.
    DynamicObjectCollection coproductDOC = bomInfo.getDynamicObjectCollection("copentry");
    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
    if (coproductDOC == null || newEntry == null) {
      return false;
    }
    // change type A: new material field, C: replacement material field
    String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
    String materialField = "entrymaterial";
    if (StringUtils.equals(changeType, "C")) {
      materialField = "new_entrymaterial";
    }
    DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, materialField);
    if (materialInfo == null) {
      return false;
    }

    StringBuilder materialMsg = new StringBuilder();
    StringBuilder copMaterialMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());
    for (DynamicObject copdo : coproductDOC) {
      copMaterialMsg.setLength(0);
      DynamicObject copMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(copdo, "copentrymaterial");
      DynamicObject copAuxproperty = MMCUtils.getDynamicObjectDynamicObjectData(copdo, "copentryauxproperty");
      if (copMaterialDO != null) {
        copMaterialMsg.append(copMaterialDO.getPkValue());
      }
      if (StringUtils.equals(copMaterialMsg.toString(), materialMsg.toString())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Queries the material PKs of the BOM entries by the given component field.
   *
   * @param bomPkList BOM PKs
   * @param materialField entry material field
   * @return material PKs
   */
  private List<Long> queryMFTBOMEntryMaterialPK(List<Long> bomPkList, String materialField) {

    // Returns the ids found in the named entry column of the BOMs matched by the form's list
    // filter, skipping zeros; the same id can appear more than once.
    List<Long> materialPkList = new ArrayList<>(32);
    if (bomPkList == null || bomPkList.isEmpty()) {
      return materialPkList;
    }
    // The query uses the filter built from the form parameters; the bomPkList argument only
    // decides whether to query at all.
    List<QFilter> qFilters = buildBillListQFilter();
    DynamicObjectCollection bomEntryInfoDOC =
        QueryServiceHelper.query("pdm_mftbom", "id,entry.entrymaterial,entry.entrymaterialid,entry.featuretype",
            qFilters.toArray(new QFilter[] {}));
    if (bomEntryInfoDOC != null) {
      DataEntityPropertyCollection properties = bomEntryInfoDOC.getDynamicObjectType().getProperties();
      for (DynamicObject bomEntry : bomEntryInfoDOC) {
        // The column exists only for the fields in the select list: entrymaterial, entrymaterialid
        // and featuretype.
        if (properties.containsKey("entry." + materialField)) {
          long materialPk = bomEntry.getLong("entry." + materialField);
          if (materialPk > 0) {
            materialPkList.add(materialPk);
          }
        }
      }
    }
    return materialPkList;
  }

  private DynamicObjectCollection queryMFTBOM(Long[] bomIds) {
    QFilter queryFile;
    // Loads the full BOM objects for the ids, using the entity type taken from a new empty
    // pdm_mftbom object; null or empty input returns null.
    if (bomIds == null || bomIds.length < 1) {
      return null;
    }

    queryFile = new QFilter("id", "in", bomIds);
    DynamicObject mftBom = ORM.create().newDynamicObject("pdm_mftbom");
    Object[] load = BusinessDataServiceHelper.load(bomIds, mftBom.getDynamicObjectType());
    if (load == null) {
      return null;
    }
    DynamicObjectCollection bomCollection = new DynamicObjectCollection();
    // Only DynamicObject results are kept, so the returned collection can be shorter than the
    // input.
    for (Object obj : load) {
      if (obj instanceof DynamicObject) {
        bomCollection.add((DynamicObject)obj);
      }
    }
    return bomCollection;
  }

  @Override
  public void tabSelected(TabSelectEvent event) {
    // On tab switch, shows the panel of the focused component row: the control, quantity and setup
    // panels need a focused row and pass checkTabPageVisible, the matching and rule tabs need a
    // focused row, and the workstation tab is always passed on.
    String tabPageKey = event.getTabKey();
    IDataModel model = getModel();
    IFormView fv = getView();
    EntryGrid entryGrid = getControl("entry");
    AbstractGrid.GridState entryGS = entryGrid.getEntryState();
    int entryRowIndex = entryGS.getFocusRow();
    TextEdit entryoperationnumber = fv.getControl("entryoperationnumber_ctrl");
    // The operation number field is made optional on every tab switch.
    entryoperationnumber.setMustInput(false);

    if (tabPageKey.equals("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry")
        || tabPageKey.equals("tabpage_setupentry")) {
      String pageFlex = getTabFlexName(tabPageKey);
      if (entryRowIndex < 0 && (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")
          || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry"))) {
        // Without a focused row the panel is hidden and a tip is shown.
        fv.setVisible(false, new String[] {pageFlex});

        fv.showTipNotification(
            ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002", "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin", new Object[] {}));
        return;
      }
      DynamicObject entryDO = model.getEntryRowEntity("entry", entryRowIndex);
      // The control panel container is shown before the per-panel checks run.
      fv.setVisible(Boolean.valueOf(true), new String[] {"flex_entrycontrol"});
      boolean tpvFlag = checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex);
      if (!tpvFlag) {
        return;
      }
      // The panel is refreshed only after the visibility checks pass.
      BatchBomRangePropertyChange.updateTabPage(pageFlex, true, fv, getModel());
    } else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
      if (entryRowIndex < 0) {
        fv.showTipNotification(
            ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002", "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin", new Object[] {}));
        return;
      }
      BatchBomEditBusiness.showTabPage(fv, model, entryRowIndex, tabPageKey);
    } else if ("featuremattab".equals(tabPageKey)) {
    } else if ("workstationtab".equals(tabPageKey)) {
      // The workstation tab is shown even when no row is focused, with row index -1.
      BatchBomEditBusiness.showTabPageWS(fv, model, entryRowIndex);
    }
  }

  // Checks whether the entry panel may be shown for the selected row and sets its visibility
  private boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO, int entryRowIndex) {
    // Shows or hides the quantity or setup panel for the row's quantity type and material
    // attribute, returning false when it is hidden; other panels return true without a check.
    if (fv == null || entryDO == null || entryRowIndex < 0) {
      return false;
    }
    String entryQtyType = entryDO.getString("entryqtytype");
    // step quantity panel: only for step quantity type
    if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) {
      String entrymaterialattr = entryDO.getString("entrymaterialattr");
      // The quantity panel is shown only for the step quantity type.
      if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
        fv.showTipNotification(String.format(
            ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u7684\u3010\u7528\u91cf\u7c7b\u578b\u3011\u2260\u9636\u68af\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u9636\u68af\u7528\u91cf\u3002", "BatchMFTBomRangeEditPlugin_50",
                "mmc-pdm-formplugin", new Object[] {}),
            entryRowIndex + 1));
        fv.setVisible(Boolean.valueOf(false), new String[] {"flex_qtyentry"});

        return false;

      } else {
        fv.setVisible(Boolean.valueOf(true), new String[] {"flex_qtyentry"});

        return true;
      }
    } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) {
      // setup location panel: not for step quantity type or phantom parts
      String entrymaterialattr = entryDO.getString("entrymaterialattr");
      // The setup panel is refused for the step type and for phantom parts, in that order.
      if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {
        fv.showTipNotification(
            String.format(
                ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u7684\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e3a\u9636\u68af\uff0c\u4e0d\u5141\u8bb8\u8bbe\u7f6e\u201c\u5b89\u88c5\u4f4d\u7f6e\u201d\u3002", "BatchMFTBomRangeEditPlugin_51",
                    "mmc-pdm-formplugin", new Object[] {}),
                entryRowIndex + 1));

        fv.setVisible(Boolean.valueOf(false), new String[] {"flex_setupentry"});

        return false;
      } else if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {
        fv.showTipNotification(String.format(
            ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u7684\u7269\u6599\u5c5e\u6027\u4e3a\u865a\u62df\u4ef6\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u5b89\u88c5\u4f4d\u7f6e\u3002", "BatchMFTBomRangeEditPlugin_52",
                "mmc-pdm-formplugin", new Object[] {}),
            entryRowIndex + 1));

        fv.setVisible(Boolean.valueOf(false), new String[] {"flex_setupentry"});

        return false;
      } else {
        fv.setVisible(Boolean.valueOf(true), new String[] {"flex_setupentry"});
        // setup entry toolbar depends on the quantity type of the row
        EntryGrid entryGrid = (EntryGrid) getControl("entry");
        // Reads the row again from the grid's data by the focused index to get its quantity type.
        DynamicObject[] DOS = entryGrid.getEntryData().getDataEntitys();
        DynamicObject entryObj = DOS[entryRowIndex];
        String entryqtytype = entryObj.getString("entryqtytype");
        // Quantity type C hides the setup toolbar buttons.
        if ("C".equals(entryqtytype)) {
          fv.setVisible(Boolean.valueOf(false), new String[] {"acpp_setupentry", "acptb_setupentry"});
        } else {
          fv.setVisible(Boolean.valueOf(true), new String[] {"acpp_setupentry", "acptb_setupentry"});
        }
      }
    }
    return true;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs event) {
    // Dispatches each change whose old and new values differ by their string form, case ignored,
    // or where either value is null; e.g. a change from 1 to 1 is skipped.
    String propertyName = event.getProperty().getName();
    ChangeData[] changeDatas = event.getChangeSet();

    for (ChangeData changeData : changeDatas) {
      // only handle values that are empty or actually changed
      Object oldObject = changeData.getOldValue();
      Object newObject = changeData.getNewValue();
      if (oldObject == null || newObject == null || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
        propertyChanged(getView(), getModel(), propertyName, changeData);
      }
    }
  }

  private void propertyChanged(IFormView fv, IDataModel dm, String propertyName, ChangeData changeData) {
    // Handles one field change, then writes header _ctrl values back to the row named by
    // entryseq_ctrl.
    if (fv == null || dm == null || StringUtils.isBlank(propertyName) || changeData == null) {
      return;
    }
    Object oldValue = changeData.getOldValue();
    Object newValue = changeData.getNewValue();
    SubEntryGrid qtyEntryEG = getControl("qtyentry");
    SubEntryGrid setupEntryEG = getControl("setupentry");
    DynamicObject propertyValueCDDE = changeData.getDataEntity();
    // Non-decimal new values read as 0 for the quantity handlers.
    BigDecimal propertyValueBigDecimal = BigDecimal.ZERO;
    if (newValue instanceof BigDecimal) {
      propertyValueBigDecimal = ((BigDecimal)newValue);
    }
    // Base-data values give their pk; anything else leaves -1, which the org and warehouse
    // handlers treat as cleared. The cast requires a Long pk.
    Long pkValue = -1L;
    if (newValue instanceof DynamicObject) {
      DynamicObject newValueDo = (DynamicObject)newValue;
      Object pkValueObj = newValueDo.getPkValue();
      if (pkValueObj != null) {
        pkValue = (Long)pkValueObj;
      }
    }
    DynamicObject dynamicOldValue = null;
    if (oldValue instanceof DynamicObject){
      dynamicOldValue = (DynamicObject) oldValue;
    }

    // Hands the allowed field list to the helper before any of its methods run.
    BatchBomRangePropertyChange.setModifyField(modifyField);
    switch (propertyName) {
      case "featuretype":
        new BatchBomEditBusiness().setDefaultValueByFeatureType(dm, changeData, changeData.getRowIndex());
        break;
      case "entrymaterial":
      case "new_entrymaterial":
        // With change type C, only the new material drives the row; old-material changes are
        // ignored.
        DynamicObject dynamicNewValue = ((DynamicObject)newValue);
        String changeType = MMCUtils.getDataModelStringData(dm, "changetype", changeData.getRowIndex());
        // with change type C only the new material is handled
        if (("C".equals(changeType)) && ("entrymaterial".equals(propertyName))) {
          break;
        }
        BatchBomRangePropertyChange.entryMaterialChanged(fv, dm, propertyName,changeData.getRowIndex(),dynamicOldValue,dynamicNewValue,changeOrg,null);
        fv.updateView("entryissuemode", changeData.getRowIndex());
        fv.updateView("entrymaterialattr", changeData.getRowIndex());

        break;
      case "entrymaterialid":
        // Fills the row's material info from the chosen material and refreshes the columns that
        // this changes.
        new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,"entrymaterial");
        fv.updateView("entrymaterial", changeData.getRowIndex());
        fv.updateView("entryversion", changeData.getRowIndex());
        fv.updateView("new_entryversion", changeData.getRowIndex());
        fv.updateView("entryauxproperty", changeData.getRowIndex());
        fv.updateView("new_entryauxproperty", changeData.getRowIndex());
        fv.updateView("entryissuemode", changeData.getRowIndex());
        fv.updateView("entryisjumplevel", changeData.getRowIndex());
        fv.updateView("entryisbackflush", changeData.getRowIndex());
        break;
      case "new_entrymaterialid":
        new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,"new_entrymaterial");
        fv.updateView("new_entrymaterial", changeData.getRowIndex());
        fv.updateView("entryversion", changeData.getRowIndex());
        fv.updateView("new_entryversion", changeData.getRowIndex());
        fv.updateView("entryauxproperty", changeData.getRowIndex());
        fv.updateView("new_entryauxproperty", changeData.getRowIndex());
        break;
      case "entryvaliddate":
      case "entryinvaliddate":
        // Date fields are cast directly, so the new value must be a Date or null.
        Date dateNewValue = (Date)(changeData.getNewValue());
        EntryGrid entryGrid = getControl("entry");
        entryDataChanged(fv, dm, changeData.getRowIndex(), propertyName, dateNewValue, entryGrid, propertyValueCDDE,
            changeData.getOldValue());
        break;
      case "entryqtytype":
        String propertyValueStr = String.valueOf(changeData.getNewValue());
        DynamicObject dataEntity = changeData.getDataEntity();
        String propertyOldValueStr = String.valueOf(changeData.getOldValue());
        qtyTypeChanged(fv, dm, changeData.getRowIndex(), propertyValueStr, dataEntity, propertyOldValueStr);
        break;
      case "entryqtynumerator":
      case "entryqtydenominator":
        // Recomputes the row quantity from numerator and denominator.
        entryQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal);
        break;
      case "qtyentrybatchstartqty":
      case "qtyentrybatchendqty":
        batchQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal, qtyEntryEG,
            propertyValueCDDE, changeData.getOldValue());
        break;
      case "setupentrysetuplocation":
        setupChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getNewValue(), changeData.getOldValue(),
            setupEntryEG, propertyValueCDDE);
        break;
      case "setupentryqty":
        setUpQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getOldValue(),
            propertyValueBigDecimal, setupEntryEG, propertyValueCDDE);
        break;
      case "entrymaterialattr":
        batchMaterialATTR(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
        break;
      case "entryownertype_ctrl":
        batchOWNERType(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
        break;
      case "entryisstockalloc_ctrl":
        // The cast requires a Boolean new value.
        batchStockAlloc(fv, dm, (Boolean)newValue);
        break;
      case "entryoutorg_ctrl":
        batchOutORG(fv, dm, pkValue);
        break;
      case "entrysupplyorg_ctrl":
        batchSupplyORG(fv, dm, pkValue);
        break;
      case "entrywarehouse_ctrl":
      case "entryoutwarehouse_ctrl":
        batchWarehouse(fv, dm, propertyName, pkValue);
        break;
      case "entryisbulkmaterial_ctrl":// bulk material: fix the issue mode and lock it
        // A bulk material fixes the header issue mode and locks it; unchecking reopens the control
        // by change type.
        if ((Boolean)newValue) {
          dm.setValue("entryissuemode_ctrl", "11040");
          fv.setEnable(Boolean.FALSE, new String[] {"entryissuemode_ctrl"});
        } else {
          BatchBomRangePropertyChange.setContorlEnable(fv, true, -1,changeTypeParam,"entryissuemode_ctrl");
        }
        break;
      case "entryisjumplevel_ctrl":
        String entryqtytype = (String)dm.getValue("entryqtytype_ctrl");
        // Jump level is refused when the header quantity type is C: the value is reset and the
        // handler returns before the row write-back.
        if ((Boolean)newValue && "C".equals(entryqtytype)) {
          // rows with step quantity type cannot be set to jump level
          fv.showTipNotification(String.format(ResManager.loadKDString(
              "\u9009\u4e2d\u884c\u7ec4\u4ef6\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e3a\u201c\u9636\u68af\u201d\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u4e3a\u8df3\u5c42\u3002", "BatchMFTBomRangeEditPlugin_53", "mmc-pdm-formplugin", new Object[] {}),
              changeData.getRowIndex() + 1));
          dm.setValue("entryisjumplevel_ctrl", Boolean.valueOf(false));

          fv.updateView(propertyName, changeData.getRowIndex());
          return;
        }
        break;
      case "qtyentryisstepfix":
        if (newValue instanceof Boolean) {
          if ((Boolean)newValue) {
            // fixed step quantity: scrap rate is 0 and cannot be edited
            dm.setValue("qtyentryscraprate", Integer.valueOf(0), changeData.getRowIndex());
            fv.setEnable(Boolean.valueOf(false),  changeData.getRowIndex() ,new String[] {"qtyentryscraprate"});
          } else {
            fv.setEnable(Boolean.valueOf(true), changeData.getRowIndex() , new String[] {"qtyentryscraprate"});
          }
        }
        break;
    }
    // write the changed header control value back to the selected entry row
    int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
    int entryRowIndex = (entrySeq < 1) ? -1 : entrySeq - 1;
    if (entryRowIndex < 0) {
      return;
    }
    if (propertyName.contains("_ctrl")) {
      if (propertyName.equalsIgnoreCase("entryowner_ctrl") || propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
          || propertyName.equalsIgnoreCase("entrywarehouse_ctrl")
          || propertyName.equalsIgnoreCase("entrylocation_ctrl") || propertyName.equalsIgnoreCase("entryoutorg_ctrl")
          || propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
          || propertyName.equalsIgnoreCase("entryoutlocation_ctrl")
          || propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
        // Base-data controls write the pk, or null when the pk is not positive, to the field named
        // without _ctrl, e.g. entrywarehouse_ctrl with pk 100 and seq 3 sets entrywarehouse on row
        // index 2 to 100.
        dm.setValue(propertyName.replace("_ctrl", ""),
            pkValue == null ? pkValue : (pkValue.longValue() <= 0L ? null : pkValue), entryRowIndex);
      } else {
        // Other _ctrl fields copy the new value as is.
        dm.setValue(propertyName.replace("_ctrl", ""), newValue, entryRowIndex);
      }
    }
  }

	/**
	 * 批量修改-仓库
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyName 属性名
	 * @param propertyValuePK 属性值主键
	 */
	private void batchWarehouse(IFormView fv, IDataModel dm, String propertyName, Long propertyValuePK) {
		// Keeps the chosen location only when it is listed on the new warehouse, and enables the
		// location control only when the warehouse has locations open.
		String locationKey = "entrylocation_ctrl";
		if (StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
			locationKey = "entryoutlocation_ctrl";
		}
		DynamicObject entryLocationDO = (DynamicObject) MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
		Object entryLocationPKObj = (entryLocationDO == null) ? null : entryLocationDO.getPkValue();
		Long entryLocationPK = (entryLocationPKObj == null) ? Long.valueOf(0L)
				: Long.parseLong(entryLocationPKObj.toString());
		boolean isBelongWarehouse = false;
		boolean isopenlocation = false;
		// A cleared warehouse (pk -1) skips the lookup, so the location is cleared and locked.
		if (propertyValuePK.longValue() > 0L) {
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append("masterid");
			sb.append(", number");
			sb.append(", name");
			sb.append(", isopenlocation");
			sb.append(", entryentity");
			sb.append(", entryentity.seq");
			sb.append(", entryentity.location");
			sb.append(", entryentity.location.masterid");
			sb.append(", entryentity.location.number");
			sb.append(", entryentity.location.name");
			DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_warehouse",
					sb.toString());
			DynamicObjectCollection warehouseEntryDOC = (warehouseDO == null) ? null
					: warehouseDO.getDynamicObjectCollection("entryentity");
			int warehouseEntryDOCSize = (warehouseEntryDOC == null) ? 0 : warehouseEntryDOC.size();
			isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
			for (int index = 0; index < warehouseEntryDOCSize; index++) {
				if ((warehouseEntryDOC == null) || (warehouseEntryDOC.isEmpty())) {
					break;
				}
				DynamicObject warehouseEntryDO = (DynamicObject) warehouseEntryDOC.get(index);
				if (warehouseEntryDO != null) {
					DynamicObject locationDO = (DynamicObject) MMCUtils
							.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
					Object locationPKObj = (locationDO == null) ? null : locationDO.getPkValue();
					Long locationPK = (locationPKObj == null) ? Long.valueOf(0L)
							: Long.parseLong(locationPKObj.toString());
					if ((entryLocationPK.longValue() > 0L) && (locationPK.longValue() > 0L)
							&& (locationPK.compareTo(entryLocationPK) == 0)) {
						isBelongWarehouse = true;
					}
				}
			}
		}
		if (!isBelongWarehouse) {
			// Clearing happens before the open-location test, which may clear it again.
			dm.setValue(locationKey, null);
		}
		if (isopenlocation) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, locationKey);
		} else {
			fv.setEnable(Boolean.FALSE, new String[] { locationKey });
			dm.setValue(locationKey, null);
		}
	}

	/**
	 * 批量修改-供应组织
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyValuePK 属性值主键
	 */
	private void batchSupplyORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
		// A valid supply organization enables the warehouse and locks the location until a
		// warehouse is chosen; either way both values are cleared, since they belonged to the
		// previous organization.
		if (propertyValuePK.longValue() > 0L) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, "entrywarehouse_ctrl");

			fv.setEnable(Boolean.FALSE, new String[] { "entrylocation_ctrl" });

			fv.setVisible(Boolean.TRUE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
			dm.setValue("entrywarehouse_ctrl", null);
			dm.setValue("entrylocation_ctrl", null);
		} else {
			dm.setValue("entrywarehouse_ctrl", null);
			dm.setValue("entrylocation_ctrl", null);
			fv.setEnable(Boolean.FALSE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
		}
	}

	/**
	 * 批量修改-出库组织
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyValuePK 属性值主键
	 */
	private void batchOutORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
		// Same rule as batchSupplyORG for the out organization, out-warehouse and out-location.
		if (propertyValuePK.longValue() > 0L) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, "entryoutwarehouse_ctrl");

			fv.setEnable(Boolean.FALSE, new String[] { "entryoutlocation_ctrl" });

			fv.setVisible(Boolean.TRUE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
		} else {
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
			fv.setEnable(Boolean.FALSE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
		}
	}

	/**
	 * 批量修改-是否库存调拨
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param propertyValueBoolean 属性值
	 */
	private void batchStockAlloc(IFormView fv, IDataModel dm, boolean propertyValueBoolean) {
		// Turning stock allocation on shows the three out controls and enables only the
		// organization; turning it off clears, locks and hides them all. The three values are
		// cleared in both cases.
		if (propertyValueBoolean) {
			fv.setEnable(Boolean.TRUE, new String[] { "entryoutorg_ctrl" });
			fv.setVisible(Boolean.TRUE, new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
			dm.setValue("entryoutorg_ctrl", null);
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
		} else {
			dm.setValue("entryoutorg_ctrl", null);
			dm.setValue("entryoutwarehouse_ctrl", null);
			dm.setValue("entryoutlocation_ctrl", null);
			fv.setEnable(Boolean.FALSE, new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
			fv.setVisible(Boolean.FALSE, new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
		}
	}

	/**
	 * 批量修改-货主类型
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param rowIndex 行号
	 * @param propertyValueStr 属性值
	 */
	private void batchOWNERType(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
		// Supplier or customer ownership opens the owner control and resets the supply fields,
		// fixing the issue mode and turning stock allocation off; other types lock the owner and
		// reload supply defaults from the row's material production info.
		if ((MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr))
				|| (MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr))) {
			BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, this.changeTypeParam, "entryowner_ctrl");
			fv.setVisible(Boolean.TRUE, new String[] { "entryowner_ctrl" });
			dm.setValue("entrysupplyorg_ctrl", null);
			dm.setValue("entrywarehouse_ctrl", null);
			dm.setValue("entrylocation_ctrl", null);
			dm.setValue("entryissuemode_ctrl", "11040");
			dm.setValue("entryisstockalloc_ctrl", Boolean.FALSE);
		} else {
			fv.setEnable(Boolean.FALSE, new String[] { "entryowner_ctrl" });

			// The target row comes from entryseq_ctrl, not the rowIndex argument; a missing row
			// returns.
			int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
			int entryRowIndex = (entrySeq < 1) ? -1 : entrySeq - 1;
			DynamicObject entryDO = (DynamicObject) dm.getEntryRowEntity("entry", entryRowIndex);
			if (entryDO == null) {
				return;
			}
			// Change type "C" reads defaults from the new material field. The change type is read
			// from the row found from the sequence.
			String changeType = MMCUtils.getDataModelStringData(dm, "changetype", entryRowIndex);
			String materFieldN;
			if (StringUtils.equals(changeType, "C")) {
				materFieldN = "new_entrymaterial";
			} else {
				materFieldN = "entrymaterial";
			}
			DynamicObject materialInfDo = (DynamicObject) MMCUtils.getDynamicObjectDynamicObjectData(entryDO, materFieldN);
			Long infoPk = Long.valueOf(MMCUtils.getDynamicObjectPK(materialInfDo));
			// Without material info the header values are left as they are.
			if (infoPk > 0) {
				DynamicObject newMaterialInfo = (DynamicObject) BusinessDataServiceHelper.loadSingle(infoPk,
						"bd_materialmftinfo");
				DynamicObject entrySupplyOrg = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "supplyorgunitid");
				Object entrySupplyOrgPKObject = (entrySupplyOrg == null) ? null : entrySupplyOrg.getPkValue();
				// A non-Long pk counts as 0 and the header field is cleared.
				Long entrySupplyOrgPK = (entrySupplyOrgPKObject instanceof Long)
						? ((Long) entrySupplyOrgPKObject).longValue()
						: 0L;
				dm.setValue("entrysupplyorg_ctrl", (entrySupplyOrgPK.longValue() <= 0L) ? null : entrySupplyOrgPK);
				DynamicObject entrywarehouse = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
				Object entrywarehousePKObject = (entrywarehouse == null) ? null : entrywarehouse.getPkValue();
				Long entrywarehousePK = (entrywarehousePKObject instanceof Long)
						? ((Long) entrywarehousePKObject).longValue()
						: 0L;
				dm.setValue("entrywarehouse_ctrl", (entrywarehousePK.longValue() <= 0L) ? null : entrywarehousePK);
				DynamicObject entryLocation = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
				Object entryLocaltionPKObject = (entryLocation == null) ? null : entryLocation.getPkValue();
				Long entryLocaltionPK = (entryLocaltionPKObject instanceof Long)
						? ((Long) entryLocaltionPKObject).longValue()
						: 0L;
				dm.setValue("entrylocation_ctrl", (entryLocaltionPK.longValue() <= 0L) ? null : entryLocaltionPK);

				boolean isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
				// A bulk material keeps the fixed issue mode instead of the material default.
				if (!isBulk) {
					dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo, "issuemode"));
				}
				Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
				dm.setValue("entryisstockalloc_ctrl", entryIsStockAlloc);
				DynamicObject entryOutOrg = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "outstorageunit");
				Object entryOutOrgPKObject = (entryOutOrg == null) ? null : entryOutOrg.getPkValue();
				Long entryOutOrgPK = (entryOutOrgPKObject instanceof Long) ? ((Long) entryOutOrgPKObject).longValue()
						: 0L;
				dm.setValue("entryoutorg_ctrl", (entryOutOrgPK.longValue() <= 0L) ? null : entryOutOrgPK);
				DynamicObject entryOutWarehouse = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarehouse");
				Object entryOutWarehousePKObject = (entryOutWarehouse == null) ? null : entryOutWarehouse.getPkValue();
				Long entryOutWarehousePK = (entryOutWarehousePKObject instanceof Long)
						? ((Long) entryOutWarehousePKObject).longValue()
						: 0L;
				dm.setValue("entryoutwarehouse_ctrl", (entryOutWarehousePK.longValue() <= 0L) ? null : entryOutWarehousePK);
				DynamicObject entryOutLocation = (DynamicObject) MMCUtils
						.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
				Object entryOutLocationPKObject = (entryOutLocation == null) ? null : entryOutLocation.getPkValue();
				Long entryOuLocationPK = (entryOutLocationPKObject instanceof Long)
						? ((Long) entryOutLocationPKObject).longValue()
						: 0L;
				dm.setValue("entryoutlocation_ctrl", (entryOuLocationPK.longValue() <= 0L) ? null : entryOuLocationPK);
			}
		}
	}

	/**
	 * 批量修改-物料属性
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param rowIndex 行号
	 * @param propertyValueStr 属性值
	 */
	private void batchMaterialATTR(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
		// Sets the row's jump-level flag and its editability from the material attribute: empty or
		// purchased forces false and locks it, phantom forces true and locks it, fabricated and
		// outsourced parts leave it editable, and any other value leaves it unchanged.
		if ((rowIndex < 0) || (fv == null) || (dm == null)) {
			return;
		}
		if (StringUtils.isEmpty(propertyValueStr)) {
			dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
			fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
		} else {
			if ((MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr))
					|| (MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr))) {
				fv.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "entryisjumplevel" });
			} else {
				if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
					fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
				} else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryisjumplevel", Boolean.valueOf(true), rowIndex);
					fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
				}
			}
		}
		// Refreshes the tab panels after the change.
		BatchBomRangePropertyChange.updateTabPage(null, false, fv, dm);
	}

	/**
	 * 校验分录生效、失效日期
	 *
	 * @param fv 表单
	 * @param dm 表单模型
	 * @param rowIndex 行号
	 * @param propertyName 属性名
	 * @param propertyValueDate 属性值日期
	 * @param entryGrid 表格
	 * @param propertyValueCDDE 属性值动态对象
	 * @param propertyOldValueObj 属性旧值
	 */
	private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
		// Pairs the edited date with the row's other date and restores the old value when a check
		// fails.
		Date entryValidDate = (propertyName.equalsIgnoreCase("entryvaliddate")) ? propertyValueDate
				: (Date) dm.getValue("entryvaliddate", rowIndex.intValue());
		Date entryInvalidDate = (propertyName.equalsIgnoreCase("entryinvaliddate")) ? propertyValueDate
				: (Date) dm.getValue("entryinvaliddate", rowIndex.intValue());
		if (entryValidDate == null) {
			fv.showTipNotification(
					String.format(ResManager.loadKDString("组件分录第%s行“生效日期”不能为空。", "BatchMFTBomRangeEditPlugin_54",
							"mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
			entryGrid.focusCell(rowIndex, propertyName);
			// An empty valid date is restored to its old value, or to the current time when there
			// was none.
			if (propertyOldValueObj != null) {
				BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj,
						rowIndex.intValue());
			} else {
				BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(),
						rowIndex.intValue());
			}
			return;
		}

		if (entryInvalidDate == null) {
			fv.showTipNotification(
					String.format(ResManager.loadKDString("组件分录第%s行“失效日期”不能为空。", "BatchMFTBomRangeEditPlugin_55",
							"mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
			entryGrid.focusCell(rowIndex, propertyName);
			if (propertyOldValueObj != null) {
				BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj,
						rowIndex.intValue());
			} else {
				// With no old invalid date, a fixed far-future default is restored.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate",
							simpleDateFormat.parse("2999-12-31 00:00:00"), rowIndex.intValue());
				} catch (ParseException e) {
					throw new KDBizException(e,
							new ErrorCode(
									"dateParseException", ResManager.loadKDString("日期转换错误",
											"BatchMFTBomRangeEditPlugin_56", "mmc-pdm-formplugin", new Object[0])),
							new Object[] { "" });
				}
			}
			return;
		}

		// Equal valid and invalid dates pass; only a valid date after the invalid date is refused.
		if (entryValidDate.after(entryInvalidDate)) {
			fv.showTipNotification(
					String.format(ResManager.loadKDString("组件分录第%s行“失效日期”必须大于“生效日期”。",
							"BatchMFTBomRangeEditPlugin_57", "mmc-pdm-formplugin",
							new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
			entryGrid.focusCell(rowIndex, propertyName);
			BatchMFTBomRangeEditPlugin.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj,
					rowIndex.intValue());
		}
	}

	private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr,
			DynamicObject propertyValueCDDE, String propertyOldValueObj) {
		// 控制用量类型为阶梯时的分录
		if (rowIndex.intValue() < 0) {
			return;// 行号为非法值，返回
		}
		// Clears whichever sub-entry no longer fits the new quantity type, then refuses step for
		// phantom or jump-level rows by restoring the old type, and for accepted step rows caches
		// a zero scrap rate.
		DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex.intValue());
		if (entry == null) {
			return;// 超级BOM物料分录行为 null
		}

		// 安装位置 setupentry
		DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");// 安装位置
		if (setupEntryCol == null) {
			return;
		}

		DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");// 批量
		if (qtyEntryCol == null) {
			return;
		}
		// The page cache carries the scrap rate to addRowQtyEntry, which reads it when quantity
		// rows are added.
		IPageCache pc = this.getPageCache();
		String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex.intValue());
		String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex.intValue());
		// A step choice that the phantom and jump-level checks below reject leaves the setup entry
		// untouched.
		if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
			if (!MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)
					&& !"true".equalsIgnoreCase(entryisjumplevel)) {
				// 用量类型=阶梯用量情况-清空安装位置
				setupEntryCol.clear();// 安装集合清空
				fv.updateView("setupentry");// 更新安装位置分录
			}
		} else {
			// 非阶梯用量情况-清空批量集合
			qtyEntryCol.clear();// 批量分录清空
			fv.updateView("qtyentry");// 更新批量分录
		}
		// 固定属性 物料属性=虚拟 ，用量类型不能选阶梯
		if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)
				&& MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
			// Restores the old type in init mode and refreshes the cell, so the rejected value is
			// not left in the row.
			dm.beginInit();
			if (propertyValueCDDE != null) {
				propertyValueCDDE.beginInit();
				propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
				propertyValueCDDE.endInit();
			}
			dm.endInit();
			fv.updateView("entryqtytype", rowIndex.intValue());
			fv.showTipNotification(
					String.format(ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u201c\u7269\u6599\u5c5e\u6027\u201d\u4e3a\u201c\u865a\u62df\u201d\uff0c\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e0d\u80fd\u4e3a\u201c\u9636\u68af\u201d\u3002",
							"BatchMFTBomRangeEditPlugin_58", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			return;
		}

		// 固定属性 跳层件，用量类型不能选阶梯
		else if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)
				&& "true".equalsIgnoreCase(entryisjumplevel)) {
			dm.beginInit();
			if (propertyValueCDDE != null) {
				propertyValueCDDE.beginInit();
				propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
				propertyValueCDDE.endInit();
			}
			dm.endInit();
			fv.updateView("entryqtytype", rowIndex.intValue());
			fv.showTipNotification(String.format(
					ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u4e3a\u8df3\u5c42\u4ef6\uff0c\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e0d\u80fd\u4e3a\u201c\u9636\u68af\u201d\u3002",
							"BatchMFTBomRangeEditPlugin_59", "mmc-pdm-formplugin", new Object[0]),
					rowIndex + 1));
			return;
		}

		// 当用量类型为阶梯的时候，损耗率置为0并写入页面缓存
		else if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {

			// The organization pk is read here, but the cached rate does not depend on it.
			DynamicObject bom = dm.getDataEntity();
			DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
			Long orgpk = 0L;
			if (createorgDO != null) {
				orgpk = Long.parseLong(createorgDO.getPkValue().toString());
			}

			DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex.intValue());
			if (entryDO == null) {
				return;
			}
			// 损耗得为0%
			DynamicObject materialInfDo;
			materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");

			DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
			Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
			Long entryMaterialDOPK = entryMaterialDOPKObj == null ? 0L : Long.parseLong(entryMaterialDOPKObj.toString());
			BigDecimal wastagerate = new BigDecimal("0");
			// Caches the string 0 under wastagerate- plus the row's material master pk (0 when
			// there is none).
			pc.put("wastagerate-" + entryMaterialDOPK, wastagerate + "");

		}

	}

	private void entryQtyChanged(IFormView fv, IDataModel dm, int rowIndex, String propertyName,
			BigDecimal propValue) {
		if (rowIndex < 0) {
			return;// 行号为非法值，返回
		}
		// Uses the edited value for one part and the model's value for the other.
		BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propValue
				: (BigDecimal) dm.getValue("entryqtynumerator", rowIndex);
		BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propValue
				: (BigDecimal) dm.getValue("entryqtydenominator", rowIndex);
		// Null, zero or negative parts set the quantity to 0.
		if (entryQtyNumerator != null && entryQtyDenominator != null
				&& BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0
				&& BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0) {
			// Rounds away from zero at 10 places, e.g. 1 / 3 gives 0.3333333334.
			BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, 10, RoundingMode.UP);
			dm.setValue("entryqty", entryQty, rowIndex);// 更新子行数量
		} else {
			dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);// 更新子行数量
		}
	}

	/**
	 * Checks one step quantity row: start at least 0, end above 0, start below end, and no overlap
	 * with another row; any failure restores the old value.
	 */
	private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE,
			Object propertyOldValueObj) {
		// 当用量类型为阶梯时，行中的“批量开始”、“批量截止”不能交叉记录。
		BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty")
				? propertyValueBigDecimal
				: (BigDecimal) dm.getValue("qtyentrybatchstartqty");
		BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal
				: (BigDecimal) dm.getValue("qtyentrybatchendqty");
		// The other bound is read from the model without a row index.
		if (qtyEntryBatchStartQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchStartQty) > 0) {
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u6279\u91cf\u5f00\u59cb\u201d\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e0\u3002",
					"BatchMFTBomRangeEditPlugin_60", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
			return;
		}
		if (qtyEntryBatchEndQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchEndQty) >= 0) {
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u6279\u91cf\u622a\u6b62\u201d\u5fc5\u987b\u5927\u4e8e0\u3002",
					"BatchMFTBomRangeEditPlugin_61", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
			return;
		}
		// 当前行 批量开始值是否大于 批量截止
		if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u6279\u91cf\u622a\u6b62\u201d\u5fc5\u987b\u5927\u4e8e\u201c\u6279\u91cf\u5f00\u59cb\u201d\u3002",
					"BatchMFTBomRangeEditPlugin_62", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
			return;
		}
		// 判断行中的批量范围是否交叉
		int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");// 批量分录行数
		for (int index = 0; index < qtyEntryRowCount; index++) {
			if (index == rowIndex) {
				continue;
			}
			BigDecimal tmpBatchStartQty = (BigDecimal) dm.getValue("qtyentrybatchstartqty", index);
			BigDecimal tmpBatchEndQty = (BigDecimal) dm.getValue("qtyentrybatchendqty", index);
			if (tmpBatchStartQty != null && tmpBatchEndQty != null) {
				// Ranges overlap when each starts before the other ends; touching ranges such as 0
				// to 10 and 10 to 20 are allowed.
				if (qtyEntryBatchStartQty.compareTo(tmpBatchEndQty) < 0
						&& qtyEntryBatchEndQty.compareTo(tmpBatchStartQty) > 0) {
					fv.showTipNotification(String.format(
							ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u6279\u91cf\u5f00\u59cb\u201d\u548c\u201c\u6279\u91cf\u622a\u6b62\u201d\u4e0e\u7b2c%2$s\u884c\u91cd\u53e0\u3002",
									"BatchMFTBomRangeEditPlugin_63", "mmc-pdm-formplugin", new Object[0]),
							rowIndex + 1, index + 1));
					qtyEntryEG.focusCell(rowIndex, propertyName);// 定位到当前行的修改字段
					setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
					// Only the first overlapping row is reported.
					break;
				}
			}
		}
	}

	/**
	 * Refuses an empty setup location by restoring the old multilingual value.
	 */
	private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			Object propertyValueObj, Object propertyOldValueObj, EntryGrid setupEntryEG,
			DynamicObject propertyValueCDDE) {
		// 安装位置不能为空
		if (rowIndex.intValue() < 0) {
			return;// 行号为非法值，返回
		}
		LocaleString olvLS = OrmLocaleValueToLocaleString(propertyValueObj);// 字段值
		LocaleString ldocLS = LocaleDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);// 字段值

		LocaleString ls = null;
		// An OrmLocaleValue is tried first; a locale collection is used only when that yields
		// nothing.
		if (olvLS == null) {
			if (ldocLS == null || ldocLS.size() == 0) {
				ls = new LocaleString();
			} else {
				ls = ldocLS;
			}
		} else {
			if (olvLS.size() == 0) {
				ls = new LocaleString();
			} else {
				ls = olvLS;
			}
		}
		// Only the current-locale text is checked, so other languages may be empty.
		String curLocaleValue = ls.size() == 0 ? null : ls.getLocaleValue();
		if (StringUtils.isEmpty(curLocaleValue)) {
			// 为空-提示并还原旧值
			fv.showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u201c\u5b89\u88c5\u4f4d\u7f6e\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"BatchMFTBomRangeEditPlugin_64", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
			setupEntryEG.focusCell(rowIndex, propertyName);
			dm.beginInit();
			if (propertyValueCDDE != null) {
				propertyValueCDDE.beginInit();
				LocaleString oldcLS = LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);// 字段值
				propertyValueCDDE.set(propertyName, oldcLS);
				propertyValueCDDE.endInit();
			}
			dm.endInit();
			fv.updateView(propertyName, rowIndex.intValue());// 可见行的
		}
	}

	/**
	 * Refuses a setup quantity that makes the sum of all setup rows exceed the total quantity,
	 * restoring the old value.
	 */
	private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
			Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG,
			DynamicObject propertyValueCDDE) {
		if (rowIndex.intValue() < 0) {
			return;// 行号为非法值，返回
		}
		// 父项物料的数量大于等于总安装位置数量之总数
		// 父项物料的数量=dm.getValue("entryqty_set");
		BigDecimal entryQty = (BigDecimal) dm.getValue("entryqty_set");
		// 安装位置数量的总数
		int setupEntryRowCount = dm.getEntryRowCount("setupentry");
		BigDecimal setupEntryQtySum = BigDecimal.ZERO;
		for (int index = 0; index < setupEntryRowCount; index++) {
			if (index == rowIndex) {
				// The edited row counts its new value, or 0 when that is null or not positive.
				// Example: total 10, other rows 3 and 4, new value 5 gives 12 and is refused.
				setupEntryQtySum = setupEntryQtySum.add(
						propertyValueBigDecimal != null && BigDecimal.ZERO.compareTo(propertyValueBigDecimal) < 0
								? propertyValueBigDecimal
								: BigDecimal.ZERO);
			} else {
				BigDecimal tmpSetupEntryQty;
				if (dm.getValue("setupentryqty", index) == null) {
					tmpSetupEntryQty = BigDecimal.ZERO;
				} else {
					tmpSetupEntryQty = (BigDecimal) dm.getValue("setupentryqty", index);
				}
				setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
			}
		}
		// The total must be set, since it is compared without a null test.
		if (entryQty.compareTo(setupEntryQtySum) < 0) {
			fv.showTipNotification(ResManager.loadKDString("\u201c\u7ec4\u4ef6\u6570\u91cf\u201d\u4e4b\u548c\u4e0d\u80fd\u5927\u4e8e\u201c\u603b\u6570\u91cf\u201d\u3002",
					"BatchMFTBomRangeEditPlugin_65", "mmc-pdm-formplugin", new Object[0]));
			setupEntryEG.focusCell(rowIndex, propertyName);// 定位
			setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
		}
	}

	/**
	 * 还原为旧值
	 *
	 * @param fv
	 * @param dm
	 * @param propertyValueCDDE
	 * @param propertyName
	 * @param oldObject
	 * @param row
	 */
	public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName,
			Object oldObject, int row) {
		// Restores a field by writing the old value inside beginInit/endInit on both the model and
		// the row object, then refreshes the visible cell.
		dm.beginInit();// 更新前
		if (propertyValueCDDE != null) {
			propertyValueCDDE.beginInit();// 更新前
			// 旧 字段值
			propertyValueCDDE.set(propertyName, oldObject);
			propertyValueCDDE.endInit();// 更新后
		}
		dm.endInit();
		fv.updateView(propertyName, row);// 可见行的
	}

	/**
	 * LocaleDynamicObjectCollection转LocaleString
	 *
	 * @param ldocObj
	 * @param propName-LocaleDynamicObjectCollection中saveText字段的实体属性名称
	 * @return
	 */
	public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object ldocObj, String propName) {
		// Collects the text of propName for each locale row into a LocaleString keyed by locale
		// id; returns null when the collection has no current-locale value or no row yields text.
		if (ldocObj == null || StringUtils.isEmpty(propName)) {
			return null;
		}
		LocaleString ls = new LocaleString();
		LocaleDynamicObjectCollection ldoc = ldocObj instanceof LocaleDynamicObjectCollection
				? (LocaleDynamicObjectCollection) ldocObj
				: null;
		IDataEntityProperty localeDEP = ldoc == null ? null : ldoc.getLocaleIdProperty();
		String localeDEPName = localeDEP == null ? null : localeDEP.getName();
		int ldocSize = ldoc == null ? 0 : ldoc.size();

		Object localeIDObj = ldoc == null || localeDEP == null ? null
				: ldoc.getCurrentLocaleValue(localeDEP);
		String localeID = localeIDObj == null ? null : localeIDObj.toString();
		if (StringUtils.isEmpty(localeID)) {

		} else {
			// Rows without a locale id are skipped, as are all rows when the locale property has
			// no name.
			for (int ldocIndex = 0; ldocIndex < ldocSize && ldoc != null
					&& ldoc.isEmpty() == false; ldocIndex++) {
				DynamicObject ldo = ldoc.get(ldocIndex);
				if (ldo == null || StringUtils.isEmpty(localeDEPName)) {
					continue;
				}
				String tmpLocaleID = ldo.getString(localeDEPName);
				if (StringUtils.isEmpty(tmpLocaleID)) {
					continue;
				}
				// 每种语言的值以语言代号作为key，存在value
				String localeText = ldo.getString(propName);
				ls.setItem(tmpLocaleID, localeText);
			}
		}
		return ls.size() == 0 ? null : ls;
	}

	/**
	 * OrmLocaleValue转LocaleString
	 *
	 * @param olvObj
	 * @return
	 */
	public static LocaleString OrmLocaleValueToLocaleString(Object olvObj) {
		// Copies every non-empty key and its text from an OrmLocaleValue; returns null for other
		// types or when nothing is copied.
		if (olvObj == null) {
			return null;
		}
		LocaleString ls = new LocaleString();
		OrmLocaleValue olv = olvObj instanceof OrmLocaleValue ? (OrmLocaleValue) olvObj : null;
		Set olvKeySet = olv == null ? null : olv.keySet();
		Iterator olvIterator = olvKeySet == null ? null : olvKeySet.iterator();
		if (olvIterator != null) {
			while (olvIterator.hasNext()) {
				Object olvKeyObj = olvIterator.next();
				String olvKey = olvKeyObj == null ? null : olvKeyObj.toString();
				if (StringUtils.isEmpty(olvKey)) {
					continue;
				}
				String olvValue = olv.get(olvKey);
				ls.setItem(olvKey, olvValue);
			}
		}
		return ls.size() == 0 ? null : ls;
	}

	/**
	 * 分录，新增行后
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs event) {
		// Fills defaults for newly added rows of the component and quantity entries; setup rows
		// get none.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		// 分录标识
		String epName = event.getEntryProp().getName();
		RowDataEntity[] rdes = event.getRowDataEntities();
		// No row data means nothing to fill.
		if (rdes == null || rdes.length == 0) {
			return;
		}
		IPageCache pc = this.getPageCache();

		int rdesSize = rdes.length;

		switch (epName) {
		case "entry":
			// 组件清单
			// 更新 生效日期
			addRowEntry(fv, dm, rdes, rdesSize);
			break;
		case "setupentry":
			// 安装位置 不需要处理
			break;
		case "qtyentry":
			// 批量
			addRowQtyEntry(fv, dm, pc, rdesSize, rdes);
			break;
		default:
			break;
		}
	}

	/**
	 * 新增分录行
	 *
	 * @param fv
	 * @param dm
	 * @param rdes
	 * @param rdesSize
	 */
	private void addRowEntry(IFormView fv, IDataModel dm, RowDataEntity[] rdes, int rdesSize) {
		// Gives each new component row the effective date and, when a change type was passed, that
		// type and its control states.
		if (fv == null || dm == null) {
			return;
		} else if (rdesSize < 1) {
			return;
		}

		for (int i = 0; i < rdes.length; i++) {
			// 当前行号-组件清单
			int index = rdes[i].getRowIndex();
			// 设置“生效日期”
			dm.setValue("entryvaliddate", this.effectiveDate, index);
			// Refreshes only the cell, so other edits on the row stay.
			fv.updateView("entryvaliddate", index);// 可见行的

			// 设置“变更类型”
			if (!StringUtils.isEmpty(changeTypeParam)) {
				dm.setValue("changetype", changeTypeParam, index);
				fv.updateView("changetype", index);// 可见行的
				initCotrolStatus(changeTypeParam, fv, dm, index);
			}
		}
	}

	/**
	 * 
	 * 
	 * @Description: 添加用量实体数据
	 * 
	 * @param pc 当前页面的缓存
	 * @param rdesSize 选中行数量
	 * @param rdes 选中行集合
	 * 
	 */
	private void addRowQtyEntry(IFormView fv, IDataModel dm, IPageCache pc, int rdesSize, RowDataEntity[] rdes) {

		// New step quantity rows continue from the highest end of the existing rows, each one unit
		// wide, and the last row gets the cached scrap rate.
		if (fv == null) {
			return;
		}
		if (dm == null) {
			return;
		}
		if (rdes == null || rdes.length == 0) {
			return;

		}

		int qtyEntryRowCount = 1;

		qtyEntryRowCount = dm.getEntryRowCount("qtyentry");

		BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;

		for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex++) {

			// The new rows are assumed to be the last rdesSize rows, so only the rows before them
			// feed the maximum.
			if (qtyRowIndex < qtyEntryRowCount - rdesSize) {

				// 取批量版本结束数量

				BigDecimal qtyEntryBatchEndQty = MMCUtils.getDataModelBigDecimalData(dm, "qtyentrybatchendqty",
						qtyRowIndex, BigDecimal.ZERO);

				if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {

					maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
				}
			}
		}

		for (int i = 0; i < rdes.length; i++) {

			// 获取物料
			DynamicObject entryqtyDObjData = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterial_qty");

			// Reads the material from the header entrymaterial_qty field; -1 when it is missing or
			// its pk is not a Long.
			Long entryMDOPK = getDynamicObjectLongPK(entryqtyDObjData);

			BigDecimal wastagerate = BigDecimal.ZERO;// 损耗率

			String wastratestr = pc.get("wastagerate-" + entryMDOPK);

			if (StringUtils.isNotEmpty(wastratestr)) {

				wastagerate = new BigDecimal(wastratestr);
			}

			// Always sets the last quantity row, whatever row is being added.
			dm.setValue("qtyentryscraprate", wastagerate, qtyEntryRowCount - 1);// 单独设置

			// 当前行实体数据
			DynamicObject rowDO = rdes[i].getDataEntity();

			// 当前行实体行索引
			int rowIndex = rdes[i].getRowIndex();

			dm.beginInit();

			rowDO.beginInit();

			// 批量版本开始数量

			// 默认开始数量由 已有行最大结束数量 开始
			BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);

			// Example: existing ends 5 and 10 and two new rows give 10 to 11 and 11 to 12.
			dm.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);

			// 结束数量

			BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);

			dm.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);

			// 变理下来给下次赋值

			maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;

			rowDO.endInit();

			dm.endInit();

			fv.updateView("qtyentrybatchstartqty", rowIndex);

			fv.updateView("qtyentrybatchendqty", rowIndex);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		// After a successful operation, refreshes the open panel for the focused row; operations
		// with errors or validation messages change nothing.
		super.afterDoOperation(event);

		OperationResult or = event.getOperationResult();
		List<IOperateInfo> evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
		if (evInfoList != null && !evInfoList.isEmpty()) {
			return;
		}
		String opKey = event.getOperateKey();
		if (StringUtils.isEmpty(opKey)) {
			return;
		}
		Tab entryTab = getControl("tab_entry");
		String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();// 获取当前分组点击的TabPage
		EntryGrid entryGrid = getControl("entry");
		AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
		int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();// 获取当前分录
		if (StringUtils.isNotEmpty(tabPageKey)) {
			// 需要展示下拉面板的单据体
			if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey)
					|| "tabpage_qtyentry".equalsIgnoreCase(tabPageKey)
					|| "tabpage_setupentry".equalsIgnoreCase(tabPageKey)) && entryRowIndex >= 0) {
				String pageFlex = getTabFlexName(tabPageKey);// 获取TabPage对应的Flex面板
				// The next and previous row operations refresh the panel with true, any other
				// operation with false.
				if (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry")) {
					BatchBomRangePropertyChange.updateTabPage(pageFlex, Boolean.TRUE, this.getView(), this.getModel());
				} else {
					BatchBomRangePropertyChange.updateTabPage(pageFlex, Boolean.FALSE, this.getView(), this.getModel());
				}
			}
			if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey)
					|| "tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
				// The matching and rule tabs are reshown for the focused row, even when it is -1.
				BatchBomEditBusiness.showTabPage(this.getView(), this.getModel(), entryRowIndex, tabPageKey);
			}
		}
	}

	private String getTabFlexName(String tabPageKey) {
		// Maps the three panel tabs to their flex containers; any other tab gives null.
		String pageFlex;
		switch (tabPageKey) {
			case "tabpage_entrycontrol":
				pageFlex = "flex_entrycontrol";
				break;
			case "tabpage_qtyentry":
				pageFlex = "flex_qtyentry";
				break;
			case "tabpage_setupentry":
				pageFlex = "flex_setupentry";
				break;
			default:
				pageFlex = null;
				break;
		}
		return pageFlex;
	}


	/**
	 *
	 * 获取动态对象主键
	 *
	 */
	public static Long getDynamicObjectLongPK(DynamicObject dynamicObj) {

		// Returns -1 for a null object or a pk that is not a Long.
		if (dynamicObj == null) {
			return -1L;
		}

		Object pkValue = dynamicObj.getPkValue();

		if (pkValue instanceof Long) {

			return (Long) pkValue;
		}

		return -1L;
	}

	/**
	 * 
	 * @Description: 生成MFTBOM更新日志明细
	 * 
	 * @param bomDO
	 * @param changeEntry
	 * @param logEntryErrorMsg
	 *            MFTBOMLogEntry 返回类型
	 * 
	 */
	private MFTBOMLogEntry writeLogEntry(DynamicObject bomDO, DynamicObject changeEntry,
			StringBuilder logEntryErrorMsg) {
		// Builds one log detail for a BOM: ids, number, product material and aux property, with
		// status A and a success text when the message is empty, else status B and the message; a
		// null BOM gives null.
		if (bomDO == null) {

			return null;
		}

		MFTBOMLogEntry MFTBOMLogEntry1 = new MFTBOMLogEntry();

		Long bomId = MMCUtils.getDynamicObjectPK(bomDO);

		MFTBOMLogEntry1.setBomid(bomId);

		String bomNumber = MMCUtils.getDynamicObjectStringData(bomDO, "number");

		MFTBOMLogEntry1.setBomnum(bomNumber);

		// 取BOM主物料

		DynamicObject materialInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");

		// Takes the product material's master, falling back to the BOM's materialid field.
		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfoDO, "masterid");

		if (materialDO == null) {
			// 取不到时从materialid取
			materialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "materialid");
		}

		// The logged material id is the material info pk, while the number and name come from the
		// master.
		Long materialInfoId = MMCUtils.getDynamicObjectPK(materialInfoDO);

		// 物料编码

		String materialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");

		if (materialDO != null) {

			OrmLocaleValue materialName = (OrmLocaleValue) MMCUtils.getDynamicObjectLocaleStringData(materialDO, "name");

			MFTBOMLogEntry1.setBommaterialid(materialInfoId);

			MFTBOMLogEntry1.setBommaterialnumber(materialNumber);

			MFTBOMLogEntry1.setBommatername(materialName);
		}

		MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "masterid");

		MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");

		DynamicObject bomauxpropertyDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");

		Long bomauxpropertyId = MMCUtils.getDynamicObjectPK(bomauxpropertyDO);

		MFTBOMLogEntry1.setBomauxpropertyid(bomauxpropertyId);

		// An empty message means success.
		if (logEntryErrorMsg == null || StringUtils.isEmpty(logEntryErrorMsg)) {

			MFTBOMLogEntry1.setChangestatus("A");

			MFTBOMLogEntry1.setExeresult(new StringBuilder(ResManager.loadKDString("变更成功", "BatchMFTBomRangeEditPlugin_66",
					"mmc-pdm-formplugin", new Object[] {})));
		} else {

			MFTBOMLogEntry1.setChangestatus("B");

			MFTBOMLogEntry1.setExeresult(logEntryErrorMsg);
		}

		return MFTBOMLogEntry1;
	}

	private void writeChangeBomLog(DynamicObjectCollection changeEntryDOC, List<MFTBOMLogEntry> logEntryList,
			Date changeDate, Long orgId) {
		// Builds and saves one log record for the run: header from the organization, current user
		// and time, one detail row per log entry, and a modify-content text built from modifyField
		// and the replace-group maps. A failed save is only logged.
		if (changeEntryDOC == null || changeEntryDOC.isEmpty() || logEntryList == null) {
			return;
		}
		ORM orm = ORM.create();
		DynamicObject batchMFTBomLogDO = orm.newDynamicObject("pdm_batchmftbomlog");
		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();
		batchMFTBomLogDO.set("orgchange", orgId);
		batchMFTBomLogDO.set("createorg", orgId);
		batchMFTBomLogDO.set("createorg_id", orgId);
		batchMFTBomLogDO.set("creator", userId);
		batchMFTBomLogDO.set("modifier", userId);
		batchMFTBomLogDO.set("modifytime", changeDate);
		batchMFTBomLogDO.set("createtime", changeDate);
		batchMFTBomLogDO.set("createtime", changeDate);
		batchMFTBomLogDO.set("updatetype", "A");
		// The log type comes from the first change row only.
		if (changeEntryDOC.size() > 0) {
			DynamicObject typeDO = changeEntryDOC.get(0);
			String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
			batchMFTBomLogDO.set("type", typeStr);
		}

		// 处理明细实体数据
		DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");
		for (MFTBOMLogEntry mftBomLogEntry : logEntryList) {
			DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
			logDetailEntry.set("changestatus", mftBomLogEntry.getChangestatus());// 变更结果
			logDetailEntry.set("bomid", mftBomLogEntry.getBomid());
			logDetailEntry.set("bomnum", mftBomLogEntry.getBomnum());
			logDetailEntry.set("bommaterialid", mftBomLogEntry.getBommaterialid());
			logDetailEntry.set("bommaterialnumber", mftBomLogEntry.getBommaterialnumber());
			// The material name goes into the detail row's multilingual collection, one row per
			// locale.
			Object multiTextObj = logDetailEntry.get("multilanguagetext");// bommatername
			if (multiTextObj instanceof LocaleDynamicObjectCollection) {
				LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
				OrmLocaleValue materialNameL = mftBomLogEntry.getBommatername();
				if (materialNameL != null) {
					materialNameL.keySet().stream().forEach(keyMap -> {
						DynamicObject multiDO = multiTextObjDOC.addNew();
						String value = materialNameL.get(keyMap);
						multiDO.set("localeid", keyMap);
						multiDO.set("bommatername", value);
					});
				}
			}
			logDetailEntry.set("multilanguagetext", multiTextObj);
			logDetailEntry.set("bomauxpropertyid", mftBomLogEntry.getBomauxpropertyid());
			logDetailEntry.set("exeresult", mftBomLogEntry.getExeresult());
		}

		// Trims header-suffixed field keys to their first part, e.g. entryqty_set becomes entryqty
		// and entrywarehouse_ctrl becomes entrywarehouse.
		List<String> changeFiedList = new ArrayList<>(16);
		// 带_ctrl、_qty、_set的字段只取第一个下划线前的部分
		modifyField.forEach(fieldName -> {
			if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
					&& !StringUtils.contains(fieldName, "_set")) {
				changeFiedList.add(fieldName);
			} else {
				changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
			}
		});
		// The two maps carry the replace-group rows touched in this run into the content text.
		BatchBomPageOPUtils batchBomPageUtils = new BatchBomPageOPUtils(this.replacePlanBomEntryMap,
				this.bomEntryRepalceMap);
		batchBomPageUtils.writeModifyContent(changeFiedList, changeEntryDOC, batchMFTBomLogDO, "content",
				"savecontent");
		// 利用内置的保存操作，保存一张变更日志
		OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog",
				new DynamicObject[] { batchMFTBomLogDO }, OperateOption.create());
		logger.info("变更日志创建组织：" + orgId);
		// Save errors are joined into the log and not shown to the user.
		if (!executeOperate.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
			StringBuilder saveErrorInfo = new StringBuilder();
			if (allErrorOrValidateInfo != null) {
				for (IOperateInfo info : allErrorOrValidateInfo) {
					saveErrorInfo.append(info.getMessage()).append("；");
				}
			}
			logger.info(String.format("BOM批量修改变更日志写入失败。失败信息：%s", saveErrorInfo.toString()));
		} else {
			logger.info(String.format("BOM批量修改变更日志写入成功；变更字段信息：%s；变更显示信息：%s；",
					batchMFTBomLogDO.get("savecontent_tag"), batchMFTBomLogDO.get("content_tag")));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing the form does not check for unsaved data changes.
		e.setCheckDataChange(false);
	}

	private void initReplaceSetControStatus(IFormView fv, String changeType) {

	}
}
