package kd.mmc.pdm.formplugin.productconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProConfigPreConditionBusiness;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProdConfigFeatureSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;
import kd.mmc.pdm.common.constants.Productconfig;
import kd.mmc.pdm.common.enums.BOMOpenTypeEnum;
import kd.mmc.pdm.common.enums.ConfigTypeEnum;
import kd.mmc.pdm.common.enums.ProductConfigPageTypeEnum;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;
import kd.mmc.pdm.common.util.FormViewUtil;
import kd.mmc.pdm.common.util.MaterialUtil;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;

/**
 * Implements RowClickEventListener so that registerListener can attach the page to the feature
 * grid, but entryRowClick is left empty. The page's behaviour comes from the event overrides below
 * together with helpers inherited from ProductConfigsBaseEdit, such as validCustParaVal,
 * getPriorityMax, setHeadInfo and getSelectItems.
 */
public class ProductConfigsEdit extends ProductConfigsBaseEdit implements RowClickEventListener {
    /**
     * Format string with one %s slot for the path of a node, such as "1.3.2", whose component
     * repeats an ancestor's material. It is filled in isRepeatBom and, from the cached deadnode
     * path, in beforeDoOperation.
     */
    private static final String MESSAGE = getNodeRepeat();
    private static final Log logger = LogFactory.getLog(ProductConfigsEdit.class);
    /**
     * Grid row index of the last tree row built. loadView resets it to 0, the root written by
     * setFirstRowData keeps 0, and setRowData increments it before each visible component, so it
     * follows the order in which rows are added. Hidden components do not move it. The value is
     * stored in each row's rownum field so that singleCheck and checkChild can later address rows
     * by index.
     */
    private int rowNum = 0;
    /**
     * configprocess text for a value the user picked. writeFeatureEntryInfo writes it after the
     * selector closes, and collateEntry writes it when a remaining value row moves up into a
     * cleared row.
     */
    private String CONFIGPROCESS_USER_SETUP = ResManager.loadKDString("值状态：已设置；值来源类型：用户指定；值来源：；",
            "ProductConfigsEdit_0", "mmc-pdm-formplugin");
    /**
     * configprocess text that setFeatureValueEmpty writes when a feature value is cleared.
     * createFeatureRowData loads the same resource key on its own.
     */
    private String CONFIGPROCESS_UNSETUP = ResManager.loadKDString("值状态：未设置；值来源类型：；值来源：；",
            "ProductConfigsEdit_1", "mmc-pdm-formplugin");
    /**
     * configprocess text for rows inserted automatically: by showFeature when a rule formula turns
     * true, and by addFeatureList for related features of a chosen value.
     */
    private String CONFIGPROCESS_FROM_FEATURE_ENTRYRULE = ResManager.loadKDString("值状态：已设置；值来源类型：特征值带出；值来源：；",
            "ProductConfigsEdit_2", "mmc-pdm-formplugin");

    /**
     * Static so that the static MESSAGE field can be initialised from it when the class loads.
     */
    private static String getNodeRepeat() {
        return ResManager.loadKDString("节点“%s”与上级节点出现组件配置重复，请检查超级BOM配置。",
                "ProductConfigsEdit_3", "mmc-pdm-formplugin");
    }

