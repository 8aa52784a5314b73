package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.DistributModeEnum;
import kd.mmc.pdm.common.helper.PDMProMaterDTHelper;
import kd.mmc.pdm.common.objectbeen.StepEntryObj;
import kd.mmc.pdm.common.util.BOMQueryObject;
import kd.mmc.pdm.common.util.PDMDateUtil;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

/**
 * Form plugin that lays out the main product's BOM as a tree and allocates its components, holding
 * the working lists in the page cache between requests.
 */
public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(PDMProMaterDTBPlugin.class);

    private static final String PDM_DTBQTY = "pdm_dtbqty";
    private static final String PDM_DELDTBQTY = "pdm_delqty";
    private static final String BD_MATERIALMFTINFO = "bd_materialmftinfo";
    private static final String BD_MEASUREUNITS = "bd_measureunits";
    private static final String BD_AUXPROPERTY = "bd_auxproperty";

    private static final String WORKPROENTRY = "workprocedure";
    private static final String NOTALLOCATENTRY = "notallocatentry";
    private static final String STEPENTRY = "stepentry";
    private static final String SUBVIRTUALENTRY = "subvirtualentry";
    private static final String VIRTUALENTRY = "virtualentry";
    private static final String DTBMATERENTRY = "dtbmaterentry";
    private static final String DTBSTEPENTRY = "dtbstepentry";
    private static final String DTBVIRTUALENTRY = "dtbvirtualentry";
    private static final String DTBSUBVIRTUALENTRY = "dtbsubvirtualentry";

    private static final String ROOT = "root";
    private static final String CURNODEID = "curNodeId";

    // 主物料数量分录
    private static final String QTYENTRY = "qtyentry";
    private static final String DTBQTYENTRY = "dtbqtyentry";

    private static final String BOM = "bom";
    private static final String PRODUCT = "product";
    private static final String PROCESSROUTE = "processroute";
    private static final String PDM_BOM = "pdm_mftbom";
    private static final String TREEVIEWAP = "treeviewap";
    private static final String NOT_VIRTUAL = "not_virtual";
    private static final String MAIN_PRODUCT = "material";
    private static final String ISINTEGRITY = "isintegrity";
    private static final String BOM_VERSION = "version";

    // BOM类型
    private static final String BOM_TYPE = "type";

    // BOM子项
    private static final String BOM_ENTRY = "entry";

    public static final String DISTRIBUT = "distribut";

    // entrys
    private static final String ENTRY_ATTR = "entrymaterialattr";
    private static final String ENTRY_BOMVERSION = "entryversion";
    private static final String ENTRY_MATERIAL = "entrymaterial";
    private static final String ENTRY_QTYTYPE = "entryqtytype";
    /**
     * These lists are static, so initTree empties all six before refilling them for the current
     * BOM.
     */
    private static final List<BOMQueryObject> NOTALLOCATENTRYLIST = new ArrayList();
    private static final List<StepEntryObj> STEPENTRYLIST = new ArrayList();
    private static final List<BOMQueryObject> VIRTUALENTRYLIST = new ArrayList();
    private static final List<BOMQueryObject> SUBVIRTUALENTRYLIST = new ArrayList();

    /**
     * The DIS lists hold the same objects as their counterparts, so a change made through one list
     * shows in the other until both are serialized.
     */
    private static final List<BOMQueryObject> DISNOTALLOCATENTRYLIST = new ArrayList();
    private static final List<BOMQueryObject> DISSTEPENTRYLIST = new ArrayList();

    /**
     * Page cache keys under which setDTBPageCache stores each list as JSON.
     */
    private static final String KEY_NOTALLOCATENTRYLIST = "NOTALLOCATENTRYLIST";
    private static final String KEY_STEPENTRYLIST = "STEPENTRYLIST";
    private static final String KEY_VIRTUALENTRYLIST = "VIRTUALENTRYLIST";
    private static final String KEY_SUBVIRTUALENTRYLIST = "SUBVIRTUALENTRYLIST";
    private static final String KEY_DISNOTALLOCATENTRYLIST = "DISNOTALLOCATENTRYLIST";
    private static final String KEY_DISSTEPENTRYLIST = "DISSTEPENTRYLIST";

    @Override
    public void afterBindData(EventObject arg0) {
        // The product is read-only here.
        getView().setEnable(Boolean.FALSE, new String[] { PRODUCT });
        TreeView materTree = getControl("treeviewap");
        if (materTree == null) {
            return;
        }
        materTree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "PDMProMaterDTBPlugin_0", "mmc-pdm-formplugin", new Object[0]));
        root.setParentid("");
        root.setId("0");
        root.setIsOpened(false);
        materTree.addNode(root);
        String rootStr = SerializationUtils.toJsonString(root);
        getPageCache().put("root", rootStr);
        // Every entry grid starts read-only.
        getView().setEnable(Boolean.FALSE,
                new String[] { NOTALLOCATENTRY, STEPENTRY, VIRTUALENTRY, SUBVIRTUALENTRY, WORKPROENTRY, DTBMATERENTRY, DTBSTEPENTRY, DTBVIRTUALENTRY, DTBSUBVIRTUALENTRY, QTYENTRY, DTBQTYENTRY });
        DynamicObject bom = (DynamicObject) getModel().getValue("bom");
        if (bom != null && bom.getPkValue() != null) {
            // Reloads the BOM with the helper's field list so initTree can read the entry rows,
            // version, type and replace number.
            DynamicObject newbom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(),
                    "pdm_mftbom",
                    PDMProMaterDTHelper.getSelectBOMField());
            if (newbom != null) {
                initTree(newbom);
            }
        }
        // Remembers the default tab of each tab control.
        getPageCache().put("tabpageap", "tabpageap");
        getPageCache().put("tabpageapdtb", "tabpageap51");
        setRowColor();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Assumes the change set has at least one element.
        ChangeData changeData = changeSet[0];
        switch (key) {
            case BOM:
                setEffectAndInvalidDate(getModel());
                break;
            case DISTRIBUT:
                Object newValue = changeData.getNewValue();
                // A missing old mode counts as DISORDER, so there is always a value to store for
                // the confirm callback.
                Object oldValue = changeData.getOldValue() == null ? DistributModeEnum.DISORDER.getCode()
                        : changeData.getOldValue();
                if (Objects.nonNull(newValue)) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(DTBMATERENTRY);
                    if (!entryEntity.isEmpty()) {
                        // Kept in the page cache because the confirm answer arrives in a later
                        // request.
                        getPageCache().put("distributoldValue", oldValue.toString());
                        String msg = ResManager.loadKDString("已存在分配的组件，“分配方式”变化将会重置分配结果，是否确定修改？",
                                "PDMProMaterDTBPlugin_1", "mmc-pdm-formplugin", new Object[0]);
                        // The callback is keyed by DISTRIBUT.
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DISTRIBUT);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    } else {
                        // With nothing allocated yet, the new mode is applied at once without
                        // asking.
                        changeDTBQuery(newValue.toString());
                    }
                }
                break;
            case "effectdate":
                break;
            case "invaliddate":
                break;
        }
    }

    private void setEffectAndInvalidDate(IDataModel modle) {
        DynamicObject bom = (DynamicObject) modle.getValue(BOM);
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so this is 1 February 2029 at midnight.
        calendar.set(2029, 1, 1, 0, 0, 0);
        Date defalutInvalidDate = calendar.getTime();

        if (bom == null) {
            // With no BOM, effectdate gets today as a yyyy-MM-dd string and invaliddate the
            // default Date, and the page data is cleared.
            modle.setValue("effectdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            modle.setValue("invaliddate", defalutInvalidDate);
            cleanData();
            return;
        }
        Long bomPkValue = (Long) bom.getPkValue();
        QFilter qfilter = new QFilter("id", "=", bomPkValue);
        DynamicObjectCollection bomConllection = QueryServiceHelper.query(PDM_BOM,
                "version.effectdate,version.invaliddate",
                new QFilter[] { qfilter });
        if (bomConllection == null || bomConllection.isEmpty()) {
            modle.setValue("effectdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            modle.setValue("invaliddate", defalutInvalidDate);
        } else {
            // Only the first row is used. A null date leaves that field as it was.
            DynamicObject bomDynamic = (DynamicObject) bomConllection.get(0);
            Date effectDate = (Date) bomDynamic.get("version.effectdate");
            Date invalidDate = (Date) bomDynamic.get("version.invaliddate");
            if (effectDate != null) {
                modle.setValue("effectdate", new SimpleDateFormat("yyyy-MM-dd").format(effectDate));
            }
            if (invalidDate != null) {
                modle.setValue("invaliddate", new SimpleDateFormat("yyyy-MM-dd").format(invalidDate));
            }
        }
    }

    private void changeProcess() {
        DynamicObject process = (DynamicObject) getModel().getValue(PROCESSROUTE);
        if (process == null) {
            return;
        }
        DynamicObjectCollection processEntry = process.getDynamicObjectCollection("processentry");
        // Clears the old steps first so the new route's steps are not added after them.
        if ((getModel().getEntryEntity(WORKPROENTRY) != null)
                && (!getModel().getEntryEntity(WORKPROENTRY).isEmpty())) {
            getModel().deleteEntryData(WORKPROENTRY);
        }
        setWorkProcessEntryValue(processEntry);
        // Allocation depends on the steps, so it is rebuilt with the current mode.
        String mode = (String) getModel().getValue(DISTRIBUT);
        changeDTBQuery(mode);
    }

    private void changeBOM(IDataModel model, IFormView view) {
        DynamicObject bom = (DynamicObject) model.getValue(BOM);
        if (bom == null) {
            return;
        }

        DynamicObject newbom = PDMProMaterDTHelper.queryBOMData(bom.getPkValue());
        if (newbom == null) {
            return;
        }

        // Fields are copied from the BOM first. initTree then refills the lists and page cache
        // that changeDTBQuery reads, so these three calls must stay in this order.
        PDMProMaterDTHelper.setOtherFieldValueByBOM(model, view, newbom);
        initTree(newbom);
        String dtbMode = (String) model.getValue(DISTRIBUT);
        changeDTBQuery(dtbMode);
    }

    public void afterCreateNewData(EventObject e) {
        getModel().setValue("effectdate", PDMDateUtil.getDate(new Date()));
    }

    public void afterF7Select(AfterF7SelectEvent e) {
        BasedataEdit basedataEdit = ((BasedataEdit) e.getSource());
        if (basedataEdit == null) {
            return;
        }
        String key = basedataEdit.getFieldKey();
        if (StringUtils.equals(key, PDMProMaterDTBPlugin.BOM)) {
            IDataModel model = getModel();
            IFormView view = getView();
            changeBOM(model, view);
        } else if (StringUtils.equals(key, PROCESSROUTE)) {
            changeProcess();
        }
    }

    /**
     * 初始化树
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void initTree(DynamicObject bom) {
        if (bom == null) {
            return;
        }
        // Cleared before the tree control check, so the lists are empty even if the tree is
        // absent.
        NOTALLOCATENTRYLIST.clear();
        STEPENTRYLIST.clear();
        VIRTUALENTRYLIST.clear();
        SUBVIRTUALENTRYLIST.clear();
        DISNOTALLOCATENTRYLIST.clear();
        DISSTEPENTRYLIST.clear();
        TreeView materTree = this.getControl("treeviewap");
        if (materTree == null) {
            return;
        }
        materTree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "PDMProMaterDTBPlugin_0", "mmc-pdm-formplugin", new Object[0]));
        root.setParentid("");
        root.setId("0");
        root.setIsOpened(false);
        materTree.addNode(root);

        // Without a main product only the root node is left.
        DynamicObject mainProduct = (DynamicObject) bom.getDynamicObject(MAIN_PRODUCT);
        if (mainProduct == null) {
            return;
        }
        String id = mainProduct.getString("id");
        String name = mainProduct.getString("masterid.name") + "["
                + mainProduct.getString("masterid.number") + "]";
        // Node ids: root is "0", the main product node uses the material id, and each component
        // node uses its BOM entry row id with the material id as parent.
        TreeNode mainM = new TreeNode("0", id, name);
        root.addChild(mainM);
        root.setIsOpened(true);

        DynamicObjectCollection materCol = bom.getDynamicObjectCollection(BOM_ENTRY);
        String dtbMode = (String) this.getModel().getValue(DISTRIBUT);
        // A blank mode becomes DISORDER in both the model and the page cache.
        if (dtbMode == null || dtbMode.trim().length() == 0) {
            dtbMode = DistributModeEnum.DISORDER.getCode();
            getModel().setValue(DISTRIBUT, DistributModeEnum.DISORDER.getCode());
        }
        getPageCache().put(DISTRIBUT, dtbMode);
        Object version = bom.get(BOM_VERSION);
        Date effectDate = null;
        Date invalidDate = null;
        if (!Objects.isNull(version)) {
            // Reloaded so the version's own effectdate and invaliddate can be read.
            DynamicObject bomversion = (DynamicObject) version;
            bomversion = BusinessDataServiceHelper.loadSingle(bomversion.getPkValue(),
                    "bd_bomversion_new");
            Object effectDateObj = bomversion.get("effectdate");
            if (effectDateObj instanceof Date) {
                effectDate = PDMDateUtil.getDate((Date) effectDateObj);
            }
            Object invalidDateObj = bomversion.get("invaliddate");
            if (invalidDateObj instanceof Date) {
                invalidDate = PDMDateUtil.getDate((Date) invalidDateObj);
            }
        }
        for (DynamicObject row : materCol) {
            // 按照配方引用的BOM生效性和失效区间，取其下生效的物料构建树结构
            Date invalidDate_zj = row.getDate("entryinvaliddate");
            Date effectDate_zj = row.getDate("entryvaliddate");
            Map<String, Date> paraMap = new HashMap<>();
            // The row is skipped only when both ranges are fully known and do not overlap.
            // Touching ends still overlap because before and after are strict. Otherwise the
            // overlap is passed on: BOM day 10 to day 20 and row day 15 to day 30 give day 15 to
            // day 20. If the BOM has only one of its two dates, or the row lacks a date, paraMap
            // stays empty.
            if (effectDate != null && invalidDate != null && invalidDate_zj != null
                    && effectDate_zj != null) {
                // BOM本身的失效区间与其下子物料失效区间没有交集，则不继续构建树结构，否则，取交集部分为参数
                if (invalidDate_zj.before(effectDate) || effectDate_zj.after(invalidDate)) {
                    continue;
                } else {
                    Date subEffectDate = null;
                    if (effectDate_zj.after(effectDate)) {
                        subEffectDate = effectDate_zj;
                    } else {
                        subEffectDate = effectDate;
                    }
                    Date subInvalidDate = null;
                    if (invalidDate_zj.after(invalidDate)) {
                        subInvalidDate = invalidDate;
                    } else {
                        subInvalidDate = invalidDate_zj;
                    }
                    paraMap.put("subEffectDate", subEffectDate);
                    paraMap.put("subInvalidDate", subInvalidDate);
                }
            }

            // 如果BOM本身未维护失效期间，取其下子物料生效期间
            if (effectDate == null && invalidDate == null) {
                // The BOM has no range, so the row's own dates are used even if null.
                paraMap.put("subEffectDate", effectDate_zj);
                paraMap.put("subInvalidDate", invalidDate_zj);
            }

            DynamicObject entryMater = row.getDynamicObject(ENTRY_MATERIAL);
            if (entryMater == null) {
                ErrorCode ec = new ErrorCode("material", ResManager.loadKDString("BOM分录物料为空。",
                        "PDMProMaterDTBPlugin_2", "mmc-pdm-formplugin", new Object[0]));
                // Any row without a material stops the whole tree build.
                throw new KDBizException(ec, new Object[0]);
            }
            DynamicObject bomVersion = row.getDynamicObject(ENTRY_BOMVERSION);
            String mainProId = entryMater.getString("id");
            String nodeName = entryMater.getString("masterid.name") + "["
                    + entryMater.getString("masterid.number") + "]";

            // A random id ties this allocation object to the child nodes loaded below.
            Long entryId = ProMaterDTBUtil.getRandNum();
            BOMQueryObject dtbObject = ProMaterDTBUtil.geMaterDTBObject(bom, row, 0L,
                    entryId,
                    new BigDecimal("1"), new BigDecimal("1"));

            // 数量分录
            String qtyType = row.getString(ENTRY_QTYTYPE).trim();
            // Only qty type "C" gets a step quantity entry, built with 1/1.
            if ("C".equals(qtyType)) {
                dtbObject.setQtyentry(PDMProMaterDTHelper.queryStepEntry(row,
                        new BigDecimal("1"), new BigDecimal("1")));
            }

            // Every component in range starts out unallocated.
            NOTALLOCATENTRYLIST.add(dtbObject);
            DISNOTALLOCATENTRYLIST.add(dtbObject);

            String longId = row.getString("id");
            TreeNode node1 = new TreeNode(id, longId, nodeName);
            Boolean isJumpLevel = row.getBoolean("entryisjumplevel");
            // Jump-level rows are shown in blue and expanded with the sub-BOM's children. The node
            // data keeps mole and fixScrap for later quantity work.
            if (isJumpLevel) {
                node1.setColor("blue");
                DynamicObject bomType = bom.getDynamicObject(BOM_TYPE);
                // "0" stands in for a missing version, type, replace number or aux property.
                String bomVersionPk = bomVersion != null ? bomVersion.getPkValue().toString() : "0";
                String bomTypePk = bomType != null ? bomType.getPkValue().toString() : "0";
                BigDecimal qtymole = dtbObject.getQtymole();
                BigDecimal fixScrap = dtbObject.getFixscrap();

                DynamicObject bomReplace = bom.getDynamicObject("replaceno");
                String bomReplacePK = bomReplace != null ? bomReplace.getPkValue().toString() : "0";
                DynamicObject entryauxproperty = row.getDynamicObject("entryauxproperty");
                String entryauxpropertyId =
                        entryauxproperty != null ? entryauxproperty.getPkValue().toString() : "0";

                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("mole", qtymole);
                dataMap.put("fixScrap", fixScrap);
                node1.setData(dataMap);

                List<TreeNode> childes =
                        loadChildNodes(paraMap, bomReplacePK, entryauxpropertyId, mainProId,
                                bomVersionPk, entryId,
                                qtymole, dtbObject.getQtydeno(), bomTypePk, longId);
                if ((childes != null) && (childes.size() > 0)) {
                    node1.addChildren(childes);
                }
            }
            mainM.addChild(node1);
        }
        // The tree and the lists are cached together so later requests see the same BOM state.
        String rootString = SerializationUtils.toJsonString(root);
        getPageCache().put("root", rootString);
        setDTBPageCache();
    }

    /**
     * Writes all six lists, including empty ones, so no stale cached value remains.
     */
    private void setDTBPageCache() {
        String str = SerializationUtils.toJsonString(NOTALLOCATENTRYLIST);
        getPageCache().put(KEY_NOTALLOCATENTRYLIST, str);
        str = SerializationUtils.toJsonString(STEPENTRYLIST);
        getPageCache().put(KEY_STEPENTRYLIST, str);
        str = SerializationUtils.toJsonString(VIRTUALENTRYLIST);
        getPageCache().put(KEY_VIRTUALENTRYLIST, str);
        str = SerializationUtils.toJsonString(SUBVIRTUALENTRYLIST);
        getPageCache().put(KEY_SUBVIRTUALENTRYLIST, str);

        str = SerializationUtils.toJsonString(DISNOTALLOCATENTRYLIST);
        getPageCache().put(KEY_DISNOTALLOCATENTRYLIST, str);
        str = SerializationUtils.toJsonString(DISSTEPENTRYLIST);
        getPageCache().put(KEY_DISSTEPENTRYLIST, str);
    }

}
