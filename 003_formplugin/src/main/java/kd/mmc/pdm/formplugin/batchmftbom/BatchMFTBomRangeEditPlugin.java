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

/**
 * Form plugin for batch-editing entries of a range of manufacturing BOMs. All of its state comes
 * from the form's custom parameters: parent BOM ids, modified fields, change organization,
 * effective date, change type and replace-plan flag. It is held in instance fields for this form
 * only.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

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

    private SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 日期格式化

    /** 替换计划的BOMIDS***/
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<String, List<DynamicObject>>(32);
    /**要批量替换计划下的BOMentryId****/
    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<Long, List<DynamicObject>>(32);
    private List<String> modifyField = new ArrayList<String>(); // 批量变更修改列表
    private List<Long> bomList = new ArrayList<Long>(); // 要变更的父bomid
    private Long changeOrg = -1L; // 变更组织
    private DynamicObject changeOrgDO = null; // 变更组织对象
    private String changeTypeParam = "A"; // 变更方式参数
    private boolean replacePlanFlag = false; // 是否替换计划BOM编辑
    private StringBuffer errorMsg = new StringBuffer(); // 错误报错信息
    private StringBuffer errorEntry = new StringBuffer(); // 分录信息
    private Date effectiveDate = new Date();

    private int successCount = 0;
    private int errorCount = 0;

    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_MATERIAL = "material";
    private static final Object LocaleDynamicObjectCollection = null;

    public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";/* 替换计划实体ID ***/

    public BatchMFTBomRangeEditPlugin() {
        int unused = 0;
    }

    @Override
    public void initialize() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        loadFormParam(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadBillListTap();
        initData();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        // String.valueOf turns a missing value into "null", so only an explicit "B" hides the two
        // date columns.
        String updateType = String.valueOf(param.get("updatetype"));
        if ("B".equals(updateType)) {
            this.getView().setVisible(false, "entryvaliddate");
            this.getView().setVisible(false, "entryinvaliddate");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        e.getSource();
        getModel().updateCache();
    }

    private void initData() {
        if (changeOrg > 0) {
            getModel().setValue("orgchange", changeOrg);
            this.getView().updateView("orgchange");
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
        if (entryEntity != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                // Every existing row is seeded with the effective date and the change type before
                // its control state is set from that type.
                if (effectiveDate != null) {
                    getModel().setValue("entryvaliddate", effectiveDate, i);
                }
                getModel().setValue(CHANGETYPE, changeTypeParam, i);
                initCotrolStatus(changeTypeParam, this.getView(), this.getModel(), i);
            }
        }

        setMFTInfoVisible(false);

        // The header operation type mirrors the change type applied to each row.
        getModel().setValue("opratetype", changeTypeParam);
        /* ********************* 初始化 规则 和标准工时 页签第一行数据 ********************************* **/
        BatchBomEditBusiness batchBomEditBusiness = new BatchBomEditBusiness();
        // Seeds the first rows of the rule and standard-hour tabs for the same change type.
        batchBomEditBusiness.initRuleAndWorkControlV(this.getView(), changeTypeParam);

        // Locked for all rows at form level, in addition to the per-row lock applied in
        // initCotrolStatus.
        this.getView().setEnable(false, "entryconfiguredcode");/* 鼠标选中构型编码默认不可编辑 **/
        this.getView().setEnable(false, NEW_CONFIG_CODE);/* 新构型编码不可编辑 ***/
        // Refreshes the entry grid so the value and enable changes made above are shown.
        this.getView().updateView("entry");

        initReplaceSetControStatus(this.getView(), changeTypeParam);
    }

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
        if (bomList != null) bomList.clear();
        if (modifyField != null) modifyField.clear();
        // Resets to the sentinel -1 before reading parameters; initData writes the organization
        // only when the value is above zero, so a missing "changeOrg" leaves the orgchange field
        // untouched.
        if (changeOrg == null || changeOrg > 0) changeOrg = -1L;
        if (effectiveDate != null) effectiveDate = null;
        // Cleared so that a missing or non-String "changetype" parameter leaves an empty code,
        // which matches no case in initCotrolStatus and changes no row controls except the
        // configured code.
        if (!StringUtils.isEmpty(changeTypeParam)) changeTypeParam = "";

        replacePlanFlag = false;
        // 要变更的父BOM列表
        Object bomObj = param.get("bomList");
        // Unchecked cast of the list held in the custom parameters. The cast itself makes no copy.
        if (bomObj != null) bomList = (List<Long>) bomObj;

        // 修改的属性列表
        Object modifyObj = param.get("modifyFileds");
        // With no "modifyFileds" parameter the list becomes null, not empty, and that null is what
        // the B, C and H branches pass on to the control helpers.
        if (modifyObj == null) {
            modifyField = null;
        } else
            modifyField = (List<String>) param.get("modifyFileds");

        if (param.get("changeOrg") != null)
            changeOrg = Long.parseLong(String.valueOf(param.get("changeOrg")));

        // The date must match "yyyy-MM-dd HH:mm:ss". A parse failure aborts with a KDException
        // coded "ParseException". With no parameter the current time is used, so after this method
        // effectiveDate is never null.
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
        if (changeTypeObj instanceof String) {
            changeTypeParam = (String) changeTypeObj;
        }

        // Only a Boolean value counts. Anything else leaves the flag false.
        Object replacePlan = param.get("replacePlanFlag");
        if (replacePlan instanceof Boolean) {
            replacePlanFlag = (Boolean) replacePlan;
        }
    }

    private void loadBillListTap() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Drops cached rows for this list before the new filters are applied and the list is
        // reloaded.
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
        FilterParameter filterParameter = billList.getFilterParameter();
        List<QFilter> qFilters = this.buildBillListQFilter();
        filterParameter.setQFilters(qFilters);
        billList.setFilterParameter(filterParameter);
        billList.refreshData();
    }

    private List<QFilter> buildBillListQFilter() {
        List<QFilter> qFilters = new ArrayList<QFilter>(2);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String updateType = (customParams.get("updatetype") != null) ? customParams.get("updatetype").toString() : "";
        List<Long> bomPks = (customParams.get("bomList") != null) ? (List<Long>) customParams.get("bomList")
                : new ArrayList<Long>(1);
        // Always added. With no "bomList" parameter the filter gets an empty id list rather than
        // being omitted.
        qFilters.add(new QFilter("id", "in", bomPks));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date effectiveDate = null;
        try {
            // The same parameter as in loadFormParam, but here a parse failure is only logged and
            // the date filter is left out, so the list is then restricted by BOM id alone.
            effectiveDate = (customParams.get("effectiveDate") != null)
                    ? format.parse(String.valueOf(customParams.get("effectiveDate")))
                    : null;
        } catch (ParseException e) {
            logger.info(e.getMessage());
        }
        if (effectiveDate != null)
            qFilters.add(new QFilter("entry.entryinvaliddate", ">", effectiveDate));
        return qFilters;
    }

    /**
     * Sets one entry row's editable columns and its entrytype from the change type. A, B, D and E
     * fall back to entrytype "A", and F, G and H to "B". Returns without change for a null view or
     * model or a negative row. changeType must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    private void initCotrolStatus(String changeType, IFormView fv, IDataModel dm, int rowIndex) {
        if (fv == null || rowIndex < 0 || dm == null) {
            return;
        }
        String entityType = dm.getDataEntityType().getName();
        switch (changeType) {
            case "A":// 新增物料
                BatchBomPageOPUtils.inicotrolNewEntryStatus(fv, dm, rowIndex);
                break;
            case "B": // 修改物料
                initUpdateEntryControStatus(fv, dm, rowIndex, entityType);
                break;
            case "C": // 替换物料
                BatchBomPageOPUtils.inicotrolReplaceEntryStatus(fv, dm, rowIndex, entityType, modifyField);
                break;
            case "D": // 新增配套
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType); /* 分录 ***/
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType); /* 控制 ***/
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType); /* 数量 ***/
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType); /* 开料 ***/

                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex); /* 新 不可编辑 ***/
                fv.setEnable(true, rowIndex, "entryvaliddate"); /*生效日期 可编辑 ***/
                // New-kit rows are typed "A" with material and version open and feature type
                // locked. The feature-item cases F to H do the reverse.
                dm.setValue("entrytype", "A", rowIndex);
                fv.setEnable(false, rowIndex, "featuretype"); /*特征项 不可编辑 ***/
                fv.setEnable(true, rowIndex, "entrymaterialid");
                fv.setEnable(true, rowIndex, "entryversion");
                break;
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
            case "F": // 新增特征项
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                dm.setValue("entrytype", "B", rowIndex);
                fv.setEnable(true, rowIndex, "featuretype");
                fv.setEnable(false, rowIndex, "entrymaterialid");
                fv.setEnable(false, rowIndex, "entryversion");
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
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
            case "H": // 修改数量
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                // 指定的分录可以编辑
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_entry", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_entrycontrol", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, modifyField, "acpp_setupentry", entityType);

                // Only the quantity button's state is driven by the modified-field list here.
                // Modify-material (B) does the same.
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

    /**
     * Modify-material rows: only the fields named in the modified-field list open in the four
     * entry groups, and material and version stay editable as for kit rows.
     */
    private void initUpdateEntryControStatus(IFormView fv, IDataModel dm, int rowIndex, String entityType) {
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
        super.registerListener(e);
        // Controls used without a null check (tab_entry, entryversion, billlistap, entrymaterial,
        // entrylocation_ctrl, entryoutlocation_ctrl) must exist on the form. The checked ones may
        // be absent from the layout.
        this.addClickListeners("btn_change");

        Tab tab = (Tab) this.getControl("tab_entry");
        tab.addTabSelectListener(this);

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

}