    /** 校验入参，不满足条件时取消打开选配页面 */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Each check below assigns errMsg instead of appending to it, so when several fail only
        // the text of the last failing one is shown. The order is: base-class parameter check,
        // date, config code type, material match, then the open-page lock. The lock is only tried
        // when nothing has failed, so a rejected open never leaves the lock set.
        super.preOpenForm(e);
        // 判断是否能打开编辑页面
        String errMsg = validCustParaVal(e);
        FormShowParameter fsp = e.getFormShowParameter();
        IFormView fvParent = null;
        String appId = fsp.getAppId();
        // For the pdm app the parent view is looked up so that a rejection can be shown as a tip
        // on the page the user came from. Other apps get the text through the cancel message
        // instead.
        if ("pdm".equals(appId)) {
            fvParent = FormViewUtil.getView(fsp.getParentPageId());
        }
        Map<String, Object> customParams = fsp.getCustomParams();
        Object datetimeObj = customParams.get("datetime");
        // The date is only tested for presence here. loadView later parses it with the pattern
        // yyyy-MM-dd HH:mm:ss.
        if (datetimeObj == null) {
            errMsg = ResManager.loadKDString("日期不能为空，请录入日期。", "ProductConfigsEdit_4",
                    "mmc-pdm-formplugin");
        }
        // checkConfigCodeType returns false only for a config code whose record has createtype 1.
        // That case is reported here with the manual config code message.
        if (!checkConfigCodeType(customParams)) {
            errMsg = ResManager.loadKDString("手工类型的配置号不支持选配。",
                    "ProductConfigsEdit_5", "mmc-pdm-formplugin");
        }
        // Fails only when saved configurations exist for the config code and none of them is for
        // the requested material.
        if (!checkMaterialMatchConfigCode(customParams)) {
            errMsg = ResManager.loadKDString("配置号对应的产品配置清单上的物料与选配物料不一致。",
                    "ProductConfigsEdit_6", "mmc-pdm-formplugin");
        }
        // 同一来源只允许打开一个选配页面
        if ("pdm".equals(appId) && (errMsg.length() <= 0) && (fvParent != null)) {
            // The lock key comes from getOnlyPageCacheKey and lives in the parent's page cache.
            // The first page to open writes "true" under it, any further open is rejected while it
            // is set, and pageRelease removes it when the page goes away.
            IPageCache pcPageCache = this.getParentPageCache(fsp.getParentPageId());
            if (pcPageCache != null) {
                String parentPageCacheKey = this.getOnlyPageCacheKey(e.getFormShowParameter());
                // 只能打开一张选配界面
                if (StringUtils.isBlank(pcPageCache.get(parentPageCacheKey))) {
                    pcPageCache.put(parentPageCacheKey, "true");
                } else {
                    errMsg = ResManager.loadKDString("选配页面已打开",
                            "ProductConfigsEdit_7", "mmc-pdm-formplugin");
                }
            }
        }
        // The two branches cover pdm with a parent view, where the message appears on the parent,
        // and any app other than pdm, where it becomes the cancel message.
        if (errMsg.length() > 0 && fvParent != null) {
            e.setCancel(true);
            fvParent.showTipNotification(errMsg);
        }
        if (!"pdm".equals(appId) && errMsg.length() > 0) {
            e.setCancel(true);
            e.setCancelMessage(errMsg);
        }
    }

    /**
     * Reads createtype of the bd_configuredcode record named by the configcode parameter. A
     * missing parameter map, a missing configcode or an unknown record all count as a match, so
     * only an existing record with createtype 1 fails. A configcode that is not a number makes
     * Long.parseLong throw.
     */
    private boolean checkConfigCodeType(Map<String, Object> customParams) {
        if (customParams == null) {
            return true;
        }
        boolean isMatch = true;
        Object configCodeObj = customParams.get("configcode");
        Long configCodeParamPK = 0L;
        if (configCodeObj != null) {
            configCodeParamPK = Long.parseLong(String.valueOf(configCodeObj));
            QFilter configCodeQfilter = new QFilter("id", "=", configCodeParamPK);
            DynamicObject configCodeDO = BusinessDataServiceHelper.loadSingle("bd_configuredcode",
                    "id,createtype", new QFilter[] {configCodeQfilter});
            if (configCodeDO != null) {
                String createType = configCodeDO.getString("createtype");
                if ("1".equals(createType)) {
                    isMatch = false;
                }
            }
        }
        return isMatch;
    }

    /**
     * Passes unless both material and configcode are given as positive ids. In that case, if any
     * pdm_productconfigure has that masterconfigcode, one of them must also have materielno equal
     * to the material. Example: code 10 saved for material 5 passes a request for material 5 and
     * fails one for material 6. A code with no saved configuration always passes.
     */
    private boolean checkMaterialMatchConfigCode(Map<String, Object> customParams) {
        if (customParams == null) {
            return true;
        }
        boolean isMatch = true;
        Object materialObj = customParams.get("material");
        Object configCodeObj = customParams.get("configcode");
        Long materialPK = 0L;
        Long configCodeParamPK = 0L;
        if (materialObj != null && configCodeObj != null) {
            materialPK = Long.parseLong(String.valueOf(materialObj));
            configCodeParamPK = Long.parseLong(String.valueOf(configCodeObj));
            if (materialPK > 0 && configCodeParamPK > 0) {
                QFilter configCodeQfilter = new QFilter("masterconfigcode", "=", configCodeParamPK);
                QFilter materielnoQfilter = new QFilter("materielno", "=", materialPK);
                // 是否存在相同配置号的配置清单
                boolean exists = QueryServiceHelper.exists("pdm_productconfigure",
                        new QFilter[] {configCodeQfilter});
                if (exists) {
                    // 判断相同配置号下是否存在相同物料
                    isMatch = QueryServiceHelper.exists("pdm_productconfigure",
                            new QFilter[] {materielnoQfilter, configCodeQfilter});
                }
            }
        }
        return isMatch;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Passing 0 means no production organisation override, so the organisation comes from the
        // custom parameters or from the material's creating organisation.
        loadView(0L);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");
        // Runs once over the freshly built feature rows, with no selector data and index -1.
        // Features whose rule formulas are already false for the default values are removed before
        // the user sees them.
        this.hideFeature(entryCol, null, -1);
    }

    /**
     * 加载数据
     */
    private void loadView(long proOrg) {
        // Reset so that the tree rows built by this load are numbered from the root's index 0
        // again. setProductConfigData calls this method a second time after clearing the entries.
        rowNum = 0;
        FormShowParameter fsp = this.getView().getFormShowParameter();
        IFormView gv = this.getView();
        IDataModel dm = gv.getModel();
        // StringUtils.isNotBlank is used on objects here as a not-null test for the show
        // parameter, the view and the model.
        if (StringUtils.isNotBlank(fsp) && StringUtils.isNotBlank(gv) && StringUtils.isNotBlank(dm)) {
            Object org = fsp.getCustomParam("org"); // 使用组织
            Object deliverOrg = fsp.getCustomParam("deliverorg"); // 交付组织
            Object materiel = fsp.getCustomParam("material"); // 物料
            Object srcId = fsp.getCustomParam("srcid"); // 源单id
            Object srcEntryId = fsp.getCustomParam("srcentryid"); // 源单分录id
            String srcEntity = (String) fsp.getCustomParam("srcentity"); // 源单实体ID
            String srcEntryEntity = (String) fsp.getCustomParam("srcentryentity"); // 源单分录实体
            Object simulaObj = fsp.getCustomParam("simula"); // 是否仿真
            Object dateTimeObj = fsp.getCustomParam("datetime"); // 日期
            Object deliverDataTimeObj = fsp.getCustomParam("deliverdatetime"); // 交付日期
            Object configCodeParamObj = fsp.getCustomParam("configcode"); // 配置号

            Long orgL = -1L;
            Long materielL = -1L;
            Long srcIdL = -1L;
            Long srcEntryIdL = -1L;
            boolean simula = true; // 是否仿真
            Date dateTime = null; // 日期
            Date deliverDataTime = null;
            Long configCodeParamPK = 0L; // 配置号

            // 交付组织
            Long deliverOrgL = -1L;
            // 物料
            if (materiel instanceof Long || StringUtils.isNotBlank(materiel)) {
                // Id parameters arrive either as Long or as text. Both go through toString and
                // Long.parseLong, so text that is not a number throws, and an absent parameter
                // leaves the -1 default.
                materielL = Long.parseLong(materiel.toString());
            }
            // A positive proOrg, passed by setProductConfigData when the production organisation
            // changes, wins over the org parameter. If neither gives a positive id, the material's
            // createorg is used.
            if (proOrg > 0) {
                orgL = proOrg;
            } else if (org instanceof Long || StringUtils.isNotBlank(org)) {
                orgL = Long.parseLong(org.toString());
            }
            // Without a material parameter the id stays -1, and the scheme and super BOM queries
            // below filter by that same id.
            DynamicObject materielObj = BusinessDataServiceHelper.loadSingle(materielL, "bd_material");
            if (orgL <= 0 && materielObj != null) {
                DynamicObject createOrg = materielObj.getDynamicObject("createorg");
                if (createOrg != null) {
                    orgL = createOrg.getLong("id");
                }
            }
            if (deliverOrg instanceof Long || StringUtils.isNotBlank(deliverOrg)) {
                deliverOrgL = Long.parseLong(deliverOrg.toString());
            }
            // 源单
            if (srcId instanceof Long || StringUtils.isNotBlank(srcId)) {
                srcIdL = Long.parseLong(srcId.toString());
            }
            // 源单分录
            if (srcEntryId instanceof Long || StringUtils.isNotBlank(srcEntryId)) {
                srcEntryIdL = Long.parseLong(srcEntryId.toString());
            }
            // 仿真
            if (simulaObj instanceof Boolean) {
                // simula keeps its default true unless the parameter is a Boolean or some text.
                // For text, Boolean.parseBoolean gives false for anything but "true" in any letter
                // case.
                simula = (Boolean) simulaObj;
            } else if (StringUtils.isNotBlank(simulaObj)) {
                simula = Boolean.parseBoolean(simulaObj.toString());
            }
            // 日期
            SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // dateTime is what is used later: it is written to the header and passed to
            // loadProductConfigure. Text that does not fit the pattern is logged and leaves
            // dateTime null, and the load goes on.
            if (dateTimeObj != null) {
                try {
                    dateTime = simple.parse(String.valueOf(dateTimeObj));
                    deliverDataTime = deliverDataTime != null
                            ? simple.parse(String.valueOf(deliverDataTimeObj))
                            : null;
                } catch (ParseException parseException) {
                    logger.error(parseException.getMessage());
                }
            }

            // Both are hidden by default. queryTreeentryentity then hides the tab and save button
            // of whichever mode the scheme does not use.
            this.getView().setVisible(false, "tabpageap2");// 默认隐藏第二个tab页 组件明细（列表）
            this.getView().setVisible(false, "featuretreeentryentity");// 默认隐藏特征维护
            // 配置号
            if (configCodeParamObj instanceof Long || StringUtils.isNotBlank(configCodeParamObj)) {
                configCodeParamPK = Long.parseLong(configCodeParamObj.toString());
            }
            // The message from existSuperBom is only shown as a tip. Loading continues, and the
            // super BOM query below decides whether anything is built.
            String superBomMsg = this.existSuperBom(orgL, materielL, materielObj);
            if (StringUtils.isNotEmpty(superBomMsg)) {
                this.getView().showTipNotification(superBomMsg);
            }

            // Base-data filters restrict the scheme and the super BOM to records visible to
            // organisation orgL.
            QFilter schemeIds = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", orgL);
            QFilter superBomIds = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgL);
            QFilter materialnum = new QFilter("materielnum", "=", materielL);
            QFilter material = new QFilter("materialid", "=", materielL);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            // Version, replacement number and auxiliary property must be 0 only for the top-level
            // super BOM. callSelf looks up lower-level BOMs without these three filters.
            QFilter versionFilter = new QFilter("version", "=", 0L);
            QFilter replaceNoFilter = new QFilter("replaceno", "=", 0L);
            QFilter auxPropFilter = new QFilter("auxproperty", "=", 0L);
            // 先取优先级最高的配置方案，再根据配置方案取超级BOM
            QFilter[] schemesFilter = new QFilter[] {materialnum, schemeIds, status, enable};
            // The scheme comes from getPriorityMax among schemes for this material that pass the
            // org filter and have status C and enable 1. It may be null, and then
            // queryTreeentryentity builds nothing.
            DynamicObject scheme = this.getPriorityMax(schemesFilter);
            // 获取BOM类型展开设置
            DynamicObject bomExpandConfig = scheme == null ? null
                    : scheme.getDynamicObject("bomexpandconfig");
            // A null scheme, or a scheme without an expand setting, passes id 0 to
            // getBomExpandConfig. Its result decides which BOM types are allowed for purpose B.
            long bomExpandConfigId = bomExpandConfig == null ? 0 : bomExpandConfig.getLong("id");
            Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness
                    .getBomExpandConfig(bomExpandConfigId);
            Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, "B");
            // The in-filter on type limits the candidate super BOMs to those types.
            // bomTypePriorityFilter then picks one of the loaded candidates using the same expand
            // settings.
            QFilter bomTypeFilter = new QFilter("type", "in", bomTypeSet);

            QFilter[] superBomFilter = new QFilter[] {material, superBomIds, status, enable,
                    versionFilter, replaceNoFilter, auxPropFilter, bomTypeFilter};
            DynamicObject[] superBomArray = BusinessDataServiceHelper.load("pdm_mftbom",
                    this.getSelectItems(), superBomFilter);
            DynamicObject superBom = BOMExpandConfigBusiness.bomTypePriorityFilter(superBomArray,
                    bomExpandMap, "B");
            // Without a super BOM the header stays unset and the entries stay empty; only the tabs
            // hidden above change.
            if (superBom == null) {
                return;
            }
            // The header is written from the parsed values before any entry is built. The date is
            // set separately right after.
            this.setHeadInfo(orgL, deliverOrgL, materielL, srcEntity, srcIdL, srcEntryEntity,
                    srcEntryIdL, simula, superBom, scheme);
            dm.setValue("datetime", dateTime);

            DynamicObjectCollection bomTreeEntrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("treeentryentity");

            // The filter object is changed in place. From here on the org filter also carries the
            // BOM type restriction for every lower-level lookup callSelf makes during the
            // recursion.
            superBomIds.and(bomTypeFilter);// 下级超级BOM同样按BOM类型过滤
            queryTreeentryentity(bomTreeEntrys, superBom, scheme, superBomIds);

            // Runs after the entries have been built because it lays a saved configuration over
            // those rows rather than creating them.
            loadProductConfigure(configCodeParamPK, dateTime);
            if (srcIdL == -1) {
                return;
            }
        }

    }

    /**
     * 加载选配界面
     */
    private void loadProductConfigure(Long configCodeParamPK, Date time) {
        // A config code of 0 or below, the default when no parameter was passed, means there is no
        // saved configuration to load.
        if (configCodeParamPK <= 0)
            return;
        IDataModel model = getModel();
        if (configCodeParamPK > 0) {
            // Loads one pdm_productconfigure with this masterconfigcode; nothing here chooses
            // among several.
            QFilter configCodeQfilter = new QFilter("masterconfigcode", "=", configCodeParamPK);
            DynamicObject productConfFrom = BusinessDataServiceHelper.loadSingle(
                    "pdm_productconfigure", new QFilter[] {configCodeQfilter});
            if (productConfFrom != null) {
                if (productConfFrom == null) {
                    model.setValue("masterconfigcode", configCodeParamPK);
                    return;
                }
                // Taking over the saved record's id makes setOptionVariableVal pass it as ids on
                // save, so the operation works on that record.
                model.setValue("id", productConfFrom.getPkValue());

                DynamicObject productConfigPlanDO = productConfFrom
                        .getDynamicObject("productconfigplan");
                String status = productConfFrom.getString("status");
                String configType = "";
                if (productConfigPlanDO != null) {
                    configType = productConfigPlanDO.getString("configtype");
                }
                // 如果是分组
                if ("1".equals(configType)) {
                    // configtype 1 restores component choices onto the tree rows and configtype 2
                    // restores feature values. Any other configtype restores neither, but status
                    // and config code are still copied below.
                    DynamicObjectCollection modelTreeEntry = model
                            .getEntryEntity("treeentryentity");
                    DynamicObjectCollection configureEntry = productConfFrom
                            .getDynamicObjectCollection("treeentryentity");
                    setComponentEntry(configureEntry, modelTreeEntry);
                } else if ("2".equals(configType)) {
                    DynamicObjectCollection modelFreature = model.getEntryEntity("entryentity");
                    DynamicObjectCollection configureFeature = productConfFrom
                            .getDynamicObjectCollection("entryentity");
                    setComponentFeature(configureFeature, modelFreature);
                }
                model.setValue("status", status);
                model.setValue("masterconfigcode", productConfFrom.get("masterconfigcode"));
                // 如果状态是暂存状态之外 禁用保存
                if (!"A".equals(status)) {
                    // A status other than A makes the page read only. Both save buttons are
                    // disabled, the organisations are taken from the saved record, and
                    // setEntityEnable(false) locks both entries, the delivery organisation and
                    // simula.
                    this.getView().setEnable(Boolean.FALSE, "savelist");
                    this.getView().setEnable(Boolean.FALSE, "donothing_savefeaturelist");
                    model.setValue("createorg", productConfFrom.get("createorg"));
                    model.setValue("prodorgid", productConfFrom.get("prodorgid"));
                    this.setEntityEnable(false);
                }
            } else {
                // There is no saved configuration yet, so only the config code is kept on the
                // header.
                model.setValue("masterconfigcode", configCodeParamPK);
            }
            // The date is written last so it follows the open parameter even when a saved record
            // was loaded. After the feature grid's rows were rebuilt, setDefaultFeatureValueEnable
            // locks again the values the scheme fixed.
            model.setValue("datetime", time);
            this.getView().updateView("treeentryentity");
            setDefaultFeatureValueEnable();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 通过配置号选配特征
     * 
     * @param configureFeatures
     * @param modelFreatures
     */
    private void setComponentFeature(DynamicObjectCollection configureFeatures,
            DynamicObjectCollection modelFreatures) {
        // Nothing is restored when there are no saved feature rows.
        if (configureFeatures == null || configureFeatures.isEmpty() || modelFreatures == null) {
            return;
        }
        configureFeatures.getDynamicObjectType().getProperties();
        modelFreatures.getDynamicObjectType().getProperties();
        // Saved rows are grouped by featurenumberid so that all values of one feature, which sit
        // on several rows, are merged together.
        Map<String, List<DynamicObject>> configFeatureMap = new HashMap<>(8);
        for (DynamicObject configureEntryDO : configureFeatures) {
            String featureNumID = configureEntryDO.getString("featurenumberid");
            List<DynamicObject> featueValList = configFeatureMap.getOrDefault(featureNumID,
                    new ArrayList<DynamicObject>(4));
            featueValList.add(configureEntryDO);
            configFeatureMap.put(featureNumID, featueValList);
        }
        Map<String, List<DynamicObject>> modelFeatureMap = new HashMap<>(8);
        // HashMap iteration order has nothing to do with the grid. seqList keeps the order in
        // which each feature first appears on the page, and the rows are rebuilt in that order.
        List<String> seqList = new ArrayList<>(8);
        for (DynamicObject modelFeature : modelFreatures) {
            String featureNumID = modelFeature.getString("featurenumberid");
            List<DynamicObject> featueValList = modelFeatureMap.getOrDefault(featureNumID,
                    new ArrayList<DynamicObject>(4));
            featueValList.add(modelFeature);
            modelFeatureMap.put(featureNumID, featueValList);
            if (!seqList.contains(featureNumID)) {
                // 保持特征原顺序
                seqList.add(featureNumID);
            }
        }
        // Only features present on the page are merged; a feature found only in the saved
        // configuration has no group here and is dropped. Example: page rows F1 (empty) and F2
        // (x), saved F1 values a and b. handleEqualsEntry fills the empty F1 row with a and
        // appends b, so the rebuilt entry is F1=a, F1=b, F2=x.
        for (Map.Entry<String, List<DynamicObject>> entry : modelFeatureMap.entrySet()) {
            String featureNumID = entry.getKey();
            List<DynamicObject> valueList = entry.getValue();
            List<DynamicObject> confFeatureList = configFeatureMap.get(featureNumID);
            List<DynamicObject> resultList = handleEqualsEntry(valueList, confFeatureList);
            if (resultList != null) {
                modelFeatureMap.put(featureNumID, resultList);
            }
        }
        // The entry is emptied and rebuilt from the merged groups, copying the same six fields
        // into each new row.
        getModel().deleteEntryData("entryentity");
        for (int i = 0; i < seqList.size(); i++) {
            String featureNumID = seqList.get(i);
            List<DynamicObject> features = modelFeatureMap.get(featureNumID);
            for (int j = 0; j < features.size(); j++) {
                DynamicObject feature = features.get(j);
                int newEntryRow = getModel().createNewEntryRow("entryentity");
                getModel().setValue("featureid", feature.get("featureid"), newEntryRow);
                getModel().setValue("featurenumberid", feature.get("featurenumberid"), newEntryRow);
                getModel().setValue("featurevalueid", feature.get("featurevalueid"), newEntryRow);
                getModel().setValue("featurevalue", feature.get("featurevalue"), newEntryRow);
                getModel().setValue("featurevaluename", feature.get("featurevaluename"), newEntryRow);
                getModel().setValue("configprocess", feature.get("configprocess"), newEntryRow);
            }
        }

    }

    /**
     * 拷贝特征值得数据
     * 
     * @param confFeatureProps
     * @param feature
     * @param modelProps
     * @param modelFeature
     */
    private void setFeatureData(DataEntityPropertyCollection confFeatureProps,
            DynamicObject feature, DataEntityPropertyCollection modelProps, DynamicObject modelFeature) {
        if (confFeatureProps == null || feature == null || modelProps == null
                || modelFeature == null) {
            return;
        }
        for (int i = 0; i < confFeatureProps.size(); i++) {
            IDataEntityProperty property = confFeatureProps.get(i);
            if (!"id".equals(property.getName())) {
                if (modelProps.contains(property)) {
                    modelFeature.set(property, feature.get(property));
                }
            }
        }
    }

    /**
     * 将配置清单上的特征值合并到当前特征值分录
     * 
     * @param valueList 当前特征值分录
     * @param confFeatureList 配置清单上的特征值分录
     * @return 合并后的特征值分录
     */
    private List<DynamicObject> handleEqualsEntry(List<DynamicObject> valueList,
            List<DynamicObject> confFeatureList) {
        // Returns valueList unchanged when the feature has no saved values. Returns null when
        // valueList is null, which the caller treats as keep the group as it is.
        if (valueList == null || confFeatureList == null || confFeatureList.isEmpty()) {
            return valueList;
        }
        // Saved values that match no page row collect here and are appended after the loop, so the
        // page rows stay first.
        List<DynamicObject> mulFeaturVals = new ArrayList<>(4);
        for (int i = 0; i < confFeatureList.size(); i++) {
            DynamicObject confFeature = confFeatureList.get(i);
            DynamicObject confFeaturedef = confFeature.getDynamicObject("featureid");
            String confFeaturedefIdPK = confFeature.getString("featurenumberid");
            String featureValID = confFeature.getString("featurevalueid");
            String featureVal = confFeature.getString("featurevalue");
            String featureValName = confFeature.getString("featurevaluename");
            String configProcess = confFeature.getString("configprocess");
            boolean isExsit = false;
            // Each saved value is compared with every page row of the feature. A page row with no
            // value and an id that is empty or "0" takes over the saved value and counts as a
            // match. A filled row matches when both featurevalueid and featurevalue are equal.
            // Because a filled row is changed in place, the next saved value sees it as filled and
            // is appended instead.
            for (int j = 0; j < valueList.size(); j++) {
                DynamicObject value = valueList.get(j);
                DynamicObject valueFeaturedef = value.getDynamicObject("featureid");
                String valueFeaturedefIdPK = value.getString("featurenumberid");
                String modelFeatureValID = value.getString("featurevalueid");
                String modelFeatureVal = value.getString("featurevalue");
                String modelFeatureValName = value.getString("featurevaluename");
                String modelConfigProcess = value.getString("configprocess");
                if ((StringUtils.isEmpty(modelFeatureVal)) && ((StringUtils.isEmpty(modelFeatureValID))
                        || ("0".equals(modelFeatureValID)))) {
                    value.set("featurevalue", confFeature.get("featurevalue"));
                    value.set("featurevalueid", confFeature.get("featurevalueid"));
                    value.set("featurevaluename", confFeature.get("featurevaluename"));
                    value.set("configprocess", confFeature.get("configprocess"));
                    isExsit = true;
                } else {
                    if (StringUtils.equals(modelFeatureValID, featureValID)
                            && (StringUtils.equals(featureVal, modelFeatureVal))) {
                        isExsit = true;
                    }
                }
            }
            if (!isExsit) {
                mulFeaturVals.add(confFeature);
            }

        }

        if (!mulFeaturVals.isEmpty()) {
            valueList.addAll(mulFeaturVals);
        }
        return valueList;
    }

    /**
     * 通过配置号选配组件分录
     * 
     * @param configureEntry
     * @param modelTreeEntry
     */
    private void setComponentEntry(DynamicObjectCollection configureEntry,
            DynamicObjectCollection modelTreeEntry) {
        // Nothing happens when either side is missing or empty.
        if (configureEntry == null || configureEntry.isEmpty() || modelTreeEntry == null || modelTreeEntry.isEmpty()) {
            return;
        }
        // Saved and page rows are matched only by component material id, not by tree path. Every
        // page row with that material is checked and takes the saved auxiliary property, quantity,
        // numerator and denominator. Rows without a material have id 0 and never match.
        for (DynamicObject configureEntryDO : configureEntry) {
            DynamicObject configureEntryMat = configureEntryDO.getDynamicObject("entrymaterial");
            Long configureEntryMatPk = configureEntryMat != null ? configureEntryMat.getLong("id") : 0L;
            configureEntryMatPk = configureEntryMat != null ? configureEntryMat.getLong("id") : 0L;
            for (DynamicObject modelEntryDO : modelTreeEntry) {
                DynamicObject modelEntryMat = modelEntryDO.getDynamicObject("entrymaterial");
                Long modelEntryMatPk = modelEntryMat != null ? modelEntryMat.getLong("id") : 0L;
                if (configureEntryMatPk > 0 && modelEntryMatPk > 0 && configureEntryMatPk.compareTo(modelEntryMatPk) == 0) {
                    Object configurEntryAux = configureEntryDO.get("entryauxproperty");
                    Object configurEntryQty = configureEntryDO.get("entryqty");
                    Object configurEntryQtyNumerator = configureEntryDO.get("entryqtynumerator");
                    Object configurEntryQtyDe = configureEntryDO.get("entryqtydenominator");
                    modelEntryDO.set("checkbox", true);
                    modelEntryDO.set("entryauxproperty", configurEntryAux);
                    modelEntryDO.set("entryqty", configurEntryQty);
                    modelEntryDO.set("entryqtynumerator", configurEntryQtyNumerator);
                    modelEntryDO.set("entryqtydenominator", configurEntryQtyDe);
                }
            }
        }
    }

    /**
     * 获取配置方案上的BOM展示类型
     * 
     * @param productConfigPlanDO
     * @return
     */
    private String getBomOpenTypeToPlan(DynamicObject productConfigPlanDO) {
        if (productConfigPlanDO == null)
            return "";
        String bomopentype = "";
        Long planPk = productConfigPlanDO.getLong("id");
        DynamicObject planDO = BusinessDataServiceHelper.loadSingle(planPk,
                "pdm_proconfigscheme",
                "id,bomopentype");
        if (planDO != null) {
            bomopentype = planDO.getString("bomopentype");
        }
        return bomopentype;
    }

    /**
     * 
     * @param flag true 是否可以编辑
     */
    private void setEntityEnable(boolean flag) {
        // loadProductConfigure passes false for saved configurations whose status is not A.
        this.getView().setEnable(flag, "treeentryentity");
        this.getView().setEnable(flag, "entryentity");
        this.getView().setEnable(flag, "prodorgid");// 标识是否可以编辑交付组织
        this.getView().setEnable(flag, "simula");
    }

    /**
     * 
     * @param entryEntity 需要写入的值对象
     * @param newEntryEntity 写入值对象
     */
    private void writeDynamicConllectionData(DynamicObjectCollection entryEntity,
            DynamicObjectCollection newEntryEntity) {
        if (entryEntity == null || newEntryEntity == null || newEntryEntity.isEmpty()) {
            return;
        }
        entryEntity.clear();
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection newProperties = newEntryEntity.getDynamicObjectType().getProperties();
        // 遍历主实体
        for (int i = 0; i < newEntryEntity.size(); i++) {
            DynamicObject entryDO = entryEntity.addNew();
            DynamicObject newEntryDO = newEntryEntity.get(i);
            // 遍历属性
            for (int j = 0; j < newProperties.size(); j++) {
                IDataEntityProperty property = newProperties.get(j);
                if (properties.containsKey(property.getName())) {
                    entryDO.set(property.getName(), newEntryDO.get(property.getName()));
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // tbmain items reach itemClick, and the feature grid's row clicks reach entryRowClick.
        // Clicks on itemselector and on featurevalue reach beforeClick, which only reacts to
        // featurevalue. The featurevalue listener is attached only when that control is found.
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);// 注册特征维护分录点击事件
        TextEdit itemselector = this.getControl("itemselector");
        itemselector.addClickListener(this);
        TextEdit featurevalue = (TextEdit) this.getView().getControl("featurevalue");
        if (featurevalue != null) {
            featurevalue.addClickListener(this);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the featurevalue field opens the selector; itemselector clicks pass without action
        // here.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if (StringUtils.equals(fieldKey, "featurevalue")) {
            this.setShowFeatureSelect();
        }
    }

    private void setShowFeatureSelect() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The first selected row of the feature grid decides which feature's selector opens. With
        // no selection nothing opens.
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = getModel();
        IFormView view = this.getView();
        // 判断特征子分录是否选择了某一特征
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int row = selectRows[0];
        // Rows added for a feature's second and later values carry only featurenumberid and no
        // featureid. For such a row the definition is loaded from pdm_featuredefinition by that
        // id.
        Object featureid = this.getModel().getValue("featureid", row);
        DynamicObject featureDO = null;
        String featureType = "";
        int len = -1;
        long featurePKValue = 0;
        boolean isAllowMulValue = false;
        boolean isAllowNegative = false;
        ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
        // 已选择的特征以及特征值
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");
        Map<String, List<Object>> featureValMap = business.getSelectFeatureAndVal(entryCol);
        if (featureid == null) {
            Object featureNumberIDObj = this.getModel().getValue("featurenumberid", row);
            if (featureNumberIDObj != null) {
                featurePKValue = Long.parseLong(featureNumberIDObj.toString());
                featureDO = BusinessDataServiceHelper.loadSingle(featurePKValue,
                        "pdm_featuredefinition");
            }
        } else {
            featureDO = (DynamicObject) featureid;
        }
        // featuretype A takes length and B takes precision as len, and any other type leaves -1.
        // These values and the negative-value flag go to the selector as parameters.
        if (featureDO instanceof DynamicObject) {
            featureType = featureDO.getString("featuretype");
            featurePKValue = featureDO.getLong("id");
            isAllowMulValue = featureDO.getBoolean("isallowmulvalue");
            isAllowNegative = featureDO.getBoolean("isallownegative");
            if (StringUtils.equals(featureType, "A")) {
                len = featureDO.getInt("length");
            } else if (StringUtils.equals(featureType, "B")) {
                len = featureDO.getInt("precision");
            }
        }
        // 已选择特征集合
        DynamicObjectCollection featureListDOC = model.getEntryEntity("entryentity");
        // All rows of this feature, not only the clicked one, supply the values the selector shows
        // as already selected.
        List<Map<String, Object>> selectParamData = getFeatureDOList(featureListDOC, featurePKValue);
        List<Map<String, Object>> valueData = new ArrayList<>(4);
        // 标识是否可以编辑
        boolean isEdit = false;
        DynamicObjectCollection treeEntryEntity = null;
        if (featureDO != null) {
            treeEntryEntity = featureDO.getDynamicObjectCollection("treeentryentity");
        }
        // Predefined values are filtered by isMeetPreCondition against the features and values
        // chosen so far, so a value whose configuration rule is not met is not offered.
        // featurevalueid is parsed only when it is all digits; otherwise entryauxvalueid is 0.
        if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
            for (DynamicObject entryDO : treeEntryEntity) {
                if (entryDO == null) {
                    continue;
                }
                Map<String, Object> entryMap = new HashMap<>(4);
                String entryValue = entryDO.getString("entryvalue");
                String entryvalueName = entryDO.getString("entryvaluename");
                DynamicObject entryConfigRule = entryDO.getDynamicObject("entryconfigrule");
                long entryPK = entryDO.getLong("id");
                long featureValueId = 0;
                String featurevalueid = entryDO.getString("featurevalueid");
                if (StringUtils.isNotEmpty(featurevalueid) && Pattern.matches("^[0-9]*$", featurevalueid)) {
                    featureValueId = Long.parseLong(featurevalueid);
                }
                if (!business.isMeetPreCondition(featureValMap, entryConfigRule)) {
                    continue;
                }
                entryMap.put("entryvalue", entryValue);
                entryMap.put("entryvaluename", entryvalueName);
                entryMap.put("entryid", entryPK);
                entryMap.put("entryauxvalueid", featureValueId);
                valueData.add(entryMap);
            }
        } else {//自制类手动维护
            // A feature without predefined values is edited by hand. The selector opens editable
            // and is seeded with the list cached for this feature the last time its selector
            // closed.
            isEdit = true;
            //自制类特征支持手动维护
            //未设置特征值情况下读取缓存的特征值
            List<Map<String, Object>> cacheManualDataList = queryFeatureValueCacheManualData(view, model, row);
            valueData = cacheManualDataList;
        }
        // These type settings are merged by showWorkScopeForm into the same map as the list data.
        Map<String, Object> param = new HashMap<>(4);
        param.put("isallownegative", isAllowNegative);
        param.put("len", len);
        param.put("featuretype", featureType);
        // 打开特征值选择界面
        showWorkScopeForm(param, valueData, selectParamData, isAllowMulValue, isEdit);
    }

    private void showWorkScopeForm(final Map<String, Object> paramData,
            List<Map<String, Object>> valueData,
            List<Map<String, Object>> selectParamData,
            boolean isAllowMulValue,
            boolean isEdit) {
        // The map becomes the selector's show parameter through createFormShowParameter, with
        // formId naming the form. The callback id featurevalueselect is what closedCallBack looks
        // for, so the two strings must stay equal.
        Map<String, Object> params = new HashMap<>();
        params.put("list", valueData);
        params.put("selectData", selectParamData);
        params.put("isedit", isEdit);
        params.put("isallowmulvalue", isAllowMulValue);
        params.put("formId", "pdm_featurevalselector");
        if (paramData != null) {
            params.putAll(paramData);
        }
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "featurevalueselect"));
        this.getView().showForm(showParameter);
    }

    /**
     * 读取自制类特征缓存的手动选择数据
     * 
     * @param view
     * @param model
     * @param row
     * @return
     */
    private List<Map<String, Object>> queryFeatureValueCacheManualData(IFormView view, IDataModel model, int row) {
        // Returns an empty list when the view or model is missing or nothing was cached. Otherwise
        // it parses back the JSON that recordCacheManualData stored under the feature's pk.
        List<Map<String, Object>> cacheManualDataList = new ArrayList<>(2);
        if (view == null || model == null) {
            return cacheManualDataList;
        }
        Object featureObj = model.getValue("featureid", row);
        String featurePkStr = "";
        if (featureObj instanceof DynamicObject) {
            DynamicObject featureDO = (DynamicObject) featureObj;
            if (featureDO.getPkValue() != null) {
                featurePkStr = String.valueOf(featureDO.getPkValue());
            }
        }
        String cacheManualDataJSON = view.getPageCache().get(featurePkStr);
        if (StringUtils.isNotEmpty(cacheManualDataJSON)) {
            cacheManualDataList = JSONObject.parseObject(cacheManualDataJSON, List.class);
        }
        return cacheManualDataList;
    }

    /**
     * 组装已经选择的特征以及特征值
     * 
     * @param featureListDOC
     * @param featurePKValue
     * @return
     */
    private List<Map<String, Object>> getFeatureDOList(DynamicObjectCollection featureListDOC,
            long featurePKValue) {
        // Returns null only for a null collection. Otherwise it returns the value, value name and
        // value id of every row whose featurenumberid equals the given id, skipping rows where all
        // three are empty; the result becomes the selector's selectData.
        if (featureListDOC == null) {
            return null;
        }
        List<Map<String, Object>> paramList = new ArrayList<>(4);
        for (DynamicObject featureListDO : featureListDOC) {
            if (featureListDO == null) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(4);
            String featurenumberid = featureListDO.getString("featurenumberid");
            if (StringUtils.equals(featurenumberid, String.valueOf(featurePKValue))) {
                String featureValueID = featureListDO.getString("featurevalueid");
                String featureValue = featureListDO.getString("featurevalue");
                String featureValueName = featureListDO.getString("featurevaluename");
                if (!StringUtils.isNotEmpty(featureValue) && !StringUtils.isNotEmpty(featureValueName) &&
                        !StringUtils.isNotEmpty(featureValueID)) {
                    continue;
                }
                param.put("entryid", featureValueID);
                param.put("entryvalue", featureValue);
                param.put("entryvaluename", featureValueName);
                paramList.add(param);
            }
        }
        return paramList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Return data is null when the selector closes without returning anything, and then
        // nothing changes.
        String actionId = evt.getActionId();
        Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
        if (map == null) {
            return;
        }
        IDataModel model = getModel();
        IFormView view = this.getView();
        // index is read before callBackItemSelector inserts and deletes rows. showRelationFeature
        // and showConditionFeature use it as the row of the feature just edited and put their new
        // rows after its value rows.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (StringUtils.equals("featurevalueselect", actionId)) {
            // The order matters: values are written first, then related features are inserted
            // behind them, and only then do rule formulas run against the new selection.
            this.callBackItemSelector(view, model, map);
            this.showRelationFeature(map, index);
            this.showConditionFeature(map, index);
        }
    }

    /**
     * 特征按照规则展现/隐藏
     * 
     * @param callBackDataMap
     * @param index 分录行号
     */
    private void showConditionFeature(Map<String, Object> callBackDataMap, int index) {
        // Does nothing unless the returned datas is a non-empty list.
        if (callBackDataMap == null) {
            return;
        }
        Object datas = callBackDataMap.get("datas");
        if (datas == null) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        if (datas instanceof List) {
            dataList = (List<Map<String, Object>>) datas;
        }
        if (dataList.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");
        // hideFeature runs first, so rows of features whose formulas became false are gone before
        // showFeature decides which features are already present.
        this.hideFeature(entryCol, dataList, index);
        this.showFeature(entryCol, dataList, index);
    }

    /**
     * Adds, after the edited feature's value rows, each scheme feature whose rule formulas give
     * Boolean true through runFormula and which is not yet in the entry.
     */
    private void showFeature(DynamicObjectCollection entryCol, List<Map<String, Object>> dataList, int index) {
        IDataModel model = getModel();
        ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
        // The chosen features and values that the formulas are evaluated against.
        Map<String, List<Object>> featureValMap = business.getSelectFeatureAndVal(entryCol);
        // 已经选择的特征ID集合
        Set<String> existFeatureIdSet = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            String featureId = entryObj.getString("featurenumberid");
            existFeatureIdSet.add(featureId);
        }
        // 1.通过配置方案获取获取所有的特征ID
        DynamicObject configPlan = (DynamicObject) model.getValue("productconfigplan");
        DynamicObjectCollection featureTypeCol = configPlan.getDynamicObjectCollection("featureinfo");
        // 特征Id单据法主键值
        Set<Long> featureIdSet = new HashSet<>(featureTypeCol.size());
        // Collects the definition ids of every feature listed on the scheme, across all feature
        // type groups.
        for (int i = 0; i < featureTypeCol.size(); i++) {
            DynamicObject featureTypeEntry = featureTypeCol.get(i);
            DynamicObjectCollection featureEntryCol = featureTypeEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject featureEntry : featureEntryCol) {
                DynamicObject featureObj = featureEntry.getDynamicObject("featureid");
                if (featureObj == null) {
                    continue;
                }
                long featureId = featureObj.getLong("id");
                featureIdSet.add(featureId);
            }
        }
        // getFeatureFormula returns formulas only for features that have rules, so a feature
        // without rules is never added here.
        ProdConfigFeatureSearchBusiness featureBusiness = new ProdConfigFeatureSearchBusiness();
        // 2.通过所有的特征ID反查公式
        Map<Long, Set<String>> featureFormulaMap = featureBusiness.getFeatureFormula(featureIdSet);
        Set<Map.Entry<Long, Set<String>>> entrySet = featureFormulaMap.entrySet();
        // 3.通过特征ID以及选配的特征（值）进行公式运算，筛选符合条件的特征
        Set<String> needAddFeatureSet = new HashSet<>(featureFormulaMap.size());
        for (Map.Entry<Long, Set<String>> entry : entrySet) {
            long featureId = entry.getKey();
            Set<String> formulaSet = entry.getValue();
            Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("1", formulaSet, featureValMap);
            // Only a result that is a Boolean true selects the feature; any other result leaves it
            // out.
            if ((runFormulaRet instanceof Boolean) && ((boolean) runFormulaRet)) {
                needAddFeatureSet.add(String.valueOf(featureId));
            }
        }
        // 根据结果显示特征
        // 4.获取特征集合（带出）
        List<DynamicObject> featureList = new ArrayList<>(featureTypeCol.size());
        // Walking the scheme again keeps the scheme's order for the features to insert. The scheme
        // row also supplies the default value fields.
        for (int i = 0; i < featureTypeCol.size(); i++) {
            DynamicObject featureTypeEntry = featureTypeCol.get(i);
            DynamicObjectCollection featureEntryCol = featureTypeEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject featureEntry : featureEntryCol) {
                String featureId = featureEntry.getString("featurenumberid");
                if (needAddFeatureSet.contains(featureId)) {
                    featureList.add(featureEntry);
                }
            }
        }
        // Insertion starts after the edited row and its returned values. Example: edited row 2
        // with three returned values gives startIndex 5; the first new feature uses rowIndex 4 and
        // is written to row 5, the next to row 6. Without an index or data the rows go to the end.
        int startIndex = entryCol.size();
        if (index >= 0 && dataList != null) {
            startIndex = index + dataList.size();
        }
        // 5.将通过公式运算的特征插入到特征分录
        int inserted = 0;
        // inserted counts only rows actually added, so features skipped because they already exist
        // leave no gap in the positions.
        for (int i = 0; i < featureList.size(); i++) {
            DynamicObject obj = featureList.get(i);
            int rowIndex = startIndex + inserted - 1;
            // 便于新插入的特征添加到指定位置
            int seq = rowIndex + 1;
            String featureId = obj.getString("featurenumberid");
            // 已在已选择的特征集合中的特征不再插入
            if (!existFeatureIdSet.contains(featureId)) {
                model.appendEntryRow("entryentity", rowIndex, 1);
                model.setValue("featurenumberid", obj.get("featurenumberid"), seq);// 放featurenumberid(字段的内码)
                model.setValue("featureid", obj.get("featureid"), seq);
                model.setValue("featurevalue", obj.get("featurevalue"), seq);
                model.setValue("featurevaluename", obj.get("featurevaluename"), seq);
                // Rows added by a rule keep featurevalue editable, unlike related-feature rows
                // from addFeatureList, which are locked.
                model.setValue("configprocess", CONFIGPROCESS_FROM_FEATURE_ENTRYRULE, seq);
                model.setValue("featurevalueid", obj.get("featurevalueid"), seq);
                this.getView().setEnable(true, seq, "featurevalue");
                inserted++;
            }
        }
    }

    /**
     * 删除不满足特征规则公式的特征分录
     * 
     * @param entryCol
     * @param index
     */
    private void hideFeature(DynamicObjectCollection entryCol, List<Map<String, Object>> dataList, int index) {
        // Removes every row of each feature whose rule formulas give Boolean false for the current
        // selection. A result that is not a Boolean keeps the rows.
        IDataModel model = getModel();
        if (entryCol == null || entryCol.isEmpty()) {
            return;
        }
        // Formulas come from the rules on each present row's own feature definition, while
        // showFeature looks up formulas for all scheme features.
        ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
        // 已经选择的特征以及特征值
        Map<String, List<Object>> featureValMap = business.getSelectFeatureAndVal(entryCol);
        // 特征ID以及对应的表达式
        Map<Long, Set<String>> featureFormulaMap = this.getFeatureFormula(entryCol);
        Set<String> deleteFeatureSet = new HashSet<>(featureFormulaMap.size());
        Set<Map.Entry<Long, Set<String>>> entrySet = featureFormulaMap.entrySet();
        // 通过特征ID以及选配的特征（值）进行公式运算，移除不符合条件的特征
        for (Map.Entry<Long, Set<String>> entry : entrySet) {
            long featureId = entry.getKey();
            Set<String> formulaSet = entry.getValue();
            Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("1", formulaSet, featureValMap);
            if ((runFormulaRet instanceof Boolean) && !((boolean) runFormulaRet)) {
                deleteFeatureSet.add(String.valueOf(featureId));
            }
        }
        // All rows of a feature are removed, including its extra value rows, because they share
        // featurenumberid.
        Set<Integer> deleteSet = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            String featureId = entryObj.getString("featurenumberid");
            if (deleteFeatureSet != null && deleteFeatureSet.contains(featureId)) {
                deleteSet.add(i);
            }
        }
        // Indices are collected first and deleted in one call, so deleting one row cannot shift
        // the others while looping.
        int[] existArray = deleteSet.stream().mapToInt(Integer::intValue).toArray();
        if (existArray.length > 0) {
            getModel().deleteEntryRows("entryentity", existArray);
        }
    }

    /**
     * 获取特征公式
     * 
     * @param entrtCol
     * @return
     */
    private Map<Long, Set<String>> getFeatureFormula(DynamicObjectCollection entrtCol) {
        // Builds a map from feature id to formula texts. Rule ids are kept per feature and also in
        // one shared set, so getProConfigRule loads each rule record once even when several
        // features use it.
        Map<Long, Set<Long>> featureRuleMap = new HashMap<>(entrtCol.size());
        // 规则去重
        Set<Long> ruleIdSet = new HashSet<>(entrtCol.size());
        for (int i = 0; i < entrtCol.size(); i++) {
            DynamicObject entryObj = entrtCol.get(i);
            DynamicObject featureObj = entryObj.getDynamicObject("featureid");
            if (featureObj != null) {
                long featureId = featureObj.getLong("id");
                // configentity rows without a featurerule are skipped. A feature that ends up with
                // no formula is left out of the result.
                DynamicObjectCollection ruleCol = featureObj.getDynamicObjectCollection("configentity");
                Set<Long> featureRuleSet = new HashSet<>(entrtCol.size());
                for (DynamicObject ruleEntryObj : ruleCol) {
                    DynamicObject ruleObj = ruleEntryObj.getDynamicObject("featurerule");
                    if (ruleObj == null) {
                        continue;
                    }
                    long ruleId = ruleObj.getLong("id");
                    ruleIdSet.add(ruleId);
                    featureRuleSet.add(ruleId);
                }
                featureRuleMap.put(featureId, featureRuleSet);
            }
        }
        ProdConfigFeatureSearchBusiness business = new ProdConfigFeatureSearchBusiness();
        Map<Object, DynamicObject> ruleMap = business.getProConfigRule(ruleIdSet);

        Set<Map.Entry<Long, Set<Long>>> entrySet = featureRuleMap.entrySet();
        Map<Long, Set<String>> featureFormulaMap = new HashMap<>(entrtCol.size());
        for (Map.Entry<Long, Set<Long>> entry : entrySet) {
            long featureId = entry.getKey();
            Set<Long> ruleSet = entry.getValue();
            Set<String> formulaSet = new HashSet<>(entrySet.size());
            for (long ruleId : ruleSet) {
                DynamicObject ruleObj = ruleMap.get(ruleId);
                if (ruleObj == null) {
                    continue;
                }
                String formula = ruleObj.getString("formula");
                formulaSet.add(formula);
            }
            if (formulaSet.isEmpty()) {
                continue;
            }
            featureFormulaMap.put(featureId, formulaSet);
        }
        return featureFormulaMap;
    }

    /**
     * 根据选择的特征值带出关联特征
     */
    private void showRelationFeature(Map<String, Object> callBackDataMap, int index) {
        // 当前被选中的特征ID
        Object curEntryObj = getModel().getValue("featureid", index);
        // Uses the row at the callback's index. When that row has no feature, as on an extra value
        // row, nothing is done.
        if (curEntryObj == null) {
            return;
        }
        DynamicObject curFeatureObj = (DynamicObject) curEntryObj;
        String curFeatureId = curFeatureObj.getString("id");
        // Rows this feature brought in earlier are removed before new ones are added, so picking
        // values again replaces the related features instead of adding copies. This also happens
        // when the returned list is empty.
        this.deleteExistEntryRow(curFeatureId);

        if (callBackDataMap == null) {
            return;
        }
        Object datas = callBackDataMap.get("datas");
        if (datas == null) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        if (datas instanceof List) {
            dataList = (List<Map<String, Object>>) datas;
        }
        if (dataList.isEmpty()) {
            return;
        }
        // 关联特征集合
        JSONArray featureArray = this.getFeatureList(dataList, index);
        if (featureArray == null || featureArray.isEmpty()) {
            return;
        }
        // Related rows start after the edited row and its returned value rows. Example: index 2
        // with two values gives startIndex 4.
        int size = dataList.size();
        int startIndex = index + size;
        this.addFeatureList(featureArray, curFeatureId, startIndex);
    }

    /**
     * 插入关联特征分录
     * 
     * @param featureArray 关联特征
     * @param curFeatureId 带出关联特征的特征
     * @param startIndex 插入位置
     */
    private void addFeatureList(JSONArray featureArray, String curFeatureId, int startIndex) {
        // Each element of the array becomes one row, written at startIndex, startIndex + 1 and so
        // on.
        IDataModel model = getModel();
        if (featureArray == null || featureArray.isEmpty()) {
            return;
        }
        // 已经插入的特征ID集合
        Set<Long> featureIdSet = new HashSet<>(featureArray.size());
        // 拼接特征分录
        for (int i = 0; i < featureArray.size(); i++) {
            JSONObject obj = featureArray.getJSONObject(i);
            int rowIndex = startIndex + i - 1;
            // 便于新插入的特征添加到指定位置
            int seq = rowIndex + 1;
            long featureId = obj.getLong("featureid");
            model.appendEntryRow("entryentity", rowIndex, 1);
            model.setValue("featurenumberid", obj.get("featurenumberid"), seq);// 放featurenumberid(字段的内码)
            // 做一个判断，如果有多个特征值的话featureid只带第一个ID
            if (!featureIdSet.contains(featureId)) {
                // Only the first row of each featureid gets the feature reference. Later rows of
                // the same feature keep only featurenumberid, the same layout
                // callBackWriteFeatureValue uses for extra values. Example: F9=a, F9=b, F7=c gives
                // three rows, and only the F9=b row has no featureid.
                model.setValue("featureid", obj.get("featureid"), seq);
            }
            model.setValue("featurevalue", obj.get("featurevalue"), seq);
            model.setValue("featurevaluename", obj.get("featurevaluename"), seq);
            model.setValue("configprocess", CONFIGPROCESS_FROM_FEATURE_ENTRYRULE, seq);
            model.setValue("featurevalueid", obj.get("featurevalueid"), seq);
            // fromfeatureid records which feature brought the row in, which is how
            // deleteExistEntryRow finds these rows again.
            model.setValue("fromfeatureid", curFeatureId, seq);
            featureIdSet.add(featureId);
            // 特征值不能再编辑
            this.getView().setEnable(false, seq, "featurevalue");
        }
    }

    /**
     * 删除由当前特征带出的分录行
     * 
     * @param curFeatureId
     */
    private void deleteExistEntryRow(String curFeatureId) {
        // Deletes every row whose fromfeatureid equals curFeatureId. A null or empty id deletes
        // nothing.
        DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
        Set<Integer> existSet = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            String fromFeatureId = entryObj.getString("fromfeatureid");
            if (curFeatureId != null && !"".equals(curFeatureId) && curFeatureId.equals(fromFeatureId)) {
                existSet.add(i);
            }
        }
        int[] existArray = existSet.stream().mapToInt(Integer::intValue).toArray();
        if (existArray.length > 0) {
            getModel().deleteEntryRows("entryentity", existArray);
        }
    }

    /**
     * 通过已选择特征以及值以及特征关联建模获取关联特征
     * 
     * @param dataList
     * @param index
     * @return
     */
    private JSONArray getFeatureList(List<Map<String, Object>> dataList, int index) {
        // Returns an empty array when the row has no feature or no values came back. Otherwise,
        // for each returned value, it asks the business class for related features with a JSON
        // text holding the feature number and that value. The results are joined in value order
        // and duplicates are kept.
        JSONArray retArray = new JSONArray(64);
        DynamicObject featureObj = (DynamicObject) getModel().getValue("featureid", index);
        if (dataList == null || dataList.isEmpty() || featureObj == null) {
            return retArray;
        }
        ProdConfigFeatureSearchBusiness business = new ProdConfigFeatureSearchBusiness();
        String featureNum = featureObj.getString("number");
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            Object entryValue = dataMap.get("entryvalue");
            JSONObject param = new JSONObject();
            param.put("featureNum", featureNum);
            param.put("featureVal", entryValue);
            JSONArray featureArray = business.getRelationFeature(param.toJSONString());
            if (featureArray == null || featureArray.isEmpty()) {
                continue;
            }
            retArray.addAll(featureArray);
        }
        return retArray;
    }

    /**
     * 特征选配返回值
     * 
     * @param view
     * @param model
     * @param callBackDataMap
     */
    private void callBackItemSelector(IFormView view, IDataModel model,
            Map<String, Object> callBackDataMap) {
        // Acts only on the first selected row of the feature grid. With no selection the returned
        // data is ignored, including the manual list.
        if (view == null || model == null || callBackDataMap == null) {
            return;
        }
        Object datas = callBackDataMap.get("datas");
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        EntryGrid subentryGrid = this.getControl("entryentity");
        int[] subEntrySelects = subentryGrid.getSelectRows();
        if (subEntrySelects != null && subEntrySelects.length > 0) {
            int row = subEntrySelects[0];
            // The manually entered list is cached before writing, so the next opening of this
            // feature's selector can show it again.
            Object cacheManualData = callBackDataMap.get("cachemanualdata");
            this.recordCacheManualData(view, model, cacheManualData, row);
            if (datas instanceof List) {
                dataList = (List<Map<String, Object>>) datas;
            }
            Object featureIDObj = model.getValue("featureid", row);
            Long featureID = 0L;
            if (featureIDObj instanceof DynamicObject) {
                DynamicObject featureIDDO = (DynamicObject) featureIDObj;
                featureID = featureIDDO.getLong("id");
            }
            // Clearing and writing happen between beginInit and endInit. After that the value
            // locks are applied again and the grid is refreshed once.
            model.beginInit();
            //先清空行
            this.clearSubEntryData(featureID, model);
            // An empty return clears the feature's values and adds nothing.
            if (dataList != null && !dataList.isEmpty()) {
                this.callBackWriteFeatureValue(view, model, dataList, featureID, row);
            }
            model.endInit();
            this.setDefaultFeatureValueEnable();
            view.updateView("entryentity");
        }
    }

    /**
     * Locks featurevalue on two kinds of rows: rows whose feature id is in the
     * featurevaluenotenable cache, which setFeatureValueNotEnableCache fills for values fixed by
     * the scheme, and rows with no featureid, which hold extra values. It only ever disables; rows
     * not listed keep their current state.
     */
    private void setDefaultFeatureValueEnable() {
        String featureValueNotEnable = this.getView().getPageCache().get("featurevaluenotenable");
        // fastjson returns null for a missing cache entry, and the checks below allow for that.
        Set<String> featureValueSet = JSONObject.parseObject(featureValueNotEnable,
                new TypeReference<HashSet<String>>() {}, new Feature[0]);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDO = entryEntity.get(i);
            if (entryDO != null) {
                String featureNumberID = entryDO.getString("featurenumberid");
                if (featureValueSet != null && !featureValueSet.isEmpty() && featureValueSet.contains(featureNumberID)) {
                    this.getView().setEnable(false, i, "featurevalue");
                }
                if (entryDO.getDynamicObject("featureid") == null) {
                    this.getView().setEnable(false, i, "featurevalue");
                }
            }
        }
    }

    /**
     * 回填特征值对应的选配码分录
     * 
     * @param view
     * @param model
     * @param dataList
     * @param featureID 特征单据法主键
     * @param row
     */
    private void callBackWriteFeatureValue(IFormView view, IDataModel model,
            List<Map<String, Object>> dataList, Long featureID, int row) {
        // The first value goes into the selected row and each further value into a new row
        // inserted right below. Example: row 2 with values a, b, c gives a in row 2, b in row 3
        // and c in row 4. Rows 3 and 4 are locked and have no featureid, the layout that
        // clearSubEntryData and setShowFeatureSelect rely on.
        if (view == null || model == null || dataList == null) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            if (i == 0) {
                this.writeFeatureEntryInfo(model, dataMap, featureID, row);
            } else {
                model.insertEntryRow("entryentity", row + i);
                writeFeatureEntryInfo(model, dataMap, featureID, row + i);
                view.setEnable(false, row + i, "featurevalue");
            }
        }
    }

    /**
     * 
     * @param model 当前实体模型
     * @param dataMap 特征值 key:entryvalue,entryvaluename,entryid
     * @param featureID 当前特征
     */
    private void writeFeatureEntryInfo(IDataModel model, Map<String, Object> dataMap, Long featureID, int row) {
        // Keys follow the selector's list entries, and entryid becomes featurevalueid.
        // featurenumberid is written only when featureID is positive, so the inserted rows carry
        // the feature's id through this field alone.
        Object entryValue = dataMap.get("entryvalue");
        Object entryValueName = dataMap.get("entryvaluename");
        Object entryid = dataMap.get("entryid");
        model.setValue("featurevalue", entryValue, row);
        model.setValue("featurevaluename", entryValueName, row);
        model.setValue("featurevalueid", entryid, row);
        model.setValue("configprocess", CONFIGPROCESS_USER_SETUP, row);
        if (featureID > 0) {
            model.setValue("featurenumberid", featureID, row);
        }
    }

    /**
     * 自制类特征需缓存手动所选数据
     * 
     * @param view
     * @param model
     * @param cacheManualData
     * @param row
     */
    private void recordCacheManualData(IFormView view, IDataModel model,
            Object cacheManualData, int row) {
        // The list is stored as JSON under the feature's pk, the key that
        // queryFeatureValueCacheManualData reads. Data that is not a list is not stored.
        if (view == null || model == null || cacheManualData == null) {
            return;
        }
        List<Map<String, Object>> cacheManualDataList = new ArrayList<>(8);
        Object featureObj = model.getValue("featureid", row);
        String featurePkStr = "";
        if (featureObj instanceof DynamicObject) {
            DynamicObject featureDO = (DynamicObject) featureObj;
            if (featureDO.getPkValue() != null) {
                featurePkStr = String.valueOf(featureDO.getPkValue());
            }
        }
        if (cacheManualData instanceof List) {
            cacheManualDataList = (List<Map<String, Object>>) cacheManualData;
            String cacheManualDataJson = JSONObject.toJSONString(cacheManualDataList);
            view.getPageCache().put(featurePkStr, cacheManualDataJson);
        }
    }

    /**
     * 回填之前清空数据
     * 
     * @param featureID 特征单据法主键值
     * @param model
     */
    private void clearSubEntryData(Long featureID, IDataModel model) {
        // Clears one feature's previous selection. Rows with this featurenumberid and no
        // featureid, its extra values, are deleted, and the row holding featureid has its value
        // fields blanked. Positions come from seq - 1, so seq is taken as the one-based row
        // number. Example: rows at seq 3 (with featureid), 4 and 5 give row 2 blanked and rows 3
        // and 4 deleted.
        if (model == null)
            return;
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity == null) {
            return;
        }
        // 特征选配值所在的行
        Set<Integer> rowSet = new HashSet<>(4);
        // 特征选择
        int index = -1;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDO = entryEntity.get(i);
            if (entryDO != null) {
                String featureNumberID = entryDO.getString("featurenumberid");
                DynamicObject featureDO = entryDO.getDynamicObject("featureid");
                int seq = entryDO.getInt("seq");
                if (StringUtils.equals(String.valueOf(featureID), featureNumberID) && featureDO == null) {
                    rowSet.add(seq - 1);
                } else if (StringUtils.equals(String.valueOf(featureID), featureNumberID) && featureDO != null) {
                    index = seq - 1;
                }
            }
        }
        Integer[] rowInts = rowSet.toArray(new Integer[rowSet.size()]);
        int[] rows = Arrays.stream(rowInts).mapToInt(Integer::intValue).toArray();
        if (index > -1) {
            model.setValue("featurevalue", "", index);
            model.setValue("featurevaluename", "", index);
            model.setValue("featurevalueid", "", index);
        }
        if (rows != null && rows.length > 0) {
            model.deleteEntryRows("entryentity", rows);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Set before super.beforeBindData so the flag is already in place during the base binding.
        // setOptionVariableVal later forwards this flag as dataChanged.
        this.getModel().setDataChanged(true);// 设置为可存储对象
        super.beforeBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both save keys are found by a substring test on the comma-joined list, and the user then
        // needs the add permission on the header's createorg. createorg must be set, since its pk
        // is parsed without a check.
        FormOperate operate = (FormOperate)args.getSource();
        String string = "donothing_savelist,donothing_savefeaturelist";
        DynamicObject useorg = this.getModel().getDataEntity().getDynamicObject("createorg");
        long orgId = Long.parseLong(useorg.getPkValue().toString());
        if (StringUtils.contains(string, operate.getOperateKey()) && !getPermissionByUser(orgId)) {
            args.setCancel(true);
            String number = useorg.getString("number");
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString(
                            "组织编码为“%1$s”没有“产品配置清单”的“新增”操作的功能权限。", "ProductConfigsEdit_8",
                            "mmc-pdm-formplugin"), number));
            return;
        }
        // The feature payload is built and cached for every operation, before the key-specific
        // checks, so setSelectFeatureList can read it back later in this same call.
        String defAndValObjListStr = this.packageSaveParam();
        if (StringUtils.isNotEmpty(defAndValObjListStr)) {
            this.getPageCache().put("ProdConfigureFeatureDefAndValObj", defAndValObjListStr);
        }
        // 组件选配点击保存
        if (StringUtils.equals("donothing_savelist", operate.getOperateKey())) {
            // 校验分录是否需要校验
            if (!this.checkTreeEntryData(true) || !this.checkEntryNumeratorDenominator()) {
                args.setCancel(true);
                return;
            }
            // 校验死循环
            String node = this.getPageCache().get("deadnode");
            // deadnode holds the path of a component that repeats an ancestor's material. While it
            // is set, saving the component configuration is refused and the message shows that
            // path.
            if (!StringUtils.isBlank(node)) {
                this.getView().showTipNotification(String.format(MESSAGE, node));
                args.setCancel(true);
                return;
            }
            // ids and dataChanged go into the operation options first. setSelectComponentSeqList
            // then merges hidden components into the tree for configurable BOMs, which
            // afterDoOperation undoes.
            this.setOptionVariableVal(operate);
            this.setSelectComponentSeqList(operate);
        } else if (StringUtils.equals("donothing_savefeaturelist", operate.getOperateKey())) {
            // 校验分录是否按需求输入
            if (!this.checkTreeEntryData(false)) {
                // For a feature save, isFrontOperateError passes ids and dataChanged and may stop
                // the save by repeating an earlier error. Otherwise configtype and the cached
                // feature rows are passed on.
                args.setCancel(true);
                return;
            }
            if (isFrontOperateError(args, operate)) {
                return;
            }
            this.setSelectFeatureList(operate);
        }
    }

    /**
     * 校验分录是否填写
     * 
     * @param isEntry true:校验组件调整,否则校验特征维护
     * @return boolean
     */
    private boolean checkTreeEntryData(boolean isEntry) {
        // Only checks that the chosen entry has at least one row: the component tree for isEntry
        // true, the feature entry for false.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection treeEntry;
        if (isEntry) {
            treeEntry = model.getEntryEntity("treeentryentity");
            if (treeEntry == null || treeEntry.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString(
                        "组件选配时，组件分录不能为空，请修改。", "ProductConfigsEdit_9", "mmc-pdm-formplugin"));
                return false;
            }
        } else {
            treeEntry = model.getEntryEntity("entryentity");
            if (treeEntry == null || treeEntry.isEmpty()) {
                view.showErrorNotification(
                        ResManager.loadKDString("特征选配时，特征分录不能为空，请修改。",
                                "ProductConfigsEdit_10", "mmc-pdm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验分母不能为空组件用量分子分母是否满足定义范围
     * 
     * @return true:满足
     */
    private boolean checkEntryNumeratorDenominator() {
        // Checks every tree row. The denominator must be present and non-zero, and for components
        // whose material is marked quantity controllable the ratio must pass checkEntryQtyRange.
        // The first failing row stops the check and shows its message.
        IDataModel model = getModel();
        IFormView view = getView();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return true;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDO = entryEntity.get(i);
            BigDecimal minqtyopt = entryDO.getBigDecimal("minqtyopt");
            BigDecimal maxqtyopt = entryDO.getBigDecimal("maxqtyopt");
            BigDecimal entryNumerator = entryDO.getBigDecimal("entryqtynumerator");
            BigDecimal entryDenominator = entryDO.getBigDecimal("entryqtydenominator");
            if (entryDenominator == null || entryDenominator.compareTo(BigDecimal.ZERO) == 0) {
                view.showErrorNotification(String.format(
                        ResManager.loadKDString("序号为%1$s的组件用量：分母不能为0。",
                                "ProductConfigsEdit_11", "mmc-pdm-formplugin"),
                        entryDO.getString("entryseq")));
                return false;
            }

            String minqtyoptStr = minqtyopt.stripTrailingZeros().toPlainString();
            String maxqtyoptStr = maxqtyopt.stripTrailingZeros().toPlainString();

            // 可控用量才校验
            boolean isQtyOpt = isQtyOpt(entryDO);
            // Example: min 1, max 3, numerator 7 and denominator 2 is 3.5, so the row fails. When
            // min is 0 the message shows an open bracket instead of a closed one.
            if ((isQtyOpt) && (!checkEntryQtyRange(minqtyopt, maxqtyopt, entryNumerator, entryDenominator))) {
                String symbol = "[";
                if (minqtyopt.compareTo(BigDecimal.ZERO) == 0) {
                    symbol = "(";
                }
                view.showErrorNotification(String.format(
                        ResManager.loadKDString("序号为%1$s的组件“用量：分子”/“用量：分母”必须大于0且在范围[%2$s、%3$s、%4$s]内。",
                                "ProductConfigsEdit_12", "mmc-pdm-formplugin"),
                        entryDO.getString("entryseq"), symbol, minqtyoptStr, maxqtyoptStr));
                return false;
            }
        }
        return true;
    }

    /**
     * 根据加载时缓存的可控用量物料判断组件是否可控用量
     * 
     * @param entryDO
     * @return true:可控用量
     */
    private boolean isQtyOpt(DynamicObject entryDO) {
        // The qtyopt cache is a Base64-serialised set of material ids that setPageCacheCtrlQty
        // fills while the tree is built. Once any row of a material was controllable, the material
        // counts as controllable on every row.
        boolean isQtyOpt = false;
        String qtyOpt = this.getView().getPageCache().get("qtyopt");
        Set<Long> qtyoptSet = new HashSet<>(2);
        if (StringUtils.isNotBlank(qtyOpt)) {
            qtyoptSet = SerializationUtils.deSerializeFromBase64(qtyOpt);
        }
        if (entryDO != null) {
            DynamicObject matDO = entryDO.getDynamicObject("entrymaterial");
            long matPk = matDO == null ? 0 : matDO.getLong("id");
            if ((matPk > 0) && (qtyoptSet.contains(matPk))) {
                isQtyOpt = true;
            }
        }
        return isQtyOpt;
    }

    /**
     * 当前用户在组织下是否有产品配置清单的新增权限
     * 
     * @param orgId
     * @return true:有权限
     */
    private boolean getPermissionByUser(long orgId) {
        // True only when checkFunctionPermission returns 1 for the current user, this organisation
        // and the pdm_productconfigure form.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int permissionResult = PermissionServiceHelper.checkFunctionPermission(userId, orgId,
                "pdm_productconfigure", "47156aff000000ac");
        return permissionResult == 1;
    }

    /**
     * 特征选配保存时传递配置类型及特征选配数据
     * 
     * @param operate
     */
    private void setSelectFeatureList(FormOperate operate) {
        // configtype is passed as text. The JSON cached from packageSaveParam is parsed into
        // ProdConfigureFeatureDefAndValObj objects and written out again as featureRows.
        DynamicObject productconfigplan = (DynamicObject) this.getModel().getValue("productconfigplan");
        if (productconfigplan != null) {
            Object configtype = productconfigplan.get("configtype");
            operate.getOption().setVariableValue("configtype", configtype.toString());
        }
        String defAndValObjString = this.getPageCache().get("ProdConfigureFeatureDefAndValObj");
        if (StringUtils.isNotBlank(defAndValObjString)) {
            List<ProdConfigureFeatureDefAndValObj> defAndValObjs = JSONObject.parseObject(defAndValObjString,
                    new TypeReference<List<ProdConfigureFeatureDefAndValObj>>() {}, new Feature[0]);
            operate.getOption().setVariableValue("featureRows", JSON.toJSONString(defAndValObjs));
        }
    }

    /**
     * 将特征分录组装为特征定义及特征值的JSON
     * 
     * @return 特征分录为空时返回空串
     */
    private String packageSaveParam() {
        // Groups the feature rows by feature and builds one definition object for each row that
        // has a featureid. setDefalutSelectValue then marks or adds values from the rows. Returns
        // an empty string when the entry has no rows, and beforeDoOperation then caches nothing.
        IDataModel model = this.getModel();
        DynamicObjectCollection featureEntryDOC = model.getEntryEntity("entryentity");
        if (featureEntryDOC == null || featureEntryDOC.isEmpty()) {
            return "";
        }
        List<ProdConfigureFeatureDefAndValObj> proConfFeatureDefs = new ArrayList<>(8);
        // 特征主键 -> 该特征的分录行
        Map<String, List<DynamicObject>> featureDefSelMap = new HashMap<>(4);
        for (int i = 0; i < featureEntryDOC.size(); i++) {
            DynamicObject featureEntryDO = featureEntryDOC.get(i);
            DynamicObject featureDO = featureEntryDO.getDynamicObject("featureid");
            String featureDefPK = "";
            if (featureDO != null) {
                ProdConfigureFeatureDefAndValObj proConfFeatureDef = this.getProConfFeatureDef(featureDO);
                if (proConfFeatureDef != null) {
                    proConfFeatureDefs.add(proConfFeatureDef);
                }
                Object featurePkObj = featureDO.getPkValue();
                featureDefPK = featurePkObj == null ? "" : String.valueOf(featurePkObj);
            }
            // Extra value rows have no featureid and fall back to featurenumberid, which holds the
            // same id, so they land in the same group as the feature's first row.
            if (StringUtils.isEmpty(featureDefPK)) {
                featureDefPK = featureEntryDO.getString("featurenumberid");
            }
            List<DynamicObject> featureEntryList = featureDefSelMap.getOrDefault(featureDefPK,
                    new ArrayList<DynamicObject>(4));
            featureEntryList.add(featureEntryDO);
            featureDefSelMap.put(featureDefPK, featureEntryList);
        }
        this.setDefalutSelectValue(featureDefSelMap, proConfFeatureDefs);
        return JSON.toJSONString(proConfFeatureDefs);
    }

    /**
     * 按特征分录设置特征值的选中状态
     * 
     * @param featureDefSelMap 特征主键 -> 该特征的分录行
     * @param proConfFeatureDefs 特征定义
     */
    private void setDefalutSelectValue(Map<String, List<DynamicObject>> featureDefSelMap,
            List<ProdConfigureFeatureDefAndValObj> proConfFeatureDefs) {
        // Groups are found by the definition's id text. For a feature with predefined values, the
        // chosen ones are marked. For a feature without any, the values typed on its rows are
        // used, each marked chosen.
        if (featureDefSelMap == null || proConfFeatureDefs == null) {
            return;
        }
        for (int i = 0; i < proConfFeatureDefs.size(); i++) {
            ProdConfigureFeatureDefAndValObj featureDefAndValObj = proConfFeatureDefs.get(i);
            List<DynamicObject> featureEntryList = featureDefSelMap.get(featureDefAndValObj.getFeatureDefId());
            if (featureEntryList == null || featureEntryList.isEmpty()) {
                continue;
            }
            List<FeatureValueObj> featureValues = featureDefAndValObj.getFeatureValues();
            if (featureValues == null) {
                featureValues = new ArrayList<>();
            }
            if (featureValues.isEmpty()) {
                // 特征定义无特征值时取分录上录入的值
                for (int j = 0; j < featureEntryList.size(); j++) {
                    FeatureValueObj featValueObj = this.getFeatureValueObj(featureEntryList.get(j), false);
                    if (featValueObj != null) {
                        featureValues.add(featValueObj);
                    }
                }
            } else {
                this.setFeaturValueChoose(featureValues, featureEntryList);
            }
            featureDefAndValObj.setFeatureValues(featureValues);
        }
    }

    /**
     * 标记分录中已选的特征值，手工录入的值追加到特征值中
     * 
     * @param featureValues
     * @param featureEntryList
     */
    private void setFeaturValueChoose(List<FeatureValueObj> featureValues, List<DynamicObject> featureEntryList) {
        if (featureValues == null || featureEntryList == null || featureEntryList.isEmpty()) {
            return;
        }
        // Rows with a featurevalueid select predefined values by id; rows with only a typed value
        // are appended as extra chosen values. Example: predefined v1 and v2, plus rows with id v2
        // and with typed value 7, give v2 marked chosen and a new chosen value 7.
        Set<String> featureVIdSet = new HashSet<>(4);
        for (int i = 0; i < featureEntryList.size(); i++) {
            DynamicObject featureEntryDO = featureEntryList.get(i);
            String featureValueid = featureEntryDO.getString("featurevalueid");
            if (!StringUtils.isEmpty(featureValueid)) {
                featureVIdSet.add(featureValueid);
            } else if (StringUtils.isNotEmpty(featureEntryDO.getString("featurevalue"))) {
                FeatureValueObj featValueObj = this.getFeatureValueObj(featureEntryDO, false);
                if (featValueObj != null) {
                    featureValues.add(featValueObj);
                }
            }
        }
        for (int i = 0; i < featureValues.size(); i++) {
            FeatureValueObj featureValueObj = featureValues.get(i);
            if (featureVIdSet.contains(featureValueObj.getFeatureValueId())) {
                featureValueObj.setFeatureValueChoose(true);
            }
        }
    }

    /**
     * 由特征定义组装特征定义及其特征值
     * 
     * @param featureDO
     * @return
     */
    private ProdConfigureFeatureDefAndValObj getProConfFeatureDef(DynamicObject featureDO) {
        // Value ids are the pks of the definition's value entries, the same ids
        // writeFeatureEntryInfo stores as featurevalueid, which lets setFeaturValueChoose match
        // them.
        if (featureDO == null) {
            return null;
        }
        ProdConfigureFeatureDefAndValObj proConfFeatureDef = new ProdConfigureFeatureDefAndValObj();
        Object pkValueObj = featureDO.getPkValue();
        String pkValue = pkValueObj == null ? "" : String.valueOf(pkValueObj);
        proConfFeatureDef.setFeatureDefId(pkValue);
        proConfFeatureDef.setFeatureDefNumber(featureDO.getString("number"));
        proConfFeatureDef.setFeatureDefName(featureDO.getString("name"));
        proConfFeatureDef.setFeatureIsValueMust(featureDO.getBoolean("isvaluemust"));
        DynamicObjectCollection featureValueDOC = featureDO.getDynamicObjectCollection("treeentryentity");
        if (featureValueDOC != null) {
            List<FeatureValueObj> featureValues = new ArrayList<>(4);
            for (int i = 0; i < featureValueDOC.size(); i++) {
                DynamicObject featureValueDO = featureValueDOC.get(i);
                if (featureValueDO == null) {
                    continue;
                }
                FeatureValueObj featValueObj = this.getFeatureValueObj(featureValueDO, true);
                if (featValueObj != null) {
                    featureValues.add(featValueObj);
                }
            }
            proConfFeatureDef.setFeatureValues(featureValues);
        }
        return proConfFeatureDef;
    }

    /**
     * 组装特征值
     * 
     * @param featureValueDO 特征定义的特征值分录或特征维护分录
     * @param isFeatureDef true:特征定义的特征值分录
     * @return
     */
    private FeatureValueObj getFeatureValueObj(DynamicObject featureValueDO, boolean isFeatureDef) {
        // Definition entries give unchosen values keyed by their pk. Feature rows give chosen
        // values keyed by their featurevalueid. The parent id is always "0".
        if (featureValueDO == null) {
            return null;
        }
        FeatureValueObj featValueObj = new FeatureValueObj();
        String entryValue;
        String entryValueName;
        String pkID;
        boolean isChoose;
        if (isFeatureDef) {
            entryValue = featureValueDO.getString("entryvalue");
            entryValueName = featureValueDO.getString("entryvaluename");
            Object fvPkValueObj = featureValueDO.getPkValue();
            pkID = fvPkValueObj == null ? "" : String.valueOf(fvPkValueObj);
            isChoose = false;
        } else {
            entryValue = featureValueDO.getString("featurevalue");
            entryValueName = featureValueDO.getString("featurevaluename");
            pkID = featureValueDO.getString("featurevalueid");
            isChoose = true;
        }
        featValueObj.setFeatureValueId(pkID);
        featValueObj.setFeatureValue(entryValue);
        featValueObj.setFeatureValueName(entryValueName);
        featValueObj.setFeatureValueChoose(isChoose);
        featValueObj.setFeatureValuePId("0");
        return featValueObj;
    }

    /**
     * 组件选配保存时传递选中组件的行号
     * 
     * @param operate
     */
    private void setSelectComponentSeqList(FormOperate operate) {
        // Builds the seq list of checked components whose ancestors are all checked. The loop
        // relies on each parent coming before its children, as in the build order and after the
        // seq sort. An unchecked parent's id is in the set, and each skipped child adds its own id
        // so its own children are skipped too. The result is the seq values each followed by a
        // comma, for example "1,2,5,".
        Set<Long> notSelectedPids = this.checkPItemSelected();
        List<Integer> selectRows = new ArrayList<>();
        DynamicObjectCollection checkedAssemblyData = this
                .getCheckedAssemblyData(ProductConfigPageTypeEnum.DETAILED_LIST.getValue());
        for (DynamicObject assemblyDO : checkedAssemblyData) {
            Integer seq = (Integer) assemblyDO.get("seq");
            long pid = assemblyDO.getLong("pid");
            long id = assemblyDO.getLong("id");
            if (notSelectedPids.contains(pid)) {
                // 上级未选中，下级同样视为未选中
                notSelectedPids.add(id);
            } else {
                selectRows.add(seq);
            }
        }
        StringBuilder selectRow = new StringBuilder();
        for (Integer seq : selectRows) {
            int rowSeq = seq;
            selectRow.append(rowSeq).append(',');
        }
        operate.getOption().setVariableValue("selectTreeList", selectRow.toString());
    }

    /**
     * 获取未勾选的组件分录ID
     * 
     * @return
     */
    private Set<Long> checkPItemSelected() {
        // Ids of tree rows whose checkbox is off. The set is returned open to change because
        // setSelectComponentSeqList adds descendant ids to it.
        IDataModel model = this.getModel();
        Set<Long> notCheckedIdSet = new HashSet<>(64);
        DynamicObjectCollection entryCol = model.getEntryEntity("treeentryentity");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            if (!entryObj.getBoolean("checkbox")) {
                notCheckedIdSet.add(entryObj.getLong("id"));
            }
        }
        return notCheckedIdSet;
    }

    /**
     * 上次保存出错且数据未变化时直接提示错误，超级BOM已更新则允许重新保存
     * 
     * @param args
     * @param operate
     * @return true:已取消操作
     */
    private boolean isFrontOperateError(BeforeDoOperationEventArgs args, FormOperate operate) {
        // setOptionVariableVal runs first, for its side effect of passing ids and dataChanged.
        // When nothing changed and an earlier save left an error, the super BOM named by the
        // cached id is loaded again. If its modifytime is later than the cached time in
        // milliseconds, the page is marked changed and the save goes ahead; otherwise the cached
        // error is shown again and the save is cancelled.
        boolean dataChanged = this.setOptionVariableVal(operate);
        String exceptionMessage = this.getPageCache().get("exceptionMessage");
        if (!dataChanged && !StringUtils.isBlank(exceptionMessage)) {
            String superBomId = this.getPageCache().get("errorSuperBomId");
            DynamicObject superBom = BusinessDataServiceHelper.loadSingle(superBomId, "pdm_mftbom");
            long modifytime = Long.parseLong(this.getPageCache().get("errorSuperBomModifytime"));
            Date newModifytime = superBom.getDate("modifytime");
            if (newModifytime.getTime() > modifytime) {
                this.getModel().setDataChanged(true);
                return false;
            }
            this.getView().showErrorNotification(exceptionMessage);
            args.setCancel(true);
            return true;
        }
        if (!this.getModel().getDataChanged() && !StringUtils.isBlank(exceptionMessage)) {
            this.getView().showErrorNotification(exceptionMessage);
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 传递单据ID以及数据是否变化
     * 
     * @param operate
     * @return 数据是否变化
     */
    private boolean setOptionVariableVal(FormOperate operate) {
        // The id is read as a Long and passed only when it is not 0, so a configuration that was
        // never saved sends no ids.
        Long id = (Long) this.getModel().getValue("id");
        if (id.longValue() != 0L) {
            operate.getOption().setVariableValue("ids", id.toString());
        }
        boolean dataChanged = this.getModel().getDataChanged();
        operate.getOption().setVariableValue("dataChanged", String.valueOf(dataChanged));
        return dataChanged;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the two save operations return the options read here.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!StringUtils.equals("donothing_savelist", operateKey)
                && !StringUtils.equals("donothing_savefeaturelist", operateKey)) {
            return;
        }
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        // 缓存保存异常信息
        if (operate.getOption().containsVariable("exceptionMessage")) {
            // The error text, super BOM id and its modify time are kept together so
            // isFrontOperateError can compare them on the next feature save. They are overwritten
            // here but never cleared.
            IPageCache pageCache = this.getView().getPageCache();
            pageCache.put("exceptionMessage", operate.getOption().getVariableValue("exceptionMessage"));
            pageCache.put("errorSuperBomModifytime", operate.getOption().getVariableValue("errorSuperBomModifytime"));
            pageCache.put("errorSuperBomId", operate.getOption().getVariableValue("errorSuperBomId"));
        }
        // A returned id is written back so the next save updates the same record. A returned
        // config code is shown in the header.
        if (operate.getOption().containsVariable("ids")) {
            this.getModel().setValue("id", operate.getOption().getVariableValue("ids"));
        }
        if (operate.getOption().containsVariable("configcode")) {
            String configCodeValue = operate.getOption().getVariableValue("configcode");
            if (StringUtils.isNotEmpty(configCodeValue)) {
                this.getModel().setValue("masterconfigcode", configCodeValue);
                this.getView().updateView("masterconfigcode");
            }
        }
        // 移除保存时合并进来的隐藏组件
        DynamicObjectCollection decs = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        // Rows that getCheckedAssemblyData merged in for the save are removed again, so the grid
        // shows only the visible components. The hidden list itself stays in the map for the next
        // save.
        List<DynamicObject> hideList = (List<DynamicObject>) Productconfig.getHiddenMap()
                .get(this.getView().getPageId());
        if (hideList != null && !hideList.isEmpty()) {
            decs.removeAll(hideList);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only configpreview is handled here; the base class gets every item first.
        if (StringUtils.equals("configpreview", evt.getOperationKey())) {
            this.showConfigpreview();
        }
    }

    /**
     * 打开配置预览界面
     */
    private void showConfigpreview() {
        // Opens pdm_pconfigpreview read only in a modal window. configtype 1 passes the checked
        // components, asked for with CONFIG_PREVIEW so hidden ones are not merged, plus their
        // serialised auxiliary properties. configtype 2 passes the same JSON a feature save would
        // build and a map from feature pk to its rows.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pdm_pconfigpreview");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        // productconfigplan must be set, since its configtype chooses the payload.
        DynamicObject configPlan = (DynamicObject) this.getModel().getValue("productconfigplan");
        String type = configPlan.getString("configtype");
        StyleCss styleCss = new StyleCss();
        showParameter.setCustomParam("previewtype", type);
        IDataModel model = this.getModel();
        if (StringUtils.equals("1", type)) {
            // 组件选配
            DynamicObjectCollection decs = this
                    .getCheckedAssemblyData(ProductConfigPageTypeEnum.CONFIG_PREVIEW.getValue());
            Map<Long, String> serialMap = this.getEntryAuxProp(decs);
            showParameter.setCustomParam("decs", decs);
            showParameter.setCustomParam("serialaux", serialMap);
        } else if (StringUtils.equals("2", type)) {
            // 特征选配
            showParameter.setCustomParam("decs", this.packageSaveParam());
            int count = this.getModel().getEntryRowCount("entryentity");
            Map<String, List<Map<String, Object>>> map = new HashMap<>(8);
            for (int i = 0; i < count; i++) {
                // Rows without featureid are keyed by featurenumberid, so a feature's extra value
                // rows join its first row's list.
                String featurePK = "";
                Object featureObj = model.getValue("featureid", i);
                if (featureObj == null) {
                    Object featureNumberid = model.getValue("featurenumberid", i);
                    if (StringUtils.isNotBlank(featureNumberid)) {
                        featurePK = featureNumberid.toString();
                    }
                } else {
                    featurePK = ((DynamicObject) featureObj).getPkValue().toString();
                }
                List<Map<String, Object>> valueList = map.getOrDefault(featurePK,
                        new ArrayList<Map<String, Object>>(4));
                Map<String, Object> valueMap = new HashMap<>(8);
                valueMap.put("featurenumberid", model.getValue("featurenumberid", i));
                valueMap.put("featureid", featurePK);
                valueMap.put("featurevalue", model.getValue("featurevalue", i));
                valueMap.put("configprocess", model.getValue("configprocess", i));
                valueMap.put("featurevaluename", model.getValue("featurevaluename", i));
                valueMap.put("featurevalueid", model.getValue("featurevalueid", i));
                valueMap.put("itemselector", model.getValue("itemselector", i));
                valueList.add(valueMap);
                map.put(featurePK, valueList);
            }
            showParameter.setCustomParam("map", map);
        }
        styleCss.setHeight("860");
        styleCss.setWidth("1500");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(showParameter);
    }

    /**
     * 序列化已勾选组件的辅助属性
     * 
     * @param decs
     * @return 物料主键 -> 序列化后的辅助属性
     */
    private Map<Long, String> getEntryAuxProp(DynamicObjectCollection decs) {
        // Only checked rows with both a material and an auxiliary property are included. The key
        // is the material id, so a later row of the same material replaces an earlier one.
        Map<Long, String> serialMap = new HashMap<>(4);
        if (decs == null || decs.isEmpty()) {
            return serialMap;
        }
        for (DynamicObject entryDO : decs) {
            if (!entryDO.getBoolean("checkbox")) {
                continue;
            }
            DynamicObject entryMaterial = entryDO.getDynamicObject("entrymaterial");
            if (entryMaterial != null && entryDO.get("entryauxproperty") != null) {
                long materialPk = entryMaterial.getLong("id");
                serialMap.put(materialPk, SerializationUtils.serializeToBase64(entryDO.get("entryauxproperty")));
            }
        }
        return serialMap;
    }

    /**
     * Row clicks are received and ignored; the selector opens from the field click handled in
     * beforeClick.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * 获取已勾选的组件数据
     * 
     * @param flag 页面类型
     * @return
     */
    public DynamicObjectCollection getCheckedAssemblyData(int flag) {
        // Collects the checked tree rows. In one case it also changes the tree: with the
        // configurable open type, the detailed list page type and a hidden list for this page, the
        // hidden components are merged in and the tree entry itself is replaced by the merged,
        // renumbered rows, which afterDoOperation takes out again.
        String bomopentype = this.getPageCache().get("bomopentype");
        DynamicObjectCollection decs = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection copy = new DynamicObjectCollection(decs.getDynamicObjectType(), decs);
        for (DynamicObject entryDO : decs) {
            if (entryDO.getBoolean("checkbox")) {
                copy.add(entryDO);
            }
        }
        List<DynamicObject> hidelist = (List<DynamicObject>) Productconfig.getHiddenMap()
                .get(this.getView().getPageId());
        // The preview asks with CONFIG_PREVIEW and therefore always gets just the visible checked
        // rows.
        if (StringUtils.equals(BOMOpenTypeEnum.CONFIGURABLE.getValue(), bomopentype)
                && flag == ProductConfigPageTypeEnum.DETAILED_LIST.getValue() && hidelist != null) {
            // 合并隐藏的组件，按组件序号重新排序
            List<DynamicObject> result = new ArrayList<>(decs.size() + hidelist.size());
            result.addAll(decs);
            result.addAll(hidelist);
            // Rows are keyed by entryseq, so a hidden row with the same path as a visible one
            // replaces it in the merge.
            Map<String, DynamicObject> compareMap = new HashMap<>(result.size());
            for (DynamicObject entryDO : result) {
                compareMap.put(entryDO.getString("entryseq"), entryDO);
            }
            List<String> seqList = new ArrayList<>(compareMap.keySet());
            // The paths are sorted segment by segment as numbers: "1.2" sorts before "1.10". The
            // seq numbers assigned below follow that order.
            Collections.sort(seqList, this::compareEntrySeq);
            result.clear();
            for (int index = 0; index < seqList.size(); index++) {
                DynamicObject entryDO = compareMap.get(seqList.get(index));
                // seq is rewritten to the position in the sorted order, starting at 1, before the
                // model's tree entry is replaced with the merged list.
                entryDO.set("seq", index + 1);
                result.add(entryDO);
            }
            decs.clear();
            decs.addAll(result);
            List<DynamicObject> selectedResult = new ArrayList<>(result.size());
            for (DynamicObject entryDO : result) {
                if (entryDO.getBoolean("checkbox")) {
                    selectedResult.add(entryDO);
                }
            }
            copy.clear();
            copy.addAll(selectedResult);
        }
        return copy;
    }

    /**
     * When one path is a prefix of the other, the shorter sorts first, so "1.2" comes before
     * "1.2.1". Each segment must be a number or Long.parseLong throws.
     */
    private int compareEntrySeq(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int len = Math.min(leftParts.length, rightParts.length);
        for (int i = 0; i < len; i++) {
            int result = Long.compare(Long.parseLong(leftParts[i]), Long.parseLong(rightParts[i]));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(leftParts.length, rightParts.length);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The tree grid's data rows are taken as an array, and the checkbox and entryqty branches
        // index it with the change's row index.
        super.propertyChanged(e);
        TreeEntryGrid grid = this.getView().getControl("treeentryentity");
        switch (e.getProperty().getName()) {
            // Only the first changed row is handled. Checking runs the cascade in selfIsChecked;
            // unchecking only resets cacheSeq.
            case "checkbox":
                this.checkedChild(grid.getEntryData().getDataEntitys(), e.getChangeSet()[0].getRowIndex());
                break;
            case "entryqty":
                this.checkedEntryqty(e, grid.getEntryData().getDataEntitys());
                break;
            // Clearing a value resets the row's fields and pulls an extra value row up, then
            // related features brought in by the feature are removed. Finally hideFeature runs
            // again, since the selection the rules depend on has changed.
            case "featurevalue": {
                ChangeData changeData = e.getChangeSet()[0];
                this.setFeatureValueEmpty(changeData);
                this.setRelationFeaure(changeData);
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
                this.hideFeature(entryCol, null, index);
                break;
            }
            // A new production organisation reloads the whole page for it.
            case "prodorgid":
                this.setProductConfigData(e.getChangeSet());
                break;
            default:
                break;
        }
    }

    /**
     * 特征值清空时删除由该特征带出的关联特征
     * 
     * @param changeData
     */
    private void setRelationFeaure(ChangeData changeData) {
        // Uses the grid's current row rather than the change's row. Only an empty new value
        // removes rows, and only rows brought in by that row's feature.
        Object newVal = changeData.getNewValue();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (newVal == null || "".equals(newVal)) {
            DynamicObject entryObj = this.getModel().getEntryRowEntity("entryentity", index);
            DynamicObject featureObj = entryObj == null ? null : entryObj.getDynamicObject("featureid");
            if (featureObj != null) {
                this.deleteExistEntryRow(featureObj.getString("id"));
            }
        }
    }

    /**
     * 交付组织变化后重新加载选配数据
     * 
     * @param changeSet
     */
    private void setProductConfigData(ChangeData[] changeSet) {
        // For each change that carries an organisation, the three entries, the super BOM and the
        // scheme are cleared and one blank tree row is added. This page's hidden list and recorded
        // cyclic node are dropped, and the page is reloaded for the new organisation. A change to
        // no organisation is ignored and leaves the page as it is.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (!(newValue instanceof DynamicObject)) {
                continue;
            }
            long proOrgPk = ((DynamicObject) newValue).getLong("id");
            this.getModel().deleteEntryData("treeentryentity");
            this.getModel().deleteEntryData("featuretreeentryentity");
            this.getModel().deleteEntryData("entryentity");
            this.getModel().setValue("superbom", null);
            this.getModel().setValue("productconfigplan", null);
            this.getModel().createNewEntryRow("treeentryentity");
            Productconfig.getHiddenMap().remove(getView().getPageId());
            this.getPageCache().remove("deadnode");
            this.loadView(proOrgPk);
        }
    }

    /**
     * 校验参数
     * 
     * @param minqtyopt
     * @param maxqtyopt
     * @param entryNumerator
     * @param entryDenominator
     * @return true:参数符合要求
     */
    private boolean checkEntryQtyRange(BigDecimal minqtyopt, BigDecimal maxqtyopt,
            BigDecimal entryNumerator, BigDecimal entryDenominator) {
        // Both numerator and denominator must be positive before the range test. Example: min 0.5,
        // max 2, numerator 3 and denominator 2 give 3 >= 0.5 x 2 and 3 <= 2 x 2, so the ratio 1.5
        // passes.
        boolean checkResult = true;
        if ((entryDenominator.compareTo(BigDecimal.ZERO) <= 0)
                || (entryNumerator.compareTo(BigDecimal.ZERO) <= 0)) {
            return false;
        }
        // 最小值<=用量<=最大值
        if (!isQtyInRange(minqtyopt, maxqtyopt, entryNumerator, entryDenominator)) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 用量（分子/分母，分母大于0）是否在最小值与最大值之间
     */
    private static boolean isQtyInRange(BigDecimal minqtyopt, BigDecimal maxqtyopt,
            BigDecimal entryNumerator, BigDecimal entryDenominator) {
        // The ratio is compared exactly, the numerator against each bound times the denominator,
        // so 1/3 is about 0.333 whatever the scale of the parts.
        return entryNumerator.compareTo(minqtyopt.multiply(entryDenominator)) >= 0
                && entryNumerator.compareTo(maxqtyopt.multiply(entryDenominator)) <= 0;
    }

    /**
     * 特征值清空时同步清空相关信息
     * 
     * @param changeData
     */
    private void setFeatureValueEmpty(ChangeData changeData) {
        // Only a null or empty new value triggers the reset. The row then reads as unset unless
        // collateEntry fills it again from an extra value row.
        if (changeData == null) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        if (newValue == null || StringUtils.isEmpty(String.valueOf(newValue))) {
            this.getModel().setValue("configprocess", CONFIGPROCESS_UNSETUP, rowIndex);
            this.getModel().setValue("featurevaluename", "", rowIndex);
            this.getModel().setValue("featurevalueid", "", rowIndex);
            this.collateEntry(rowIndex);
        }
    }

    /**
     * 整理特征维护分录，同一特征清空值后由其附加值行补位
     * 
     * @param rowIndex 特征维护当前行
     */
    private void collateEntry(int rowIndex) {
        // A row without featureid is an extra value row and is simply deleted. For a feature's
        // main row, the first extra value row of the same feature moves its value up into the
        // cleared row and is deleted. Example: F=a in row 3 and F=b in row 4; clearing a leaves
        // F=b in row 3 and no row 4. Locks are applied again afterwards because rows moved.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Object featureNumId = this.getModel().getValue("featurenumberid", rowIndex);
        Object feature = this.getModel().getValue("featureid", rowIndex);
        if (feature == null) {
            this.getModel().deleteEntryRow("entryentity", rowIndex);
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            DynamicObject entryFeature = entry.getDynamicObject("featureid");
            String entryFeatureNumId = entry.getString("featurenumberid");
            if (StringUtils.isNotBlank(featureNumId) && (featureNumId.equals(entryFeatureNumId))) {
                int seq = entry.getInt("seq");
                if (entryFeature == null && seq > 0) {
                    this.getModel().setValue("configprocess", CONFIGPROCESS_USER_SETUP, rowIndex);
                    this.getModel().setValue("featurevaluename", entry.get("featurevaluename"), rowIndex);
                    this.getModel().setValue("featurevalueid", entry.get("featurevalueid"), rowIndex);
                    this.getModel().setValue("featurevalue", entry.get("featurevalue"), rowIndex);
                    this.getModel().deleteEntryRow("entryentity", i);
                    break;
                }
            }
        }
        this.setDefaultFeatureValueEnable();
    }

    /**
     * 组件勾选变化时联动勾选
     * 
     * @param objs 所有明细
     * @param rowNum 当前行号
     */
    private void checkedChild(DynamicObject[] objs, int rowNum) {
        // Checking a row runs the cascade in selfIsChecked. Unchecking empties cacheSeq so the
        // next check starts from its own path. The parameter rowNum hides the field of the same
        // name.
        DynamicObject obj = objs[rowNum];
        boolean checkvalue = obj.getBoolean("checkbox");
        if (checkvalue) {
            this.selfIsChecked(objs, rowNum);
            return;
        } else {
            this.getPageCache().put("cacheSeq", "");
        }
    }

    private void uncheckedChild(int entryRowIndex, DynamicObject[] objs, boolean ischeck) {
        Long pid = (Long) this.getModel().getValue("treeentryentity.id", entryRowIndex);
        for (int i = entryRowIndex + 1; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            if (obj.getLong("pid") == pid) {
                this.getModel().setValue("checkbox", ischeck, i);
            }
        }
    }

    /**
     * 是否为同一层级
     * 
     * @param cacheSeq
     * @param seq
     * @return
     */
    private boolean isInLine(String cacheSeq, String seq) {
        // Compares the two dotted paths segment by segment, skipping the last position of the
        // longer path. Any difference stores seq as the new cacheSeq and returns false. Example:
        // "1.2" and "1.2.3" compare "1" and "2" and return true; "1.2" and "1.3.1" differ at the
        // second segment, so cacheSeq becomes "1.3.1" and false is returned.
        String[] cacheSeqdata = cacheSeq.split("\\.");
        String[] seqdata = seq.split("\\.");
        int length = cacheSeqdata.length > seqdata.length ? cacheSeqdata.length : seqdata.length;
        for (int i = 0; i < length; i++) {
            if (i < cacheSeqdata.length && i < seqdata.length && i != length - 1)
            {
                if (!cacheSeqdata[i].equals(seqdata[i])) {
                    this.getPageCache().put("cacheSeq", seq);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 选中当前上级以及所有已记录的下级
     * 
     * @param objs 所有明细
     * @param entryRowIndex 当前勾选明细行号
     */
    private void selfIsChecked(DynamicObject[] objs, int entryRowIndex) {
        // cacheSeq holds the path the current cascade started from. A check on a row in the same
        // line whose path text is shorter than the cached one stops here without cascading.
        // Otherwise optioncontrol, copied onto each row from the BOM that lists it, picks the
        // handling.
        DynamicObject selfObj = objs[entryRowIndex];
        Long pid = selfObj.getLong("pid");
        DynamicObjectCollection dec = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("treeentryentity");
        DynamicObject parent = this.getParentInfo(dec, pid);
        String optioncontrol = selfObj.getString("optioncontrol");
        // 记录当前行号
        String seq = selfObj.getString("entryseq");
        String cacheSeq = this.getPageCache().get("cacheSeq");
        // 应对从勾选下级情况，为空选择默认行号
        if (StringUtils.isBlank(cacheSeq)) {
            cacheSeq = seq;
            this.getPageCache().put("cacheSeq", cacheSeq);
        }
        boolean isOneLine = this.isInLine(this.getPageCache().get("cacheSeq"), seq);
        if (isOneLine) {
            if (seq.length() < cacheSeq.length()) {
                return;
            }
        }

        if ("A".equals(optioncontrol)) {
            this.singleCheck(objs, parent, selfObj);
        } else if ("B".equals(optioncontrol)) {
            this.multipleCheck(objs, parent, selfObj);
        } else {
            this.maybeCheck(objs, parent, selfObj);
        }
    }

    /**
     * 下级调整为单选情况
     * 
     * @param objs 所有明细
     * @param parent 上级对象
     * @param selfObj 当前对象
     */
    private void singleCheck(DynamicObject[] objs, DynamicObject parent, DynamicObject selfObj) {
        // For option control A, every sibling under the same parent is unchecked through its
        // stored rownum, then the row's non-optional children are checked. A row whose parent is
        // not found in the tree is left alone.
        if (parent == null) {
            return;
        }
        long parentId = parent.getLong("id");
        long curId = selfObj.getLong("id");
        for (int i = 0; i < objs.length; i++) {
            DynamicObject treeBomObj = objs[i];
            long entryPid = treeBomObj.getLong("pid");
            long entryCurId = treeBomObj.getLong("id");
            if (parentId == entryPid && curId != entryCurId) {
                this.getModel().setValue("checkbox", false, treeBomObj.getInt("rownum"));
            }
        }
        this.checkChild(objs, selfObj);
    }

    /**
     * 可多选情况
     * 
     * @param objs 所有明细
     * @param parent 上级对象
     * @param selfObj 当前对象
     */
    private void multipleCheck(DynamicObject[] objs, DynamicObject parent, DynamicObject selfObj) {
        // Siblings stay checked and only the non-optional children are checked, the same as
        // maybeCheck.
        if (parent == null) {
            return;
        }
        // 不排他，增加勾选下级
        this.checkChild(objs, selfObj);
    }

    /**
     * 可不选
     * 
     * @param objs 所有明细
     * @param parent 上级对象
     * @param selfObj 当前对象
     */
    private void maybeCheck(DynamicObject[] objs, DynamicObject parent, DynamicObject selfObj) {
        // Handles every optioncontrol other than A and B, with the same effect as multipleCheck.
        if (parent == null) {
            return;
        }
        this.checkChild(objs, selfObj);
    }

    /**
     * 勾选不可选的下级
     * 
     * @param objs 所有明细
     * @param selfObj 当前对象
     */
    private void checkChild(DynamicObject[] objs, DynamicObject selfObj) {
        // Checks the direct children of selfObj whose opt flag is off, addressing them by the
        // rownum stored when the tree was built. Grandchildren are not visited here.
        long curId = selfObj.getLong("id");
        for (int i = 0; i < objs.length; i++) {
            DynamicObject treeBomObj = objs[i];
            long entryPid = treeBomObj.getLong("pid");
            boolean optOptctl = treeBomObj.getBoolean("opt");
            if (curId == entryPid && !optOptctl) {
                this.getModel().setValue("checkbox", true, treeBomObj.getInt("rownum"));
            }
        }
    }

    /**
     * 如果该组件允许修改，校验组件的修改数量范围
     * 
     * @param e
     * @param objs 用于查询最大值最小值
     */
    private void checkedEntryqty(PropertyChangedArgs e, DynamicObject[] objs) {
        // The range comes from the changed row, and missing bounds count as 0, so a row without
        // bounds accepts only 0. An empty value only shows the range. A value outside [min, max],
        // both ends included, is reset to the minimum with the same message. Example: range 1 to 5
        // and an entered 7 resets the quantity to 1.
        int entryRowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal minqtyopt = objs[entryRowIndex].getBigDecimal("minqtyopt");
        BigDecimal maxqtyopt = objs[entryRowIndex].getBigDecimal("maxqtyopt");
        BigDecimal num = (BigDecimal) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isBlank(maxqtyopt)) {
            maxqtyopt = BigDecimal.ZERO;
        }
        if (StringUtils.isBlank(minqtyopt)) {
            minqtyopt = BigDecimal.ZERO;
        }

        String minqtyoptStr = minqtyopt.stripTrailingZeros().toPlainString();
        String maxqtyoptStr = maxqtyopt.stripTrailingZeros().toPlainString();

        if (num == null) {
            this.getView()
                    .showTipNotification(
                            String.format(
                                    ResManager.loadKDString("序号为%1$s的组件数量必须在范围[%2$s,%3$s]内。",
                                            "ProductConfigsEdit_13",
                                            "mmc-pdm-formplugin"),
                                    objs[entryRowIndex].getString("entryseq"), minqtyoptStr,
                                    maxqtyoptStr));
            return;
        }

        if (num.compareTo(minqtyopt) < 0 || num.compareTo(maxqtyopt) > 0) {
            this.getModel().setValue("entryqty", minqtyopt, entryRowIndex);
            this.getView()
                    .showTipNotification(
                            String.format(
                                    ResManager.loadKDString("序号为%1$s的组件数量必须在范围[%2$s,%3$s]内。",
                                            "ProductConfigsEdit_13",
                                            "mmc-pdm-formplugin"),
                                    objs[entryRowIndex].getString("entryseq"), minqtyoptStr,
                                    maxqtyoptStr));
        }
    }

    /**
     * Builds the entries for the chosen scheme. For configtype GROUP the super BOM is expanded
     * into the component tree and the feature tab and save are hidden. Any other configtype fills
     * the feature entry from the scheme's features and hides the component side.
     */
    public void queryTreeentryentity(final DynamicObjectCollection bomTreeEntrys,
            DynamicObject superBom, DynamicObject scheme, QFilter superBomIds) {
        if (scheme == null) {
            return;
        }
        if (StringUtils.equals(scheme.getString("configtype"), ConfigTypeEnum.GROUP.getValue())) {
            // 进入组件选配
            if (superBom == null) {
                this.getModel().deleteEntryData("treeentryentity");
                this.getView().setVisible(false, "tabpageap1");// 隐藏选配界面的tab 组件选配
                this.getView().setVisible(false, "donothing_savefeaturelist");// 隐藏保存 特征选配 按钮
                return;
            }
            String bomopentype = scheme.getString("bomopentype");
            // Cached because getEntryDataSet, onlyConfigData and getCheckedAssemblyData read the
            // open type from the page cache later.
            this.getPageCache().put("bomopentype", bomopentype);
            // The root row gets path "1". Its material, taken from material or else materialid,
            // seeds the path-to-material map that isRepeatBom checks ancestors against.
            DynamicObject anew = bomTreeEntrys.addNew();
            this.setFirstRowData(anew, superBom);
            String fnum = "1";
            Map<String, Long> isRepectDynamicObject = new HashMap<>();// 行号 -> 组件物料

            DynamicObject materialMftInfo = superBom.getDynamicObject("material");
            long materialPK = -1;
            if (materialMftInfo != null) {
                materialPK = materialMftInfo.getLong("id");
            } else {
                DynamicObject material = (DynamicObject) superBom.getDynamicObject("materialid");
                if (material != null) {
                    materialPK = material.getLong("id");
                }
            }
            if (materialPK > -1) {
                isRepectDynamicObject.put(fnum, materialPK);
            }
            String optioncontrol = superBom.getString("optioncontrol");// 设置是否可多选
            // bomTreeEntrys.remove(0) runs before getEntryDataSet starts and passes the row then
            // at index 0, which onlyConfigData uses only for its type when building hidden rows.
            // When a row existed before the root was added, as after setProductConfigData creates
            // one, that earlier row is the one removed. First-level components get the super BOM
            // id as pid, the same id the root row was given.
            this.getEntryDataSet(superBom.getDynamicObjectCollection("entry"),
                    bomTreeEntrys,
                    fnum,
                    superBom.getLong("id"),
                    superBomIds,
                    bomTreeEntrys.remove(0),
                    isRepectDynamicObject, optioncontrol);
            this.getView().updateView("treeentryentity");
            TreeEntryGrid grid = this.getView().getControl("treeentryentity");
            // Every open type except NOOPEN expands the first tree node.
            if (!StringUtils.equals(bomopentype, BOMOpenTypeEnum.NOOPEN.getValue())) {
                grid.expand(0);// 选配前是否展开
            }
            MainEntityType entityType =
                    MetadataServiceHelper.getDataEntityType("pdm_mftbom");
            // The pdm_mftbom data entity cache is cleared after the recursive loads.
            DataEntityCacheManager cacheManager =
                    new DataEntityCacheManager(entityType);
            cacheManager.removeByFilterDt();
            this.getView().setVisible(false, "tabpageap1");// 隐藏选配界面的tab 组件选配
            this.getView().setVisible(false, "donothing_savefeaturelist");// 隐藏保存 特征选配 按钮
        } else {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("featuretreeentryentity");
            if (superBom != null) {
                // 进入编辑特征界面
                DynamicObjectCollection entryct = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("featuretreeentryentity");
                DynamicObjectCollection featureDefs = scheme.getDynamicObjectCollection("featureinfo");
                // 注册自定义公式
                FormulaEngine.registerFunctions(new PDMCustFormulaFuntions());
                // Custom formula functions are registered before any rule formula runs for this
                // page, as hideFeature does right after in afterCreateNewData. Feature definitions
                // are deduplicated across the scheme's groups, and each one kept becomes a row
                // whose value source text names the scheme's material number.
                DynamicObjectCollection allFeatureDefs = this.getAllFeatureDefs(featureDefs);
                this.getDefaultSelectValMap(allFeatureDefs);
                if (allFeatureDefs != null) {
                    for (int i = 0; i < allFeatureDefs.size(); i++) {
                        DynamicObject featureInfo = (DynamicObject) allFeatureDefs.get(i);
                        DynamicObject materialMunDO = scheme.getDynamicObject("materielnum");
                        String schmeNumber = "";
                        if (materialMunDO != null) {
                            schmeNumber = materialMunDO.getString("number");
                        }
                        this.createFeatureRowData(entryct, featureInfo, schmeNumber);
                    }
                }
            }
            this.getModel().updateCache();
            this.getView().updateView("entryentity");
            this.getView().updateView("featuretreeentryentity");
            this.getView().setVisible(false, "tabpageap");// 隐藏选配界面的tab 特征选配
            this.getView().setVisible(false, "savelist");// 隐藏保存 组件选配 按钮
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("tabpageap1");

            TreeEntryGrid grid = this.getView().getControl("featuretreeentryentity");
            grid.expand(0);// 选配前是否展开
        }

    }
    /**
     * 将配置方案上手工维护的特征值追加到特征值集合
     * 
     * @param emptyIDList
     * @param featureValueSet
     * @param featureValues
     */
    private void addDefRowFromSchemeMamualValue(List<DynamicObject> emptyIDList,
            Set<String> featureValueSet, List<FeatureValueObj> featureValues) {
        for (int j = 0; j < emptyIDList.size(); j++) {
            DynamicObject fetureDO = emptyIDList.get(j);
            String featureValue = fetureDO.getString("featurevalue");
            String featureValueName = fetureDO.getString("featurevaluename");
            String featureValueID = fetureDO.getString("featurevalueid");
            if (featureValueSet.contains(featureValue)) {
                continue;
            }
            FeatureValueObj featureValueObj = createFeatureValueObj(featureValueID, featureValue,
                    featureValueName, true, j);
            if (featureValueObj != null) {
                featureValues.add(featureValueObj);
            }
        }
    }

    private FeatureValueObj createFeatureValueObj(String featureValueID, String featureValue,
            String featureValueName, boolean b, int j) {
        FeatureValueObj featureValueObj = new FeatureValueObj();
        featureValueObj.setFeatureValue(featureValue);
        featureValueObj.setFeatureValueChoose(true);
        featureValueObj.setFeatureValueName(featureValueName);
        featureValueObj.setFeatureValueId(featureValueID);
        featureValueObj.setFeatureValuePId("0");
        featureValueObj.setFeatureValueSeq(j + "");
        return featureValueObj;
    }

    /**
     * 包装默认选择设置
     */
    private Map<String, List<DynamicObject>> getDefaultSelectValMap(DynamicObjectCollection allFeatureDefs) {
        if (allFeatureDefs == null) {
            return null;
        }
        Map<String, List<DynamicObject>> defaultSelectValueMap = new HashMap<>(8);
        for (int i = 0; i < allFeatureDefs.size(); i++) {
            DynamicObject featuerDO = allFeatureDefs.get(i);
            if (featuerDO == null) {
                continue;
            }
            String featureValue = featuerDO.getString("featurevalue");
            if (StringUtils.isEmpty(featureValue)) {
                continue;
            }
            DynamicObject featureDefDO = featuerDO.getDynamicObject("featureid");
            String featurePK = "";
            if (featureDefDO != null) {
                featurePK = String.valueOf(featureDefDO.getPkValue());
            } else {
                featurePK = featuerDO.getString("featurenumberid");
            }
            if (StringUtils.isEmpty(featurePK)) {
                continue;
            }
            List<DynamicObject> defaultList = defaultSelectValueMap.getOrDefault(featurePK, new ArrayList<>(4));
            defaultList.add(featuerDO);
            defaultSelectValueMap.put(featurePK, defaultList);
        }
        return defaultSelectValueMap;
    }

    /**
     * Adds one row per feature definition. A value fixed on the scheme is locked and its feature
     * id cached as not editable. Otherwise the definition's default value is filled in and the row
     * stays editable and marked unset.
     */
    private void createFeatureRowData(DynamicObjectCollection entryDOC, DynamicObject featureInfo, String schmeNumber) {
        if (entryDOC == null || featureInfo == null) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject featureDef = featureInfo.getDynamicObject("featureid");
        String featureValue = featureInfo.getString("featurevalue");
        String featureValueName = featureInfo.getString("featurevaluename");
        String featureValueID = featureInfo.getString("featurevalueid");
        String featureNumberID = featureInfo.getString("featurenumberid");
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        model.setValue("featureid", featureDef, rowIndex);
        model.setValue("featurevalueid", featureValueID, rowIndex);
        model.setValue("featurenumberid", featureNumberID, rowIndex);
        model.setValue("featurevalue", featureValue, rowIndex);
        model.setValue("featurevaluename", featureValueName, rowIndex);
        String valueSourceStr;
        if (StringUtils.isNotEmpty(featureValue)) {
            valueSourceStr = String.format(
                    ResManager.loadKDString("值状态：已设置；值来源类型：配置方案指定；值来源：%1$s；",
                            "ProductConfigsEdit_14",
                            "mmc-pdm-formplugin"),
                    schmeNumber);
            view.setEnable(false, rowIndex, "featurevalue");
            this.setFeatureValueNotEnableCache(featureDef);
        } else {
            // 配置方案未指定特征值时带出特征定义上的默认值
            valueSourceStr = ResManager.loadKDString("值状态：未设置；值来源类型：；值来源：；",
                    "ProductConfigsEdit_1", "mmc-pdm-formplugin");
            this.setPreferenceFeatureValue(model, featureDef, rowIndex);
        }
        model.setValue("configprocess", valueSourceStr, rowIndex);
    }

    /**
     * 取特征定义上第一个默认特征值填入分录
     * 
     * @param model
     * @param featureDef
     * @param rowIndex
     */
    private void setPreferenceFeatureValue(IDataModel model, DynamicObject featureDef, int rowIndex) {
        // Only the first value marked isdefaultvalue is used. With none, the row stays empty.
        if (featureDef == null || rowIndex < 0 || model == null) {
            return;
        }
        DynamicObjectCollection featureValueEntryDOC = featureDef.getDynamicObjectCollection("treeentryentity");
        if (featureValueEntryDOC == null || featureValueEntryDOC.isEmpty()) {
            return;
        }
        for (int i = 0; i < featureValueEntryDOC.size(); i++) {
            DynamicObject featureValueEntryDO = featureValueEntryDOC.get(i);
            boolean isDefaultValue = featureValueEntryDO.getBoolean("isdefaultvalue");
            if (!isDefaultValue) {
                continue;
            }
            String entryId = featureValueEntryDO.getString("id");
            String entryValue = featureValueEntryDO.getString("entryvalue");
            String entryValueName = featureValueEntryDO.getString("entryvaluename");
            model.setValue("featurevalueid", entryId, rowIndex);
            model.setValue("featurevalue", entryValue, rowIndex);
            model.setValue("featurevaluename", entryValueName, rowIndex);
            return;
        }
    }

    /**
     * 缓存特征值不可编辑的特征
     * 
     * @param featureDef
     */
    private void setFeatureValueNotEnableCache(DynamicObject featureDef) {
        // Keeps a JSON set of feature id strings in the page cache and adds one id per call.
        // setDefaultFeatureValueEnable reads it to lock those rows again after the grid is
        // rebuilt.
        if (featureDef == null) {
            return;
        }
        Long featureID = featureDef.getLong("id");
        String featureValueNotEnable = this.getView().getPageCache().get("featurevaluenotenable");
        Set<String> featureValueSet = new HashSet<>(4);
        if (StringUtils.isEmpty(featureValueNotEnable)) {
            featureValueSet.add(featureID.toString());
        } else {
            featureValueSet = JSONObject.parseObject(featureValueNotEnable,
                    new TypeReference<HashSet<String>>() {}, new Feature[0]);
            featureValueSet.add(featureID.toString());
        }
        this.getView().getPageCache().put("featurevaluenotenable",
                JSONObject.toJSONString(featureValueSet));
    }

    /**
     * 获取单据上维护的所有特征定义
     */
    private DynamicObjectCollection getAllFeatureDefs(DynamicObjectCollection featureDefs) {
        // Walks the scheme's feature type groups in order. A shared set of feature ids makes the
        // first occurrence of a feature win across all groups, and issolid of each group's feature
        // type decides whether the scheme's values are cleared.
        DynamicObjectCollection allFeatureDefs = new DynamicObjectCollection();
        if (featureDefs == null) {
            return allFeatureDefs;
        }
        // 处理特征重复与真值设置问题
        Set<String> featureDefSet = new HashSet<>(4);
        for (int i = 0; i < featureDefs.size(); i++) {
            DynamicObject featureTypeInfo = featureDefs.get(i);
            DynamicObject featureTypeObj = featureTypeInfo.getDynamicObject("featuretype");
            String isSolid = featureTypeObj.getString("issolid");
            if (featureTypeInfo != null) {
                DynamicObjectCollection featureDefDOC = featureTypeInfo.getDynamicObjectCollection("subentryentity");
                if (featureDefDOC != null) {
                    this.repeatFeatureDefHandle(allFeatureDefs, featureDefDOC, featureDefSet, isSolid);
                }
            }
        }
        return allFeatureDefs;
    }

    /**
     * 解决特征重复问题及特征真值问题
     * 
     * @param allFeatureDefs 特征行
     * @param featureDefDOC 特征
     * @param featureDefSet 之前选择的特征
     * @param isSolid 特征类型：真值
     */
    private void repeatFeatureDefHandle(DynamicObjectCollection allFeatureDefs,
            DynamicObjectCollection featureDefDOC, Set<String> featureDefSet, String isSolid) {
        // The first row of a feature is kept and later rows of the same feature are skipped. The
        // skipped feature's id is remembered, so value rows that follow it, with no featureid but
        // the same featurenumberid, are skipped as well. Example: with F1 already seen, rows F1, a
        // value row with featurenumberid F1, and F2 keep only F2.
        if (allFeatureDefs == null || featureDefDOC == null || featureDefSet == null) {
            return;
        }
        String repeatFeatureDef = "";
        DynamicObjectCollection newFeatureDefCol = (DynamicObjectCollection) featureDefDOC.clone();
        for (int j = 0; j < newFeatureDefCol.size(); j++) {
            DynamicObject featureDefEntryDO = newFeatureDefCol.get(j);
            if (featureDefEntryDO == null) {
                continue;
            }
            DynamicObject featureDefDO = featureDefEntryDO.getDynamicObject("featureid");
            String featureNumberID = featureDefEntryDO.getString("featurenumberid");
            boolean isNotRepeat = true;
            if (featureDefDO == null) {
                if (StringUtils.isNotEmpty(repeatFeatureDef)
                        && StringUtils.equals(featureNumberID, repeatFeatureDef)) {
                    isNotRepeat = false;
                    continue;
                }
            } else {
                Long featureDefPkValue = featureDefDO.getLong("id");
                if (featureDefSet.contains(featureDefPkValue.toString())) {
                    repeatFeatureDef = featureDefPkValue.toString();
                    isNotRepeat = false;
                    continue;
                }
                featureDefSet.add(featureDefPkValue.toString());
            }
            // 真值类型的特征不带出特征值
            if ("true".equals(isSolid)) {
                // For a group whose feature type has issolid "true", the scheme's values are
                // cleared, so createFeatureRowData falls back to the definition's default.
                featureDefEntryDO.set("featurevalueid", null);
                featureDefEntryDO.set("featurevalue", null);
                featureDefEntryDO.set("featurevaluename", null);
            }
            if (isNotRepeat) {
                allFeatureDefs.add(featureDefEntryDO);
            }
        }
    }

    /**
     * 给已经选择的选配值分录赋值
     * 
     * @param defAndValObj 特征定义
     * @param featureValues 选配值
     * @param featureValEntry 数据库特征值得分录
     * @param featureEntry 当前特征值分录
     * @param featureValSeqMap 用于记录原选配值的SEQ
     */
    private void setMatchFeatureValsFromDB(ProdConfigureFeatureDefAndValObj defAndValObj,
            List<FeatureValueObj> featureValues, DynamicObject featureValEntry,
            DynamicObject featureEntry, Map<Long, DynamicObject> featureValSeqMap) {
        Long pid = 0L;
        featureEntry.set("id", featureValEntry.get("id"));
        featureEntry.set("pid", pid);
        featureEntry.set("entryvalue", featureValEntry.get("entryvalue"));
        featureEntry.set("entryvaluename", featureValEntry.get("entryvaluename"));
        if (featureValSeqMap != null) {
            DynamicObject obj = featureValSeqMap.get(featureValEntry.getLong("id"));
            featureEntry.set("seq", obj.get("seq"));
        } else {
            featureEntry.set("seq", featureValEntry.get("seq"));
        }
        featureEntry.set("featuredefno_id", defAndValObj.getFeatureDefId());
        featureEntry.set("checkboxvalue", featureValEntry.get("isdefaultvalue"));
        this.setPageCacheOfFeatureValObj(featureValues, featureValEntry, pid, featureValSeqMap);
    }

    /**
     * 录入缓存
     * 
     * @param featureDef
     * @param defAndValObj
     * @return
     */
    private List<FeatureValueObj> setPageCacheOfFeatureDefAndValObj(DynamicObject featureDef,
            ProdConfigureFeatureDefAndValObj defAndValObj) {
        defAndValObj.setFeatureDefId(featureDef.getPkValue().toString());
        defAndValObj.setFeatureDefName(featureDef.getString("name"));
        List<FeatureValueObj> featureValues = new ArrayList<>();
        defAndValObj.setFeatureValues(featureValues);
        defAndValObj.setFeatureIsValueMust(featureDef.getBoolean("isvaluemust"));
        defAndValObj.setFeatureIsValueShow(featureDef.getBoolean("isvalueshow"));
        defAndValObj.setFeatureDefNumber(featureDef.getString("number"));
        return featureValues;
    }

    /**
     * 录入值缓存
     * 
     * @param featureValues
     * @param dynamicObject
     * @param pid
     */
    private void setPageCacheOfFeatureValObj(List<FeatureValueObj> featureValues,
            DynamicObject dynamicObject, Long pid, Map<Long, DynamicObject> featureValSeqMap) {
        FeatureValueObj featureValue = new FeatureValueObj();
        featureValue.setFeatureValue(dynamicObject.get("entryvalue").toString());
        featureValue.setFeatureValueName(dynamicObject.get("entryvaluename").toString());
        featureValue.setFeatureValuePId(pid.toString());
        if (featureValSeqMap != null) {
            DynamicObject obj = featureValSeqMap.get(dynamicObject.getLong("id"));
            featureValue.setFeatureValueSeq(obj.getString("seq"));
        } else {
            featureValue.setFeatureValueSeq(dynamicObject.get("seq").toString());
        }

        featureValue.setFeatureValueId(dynamicObject.get("id").toString());
        featureValue.setFeatureValueChoose("true".equals(dynamicObject.get("isdefaultvalue").toString()) ? true
                : false);
        featureValues.add(featureValue);
    }

    /**
     * The root row takes the super BOM's own id, which first-level components use as pid, along
     * with path "1", ratio 1/1, checked, and the current rowNum. All of its editable fields are
     * locked on grid row 0. The unit is loaded only when materialid is set.
     */
    private void setFirstRowData(DynamicObject anew, DynamicObject obj) {
        DynamicObject materialIdDO = (DynamicObject) obj.getDynamicObject("materialid");
        // materialIdDO为空时不取计量单位
        DynamicObject baseUnit = null;
        if (materialIdDO != null) {
            DynamicObject baseUnitDO = (DynamicObject) materialIdDO.getDynamicObject("baseunit");
            baseUnit =
                    BusinessDataServiceHelper.loadSingle(baseUnitDO.getLong("id"), "bd_measureunits");
        }
        anew.set("id", obj.get("id"));
        anew.set("entrymaterial", obj.getDynamicObject("materialid"));
        anew.set("entryseq", "1");
        anew.set("entryqtynumerator", 1);
        anew.set("entryqtydenominator", 1);
        anew.set("entryunit", baseUnit);
        anew.set("checkbox", true);
        anew.set("rownum", rowNum);
        this.getView().setEnable(false, 0, "entryauxproperty");
        this.getView().setEnable(false, 0, "entryqty");
        this.getView().setEnable(false, 0, "entryqtynumerator");
        this.getView().setEnable(false, 0, "entryqtydenominator");
        this.getView().setEnable(false, 0, "checkbox");
    }

    private Long createGenLongId(ORM create) {
        // Each built component gets a fresh pdm_mftbom id, so the same super BOM entry reached
        // through different parents gets distinct tree ids. copyProperies keeps the original id as
        // superbomentryid.
        return create.genLongId("pdm_mftbom");
    }

    /**
     * 递归展开超级BOM组件到树形分录
     * 
     * @param bomEntrys 超级BOM组件分录
     * @param bomTreeEntrys 树形分录
     * @param fnum 上级行号
     * @param pid 上级ID
     */
    private void getEntryDataSet(DynamicObjectCollection bomEntrys, DynamicObjectCollection bomTreeEntrys, String fnum, Long pid, QFilter superBomIds,
            DynamicObject bomTreeEntry, Map<String, Long> isRepectDynamicObject, String optioncontrol) {
        // Depth-first expansion. Each component gets a path such as "1.3" from its parent's path
        // and its seq, and a new id that becomes its children's pid. Components used only for
        // configuration go to the hidden list and are not expanded. After a row is added,
        // isRepeatBom checks its material against its ancestors; on a repeat the path is stored as
        // deadnode and this level returns. The deadnode check at the top of each iteration then
        // stops every enclosing level. The single-stage open type never recurses.
        if (bomEntrys.isEmpty()) {
            return;
        }
        IFormView fv = this.getView();
        IPageCache pc = fv.getPageCache();
        ORM create = ORM.create();
        for (int index = 0; index < bomEntrys.size(); index++) {
            DynamicObject bomEntry = bomEntrys.get(index);
            long superBomEntryId = bomEntry.getLong("id");
            // The entry's id is overwritten on the loaded object, which is why the original id is
            // read first.
            bomEntry.set("id", this.createGenLongId(create));
            // 防止出现死循环
            if (!StringUtils.isBlank(pc.get("deadnode"))) {
                return;
            }
            // 这里需要递归 如果下级存在多个同样的物料,且ID同以顶级一致则跳出循环,且不再查询超级清单.
            String pnum = new StringBuilder(fnum).append(".").append(bomEntry.getInt("seq")).toString();
            if (this.onlyConfigData(bomEntry, bomTreeEntry, pnum, pid, index, optioncontrol, superBomEntryId)) {
                continue;
            }
            this.addNewRow(bomTreeEntrys, pid, bomEntry, pnum, index, isRepectDynamicObject, optioncontrol, superBomEntryId);
            if (!this.isRepeatBom(fnum, pnum, bomEntry, isRepectDynamicObject)) {
                if (!StringUtils.equals(pc.get("bomopentype"), BOMOpenTypeEnum.SINGLESTAGE.getValue())) {
                    // 进入递归查询
                    this.callSelf(superBomIds, bomTreeEntrys, pnum, bomEntry, bomTreeEntry, isRepectDynamicObject);
                }
            } else {
                this.getView().getPageCache().put("deadnode", pnum);
                return;
            }

        }
    }

    /**
     * 新增树形分录行
     * 
     * @param bomTreeEntrys
     * @param pid
     * @param bomEntry
     * @param pnum
     * @param index
     * @param isRepectDynamicObject
     * @param optioncontrol
     * @param superBomEntryId
     */
    private void addNewRow(final DynamicObjectCollection bomTreeEntrys, Long pid,
            DynamicObject bomEntry, String pnum, int index, Map<String, Long> isRepectDynamicObject,
            String optioncontrol, long superBomEntryId) {
        // setRowData runs before copyProperies because copyProperies reads the min and max
        // quantity that setRowData sets on the new row. rowNum, as incremented there, is also the
        // row index given to setAuxproperty.
        DynamicObject newBomEntry = bomTreeEntrys.addNew();// 创建分录行
        Long materialId = bomEntry.getDynamicObject("entrymaterialid").getLong("id");
        // 转分录属性到树形分录
        this.setRowData(bomTreeEntrys, pid, bomEntry, newBomEntry);
        isRepectDynamicObject.put(pnum, materialId);// 组件物料与行号做映射 下次判断是否存在重复物料
        this.setAuxproperty(bomEntry.getDynamicObject("entrymaterialid"), rowNum);// 设置辅助属性禁用逻辑
        // 转分录实体数据 到树形分录实体
        this.copyProperies(bomEntry, newBomEntry, pnum, pid, index, optioncontrol, superBomEntryId);
    }

    /**
     * 设置树形分录行的勾选与用量控制
     * 
     * @param bomTreeEntrys
     * @param pid
     * @param dynamicObject
     * @param addNew
     */
    private void setRowData(final DynamicObjectCollection bomTreeEntrys, Long pid,
            DynamicObject dynamicObject, DynamicObject addNew) {
        // The parent is searched among rows already built, which depth-first order puts before its
        // children. A non-optional component is checked and locked, and a preferred one is checked
        // but left editable; a checked row then checks its ancestors. Quantity-controllable
        // components start at min/1 with their quantity fields enabled. Others are fixed to a
        // range of 1 to 1 and a ratio of 1/1.
        DynamicObject parent = this.getParentInfo(bomTreeEntrys, pid);
        boolean qtyoptOptctl = dynamicObject.getBoolean("qtyopt");
        boolean optOptctl = dynamicObject.getBoolean("opt");
        boolean preferoptOptctl = dynamicObject.getBoolean("preferopt");
        boolean isckParent = false;
        if (parent != null) {
            isckParent = parent.getBoolean("checkbox");
        }
        rowNum++;

        if (optOptctl) {
            this.getView().setEnable(true, rowNum, "checkbox");
        } else {
            addNew.set("checkbox", true);
            this.getView().setEnable(false, rowNum, "checkbox");
        }
        // 锁定优选
        if (preferoptOptctl) {
            addNew.set("checkbox", true);
            this.getView().setEnable(true, rowNum, "checkbox");
        }

        // 设置上级勾选
        boolean thisOptCtl = addNew.getBoolean("checkbox");
        this.setParentCheckBox(thisOptCtl, bomTreeEntrys, parent);

        // 判断是否需要参与组件选配
        if (qtyoptOptctl) {
            setPageCacheCtrlQty(dynamicObject);

            addNew.set("maxqtyopt", dynamicObject.get("maxqtyopt"));
            addNew.set("minqtyopt", dynamicObject.get("minqtyopt"));
            addNew.set("entryqtydenominator", 1);
            addNew.set("entryqtynumerator", dynamicObject.get("minqtyopt"));

            this.getView().setEnable(true, rowNum, "entryqty");// 使能组件数量可输入
            this.getView().setEnable(true, rowNum, "entryqtydenominator");// 分母
            this.getView().setEnable(true, rowNum, "entryqtynumerator");// 分子
        } else {
            addNew.set("maxqtyopt", BigDecimal.ONE);
            addNew.set("minqtyopt", BigDecimal.ONE);
            addNew.set("entryqtydenominator", 1);
            addNew.set("entryqtynumerator", 1);
            this.getView().setEnable(false, rowNum, "entryqty");// 禁用组件数量可输入
            this.getView().setEnable(false, rowNum, "entryqtydenominator");
            this.getView().setEnable(false, rowNum, "entryqtynumerator");
        }
        addNew.set("rownum", rowNum);// 用于控制checkbox默认禁用逻辑

    }

    /**
     * 勾选当前行时逐级勾选上级
     * 
     * @param thisOptCtl
     * @param bomTreeEntrys
     * @param parent
     */
    private void setParentCheckBox(boolean thisOptCtl, DynamicObjectCollection bomTreeEntrys,
            DynamicObject parent) {
        // Walks up from the parent, checking each ancestor, until it meets one that is already
        // checked or one whose pid is 0.
        if (thisOptCtl && parent != null) {
            DynamicObject handleParent = parent;
            while (handleParent != null) {
                boolean pOptCtl = handleParent.getBoolean("checkbox");
                if (pOptCtl) {
                    break;
                }
                handleParent.set("checkbox", true);// 此处不设置禁用,否则点击下级取消选中,不会联动取消选中上级
                Long pid = handleParent.getLong("pid");
                if (pid == 0) {// 顶级退出递归
                    break;
                }
                handleParent = this.getParentInfo(bomTreeEntrys, pid);
            }
        }
    }

    /**
     * Adds the component's material id to the Base64-serialised set kept under qtyopt, which
     * isQtyOpt reads at save time.
     */
    private void setPageCacheCtrlQty(DynamicObject entryDO) {
        String qtyOpt = this.getView().getPageCache().get("qtyopt");
        Set<Long> qtyoptSet = new HashSet<>(4);
        if (StringUtils.isNotBlank(qtyOpt)) {
            qtyoptSet = SerializationUtils.deSerializeFromBase64(qtyOpt);
        }
        if (qtyoptSet == null) {
            qtyoptSet = new HashSet<>(4);
        }
        DynamicObject matDO = entryDO.getDynamicObject("entrymaterialid");
        long matPk = matDO != null ? matDO.getLong("id") : 0;
        if (matPk > 0) {
            qtyoptSet.add(matPk);
            this.getPageCache().put("qtyopt", SerializationUtils.serializeToBase64(qtyoptSet));
        }
    }

    /**
     * 判断组件是否只参与配置而不展示，此类组件放入隐藏列表
     * 
     * @param dynamicObject 超级BOM组件分录
     * @param object 树形分录行
     * @return true:不展示且不再递归
     */
    private boolean onlyConfigData(DynamicObject dynamicObject, DynamicObject object, String pnum, Long pid, int index, String optioncontrol, long superBomEntryId) {
        // A component without a material is skipped entirely. With the configurable open type, a
        // component is hidden when four things hold: its material uses no auxiliary properties,
        // configproperties is neither 2 nor 3, it is not quantity controllable, and it is neither
        // optional nor preferred. Such a component is copied, checked, into this page's list in
        // the static Productconfig map instead of the tree. The list lives until pageRelease or an
        // organisation change removes it.
        boolean flag = !dynamicObject.getBoolean("qtyopt") && !dynamicObject.getBoolean("opt")
                && !dynamicObject.getBoolean("preferopt");
        boolean onlyConfigData = false;
        DynamicObject matObj = dynamicObject.getDynamicObject("entrymaterialid");
        if (matObj == null) {
            return true;
        }
        String configproperties = matObj.getString("configproperties");// 仅限配置
        if (StringUtils.equals(this.getPageCache().get("bomopentype"), BOMOpenTypeEnum.CONFIGURABLE.getValue())) {
            Boolean isUseAuxpty = false;
            Object tempObj = dynamicObject.get("entrymaterialid");
            if (StringUtils.isNotBlank(tempObj)) {
                isUseAuxpty = this.isUseAuxpty((DynamicObject) tempObj);
            }
            List<DynamicObject> hidelist = (List<DynamicObject>) Productconfig.getHiddenMap().get(getView().getPageId());
            if (!isUseAuxpty && !"2".equals(configproperties) && !"3".equals(configproperties) && flag) {
                if (null == hidelist) {
                    hidelist = new ArrayList<>();
                }
                DynamicObject target = new DynamicObject(object.getDynamicObjectType());
                this.copyProperies(dynamicObject, target, pnum, pid, index, optioncontrol, superBomEntryId);
                target.set("checkbox", true);
                hidelist.add(target);
                Productconfig.getHiddenMap().put(getView().getPageId(), hidelist);
                onlyConfigData = true;
            }
        }
        return onlyConfigData;
    }

    /**
     * 调用自己进行递归查询
     * 
     * @param superBomIds
     * @param bomTreeEntrys
     * @param pnum
     * @param bomentry
     * @param bomTreeEntry
     * @param isRepectDynamicObject
     */
    private void callSelf(QFilter superBomIds, DynamicObjectCollection bomTreeEntrys, String pnum,
            DynamicObject bomentry, DynamicObject bomTreeEntry, Map<String, Long> isRepectDynamicObject) {
        // Finds the lower-level super BOM of the component's material, using the org and type
        // filter plus status C and enable 1. Its entries are expanded under the component with
        // that BOM's optioncontrol. A material without such a BOM ends the branch.
        Long materialId = bomentry.getDynamicObject("entrymaterialid").getLong("id");
        QFilter material = new QFilter("materialid", "=", materialId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter[] allDataFilter = new QFilter[] {material, superBomIds, status, enable};
        DynamicObject bomObj =
                BusinessDataServiceHelper.loadSingle("pdm_mftbom", this.getSelectItems(), allDataFilter);
        if (bomObj != null) {
            String optioncontrol = bomObj.getString("optioncontrol");
            DynamicObjectCollection bomEntryObjs = bomObj.getDynamicObjectCollection("entry");
            this.getEntryDataSet(bomEntryObjs, bomTreeEntrys, pnum,
                    bomentry.getLong("id"), superBomIds, bomTreeEntry,
                    isRepectDynamicObject, optioncontrol);
        }
    }

    /**
     * 获取递归子级已存在的值
     * 
     * @param decs
     * @param pid
     * @return
     */
    private DynamicObject getParentInfo(DynamicObjectCollection decs, Long pid) {
        // Linear search by id. Returns null for pid 0 or any id not yet in the collection.
        DynamicObject parent = null;
        for (DynamicObject dynamicObject : decs) {
            if (dynamicObject.getLong("id") == pid) {
                parent = dynamicObject;
                break;
            }
        }
        return parent;
    }

    /**
     * 物料启用辅助属性时辅助属性可编辑
     */
    private void setAuxproperty(DynamicObject material, int rowNum) {
        // Enables auxiliary property editing on grid row rowNum only for materials that use
        // auxiliary properties.
        Boolean isAUXPTY = this.isUseAuxpty(material);
        this.getView().setEnable(isAUXPTY ? true : false, rowNum, "entryauxproperty");
    }

    /**
     * 是否维护辅助属性
     * 
     * @param materialObj
     * @return
     */
    private Boolean isUseAuxpty(DynamicObject materialObj) {
        // Memoised per material in the page cache as "true" or "false" under material_ followed by
        // its pk, so MaterialUtil is asked once per material per page.
        Boolean isUseAuxpty = false;
        IFormView gv = this.getView();
        IPageCache pc = gv.getPageCache();
        if (StringUtils.isBlank(materialObj)) {
            return isUseAuxpty;
        }
        StringBuilder sbCacheMaterialKey = new StringBuilder();
        sbCacheMaterialKey.append("material_");
        sbCacheMaterialKey.append(String.valueOf(materialObj.getPkValue()));
        String materialVal = pc.get(sbCacheMaterialKey.toString());
        if (StringUtils.isBlank(materialVal)) {
            isUseAuxpty = MaterialUtil.isUseAuxpty(materialObj);
            pc.put(sbCacheMaterialKey.toString(), String.valueOf(isUseAuxpty));
        } else {
            isUseAuxpty = Boolean.valueOf(pc.get(sbCacheMaterialKey.toString()));
        }
        return isUseAuxpty;
    }

    /**
     * 组件实体数据拷贝
     */
    private void copyProperies(DynamicObject source, DynamicObject target, String pnum, Long pid,
            int index, String optioncontrol, long superBomEntryId) {
        // seq is the position among siblings plus 2, and entryseq carries the dotted path used for
        // sorting and cycle checks.
        target.set("seq", index + 2);
        target.set("entryseq", pnum);
        target.set("pid", pid);
        target.set("id", source.get("id"));
        target.set("entrytype", source.get("entrytype"));
        target.set("entrymaterial", source.getDynamicObject("entrymaterialid"));
        target.set("entryunit", source.getDynamicObject("entryunit"));
        target.set("entryversion", source.getDynamicObject("entryversion"));
        target.set("entryauxproperty", source.get("entryauxproperty"));
        target.set("entryqtytype", source.get("entryqtytype"));
        BigDecimal sourceQtyNumer = source.getBigDecimal("entryqtynumerator");
        BigDecimal sourceQtyDenom = source.getBigDecimal("entryqtydenominator");
        boolean isQtyOpt = source.getBoolean("qtyopt");// 可控用量
        // Example: min 2 and max 4 with a source 1/1. Since 1 is below 2 x 1, the row gets 2/1,
        // while a source 3/1 is kept. A denominator of 0 or below gives 1/1.
        if (sourceQtyDenom.compareTo(BigDecimal.ZERO) > 0) {
            // A ratio outside the range resets the row to min over 1.
            BigDecimal maxQtyopt = target.getBigDecimal("maxqtyopt");
            BigDecimal minQtyopt = target.getBigDecimal("minqtyopt");

            if (isQtyOpt && !isQtyInRange(minQtyopt, maxQtyopt, sourceQtyNumer, sourceQtyDenom)) {
                target.set("entryqtynumerator", minQtyopt);
                target.set("entryqtydenominator", BigDecimal.ONE);
            } else {
                target.set("entryqtynumerator", source.getBigDecimal("entryqtynumerator"));
                target.set("entryqtydenominator", source.getBigDecimal("entryqtydenominator"));
            }
        } else {
            target.set("entryqtynumerator", BigDecimal.ONE);
            target.set("entryqtydenominator", BigDecimal.ONE);
        }

        target.set("entryqty", source.get("entryqty"));
        target.set("entryfixscrap", source.getBigDecimal("entryfixscrap"));
        target.set("entryscraprate", source.getBigDecimal("entryscraprate"));
        target.set("entryvaliddate", source.get("entryvaliddate"));
        target.set("entryinvaliddate", source.get("entryinvaliddate"));
        target.set("mutuexcopt", source.get("mutuexcopt"));
        target.set("opt", source.getBoolean("opt"));
        target.set("optioncontrol", optioncontrol);
        target.set("superbomentryid", superBomEntryId);
    }

    /**
     * 循环引用抛出 死节点seq以及异常提示
     * 
     * @param selfNum 自身的序号
     */
    private boolean isRepeatBom(String pnum, String selfNum, DynamicObject dynamicObject, Map<String, Long> isRepectDynamicObject) {
        // Walks the ancestors of selfNum by cutting off the last segment: "1.3.2" checks "1.3",
        // then "1". If an ancestor's recorded material equals this component's, the message with
        // selfNum is shown and true is returned. Siblings are not compared, so the same material
        // twice under one parent is allowed.
        boolean retFlag = false;
        Long materialId = dynamicObject.getDynamicObject("entrymaterialid").getLong("id");
        int length = selfNum.split("\\.").length;
        String rowNum = selfNum;
        for (int i = 0; i < length; i++) {
            int lastIndex = rowNum.lastIndexOf('.');
            if (lastIndex <= 0) {
                break;
            }
            rowNum = rowNum.substring(0, lastIndex);
            if (isRepectDynamicObject.get(rowNum).longValue() == materialId.longValue()) {
                this.getView().showMessage(String.format(MESSAGE, selfNum));
                retFlag = true;
            }
        }
        return retFlag;
    }

    @Override
    public void pageRelease(EventObject e) {
        // For pages opened outside pdm, no lock was taken, so only the hidden list is dropped.
        super.pageRelease(e);
        // For pdm the lock that preOpenForm set in the parent page cache is removed.
        FormShowParameter paras = this.getFormShowParameter();
        String appId = paras.getAppId();
        if ("pdm".equals(appId)) {
            IPageCache pcPageCache = this.getParentPageCache();
            if (pcPageCache != null && paras != null) {
                pcPageCache.remove(this.getOnlyPageCacheKey(paras));
            }
        }
        // Without this, the static map would keep this page's hidden rows after the page is gone.
        Productconfig.getHiddenMap().remove(getView().getPageId());
    }

    /**
     * 关闭时返回配置号以便再次进入页面还是原配置清单
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Outside pdm the unsaved-change check is turned off. The parent always receives
        // configCodeBack: the id of the header's masterconfigcode, or 0 when none is set.
        super.beforeClosed(e);
        IDataModel model = getModel();
        IFormView view = getView();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String appId = fsp.getAppId();
        if (!"pdm".equals(appId)) {
            e.setCheckDataChange(false);
        }
        Object masterConfigcode = model.getValue("masterconfigcode");
        Long configCodePK = 0L;
        if (masterConfigcode instanceof DynamicObject) {
            configCodePK = ((DynamicObject) masterConfigcode).getLong("id");
        }
        Map<String, Long> resultParam = new HashMap<>(2);
        resultParam.put("configCodeBack", configCodePK);
        view.returnDataToParent(resultParam);
    }
}
