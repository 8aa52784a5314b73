/*
 * Distributes the component materials of a manufacturing BOM over the operations of a chosen
 * process route on a form. Choosing a BOM runs changeBOM and initTree, which walk the BOM entries
 * into a material tree and into lists of BOMQueryObject. Jump-level rows recurse through
 * loadChildNodes and queryBOMEntry, and the tree and lists are kept as JSON in the page cache.
 * changeDTBQuery clears the grids and refills the not-allocated entry from that cache for the
 * chosen mode. Allocate and remove operations, some finished in closedCallBack after a quantity
 * dialog, move quantity, fixed scrap and step amounts between notallocatentry/qtyentry and
 * dtbmaterentry/dtbqtyentry. Rows are paired by long id and operation entry id.
 */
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
import java.util.Collection;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.control.TreeEntryGrid;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.bos.algo.DataSet;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;

/**
 * Implements listeners for tree clicks, F7 selection, tab selection, search and grid row clicks.
 * registerListener attaches the F7, tab, search and row-click listeners to their controls, and the
 * matching callback methods below act on them.
 */
public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(PDMProMaterDTBPlugin.class);

    /**
     * Form ids of the two modal quantity dialogs. adistribut and bdistribut open the allocate
     * dialog and adeldistribut and bdeldistribut open the remove dialog, though they pass the same
     * ids as string literals.
     */
    private static final String PDM_DTBQTY = "pdm_dtbqty";
    private static final String PDM_DELDTBQTY = "pdm_delqty";
    /**
     * Basedata entity names declared for lookups; the methods shown here query pdm_mftbom and
     * bd_bomversion_new by literal instead.
     */
    private static final String BD_MATERIALMFTINFO = "bd_materialmftinfo";
    private static final String BD_MEASUREUNITS = "bd_measureunits";
    private static final String BD_AUXPROPERTY = "bd_auxproperty";

    /**
     * Entry keys of the form's grids. WORKPROENTRY holds the route operations, NOTALLOCATENTRY the
     * components still to allocate and DTBMATERENTRY the components already allocated. The virtual
     * and step entries are only cleared and refreshed in this class.
     */
    private static final String WORKPROENTRY = "workprocedure";
    private static final String NOTALLOCATENTRY = "notallocatentry";
    private static final String STEPENTRY = "stepentry";
    private static final String SUBVIRTUALENTRY = "subvirtualentry";
    private static final String VIRTUALENTRY = "virtualentry";
    private static final String DTBMATERENTRY = "dtbmaterentry";
    private static final String DTBSTEPENTRY = "dtbstepentry";
    private static final String DTBVIRTUALENTRY = "dtbvirtualentry";
    private static final String DTBSUBVIRTUALENTRY = "dtbsubvirtualentry";

    /**
     * Page-cache keys: "root" holds the serialized material tree read by search, alldistribut,
     * alldeldistribut and saveAlldistribut, and "curNodeId" the last clicked or searched node.
     */
    private static final String ROOT = "root";
    private static final String CURNODEID = "curNodeId";

    // 主物料数量分录
    private static final String QTYENTRY = "qtyentry";
    /**
     * Key of the step sub-entry under each allocated row. Each of its rows points back to a
     * qtyentry row through dtbsubstepqtyentryid.
     */
    private static final String DTBQTYENTRY = "dtbqtyentry";

    /**
     * Header field keys. BOM and PROCESSROUTE are the two F7 fields whose changes rebuild the tree
     * and the operation list, and PRODUCT is read when filtering routes.
     */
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

    /**
     * Distribution-mode field key. It is also the confirm callback id used when a mode change
     * would reset existing allocations, and the page-cache key of the last applied mode.
     */
    public static final String DISTRIBUT = "distribut";

    // entrys
    private static final String ENTRY_ATTR = "entrymaterialattr";
    /**
     * Field names inside a BOM entry row, read by initTree for each component's version, material
     * and quantity type.
     */
    private static final String ENTRY_BOMVERSION = "entryversion";
    private static final String ENTRY_MATERIAL = "entrymaterial";
    private static final String ENTRY_QTYTYPE = "entryqtytype";
    /**
     * These lists belong to this plugin instance, and initTree empties all six before refilling
     * them for the current BOM.
     */
    private final List<BOMQueryObject> NOTALLOCATENTRYLIST = new ArrayList();
    /**
     * The step list is cleared and cached alongside the others, but initTree adds nothing to it.
     */
    private final List<StepEntryObj> STEPENTRYLIST = new ArrayList();
    private final List<BOMQueryObject> VIRTUALENTRYLIST = new ArrayList();
    private final List<BOMQueryObject> SUBVIRTUALENTRYLIST = new ArrayList();

    /**
     * Each BOMQueryObject built by initTree and queryBOMEntry is added to both a plain and a DIS
     * list. ORDER mode fills the grid from NOTALLOCATENTRYLIST, and any other mode uses
     * DISNOTALLOCATENTRYLIST, which is then filtered again when the grid is filled.
     */
    private final List<BOMQueryObject> DISNOTALLOCATENTRYLIST = new ArrayList();
    private final List<BOMQueryObject> DISSTEPENTRYLIST = new ArrayList();

    /**
     * Page-cache keys under which setDTBPageCache stores each list as JSON. getDTBPageCache reads
     * them back with identical string literals, so renaming one side breaks the restore.
     */
    private static final String KEY_NOTALLOCATENTRYLIST = "NOTALLOCATENTRYLIST";
    private static final String KEY_STEPENTRYLIST = "STEPENTRYLIST";
    private static final String KEY_VIRTUALENTRYLIST = "VIRTUALENTRYLIST";
    private static final String KEY_SUBVIRTUALENTRYLIST = "SUBVIRTUALENTRYLIST";
    private static final String KEY_DISNOTALLOCATENTRYLIST = "DISNOTALLOCATENTRYLIST";
    private static final String KEY_DISSTEPENTRYLIST = "DISSTEPENTRYLIST";

    /**
     * Resets the tree to a lone root node with id "0" and caches it. If the bound record already
     * has a BOM, the tree and lists are rebuilt from a cached load of that BOM. Default tab keys
     * are then seeded so that allocate and remove operations before any tab click pick the
     * material pages. Finally setRowColor greys the rows that have a parent.
     */
    @Override
    public void afterBindData(EventObject arg0) {
        // The product field cannot be edited; processRouteBeforF7Select reads it to find candidate
        // routes.
        getView().setEnable(Boolean.FALSE, new String[] { PRODUCT });
        TreeView materTree = getControl("treeviewap");
        // Without a tree control the method stops before locking the grids or rebuilding anything.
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
        // The bare root is cached so that search and the batch operations can deserialize a tree
        // even when no BOM is set; initTree replaces this entry.
        String rootStr = SerializationUtils.toJsonString(root);
        getPageCache().put("root", rootStr);
        // All allocation grids are disabled for direct editing, so their values change only
        // through the operations in this plugin.
        getView().setEnable(Boolean.FALSE,
                new String[] { NOTALLOCATENTRY, STEPENTRY, VIRTUALENTRY, SUBVIRTUALENTRY, WORKPROENTRY, DTBMATERENTRY, DTBSTEPENTRY, DTBVIRTUALENTRY, DTBSUBVIRTUALENTRY, QTYENTRY, DTBQTYENTRY });
        DynamicObject bom = (DynamicObject) getModel().getValue("bom");
        if (bom != null && bom.getPkValue() != null) {
            // The helper's field list decides which BOM properties initTree can read (material,
            // entry, version, type, replaceno). A missing cached BOM leaves the tree with only its
            // root.
            DynamicObject newbom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(),
                    "pdm_mftbom",
                    PDMProMaterDTHelper.getSelectBOMField());
            if (newbom != null) {
                initTree(newbom);
            }
        }
        // Seeds the last-selected tab of each tab group. afterDoOperation uses "tabpageap" to
        // choose between the material and step allocate variants, and "tabpageapdtb" between the
        // material and step remove variants.
        getPageCache().put("tabpageap", "tabpageap");
        getPageCache().put("tabpageapdtb", "tabpageap51");
        setRowColor();
    }

    /**
     * Reacts to header changes. Only the first change in the set is read. A BOM change refreshes
     * the validity dates. A mode change either asks for confirmation, when allocations exist, or
     * rebuilds the not-allocated grid at once.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        switch (key) {
            case BOM:
                setEffectAndInvalidDate(getModel());
                break;
            case DISTRIBUT:
                Object newValue = changeData.getNewValue();
                // A missing previous mode is treated as the DISORDER code, so declining the
                // confirm restores DISORDER instead of an empty value.
                Object oldValue = changeData.getOldValue() == null ? DistributModeEnum.DISORDER.getCode()
                        : changeData.getOldValue();
                if (Objects.nonNull(newValue)) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(DTBMATERENTRY);
                    if (!entryEntity.isEmpty()) {
                        // The old mode is cached because confirmCallBack runs in a later event and
                        // restores it from here when the user does not answer Yes.
                        getPageCache().put("distributoldValue", oldValue.toString());
                        String msg = ResManager.loadKDString("已存在分配的组件，“分配方式”变化将会重置分配结果，是否确定修改？",
                                "PDMProMaterDTBPlugin_1", "mmc-pdm-formplugin", new Object[0]);
                        // The callback id equals DISTRIBUT, which confirmCallBack matches to
                        // either rebuild for the new mode or put the old one back.
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DISTRIBUT);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    } else {
                        // With no allocated rows there is nothing to lose, so the grid is rebuilt
                        // for the new mode without asking.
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

    /**
     * Copies the selected BOM's version validity into the form's date fields. Without a BOM,
     * effectdate becomes today as a yyyy-MM-dd string, invaliddate a fixed default, and cleanData
     * empties the form. With a BOM, only the dates that are present are copied; the others keep
     * their previous values.
     */
    private void setEffectAndInvalidDate(IDataModel modle) {
        DynamicObject bom = (DynamicObject) modle.getValue(BOM);
        Calendar calendar = Calendar.getInstance();
        // Calendar.set takes a zero-based month and leaves the milliseconds of the current time
        // untouched, so the default is not an exact midnight instant.
        calendar.set(2029, 1, 1, 0, 0, 0);
        Date defalutInvalidDate = calendar.getTime();

        if (bom == null) {
            modle.setValue("effectdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            modle.setValue("invaliddate", defalutInvalidDate);
            // Clearing the BOM leaves no valid source for allocations, so cleanData also drops the
            // route, the operations and every allocation grid.
            cleanData();
            return;
        }
        // The cast assumes the BOM primary key is a Long; another key type fails here with a
        // ClassCastException.
        Long bomPkValue = (Long) bom.getPkValue();
        QFilter qfilter = new QFilter("id", "=", bomPkValue);
        DynamicObjectCollection bomConllection = QueryServiceHelper.query(PDM_BOM,
                "version.effectdate,version.invaliddate",
                new QFilter[] { qfilter });
        // When the BOM row is not found, the dates fall back to today and the default, but unlike
        // the null-BOM case the entries are kept.
        if (bomConllection == null || bomConllection.isEmpty()) {
            modle.setValue("effectdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            modle.setValue("invaliddate", defalutInvalidDate);
        } else {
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

    /**
     * Replaces the operation list with the processentry rows of the newly chosen route and then
     * rebuilds the allocation grids. Allocated rows point at operations by oprentryid, so
     * allocations from the previous route cannot be kept.
     */
    private void changeProcess() {
        DynamicObject process = (DynamicObject) getModel().getValue(PROCESSROUTE);
        if (process == null) {
            return;
        }
        DynamicObjectCollection processEntry = process.getDynamicObjectCollection("processentry");
        // Existing operation rows are deleted first; otherwise setWorkProcessEntryValue would
        // append the new route's operations after the old ones.
        if ((getModel().getEntryEntity(WORKPROENTRY) != null)
                && (!getModel().getEntryEntity(WORKPROENTRY).isEmpty())) {
            getModel().deleteEntryData(WORKPROENTRY);
        }
        setWorkProcessEntryValue(processEntry);
        // A null or blank mode makes changeDTBQuery take its non-ORDER branch and fill from
        // DISNOTALLOCATENTRYLIST.
        String mode = (String) getModel().getValue(DISTRIBUT);
        changeDTBQuery(mode);
    }

    /**
     * Rebuilds everything that depends on the BOM. The helper reloads the full BOM and copies its
     * other header values into the model. initTree rebuilds the tree and caches the lists, and
     * changeDTBQuery refills the grids from that cache. The order matters: changeDTBQuery reads
     * the cache that initTree has just written.
     */
    private void changeBOM(IDataModel model, IFormView view) {
        DynamicObject bom = (DynamicObject) model.getValue(BOM);
        if (bom == null) {
            return;
        }

        DynamicObject newbom = PDMProMaterDTHelper.queryBOMData(bom.getPkValue());
        if (newbom == null) {
            return;
        }

        PDMProMaterDTHelper.setOtherFieldValueByBOM(model, view, newbom);
        initTree(newbom);
        String dtbMode = (String) model.getValue(DISTRIBUT);
        changeDTBQuery(dtbMode);
    }

    /**
     * New records start with an effective date of today, normalized by PDMDateUtil.getDate.
     */
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("effectdate", PDMDateUtil.getDate(new Date()));
    }

    /**
     * Dispatches F7 results by field key: a new BOM rebuilds the tree and lists, and a new route
     * rebuilds the operation list. Both paths end in changeDTBQuery, which discards current
     * allocations.
     */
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
        // All six lists are cleared first so that choosing another BOM does not append its
        // components to those of the previous one.
        NOTALLOCATENTRYLIST.clear();
        STEPENTRYLIST.clear();
        VIRTUALENTRYLIST.clear();
        SUBVIRTUALENTRYLIST.clear();
        DISNOTALLOCATENTRYLIST.clear();
        DISSTEPENTRYLIST.clear();
        // If the tree control is missing, the method returns before setDTBPageCache, so the cache
        // still holds the lists of the previous build.
        TreeView materTree = this.getControl("treeviewap");
        if (materTree == null) {
            return;
        }
        materTree.deleteAllNodes();
        // The root is rebuilt exactly as in afterBindData: id "0", empty parent id and closed
        // until the main product is attached.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "PDMProMaterDTBPlugin_0", "mmc-pdm-formplugin", new Object[0]));
        root.setParentid("");
        root.setId("0");
        root.setIsOpened(false);
        materTree.addNode(root);

        // A BOM without a main product leaves only the root; no lists are cached.
        DynamicObject mainProduct = (DynamicObject) bom.getDynamicObject(MAIN_PRODUCT);
        if (mainProduct == null) {
            return;
        }
        String id = mainProduct.getString("id");
        String name = mainProduct.getString("masterid.name") + "["
                + mainProduct.getString("masterid.number") + "]";
        // TreeNode(parentId, id, text): the main product hangs under the root "0" and uses the
        // material id as its node id. Top-level component nodes below use this id as their parent.
        TreeNode mainM = new TreeNode("0", id, name);
        root.addChild(mainM);
        root.setIsOpened(true);

        DynamicObjectCollection materCol = bom.getDynamicObjectCollection(BOM_ENTRY);
        // A blank mode is replaced by DISORDER in both the model and the cache, so later lookups
        // of the mode always find a code.
        String dtbMode = (String) this.getModel().getValue(DISTRIBUT);
        if (dtbMode == null || dtbMode.trim().length() == 0) {
            dtbMode = DistributModeEnum.DISORDER.getCode();
            getModel().setValue(DISTRIBUT, DistributModeEnum.DISORDER.getCode());
        }
        // The applied mode is cached; the "query" operation compares the form's mode against it
        // and skips the rebuild when they are equal.
        getPageCache().put(DISTRIBUT, dtbMode);
        Object version = bom.get(BOM_VERSION);
        Date effectDate = null;
        Date invalidDate = null;
        // The version is reloaded from bd_bomversion_new to read its dates. Each date is kept only
        // when it really is a Date, otherwise it stays null and disables the intersection test
        // below.
        if (!Objects.isNull(version)) {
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
        // Each BOM entry becomes one BOMQueryObject in both lists and one node under the main
        // product. Jump-level entries also get their sub-BOM expanded as child nodes.
        for (DynamicObject row : materCol) {
            // 按照配方引用的BOM生效性和失效区间，取其下生效的物料构建树结构
            Date invalidDate_zj = row.getDate("entryinvaliddate");
            Date effectDate_zj = row.getDate("entryvaliddate");
            Map<String, Date> paraMap = new HashMap<>();
            // The intersection is computed only when all four dates exist. Example: version valid
            // from day 10 to day 40 and entry from day 20 to day 50 gives days 20 to 40 for the
            // child query. An entry from day 41 to day 50 is skipped entirely, with no list row
            // and no node.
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
                paraMap.put("subEffectDate", effectDate_zj);
                paraMap.put("subInvalidDate", invalidDate_zj);
            }

            // A component row without a material aborts the whole build with a business exception,
            // so no partial tree or list is cached.
            DynamicObject entryMater = row.getDynamicObject(ENTRY_MATERIAL);
            if (entryMater == null) {
                ErrorCode ec = new ErrorCode("material", ResManager.loadKDString("BOM分录物料为空。",
                        "PDMProMaterDTBPlugin_2", "mmc-pdm-formplugin", new Object[0]));
                throw new KDBizException(ec, new Object[0]);
            }
            DynamicObject bomVersion = row.getDynamicObject(ENTRY_BOMVERSION);
            String mainProId = entryMater.getString("id");
            String nodeName = entryMater.getString("masterid.name") + "["
                    + entryMater.getString("masterid.number") + "]";

            // A random id links this component to the objects built for its children, which
            // receive it as parentEntryId in queryBOMEntry.
            Long entryId = ProMaterDTBUtil.getRandNum();
            // Top-level components have parent entry id 0 and ratios 1/1. In ORDER mode that 0
            // becomes the pid column, which keeps them out of the greyed, unselectable rows.
            BOMQueryObject dtbObject = ProMaterDTBUtil.geMaterDTBObject(bom, row, 0L,
                    entryId,
                    new BigDecimal("1"), new BigDecimal("1"));

            // 数量分录
            String qtyType = row.getString(ENTRY_QTYTYPE).trim();
            if ("C".equals(qtyType)) {
                dtbObject.setQtyentry(PDMProMaterDTHelper.queryStepEntry(row,
                        new BigDecimal("1"), new BigDecimal("1")));
            }

            // The same object goes into both lists, so a change through one list is visible
            // through the other until the lists are serialized.
            NOTALLOCATENTRYLIST.add(dtbObject);
            DISNOTALLOCATENTRYLIST.add(dtbObject);

            // The BOM entry row id is this component's long id. queryBOMEntry extends it to
            // "parentLongId-childRowId", and alldeldistribut and entryRowClick cut at '-' to get
            // back to the top-level component.
            String longId = row.getString("id");
            TreeNode node1 = new TreeNode(id, longId, nodeName);
            // Jump-level rows are coloured blue. alldistribut, alldeldistribut and
            // saveAlldistribut use that colour to tell jump-level nodes, which are not allocated
            // themselves, from the leaf components under them.
            Boolean isJumpLevel = row.getBoolean("entryisjumplevel");
            if (isJumpLevel) {
                node1.setColor("blue");
                DynamicObject bomType = bom.getDynamicObject(BOM_TYPE);
                // Missing keys are sent as "0" because queryBOMEntry parses every key with
                // Long.valueOf or Long.parseLong; a non-numeric string would throw there.
                String bomVersionPk = bomVersion != null ? bomVersion.getPkValue().toString() : "0";
                String bomTypePk = bomType != null ? bomType.getPkValue().toString() : "0";
                BigDecimal qtymole = dtbObject.getQtymole();
                BigDecimal fixScrap = dtbObject.getFixscrap();

                DynamicObject bomReplace = bom.getDynamicObject("replaceno");
                String bomReplacePK = bomReplace != null ? bomReplace.getPkValue().toString() : "0";
                DynamicObject entryauxproperty = row.getDynamicObject("entryauxproperty");
                String entryauxpropertyId =
                        entryauxproperty != null ? entryauxproperty.getPkValue().toString() : "0";

                // The node keeps the component's ratio numerator and fixed scrap; alldeldistribut
                // reads them back to restore the not-allocated quantities of jump-level rows.
                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("mole", qtymole);
                dataMap.put("fixScrap", fixScrap);
                node1.setData(dataMap);

                // Expands the sub-BOM of this component. This entry's random id becomes the
                // children's parent id, and its quantity ratio is passed so that child quantities
                // can be derived from it.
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
        // The complete tree, with all recursive children, is cached after the loop. Readers get it
        // with SerializationUtils.fromJsonString and search it by node id.
        String rootString = SerializationUtils.toJsonString(root);
        getPageCache().put("root", rootString);
        setDTBPageCache();
    }

    /**
     * Serializes all six lists into the page cache under the KEY_ constants. changeDTBQuery later
     * restores them through getDTBPageCache.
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


    /**
     * 获取页面缓存中的原有未分配信息
     */
    private void getDTBPageCache() {
        // 订单未分配
        String str = this.getPageCache().get("NOTALLOCATENTRYLIST");
        // With nothing cached for the main list, both main lists are emptied and the method
        // returns, so the virtual lists are not restored on this path.
        if (Objects.isNull(str)) {
            NOTALLOCATENTRYLIST.clear();
            DISNOTALLOCATENTRYLIST.clear();
            return;
        } else {
            List<?> notallocatlist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
            // A list is replaced only when the cached JSON yields at least one BOMQueryObject. An
            // empty cached list leaves the previous contents in place.
            if (!MMCUtils.isEmptyList(notallocatlist) && notallocatlist.get(0) instanceof BOMQueryObject) {
                NOTALLOCATENTRYLIST.clear();
                NOTALLOCATENTRYLIST.addAll((Collection<? extends BOMQueryObject>)notallocatlist);

            }
        }
        // 订单虚拟件未分配
        str = this.getPageCache().get("VIRTUALENTRYLIST");
        // The virtual lists follow the same rule as the main list: a cached empty list keeps
        // whatever the in-memory list already holds.
        List<?> virtuallist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
        if (!MMCUtils.isEmptyList(virtuallist) && virtuallist.get(0) instanceof BOMQueryObject) {
            VIRTUALENTRYLIST.clear();
            VIRTUALENTRYLIST.addAll((Collection<? extends BOMQueryObject>)virtuallist);

        }
        // 子件下级虚拟件
        str = this.getPageCache().get("SUBVIRTUALENTRYLIST");
        List<?> subvirtuallist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
        if (!MMCUtils.isEmptyList(subvirtuallist) && subvirtuallist.get(0) instanceof BOMQueryObject) {
            SUBVIRTUALENTRYLIST.clear();
            SUBVIRTUALENTRYLIST.addAll((Collection<? extends BOMQueryObject>)subvirtuallist);

        }

        // 按子件种类未分配
        str = this.getPageCache().get("DISNOTALLOCATENTRYLIST");
        // The DIS list is restored on its own, separately from the plain list, because
        // setDisNotAllocatEntryValue fills the grid from it in non-ORDER modes.
        List<?> disnotallocatlist = SerializationUtils.fromJsonStringToList(str, BOMQueryObject.class);
        if (!MMCUtils.isEmptyList(disnotallocatlist) && disnotallocatlist.get(0) instanceof BOMQueryObject) {
            DISNOTALLOCATENTRYLIST.clear();
            DISNOTALLOCATENTRYLIST.addAll((Collection<? extends BOMQueryObject>)disnotallocatlist);
        }

    }

    /**
     * 加载树的子节点
     * 
     * @param parentEntryId
     *            上级节点的行id
     * @return 子节点列表
     */
    private List<TreeNode> loadChildNodes(Map<String, Date> paraMap, String bomReplacePK, String entryauxpropertyId,
        String mainProId, String BOMVersionId, Long parentEntryId, BigDecimal mole, BigDecimal deno, String bomTypeId,
        String longId) {
        // 没有父项物料时不查询子件
        if (StringUtils.isEmpty(mainProId)) {
            // A null result tells callers that there are no children; both callers check for null
            // before adding nodes.
            return null;
        }
        // Each map returned describes one child component; the same call has already added each
        // child's BOMQueryObject to both lists.
        List<Map<String, String>> nodeList =
            this.queryBOMEntry(paraMap, bomReplacePK, entryauxpropertyId, mainProId, BOMVersionId, parentEntryId,
                mole, deno, bomTypeId, longId);
        List<TreeNode> nodes = new ArrayList<>(nodeList.size());
        for (Map<String, String> map : nodeList) {
            TreeNode node = this.changeMapToTreeNode(map);
            if (node == null) {
                continue;
            }
            String isJumpLevel = map.get("isJumpLevel");
            // Only jump-level children are expanded further, with the validity window, version and
            // auxiliary property of that child row.
            if (Boolean.parseBoolean(isJumpLevel)) {
                String id = map.get("id");
                String bomversion = map.get("bomversion");
                String entryauxpropertyPK = map.get("entryauxpropertyPK");
                // 父级物料的行id
                String entryId = map.get("entryId");
                String invalidTime = map.get("invalidTime");
                String effectTime = map.get("effectTime");
                // The dates come from the yyyy-MM-dd strings that queryBOMEntry wrote, so the
                // narrowed window of this level becomes the filter for the next level.
                Date subEffectDate = PDMDateUtil.parseDateTime(effectTime, "yyyy-MM-dd");
                Date subInvalidDate = PDMDateUtil.parseDateTime(invalidTime, "yyyy-MM-dd");
                // 用量递归
                mole = new BigDecimal(map.get("mole"));
                Map<String, Date> paraDate = new HashMap<>();
                paraDate.put("subEffectDate", subEffectDate);
                paraDate.put("subInvalidDate", subInvalidDate);
                BigDecimal fixScrap = new BigDecimal(map.get("fixScrap"));
                // Like the top-level jump-level nodes, expanded children store their numerator and
                // fixed scrap in the node for alldeldistribut.
                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("mole", mole);
                dataMap.put("fixScrap", fixScrap);
                node.setData(dataMap);

                deno = new BigDecimal(map.get("deno"));
                // 递归
                List<TreeNode> childNodes = this.loadChildNodes(paraDate, bomReplacePK, entryauxpropertyPK, id,
                    bomversion, Long.parseLong(entryId), mole, deno, bomTypeId, map.get("longid"));
                if (childNodes != null && !childNodes.isEmpty() && node != null) {
                    node.addChildren(childNodes);
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Builds a comma-separated select list with aliases, covering BOM header fields, entry fields
     * and the nested qtyentry step fields.
     */
    private String getQueryBOMItems() {
        StringBuilder builder = new StringBuilder();
        builder.append("id,");
        builder.append("number,");
        builder.append("type,");
        builder.append("group,");
        builder.append("createorg,");
        builder.append("status,");
        builder.append("enable,");
        // 版本号
        builder.append("version,");
        builder.append("replaceno,");
        // 将当前父项物料的物料属性，加入到查询BOM的参数中
        builder.append("material,").append("material.materialattr ").append(" materialattr,");
        builder.append("entry.id entryid,");
        builder.append("entry.entryisjumplevel entryisjumplevel,");
        builder.append("entry.entrymaterial entrymaterial,");
        builder.append("entry.entryvaliddate entryvaliddate,");
        builder.append("entry.entryinvaliddate entryinvaliddate,");
        builder.append("entry.entrymaterialattr entrymaterialattr,");
        builder.append("entry.entryunit entryunit,");
        // 版本号（分录里的）
        builder.append("entry.entryversion entryversion,");
        builder.append("entry.entryqtytype entryqtytype,");
        builder.append("entry.entryqtynumerator entryqtynumerator,");
        builder.append("entry.entryqtydenominator entryqtydenominator,");
        builder.append("entry.entryqty entryqty,");
        builder.append("entry.entryfixscrap entryfixscrap,");
        builder.append("entry.entryscraprate entryscraprate,");
        builder.append("entry.entryremark entryremark,");
        builder.append("entry.entryauxproperty entryauxproperty,");
        builder.append("entry.qtyentry.qtyentrybatchstartqty qtyentrybatchstartqty,");
        builder.append("entry.qtyentry.qtyentrybatchendqty qtyentrybatchendqty,");
        builder.append("entry.qtyentry.qtyentryqtynumerator qtyentryqtynumerator,");
        builder.append("entry.qtyentry.qtyentryqtydenominator qtyentryqtydenominator,");
        builder.append("entry.qtyentry.qtyentryfixscrap qtyentryfixscrap,");
        builder.append("entry.qtyentry.qtyentryscraprate qtyentryscraprate");
        return builder.toString();
    }

    /**
     * 查询父项物料对应BOM的子项
     * 
     * @param mainProId
     *            父项物料主键
     * @param parentEntryId
     *            上一级分录主键
     * @param mole
     *            分子
     * @return 物料列表
     */
    private List<Map<String, String>> queryBOMEntry(Map<String, Date> paraMap, String bomReplacePK,
        String entryauxpropertyId, String mainProId, String BOMVersionId, Long parentEntryId, BigDecimal mole,
        BigDecimal deno, String bomTypeId, String longId) {
        // 存储结果
        List<Map<String, String>> nodeList = new ArrayList<>();
        // The organization filter comes from the basedata sharing rules of pdm_mftbom for the
        // form's creating organization.
        DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", createorg.getLong("id"));
        QFilter qFilterReplace = new QFilter("replaceno", "=", Long.parseLong(bomReplacePK));
        QFilter qFilterBOMVersion = new QFilter("version", "=", Long.valueOf(BOMVersionId));
        QFilter qFilterMater = new QFilter("material", "=", Long.valueOf(mainProId));
        QFilter qFilterAuxpro = new QFilter("auxproperty", "=", Long.valueOf(entryauxpropertyId));
        // Only BOMs with status "C" and enable "1" of the same type, version, material and
        // auxiliary property as the parent row are considered.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterType = new QFilter("type", "=", Long.valueOf(bomTypeId));
        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilterMater);
        filters.add(qFilterStatus);
        filters.add(qFilterEnable);
        filters.add(qFilterType);
        filters.add(qFilterOrg);
        filters.add(qFilterBOMVersion);
        filters.add(qFilterReplace);
        filters.add(qFilterAuxpro);
        // 先按替代方案查询，查不到时改用无替代方案
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", filters.toArray(new QFilter[filters.size()]));
        if (Objects.isNull(bom)) {
            filters.remove(qFilterReplace);
            QFilter qFilterNoReplace = new QFilter("replaceno", "=", Long.parseLong("0"));
            filters.add(qFilterNoReplace);
            bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", filters.toArray(new QFilter[filters.size()]));
        }

        if (Objects.nonNull(bom)) {
            // The matching BOM is loaded from cache with the helper's field list, so its entries
            // carry the materials, versions and dates read below.
            DynamicObject newbom = BusinessDataServiceHelper.loadSingleFromCache(bom.get("id"), "pdm_mftbom",
                PDMProMaterDTHelper.getSelectBOMField());
            DynamicObjectCollection materCol = newbom.getDynamicObjectCollection("entry");
            if (materCol != null && materCol.size() > 0) {
                // 正文单据有效日期与父项物料的有效日期比较
                Date effectDateObj = paraMap.get("subEffectDate");
                Date effectDate = null;
                effectDate = PDMDateUtil.getDate(effectDateObj);
                Date invalidDateObj = paraMap.get("subInvalidDate");
                Date invalidDate = null;
                invalidDate = PDMDateUtil.getDate(invalidDateObj);

                Object version = newbom.get("version");
                // 再比较BOM版本的时效
                if (!Objects.isNull(version)) {

                    DynamicObject bomversion = (DynamicObject)version;
                    bomversion = BusinessDataServiceHelper.loadSingle(bomversion.getPkValue(), "bd_bomversion_new");
                    Object veffectDateObj = bomversion.get("effectdate");
                    Date versionEffect = null;
                    if (veffectDateObj instanceof Date) {
                        versionEffect = PDMDateUtil.getDate((Date)veffectDateObj);
                    }
                    Object vinvalidDateObj = bomversion.get("invaliddate");
                    Date versionIvalidDate = null;
                    if (vinvalidDateObj instanceof Date) {
                        versionIvalidDate = PDMDateUtil.getDate((Date)vinvalidDateObj);
                    }

                    // 若bom版本效期不全，程序不进行处理
                    if (null != versionIvalidDate && null != versionEffect) {
                        if ((effectDate != null && versionIvalidDate.before(effectDate))
                                || (invalidDate != null && versionEffect.after(invalidDate))) {
                            // 不进行对子项的处理
                            return nodeList;
                        }
                        // A missing start, or one not after the version start, is replaced by the
                        // version start. The result is the later of the two, or the version date
                        // when the caller passed none.
                        if (effectDate == null || !effectDate.after(versionEffect)) {
                            effectDate = versionEffect;
                        }
                        // A missing end, or one not before the version end, is replaced by the
                        // version end, so the window closes at the earlier of the two.
                        if (invalidDate == null || !invalidDate.before(versionIvalidDate)) {
                            invalidDate = versionIvalidDate;
                        }

                    }
                }
                for (DynamicObject row : materCol) {
                    // Rows without a material are skipped, so they get no list entry and no node.
                    if (StringUtils.isBlank(row.getString("entrymaterial"))) {
                        continue;
                    }
                    // The child's long id appends its BOM row id to the parent's. Example: parent
                    // "100" and row "200" give "100-200", and a grandchild row "300" gives
                    // "100-200-300".
                    String newLongId = longId + "-" + row.getString("id");

                    Date invalidDate_zj = row.getDate("entryinvaliddate");
                    Date effectDate_zj = row.getDate("entryvaliddate");

                    // 日期齐全时取父项与子项有效期的交集，不相交的子项跳过
                    String effectTime = null;
                    String invalidTime = null;
                    // As in initTree, a child is dropped only when all four dates exist and the
                    // windows do not overlap. Otherwise effectTime and invalidTime stay null and
                    // the next level gets no window.
                    if (effectDate != null && invalidDate != null && invalidDate_zj != null && effectDate_zj != null) {
                        if (invalidDate_zj.before(effectDate) || effectDate_zj.after(invalidDate)) {
                            continue;
                        }

                        Date subEffectDate = null;
                        // Equal start dates keep the parent's start and equal end dates keep the
                        // child's end; both are the same instant, so the overlap is unchanged.
                        if (!effectDate_zj.after(effectDate)) {
                            subEffectDate = effectDate;
                        } else {
                            subEffectDate = effectDate_zj;
                        }

                        Date subInvalidDate = null;
                        if (!invalidDate_zj.after(invalidDate)) {
                            subInvalidDate = invalidDate_zj;
                        } else {
                            subInvalidDate = invalidDate;
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        effectTime = sdf.format(subEffectDate);
                        invalidTime = sdf.format(subInvalidDate);
                    }

                    // 获得引用物料的物料主键
                    DynamicObject entryMater = row.getDynamicObject("entrymaterial");
                    DynamicObject entryauxproperty = row.getDynamicObject("entryauxproperty");
                    String entryauxpropertyPK = entryauxproperty != null ? entryauxproperty.getPkValue().toString() : "0";
                    // A missing entry version is sent on as "0" in the map, which loadChildNodes
                    // uses to query the grandchild BOM.
                    Long bomVersion = row.getLong("entryversion.id");
                    // 子项的物料的pk值
                    String entryMaterId = entryMater.getString("id");
                    // Node text uses the material's own name and number fields, whereas initTree
                    // reads them through masterid.
                    String nodeName = entryMater.getString("name") + "[" + entryMater.getString("number") + "]";
                    Boolean entryIsJumpLevel = row.getBoolean("entryisjumplevel");
                    // A fresh random id identifies this child; its own children receive it as
                    // their parentEntryId.
                    Long entryId = ProMaterDTBUtil.getRandNum();
                    // 数量类型为单位基础
                    String qtyType = row.getString("entryqtytype").trim();
                    BOMQueryObject dtbObject = null;

                    // Quantity type "B" gets ratios 1/1; any other type receives the ratios passed
                    // down from the parent.
                    if ("B".equals(qtyType)) {
                        dtbObject = ProMaterDTBUtil.geBOMQueryObject(row, newLongId, parentEntryId, entryId,
                            BigDecimal.ONE, BigDecimal.ONE);
                    } else {
                        dtbObject = ProMaterDTBUtil.geBOMQueryObject(row, newLongId, parentEntryId, entryId, mole, deno);
                    }

                    if (dtbObject != null) {
                        // Type "C" children get step rows built from the same parent ratios, later
                        // copied into qtyentry by setQtyEntry.
                        if ("C".equals(qtyType)) {
                            dtbObject.setQtyentry(PDMProMaterDTHelper.queryStepEntry(row, mole, deno));
                        }
                        // 将物料的信息通过行id与上级物料的行id相关联，可以知道上级物料从何而来
                        NOTALLOCATENTRYLIST.add(dtbObject);
                        DISNOTALLOCATENTRYLIST.add(dtbObject);
                        // Keys read by changeMapToTreeNode and loadChildNodes. All values are
                        // strings, and mole, deno and fixScrap are turned back into BigDecimal
                        // when the next level is expanded.
                        Map<String, String> map = new HashMap<>();
                        // 返回结果存物料的主键
                        map.put("id", entryMaterId);
                        map.put("name", nodeName);
                        map.put("entryauxpropertyPK", entryauxpropertyPK);
                        // 父类的entryID
                        map.put("parentid", parentEntryId.toString());
                        // 自己的EntryID
                        map.put("entryId", entryId.toString());
                        map.put("mole", dtbObject.getQtymole().toString());
                        map.put("deno", dtbObject.getQtydeno().toString());
                        map.put("bomversion", bomVersion == null ? "0" : bomVersion.toString());
                        // 子项物料是否跨层级
                        map.put("isJumpLevel", entryIsJumpLevel.toString());
                        map.put("longid", newLongId);
                        map.put("fixScrap", dtbObject.getFixscrap().toString());
                        // These two values are null when the date intersection was not computed.
                        map.put("effectTime", effectTime);
                        map.put("invalidTime", invalidTime);
                        nodeList.add(map);
                    }
                }
            }
        }

        return nodeList;

    }

    /**
     * 将映射转换为树节点
     * 
     * @param map
     *            参数
     * @return 树节点
     */
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        // An empty map gives no node; loadChildNodes skips it.
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        String name = map.get("name");
        // The node id is the long id, so the material tree and the not-allocated rows share the
        // key that alldistribut and saveAlldistribut look up.
        node.setId(map.get("longid"));
        node.setText(name);
        // The parent id stored is the parent's random entry id, not its long id. The node is still
        // placed under its parent through addChildren in loadChildNodes.
        node.setParentid(map.get("parentid"));
        // The node type carries the BOM version id from the map, "0" when absent.
        node.setType(map.get("bomversion"));
        String isJumpLevel = map.get("isJumpLevel");
        if (Boolean.parseBoolean(isJumpLevel)) {
            node.setColor("blue");
        }
        return node;
    }

    /**
     * 点击树节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Only the clicked node id is cached; nothing else reacts to the click here.
        String nodeId = (String)e.getNodeId();
        // 将点击的节点保存到缓存中
        this.getPageCache().put("curNodeId", nodeId);
    }

    /**
     * 操作后事件：查询及分配、取消分配
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Finishes the form operations. Nothing happens unless the record status is "A". "query"
        // rebuilds the grids for a changed mode. The allocate and remove keys dispatch on the
        // last-selected tab of each group and then recolour rows that have a parent.
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        String mode = (String)getModel().getValue("distribut");
        String status = (String)this.getModel().getValue("status");
        if (!"A".equals(status)) {
            return;
        }
        String selectPag = this.getPageCache().get("tabpageap");
        String selectPagDtb = this.getPageCache().get("tabpageapdtb");
        switch (key) {
            case "query":
                // The query operation needs a BOM; without one it only shows an error.
                final DynamicObject bom = getModel().getDataEntity().getDynamicObject("bom");
                if (bom == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择BOM编码。", "PDMProMaterDTBPlugin_3",
                        "mmc-pdm-formplugin", new Object[0]));
                    return;
                }
                // The cached mode is the one last applied. When it equals the form's mode the
                // grids already match, and the rebuild, which discards allocations, is skipped.
                String dtbMode = this.getPageCache().get("distribut");
                if (StringUtils.equals(dtbMode, mode)) {
                    return;
                }
                this.getPageCache().put("distribut", mode);
                changeDTBQuery(mode);
                break;
            case "adistribut":
                // Tab "tabpageap" allocates whole component quantities and "tabpageap1" allocates
                // single step rows; any other cached key does nothing.
                if ("tabpageap".equals(selectPag)) {
                    adistribut();
                } else if ("tabpageap1".equals(selectPag)) {
                    bdistribut();
                }
                setRowColor();
                break;
            case "adeldistribut":
                // Tab "tabpageap51" removes allocated components and "tabpageap4" removes
                // allocated step rows.
                if ("tabpageap51".equals(selectPagDtb)) {
                    adeldistribut();
                } else if ("tabpageap4".equals(selectPagDtb)) {
                    bdeldistribut();
                }
                setRowColor();
                break;
            case "alldistribut":
                if ("tabpageap".equals(selectPag)) {
                    alldistribut();
                } else if ("tabpageap1".equals(selectPag)) {
                    balldistribut();
                }
                setRowColor();
                break;
            case "alldeldistribut":
                if ("tabpageap51".equals(selectPagDtb)) {
                    alldeldistribut();
                } else if ("tabpageap4".equals(selectPagDtb)) {
                    balldeldistribut();
                }
                setRowColor();
                break;
            default:
                break;
        }
    }

    /**
     * 切换查询 主要用于清除分录数据
     * 
     * @param mode
     *            分配方式
     */
    private void changeDTBQuery(String mode) {
        // The allocation and step grids are emptied before refilling. Deleting dtbmaterentry also
        // drops every allocation, so a rebuild always starts with all quantities unallocated.
        if (this.getModel().getEntryEntity("notallocatentry") != null) {
            this.getModel().deleteEntryData("notallocatentry");
        }

        if (this.getModel().getEntryEntity("stepentry") != null) {
            this.getModel().deleteEntryData("stepentry");
        }

        if (this.getModel().getEntryEntity("qtyentry") != null) {
            this.getModel().deleteEntryData("qtyentry");
        }

        if (this.getModel().getEntryEntity("dtbmaterentry") != null) {
            this.getModel().deleteEntryData("dtbmaterentry");
        }

        if (this.getModel().getEntryEntity("dtbstepentry") != null) {
            this.getModel().deleteEntryData("dtbstepentry");
        }
        if (this.getModel().getEntryEntity("dtbvirtualentry") != null) {
            this.getModel().deleteEntryData("dtbvirtualentry");
        }

        // 清除界面
        this.getView().updateView("notallocatentry");
        this.getView().updateView("stepentry");
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbstepentry");
        this.getView().updateView("dtbvirtualentry");
        this.getView().updateView("qtyentry");
        this.getView().updateView("dtbqtyentry");

        // 恢复缓存中的未分配数据
        getDTBPageCache();
        // 按分配方式填充未分配数据
        if (StringUtils.equals(DistributModeEnum.ORDER.getCode(), mode)) {
            setNotAllocatEntryValue(NOTALLOCATENTRYLIST);
        } else {
            setDisNotAllocatEntryValue(DISNOTALLOCATENTRYLIST);
        }

        setRowColor();

    }

    /**
     * 阶梯用量分配：打开分配数量界面
     */
    private void bdistribut() {
        // The last argument false asks the check for a single-row allocation. Any message it
        // returns stops the operation before the dialog opens.
        StringBuilder error = ProMaterDTBUtil.checkDTBAddRigth(getModel(), getView(), "qtyentry",
                ResManager.loadKDString("阶梯用量清单", "PDMProMaterDTBPlugin_4", "mmc-pdm-formplugin"), false);
        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                    "mmc-pdm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("notallocatentry");
        EntryGrid qtyEntryGrid = (EntryGrid) this.getControl("qtyentry");
        int[] indexs = entryGrid.getSelectRows();
        int[] qtyIndexs = qtyEntryGrid.getSelectRows();
        // Only the first selected step row is allocated through the dialog.
        int qtyIndex = qtyIndexs[0];
        DynamicObject qtyMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("qtyentry", qtyIndex);
        // When no component row is selected, the step row's parent component is used; its seq is
        // 1-based, so seq minus 1 is the row index.
        if (indexs == null || indexs.length == 0) {
            DynamicObject parent = (DynamicObject) qtyMaterEntry.getParent();
            int pIndex = parent.getInt("seq") - 1;
            indexs = new int[]{pIndex};
        }
        int j = indexs[0];

        DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry", j);
        //可分配数量为零
        BigDecimal zero = new BigDecimal("0");

        // A step row whose remaining numerator is zero cannot be allocated, so the dialog is not
        // opened.
        if (zero.compareTo(qtyMaterEntry.getBigDecimal("substepqtymole")) == 0) {
            error.append(String.format(ResManager.loadKDString("%1$s：所选阶梯用量可分配数量为零。",
                            "PDMProMaterDTBPlugin_29", "mmc-pdm-formplugin"),
                    materEntry.get("nallocatmater.masterid.number"))).append("\r\n");
            this.getView().showMessage(error.toString());
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("formId", "pdm_dtbqty");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(param);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog receives the remaining step numerator, the component unit, usage type "D" and
        // the step's fixed scrap. Its answer comes back through closedCallBack as "addStepQty".
        parameter.setCustomParam("qty", qtyMaterEntry.get("substepqtymole"));
        parameter.setCustomParam("unit", materEntry.getString("nallocatunit.id"));
        parameter.setCustomParam("usagetype", "D");
        parameter.setCustomParam("fixscrap", qtyMaterEntry.get("substepfixscrap"));
        parameter.setCloseCallBack(new CloseCallBack(this, "addStepQty"));
        this.getView().showForm(parameter);
    }

    /**
     * Allocates every selected step row of one component to the selected operation in full. A row
     * is merged into an existing step row or added to an existing allocation where possible. Rows
     * that match nothing are collected and given one new allocated row through setStepEntryValue.
     * Zero rows count as failures in the summary message.
     */
    private void balldistribut() {
        StringBuilder error = ProMaterDTBUtil.checkDTBAddRigth(getModel(), getView(), "qtyentry",
                ResManager.loadKDString("阶梯用量清单", "PDMProMaterDTBPlugin_4", "mmc-pdm-formplugin"), true);

        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                    "mmc-pdm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("notallocatentry");
        EntryGrid qtyEntryGrid = (EntryGrid) this.getControl("qtyentry");
        EntryGrid workEntryGrid = (EntryGrid) this.getControl("workprocedure");
        int[] indexs = entryGrid.getSelectRows();
        int[] qtyIndexs = qtyEntryGrid.getSelectRows();
        int[] workIndexs = workEntryGrid.getSelectRows();
        // Only the first selected operation and component are used; all selected step rows are
        // taken as belonging to that component.
        int k = qtyIndexs[0];
        DynamicObject qtyMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("qtyentry", k);
        if (indexs == null || indexs.length == 0) {
            DynamicObject parent = (DynamicObject) qtyMaterEntry.getParent();
            int pIndex = parent.getInt("seq") - 1;
            indexs = new int[]{pIndex};
        }
        int j = indexs[0];
        int i = workIndexs[0];
        DynamicObject processWork = (DynamicObject) this.getModel().getEntryRowEntity("workprocedure", i);
        DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry", j);
        DynamicObjectCollection dtbmater = this.getModel().getEntryEntity("dtbmaterentry");

        List<DynamicObject> qtyEntryObjLs = new ArrayList<>();
        int success = 0;
        for (int qtyIndex : qtyIndexs) {
            qtyMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("qtyentry", qtyIndex);
            BigDecimal qty = qtyMaterEntry.getBigDecimal("substepqtymole");
            BigDecimal substepfixscrap = qtyMaterEntry.getBigDecimal("substepfixscrap");
            long qtyEntryId = qtyMaterEntry.getLong("id");
            // A step row with nothing left is reported with its 1-based position and is not moved.
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                error.append(ResManager.loadKDString("第%s条分录：可分配数量为零。", "PDMProMaterDTBPlugin_7",
                        "mmc-pdm-formplugin", new Object[]{qtyIndex + 1}));
            } else {
                //判断是否已经存在已分配物料清单; 如果存在则将分配数量和固定损耗累加否则新增
                boolean isDeal = false;
                if (dtbmater != null && dtbmater.size() > 0) {
                    for (DynamicObject dtbmaterEntry : dtbmater) {
                        String dtballocatlongid = dtbmaterEntry.getString("dtballocatlongid");
                        String nallocatlongid = materEntry.getString("nallocatlongid");
                        String dtballocatoprentryid = dtbmaterEntry.getString("dtballocatoprentryid");
                        String oprentryid = processWork.getString("oprentryid");
                        //物料长ID和工序操作分录ID相等
                        if (StringUtils.equals(dtballocatlongid, nallocatlongid) && StringUtils.equals(
                                dtballocatoprentryid, oprentryid)) {
                            DynamicObjectCollection dtbQtyEntrys = dtbmaterEntry.getDynamicObjectCollection(
                                    "dtbqtyentry");
                            if (dtbQtyEntrys != null) {
                                boolean isExist = false;
                                for (DynamicObject dtbQtyEntry : dtbQtyEntrys) {
                                    long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
                                    // Merging moves the whole remaining amount. Example: remaining
                                    // 5 and already allocated 3 give an allocated 8 and a
                                    // remaining 0, since oldQty equals qty. Fixed scrap moves the
                                    // same way.
                                    if (qtyEntryId != 0 && qtyEntryId == dtbsubstepqtyentryid) {
                                        isExist = true;
                                        isDeal = true;
                                        BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
                                        dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(qty));
                                        BigDecimal oldQty = qtyMaterEntry.getBigDecimal("substepqtymole");
                                        qtyMaterEntry.set("substepqtymole", oldQty.subtract(qty));

                                        BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
                                        dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(substepfixscrap));
                                        BigDecimal oldfixscrap = qtyMaterEntry.getBigDecimal("substepfixscrap");
                                        qtyMaterEntry.set("substepfixscrap", oldfixscrap.subtract(substepfixscrap));
                                        break;
                                    }
                                }
                                // The allocation exists but has no step row for this step id, so a
                                // new one is added with the full amount, and the source step row
                                // is zeroed.
                                if (!isExist) {
                                    DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
                                    dObject.set("dtbsubstepbatchstartqty", qtyMaterEntry.get("substepbatchstartqty"));
                                    dObject.set("dtbsubstepbatchendqty", qtyMaterEntry.get("substepbatchendqty"));
                                    dObject.set("dtbsubstepisstepfix", qtyMaterEntry.get("substepisstepfix"));
                                    dObject.set("dtbsubstepqtymole", qty);
                                    qtyMaterEntry.set("substepqtymole", BigDecimal.ZERO);
                                    dObject.set("dtbsubstepqtydeno", qtyMaterEntry.get("substepqtydeno"));
                                    dObject.set("dtbsubstepmole", qtyMaterEntry.get("substepmole"));
                                    dObject.set("dtbsubstepdeno", qtyMaterEntry.get("substepdeno"));
                                    dObject.set("dtbsubstepfixscrap", substepfixscrap);
                                    qtyMaterEntry.set("substepfixscrap", BigDecimal.ZERO);
                                    dObject.set("dtbsubstepscraprate", qtyMaterEntry.get("substepscraprate"));
                                    dObject.set("dtbsubstepqtyentryid", qtyMaterEntry.get("id"));
                                    dtbQtyEntrys.add(dObject);
                                    isDeal = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Step rows not placed in any existing allocation are gathered for one new
                // allocated row.
                if (!isDeal) {
                    qtyEntryObjLs.add(qtyMaterEntry);
                }
                // success counts every non-zero step row, whether it was merged or collected.
                success++;
            }
        }
        // Null qty and fixScrap make setStepEntryValue copy each step row's full amounts and zero
        // the source rows; an empty list creates nothing.
        setStepEntryValue(processWork, materEntry, qtyEntryObjLs, null, null);
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");

        // With errors, the summary shows successes and failures, where failures are the selected
        // rows minus successes.
        if (error.length() > 0) {
            this.getView().showMessage(String.format(ResManager.loadKDString("执行成功：%1$s条;失败：%2$s条。",
                    "PDMProMaterDTBPlugin_8", "mmc-pdm-formplugin"), success, qtyIndexs.length - success),
                    error.toString(), MessageTypes.Default);
        } else if (success != 0) {
            this.getView().showMessage(String.format(ResManager.loadKDString("执行成功：%s条。",
                    "PDMProMaterDTBPlugin_9", "mmc-pdm-formplugin"), success));
        }
    }

    /**
     * 取消阶梯用量分配：打开取消数量界面
     */
    private void bdeldistribut() {
        StringBuilder error = ProMaterDTBUtil.checkDTBRemoveRight(getModel(), getView(), "dtbqtyentry",
                ResManager.loadKDString("阶梯用量分配清单", "PDMProMaterDTBPlugin_10", "mmc-pdm-formplugin"), false);

        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                    "mmc-pdm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("dtbqtyentry");
        int[] indexs = entryGrid.getSelectRows();
        // The dialog works on the first selected allocated step row only.
        int j = indexs[0];
        DynamicObject dtbQtyEntry = (DynamicObject) this.getModel().getEntryRowEntity("dtbqtyentry", j);
        DynamicObject parent = (DynamicObject) dtbQtyEntry.getParent();
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "pdm_delqty");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(param);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("qty", dtbQtyEntry.get("dtbsubstepqtymole"));
        // The unit comes from the parent allocated component row, because step rows have no unit
        // field.
        parameter.setCustomParam("unit", parent.getString("dtballocatunit.id"));
        parameter.setCustomParam("usagetype", "D");
        parameter.setCustomParam("fixscrap", dtbQtyEntry.get("dtbsubstepfixscrap"));
        // The answer comes back through closedCallBack as "removeStepQty", which returns the
        // amounts to the matching qtyentry row.
        parameter.setCloseCallBack(new CloseCallBack(this, "removeStepQty"));
        this.getView().showForm(parameter);
    }

    private void balldeldistribut() {
        StringBuilder error = ProMaterDTBUtil.checkDTBRemoveRight(getModel(), getView(), "dtbqtyentry",
                ResManager.loadKDString("阶梯用量分配清单", "PDMProMaterDTBPlugin_10", "mmc-pdm-formplugin"), true);

        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                    "mmc-pdm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("dtbqtyentry");
        int[] indexs = entryGrid.getSelectRows();
        DynamicObject parent = null;
        int success = 0;
        // Every selected allocated step row is returned in full. Its numerator and scrap are added
        // to each qtyentry row, under any component, whose id equals its dtbsubstepqtyentryid.
        // Rows with id 0 match nothing.
        for (int j : indexs) {
            DynamicObject dtbQtyEntry = (DynamicObject) this.getModel().getEntryRowEntity("dtbqtyentry", j);
            parent = (DynamicObject) dtbQtyEntry.getParent();
            BigDecimal qty = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
            BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
            long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
            // 遍历待分配物料的阶梯用量分录，退回已分配数量和固定损耗
            DynamicObjectCollection notEntryColl = this.getModel().getEntryEntity("notallocatentry");
            for (DynamicObject notEntryObj : notEntryColl) {
                DynamicObjectCollection qtyEntryColl = notEntryObj.getDynamicObjectCollection("qtyentry");
                for (DynamicObject qtyEntry : qtyEntryColl) {
                    long id = qtyEntry.getLong("id");
                    if (dtbsubstepqtyentryid != 0 && dtbsubstepqtyentryid == id) {
                        BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
                        qtyEntry.set("substepqtymole", substepqtymole.add(qty));

                        BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
                        qtyEntry.set("substepfixscrap", substepfixscrap.add(dtbsubstepfixscrap));
                    }
                }
            }
            success++;
        }
        // Rows are deleted after the loop so that the selected indexes stay valid while the loop
        // reads them.
        this.getModel().deleteEntryRows("dtbqtyentry", indexs);
        // Only the parent of the last selected row is checked for removal; dealParentEntry deletes
        // it when its quantity and scrap are zero or below and no step rows remain.
        dealParentEntry(parent);
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        if (error.length() > 0) {
            this.getView().showMessage(String.format(ResManager.loadKDString("执行成功：%1$s条;失败：%2$s条。",
                    "PDMProMaterDTBPlugin_8", "mmc-pdm-formplugin"), success, indexs.length - success),
                    error.toString(), MessageTypes.Default);
        } else if (success != 0) {
            this.getView().showMessage(String.format(ResManager.loadKDString("执行成功：%s条。",
                    "PDMProMaterDTBPlugin_9", "mmc-pdm-formplugin"), success));
        }
    }

    /**
     * 分配待分配物料：打开分配数量界面
     */
    private void adistribut() {
        StringBuilder error = ProMaterDTBUtil.checkDTBAddRigth(getModel(), getView(), "notallocatentry",
                ResManager.loadKDString("待分配物料", "PDMProMaterDTBPlugin_11", "mmc-pdm-formplugin"), false);
        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                    "mmc-pdm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("notallocatentry");
        int[] indexs = entryGrid.getSelectRows();
        // Only the first selected component row is sent to the dialog.
        int j = indexs[0];
        DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry", j);
        // checkQtys fails only when both the remaining quantity and the remaining fixed scrap are
        // zero.
        boolean isOk = checkQtys(error, materEntry);
        if (!isOk) {
            this.getView().showMessage(error.toString());
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "pdm_dtbqty");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(param);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog gets the remaining quantity, unit, usage type and fixed scrap. Its answer
        // comes back through closedCallBack as "addQty".
        parameter.setCustomParam("qty", materEntry.get("nallocatqty"));
        parameter.setCustomParam("unit", materEntry.getString("nallocatunit.id"));
        parameter.setCustomParam("usagetype", materEntry.getString("nallocatusagetype"));
        parameter.setCustomParam("fixscrap", materEntry.get("nallocatfixscrap"));
        parameter.setCloseCallBack(new CloseCallBack(this, "addQty"));
        this.getView().showForm(parameter);
    }

	// 单个分配
	private void adistributCloseCallBack(Map<String, Object> map){
		// The dialog returns: allqty for taking everything, dtbqty for the amount to move, step
		// for also moving the step rows, and fixscrap for the scrap to move.
		Boolean allqty = (Boolean) map.get("allqty");
		BigDecimal dtbqtys = (BigDecimal) map.get("dtbqty");
		Boolean step = (Boolean) map.get("step");
		BigDecimal fixScrap = (BigDecimal) map.get("fixscrap");
		// 获取当前工序
		int processRow = this.getModel().getEntryCurrentRowIndex("workprocedure");
		// 获取当前待分配的物料行
		int materRow = this.getModel().getEntryCurrentRowIndex("notallocatentry");
		// 当前工序
		DynamicObject processWork = (DynamicObject) this.getModel().getEntryRowEntity("workprocedure", processRow);
		// 当前待分配物料
		DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry",
				materRow);
		// 已分配分录
		DynamicObjectCollection dtbmater = this.getModel().getEntryEntity("dtbmaterentry");
		// 数量
		BigDecimal qty = materEntry.getBigDecimal("nallocatqty");
		BigDecimal nallocatfixscrap = materEntry.getBigDecimal("nallocatfixscrap");

		// 已分配分录有数据
		if (dtbmater != null && dtbmater.size() > 0) {
			// 查找分录是否已经存在
			DynamicObject matchEntry = getMatchEntry(dtbmater, materEntry, processWork);
			// With an allocation for the same component and operation, the amounts are added to it
			// directly. In this branch the zero-amount check further down does not apply.
			if (matchEntry != null) {
				BigDecimal q = matchEntry.getBigDecimal("dtballocatqty");
				matchEntry.set("dtballocatqty", q.add(dtbqtys));
				this.getModel().setValue("nallocatqty", qty.subtract(dtbqtys), materRow);
				// With step set, every non-zero step row of the component is moved in full,
				// whatever amount the dialog returned.
				if(step){
					// 分录的工艺路线用量
					DynamicObjectCollection dtbQtyEntrys = matchEntry.getDynamicObjectCollection("dtbqtyentry");
					// 待分配物料的工艺路线用量
					DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
					List<DynamicObject> addDtbQtyEntryLs = new ArrayList<>(4);
					if (qtyEntrys != null) {
						for (DynamicObject qtyEntry : qtyEntrys) {
							// 用量分子为0的跳过
							if (BigDecimal.ZERO.compareTo(qtyEntry.getBigDecimal("substepqtymole")) == 0) {
								continue;
							}
							long qtyEntryId = qtyEntry.getLong("id");
							// 当分录中一行都还没有时直接增加
							if (dtbQtyEntrys.size() == 0){
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
								continue;
							}
							// 匹配标志
							boolean isFind = false;
							for (DynamicObject dtbQtyEntry : dtbQtyEntrys) {
								long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
								// Allocated step rows with id 0 cannot belong to any source step
								// row and are skipped.
								if (dtbsubstepqtyentryid == 0){
									continue;
								}
								if (dtbsubstepqtyentryid == qtyEntryId){
									// 分录分配的，叠加
									BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
									BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
									dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(substepqtymole));
									// 待分配分录的工艺路线用量
									qtyEntry.set("substepqtymole", BigDecimal.ZERO);
									// 报废数
									BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
									BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
									dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(substepfixscrap));
									qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
									isFind = true;
									break;
								}
							}
							// 分录中没有找到用量的Id
							if (!isFind){
								// 分录中不包含直接加入
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
							}
						}
						dtbQtyEntrys.addAll(addDtbQtyEntryLs);
					}
				}
				BigDecimal dtballocatfixscrap = matchEntry.getBigDecimal("dtballocatfixscrap");
				// Fixed scrap is moved by the dialog amount. Example: allocated 1, source 3,
				// dialog 2 gives allocated 3 and source 1.
				matchEntry.set("dtballocatfixscrap", dtballocatfixscrap.add(fixScrap));
				this.getModel().setValue("nallocatfixscrap", nallocatfixscrap.subtract(fixScrap), materRow);
				this.getView().updateView("dtbmaterentry");
				this.getView().updateView("notallocatentry");
				this.getView().updateView("qtyentry");
				this.getView().updateView("dtbqtyentry");
				return;
			}

		}

		// A new allocation needs a positive amount unless step rows are being moved; a zero or
		// negative amount with step set moves no scrap.
		if (BigDecimal.ZERO.compareTo(dtbqtys) >= 0 && !step) {
			getView().showMessage(ResManager.loadKDString("分配数量不能为0。", "PDMProMaterDTBPlugin_12", "mmc-pdm-formplugin"));
			return;
		}
		if (BigDecimal.ZERO.compareTo(dtbqtys) >= 0) {
			fixScrap = BigDecimal.ZERO;
		}
		// For a partial amount, the source row briefly holds the dialog's amount and scrap so that
		// setDTBAllocatEntryValue copies exactly those. Example: remaining 10, dialog 4 creates an
		// allocation of 4, and the row is then set to 10 minus 4 = 6.
		if (!allqty) {
			materEntry.set("nallocatqty", dtbqtys);
			materEntry.set("nallocatfixscrap", fixScrap);
		}
		List<DynamicObject> listMater = new ArrayList<>();
		listMater.add(materEntry);
		// A new allocated row is created for the current operation, taking the step rows too when
		// step is set.
		setDTBAllocatEntryValue(processWork, listMater, step);

		// With allqty the source quantity becomes 0. The new row took the full quantity because
		// the source was not overwritten.
		if (allqty) {
			this.getModel().setValue("nallocatqty", 0, materRow);
		} else {
			this.getModel().setValue("nallocatqty", qty.subtract(dtbqtys), materRow);
		}
		this.getModel().setValue("nallocatfixscrap", nallocatfixscrap.subtract(fixScrap), materRow);
		this.getView().showMessage(ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13", "mmc-pdm-formplugin"));
	}

	/**
	 * @Description 批量分配
	 */
	private void alldistribut() {
		StringBuilder error = ProMaterDTBUtil.checkDTBAddRigth(this.getModel(), this.getView(),
				"notallocatentry", ResManager.loadKDString("待分配物料", "PDMProMaterDTBPlugin_11", "mmc-pdm-formplugin"),Boolean.TRUE);
		// 校验不通过时提示
		if (error.length() > 0) {
			getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5", "mmc-pdm-formplugin"),
					error.toString(), MessageTypes.Default);
			return;
		}
		// The selected rows are widened through the tree: each selected row's node and its
		// descendants, up to depth 50, are gathered.
		TreeEntryGrid entryGrid = this.getControl("notallocatentry");
		List<TreeNode> treeNodes = new ArrayList<>(16);
		int[] indexs = entryGrid.getSelectRows();
		// 待分配分录树
		String rString = this.getPageCache().get("root");
		TreeNode root = SerializationUtils.fromJsonString(rString, TreeNode.class);
		for (int i = 0; i < indexs.length; i++) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("notallocatentry", indexs[i]);
			String longId = entryRowEntity.getString("nallocatlongid");
			TreeNode treeNode = root.getTreeNode(longId, 50);
			if (treeNode != null) {
				treeNode.iterate(50, treeNodes::add);
			}
		}
		List<String> idLs = new ArrayList<>(16);
		List<String> tcIdLs = new ArrayList<>(16);
		// 蓝色节点的id
		treeNodes.stream().filter(node -> "blue".equals(node.getColor())).forEach(node -> {
			tcIdLs.add(node.getId());
		});
		// 待执行分录的id，包括子分录
		treeNodes.stream().filter(node -> !"blue".equals(node.getColor())).forEach(node -> {
			idLs.add(node.getId());
		});
		// 待执行分录的行号
		List<Integer> seqLs = new ArrayList<>(16);
		// 蓝色分录的行号
		List<Integer> tcSeqLs = new ArrayList<>(16);
		// 获取待分配分录的序号
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("notallocatentry");
		// Long ids are mapped back to 0-based row indexes through seq. Example: selecting a blue
		// row "100" with children "100-200" and "100-300" allocates those two rows and records
		// "100" as a blue row.
		for (int i = 0; i < entryEntity.size(); ++i) {
			DynamicObject entry = entryEntity.get(i);
			String id = entry.getString("nallocatlongid");
			if (idLs.contains(id)) {
				seqLs.add(entry.getInt("seq") - 1);
			}
			if (tcIdLs.contains(id)) {
				tcSeqLs.add(entry.getInt("seq") - 1);
			}
		}
		// From here on the selection is the non-blue rows found above, not the rows the user
		// clicked.
		indexs = ArrayUtils.toPrimitive(seqLs.toArray(new Integer[seqLs.size()]));
		// 当前工序
		int processRow = this.getModel().getEntryCurrentRowIndex("workprocedure");
		List<DynamicObject> listMater = new ArrayList<>();
		DynamicObject processWork = (DynamicObject) this.getModel().getEntryRowEntity("workprocedure",
				processRow);
		int success = 0;
		boolean isOk;
		for (int k = 0; k < indexs.length; k++) {
			DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry",
					indexs[k]);
			isOk = checkQtys(error, materEntry);
			// isOk--false，要继续检查
			boolean qtyEntryIsFP = false;
			// 检查是否有工艺路线用量
			DynamicObjectCollection qtyentry = materEntry.getDynamicObjectCollection("qtyentry");
			if (!qtyentry.isEmpty()){
				for (DynamicObject entry : qtyentry){
					BigDecimal substepqtymole = entry.getBigDecimal("substepqtymole");
					BigDecimal substepfixscrap = entry.getBigDecimal("substepfixscrap");
					// 用量分子和固定报废都为0
					if (BigDecimal.ZERO.compareTo(substepqtymole) == 0 && BigDecimal.ZERO.compareTo(substepfixscrap) == 0) {
						qtyEntryIsFP = true;
					}
				}
			}else {
				// 用量分录为空，算作已处理
				qtyEntryIsFP = true;
			}
			// 校验通过或用量分录仍有用量
			if (isOk || !qtyEntryIsFP) {
				error.setLength(0);
				// 查找分录是否已经存在
				DynamicObjectCollection dCol = this.getModel().getEntryEntity("dtbmaterentry");
				DynamicObject matchEntry = getMatchEntry(dCol, materEntry, processWork);

				// An existing allocation for this component and operation absorbs the full
				// remaining quantity, scrap and step amounts.
				if (matchEntry != null) {
					BigDecimal q = matchEntry.getBigDecimal("dtballocatqty");
					BigDecimal p = materEntry.getBigDecimal("nallocatqty");
					matchEntry.set("dtballocatqty", q.add(p));

					// 更新固定报废
					BigDecimal dtballocatfixscrap = matchEntry.getBigDecimal("dtballocatfixscrap");
					BigDecimal nallocatfixscrap = materEntry.getBigDecimal("nallocatfixscrap");
					matchEntry.set("dtballocatfixscrap", dtballocatfixscrap.add(nallocatfixscrap));

					// 分录的工艺路线用量
					DynamicObjectCollection dtbQtyEntrys = matchEntry.getDynamicObjectCollection("dtbqtyentry");
					// 待分配物料的工艺路线用量
					DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
					List<DynamicObject> addDtbQtyEntryLs = new ArrayList<>(4);
					if (qtyEntrys != null) {
						for (DynamicObject qtyEntry : qtyEntrys) {
							// 用量分子为0的跳过
							if (BigDecimal.ZERO.compareTo(qtyEntry.getBigDecimal("substepqtymole")) == 0) {
								continue;
							}
							long qtyEntryId = qtyEntry.getLong("id");
							// 当分录中一行都还没有时直接增加
							if (dtbQtyEntrys.size() == 0){
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
								continue;
							}
							// 匹配标志
							boolean isFind = false;
							for (DynamicObject dtbQtyEntry : dtbQtyEntrys) {
								long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
								if (dtbsubstepqtyentryid == 0){
									continue;
								}
								if (dtbsubstepqtyentryid == qtyEntryId){
									// 分录分配的，叠加
									BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
									BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
									dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(substepqtymole));
									// 待分配分录的工艺路线用量
									qtyEntry.set("substepqtymole", BigDecimal.ZERO);
									// 报废数
									BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
									BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
									dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(substepfixscrap));
									qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
									isFind = true;
									break;
								}
							}
							// 分录中没有找到用量的Id
							if (!isFind){
								// 分录中不包含直接加入
								DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
								dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
								dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
								dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
								dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
								dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
								dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
								dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
								dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
								dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
								dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));

								// 待分配分录的工艺路线用量
								qtyEntry.set("substepqtymole", BigDecimal.ZERO);
								qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
								addDtbQtyEntryLs.add(dObject);
							}
						}
						dtbQtyEntrys.addAll(addDtbQtyEntryLs);
					}
				} else {
					// Components without an allocation for this operation are created together
					// after the loop.
					listMater.add(materEntry);
				}
				success++;
			}
		}
		// 未匹配到已分配分录的物料批量写入当前工序
		setDTBAllocatEntryValue(processWork, listMater, Boolean.TRUE);
		// Every row in the widened selection is zeroed, including rows that did not pass the
		// checks above.
		for (Integer rowIndex : indexs) {
			this.getModel().setValue("nallocatqty", 0, rowIndex);
			this.getModel().setValue("nallocatfixscrap", 0, rowIndex);
		}
		// 清零已执行子分录所属的蓝色分录
		for (Integer tcSeq : tcSeqLs) {
			Object longIdObj = this.getModel().getValue("nallocatlongid", tcSeq);
			String nodeLongId = longIdObj == null ? "" : longIdObj.toString();
			for (String longId : idLs) {
				if (longId.contains(nodeLongId)) {
					this.getModel().setValue("nallocatqty", 0, tcSeq);
					this.getModel().setValue("nallocatfixscrap", 0, tcSeq);
					break;
				}
			}
		}
		this.getView().updateView("dtbmaterentry");
		this.getView().updateView("notallocatentry");
		// The failure count is the number of processed rows minus successes.
		if (error.length() > 0) {
			getView().showMessage(
					String.format(ResManager.loadKDString("执行成功：%1$s条;失败：%2$s条。", "PDMProMaterDTBPlugin_8",
							"mmc-pdm-formplugin"), success, indexs.length - success),
					error.toString(), MessageTypes.Default);
		} else {
			if (success != 0) {
				getView().showMessage(String.format(ResManager.loadKDString("执行成功：%s条。", "PDMProMaterDTBPlugin_9", "mmc-pdm-formplugin"), success));
			}
		}
	}

    /**
     * Returns the first allocated row with the same long id and operation entry id, or null. That
     * pair is what identifies one allocation of a component to one operation.
     */
    private DynamicObject getMatchEntry(DynamicObjectCollection dCol, DynamicObject materEntry,
            DynamicObject processWork) {
        for (DynamicObject dynamicObject : dCol) {
            if (StringUtils.equals(dynamicObject.getString("dtballocatlongid"), materEntry
                    .getString("nallocatlongid"))
                    && StringUtils.equals(dynamicObject.getString("dtballocatoprentryid"), processWork
                    .getString("oprentryid"))) {
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Appends a message and returns false only when both remaining quantity and fixed scrap are
     * zero. Example: quantity 0 with scrap 2 passes, so scrap alone can still be allocated.
     */
    private boolean checkQtys(StringBuilder error, DynamicObject materEntry) {
        boolean qtyIsOk = true;
        BigDecimal zero = new BigDecimal("0");
        if (zero.compareTo(materEntry.getBigDecimal("nallocatqty")) == 0) {
            qtyIsOk = false;
        }
        boolean fixScrapIsOk = true;
        if (zero.compareTo(materEntry.getBigDecimal("nallocatfixscrap")) == 0) {
            fixScrapIsOk = false;
        }
        if (!qtyIsOk && !fixScrapIsOk) {
            String msg = String.format(ResManager.loadKDString("%1$s：可分配数量/固定损耗为零。",
                    "PDMProMaterDTBPlugin_30", "mmc-pdm-formplugin", new Object[0]),
                    materEntry.get("nallocatmater.masterid.number"));
            error.append(msg).append("\r\n");
            return false;
        }
        return true;
    }

    /**
     * 移除已分配物料
     */
    private void adeldistribut() {
        StringBuilder error = ProMaterDTBUtil.checkDTBRemoveRight(this.getModel(), this.getView(),
                "dtbmaterentry", ResManager.loadKDString("已分配物料",
                        "PDMProMaterDTBPlugin_15", "mmc-pdm-formplugin", new Object[0]),
                Boolean.FALSE);
        if (error.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                            "mmc-pdm-formplugin", new Object[0]), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl("dtbmaterentry");
        int[] indexs = entryGrid.getSelectRows();
        int rowIndex = indexs[0];
        DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry",
                rowIndex);
        String mode = (String)this.getModel().getValue("distribut");
        // In ORDER mode a non-zero dtballocatrow marks a child of a jump-level component, and such
        // rows must be removed through the batch removal that handles the whole branch.
        if (DistributModeEnum.ORDER.getCode().equals(mode)) {
            Long pid = materEntry.getLong("dtballocatrow");
            if (pid != null && pid != 0) {
                String msg = String.format(ResManager.loadKDString("%1$s：该物料属于跳层件的子件，请使用全移。",
                        "PDMProMaterDTBPlugin_31", "mmc-pdm-formplugin", new Object[0]),
                        materEntry.get("dtballocatmater.masterid.number"));
                this.getView().showMessage(msg);
                return;
            }
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "pdm_delqty");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(param);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The remove dialog gets the allocated quantity, unit, usage type and scrap. Its answer
        // comes back through closedCallBack as "removeQty".
        parameter.setCustomParam("qty", materEntry.get("dtballocatqty"));
        parameter.setCustomParam("unit", materEntry.getString("dtballocatunit.id"));
        parameter.setCustomParam("usagetype",
                materEntry.getString("dtballocatusagetype"));
        parameter.setCustomParam("fixscrap", materEntry.get("dtballocatfixscrap"));
        parameter.setCloseCallBack(new CloseCallBack(this, "removeQty"));
        this.getView().showForm(parameter);
    }

    /**
     * 移除已分配
     */
    private void adeldistributCloseCallBack(Map<String, Object> map) {
        Boolean allqty = (Boolean)map.get("allqty");
        BigDecimal dtbqtys = (BigDecimal)map.get("dtbqty");
        Boolean step = (Boolean)map.get("step");
        BigDecimal fixScrap = (BigDecimal)map.get("fixscrap");
        // The grid selection is read again here; the first selected allocated row is the one
        // changed.
        EntryGrid entryGrid = (EntryGrid)this.getControl("dtbmaterentry");
        int[] indexs = entryGrid.getSelectRows();
        int rowIndex = indexs[0];
        DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry",
                rowIndex);
        DynamicObjectCollection notAllocatEntry = this.getModel().getEntryEntity("notallocatentry");
        BigDecimal qty = materEntry.getBigDecimal("dtballocatqty");
        // Without not-allocated rows there is nowhere to return the amounts, so the method ends
        // with no message.
        if (notAllocatEntry == null || notAllocatEntry.size() <= 0) {
            return;
        }
        // The source row is the not-allocated row with the same long id; only the first match is
        // changed.
        for (int index = 0; index < notAllocatEntry.size(); index++) {
            DynamicObject notallocatDyObj = (DynamicObject)notAllocatEntry.get(index);
            if (StringUtils.equals(notallocatDyObj.getString("nallocatlongid"),
                    materEntry.getString("dtballocatlongid"))) {
                BigDecimal q = notallocatDyObj.getBigDecimal("nallocatqty");
                BigDecimal newQty = q.add(dtbqtys);
                // The returned amount must leave a positive remaining quantity. Example: remaining
                // 0 with dialog 0 gives 0, which is refused, since that would move scrap on its
                // own.
                if (BigDecimal.ZERO.compareTo(newQty) >= 0) {
                    this.getView().showMessage(
                            ResManager.loadKDString("固定损耗不允许单独移出。",
                                    "PDMProMaterDTBPlugin_17", "mmc-pdm-formplugin", new Object[0]));
                    return;
                }
                // With step set, every allocated step row goes back to the qtyentry row with the
                // same id, and the allocated step rows are cleared, whatever amount the dialog
                // returned.
                if (step) {
                    // 拆行数量退回未分配物料
                    DynamicObjectCollection dtbqtyentry = materEntry.getDynamicObjectCollection("dtbqtyentry");
                    DynamicObjectCollection qtyEntry = notallocatDyObj.getDynamicObjectCollection("qtyentry");
                    if (dtbqtyentry != null && qtyEntry != null) {
                        Map<Long, BigDecimal> id_QtyMap = new HashMap<>(dtbqtyentry.size());
                        Map<Long, BigDecimal> id_fixscrapMap = new HashMap<>(dtbqtyentry.size());
                        for (DynamicObject dtbqtyObj : dtbqtyentry) {
                            long qtyEntryId = dtbqtyObj.getLong("dtbsubstepqtyentryid");
                            BigDecimal dtbSubStepQtyMole =
                                    dtbqtyObj.getBigDecimal("dtbsubstepqtymole");
                            id_QtyMap.put(qtyEntryId, dtbSubStepQtyMole);
                            BigDecimal dtbSubStepfixscrap =
                                    dtbqtyObj.getBigDecimal("dtbsubstepfixscrap");
                            id_fixscrapMap.put(qtyEntryId, dtbSubStepfixscrap);
                        }

                        for (DynamicObject qtyEntryObj : qtyEntry) {
                            long qtyEntryId = qtyEntryObj.getLong("id");
                            BigDecimal qtyMole = id_QtyMap.get(qtyEntryId);
                            if (qtyMole != null) {
                                BigDecimal substepqtymole =
                                        qtyEntryObj.getBigDecimal("substepqtymole");
                                BigDecimal add = substepqtymole.add(qtyMole);
                                qtyEntryObj.set("substepqtymole", add);
                            }
                            BigDecimal fixscrap = id_fixscrapMap.get(qtyEntryId);
                            if (fixscrap != null) {
                                BigDecimal substepfixscrap =
                                        qtyEntryObj.getBigDecimal("substepfixscrap");
                                BigDecimal add = substepfixscrap.add(fixscrap);
                                qtyEntryObj.set("substepfixscrap", add);
                            }
                        }
                        dtbqtyentry.clear();
                    }
                }

                // Scrap goes back by the dialog amount. Example: allocated 3, dialog 1 gives
                // source plus 1 and allocated 2.
                BigDecimal nallocatfixscrap = notallocatDyObj.getBigDecimal("nallocatfixscrap");
                notallocatDyObj.set("nallocatfixscrap", nallocatfixscrap.add(fixScrap));
                BigDecimal dtballocatfixscrap =
                        materEntry.getBigDecimal("dtballocatfixscrap");
                BigDecimal dtbFixScrap = dtballocatfixscrap.subtract(fixScrap);
                this.getModel().setValue("dtballocatfixscrap", dtbFixScrap, rowIndex);

                notallocatDyObj.set("nallocatqty", newQty);
                this.getModel().setValue("dtballocatqty", qty.subtract(dtbqtys), rowIndex);
                BigDecimal zero = new BigDecimal("0");
                // 判断是否为0,移除已分配时，拆行后移除子行数量为0时，要删除拆行的父行
                boolean isZero = zero.compareTo(qty.subtract(dtbqtys)) >= 0;
                // A step removal that empties the allocation deletes the row at once.
                if (step && isZero) {
                    // 如果是拆行并数量剩余为0就直接移除这行
                    this.getModel().deleteEntryRow("dtbmaterentry", rowIndex);
                }
                else {
                    // 用途类型为C的行数量为0时仍保留
                    String dtballocatusagetype =
                            materEntry.getString("dtballocatusagetype");
                    // Otherwise a zero row is deleted unless its usage type is "C". The remaining
                    // rows go to dealParentEntry, which still deletes a row with no quantity, no
                    // scrap and no step rows.
                    if (isZero && !"C".equals(dtballocatusagetype)) {
                        this.getModel().deleteEntryRow("dtbmaterentry", rowIndex);
                    }
                    else {
                        dealParentEntry(materEntry);
                    }
                }
                break;
            }
        }
        this.getView().updateView("notallocatentry");
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        this.getView().showMessage(
                ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13",
                        "mmc-pdm-formplugin", new Object[0]));
    }

    /**
     * 移除拆行
     */
    private void removeStepQtyCloseCallBack(Map<String, Object> map) {
        BigDecimal dtbqtys = (BigDecimal)map.get("dtbqty");
        BigDecimal fixScrap = (BigDecimal)map.get("fixscrap");
        EntryGrid entryGrid = (EntryGrid)this.getControl("dtbqtyentry");
        int[] indexs = entryGrid.getSelectRows();
        // The first selected allocated step row is the one reduced.
        int rowIndex = indexs[0];
        DynamicObject dtbQtyEntry =
                this.getModel().getEntryRowEntity("dtbqtyentry", rowIndex);
        BigDecimal qty = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
        BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
        long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
        DynamicObjectCollection notEntryColl = this.getModel().getEntryEntity("notallocatentry");
        DynamicObject parent = (DynamicObject)dtbQtyEntry.getParent();
        for (DynamicObject notEntryObj : notEntryColl) {
            DynamicObjectCollection qtyEntryColl = notEntryObj.getDynamicObjectCollection("qtyentry");
            for (DynamicObject qtyEntry : qtyEntryColl) {
                long id = qtyEntry.getLong("id");
                // The source step row is found by id across all components. An allocated step row
                // with id 0 matches nothing and leaves the amounts unchanged.
                if (dtbsubstepqtyentryid != 0 && dtbsubstepqtyentryid == id) {
                    BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
                    BigDecimal newQty = substepqtymole.add(dtbqtys);
                    // The step row must keep a positive remaining numerator after the return;
                    // returning zero into an empty step row would only move scrap.
                    if (BigDecimal.ZERO.compareTo(newQty) >= 0) {
                        this.getView().showMessage(
                                ResManager.loadKDString("固定损耗不允许单独移出。",
                                        "PDMProMaterDTBPlugin_17", "mmc-pdm-formplugin", new Object[0]));
                        return;
                    }
                    BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
                    BigDecimal newFixScrap = substepfixscrap.add(fixScrap);
                    qtyEntry.set("substepfixscrap", newFixScrap);
                    this.getModel().setValue("dtbsubstepfixscrap",
                            dtbsubstepfixscrap.subtract(fixScrap), rowIndex);

                    qtyEntry.set("substepqtymole", newQty);
                    BigDecimal subtract = qty.subtract(dtbqtys);
                    // When nothing of the allocated step row is left, it is deleted. Example:
                    // allocated 4 and remove 4 gives 0.
                    if (BigDecimal.ZERO.compareTo(subtract) >= 0) {
                        this.getModel().deleteEntryRow("dtbqtyentry", rowIndex);
                        break;
                    }
                    this.getModel().setValue("dtbsubstepqtymole", subtract, rowIndex);
                    break;
                }
            }
        }
        // Removing a step row can leave its allocated component with no quantity, no scrap and no
        // step rows, so the parent is checked for deletion.
        dealParentEntry(parent);

        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        this.getView().showMessage(
                ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13",
                        "mmc-pdm-formplugin", new Object[0]));
    }

    /**
     * Deletes an allocated component row once its quantity and scrap are zero or below and it has
     * no step rows left; seq is 1-based, hence the minus 1. The argument must be a dtbmaterentry
     * row.
     */
    private void dealParentEntry(DynamicObject parent) {
        if (parent != null) {
            DynamicObjectCollection childer = parent.getDynamicObjectCollection("dtbqtyentry");
            BigDecimal dtballocatqty = parent.getBigDecimal("dtballocatqty");
            BigDecimal dtballocatfixscrap = parent.getBigDecimal("dtballocatfixscrap");
            if (BigDecimal.ZERO.compareTo(dtballocatqty) >= 0
                    && BigDecimal.ZERO.compareTo(dtballocatfixscrap) >= 0 && childer.size() == 0) {
                this.getModel().deleteEntryRow("dtbmaterentry",
                        parent.getInt("seq") - 1);
            }
        }
    }

    /**
     * 批量 全部删除物料分配
     */
    private void alldeldistribut(){

        StringBuilder error = ProMaterDTBUtil.checkDTBRemoveRight(getModel(), getView(), "dtbmaterentry", ResManager.loadKDString("已分配物料", "PDMProMaterDTBPlugin_15", "mmc-pdm-formplugin", new Object[0]), Boolean.TRUE);
        if (error.length() > 0){
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5", "mmc-pdm-formplugin", new Object[0]) ,error.toString(), MessageTypes.Default);
            return;
        }

        EntryGrid entryGrid = this.getControl("dtbmaterentry");
        int[] indexs = entryGrid.getSelectRows();

        // In ORDER mode the selection is widened to whole jump-level branches, and the jump-level
        // rows get their original quantities back before the amounts are returned.
        String mode = (String)(this.getModel().getValue("distribut"));

        // 按订单分配时，需要按订单选中全部信息
        if (DistributModeEnum.ORDER.getCode().equals(mode)) {
            // 取父层数据
            Set<String> pidSet = new HashSet<>(16);
            // Each selected long id is cut at the first '-' to its top-level component. Example:
            // "100-200-300" becomes "100", and "100" stays "100".
            for (int i = 0; i < indexs.length; i++) {
                DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry", indexs[i]);
                String dtballocatlongid = materEntry.getString("dtballocatlongid");
                if (StringUtils.isNotEmpty(dtballocatlongid)) {
                    int index_ = dtballocatlongid.indexOf('-');
                    // 获取父的数据
                    if (index_ != -1) {
                        dtballocatlongid = dtballocatlongid.substring(0, index_);
                    }
                    pidSet.add(dtballocatlongid);
                }
            }

            // 重新组装选择行
            List<Integer> seqLs = new ArrayList<>(16);
            // Every allocated row whose long id has a '-' and starts with a collected top-level id
            // joins the selection. Top-level rows themselves join only when selected.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dtbmaterentry");
            for (DynamicObject entry : entryEntity) {
                String dtballocatlongid = entry.getString("dtballocatlongid");
                int index_ = dtballocatlongid.indexOf('-');
                if (index_ != -1) {
                    dtballocatlongid = dtballocatlongid.substring(0, index_);
                    if (pidSet.contains(dtballocatlongid)) {
                        int seq = entry.getInt("seq");
                        seqLs.add(seq - 1);
                    }
                }
            }
            Arrays.stream(indexs).forEach(seqLs::add);

            // 转成集合,去重
            Set<Integer> selSet = new HashSet<>(seqLs);
            indexs = ArrayUtils.toPrimitive(selSet.toArray(new Integer[selSet.size()]));

            // 找到父的TreeNode,收集其子节点,只取蓝色的数据
            String rString = this.getPageCache().get("root");
            TreeNode root = SerializationUtils.fromJsonString(rString, TreeNode.class);
            List<TreeNode> treeNodes = new ArrayList<>(16);
            for (String pid : pidSet) {
                TreeNode treeNode = root.getTreeNode(pid, 50);
                if (treeNode != null) {
                    treeNode.iterate(50, treeNodes::add);
                }
            }
            List<String> tcIdLs = new ArrayList<>(16);
            treeNodes.stream().filter(node -> "blue".equals(node.getColor())).forEach(node -> tcIdLs.add(node.getId()));


            // 更新未分配物料赋值数量和辅助固定损耗
            DynamicObjectCollection notEntryEntity = this.getModel().getEntryEntity("notallocatentry");
            // Jump-level rows get back the numerator and fixed scrap stored in their tree node, so
            // after removal they show the values the tree was built with.
            for (int i = 0; i < notEntryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject)notEntryEntity.get(i);
                String id = entry.getString("nallocatlongid");

                if (tcIdLs.contains(id)) {
                    TreeNode treeNode = root.getTreeNode(id, 50);
                    if (treeNode != null) {
                        Object data = treeNode.getData();
                        if (data instanceof Map) {
                            Map<String, Object> dataMap = (Map<String, Object>)data;
                            entry.set("nallocatqty", dataMap.get("mole"));
                            entry.set("nallocatfixscrap", dataMap.get("fixScrap"));
                        }
                    }
                }
            }
        }


        int success =0;
        List<Integer> list = new ArrayList<>(16);

        for (int i = 0; i < indexs.length; i++) {
            DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry", indexs[i]);
            //从物料分配分录删除，未分配物料分录加上此分录上的数量。
            DynamicObjectCollection dCol = this.getModel().getEntryEntity("notallocatentry");
            //未分配物料(数量)增加。
            for(DynamicObject notallocatentry:dCol){
                // Here the source row is matched by entry id, not by long id as in the single
                // removal.
                if(!StringUtils.equals(notallocatentry.getString("nallocatentryid"), materEntry.getString("dtballocatentryid"))) {
                    continue;
                }
                DynamicObjectCollection dtbqtyentry = materEntry.getDynamicObjectCollection("dtbqtyentry");
                DynamicObjectCollection qtyEntry = notallocatentry.getDynamicObjectCollection("qtyentry");

                // Step amounts go back to the qtyentry row with the same id, and the allocated
                // step rows are cleared.
                if(dtbqtyentry!=null && qtyEntry!=null){
                    Map<Long,BigDecimal> id_QtyMap = new HashMap<>(dtbqtyentry.size());
                    Map<Long,BigDecimal> id_fixscrapMap = new HashMap<>(dtbqtyentry.size());
                    for(DynamicObject dtbqtyObj : dtbqtyentry){
                        long qtyEntryId = dtbqtyObj.getLong("dtbsubstepqtyentryid");
                        BigDecimal dtbSubStepQtyMole = dtbqtyObj.getBigDecimal("dtbsubstepqtymole");
                        id_QtyMap.put(qtyEntryId, dtbSubStepQtyMole);

                        BigDecimal dtbSubStepfixscrap = dtbqtyObj.getBigDecimal("dtbsubstepfixscrap");
                        id_fixscrapMap.put(qtyEntryId, dtbSubStepfixscrap);
                    }
                    for(DynamicObject qtyEntryObj : qtyEntry){
                        long qtyEntryId = qtyEntryObj.getLong("id");
                        BigDecimal qtyMole = id_QtyMap.get(qtyEntryId);
                        if(qtyMole!=null){
                            BigDecimal substepqtymole = qtyEntryObj.getBigDecimal("substepqtymole");
                            BigDecimal add = substepqtymole.add(qtyMole);
                            qtyEntryObj.set("substepqtymole", add);
                        }
                        BigDecimal fixscrap = id_fixscrapMap.get(qtyEntryId);
                        if(fixscrap!=null){
                            BigDecimal substepfixscrap = qtyEntryObj.getBigDecimal("substepfixscrap");
                            BigDecimal add = substepfixscrap.add(fixscrap);
                            qtyEntryObj.set("substepfixscrap", add);
                        }
                    }
                    dtbqtyentry.clear();
                }
                // Quantity and scrap are returned in full; only the first matching source row is
                // changed.
                BigDecimal q = notallocatentry.getBigDecimal("nallocatqty");
                BigDecimal p = materEntry.getBigDecimal("dtballocatqty");
                notallocatentry.set("nallocatqty",q.add(p));
                BigDecimal nallocatfixscrap = notallocatentry.getBigDecimal("nallocatfixscrap");
                BigDecimal dtballocatfixscrap = materEntry.getBigDecimal("dtballocatfixscrap");
                notallocatentry.set("nallocatfixscrap",nallocatfixscrap.add(dtballocatfixscrap));
                break;
            }

            // Each row counts as a success and is deleted, even when no source row matched.
            list.add(indexs[i]);
            success++;
        }
        int[] d = list.stream().mapToInt(Integer::intValue).toArray();
        // All rows are deleted in one call after the loop, so the indexes read in the loop stay
        // valid.
        this.getModel().deleteEntryRows("dtbmaterentry", d);
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("notallocatentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        if (error.length() > 0){
            getView().showMessage(String.format(ResManager.loadKDString("执行成功：%1$s条;失败：%2$s条。", "PDMProMaterDTBPlugin_8", "mmc-pdm-formplugin", new Object[0]), success, indexs.length-success), error.toString(), MessageTypes.Default);
        }else if (success != 0){
            getView().showMessage(String.format(ResManager.loadKDString("执行成功：%s条。", "PDMProMaterDTBPlugin_9", "mmc-pdm-formplugin", new Object[0]), success));
        }
    }

    /**
     * Applies the allocate dialog to the first selected step row. An existing allocated step row
     * for the same operation gets the dialog amounts added. An existing allocation without that
     * step row gets a new one. Without an allocation, setStepEntryValue creates one. Example:
     * remaining 8 and dialog 3 allocate 3 and leave 5.
     */
    private void addStepQtyCloseCallBack(Map<String, Object> map){
        Boolean allqty = (Boolean)map.get("allqty");
        BigDecimal dtbqtys = (BigDecimal)map.get("dtbqty");
        BigDecimal fixScrap = (BigDecimal)map.get("fixscrap");
        EntryGrid entryGrid = this.getControl("notallocatentry");

        EntryGrid qtyEntryGrid = this.getControl("qtyentry");
        EntryGrid workEntryGrid = this.getControl("workprocedure");
        int[] indexs = entryGrid.getSelectRows();
        int[] qtyIndexs = qtyEntryGrid.getSelectRows();
        int[] workIndexs = workEntryGrid.getSelectRows();

        int k = qtyIndexs[0];
        DynamicObject qtyMaterEntry = this.getModel().getEntryRowEntity("qtyentry", k);

        // 未选中未分配物料时，取步骤分录的父分录
        if(indexs == null || indexs.length == 0){
            DynamicObject parent = (DynamicObject) qtyMaterEntry.getParent();
            int pIndex = parent.getInt("seq") - 1;
            indexs = new int[]{pIndex};
        }
        int j = indexs[0];
        int i = workIndexs[0];
        DynamicObject processWork = this.getModel().getEntryRowEntity("workprocedure", i);
        DynamicObject materEntry = this.getModel().getEntryRowEntity("notallocatentry", j);
        DynamicObjectCollection dtbmater = this.getModel().getEntryEntity("dtbmaterentry");
        BigDecimal qty = qtyMaterEntry.getBigDecimal("substepqtymole");
        BigDecimal oldFixScrap = qtyMaterEntry.getBigDecimal("substepfixscrap");

        long qtyEntryId = qtyMaterEntry.getLong("id");
        if(dtbmater !=null && dtbmater.size()>0){
            for(DynamicObject dtbmaterEntry : dtbmater){
                String dtballocatlongid = dtbmaterEntry.getString("dtballocatlongid");
                String nallocatlongid = materEntry.getString("nallocatlongid");
                String dtballocatoprentryid = dtbmaterEntry.getString("dtballocatoprentryid");
                String oprentryid = processWork.getString("oprentryid");
                if(StringUtils.equals(dtballocatlongid, nallocatlongid)
                        && StringUtils.equals(dtballocatoprentryid, oprentryid)){
                    DynamicObjectCollection dtbQtyEntrys = dtbmaterEntry.getDynamicObjectCollection("dtbqtyentry");
                    if(dtbQtyEntrys!=null){
                        for(DynamicObject dtbQtyEntry : dtbQtyEntrys){
                            long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
                            // Step id 0 never matches, so such rows always get new allocated step
                            // rows.
                            if(qtyEntryId != 0L && qtyEntryId == dtbsubstepqtyentryid){
                                //修改数量
                                BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
                                dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(dtbqtys));
                                qtyMaterEntry.set("substepqtymole", qty.subtract(dtbqtys));
                                //修改固定损耗
                                BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
                                dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(fixScrap));
                                qtyMaterEntry.set("substepfixscrap", oldFixScrap.subtract(fixScrap));
                                this.getView().updateView("dtbmaterentry");
                                this.getView().updateView("qtyentry");
                                this.getView().updateView("dtbqtyentry");
                                return;
                            }
                        }
                        //新增dtbqty分录
                        if (BigDecimal.ZERO.compareTo(dtbqtys) >= 0){
                            getView().showMessage(ResManager.loadKDString("分配数量不能为0。", "PDMProMaterDTBPlugin_12", "mmc-pdm-formplugin", new Object[0]));
                            return;
                        }
                        DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
                        dObject.set("dtbsubstepbatchstartqty", qtyMaterEntry.get("substepbatchstartqty"));
                        dObject.set("dtbsubstepbatchendqty", qtyMaterEntry.get("substepbatchendqty"));
                        dObject.set("dtbsubstepisstepfix", qtyMaterEntry.get("substepisstepfix"));
                        // allqty is read only here: the new row takes the whole remaining
                        // numerator and the source becomes 0.
                        if (allqty){
                            dObject.set("dtbsubstepqtymole", qty);
                            qtyMaterEntry.set("substepqtymole", BigDecimal.ZERO);
                        }else{
                            dObject.set("dtbsubstepqtymole", dtbqtys);
                            qtyMaterEntry.set("substepqtymole", qty.subtract(dtbqtys));
                        }
                        dObject.set("dtbsubstepqtydeno", qtyMaterEntry.get("substepqtydeno"));
                        dObject.set("dtbsubstepmole",qtyMaterEntry.get("substepmole"));
                        dObject.set("dtbsubstepdeno", qtyMaterEntry.get("substepdeno"));
                        dObject.set("dtbsubstepfixscrap", fixScrap);
                        qtyMaterEntry.set("substepfixscrap", oldFixScrap.subtract(fixScrap));
                        dObject.set("dtbsubstepscraprate",qtyMaterEntry.get("substepscraprate"));
                        dObject.set("dtbsubstepqtyentryid", qtyMaterEntry.get("id"));
                        dtbQtyEntrys.add(dObject);
                    }
                    this.getView().updateView("dtbmaterentry");
                    this.getView().updateView("qtyentry");
                    this.getView().updateView("dtbqtyentry");
                    return;
                }
            }
        }

        //新增dtbmaterentry分录
        List<DynamicObject> qtyEntryObjLs = new ArrayList<>();
        qtyEntryObjLs.add(qtyMaterEntry);
        if (BigDecimal.ZERO.compareTo(dtbqtys) >= 0){
            getView().showMessage(ResManager.loadKDString("分配数量不能为0。", "PDMProMaterDTBPlugin_12", "mmc-pdm-formplugin", new Object[0]));
            return;
        }
        // A non-null dialog amount and scrap make setStepEntryValue store exactly those amounts on
        // the new step row and leave the source row unchanged. The source is reduced just below.
        setStepEntryValue(processWork, materEntry, qtyEntryObjLs, dtbqtys, fixScrap);


        // The source step row is updated through the model by its selected index, after the new
        // allocation exists.
        this.getModel().setValue("substepqtymole", qty.subtract(dtbqtys), k);
        this.getModel().setValue("substepfixscrap", oldFixScrap.subtract(fixScrap), k);
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        getView().showMessage(ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13", "mmc-pdm-formplugin", new Object[0]));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dialog results are handled only when the dialog returned a Map; closing without data
        // changes nothing. Only the component-level callbacks recolour rows.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)e.getReturnData();
            switch (actionId){
                case "addQty":
                    adistributCloseCallBack(map);
                    this.setRowColor();
                    break;
                case "removeQty":
                    adeldistributCloseCallBack(map);
                    this.setRowColor();
                    break;
                case "addStepQty":
                    addStepQtyCloseCallBack(map);
                    break;
                case "removeStepQty":
                    removeStepQtyCloseCallBack(map);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes one operation row per route entry in a single batch between beginInit and endInit,
     * then refreshes the grid. The route entry's primary key goes into oprentryid, the key every
     * allocation uses to point at its operation. Values in each row follow the addField order.
     */
    private void setWorkProcessEntryValue(DynamicObjectCollection processEntrys) {
        if (null != processEntrys && processEntrys.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("operationno", new Object[0]);
            vs.addField("operationnum", new Object[0]);
            vs.addField("processseq", new Object[0]);
            vs.addField("operationdesc", new Object[0]);
            vs.addField("oprentryid", new Object[0]);
            vs.addField("machtype", new Object[0]);

            for (int i = 0; i < processEntrys.size(); ++i) {
                DynamicObject entry = (DynamicObject) processEntrys.get(i);
                vs.addRow(new Object[]{entry.get("operationno"), entry.get("operation.id"), entry.get("parent"),
                        entry.get("operationdesc"), entry.getPkValue(), entry.get("machiningtype")});
            }
            model.batchCreateNewEntryRow("workprocedure", vs);
            model.endInit();
            this.getView().updateView("workprocedure");
        }
    }

	/**
	 * Fills the not-allocated grid for non-ORDER modes. Jump-level objects are dropped. When both
	 * form dates are Date values, objects outside the form window are dropped too. Example: window
	 * days 10 to 40 drops 5 to 9 and 40 to 50, but keeps 39 to 50, since an object must start
	 * before the form's end.
	 */
	private void setDisNotAllocatEntryValue(List<BOMQueryObject> proMaterDTBObjects) {
		if (proMaterDTBObjects == null || proMaterDTBObjects.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("nallocatmater");
		vs.addField("nallocatmaterattr");
		vs.addField("nallocatunit");
		vs.addField("nallocatusagetype");
		vs.addField("nallocatmole");
		vs.addField("nallocatdeno");
		vs.addField("nallocatqty");
		vs.addField("nallocatqtydeno");
		vs.addField("nallocatparentmater");
		vs.addField("nallocatparentmaterattr");
		vs.addField("nallocatfixscrap");
		vs.addField("nallocatscraprate");
		vs.addField("nallocatremark");
		vs.addField("nallocatbomversion");
		vs.addField("nallocatauxpty");
		vs.addField("nallocatrow");
		vs.addField("nallocatentryid");
		vs.addField("nallocatbomid");
		vs.addField("nallocatbomentryid");
		vs.addField("nallocatvaliddate");
		vs.addField("nallocatinvaliddate");
		vs.addField("nallocatisjumplevel");
		// The entry row id gets the object's entry id, the same value written to nallocatentryid.
		vs.addField("id");
		vs.addField("nallocatisreplace");
		vs.addField("nallocatreplaceplan");
		vs.addField("nallocatlongid");
		Object effectDateObj = this.getModel().getValue("effectdate");
		Date effectDate = null;
		if (effectDateObj instanceof Date) {
			effectDate = PDMDateUtil.getDate((Date) effectDateObj);
		}
		Object invalidDateObj = this.getModel().getValue("invaliddate");
		Date invalidDate = null;
		if (invalidDateObj instanceof Date) {
			invalidDate = PDMDateUtil.getDate((Date) invalidDateObj);
		}

		List<BOMQueryObject> newProMaterDTBObjects = new ArrayList<BOMQueryObject>(proMaterDTBObjects.size());
		for (BOMQueryObject proMaterDTBObject : proMaterDTBObjects) {
			Date effectDate_zj = proMaterDTBObject.getValiddate();
			Date invalidDate_zj = proMaterDTBObject.getInvaliddate();
			boolean flag = true;
			if (effectDate != null && invalidDate != null) {
				if (invalidDate_zj.before(effectDate) || !effectDate_zj.before(invalidDate)) {
					flag = false;
				}
			}
			boolean jumpLevel = proMaterDTBObject.isJumplevel();
			if (jumpLevel) {
				flag = false;
			}
			if (flag) {
				newProMaterDTBObjects.add(proMaterDTBObject);
			}
		}
		proMaterDTBObjects = newProMaterDTBObjects;
		for (int i = 0; i < proMaterDTBObjects.size(); i++) {
			BOMQueryObject dtbObject = proMaterDTBObjects.get(i);
			vs.addRow(new Object[] { dtbObject.getMater() != null ? dtbObject.getMater().longValue() : 0L,
					dtbObject.getMaterattr(), dtbObject.getUnit() != null ? dtbObject.getUnit().longValue() : 0L,
					dtbObject.getUsagetype(), dtbObject.getMole(), dtbObject.getDeno(), dtbObject.getQtymole(),
					dtbObject.getQtydeno(),
					dtbObject.getParentmater() != null ? dtbObject.getParentmater().longValue() : 0L,
					dtbObject.getParentmaterattr(), dtbObject.getFixscrap(), dtbObject.getScraprate(),
					dtbObject.getRemark(),
					dtbObject.getBomversion() != null ? dtbObject.getBomversion().longValue() : 0L,
					dtbObject.getAuxpty() != null ? dtbObject.getAuxpty().longValue() : 0L,
					dtbObject.getParententryId(), dtbObject.getEntryId(), dtbObject.getBomId(),
					dtbObject.getBomEntryId(), dtbObject.getValiddate(), dtbObject.getInvaliddate(),
					dtbObject.isJumplevel(), dtbObject.getEntryId(), dtbObject.isReplace(),
					dtbObject.getReplacePlanId(), dtbObject.getLongId() });
		}
		// Rows are created in list order after changeDTBQuery has emptied the grid; the loop below
		// relies on this to pair grid row i with list object i.
		model.batchCreateNewEntryRow("notallocatentry", vs);

		model.endInit();
		this.getView().updateView("notallocatentry");

		// 默认给物料分录下的子分录赋值
		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getEntryEntity("notallocatentry");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject dynamicObject = rows.get(i);
			BOMQueryObject materEntry = proMaterDTBObjects.get(i);
			DynamicObjectCollection dCol = dynamicObject.getDynamicObjectCollection("qtyentry");
			List<StepEntryObj> qtyCol = materEntry.getQtyentry();
			if (qtyCol != null) {
				// Each step object becomes a qtyentry row with a newly generated id, which later
				// allocated step rows point back to.
				for (StepEntryObj entry : qtyCol) {
					DynamicObject dObject = new DynamicObject(dCol.getDynamicObjectType(), true);
					this.setQtyEntry(dObject, entry);
					dCol.add(dObject);
				}
			}
		}
		this.getView().updateView("qtyentry");
	}

	/**
	 * Fills the not-allocated grid for ORDER mode with every object, jump-level ones included,
	 * unfiltered by date. The parent entry id is also written to pid, so rows below a jump-level
	 * component get a non-zero pid and are greyed by setRowColor.
	 */
	private void setNotAllocatEntryValue(List<BOMQueryObject> proMaterDTBObjects) {
		if (proMaterDTBObjects == null || proMaterDTBObjects.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("nallocatmater");
		vs.addField("nallocatmaterattr");
		vs.addField("nallocatunit");
		vs.addField("nallocatusagetype");
		vs.addField("nallocatmole");
		vs.addField("nallocatdeno");
		vs.addField("nallocatqty");
		vs.addField("nallocatqtydeno");
		vs.addField("nallocatparentmater");
		vs.addField("nallocatparentmaterattr");
		vs.addField("nallocatfixscrap");
		vs.addField("nallocatscraprate");
		vs.addField("nallocatremark");
		vs.addField("nallocatbomversion");
		vs.addField("nallocatauxpty");
		vs.addField("nallocatrow");
		vs.addField("nallocatentryid");
		vs.addField("nallocatbomid");
		vs.addField("nallocatbomentryid");
		vs.addField("nallocatvaliddate");
		vs.addField("nallocatinvaliddate");
		vs.addField("nallocatisjumplevel");
		vs.addField("id");
		vs.addField("pid");
		vs.addField("nallocatisreplace");
		vs.addField("nallocatreplaceplan");
		vs.addField("nallocatlongid");

		for (int i = 0; i < proMaterDTBObjects.size(); i++) {
			BOMQueryObject dtbObject = proMaterDTBObjects.get(i);
			vs.addRow(new Object[] { dtbObject.getMater() != null ? dtbObject.getMater().longValue() : 0L,
					dtbObject.getMaterattr(), dtbObject.getUnit() != null ? dtbObject.getUnit().longValue() : 0L,
					dtbObject.getUsagetype(), dtbObject.getMole(), dtbObject.getDeno(), dtbObject.getQtymole(),
					dtbObject.getQtydeno(),
					dtbObject.getParentmater() != null ? dtbObject.getParentmater().longValue() : 0L,
					dtbObject.getParentmaterattr(), dtbObject.getFixscrap(), dtbObject.getScraprate(),
					dtbObject.getRemark(),
					dtbObject.getBomversion() != null ? dtbObject.getBomversion().longValue() : 0L,
					dtbObject.getAuxpty() != null ? dtbObject.getAuxpty().longValue() : 0L,
					dtbObject.getParententryId(), dtbObject.getEntryId(), dtbObject.getBomId(),
					dtbObject.getBomEntryId(), dtbObject.getValiddate(), dtbObject.getInvaliddate(),
					dtbObject.isJumplevel(), dtbObject.getEntryId(), dtbObject.getParententryId(),
					dtbObject.isReplace(), dtbObject.getReplacePlanId(), dtbObject.getLongId() });
		}
		// As in setDisNotAllocatEntryValue, grid rows and list objects are paired by position
		// after the grid was emptied.
		model.batchCreateNewEntryRow("notallocatentry", vs);

		model.endInit();
		this.getView().updateView("notallocatentry");

		// 默认给物料分录下的子分录赋值
		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getEntryEntity("notallocatentry");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject dynamicObject = rows.get(i);
			BOMQueryObject materEntry = proMaterDTBObjects.get(i);
			DynamicObjectCollection dCol = dynamicObject.getDynamicObjectCollection("qtyentry");
			List<StepEntryObj> qtyCol = materEntry.getQtyentry();
			if (qtyCol != null) {
				for (StepEntryObj entry : qtyCol) {
					DynamicObject dObject = new DynamicObject(dCol.getDynamicObjectType(), true);
					this.setQtyEntry(dObject, entry);
					dCol.add(dObject);
				}
			}
		}
		this.getView().updateView("qtyentry");
	}

	// 有父级的未分配行标灰，并缓存其行索引
	private void setRowColor() {
		// Collects the 0-based indexes of rows with a non-zero pid. setDisNotAllocatEntryValue
		// writes no pid, so in other modes the greyed set comes only from pid values already in
		// the model.
		EntryGrid grid = this.getControl("notallocatentry");
		DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("notallocatentry");
		List<Integer> seqLs = new ArrayList<>(16);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryObj = entryEntity.get(i);
			long pid = entryObj.getLong("pid");
			if (pid == 0L) {
				continue;
			}
			int seq = entryObj.getInt("seq");
			seqLs.add(seq - 1);
		}
		int[] cols = ArrayUtils.toPrimitive(seqLs.toArray(new Integer[seqLs.size()]));
		// The indexes are cached as JSON; entryRowClick removes them from the selection in ORDER
		// mode.
		this.getPageCache().put("notselectrows", SerializationUtils.toJsonString(seqLs));
		grid.setRowBackcolor("#dee1e6", cols);
	}

	/**
	 * Creates one allocated row per component for the given operation, copying the component's
	 * current values. Callers that allocate part of a quantity overwrite the component row
	 * beforehand and correct it afterwards. With step set, every non-zero step row moves in full
	 * to the new allocation and the source step row is zeroed.
	 */
	private void setDTBAllocatEntryValue(DynamicObject processWork, List<DynamicObject> materEntrys, Boolean step) {
		if (materEntrys == null || materEntrys.size() == 0) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("dtballocatmater");
		vs.addField("dtballocatmaterattr");
		vs.addField("dtballocatunit");
		vs.addField("dtballocatusagetype");
		vs.addField("dtballocatmole");
		vs.addField("dtballocatdeno");
		vs.addField("dtballocatqty");
		vs.addField("dtballocatqtydeno");
		vs.addField("dtballocatparentmater");
		vs.addField("dtballocatentryid");
		vs.addField("dtballocatrow");
		vs.addField("dtballocatbomid");
		vs.addField("dtballocatbomentryid");
		vs.addField("dtballocatfixscrap");
		vs.addField("dtballocatscraprate");
		vs.addField("dtballocatremark");
		vs.addField("dtballocatauxpty");
		vs.addField("dtballocatoperationno");
		vs.addField("dtballocatoperationnum");
		vs.addField("dtballocatoperaname");
		vs.addField("dtballocatprocessseq");
		vs.addField("dtballocatoprentryid");
		vs.addField("dtballocatmachtype");
		vs.addField("dtballocatbomversion");
		vs.addField("dtballocavaliddate");
		vs.addField("dtballocainvaliddate");
		vs.addField("dtballocatisreplace");
		vs.addField("dtballocatreplaceplan");
		vs.addField("dtballocatlongid");
		for (int i = 0; i < materEntrys.size(); i++) {
			DynamicObject materEntry = materEntrys.get(i);
			vs.addRow(new Object[] { materEntry.get("nallocatmater.id"), materEntry.get("nallocatmaterattr"),
					materEntry.get("nallocatunit.id"), materEntry.get("nallocatusagetype"),
					materEntry.getBigDecimal("nallocatmole"), materEntry.getBigDecimal("nallocatdeno"),
					materEntry.getBigDecimal("nallocatqty"), materEntry.getBigDecimal("nallocatqtydeno"),
					materEntry.get("nallocatparentmater.id"), materEntry.get("nallocatentryid"),
					materEntry.get("nallocatrow"), materEntry.get("nallocatbomid"),
					materEntry.get("nallocatbomentryid"), materEntry.get("nallocatfixscrap"),
					materEntry.get("nallocatscraprate"), materEntry.get("nallocatremark"),
					materEntry.get("nallocatauxpty.id"), processWork.get("operationno"),
					processWork.get("operationnum.id"), processWork.get("operationdesc"),
					processWork.get("processseq"), processWork.get("oprentryid"), processWork.get("machtype"),
					materEntry.get("nallocatbomversion.id"), materEntry.get("nallocatvaliddate"),
					materEntry.get("nallocatinvaliddate"), materEntry.get("nallocatisreplace"),
					materEntry.get("nallocatreplaceplan.id"), materEntry.get("nallocatlongid") });
		}
		// The returned indexes locate the new rows so that step rows can be attached to them in
		// the same order as the components.
		int[] rowIndexs = model.batchCreateNewEntryRow("dtbmaterentry", vs);
		if (step) {
			for (int i = 0; i < materEntrys.size(); i++) {
				DynamicObject materEntry = materEntrys.get(i);
				DynamicObject dtbMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("dtbmaterentry",
						rowIndexs[i]);
				DynamicObjectCollection dtbQtyEntrys = dtbMaterEntry.getDynamicObjectCollection("dtbqtyentry");
				DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
				if (qtyEntrys != null) {
					for (DynamicObject qtyEntry : qtyEntrys) {
						// Step rows with a zero numerator are not copied and keep their scrap.
						if (BigDecimal.ZERO.compareTo(qtyEntry.getBigDecimal("substepqtymole")) == 0) {
							continue;
						}
						DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
						dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
						dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
						dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
						dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
						dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
						dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
						dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
						dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
						dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
						dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
						qtyEntry.set("substepqtymole", BigDecimal.ZERO);
						qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
						dtbQtyEntrys.add(dObject);
					}
				}
			}
		}
		model.endInit();
		this.getView().updateView("dtbmaterentry");
		this.getView().updateView("notallocatentry");
		this.getView().updateView("dtbqtyentry");
		this.getView().updateView("qtyentry");
	}

    /**
     * Creates one allocated component row with quantity and scrap 0, because for step allocation
     * the amounts live on its step rows. A null qty or scrap copies each step row's full amount
     * and zeroes the source. Non-null values are stored as given and leave the source to the
     * caller.
     */
    private void setStepEntryValue(DynamicObject processWork, DynamicObject materEntry,
            List<DynamicObject> qtyEntryObjLs, BigDecimal qty, BigDecimal fixScarp) {
        if (qtyEntryObjLs == null || qtyEntryObjLs.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dtballocatmater");
        vs.addField("dtballocatmaterattr");
        vs.addField("dtballocatunit");
        vs.addField("dtballocatusagetype");
        vs.addField("dtballocatmole");
        vs.addField("dtballocatdeno");
        vs.addField("dtballocatqty");
        vs.addField("dtballocatqtydeno");
        vs.addField("dtballocatparentmater");
        vs.addField("dtballocatentryid");
        vs.addField("dtballocatrow");
        vs.addField("dtballocatbomid");
        vs.addField("dtballocatbomentryid");
        vs.addField("dtballocatfixscrap");
        vs.addField("dtballocatscraprate");
        vs.addField("dtballocatremark");
        vs.addField("dtballocatauxpty");
        vs.addField("dtballocatoperationno");
        vs.addField("dtballocatoperationnum");
        vs.addField("dtballocatoperaname");
        vs.addField("dtballocatprocessseq");
        vs.addField("dtballocatoprentryid");
        vs.addField("dtballocatmachtype");
        vs.addField("dtballocatbomversion");
        vs.addField("dtballocavaliddate");
        vs.addField("dtballocainvaliddate");
        vs.addField("dtballocatisreplace");
        vs.addField("dtballocatreplaceplan");
        vs.addField("dtballocatlongid");
        vs.addRow(new Object[] {materEntry.get("nallocatmater.id"), materEntry.get("nallocatmaterattr"),
                materEntry.get("nallocatunit.id"), materEntry.get("nallocatusagetype"),
                materEntry.getBigDecimal("nallocatmole"),
                materEntry.getBigDecimal("nallocatdeno"), BigDecimal.ZERO,
                materEntry.getBigDecimal("nallocatqtydeno"),
                materEntry.get("nallocatparentmater.id"), materEntry.get("nallocatentryid"),
                materEntry.get("nallocatrow"), materEntry.get("nallocatbomid"),
                materEntry.get("nallocatbomentryid"), BigDecimal.ZERO,
                materEntry.get("nallocatscraprate"), materEntry.get("nallocatremark"), materEntry.get("nallocatauxpty.id"),
                processWork.get("operationno"), processWork.get("operationnum.id"),
                processWork.get("operationdesc"), processWork.get("processseq"),
                processWork.get("oprentryid"), processWork.get("machtype"),
                materEntry.get("nallocatbomversion.id"), materEntry.get("nallocatvaliddate"),
                materEntry.get("nallocatinvaliddate"), materEntry.get("nallocatisreplace"),
                materEntry.get("nallocatreplaceplan.id"), materEntry.get("nallocatlongid")});
        // One row is created, so its index is the first and only element of the returned array.
        int[] rowIndex = model.batchCreateNewEntryRow("dtbmaterentry", vs);
        DynamicObject dtbMaterEntry = this.getModel().getEntryRowEntity("dtbmaterentry", rowIndex[0]);

        DynamicObjectCollection dtbQtyEntrys = dtbMaterEntry.getDynamicObjectCollection("dtbqtyentry");
        // Every given step row is copied, zero or not, since callers filter before calling.
        for (DynamicObject qtyEntry : qtyEntryObjLs) {
            DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
            dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
            dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
            dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
            if (qty != null) {
                dObject.set("dtbsubstepqtymole", qty);
            } else {
                dObject.set("dtbsubstepqtymole", qtyEntry.get("substepqtymole"));
                qtyEntry.set("substepqtymole", BigDecimal.ZERO);
            }
            dObject.set("dtbsubstepqtydeno", qtyEntry.get("substepqtydeno"));
            dObject.set("dtbsubstepmole", qtyEntry.get("substepmole"));
            dObject.set("dtbsubstepdeno", qtyEntry.get("substepdeno"));
            if (fixScarp != null) {
                dObject.set("dtbsubstepfixscrap", fixScarp);
            } else {
                dObject.set("dtbsubstepfixscrap", qtyEntry.get("substepfixscrap"));
                qtyEntry.set("substepfixscrap", BigDecimal.ZERO);
            }
            dObject.set("dtbsubstepscraprate", qtyEntry.get("substepscraprate"));
            dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
            dtbQtyEntrys.add(dObject);
        }
        model.endInit();
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
    }

    /**
     * Copies one step object into a qtyentry row. When the step is fixed, the row's numerator and
     * denominator come from mole/deno, otherwise from qtyMole/qtyDeno.
     */
    private void setQtyEntry(DynamicObject qty, StepEntryObj entry) {
        qty.set("substepbatchstartqty", entry.getBatchStartQty());
        qty.set("substepbatchendqty", entry.getBatchEndQty());
        qty.set("substepfixscrap", entry.getFixScrap());
        Boolean isStepFix = entry.getStepFix();
        if (isStepFix) {
            qty.set("substepqtymole", entry.getMole());
            qty.set("substepqtydeno", entry.getDeno());
        } else {
            qty.set("substepqtymole", entry.getQtyMole());
            qty.set("substepqtydeno", entry.getQtyDeno());
        }
        qty.set("substepisstepfix", isStepFix);
        qty.set("substepscraprate", entry.getScrapRate());
        qty.set("substepmole", entry.getMole());
        qty.set("substepdeno", entry.getDeno());
        // Each fill gets new ids from the ORM. changeDTBQuery deletes the allocated rows in the
        // same pass, so no allocated step row keeps an id from an earlier fill.
        ORM orm = ORM.create();
        long id = orm.genLongId(qty.getDataEntityType());
        qty.set("id", id);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7 listeners on the BOM and route fields drive the before-select filters and the
        // rebuilds after a choice.
        BasedataEdit bom = this.getView().getControl("bom");
        if (bom != null) {
            bom.addAfterF7SelectListener(this);
            bom.addBeforeF7SelectListener(this);
        }
        BasedataEdit process = this.getView().getControl("processroute");
        if (process != null) {
            process.addAfterF7SelectListener(this);
            process.addBeforeF7SelectListener(this);
        }
        // Both tab groups report selections, so the last selected page of each group can be
        // cached.
        Tab tab = this.getView().getControl("tabap");
        Tab tab2 = this.getView().getControl("tabap2");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        if (tab2 != null) {
            tab2.addTabSelectListener(this);
        }

        Search search = this.getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
        // Row clicks on the not-allocated grid enforce the ORDER selection rule; clicks on
        // allocated step rows may clear the selection.
        EntryGrid grid = this.getControl("notallocatentry");
        grid.addRowClickListener(this);
        EntryGrid dtbGrid = this.getControl("dtbqtyentry");
        dtbGrid.addRowClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        evt.getSearchFields();
        String text = evt.getText();
        String rString = (String) this.getPageCache().get("root");
        // Looks up the first node whose text matches, within 10 levels of the cached tree. It then
        // expands each parent up to the root, focuses the node and caches its id.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(rString, TreeNode.class);
        TreeNode node = root.getTreeNodeByText(text, 10);
        if (node != null) {
            TreeView matertree = this.getView().getControl("treeviewap");
            TreeNode node2 = node;
            // 逐级展开找到节点的所有上级
            for (; !root.getId().equals(node2.getId()); node2 = root.getTreeNode(node2.getParentid(), 10)) {
                matertree.expand(node2.getParentid());
            }
            matertree.focusNode(node);
            getPageCache().put("curNodeId", node.getId());// 记录节点ID
            this.getView()
                    .showTipNotification(ResManager.loadKDString("已完成搜索", "PDMProMaterDTBPlugin_18", "mmc-pdm-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。",
                    "PDMProMaterDTBPlugin_19", "mmc-pdm-formplugin"));
        }

    }

    @SuppressWarnings("unchecked") @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Without a creating organization the selection is cancelled and an error shown, but the
        // switch below still runs.
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        if (createorg == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("创建组织为空，不能进行操作。",
                            "PDMProMaterDTBPlugin_20", "mmc-pdm-formplugin"));
            e.setCancel(true);
        }
        switch (key) {
            case "bom":
                this.bomBeforeF7Select(e);
                break;
            case "processroute":
                this.processRouteBeforF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * Limits route selection to the routes that ProMaterDTBUtil.getProIds returns for the
     * product's master material, intersected with the routes valid in the form's dates when both
     * are Dates. If a route is already chosen, the list is not opened now: the event is cached and
     * a Yes/No confirm decides whether confirmCallBack reopens it.
     */
    private void processRouteBeforF7Select(BeforeF7SelectEvent e) {
        DynamicObject product = (DynamicObject) this.getModel().getValue("product");
        if (product == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("主产品为空，请先选择BOM编码。",
                    "PDMProMaterDTBPlugin_21", "mmc-pdm-formplugin"));
            e.setCancel(true);
            return;
        }
        Object material = product.get("masterid");
        Object materId = product.getPkValue();
        // When the product has a master material, its key is used instead of the product's own
        // key.
        if (material instanceof DynamicObject) {
            materId = ((DynamicObject) material).getPkValue();
        }
        Set<Long> proIds = ProMaterDTBUtil.getProIds(Long.valueOf(materId.toString()));
        Set<Long> ids = new HashSet<>(proIds.size());
        ids.addAll(proIds);
        Object effectDate = this.getModel().getValue("effectdate");
        Object invalidDate = this.getModel().getValue("invaliddate");
        if (effectDate instanceof Date && invalidDate instanceof Date) {
            Date efDate = (Date) effectDate;
            Date inDate = (Date) invalidDate;
            Set<Long> intersectDatePRouteIds = getIntersectDatePRouteIds(efDate, inDate);
            // 取交集
            ids.retainAll(intersectDatePRouteIds);
        }
        ListShowParameter fParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParameter = fParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        QFilter qFilter = new QFilter("id", "in", ids);
        qList.add(qFilter);

        // 已选工艺路线时，先确认后再重新选择
        DynamicObject process = (DynamicObject) this.getModel().getValue("processroute");
        if (process != null) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeProcess");
            String confirmTip = ResManager.loadKDString("工艺路线切换后，工序清单和分配结果将被清空。", "PDMProMaterDTBPlugin_22",
                    "mmc-pdm-formplugin") + "\r\n" + ResManager.loadKDString("确定重新选择工艺路线？", "PDMProMaterDTBPlugin_23", "mmc-pdm-formplugin");
            // The list is cancelled and the event is serialized to Base64 in cache "e", because
            // confirmCallBack runs later and needs these same show parameters and filters.
            e.setCancel(true);
            String string = SerializationUtils.serializeToBase64(e);
            getPageCache().put("e", string);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    private void bomBeforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter fParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParameter = fParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // Materials whose attribute is the phantom-part value are excluded from the BOM list.
        QFilter qFilterAttr = new QFilter("material.materialattr", "!=", MaterialAttrEnum.PHANTOMPART.getValue());
        qList.add(qFilterAttr);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            String operateKey = formOperate.getOperateKey();
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                //判断是否有待分用量
                int rowCount = this.getModel().getEntryEntity("notallocatentry").getRowCount();
                for (int k = 0; k < rowCount; k++) {
                    DynamicObject materEntry = this.getModel().getEntryRowEntity("notallocatentry", k);
                    boolean isJumplevel = materEntry.getBoolean("nallocatisjumplevel");
                    if (!isJumplevel) {
                        boolean isOk = true;
                        BigDecimal zero = new BigDecimal("0");
                        if (zero.compareTo(materEntry.getBigDecimal("nallocatqty")) != 0) {
                            isOk = false;
                        }
                        String usageType = materEntry.getString("nallocatusagetype");
                        if ("C".equals(usageType)) {
                            DynamicObjectCollection qtyEntry = materEntry.getDynamicObjectCollection("qtyentry");
                            if (qtyEntry != null) {
                                for (DynamicObject qtyEntryObj : qtyEntry) {
                                    BigDecimal substepqtymole = qtyEntryObj.getBigDecimal("substepqtymole");
                                    if (zero.compareTo(substepqtymole) != 0) {
                                        isOk = false;
                                    }
                                }
                            }

                        }
                        BigDecimal fixscrap = materEntry.getBigDecimal("nallocatfixscrap");
                        if (zero.compareTo(fixscrap) != 0) {
                            isOk = false;
                        }
                        if (!isOk) {
                            String msg = ResManager.loadKDString("存在待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到第一道工序？若不自动分配，请手工分配后再保存。",
                                    "PDMProMaterDTBPlugin_24", "mmc-pdm-formplugin");
                            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener(operateKey));
                            e.setCancel(true);
                            return;
                        }
                    }

                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Completes the confirms raised elsewhere; the callback id tells them apart and several
        // branches act only on a Yes result.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes the cached list event is deserialized, given extra status and enable filters, and
        // shown. The cache entry is cleared so a later confirm cannot reuse it.
        if (StringUtils.equals("changeProcess", callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String eString = (String) getPageCache().get("e");
            if (StringUtils.isNotBlank(eString)) {
                BeforeF7SelectEvent e = (BeforeF7SelectEvent) SerializationUtils.deSerializeFromBase64(eString);
                ListShowParameter fParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter filterParameter = fParameter.getListFilterParameter();
                List<QFilter> qList = filterParameter.getQFilters();
                QFilter qFilterStatus = new QFilter("status", "=", "C");
                QFilter qFilterEnable = new QFilter("enable", "=", "1");
                qList.add(qFilterEnable);
                qList.add(qFilterStatus);
                getPageCache().put("e", null);
                this.getView().showForm(fParameter);
            }
        }
        // saveAlldistribut moves what is left to the first operation, then the same operation is
        // invoked again. beforeDoOperation checks again and asks once more if anything still
        // remains.
        if (("save".equals(callBackId) || "submit".equals(callBackId))
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            saveAlldistribut();
            this.getView().invokeOperation(callBackId);// 触发保存或提交
            this.setRowColor();
        }
        if (StringUtils.equals("distribut", callBackId)) {
            // Yes applies the mode already in the model. Any other answer writes the cached old
            // mode back between beginInit and endInit and refreshes the field.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String dtbMode = (String) this.getModel().getValue("distribut");
                this.changeDTBQuery(dtbMode);
            } else {
                this.getModel().beginInit();
                this.getModel().setValue("distribut", this.getPageCache().get("distributoldValue"));
                this.getModel().endInit();
                this.getView().updateView("distribut");
            }
        }
        // On Yes the form is cleared; otherwise the date is restored from the page cache entry
        // keyed by the field name, JSON-decoded as a Date.
        if (StringUtils.equals("effectdate", callBackId) || StringUtils.equals("invaliddate", callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.cleanData();
            } else {
                this.getModel().beginInit();
                this.getModel().setValue(callBackId, SerializationUtils
                        .fromJsonString((String) this.getPageCache().get(callBackId), Date.class));
                this.getModel().endInit();
                this.getView().updateView(callBackId);
            }
        }
    }

    /**
     * 清除入参的数据
     */
    private void cleanData() {
        // Clears both F7 fields and every allocation entry and the operation list; the cached tree
        // and lists are left as they are.
        this.getModel().setValue("bom", null);
        this.getModel().setValue("processroute", null);
        //清空所所有分录数据
        if (this.getModel()
                .getEntryEntity("notallocatentry") != null) {
            this.getModel()
                    .deleteEntryData("notallocatentry");
        }
        if (this.getModel()
                .getEntryEntity("stepentry") != null) {
            this.getModel()
                    .deleteEntryData("stepentry");
        }
        if (this.getModel()
                .getEntryEntity("virtualentry") != null) {
            this.getModel()
                    .deleteEntryData("virtualentry");
        }
        if (this.getModel()
                .getEntryEntity("dtbmaterentry") != null) {
            this.getModel()
                    .deleteEntryData("dtbmaterentry");
        }
        if (this.getModel()
                .getEntryEntity("dtbstepentry") != null) {
            this.getModel()
                    .deleteEntryData("dtbstepentry");
        }
        if (this.getModel()
                .getEntryEntity("dtbvirtualentry") != null) {
            this.getModel()
                    .deleteEntryData("dtbvirtualentry");
        }
        if (this.getModel()
                .getEntryEntity("workprocedure") != null) {
            this.getModel().deleteEntryData("workprocedure");
        }
        // Every grid is refreshed, including the step sub-grids that are emptied together with
        // their parent entries.
        this.getView().updateView("notallocatentry");
        this.getView().updateView("stepentry");
        this.getView().updateView("virtualentry");
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbstepentry");
        this.getView().updateView("dtbvirtualentry");
        this.getView().updateView("subvirtualentry");
        this.getView().updateView("dtbsubvirtualentry");
        this.getView().updateView("qtyentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("workprocedure");
    }

    @Override
    public void tabSelected(TabSelectEvent arg0) {
        // Only material and step pages are cached. That cache, not the visible tab, decides which
        // variant an allocate or remove operation runs.
        String key = arg0.getTabKey();
        // 记录上一次选中的页签
        if ("tabpageap".equals(key) || "tabpageap1".equals(key)) {
            this.getPageCache().put("tabpageap", key);
        }
        if ("tabpageap51".equals(key) || "tabpageap4".equals(key)) {
            this.getPageCache().put("tabpageapdtb", key);
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "tabpageap":
                break;
            case "tabpageap1":
                // Opening a step page checks that a component of usage type "C" is selected and
                // shows or hides the step grid to match.
                checkSelected(model, view, "notallocatentry",
                        "qtyentry",
                        "nallocatusagetype");
                break;
            case "tabpageap4":
                checkSelected(model, view, "dtbmaterentry",
                        "dtbqtyentry",
                        "dtballocatusagetype");
                break;
            default:
        }

    }

    /**
     * 判断选中行是否为阶梯，然后标记变换
     *
     * @param model    数据模型
     * @param view     视图
     * @param key      物料分录标识
     * @param entryKey 阶梯子分录标识
     * @param fieldKey 用量类型字段标识
     */
    private void checkSelected(IDataModel model, IFormView view, String key,
                               String entryKey, String fieldKey) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(key);
        // 当前选中行标记出来
        int[] selectRows = entryGrid.getSelectRows();
        // -1 marks no selection and leads to the hide-and-prompt branch.
        int entryRowIndex = -1;
        if (selectRows.length != 0) {
            entryRowIndex = selectRows[0];
        }
        DynamicObject entryDO = model.getEntryRowEntity(key, entryRowIndex);
        if (entryRowIndex >= 0) {
            String nallocatusagetype = entryDO.getString(fieldKey);
            // Only usage type "C" shows the step sub-grid; other types hide it and tell the user
            // to pick a step component.
            if ("C".equals(nallocatusagetype)) {
                view.setVisible(Boolean.TRUE, entryKey);
            } else {
                view.setVisible(Boolean.FALSE, entryKey);
                if (key.equals("notallocatentry")) {
                    view.showTipNotification(
                            ResManager.loadKDString(
                                    "请先选择“用量类型”为阶梯的待分配物料。",
                                    "PDMProMaterDTBPlugin_25",
                                    "mmc-pdm-formplugin", new Object[0]));
                } else {
                    view.showTipNotification(ResManager.loadKDString(
                            "请先选择“用量类型”为阶梯的分配物料。",
                            "PDMProMaterDTBPlugin_26",
                            "mmc-pdm-formplugin", new Object[0]));
                }

            }
        } else {
            view.setVisible(Boolean.FALSE, entryKey);
            if (key.equals("notallocatentry")) {
                view.showTipNotification(ResManager.loadKDString(
                        "请选择一行待分配物料。",
                        "PDMProMaterDTBPlugin_27",
                        "mmc-pdm-formplugin", new Object[0]));
            } else {
                view.showTipNotification(ResManager.loadKDString(
                        "请选择要分配的物料。",
                        "PDMProMaterDTBPlugin_28",
                        "mmc-pdm-formplugin", new Object[0]));
            }

        }
        // 选中行
        entryGrid.selectRows(selectRows, entryRowIndex);
    }

    /**
     * 所有待分配物料行的数量添加到首道工序
     */
    private void saveAlldistribut() {
        // Runs the save-time check; any message cancels the automatic allocation without changing
        // data.
        StringBuilder error = ProMaterDTBUtil.saveCheckDTBAddRigth(this.getModel(),
                this.getView(), "notallocatentry",
                ResManager.loadKDString("待分配物料",
                        "PDMProMaterDTBPlugin_11",
                        "mmc-pdm-formplugin", new Object[0]));
        if (error.length() > 0) {
            this.getView()
                    .showMessage(
                            ResManager.loadKDString(
                                    "请按照提示进行操作。",
                                    "PDMProMaterDTBPlugin_5",
                                    "mmc-pdm-formplugin", new Object[0]),
                            error.toString(), MessageTypes.Default);
            return;
        }
        // 找出首道工序,第一个组件，第一次工序
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("workprocedure");
        // The first operation is the one with process sequence "1" and operation number "10".
        // Without such a row, the first row of the operation grid is used.
        int first = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            String processSeq = dynamicObject
                    .getString("processseq");
            String operationNo = dynamicObject
                    .getString("operationno");
            if ("1".equals(processSeq) && "10".equals(operationNo)) {
                first = dynamicObject.getInt("seq") - 1;
                break;
            }
        }
        List<DynamicObject> listMater = new ArrayList<>();
        // 找出首道工序
        DynamicObject processWork = this.getModel()
                .getEntryRowEntity("workprocedure",
                        first);
        int rowCount = getModel()
                .getEntryEntity("notallocatentry")
                .getRowCount();
        // 当前树
        String rString = this.getPageCache()
                .get("root");
        TreeNode root = SerializationUtils.fromJsonString(rString, TreeNode.class);
        // 收集每行待分配物料在树上的节点及其下级节点
        List<TreeNode> treeNodes = new ArrayList<>(16);
        // Every not-allocated row is expanded through the tree to its node and descendants, up to
        // depth 50, so jump-level branches are handled through their leaves.
        for (int i = 0; i < rowCount; i++) {
            // 待分配物料
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(
                    "notallocatentry", i);
            String id = entryRowEntity.getString("nallocatlongid");
            TreeNode treeNode = root.getTreeNode(id, 50);
            if (treeNode != null) {
                treeNode.iterate(50, treeNodes::add);
            }
        }
        //找出除了蓝色线色的节点
        List<String> idLs = new ArrayList<>(16);
        // Blue jump-level nodes are left out; only non-blue ids are allocated.
        treeNodes.stream().filter(node -> !"blue".equals(node.getColor()))
                .forEach(node -> idLs.add(node.getId()));
        List<Integer> seqLs = new ArrayList<>(16);
        // 把idLs中的ID对应到待分配物料分录的行下标
        DynamicObjectCollection notallocatEntry = this.getModel().getEntryEntity("notallocatentry");
        // The non-blue ids are turned back into 0-based row indexes, in grid order.
        for (int i = 0; i < notallocatEntry.size(); i++) {
            DynamicObject entry = notallocatEntry.get(i);
            String id = entry.getString("nallocatlongid");
            if (idLs.contains(id)) {
                seqLs.add(entry.getInt("seq") - 1);
            }
        }
        Integer[] indexObjs = seqLs.toArray(new Integer[seqLs.size()]);
        int[] indexs = ArrayUtils.toPrimitive(indexObjs);
        for (int k = 0; k < indexs.length; k++) {
            // 待分配物料
            DynamicObject materEntry = this.getModel().getEntryRowEntity(
                    "notallocatentry", indexs[k]);
            // 过滤需求数量为0的数据；阶梯用量且相对用量不全为0的仍保留
            BigDecimal zero = new BigDecimal("0");
            boolean isZero = true;
            // Rows with zero demand are skipped. The exceptions are a non-zero fixed scrap, and
            // usage type "C" when any step row still has a non-zero numerator. Example: qty 0 with
            // step numerators 0 and 2 is kept.
            if (zero
                    .compareTo(
                            materEntry.getBigDecimal("nallocatqty")) == 0) {
                String usageType = materEntry
                        .getString("nallocatusagetype");
                if ("C".equals(usageType)) {
                    DynamicObjectCollection qtyEntry = materEntry.getDynamicObjectCollection(
                            "qtyentry");
                    if (qtyEntry != null) {
                        for (DynamicObject qtyEntryObj : qtyEntry) {
                            BigDecimal substepqtymole = qtyEntryObj
                                    .getBigDecimal("substepqtymole");
                            if (zero.compareTo(substepqtymole) != 0) {
                                isZero = false;
                            }
                        }
                    }
                }
                if (zero.compareTo(materEntry.getBigDecimal("nallocatfixscrap")) != 0) {
                    isZero = false;
                }
                if (isZero) {
                    continue;
                }
            }
            // 是否需要新增标识，false代表不需要新增
            Boolean flag = Boolean.TRUE;
            // 取得已分配物料分录集合
            DynamicObjectCollection dCol = this.getModel().getEntryEntity(
                    "dtbmaterentry");
            // 便利该分录，根据拼接ID和工序ID找到对应的数据，追加分配数量，不需要新增行
            for (DynamicObject dynamicObject : dCol) {
                // An existing allocation on the first operation absorbs the remaining quantity and
                // scrap of this component.
                if (StringUtils.equals(
                        dynamicObject.getString(
                                "dtballocatlongid"),
                        materEntry.getString(
                                "nallocatlongid"))
                        && StringUtils.equals(dynamicObject.getString(
                        "dtballocatoprentryid"),
                        processWork.getString("oprentryid"))) {
                    // 更新分配数量
                    BigDecimal q = dynamicObject.getBigDecimal(
                            "dtballocatqty");
                    BigDecimal p = materEntry.getBigDecimal(
                            "nallocatqty");

                    dynamicObject.set("dtballocatqty",
                            q.add(p));
                    //选中的固定损耗更新
                    BigDecimal q1 = dynamicObject.getBigDecimal(
                            "dtballocatfixscrap");
                    BigDecimal p1 = materEntry.getBigDecimal(
                            "nallocatfixscrap");
                    dynamicObject.set("dtballocatfixscrap",
                            q1.add(p1));
                    //阶梯更新
                    String usageType = materEntry.getString(
                            "nallocatusagetype");
                    // For usage type "C", each step row is added to the allocated step row with
                    // the same id or appended as a new one, and the source step row is zeroed.
                    if ("C".equals(usageType)) {
                        DynamicObjectCollection dtbQtyEntrys = dynamicObject.getDynamicObjectCollection("dtbqtyentry");
                        DynamicObjectCollection qtyEntrys = materEntry.getDynamicObjectCollection("qtyentry");
                        List<DynamicObject> addDtbQtyEntryLs = new ArrayList<>(4);
                        if (qtyEntrys != null) {
                            for (DynamicObject qtyEntry : qtyEntrys) {
                                long qtyEntryId = qtyEntry.getLong("id");
                                //找到当前创建的ID 是否在阶梯ID里面，如果不在，就直接添加，否则覆盖数量，同时标记待分配阶梯数量为0.
                                if (dtbQtyEntrys.size() == 0) {
                                    DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
                                    dObject.set("dtbsubstepbatchstartqty",
                                            qtyEntry.get("substepbatchstartqty"));
                                    dObject.set("dtbsubstepbatchendqty",
                                            qtyEntry.get("substepbatchendqty"));
                                    dObject.set("dtbsubstepisstepfix",
                                            qtyEntry.get("substepisstepfix"));
                                    dObject.set("dtbsubstepqtymole",
                                            qtyEntry.get("substepqtymole"));
                                    dObject.set("dtbsubstepqtydeno",
                                            qtyEntry.get("substepqtydeno"));
                                    dObject.set("dtbsubstepmole",
                                            qtyEntry.get("substepmole"));
                                    dObject.set("dtbsubstepdeno",
                                            qtyEntry.get("substepdeno"));
                                    dObject.set("dtbsubstepfixscrap",
                                            qtyEntry.get("substepfixscrap"));
                                    dObject.set("dtbsubstepscraprate",
                                            qtyEntry.get("substepscraprate"));
                                    dObject.set("dtbsubstepqtyentryid",
                                            qtyEntry.get("id"));

                                    qtyEntry.set("substepqtymole",
                                            BigDecimal.ZERO);

                                    qtyEntry.set("substepfixscrap",
                                            BigDecimal.ZERO);
                                    addDtbQtyEntryLs.add(dObject);
                                } else {
                                    boolean isFind = false;
                                    for (DynamicObject dtbQtyEntry : dtbQtyEntrys) {
                                        long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
                                        if (dtbsubstepqtyentryid != 0 && dtbsubstepqtyentryid == qtyEntryId) {
                                            BigDecimal substepqtymole = qtyEntry
                                                    .getBigDecimal("substepqtymole");
                                            BigDecimal dtbsubstepqtymole = dtbQtyEntry
                                                    .getBigDecimal("dtbsubstepqtymole");
                                            dtbQtyEntry.set("dtbsubstepqtymole",
                                                    dtbsubstepqtymole.add(substepqtymole));

                                            qtyEntry.set("substepqtymole",
                                                    BigDecimal.ZERO);

                                            BigDecimal substepfixscrap = qtyEntry
                                                    .getBigDecimal("substepfixscrap");
                                            BigDecimal dtbsubstepfixscrap = dtbQtyEntry
                                                    .getBigDecimal("dtbsubstepfixscrap");
                                            dtbQtyEntry.set("dtbsubstepfixscrap",
                                                    dtbsubstepfixscrap.add(substepfixscrap));

                                            qtyEntry.set("substepfixscrap",
                                                    BigDecimal.ZERO);
                                            isFind = true;
                                            break;
                                        }
                                    }
                                    if (!isFind) {
                                        DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
                                        dObject.set("dtbsubstepbatchstartqty",
                                                qtyEntry.get("substepbatchstartqty"));
                                        dObject.set("dtbsubstepbatchendqty",
                                                qtyEntry.get("substepbatchendqty"));
                                        dObject.set("dtbsubstepisstepfix",
                                                qtyEntry.get("substepisstepfix"));
                                        dObject.set("dtbsubstepqtymole",
                                                qtyEntry.get("substepqtymole"));
                                        dObject.set("dtbsubstepqtydeno",
                                                qtyEntry.get("substepqtydeno"));
                                        dObject.set("dtbsubstepmole",
                                                qtyEntry.get("substepmole"));
                                        dObject.set("dtbsubstepdeno",
                                                qtyEntry.get("substepdeno"));
                                        dObject.set("dtbsubstepfixscrap",
                                                qtyEntry.get("substepfixscrap"));
                                        dObject.set("dtbsubstepscraprate",
                                                qtyEntry.get("substepscraprate"));
                                        dObject.set("dtbsubstepqtyentryid",
                                                qtyEntry.get("id"));

                                        qtyEntry.set("substepqtymole",
                                                BigDecimal.ZERO);

                                        qtyEntry.set("substepfixscrap",
                                                BigDecimal.ZERO);
                                        addDtbQtyEntryLs.add(dObject);
                                    }
                                }
                            }
                            dtbQtyEntrys.addAll(addDtbQtyEntryLs);
                        }
                    }
                    // 设置状态为false
                    flag = Boolean.FALSE;
                    break;
                }
            }

            if (flag) {
                listMater.add(materEntry);
            }
        }
        // 添加到已分配物料标签卡里 最后一个参数true：所有待分配物料
        setDTBAllocatEntryValue(processWork, listMater, Boolean.TRUE);
        // 已分配的待分配物料行数量清零
        for (int k = 0; k < rowCount; k++) {
            Object longIdObj = this.getModel()
                    .getValue("nallocatlongid", k);
            String _longId = longIdObj == null ? "" : longIdObj.toString();
            for (String longId : idLs) {
                if (longId.contains(_longId)) {
                    this.getModel().setValue("nallocatqty",
                            0, k);
                    this.getModel().setValue("nallocatfixscrap",
                            0, k);
                    break;
                }
            }
        }
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("notallocatentry");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // On the not-allocated grid, ORDER mode takes the cached greyed rows out of the selection.
        // On the allocated step grid, the selection is cleared when the allocated component
        // belongs to a jump-level branch.
        String mode = (String) this.getModel().getValue("distribut");
        int row = evt.getRow();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String key = entryGrid.getKey();
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        HashSet<Integer> selectSet = new HashSet<>(16);
        List<Integer> selectedRowLs = Arrays.asList(ArrayUtils.toObject(selectedRows));
        selectSet.addAll(selectedRowLs);
        if ("notallocatentry".equals(key)) {
            // 按顺序分配时，排除缓存中不可选中的行
            if (DistributModeEnum.ORDER.getCode().equals(mode)) {
                String notSelectRows = this.getPageCache()
                        .get("notselectrows");
                List<Integer> notSelectRowLs = SerializationUtils
                        .fromJsonStringToList(notSelectRows, Integer.class);
                // The greyed indexes are the ones setRowColor cached; in ORDER mode they are rows
                // whose pid links them to a parent component.
                selectSet.removeAll(notSelectRowLs);
            }
            int[] newSelectedRows = ArrayUtils.toPrimitive(selectSet.toArray(new Integer[selectSet.size()]));
            entryGrid.selectRows(newSelectedRows, row);
        }

        if ("dtbqtyentry".equals(key)) {
            EntryGrid dtbmaterentry = (EntryGrid) this
                    .getControl("dtbmaterentry");
            int[] rows = dtbmaterentry.getEntryState().getSelectedRows();
            if (rows.length == 0) {
                return;
            }
            int index = rows[0];
            DynamicObject dyn = this.getModel().getEntryRowEntity(
                    "dtbmaterentry", index);
            String dtballocatusagetype = dyn
                    .getString("dtballocatusagetype");
            // Only usage type "C" allocations with a '-' in their long id, that is, components
            // below another component, are checked.
            if (!"C".equals(dtballocatusagetype)) {
                return;
            }
            String longId = dyn
                    .getString("dtballocatlongid");
            if (!longId.contains("-")) {
                return;
            }
            // The first segment of the long id is the top-level component. If its not-allocated
            // row is jump-level, the step selection is removed.
            String[] longSubId = longId.split("-");
            DynamicObjectCollection col = this.getModel()
                    .getEntryEntity("notallocatentry");
            DynamicObject currnode = null;
            for (DynamicObject obj : col) {
                if (longSubId[0].equals(obj
                        .getString("nallocatlongid"))) {
                    currnode = obj;
                    break;
                }
            }
            if (null != currnode) {
                Boolean flag = currnode
                        .getBoolean("nallocatisjumplevel");
                if (flag) {
                    // 取消选中行
                    entryGrid.selectRows(-1);
                    return;
                }
            }
        }
    }

    /**
     * 获取日期区间交集的路线集合
     *
     * @param minDate 最小日期
     * @param maxDate 最大日期
     * @return 路线集合
     */
    public static Set<Long> getIntersectDatePRouteIds(Date minDate, Date maxDate) {
        // Returns the ids of routes whose version is valid at the window start, or starts inside
        // the window. Example: window days 10 to 20 takes a version from day 5 to day 15 and one
        // starting on day 12, but not one from day 5 to day 8 or one starting on day 21. Both
        // dates are required and normalized first.
        Objects.requireNonNull(minDate, "minDate is null");
        Objects.requireNonNull(maxDate, "maxDate is null");
        Set<Long> ids = new HashSet<>(16);

        minDate = PDMDateUtil.getDate(minDate);
        maxDate = PDMDateUtil.getDate(maxDate);
        // 只取版本，不取换版文件，写两套条件
        QFilter routeFilter1 = new QFilter("version.effectivedate", "<=",
                minDate);
        QFilter routeFilter2 = new QFilter("version.expirationdate", ">=",
                minDate);
        QFilter routeFilter = routeFilter1.and(routeFilter2);

        QFilter processFilter1 = new QFilter("version.effectivedate", ">=",
                minDate);
        QFilter processFilter2 = new QFilter("version.effectivedate", "<=",
                maxDate);
        QFilter processFilter = processFilter1.and(processFilter2);

        QFilter qFilter = routeFilter.or(processFilter);

        QFilter[] qFilters = new QFilter[] { qFilter };
        // The key names this query for the query service, built from this class name and the
        // method name.
        String algoKey = PDMProMaterDTBPlugin.class.getName() + "#getIntersectDatePRouteIds";
        // try-with-resources closes the DataSet after all ids have been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "pdm_route", "id", qFilters, null)) {

            dataSet.forEach(r -> ids.add(r.getLong("id")));
        }
        return ids;
    }
}
