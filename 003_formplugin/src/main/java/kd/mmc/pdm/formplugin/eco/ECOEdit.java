/*
 * Runs the edit form of a change bill that has two levels of rows: a product grid (pentry) with
 * one row per chosen BOM, and a component grid (entry) whose rows point back to a product through
 * their BOM field. Components are edited in a child form, not in the main grid. showFlexForm
 * embeds that child form in the flex_entry container and caches its page id, and updateEntryPage
 * copies the focused product and its matching component rows into it. Lifecycle hooks feed the
 * protected propertyChanged(String, Object) dispatcher, which toggles the new-version field,
 * cascades valid dates and asks before destructive changes; confirmCallBack then applies or
 * reverts them using values kept in the page cache. beforeDoOperation checks products and
 * components on save and submit, and cancels the operation at the first failing row.
 */
package kd.mmc.pdm.formplugin.eco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;
import kd.mmc.pdm.common.enums.ECOPEntryExecModeEnum;
import kd.mmc.pdm.common.enums.ECOVersionControlEnum;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.enums.StatusEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 变更管理-物料清单(变更工程)-表单插件 (编辑)
 */
public class ECOEdit
    extends AbstractBillPlugIn {

    /**
     * Key of the container that hosts the embedded component page. The same string is the
     * close-callback id of that page and the page-cache key under which showFlexForm stores its
     * page id. beforeDoOperation and updateEntryPage read that id back to reach the child view.
     */
    public static final String FLEX_ENTRY = "flex_entry";

    public static final String OPERATION_AUDIT = "audit";

    public static final String OPERATION_COPY = "copy";

    public static final String OPERATION_NEW = "new";

    public static final String OPERATION_NEXTPENTRY = "nextpentry";

    public static final String OPERATION_PREVPENTRY = "prevpentry";

    public static final String OPERATION_SUBMIT = "submit";

    public static final String OPERATION_UNAUDIT = "unaudit";

    public static final String OPERATION_UNSUBMIT = "unsubmit";

    /**
     * Page-cache key that holds the primary key of the change-object type as it was before the
     * user changed it. The type branch of propertyChanged writes it, and confirmCallBack reads it
     * to restore the old type when the user cancels.
     */
    public static final String PAGECACHE_TYPE = "pc_type";

    /**
     * Header status field. Its value decides whether product toolbar buttons are shown and whether
     * the child page is read-only. Where a default is given it falls back to the audited value, so
     * an empty status is handled as audited.
     */
    public static final String PROP_BILLSTATUS = "billstatus";

    public static final String PROP_ENTRYBOMENTRYID = "entrybomentryid";

    public static final String PROP_ENTRYBOM = "entrybom";

    public static final String PROP_ENTRYINVALIDDATE = "entryinvaliddate";

    public static final String PROP_ENTRYMODE = "entrymode";

    public static final String PROP_ENTRYVALIDDATE = "entryvaliddate";

    /**
     * Key of the product entry. It names both the model collection and the grid control, so
     * getEntryEntity and getControl use the same string.
     */
    public static final String PROP_PENTRY = "pentry";

    public static final String PROP_PENTRYBOM = "pentrybom";

    public static final String PROP_PENTRYMATERIAL = "pentrymaterial";

    public static final String PROP_PENTRYECNVERSION = "pentryecnversion";

    public static final String PROP_PENTRYECREASON = "pentryecreason";

    public static final String PROP_PENTRYEXECDATE = "pentryexecdate";

    public static final String PROP_PENTRYEXECMODE = "pentryexecmode";

    public static final String PROP_PENTRYEXECSTATUS = "pentryexecstatus";

    public static final String PROP_PENTRYMATERIALMODEL = "pentrymaterialmodel";

    public static final String PROP_PENTRYMATERIALNAME = "pentrymaterialname";

    public static final String PROP_PENTRYMATERIALNUMBER = "pentrymaterialnumber";

    public static final String PROP_PENTRYNEWVERSION = "pentrynewversion";

    public static final String PROP_PENTRYECN = "pentryecn";

    public static final String PROP_PENTRYOLDVERSION = "pentryoldversion";

    public static final String PROP_PENTRYREPLACENO = "pentryreplaceno";

    public static final String PROP_PENTRYSEQ = "pentryseq";

    /**
     * Product valid-date field. The same string is also the confirm-callback id and a page-cache
     * key for the old date; a "-row" suffix forms the key for the product row index.
     */
    public static final String PROP_PENTRYVALIDDATE = "pentryvaliddate";

    public static final String PROP_PENTRYVERSIONCONTROL = "entryversioncontrol";

    public static final String PROP_QTYENTRYSRCID = "qtyentrysrcid";

    public static final String PROP_SETUPENTRYSRCID = "setupentrysrcid";

    public static final String PROP_TYPE = "type";

    /**
     * Header field whose value decides whether each product row's new-version field is cleared,
     * disabled or required. Both the dispatcher and beforeDoOperation compare it with
     * ECOVersionControlEnum values.
     */
    public static final String PROP_VERSIONCONTROL = "versioncontrol";

    /**
     * Tab control of the main form that switches between the product page and the component page;
     * registerListener routes its selection events to tabSelected.
     */
    public static final String TAB_CHANGE = "tab_change";

    public static final String TABPAGE_ENTRY = "tabpage_entry";

    public static final String TABPAGE_PENTRY = "tabpage_pentry";

    /**
     * Toolbar of the product grid. registerListener subscribes to its item clicks, so itemClick
     * receives the new-product and delete-product buttons.
     */
    public static final String TB_PENTRY = "acptb_pentry";

    public static final String TBI_PENTRYDELETE = "acptbi_pentry_delete";

    /**
     * Key of the new-product button. It is also the action id of the BOM list's close callback, so
     * closedCallBack can pick out that list's return data.
     */
    public static final String TBI_PENTRYNEW = "acptbi_pentry_new";

    public static final String PRDENTRYVALIDDATE = "prdentryvaliddate";

    /**
     * Tab page of the child form that holds the workstation rows; updateEntryPage shows it only
     * when the header type allows it.
     */
    public static final String TABPAGESETUPENTRY = "tabpage_setupentry";

    /**
     * Product material field. closedCallBack fills it from the selected BOM's material,
     * beforeF7Select uses it to filter new versions, and updateEntryPage copies it into the child
     * header.
     */
    public static final String PROP_PROENTRYMATERIAL = "proentrymaterial";

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        // A copied bill is prepared the same way as a loaded one: toolbar visibility,
        // version-control field state, per-row replay and the embedded child page all come from
        // afterLoadData.
        this.afterLoadData(event);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // Each early return here leaves the form without the embedded component page, because
        // showFlexForm runs only at the end of the method.
        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        // 控制变化显示
        this.propertyChanged(PROP_VERSIONCONTROL,
            MMCUtils.getDataModelData(dm, PROP_VERSIONCONTROL));
        // A new bill has no product rows, so no per-row replay is needed. The version-control
        // value above is passed raw, not as ChangeData, so the dispatcher sees row index -1 and
        // takes the value through toString.
        this.showFlexForm();
    }

    /**
     * 界面关闭前回调
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取视图对象
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        // 获取数据模型
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        // Only when the bill status equals "A" does the platform check for unsaved changes before
        // closing; any other status closes without that check.
        String billStatus = MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS);
        if (StringUtils.equals(billStatus, "A")) {
            e.setCheckDataChange(true);
        }
        else {
            e.setCheckDataChange(false);
        }
    }

    /**
     * 操作后调用
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        // Any error or validation message in the result stops the refresh, so a failed operation
        // leaves toolbar visibility and the child page as they were.
        OperationResult or = event.getOperationResult();
        List<?> evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
        if (!MMCUtils.isEmptyList(evInfoList)) {
            return;
        }
        String opKey = event.getOperateKey();
        if (MMCUtils.isEmptyString(opKey)) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        // A missing show parameter or status counts as VIEW, which later hides the product new and
        // delete buttons.
        OperationStatus os = (fsp == null) ? OperationStatus.VIEW
            : (fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus();
        // An empty status falls back to the audited value, so the buttons stay hidden until a real
        // status that is neither submitted nor audited is present.
        String billStatus =
            MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS, StatusEnum.AUDITED.value);
        Tab changeTab = this.getControl(TAB_CHANGE);
        // The current tab and focused product row are read now so the refresh below can decide
        // whether the child page must be reloaded.
        String tabPageKey = (changeTab == null) ? null : changeTab.getCurrentTab();
        EntryGrid pEntryGrid = this.getControl(PROP_PENTRY);
        AbstractGrid.GridState pEntryGS = (pEntryGrid == null) ? null : pEntryGrid.getEntryState();
        // -1 means no grid state or no focused row, which keeps updateEntryPage from running.
        int pEntryRowIndex = (pEntryGS == null) ? -1 : pEntryGS.getFocusRow();
        // 上一产品、下一产品、新增、复制、提交、重新提交、审核、反审核
        if (opKey.equalsIgnoreCase(OPERATION_NEXTPENTRY)
            || opKey.equalsIgnoreCase(OPERATION_PREVPENTRY) || opKey.equalsIgnoreCase(OPERATION_NEW)
            || opKey.equalsIgnoreCase(OPERATION_COPY) || opKey.equalsIgnoreCase(OPERATION_SUBMIT)
            || opKey.equalsIgnoreCase(OPERATION_UNSUBMIT)
            || opKey.equalsIgnoreCase(OPERATION_AUDIT)
            || opKey.equalsIgnoreCase(OPERATION_UNAUDIT)) {
            // 刷新操作
            // 控制[新增分录/删除分录]可用性
            if (os.getValue() != OperationStatus.VIEW.getValue()
                && !billStatus.equals(StatusEnum.SUBMITED.value)
                && !billStatus.equals(StatusEnum.AUDITED.value)) {
                // 新建
                fv.setVisible(Boolean.TRUE, new String[] {
                        TBI_PENTRYNEW, TBI_PENTRYDELETE
                });
            }
            else {
                // 编辑
                fv.setVisible(Boolean.FALSE, new String[] {
                        TBI_PENTRYNEW, TBI_PENTRYDELETE
                });
            }
            // 当前页面处于[变更信息]且有行被选中时
            if (TABPAGE_ENTRY.equalsIgnoreCase(tabPageKey) && pEntryRowIndex >= 0) {
                // The child page is reloaded only when the component tab is showing and a product
                // row has focus; otherwise it keeps its old content until tabSelected loads it.
                this.updateEntryPage();
            }
        }
    }

    /**
     * 加载完成后调用
     */
    @Override
    public void afterLoadData(EventObject event) {
        // Sets up a bill that has just been loaded. It sets button visibility, replays the header
        // version control and each product's execution mode through the dispatcher, raises a
        // product-tab selection and finally embeds the child page.
        super.afterLoadData(event);
        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        // Same rule as in afterDoOperation: buttons are shown only in a non-view status while the
        // bill is neither submitted nor audited.
        OperationStatus os = (fsp == null) ? OperationStatus.VIEW
            : (fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus();
        String billStatus =
            MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS, StatusEnum.AUDITED.value);
        // 控制[新增分录/删除分录]可用性
        if (os.getValue() != OperationStatus.VIEW.getValue()
            && !billStatus.equals(StatusEnum.SUBMITED.value)
            && !billStatus.equals(StatusEnum.AUDITED.value)) {
            // 新建
            fv.setVisible(Boolean.TRUE, new String[] {
                    TBI_PENTRYNEW, TBI_PENTRYDELETE
            });
        }
        else {
            // 编辑
            fv.setVisible(Boolean.FALSE, new String[] {
                    TBI_PENTRYNEW, TBI_PENTRYDELETE
            });
        }
        // 控制变化显示
        this.propertyChanged(PROP_VERSIONCONTROL,
            MMCUtils.getDataModelData(dm, PROP_VERSIONCONTROL));
        // 根据[产品分录]行数据重置产品分录行数据附件
        TabSelectEvent tsePEntry = new TabSelectEvent(this.getControl(TAB_CHANGE), TABPAGE_PENTRY);
        // tabSelected loads the child page only for the component tab key, so this product-tab
        // event reloads nothing on its own.
        this.tabSelected(tsePEntry);
        // 根据[产品分录]行数据重置组件分录行数据附件
        DynamicObjectCollection pEntryDOC = dm.getEntryEntity(PROP_PENTRY);
        // A null or empty product collection gives size 0 and skips the replay loop.
        int pEntryDOCSize = MMCUtils.isEmptyList(pEntryDOC) ? 0 : pEntryDOC.size();
        for (int pEntryRowIndex = 0; pEntryRowIndex < pEntryDOCSize; pEntryRowIndex++) {
            DynamicObject pEntryDO = pEntryDOC.get(pEntryRowIndex);
            if (pEntryDO != null) {
                // 产品分录-执行方式
                String pEntryExecMode =
                    MMCUtils.getDynamicObjectStringData(pEntryDO, PROP_PENTRYEXECMODE);
                // The ChangeData carries the row index and row entity with a null old value, so
                // the dispatcher handles the stored execution mode as if it had just been entered
                // in that row.
                ChangeData pEntryExecModeCD = new ChangeData(pEntryRowIndex, pEntryDO, null,
                    pEntryExecMode);
                this.propertyChanged(PROP_PENTRYEXECMODE, pEntryExecModeCD);
            }
        }
        // 显示分录
        this.showFlexForm();
    }

    /**
     * 操作执行前调用
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Checks the bill before save and submit. Each check that fails shows a tip, switches to
        // the tab and cell at fault, cancels the event and returns, so only the first problem is
        // reported.
        super.beforeDoOperation(event);

        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        IPageCache pc = this.getPageCache();
        if (pc == null) {
            return;
        }
        // The child page id comes from showFlexForm; if it is absent or the view is gone, the
        // method returns before any check, so the operation goes on unchecked.
        String entryPageID = pc.get(FLEX_ENTRY);
        if (MMCUtils.isEmptyString(entryPageID)) {
            return;
        }
        IFormView entryPageFV = fv.getView(entryPageID);
        if (entryPageFV == null) {
            return;
        }
        Object srcObj = event.getSource();
        // The operation key is taken from the source operate object; a source that is not an
        // AbstractOperate gives no key and ends the method.
        AbstractOperate srcAO = (srcObj == null) ? null
            : (srcObj instanceof AbstractOperate) ? (AbstractOperate)srcObj : null;
        String opKey = (srcAO == null) ? null : srcAO.getOperateKey();
        if (MMCUtils.isEmptyString(opKey)) {
            return;
        }
        Tab changeTab = this.getControl(TAB_CHANGE);
        Tab entryTab = entryPageFV.getControl("tab_entry");
        EntryGrid pEntryEG = fv.getControl(PROP_PENTRY);
        EntryGrid entryEG = entryPageFV.getControl("entry");
        // All four controls are needed to move focus to a failing cell; if any is missing, no
        // check runs.
        if (changeTab == null || entryTab == null || pEntryEG == null || entryEG == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            DynamicObjectCollection pEntryDOC = dm.getEntryEntity(PROP_PENTRY);
            int pEntryDOCSize = MMCUtils.isEmptyList(pEntryDOC) ? 0 : pEntryDOC.size();
            // A bill with no product rows cannot be saved or submitted.
            if (pEntryDOCSize <= 0) {
                fv.showTipNotification(ResManager.loadKDString("产品分录不能为空。", "ECOEdit_0",
                    "mmc-pdm-formplugin", new Object[0]));
                if (changeTab != null) {
                    changeTab.selectTab(TABPAGE_PENTRY);
                    changeTab.activeTab(TABPAGE_PENTRY);
                }
                event.setCancel(true);
                return;
            }
            // Both maps are keyed by BOM primary key. The first maps a BOM to its product row
            // index, the second counts component rows seen so far for that BOM. If two products
            // share a BOM, the later row index wins.
            Map<Long, Integer> pEntryRowIndexMap = new HashMap<>();
            Map<Long, Integer> pEntryRowCountMap = new HashMap<>();
            // 表头.版本控制
            String versionControl = MMCUtils.getDataModelStringData(dm, PROP_VERSIONCONTROL);
            // 校验产品分录部件/新版本/生效日期不能为空
            for (int index = 0; index < pEntryDOCSize; index++) {
                DynamicObject pEntryDO = pEntryDOC.get(index);
                if (pEntryDO == null) {
                    continue;
                }
                DynamicObject pEntryBOMDO =
                    MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, PROP_PENTRYBOM);
                // MFTBOM.masterid
                Long pEntryBOMPK = MMCUtils.getDynamicObjectPK(pEntryBOMDO);
                // A non-positive key means the row has no BOM. The tip numbers rows from 1, so
                // index 0 is reported as row 1.
                if (pEntryBOMPK <= 0) {
                    fv.showTipNotification(
                        String.format(ResManager.loadKDString("第%s行产品的BOM为空。", "ECOEdit_1",
                            "mmc-pdm-formplugin", new Object[0]), (index + 1)));
                    if (changeTab != null) {
                        changeTab.selectTab(TABPAGE_PENTRY);
                        changeTab.activeTab(TABPAGE_PENTRY);
                    }
                    pEntryEG.focusCell(index, PROP_PENTRYMATERIALNUMBER);
                    event.setCancel(true);
                    return;
                }
                // 版本控制等于[指定版本]
                if (ECOVersionControlEnum.ASSIGN.value.equalsIgnoreCase(versionControl)) {
                    DynamicObject pEntryNewVerionDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, PROP_PENTRYNEWVERSION);
                    // A missing version object yields -1 and a null key yields -1L, so both fail
                    // the positive-key check below.
                    Object pEntryNewVersionPKObj = (pEntryNewVerionDO == null) ? -1
                        : pEntryNewVerionDO.getPkValue();
                    Long pEntryNewVersionPK = (pEntryNewVersionPKObj == null) ? -1L
                        : Long.parseLong(pEntryNewVersionPKObj.toString());
                    if (pEntryNewVersionPK <= 0) {
                        fv.showTipNotification(String.format(
                            ResManager.loadKDString("表头“版本控制”等于“指定版本”时，请在第%s行产品处填写“新版本”。",
                                "ECOEdit_2", "mmc-pdm-formplugin", new Object[0]),
                            (index + 1)));
                        changeTab.selectTab(TABPAGE_PENTRY);
                        changeTab.activeTab(TABPAGE_PENTRY);
                        pEntryEG.focusCell(index, PROP_PENTRYNEWVERSION);
                        event.setCancel(true);
                        return;
                    }
                }
                // 产品分录.生效日期
                Date pEntryValidDate =
                    MMCUtils.getDynamicObjectDateData(pEntryDO, PROP_PENTRYVALIDDATE);
                if (pEntryValidDate == null) {
                    fv.showTipNotification(String.format(
                        ResManager.loadKDString("请填写第%s行产品的生效日期。", "ECOEdit_3",
                            "mmc-pdm-formplugin", new Object[0]),
                        (index + 1)));
                    changeTab.selectTab(TABPAGE_PENTRY);
                    changeTab.activeTab(TABPAGE_PENTRY);
                    pEntryEG.focusCell(index, PROP_PENTRYVALIDDATE);
                    event.setCancel(true);
                    return;
                }
                // 部件/行索引
                pEntryRowIndexMap.put(pEntryBOMPK, index);
            }
            // Second pass over the components of the main model. A component is checked only when
            // its BOM matches one of the product rows registered above.
            DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
            int entryDOCSize = MMCUtils.isEmptyList(entryDOC) ? 0 : entryDOC.size();
            for (int index = 0; index < entryDOCSize; index++) {
                DynamicObject entryDO = entryDOC.get(index);
                if (entryDO == null) {
                    continue;
                }
                // 组件分录
                String entryMode = MMCUtils.getDynamicObjectStringData(entryDO, PROP_ENTRYMODE);
                // 组件分录.部件
                DynamicObject entryBOMDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                    PROP_ENTRYBOM);
                // pdm_mftbom.masterid
                Object entryBOMPKObj =
                    (entryBOMDO == null) ? Integer.valueOf(-1) : entryBOMDO.getPkValue();
                Long entryBOMPK = (entryBOMPKObj == null) ? -1L
                    : Long.parseLong(entryBOMPKObj.toString());
                // Components with no BOM are skipped and not checked.
                if (entryBOMPK <= 0) {
                    continue;
                }
                Integer pEntryRowIndex =
                    MMCUtils.getMapIntegerData(pEntryRowIndexMap, entryBOMPK, -1);
                // Components whose BOM belongs to no registered product are skipped and never
                // counted.
                if (pEntryRowIndex.intValue() < 0) {
                    continue;
                }
                // The per-product counter is raised before the mode check, so rows in skipped
                // modes still count toward the product having components and toward the position
                // in messages. Example: for BOM 11 the rows [delete, new] give the new row count
                // 1, reported as component row 2.
                Integer pEntryEntryRowCount =
                    MMCUtils.getMapIntegerData(pEntryRowCountMap, entryBOMPK, 0);
                pEntryRowCountMap.put(entryBOMPK, pEntryEntryRowCount.intValue() + 1);
                // Rows in the before-change, delete and disable modes are counted but skip every
                // check below.
                if (ECOEntryModeEnum.BCHANGE.value.equalsIgnoreCase(entryMode)
                    || ECOEntryModeEnum.DELETE.value.equalsIgnoreCase(entryMode)
                    || ECOEntryModeEnum.DISABLE.value.equalsIgnoreCase(entryMode)) {
                    continue;
                }
                // 组件分录.物料
                DynamicObject entryMFTInfoDO =
                    MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
                // bd_materialbase.masterid
                DynamicObject entryMFTInfoMasterDO =
                    MMCUtils.getDynamicObjectDynamicObjectData(entryMFTInfoDO, "masterid");
                // bd_material.id
                Long entryMaterialPK = MMCUtils.getDynamicObjectPK(entryMFTInfoMasterDO);
                // bd_material
                sb.setLength(0);
                sb.append("masterid");
                sb.append(", number");
                sb.append(", name");
                sb.append(", modelnum");
                sb.append(", isuseauxpty");
                sb.append(", isenablematerialversion");
                // The material is loaded only for a positive key; otherwise null is used and the
                // boolean read below gets null as its source.
                DynamicObject entryMaterialDO = (entryMaterialPK <= 0L) ? null
                    : BusinessDataServiceHelper.loadSingle(entryMaterialPK, "bd_material",
                        sb.toString());
                // 组件分录.物料属性
                String entryMaterialAttr =
                    entryDO.getString("entrymaterialattr");
                // 组件分录.用量类型
                String entryQtyType = entryDO.getString("entryqtytype");
                // 组件分录.版本
                DynamicObject entryVersionDO = entryDO.getDynamicObject("entryversion");
                // 阶梯用量的组件不允许是虚拟物料
                if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)
                    && MaterialAttrEnum.PHANTOMPART.getValue()
                        .equalsIgnoreCase(entryMaterialAttr)) {
                    fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%1$s行产品的第%2$s行组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。",
                            "ECOEdit_4", "mmc-pdm-formplugin", new Object[0]),
                        pEntryRowIndex.intValue() + 1, pEntryEntryRowCount.intValue() + 1));
                    if (changeTab != null) {
                        changeTab.selectTab(TABPAGE_ENTRY);
                        changeTab.activeTab(TABPAGE_ENTRY);
                    }
                    entryTab.selectTab(TABPAGE_ENTRY);
                    entryTab.activeTab(TABPAGE_ENTRY);
                    // The per-product counter is used as the row to focus in the child grid, which
                    // lists the components of one product only.
                    entryEG.focusCell(pEntryEntryRowCount, "entryqtytype");
                    event.setCancel(true);
                    // Tab switches and focus on the child view are issued on another view, so
                    // sendFormAction pushes them to the client along with the cancel.
                    fv.sendFormAction(entryPageFV);
                    return;
                }
                Boolean entryMaterialIsUseAUXPty =
                    MMCUtils.getDynamicObjectBooleanData(entryMaterialDO, "isuseauxpty");
                // 组件分录.生效日期
                Date entryValidDate =
                    MMCUtils.getDynamicObjectDateData(entryDO, PROP_ENTRYVALIDDATE);
                // 组件分录.失效日期
                Date entryInvalidDate =
                    MMCUtils.getDynamicObjectDateData(entryDO, PROP_ENTRYINVALIDDATE);
                // Both dates are required for each checked component; the valid date is checked
                // first.
                if (entryValidDate == null) {
                    fv.showTipNotification(String.format(ResManager.loadKDString(
                        "第%1$s行产品的第%2$s行组件未填写“生效日期”。", "ECOEdit_5", "mmc-pdm-formplugin",
                        new Object[0]), pEntryRowIndex.intValue() + 1, pEntryEntryRowCount.intValue() + 1));
                    changeTab.selectTab(TABPAGE_ENTRY);
                    changeTab.activeTab(TABPAGE_ENTRY);
                    entryTab.selectTab(TABPAGE_ENTRY);
                    entryTab.activeTab(TABPAGE_ENTRY);
                    entryEG.focusCell(pEntryEntryRowCount, PROP_ENTRYVALIDDATE);
                    event.setCancel(true);

                    fv.sendFormAction(entryPageFV);
                    return;
                }
                if (entryInvalidDate == null) {
                    fv.showTipNotification(String.format(ResManager.loadKDString(
                        "第%1$s行产品的第%2$s行组件未填写“失效日期”。", "ECOEdit_6", "mmc-pdm-formplugin",
                        new Object[0]), (pEntryRowIndex.intValue() + 1),
                        (pEntryEntryRowCount.intValue() + 1)));
                    if (changeTab != null) {
                        changeTab.selectTab(TABPAGE_ENTRY);
                        changeTab.activeTab(TABPAGE_ENTRY);
                    }
                    if (entryTab != null) {
                        entryTab.selectTab(TABPAGE_ENTRY);
                        entryTab.activeTab(TABPAGE_ENTRY);
                    }
                    entryEG.focusCell(pEntryEntryRowCount, PROP_ENTRYINVALIDDATE);
                    event.setCancel(true);

                    fv.sendFormAction(entryPageFV);
                    return;
                }
                // Both dates are turned into zero-padded yyyy-MM-dd text, so string order matches
                // date order and time of day is ignored. An invalid date on the same day as the
                // valid date passes, even if its time is earlier.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                String entryValidDateStr = sdfDate.format(entryValidDate);
                String entryInvalidDateStr = sdfDate.format(entryInvalidDate);
                // A positive comparison means the invalid date falls on a later day than...
                // rather, the valid date's day is after the invalid date's day, which is rejected.
                if (entryValidDateStr.compareTo(entryInvalidDateStr) > 0) {
                    fv.showTipNotification(String.format(ResManager.loadKDString(
                        "第%1$s行产品的第%2$s行组件的“失效日期”应大于等于“生效日期”。", "ECOEdit_7",
                        "mmc-pdm-formplugin", new Object[0]),
                        (pEntryRowIndex.intValue() + 1), (pEntryEntryRowCount.intValue() + 1)));
                    changeTab.selectTab(TABPAGE_ENTRY);
                    changeTab.activeTab(TABPAGE_ENTRY);
                    entryTab.selectTab(TABPAGE_ENTRY);
                    entryTab.activeTab(TABPAGE_ENTRY);
                    entryEG.focusCell(pEntryEntryRowCount, PROP_ENTRYVALIDDATE);
                    event.setCancel(true);
                    fv.sendFormAction(entryPageFV);
                    return;
                }
                // 组件分录.分子
                BigDecimal entryQtyNumerator = MMCUtils.getDynamicObjectBigDecimalData(entryDO,
                    "entryqtynumerator", BigDecimal.ZERO);
                // 组件分录.分母
                BigDecimal entryQtyDenominator = MMCUtils.getDynamicObjectBigDecimalData(entryDO,
                    "entryqtydenominator", BigDecimal.ZERO);
                // 组件分录.用量
                BigDecimal entryQty = BigDecimal.ZERO;
                // Quantity is numerator divided by denominator to 10 decimals, rounded away from
                // zero, and only when both are positive; otherwise it stays zero. Example: 1 and 3
                // give 0.3333333334.
                if (entryQtyNumerator != null && entryQtyDenominator != null) {
                    if (BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0
                        && BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0) {
                        entryQty = entryQtyNumerator.divide(entryQtyDenominator, 10,
                            RoundingMode.UP);
                    }
                }
                // The quantity is written to the main model row even if a later check cancels the
                // operation.
                dm.setValue("entryqty", entryQty, index);
                // 组件分录.变动损耗率
                BigDecimal entryScrapRate = MMCUtils
                    .getDynamicObjectBigDecimalData(entryDO, "entryscraprate", BigDecimal.ZERO);
                // A negative scrap rate is rejected; zero is allowed, and a missing value reads as
                // zero.
                if (BigDecimal.ZERO.compareTo(entryScrapRate) > 0) {
                    fv.showTipNotification(String.format(ResManager.loadKDString(
                        "第%1$s行产品的第%2$s行组件的“变动损耗率”小于0。", "ECOEdit_8",
                        "mmc-pdm-formplugin", new Object[0]),
                        (pEntryRowIndex.intValue() + 1), (pEntryEntryRowCount.intValue() + 1)));
                    changeTab.selectTab(TABPAGE_ENTRY);
                    changeTab.activeTab(TABPAGE_ENTRY);
                    entryTab.selectTab(TABPAGE_ENTRY);
                    entryTab.activeTab(TABPAGE_ENTRY);
                    entryEG.focusCell(pEntryEntryRowCount, "entryscraprate");
                    event.setCancel(true);
                    fv.sendFormAction(entryPageFV);
                    return;
                }
                // 固定用量时清空变动损耗率
                if (MFTBOMEntryQtyTypeEnum.FIX.getValue().equalsIgnoreCase(entryQtyType)) {
                    entryDO.set("entryscraprate", null);
                    dm.setValue("entryscraprate", null, index);
                }
            }
            // 校验是否有产品没有对应的组件分录
            Set<Long> pEntryRowIndexKeySet =
                MMCUtils.isEmptyMap(pEntryRowIndexMap) ? null : pEntryRowIndexMap.keySet();
            Iterator<Long> pEntryRowIndexKeyIterator =
                (pEntryRowIndexKeySet == null) ? null : pEntryRowIndexKeySet.iterator();
            if (pEntryRowIndexKeyIterator != null) {
                while (pEntryRowIndexKeyIterator.hasNext()) {
                    Object pEntryRowIndexKeyObj = pEntryRowIndexKeyIterator.next();
                    // Keys that are not Long, or not positive, are skipped; registration above
                    // already required a positive BOM key.
                    Long pEntryRowIndexKey = (pEntryRowIndexKeyObj == null) ? -1L
                        : (pEntryRowIndexKeyObj instanceof Long) ? ((Long)pEntryRowIndexKeyObj)
                            .longValue() : -1L;
                    if (pEntryRowIndexKey <= 0) {
                        continue;
                    }
                    Integer pEntryRowIndex =
                        MMCUtils.getMapIntegerData(pEntryRowIndexMap, pEntryRowIndexKey, -1);
                    if (pEntryRowIndex.intValue() < 0) {
                        continue;
                    }
                    Integer pEntryEntryRowCount =
                        MMCUtils.getMapIntegerData(pEntryRowCountMap, pEntryRowIndexKey, 0);
                    // A product counted zero times had no component with its BOM, so the user is
                    // sent back to that product row.
                    if (pEntryEntryRowCount <= 0) {
                        fv.showTipNotification(String.format(
                            ResManager.loadKDString("请录入第%s行产品的组件信息。", "ECOEdit_9",
                                "mmc-pdm-formplugin", new Object[0]),
                            pEntryRowIndex.intValue() + 1));
                        changeTab.selectTab(TABPAGE_PENTRY);
                        changeTab.activeTab(TABPAGE_PENTRY);
                        pEntryEG.focusCell(pEntryRowIndex, PROP_PENTRYMATERIALNUMBER);
                        event.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * F7前调用
     */
    protected void beforeF7Select(BeforeF7SelectEvent event) {
        // Narrows the list shown by the new-version F7 on a product row. It leaves out the old
        // version, limits the list to the row's product material, and replaces the list's filters
        // only when at least one filter was built.
        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        // kd.bos.list.ListShowParameter
        ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        int rowIndex = event.getRow();
        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = (srcDEP == null) ? null : srcDEP.getName();
        if (MMCUtils.isEmptyString(srcDEPName)) {
            return;
        }
        List<QFilter> qFilterList = new ArrayList<>();
        // A negative row means the event did not come from a grid row, so no filter is built.
        if (PROP_PENTRYNEWVERSION.equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            DynamicObject pEntryOldVersionDO =
                MMCUtils.getDataModelDynamicObjectData(dm, PROP_PENTRYOLDVERSION, rowIndex);
            Object pEntryOldVersionPKObj = (pEntryOldVersionDO == null) ? null
                : pEntryOldVersionDO.getPkValue();
            Long pEntryOldVersionPK = (pEntryOldVersionPKObj == null) ? -1L
                : Long.parseLong(pEntryOldVersionPKObj.toString());
            // A missing old version adds no exclusion.
            if (pEntryOldVersionPK > 0) {
                qFilterList.add(new QFilter("masterid", "!=", pEntryOldVersionPK));
            }
            DynamicObject pEntryBOMMFTInfoDO =
                MMCUtils.getDataModelDynamicObjectData(dm, PROP_PROENTRYMATERIAL, rowIndex);
            // bd_materialbase.masterid
            DynamicObject pEntryBOMMaterialDO =
                MMCUtils.getDynamicObjectDynamicObjectData(pEntryBOMMFTInfoDO, "masterid");
            // bd_material.id
            Object pEntryBOMMaterialPKObj = (pEntryBOMMaterialDO == null) ? null
                : pEntryBOMMaterialDO.getPkValue();
            Long pEntryBOMMaterialPK = (pEntryBOMMaterialPKObj == null) ? -1L
                : Long.parseLong(pEntryBOMMaterialPKObj.toString());
            // With no product material, the masterid-is-null filter is used instead of a material
            // filter.
            if (pEntryBOMMaterialPK > 0L) {
                qFilterList.add(new QFilter("material", "=", pEntryBOMMaterialPK));
            }
            else {
                qFilterList.add(new QFilter("masterid", "is null", null));
            }
        }
        // setQFilters replaces the filters already on the parameter with this list, and the
        // modified parameter is put back on the event.
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * 弹出界面的返回监听器
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles the result of the BOM list opened by the new-product button. It adds one product
        // row per newly selected BOM and fills in material, old version, execution mode, ECN
        // number and valid date.
        super.closedCallBack(event);

        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        AbstractFormDataModel afdm = (dm instanceof AbstractFormDataModel) ? (AbstractFormDataModel)dm
            : null;
        if (afdm == null) {
            return;
        }
        MainEntityType met = dm.getDataEntityType();
        if (met == null) {
            return;
        }
        String actID = event.getActionId();
        Object returnDataObj = event.getReturnData();
        // Return data of any other type gives size 0, so no product is added.
        ListSelectedRowCollection returnLSRC =
            (returnDataObj instanceof ListSelectedRowCollection) ? (ListSelectedRowCollection)returnDataObj
                : null;
        int returnLSRCSize = (returnLSRC == null)
            ? 0 : (returnLSRC.isEmpty() ? 0 : returnLSRC.size());
        if (MMCUtils.isEmptyString(actID) || returnDataObj == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Only the new-product action is handled, and only when at least one row came back.
        if (TBI_PENTRYNEW.equalsIgnoreCase(actID) && returnLSRCSize > 0) {
            sb.setLength(0);
            // Field list for the BOM load. Only material, version and ecn are read below; the
            // names and nested fields are loaded along with them.
            sb.append("masterid");
            sb.append(", number");
            sb.append(", name");
            sb.append(", ecn");
            sb.append(", ").append("material");
            sb.append(", ").append("material").append(".masterid.masterid");
            sb.append(", ").append("material").append(".masterid.number");
            sb.append(", ").append("material").append(".masterid.name");
            sb.append(", ").append("material").append(".masterid.modelnum");
            sb.append(", ").append("version");
            sb.append(", ").append("version").append(".masterid");
            sb.append(", ").append("version").append(".number");
            sb.append(", ").append("version").append(".name");
            sb.append(", ").append("replaceno");
            sb.append(", ").append("replaceno").append(".masterid");
            sb.append(", ").append("replaceno").append(".number");
            sb.append(", ").append("replaceno").append(".name");
            sb.append(", ").append("auxproperty");
            List<Long> returnBOMPKList = new ArrayList<>();
            // Keys that are not positive are dropped and duplicates collapse, so choosing the same
            // BOM twice adds it once.
            for (int index = 0; index < returnLSRCSize; index++) {
                if (returnLSRC == null || returnLSRC.isEmpty()) {
                    break;
                }
                ListSelectedRow returnLSR = returnLSRC.get(index);
                if (returnLSR == null) {
                    continue;
                }
                Object returnPKObj = returnLSR.getPrimaryKeyValue();
                // pdm_mftbom.masterid
                Long returnPK =
                    (returnPKObj == null) ? -1L : Long.parseLong(returnPKObj.toString());
                if (returnPK <= 0L || returnBOMPKList.contains(returnPK)) {
                    continue;
                }
                returnBOMPKList.add(returnPK);
            }

            // 选择的BOM是不是已经存在
            DynamicObjectCollection pentrys = this.getModel().getEntryEntity(PROP_PENTRY);
            // If any chosen BOM is already a product row, the exception aborts the whole
            // selection, so none of the chosen BOMs are added.
            for (int i = 0; i < pentrys.size(); i++) {
                DynamicObject pentbom =
                    (DynamicObject) pentrys.get(i).get(PROP_PENTRYBOM);
                if (pentbom == null) {
                    continue;
                }
                Long id = Long.parseLong(pentbom.getPkValue().toString());
                if (returnBOMPKList.contains(id)) {
                    throw new KDBizException(
                        String.format(
                            ResManager.loadKDString("%1$s已存在,请勿重复选择。", "ECOEdit_10",
                                "mmc-pdm-formplugin", new Object[0]),
                        pentbom.getString("number")));
                }
            }

            if (MMCUtils.isEmptyList(returnBOMPKList)) {
                return;
            }
            // pdm_mftbom
            DynamicObject[] bomDOs = BusinessDataServiceHelper.load(
                "pdm_mftbom", sb.toString(), new QFilter[] {
                    new QFilter("id", "in", returnBOMPKList)
                });

            if (MMCUtils.isEmptyArray(bomDOs)) {
                return;
            }
            // Column order here must match the row array below: BOM, material, old version,
            // execution mode, ECN number, valid date.
            TableValueSetter pEntryTVS = new TableValueSetter();
            pEntryTVS.addField(PROP_PENTRYBOM);
            pEntryTVS.addField(PROP_PROENTRYMATERIAL);
            pEntryTVS.addField(PROP_PENTRYOLDVERSION);
            pEntryTVS.addField(PROP_PENTRYEXECMODE);
            // pEntry.ECN单号
            pEntryTVS.addField(PROP_PENTRYECN);
            // pEntry.生效日期
            pEntryTVS.addField(PROP_PENTRYVALIDDATE);

            // 执行方式是否为立即
            DynamicObject bomType = MMCUtils.getDataModelDynamicObjectData(dm, PROP_TYPE);
            // A type flagged isecnversion sets new rows to immediate execution; any other type, or
            // no type, sets them to execution by date.
            Boolean isECN = bomType != null && MMCUtils.getDynamicObjectBooleanData(bomType, "isecnversion");
            String exeMode = isECN ? ECOPEntryExecModeEnum.IMMEDIATE.value : ECOPEntryExecModeEnum.DATE.value;

            // BasedataEdit
            BasedataEdit pEntryNewVersionBE = this.getControl(PROP_PENTRYNEWVERSION);
            DynamicProperty pEntryDP = met.getProperty(PROP_PENTRY);
            // kd.bos.entity.property.EntryProp
            EntryProp pEntryEP =
                (pEntryDP == null) ? null : (pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null;
            DynamicObjectType pEntryDOT =
                (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
            DynamicProperty pEntryNewVersionDP =
                (pEntryDOT == null) ? null : pEntryDOT.getProperty(PROP_PENTRYNEWVERSION);
            BasedataProp pEntryNewVersionBP =
                (pEntryNewVersionDP == null) ? null
                    : (pEntryNewVersionDP instanceof BasedataProp)
                        ? (BasedataProp)pEntryNewVersionDP : null;
            // Rows are created between beginInit and endInit, and updateView then redraws the
            // product grid on the client.
            dm.beginInit();
            for (DynamicObject bomDO : bomDOs) {
                if (bomDO == null) {
                    continue;
                }
                // pdm_mftbom.masterid
                Object bomPKObj = bomDO.getPkValue();
                Long bomPK = (bomPKObj == null) ? -1L : Long.parseLong(bomPKObj.toString());
                if (bomPK <= 0L) {
                    continue;
                }
                // bd_materialbase.id
                DynamicObject bomMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
                Object bomMaterialPKObj = bomMaterialDO == null ? null : bomMaterialDO.getPkValue();
                // Missing material or version keys become -1 and are stored as null in the row.
                Long bomMaterialPK = (bomMaterialPKObj == null) ? -1L
                    : Long.parseLong(bomMaterialPKObj.toString());
                DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");
                Object bomVersionPKObj = bomVersionDO == null ? null : bomVersionDO.getPkValue();
                Long bomVersionPK = (bomVersionPKObj == null) ? -1L
                    : Long.parseLong(bomVersionPKObj.toString());
                // pdm_mftbom.ECN版本号
                DynamicObject ecn = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "ecn");
                String ECNVersion = MMCUtils.getDynamicObjectStringData(ecn, "number");
                // Each new product row gets the current moment as its valid date.
                Date validdate=new Date();
                Object[] rowData = new Object[] {
                        bomPK, (bomMaterialPK <= 0L ? null : bomMaterialPK), 
                        (bomVersionPK <= 0L ? null : bomVersionPK), exeMode,ECNVersion,validdate
                    };
                pEntryTVS.addRow(rowData);
            }
            // 表头.版本控制
            MMCUtils.getDataModelStringData(dm, PROP_VERSIONCONTROL);
            // All collected rows are appended to the product entry in one call.
            afdm.batchCreateNewEntryRow(PROP_PENTRY, pEntryTVS);
            dm.endInit();
            fv.updateView(PROP_PENTRY);
        }
    }

    /**
     * 确认框关闭后调用
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Applies or reverts the two changes that asked for confirmation: a new change-object
        // type, and a product valid date whose change deletes components.
        super.confirmCallBack(event);
        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        IPageCache pc = this.getPageCache();
        if (pc == null) {
            return;
        }
        String callBackID = event.getCallBackId();
        if (MMCUtils.isEmptyString(callBackID)) {
            return;
        }
        MessageBoxResult mbr = event.getResult();
        if (mbr == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Field list for the per-product BOM lookup below.
        if (PROP_TYPE.equalsIgnoreCase(callBackID)) {
            sb.setLength(0);
            sb.append("masterid");
            sb.append(", number");
            sb.append(", name");
            dm.beginInit();
            // No or Cancel puts back the type cached in propertyChanged; an empty or non-positive
            // cached key clears the type.
            if (mbr.compareTo(MessageBoxResult.No) == 0
                || mbr.compareTo(MessageBoxResult.Cancel) == 0) {
                // 恢复修改前的变更对象类型
                String typeOldPKStr = pc.get(PAGECACHE_TYPE);
                Long typeOldPK =
                    MMCUtils.isEmptyString(typeOldPKStr) ? -1L : Long.parseLong(typeOldPKStr);
                dm.setValue(PROP_TYPE, (typeOldPK <= 0L) ? null : typeOldPK);
            }
            else if (mbr.compareTo(MessageBoxResult.Yes) == 0
                || mbr.compareTo(MessageBoxResult.OK) == 0) {
                // 单据类型.ID
                DynamicObject typeDO =
                    MMCUtils.getDataModelDynamicObjectData(dm, PROP_TYPE);
                Object typeDOPKObj = (typeDO == null) ? null : typeDO.getPkValue();
                Long typePK = (typeDOPKObj == null) ? -1L : Long.parseLong(typeDOPKObj.toString());
                // 删除不属于该类型的产品及其组件
                int pEntryRowCount = dm.getEntryRowCount(PROP_PENTRY);
                int entryRowCount = dm.getEntryRowCount("entry");
                for (int pEntryRowIndex = 0; pEntryRowIndex < pEntryRowCount; pEntryRowIndex++) {
                    // 产品分录.部件
                    DynamicObject pEntryBOMDO =
                        MMCUtils.getDataModelDynamicObjectData(dm, PROP_PENTRYBOM, pEntryRowIndex);
                    Object pEntryBOMDOPKObj =
                        (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();
                    Long pEntryBOMPK = (pEntryBOMDOPKObj == null) ? -1L
                        : Long.parseLong(pEntryBOMDOPKObj.toString());
                    if (pEntryBOMPK <= 0L) {
                        continue;
                    }
                    // 产品分录物料所属的部件
                    DynamicObject bomDO = (typePK <= 0L) ? null
                        : BusinessDataServiceHelper.loadSingle(
                            "pdm_mftbom", sb.toString(), new QFilter[] {
                                new QFilter("masterid", "=", pEntryBOMPK)
                                    .and(new QFilter(PROP_TYPE, "=", typePK))
                            });
                    if (bomDO == null) {
                        for (int entryRowIndex = 0; entryRowIndex < entryRowCount; entryRowIndex++) {
                            DynamicObject entryBOMDO =
                                MMCUtils.getDataModelDynamicObjectData(dm, PROP_ENTRYBOM, entryRowIndex);
                            Object entryBOMDOPKObj =
                                (entryBOMDO == null) ? null : entryBOMDO.getPkValue();
                            Long entryBOMPK = (entryBOMDOPKObj == null) ? -1L
                                : Long.parseLong(entryBOMDOPKObj.toString());
                            if (entryBOMPK <= 0L || entryBOMPK.compareTo(pEntryBOMPK) != 0) {
                                continue;
                            }
                            // 产品明细所属部件下的所有组件清单
                            dm.deleteEntryRow("entry", entryRowIndex);
                            entryRowIndex--;
                            entryRowCount--;
                        }
                        // 产品所属部件
                        dm.deleteEntryRow(PROP_PENTRY, pEntryRowIndex);
                        pEntryRowIndex--;
                        pEntryRowCount--;
                    }
                }
            }
            // All three views are redrawn because deletions can touch the header type, the
            // products and the components.
            dm.endInit();
            fv.updateView(PROP_TYPE);
            fv.updateView(PROP_PENTRY);
            fv.updateView("entry");
        } else if (PROP_PENTRYVALIDDATE.equals(callBackID)) {
            dm.beginInit();
            // The old date was cached as epoch milliseconds and the product row as text by the
            // valid-date branch of propertyChanged.
            String validDataStr = pc.get(PROP_PENTRYVALIDDATE);
            Date validData = MMCUtils.isEmptyString(validDataStr) ? null : new Date(Long.parseLong(validDataStr));
            String rowStr = pc.get(PROP_PENTRYVALIDDATE + "-row");
            int row = rowStr == null ? -1 : Integer.parseInt(rowStr);
            if (row < 0) {
                return;
            }
            // No or Cancel writes the old date back to the product row, or null if none was
            // cached.
            if (mbr.compareTo(MessageBoxResult.No) == 0
                || mbr.compareTo(MessageBoxResult.Cancel) == 0) {
                // 忽略生效日期的修改,重新赋值
                dm.setValue(PROP_PENTRYVALIDDATE, validData, row);
            }
            else if (mbr.compareTo(MessageBoxResult.Yes) == 0
                || mbr.compareTo(MessageBoxResult.OK) == 0) {
                // 非新建的组件分录都删除
                DynamicObject pbom = MMCUtils.getDataModelDynamicObjectData(dm, PROP_PENTRYBOM, row);
                // The product's BOM key is compared with each component's BOM key to find that
                // product's components.
                Long bomPk = pbom == null ? -1L : pbom.getLong("id");
                Date newValidDate = MMCUtils.getDataModelDateData(dm, PROP_PENTRYVALIDDATE, row);
                DynamicObjectCollection entrys = dm.getEntryEntity("entry");
                List<Integer> del = new ArrayList<Integer>();
                // 清除非新建的组件分录
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    DynamicObject bom = MMCUtils.getDynamicObjectDynamicObjectData(entry, PROP_ENTRYBOM);
                    String mode = MMCUtils.getDynamicObjectStringData(entry, PROP_ENTRYMODE);
                    if (bom == null || !bom.getPkValue().equals(bomPk)) {
                        continue;
                    }
                    // Components in mode "A" take the new date; every other component of this
                    // product is queued for deletion.
                    if (StringUtils.equals(mode, "A")) {
                        dm.setValue(PROP_ENTRYVALIDDATE, newValidDate, i);
                        fv.updateView(PROP_ENTRYVALIDDATE, i);
                    } else {
                        del.add(Integer.valueOf(i));
                    }
                }
                // Indexes are collected first and deleted in one call, so deletion does not shift
                // indexes still being scanned.
                int[] d = del.stream().mapToInt(Integer::intValue).toArray();
                dm.deleteEntryRows("entry", d);
            }
            dm.endInit();
            fv.updateView(PROP_PENTRYVALIDDATE, row);
            fv.updateView(PROP_PENTRY);
            fv.updateView("entry");
        }
    }

    /**
     * 单击工具栏按钮、菜单项、状态栏按钮、超链接控件项所执行操作的功能
     */
    @Override
    public void itemClick(ItemClickEvent event) {
        // Handles the product toolbar. New opens a multi-select BOM list filtered to the header
        // type and to BOMs not yet used; delete removes the selected products and their
        // components.
        super.itemClick(event);

        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        String itemKey = event.getItemKey();
        if (MMCUtils.isEmptyString(itemKey)) {
            return;
        }
        MainEntityType met = dm.getDataEntityType();
        if (met == null) {
            return;
        }
        DynamicProperty pEntryDP = met.getProperty(PROP_PENTRY);
        // kd.bos.entity.property.EntryProp
        EntryProp pEntryEP = (pEntryDP == null) ? null
            : (pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null;
        DynamicObjectType pEntryDOT =
            (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
        if (itemKey.equalsIgnoreCase(TBI_PENTRYNEW)) {
            // 新增产品
            DynamicProperty pEntryBOMDP =
                (pEntryDOT == null) ? null : pEntryDOT.getProperty(PROP_PENTRYBOM);
            // kd.bos.entity.property.BasedataProp
            BasedataProp pEntryBOMBP = (pEntryBOMDP == null) ? null
                : (pEntryBOMDP instanceof BasedataProp) ? (BasedataProp)pEntryBOMDP : null;
            // The BOM field's base-data property is needed to build the default list filters
            // below.
            if (pEntryBOMBP == null) {
                return;
            }
            // 单据类型.ID
            DynamicObject typeDO = MMCUtils.getDataModelDynamicObjectData(dm, PROP_TYPE);
            Object typeDOPKObj = (typeDO == null) ? null : typeDO.getPkValue();
            Long typePK = (typeDOPKObj == null) ? -1L : Long.parseLong(typeDOPKObj.toString());
            // A type must be chosen first, because the list is filtered by type.
            if (typePK <= 0L) {
                fv.showTipNotification(ResManager.loadKDString("请先指定“变更对象类型”。", "ECOEdit_11",
                    "mmc-pdm-formplugin", new Object[0]));
                BasedataEdit typeBE = this.getControl(PROP_TYPE);
                if (typeBE != null) {
                    typeBE.setFocus(true);
                }
                return;
            }
            // kd.bos.list.ListShowParameter
            ListShowParameter lsp = ShowFormHelper
                .createShowListForm("pdm_mftbom", true);
            if (lsp == null) {
                return;
            }
            // kd.bos.form.CloseCallBack
            CloseCallBack ccb = new CloseCallBack(this, itemKey);
            lsp.setCloseCallBack(ccb);
            ListFilterParameter lfp =
                (lsp.getListFilterParameter() == null) ? new ListFilterParameter()
                    : lsp.getListFilterParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            // Default filters the platform builds for the BOM property of this form.
            List<QFilter> defaultFilterList =
                FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_mftbom", pEntryBOMBP,
                    "pdm", "47150e89000000ac");
            if (!MMCUtils.isEmptyList(defaultFilterList)) {
                qFilterList.addAll(defaultFilterList);
            }
            // BOMs already in the product grid are left out of the list, so they cannot be picked
            // again; closedCallBack checks the same thing again.
            List<Long> bomPKList = new ArrayList<>();
            DynamicObjectCollection pEntryDOC = dm.getEntryEntity(PROP_PENTRY);
            int pEntryDOCSize = MMCUtils.isEmptyList(pEntryDOC) ? 0 : pEntryDOC.size();
            for (int index = 0; index < pEntryDOCSize; index++) {
                DynamicObject pEntryDO = pEntryDOC.get(index);
                // 产品分录.BOM
                DynamicObject pEntryBOMDO =
                    MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, PROP_PENTRYBOM);
                Object pEntryBOMDOPKObj = (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();
                // pdm_mftbom.masterid
                Long pEntryBOMPK = (pEntryBOMDOPKObj == null) ? -1L
                    : Long.parseLong(pEntryBOMDOPKObj.toString());
                if (pEntryBOMPK <= 0L || bomPKList.contains(pEntryBOMPK)) {
                    continue;
                }
                bomPKList.add(pEntryBOMPK);
            }
            if (!MMCUtils.isEmptyList(bomPKList)) {
                qFilterList.add(new QFilter("id", "not in", bomPKList));
            }
            if (typePK > 0L) {
                qFilterList.add(new QFilter(PROP_TYPE, "=", typePK));
            }
            else {
                qFilterList.add(new QFilter("id", "is null", null));
            }
            // Only BOM records whose status is "C" and whose enable flag is "1" are listed.
            qFilterList.add(new QFilter("status", "=", "C"));
            qFilterList.add(new QFilter("enable", "=", "1"));
            if (!MMCUtils.isEmptyList(qFilterList)) {
                lfp.setQFilters(qFilterList);
                lsp.setListFilterParameter(lfp);
            }
            // The list also shows approved and used records, and the permission check is marked as
            // passed.
            lsp.setShowApproved(true);
            lsp.setShowUsed(true);
            lsp.setHasRight(true);
            fv.showForm(lsp);
        }
        else if (itemKey.equalsIgnoreCase(TBI_PENTRYDELETE)) {
            // 删除产品
            // 取消选中的产品分录的部件
            EntryGrid pEntryEG = this.getControl(PROP_PENTRY);
            AbstractGrid.GridState pEntryGS = (pEntryEG == null) ? null : pEntryEG.getEntryState();
            // No grid state gives an empty selection and the tip below.
            int[] pEntryRowIndexes = (pEntryGS == null) ? new int[0] : pEntryGS.getSelectedRows();
            if (pEntryRowIndexes.length <= 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一行产品。", "ECOEdit_12",
                    "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            int count = 0;
            // Each earlier deletion shifts later rows up by one, so the original index is reduced
            // by the number of rows deleted so far. Example: selection [1, 3] deletes row 1, then
            // row 2, which held the original row 3. This relies on the selection being in
            // ascending order.
            for (int pEntryRowIndex : pEntryRowIndexes) {
                // 产品分录中的产品
                pEntryRowIndex -= count;
                count++;
                // 产品分录.BOM
                DynamicObject pEntryBOMDO =
                    MMCUtils.getDataModelDynamicObjectData(dm, PROP_PENTRYBOM, pEntryRowIndex);
                Object pEntryBOMDOPKObj = (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();
                Long pEntryBOMPK = (pEntryBOMDOPKObj == null) ? -1L
                    : Long.parseLong(pEntryBOMDOPKObj.toString());
                // A selected product without a BOM ends the whole delete, so later selected rows
                // stay.
                if (pEntryBOMPK <= 0L) {
                    return;
                }
                // 删除该产品对应的组件分录
                int entryRowCount = dm.getEntryRowCount("entry");
                for (int entryRowIndex = 0; entryRowIndex < entryRowCount; entryRowIndex++) {
                    DynamicObject entryBOMDO =
                        MMCUtils.getDataModelDynamicObjectData(dm, PROP_ENTRYBOM, entryRowIndex);
                    Object entryBOMDOPKObj =
                        (entryBOMDO == null) ? null : entryBOMDO.getPkValue();
                    Long entryBOMPK = (entryBOMDOPKObj == null) ? -1L
                        : Long.parseLong(entryBOMDOPKObj.toString());
                    if (entryBOMPK <= 0L || entryBOMPK.compareTo(pEntryBOMPK) != 0) {
                        continue;
                    }
                    // 产品明细所属部件下的所有组件清单
                    dm.deleteEntryRow("entry", entryRowIndex);
                    entryRowIndex--;
                    entryRowCount--;
                }
                // 产品所属部件
                dm.deleteEntryRow(PROP_PENTRY, pEntryRowIndex);
            }
        }
    }

    /**
     * 属性值改变时调用
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Forwards each changed cell of the event to the dispatcher by property name, so one edit
        // across several rows is handled row by row.
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = (dataEntityProperty == null) ? null : dataEntityProperty.getName();
        if (MMCUtils.isEmptyString(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            this.propertyChanged(propertyName, changeData);
        }
    }

    /**
     * Central handler for field changes, fed by the framework event and by direct calls from load
     * and create. It takes either a ChangeData, which gives row, old value and new value, or a raw
     * new value with row -1 and no old value.
     */
    protected void propertyChanged(String propertyName, Object propertyValue) {
        if (MMCUtils.isEmptyString(propertyName)) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IPageCache pc = this.getPageCache();
        if (pc == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        MainEntityType met = dm.getDataEntityType();
        if (met == null) {
            return;
        }
        ChangeData propertyValueCD =
            (propertyValue == null) ? null
                : (propertyValue instanceof ChangeData) ? (ChangeData)propertyValue : null;
        // The old value is read both as a Date, for the valid-date cache, and as a base-data
        // object whose key is cached for the type branch.
        Object propertyOldValueObj = (propertyValueCD == null) ? null
            : propertyValueCD.getOldValue();
        Date propertyOldData = propertyOldValueObj instanceof Date
                ? (Date) propertyOldValueObj : null;
        DynamicObject propertyOldValueDO =
            (propertyOldValueObj == null) ? null
                : (propertyOldValueObj instanceof DynamicObject)
                    ? (DynamicObject)propertyOldValueObj : null;
        Object propertyOldValuePKObj = (propertyOldValueDO == null) ? null
            : propertyOldValueDO.getPkValue();
        Long propertyOldValuePK = (propertyOldValuePKObj == null) ? -1L
            : Long.parseLong(propertyOldValuePKObj.toString());
        int rowIndex = (propertyValueCD == null) ? -1 : propertyValueCD.getRowIndex();
        // Without ChangeData the argument itself is the new value; its string form drives the
        // version-control branch and its Date form the valid-date branch.
        Object propertyValueObj =
            (propertyValueCD == null) ? propertyValue : propertyValueCD.getNewValue();
        String propertyValueStr = (propertyValueObj == null) ? null : propertyValueObj.toString();
        Date propertyValueDate = propertyValueObj instanceof Date
                ? (Date) propertyValueObj : null;
        
        // 产品分录.行数
        int pEntryRowCount = dm.getEntryRowCount(PROP_PENTRY);
        BasedataEdit pEntryNewVersionBE = this.getControl(PROP_PENTRYNEWVERSION);
        DynamicProperty pEntryDP = met.getProperty(PROP_PENTRY);
        EntryProp pEntryEP = (pEntryDP == null) ? null
            : (pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null;
        DynamicObjectType pEntryDOT =
            (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
        DynamicProperty pEntryNewVersionDP =
            (pEntryDOT == null) ? null : pEntryDOT.getProperty(PROP_PENTRYNEWVERSION);
        BasedataProp pEntryNewVersionBP =
            (pEntryNewVersionDP == null) ? null
                : (pEntryNewVersionDP instanceof BasedataProp)
                    ? (BasedataProp)pEntryNewVersionDP : null;
        // The previous type key is cached on every type change. Only when products exist does the
        // user have to confirm; with no products the new type simply stays.
        if (propertyName.equalsIgnoreCase(PROP_TYPE)) {
            pc.put(PAGECACHE_TYPE, (propertyOldValuePK <= 0L) ? null : propertyOldValuePK.toString());
            if (pEntryRowCount > 0) {
                // 修改了“变更对象类型”时确认是否删除不属于该类型的产品
                fv.showConfirm(ResManager.loadKDString("修改“变更对象类型”，会自动删除不属于该类型的“产品”，确定修改?",
                    "ECOEdit_13", "mmc-pdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                   new ConfirmCallBackListener(PROP_TYPE));
               
            }
        }
        else if (propertyName.equalsIgnoreCase(PROP_VERSIONCONTROL)) {
            // 版本控制
            for (int pEntryRowIndex = 0; pEntryRowIndex < pEntryRowCount; pEntryRowIndex++) {
                // Modify and extend both lock the new version and drop the required flag; only
                // modify also clears any value already entered.
                if (ECOVersionControlEnum.MODIFY.value.equalsIgnoreCase(propertyValueStr) || // 变更
                    ECOVersionControlEnum.EXTEND.value.equalsIgnoreCase(propertyValueStr)) { // 顺延
                    if (ECOVersionControlEnum.MODIFY.value.equalsIgnoreCase(propertyValueStr)) {
                        // 清空
                        dm.setValue(PROP_PENTRYNEWVERSION, null, pEntryRowIndex);
                    }
                    fv.setEnable(Boolean.FALSE, pEntryRowIndex, new String[] {
                            PROP_PENTRYNEWVERSION
                    });
                    if (pEntryNewVersionBE != null) {
                        pEntryNewVersionBE.setMustInput(false);
                    }
                    if (pEntryNewVersionBP != null) {
                        Map<String, Object> pEntryNewVersionItemMap = new HashMap<>();
                        Map<String, Object> pEntryNewVersionCtlMap = new HashMap<>();
                        pEntryNewVersionBP.setMustInput(false);
                        pEntryNewVersionItemMap.put("emptytip", "");
                        pEntryNewVersionCtlMap.put("item", pEntryNewVersionItemMap);
                        // An empty tip is pushed into the control metadata so the field stops
                        // showing a prompt.
                        fv.updateControlMetadata(PROP_PENTRYNEWVERSION, pEntryNewVersionCtlMap);
                    }
                }
                else if (ECOVersionControlEnum.ASSIGN.value.equalsIgnoreCase(propertyValueStr)) {
                    // 指定版本
                    fv.setEnable(Boolean.TRUE, pEntryRowIndex, new String[] {
                            PROP_PENTRYNEWVERSION
                    });
                    if (pEntryNewVersionBE != null) {
                        pEntryNewVersionBE.setMustInput(true);
                    }
                    if (pEntryNewVersionBP != null) {
                        Map<String, Object> pEntryNewVersionItemMap = new HashMap<>();
                        Map<String, Object> pEntryNewVersionCtlMap = new HashMap<>();
                        pEntryNewVersionBP.setMustInput(true);
                        pEntryNewVersionItemMap.put("emptytip",
                            ResManager.loadKDString("请选择新版本", "ECOEdit_14",
                                "mmc-pdm-formplugin", new Object[0]));
                        pEntryNewVersionCtlMap.put("item", pEntryNewVersionItemMap);
                        fv.updateControlMetadata(PROP_PENTRYNEWVERSION, pEntryNewVersionCtlMap);
                    }
                }
            }
        }
        else if (propertyName.equalsIgnoreCase(PROP_PENTRYEXECMODE)
            && rowIndex >= 0 || propertyName.equalsIgnoreCase(PROP_PENTRYBOM)) {
            // 变更执行方式
        }
        else if (propertyName.equalsIgnoreCase("entryqtynumerator")) {
            // 分子-用量
            BigDecimal entryQtyNumerator =
                MMCUtils.getDataModelBigDecimalData(dm, "entryqtynumerator", rowIndex,
                    BigDecimal.ZERO);
            dm.setValue("entryqty", entryQtyNumerator, rowIndex);
        }
        else if (propertyName.equalsIgnoreCase(PROP_PENTRYVALIDDATE)) {
            // 生效日期修改时  其组件分录的生效日期也要随之变动
            DynamicObject type = MMCUtils.getDataModelDynamicObjectData(dm, PROP_TYPE);
            // An ECN-version type never asks; the new date goes straight to the matching
            // components.
            boolean isEcn = type != null && type.getBoolean("isecnversion");
            // 是否需要删除其他分录
            boolean isUpdate = false;
            List<Integer> idxs = new ArrayList<Integer>();
            DynamicObjectCollection entrys = dm.getEntryEntity("entry");
            DynamicObject pbom = MMCUtils.getDataModelDynamicObjectData(dm, PROP_PENTRYBOM, rowIndex);
            // Without a BOM on the changed row no component can match, so nothing happens.
            if (pbom == null) {
                return;
            }
            for (int i = 0 ; i < entrys.size(); i ++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject bom = MMCUtils.getDynamicObjectDynamicObjectData(entry, PROP_ENTRYBOM);
                String mode = MMCUtils.getDynamicObjectStringData(entry, PROP_ENTRYMODE);
                if (bom == null || !bom.getPkValue().equals(pbom.getPkValue())) {
                    continue;
                }
                // Components in mode "A" or "C" follow the new date; any other non-blank mode sets
                // the flag that leads to confirmation.
                if (StringUtils.equals(mode, "A") || StringUtils.equals(mode, "C")) {
                    idxs.add(Integer.valueOf(i));
                } else if (StringUtils.isNotBlank(mode)) {
                    isUpdate = true;
                }
            }
            // Only a non-ECN type with such components asks; confirmCallBack then reverts the date
            // or updates and deletes components.
            if (!isEcn && isUpdate) {
                // The old date is cached as epoch milliseconds (null when there was none), along
                // with the product row, for confirmCallBack to read back.
                pc.put(PROP_PENTRYVALIDDATE, propertyOldData == null ? null : String.valueOf(propertyOldData.getTime()));
                pc.put(PROP_PENTRYVALIDDATE + "-row", String.valueOf(rowIndex));
                fv.showConfirm(
                    String.format(
                        ResManager.loadKDString(
                            "产品分录第%s行，修改“生效日期”，会自动删除该产品分录对应的组件分录中非新增的组件，确定修改?",
                            "ECOEdit_15", "mmc-pdm-formplugin",
                            new Object[0]),
                        (rowIndex + 1)),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(PROP_PENTRYVALIDDATE));
            } else {
                // 更新分录
                for (Integer i : idxs) {
                    // A new value that is not a Date reaches here as null and clears the component
                    // dates.
                    dm.setValue(PROP_ENTRYVALIDDATE, propertyValueDate, i.intValue());
                }
            }
        }
    }

    /**
     * 控件初始化被调用
     */
    @Override
    public void registerListener(EventObject event) {
        // Registers the tab, toolbar and F7 listeners; anonymous classes forward to this plugin's
        // methods so the logic stays in one place.
        super.registerListener(event);
        if (event == null) {
            return;
        }
        // The change tab is required here; a form without it would fail on the next call.
        Tab tab = this.getControl(TAB_CHANGE);
        tab.addTabSelectListener(new TabSelectListener() {

            @Override
            public void tabSelected(TabSelectEvent tse) {
                ECOEdit.this.tabSelected(tse);
            }

        });
        this.addItemClickListeners(new String[] {
                TB_PENTRY
        });
        // 新版本
        BasedataEdit pEntryNewVersionBE = this.getControl(PROP_PENTRYNEWVERSION);
        // The F7 filter is attached only when the new-version control exists.
        if (pEntryNewVersionBE != null) {
            pEntryNewVersionBE.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent bf7se) {
                    ECOEdit.this.beforeF7Select(bf7se);
                }
            });
        }
    }

    /**
     * Embeds a new child component page in the flex_entry container. It is read-only when the bill
     * is submitted or audited and otherwise takes the parent's status. Its page id is cached for
     * later lookups.
     */
    protected void showFlexForm() {
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        // Same VIEW fallback as the other hooks when the parent status is unknown.
        OperationStatus os = (fsp == null) ? OperationStatus.VIEW
            : (fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus();
        String status = MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS, StatusEnum.AUDITED.value);
        IPageCache pc = this.getPageCache();
        // The child is shown inside a container with no custom parameters, and its close callback
        // is keyed by the container name.
        FormShowParameter controlFSP = MMCUtils.createFormShowParameter("pdm_ecoentry",
            ShowType.InContainer, new HashMap<String, Object>(), new CloseCallBack(this, FLEX_ENTRY));
        if (controlFSP == null) {
            return;
        }
        // Submitted or audited bills open the child in view status; otherwise the parent status is
        // passed through.
        controlFSP.setStatus(
            (status.equals(StatusEnum.SUBMITED.value) || status.equals(StatusEnum.AUDITED.value))
                ? OperationStatus.VIEW : os);
        OpenStyle controlOS = controlFSP.getOpenStyle();
        // Without an open style the target container cannot be set, so nothing is shown and no
        // page id is cached.
        if (controlOS == null) {
            return;
        }
        controlOS.setTargetKey(FLEX_ENTRY);
        fv.showForm(controlFSP);
        // Each call opens a fresh child page and overwrites the cached id, so later lookups always
        // reach the latest one.
        String controlFSPPageID = controlFSP.getPageId();
        if (pc != null) {
            pc.put(FLEX_ENTRY, controlFSPPageID);
        }
    }

    /**
     * Loads the child page when the component tab is chosen. With no focused product it hides the
     * container and asks the user to pick a product.
     */
    protected void tabSelected(TabSelectEvent event) {
        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        String tabPageKey = event.getTabKey();
        if (MMCUtils.isEmptyString(tabPageKey)) {
            return;
        }
        EntryGrid pEntryGrid = this.getControl(PROP_PENTRY);
        AbstractGrid.GridState pEntryGS = (pEntryGrid == null) ? null : pEntryGrid.getEntryState();
        // 产品分录焦点行索引
        int pEntryRowIndex = (pEntryGS == null) ? -1 : pEntryGS.getFocusRow();
        // 选中产品分录中的变更信息
        if (TABPAGE_ENTRY.equalsIgnoreCase(tabPageKey)) {
            // Hiding the container keeps a previous product's components from showing while no
            // product is focused.
            if (pEntryRowIndex < 0) {
                fv.setVisible(Boolean.FALSE, new String[] {
                        FLEX_ENTRY
                });
                fv.showTipNotification(ResManager.loadKDString("请选择一行产品。", "ECOEdit_12",
                    "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            this.updateEntryPage();
        }
    }

    /**
     * Fills the child page from the focused product. It copies the header fields, rebuilds the
     * component rows with fresh copies of their quantity and workstation sub-rows, sets
     * editability per row and tab visibility, and finally shows the container.
     */
    protected void updateEntryPage() {
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        // The container is hidden first and shown again only at the very end, so any early return
        // leaves it hidden.
        fv.setVisible(Boolean.FALSE, new String[] {
                FLEX_ENTRY
        });
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        IPageCache pc = this.getPageCache();
        if (pc == null) {
            return;
        }
        EntryGrid pEntryGrid = this.getControl(PROP_PENTRY);
        AbstractGrid.GridState pEntryGS = (pEntryGrid == null) ? null : pEntryGrid.getEntryState();
        int pEntryRowIndex = (pEntryGS == null) ? -1 : pEntryGS.getFocusRow();
        if (pEntryRowIndex < 0) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        OperationStatus os = (fsp == null) ? OperationStatus.VIEW
            : (fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus();
        String billStatus =
            MMCUtils.getDataModelStringData(dm, PROP_BILLSTATUS, StatusEnum.AUDITED.value);
        // 变更分录选中的行
        DynamicObject pEntryDO = dm.getEntryRowEntity(PROP_PENTRY, pEntryRowIndex);
        if (pEntryDO == null) {
            return;
        }
        String entryPageID = pc.get(FLEX_ENTRY);
        if (MMCUtils.isEmptyString(entryPageID)) {
            return;
        }
        // 变更分录
        IFormView entryPageFV = fv.getView(entryPageID);
        if (entryPageFV == null) {
            return;
        }
        IDataModel entryPageDM = entryPageFV.getModel();
        if (entryPageDM == null) {
            return;
        }
        AbstractFormDataModel entryPageAFDM =
            (entryPageDM instanceof AbstractFormDataModel) ? (AbstractFormDataModel)entryPageDM
                : null;
        if (entryPageAFDM == null) {
            return;
        }
        // Both sub-entry properties must exist in the child model; the workstation one supplies
        // the row type for the copied workstation rows.
        IDataEntityProperty setupEntryDEP = entryPageDM.getProperty("setupentry");
        // kd.bos.entity.property.SubEntryProp
        SubEntryProp setupEntrySEP =
            (setupEntryDEP == null) ? null
                : (setupEntryDEP instanceof SubEntryProp) ? (SubEntryProp)setupEntryDEP : null;
        IDataEntityProperty qtyEntryDEP = entryPageDM.getProperty("qtyentry");
        // kd.bos.entity.property.SubEntryProp
        SubEntryProp qtyEntrySEP =
            (qtyEntryDEP == null) ? null
                : (qtyEntryDEP instanceof SubEntryProp) ? (SubEntryProp)qtyEntryDEP : null;
        if (setupEntrySEP != null && qtyEntrySEP != null) {
            // Submitted, audited or view status makes every component button and grid read-only
            // and hidden.
            if (billStatus.equals(StatusEnum.SUBMITED.value)
                || billStatus.equals(StatusEnum.AUDITED.value) || OperationStatus.VIEW.equals(os)) {
                entryPageFV.setEnable(Boolean.FALSE,
                    new String[] {
                            "acptbi_entry_new", "acptbi_entry_delete", "acptbi_entry_newdelete",
                            "acptbi_entry_newedit", "acptbi_entry_newdisable", "acptbi_qtyentry_new",
                            "acptbi_qtyentry_delete", "acptbi_setupentry_new",
                            "acptbi_setupentry_delete", "entry", "qtyentry", "setupentry"
                    });
                entryPageFV.setVisible(Boolean.FALSE,
                    new String[] {
                            "acptbi_entry_new", "acptbi_entry_delete", "acptbi_entry_newdelete",
                            "acptbi_entry_newedit", "acptbi_entry_newdisable", "acptbi_qtyentry_new",
                            "acptbi_qtyentry_delete", "acptbi_setupentry_new",
                            "acptbi_setupentry_delete"
                    });
                entryPageFV.setStatus(OperationStatus.VIEW);
            } else {
                // 是否可以添加变更类型分录
                entryPageFV.setEnable(Boolean.TRUE, new String[] {
                        "acptbi_entry_new", "acptbi_entry_delete", "acptbi_entry_newdelete",
                        "acptbi_entry_newedit", "acptbi_entry_newdisable", "acptbi_qtyentry_new",
                        "acptbi_qtyentry_delete", "acptbi_setupentry_new",
                        "acptbi_setupentry_delete", "entry", "qtyentry", "setupentry"
                });

                entryPageFV.setVisible(Boolean.TRUE, new String[] {
                        "acptbi_entry_new", "acptbi_entry_delete", "acptbi_entry_newdelete",
                        "acptbi_entry_newedit", "acptbi_entry_newdisable", "acptbi_qtyentry_new",
                        "acptbi_qtyentry_delete", "acptbi_setupentry_new", "acptbi_setupentry_delete"
                });
                entryPageFV.setStatus(OperationStatus.EDIT);
            }
            // For a bill that is neither submitted nor audited the child status is then set to the
            // parent status, overriding the EDIT set just above when the parent is in view.
            if (!billStatus.equals(StatusEnum.SUBMITED.value)
                && !billStatus.equals(StatusEnum.AUDITED.value)) {
                entryPageFV.setStatus(os);
            }
            Tab entryTab = entryPageFV.getControl("tab_entry");
            if (entryTab != null) {
                entryTab.selectTab(TABPAGE_ENTRY);
                entryTab.activeTab(TABPAGE_ENTRY);
            }
            // The three inner flex panels are hidden each time the page is reloaded.
            entryPageFV.setVisible(Boolean.FALSE, new String[] {
                    "flex_entrycontrol", "flex_qtyentry", "flex_setupentry"
            });
            // Header values are written in init mode and made visible by the updateView calls
            // after endInit.
            entryPageDM.beginInit();
            // Shown product sequence is the focused row index plus one.
            entryPageDM.setValue(PROP_PENTRYSEQ, Integer.valueOf(pEntryRowIndex + 1));
            // 变更对象类型-变更对象-部件
            DynamicObject pEntryBOMDO =
                MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, PROP_PENTRYBOM);
            Object pEntryBOMPKObj =
                (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();
            Long pEntryBOMPK =
                (pEntryBOMPKObj == null) ? -1L : Long.parseLong(pEntryBOMPKObj.toString());
            entryPageDM.setValue(PROP_PENTRYBOM, (pEntryBOMPK <= 0L) ? null : pEntryBOMPK);
            DynamicObject pEntryMaterDO = MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO,
                PROP_PROENTRYMATERIAL);
            Object pEntryMaterPKObj = (pEntryMaterDO == null) ? null : pEntryMaterDO.getPkValue();
            // bd_materialbase.masterid
            Long pEntryMaterPK = (pEntryMaterPKObj == null) ? -1L
                : Long.parseLong(pEntryMaterPKObj.toString());
            entryPageDM.setValue(PROP_PROENTRYMATERIAL, (pEntryMaterPK <= 0L) ? null : pEntryMaterPK);
            // 原版本
            DynamicObject pEntryOldVersionDO =
                MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, PROP_PENTRYOLDVERSION);
            Object pEntryOldVersionPKObj = (pEntryOldVersionDO == null) ? null
                : pEntryOldVersionDO.getPkValue();
            Long pEntryOldVersionPK = (pEntryOldVersionPKObj == null) ? -1L
                : Long.parseLong(pEntryOldVersionPKObj.toString());
            entryPageDM.setValue(PROP_PENTRYOLDVERSION,
                (pEntryOldVersionPK <= 0L) ? null : pEntryOldVersionPK);
            // 新版本
            DynamicObject pEntryNewVersionDO =
                MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, PROP_PENTRYNEWVERSION);
            Object pEntryNewVersionPKObj = (pEntryNewVersionDO == null) ? null
                : pEntryNewVersionDO.getPkValue();
            Long pEntryNewVersionPK = (pEntryNewVersionPKObj == null) ? -1L
                : Long.parseLong(pEntryNewVersionPKObj.toString());
            entryPageDM.setValue(PROP_PENTRYNEWVERSION,
                (pEntryNewVersionPK <= 0L) ? null : pEntryNewVersionPK);
            // 生效日期
            Object pentryvaliddate = MMCUtils.getDynamicObjectData(pEntryDO, PROP_PENTRYVALIDDATE);
            // The product valid date goes to the child's own product-date field, not to the
            // component date.
            entryPageDM.setValue(PRDENTRYVALIDDATE, pentryvaliddate);
            // 只加载与选中产品分录部件相同的组件分录
            if (pEntryBOMPK > 0L) {
                DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
                int entryDOCSize = MMCUtils.isEmptyList(entryDOC) ? 0 : entryDOC.size();
                // 组件分录重新加载
                entryPageDM.deleteEntryData("entry");
                TableValueSetter entryTVS = new TableValueSetter();
                // These 38 fields must stay in the same order as the 38 values in the row array
                // built below.
                entryTVS.addField(PROP_ENTRYBOMENTRYID);
                entryTVS.addField(PROP_ENTRYVALIDDATE);
                entryTVS.addField(PROP_ENTRYINVALIDDATE);
                entryTVS.addField(PROP_ENTRYMODE);
                entryTVS.addField(PROP_ENTRYBOM);
                entryTVS.addField("entrymaterial");
                entryTVS.addField("entryunit");
                entryTVS.addField("entryversion");
                entryTVS.addField("entryqtytype");
                entryTVS.addField("entryqtynumerator");
                entryTVS.addField("entryqtydenominator");
                entryTVS.addField("entryfixscrap");
                entryTVS.addField("entryscraprate");
                entryTVS.addField("entryauxproperty");
                entryTVS.addField("entryremark");
                entryTVS.addField("entryqty");
                entryTVS.addField("entrymaterialattr");
                entryTVS.addField("entryoperationnumber");
                entryTVS.addField("entrytimeunit");
                entryTVS.addField("entrywarehouse");
                entryTVS.addField("entrylocation");
                entryTVS.addField("entryisbackflush");
                entryTVS.addField("entryisbulkmaterial");
                entryTVS.addField("entryisjumplevel");
                entryTVS.addField("entrysupplyorg");
                entryTVS.addField("entryiskey");
                entryTVS.addField("entryleadtime");
                entryTVS.addField("entryissuemode");
                entryTVS.addField("entryisstockalloc");
                entryTVS.addField("entryoutorg");
                entryTVS.addField("entryoutwarehouse");
                entryTVS.addField("entryoutlocation");
                entryTVS.addField("entryreplaceplan");
                entryTVS.addField("entryisreplaceplanmm");
                entryTVS.addField("entryownertype");
                entryTVS.addField("entryowner");
                entryTVS.addField("qtyentry");
                entryTVS.addField("setupentry");
                // One ORM instance builds every new quantity sub-row through getDync.
                ORM orm = ORM.create();
                for (int index = 0; index < entryDOCSize; index++) {
                    DynamicObject entryDO = entryDOC.get(index);
                    if (entryDO == null) {
                        continue;
                    }
                    Date entryvaliddate = entryDO.getDate(PROP_ENTRYVALIDDATE);
                    Date entryinvaliddate = entryDO.getDate(PROP_ENTRYINVALIDDATE);
                    Long entryBOMEntryPK =
                        (entryDO == null) ? -1L : Long.parseLong(entryDO.get(PROP_ENTRYBOMENTRYID).toString());
                    // 组件分录.部件
                    DynamicObject entryBOMDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, PROP_ENTRYBOM);
                    Object entryBOMPKObj =
                        (entryBOMDO == null) ? null : entryBOMDO.getPkValue();
                    Long entryBOMPK = (entryBOMPKObj == null) ? -1L
                        : Long.parseLong(entryBOMPKObj.toString());
                    // 选中产品分录生成的行
                    if (entryBOMPK.compareTo(pEntryBOMPK) != 0) {
                        continue;
                    }
                    // 组件分录.变更状态
                    String entryMode = MMCUtils.getDynamicObjectStringData(entryDO, PROP_ENTRYMODE);
                    // Components with no mode are not copied to the child page.
                    if (MMCUtils.isEmptyString(entryMode)) {
                        continue;
                    }
                    // 组件分录.物料
                    DynamicObject entryMFTInfoDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
                    // bd_materialbase.masterid
                    Object entryMFTInfoPKObj =
                        (entryMFTInfoDO == null) ? null : entryMFTInfoDO.getPkValue();
                    // bd_material.id
                    Long entryMFTInfoPK = (entryMFTInfoPKObj == null) ? -1L
                        : Long.parseLong(entryMFTInfoPKObj.toString());
                    // 组件分录.基本计量单位
                    DynamicObject entryUnitDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryunit");
                    Object entryUnitPKObj = (entryUnitDO == null) ? null : entryUnitDO.getPkValue();
                    Long entryUnitPK = (entryUnitPKObj == null) ? -1L
                        : Long.parseLong(entryUnitPKObj.toString());
                    // 组件分录.版本
                    DynamicObject entryVersionDO = MMCUtils
                        .getDynamicObjectDynamicObjectData(entryDO, "entryversion");
                    Object entryVersionPKObj =
                        (entryVersionDO == null) ? null : entryVersionDO.getPkValue();
                    Long entryVersionPK = (entryVersionPKObj == null) ? -1L
                        : Long.parseLong(entryVersionPKObj.toString());
                    // 组件分录.用量类型
                    Object entryQtyType =
                        MMCUtils.getDynamicObjectData(entryDO, "entryqtytype");
                    // 组件分录.分子
                    BigDecimal entryQtyNumerator =
                        MMCUtils.getDynamicObjectBigDecimalData(entryDO, "entryqtynumerator",
                            BigDecimal.ZERO);
                    // 组件分录.分母
                    BigDecimal entryQtyDenominator =
                        MMCUtils.getDynamicObjectBigDecimalData(entryDO, "entryqtydenominator",
                            BigDecimal.ZERO);
                    // 组件分录.固定损耗
                    BigDecimal entryFixScrap = MMCUtils.getDynamicObjectBigDecimalData(entryDO,
                        "entryfixscrap", BigDecimal.ZERO);
                    // 组件分录.变动损耗率
                    BigDecimal entryScrapRate = MMCUtils.getDynamicObjectBigDecimalData(entryDO,
                        "entryscraprate", BigDecimal.ZERO);
                    // 组件分录.辅助属性
                    DynamicObject entryAUXPropertyDO = MMCUtils
                        .getDynamicObjectDynamicObjectData(entryDO, "entryauxproperty");
                    Object entryAUXPropertyPKObj =
                        (entryAUXPropertyDO == null) ? null : entryAUXPropertyDO.getPkValue();
                    Long entryAUXPropertyPK = (entryAUXPropertyPKObj == null) ? -1L
                        : Long.parseLong(entryAUXPropertyPKObj.toString());
                    // 组件分录.备注
                    Object entryRemark = MMCUtils.getDynamicObjectData(entryDO, "entryremark");
                    // 组件分录.用量
                    BigDecimal entryQty = MMCUtils.getDynamicObjectBigDecimalData(entryDO,
                        "entryqty", BigDecimal.ZERO);
                    // 组件分录.物料属性
                    Object entryMaterialAttr =
                        MMCUtils.getDynamicObjectData(entryDO, "entrymaterialattr");
                    // 组件分录.工序号
                    Object entryOperationNumber =
                        MMCUtils.getDynamicObjectData(entryDO, "entryoperationnumber");
                    // 组件分录.时间单位
                    Object entryTimeUnit = MMCUtils.getDynamicObjectData(entryDO, "entrytimeunit");
                    // 组件分录.默认仓库
                    DynamicObject entryWarehouseDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrywarehouse");
                    Object entryWarehousePKObj =
                        (entryWarehouseDO == null) ? null : entryWarehouseDO.getPkValue();
                    Long entryWarehousePK = (entryWarehousePKObj == null) ? -1L
                        : Long.parseLong(entryWarehousePKObj.toString());
                    // 组件分录.默认库位
                    DynamicObject entryLocationDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrylocation");
                    Object entryLocationPKObj =
                        (entryLocationDO == null) ? null : entryLocationDO.getPkValue();
                    Long entryLocationPK = (entryLocationPKObj == null) ? -1L
                        : Long.parseLong(entryLocationPKObj.toString());
                    // 组件分录.是否倒冲
                    Object entryIsBackflush =
                        MMCUtils.getDynamicObjectData(entryDO, "entryisbackflush");
                    // 组件分录.是否散料
                    Object entryIsBulkMaterial =
                        MMCUtils.getDynamicObjectData(entryDO, "entryisbulkmaterial");
                    // 组件分录.是否跨级
                    Object entryIsJumpLevel =
                        MMCUtils.getDynamicObjectData(entryDO, "entryisjumplevel");
                    // 组件分录.供货组织
                    DynamicObject entrySupplyOrgDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrysupplyorg");
                    Object entrySupplyOrgPKObj =
                        (entrySupplyOrgDO == null) ? null : entrySupplyOrgDO.getPkValue();
                    Long entrySupplyOrgPK = (entrySupplyOrgPKObj == null) ? -1L
                        : Long.parseLong(entrySupplyOrgPKObj.toString());
                    // 组件分录.关键件
                    Object entryIsKey = MMCUtils.getDynamicObjectData(entryDO, "entryiskey");
                    // 组件分录.提前期
                    Object entryLeadTime =
                        MMCUtils.getDynamicObjectData(entryDO, "entryleadtime");
                    // 组件分录.发料模式
                    Object entryIssueMode =
                        MMCUtils.getDynamicObjectData(entryDO, "entryissuemode");
                    // 组件分录.现货配额
                    Object entryIsStockAlloc =
                        MMCUtils.getDynamicObjectData(entryDO, "entryisstockalloc");
                    // 组件分录.转出组织
                    DynamicObject entryOutOrgDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryoutorg");
                    Object entryOutOrgPKObj =
                        (entryOutOrgDO == null) ? null : entryOutOrgDO.getPkValue();
                    Long entryOutOrgPK = (entryOutOrgPKObj == null) ? -1L
                        : Long.parseLong(entryOutOrgPKObj.toString());
                    // 组件分录.转出仓库
                    DynamicObject entryOutWarehouseDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryoutwarehouse");
                    Object entryOutWarhousePKObj =
                        (entryOutWarehouseDO == null) ? null : entryOutWarehouseDO.getPkValue();
                    Long entryOutWarehousePK = (entryOutWarhousePKObj == null) ? -1L
                        : Long.parseLong(entryOutWarhousePKObj.toString());
                    // 组件分录.转出库位
                    DynamicObject entryOutLocationDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryoutlocation");
                    Object entryOutLocationPKObj =
                        (entryOutLocationDO == null) ? null : entryOutLocationDO.getPkValue();
                    Long entryOutLocationPK = (entryOutLocationPKObj == null) ? -1L
                        : Long.parseLong(entryOutLocationPKObj.toString());
                    // 组件分录.替代方案
                    DynamicObject entryReplacePlanDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryreplaceplan");
                    Object entryReplacePlanPKObj =
                        (entryReplacePlanDO == null) ? null : entryReplacePlanDO.getPkValue();
                    Long entryReplacePlanPK = (entryReplacePlanPKObj == null) ? -1L
                        : Long.parseLong(entryReplacePlanPKObj.toString());
                    // 组件分录.已审核MM不可修改
                    Object entryIsReplacePlanMM =
                        MMCUtils.getDynamicObjectData(entryDO, "entryisreplaceplanmm");
                    // 组件分录.归属方
                    Object entryOwnerType = MMCUtils.getDynamicObjectData(entryDO, "entryownertype");
                    // 组件归属方
                    DynamicObject entryOwnerDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryowner");
                    Object entryOwnerPKObj =
                        (entryOwnerDO == null) ? null : entryOwnerDO.getPkValue();
                    Long entryOwnerPK = (entryOwnerPKObj == null) ? -1L
                        : Long.parseLong(entryOwnerPKObj.toString());

                    // 用量类型分录
                    DynamicObjectCollection qtyEntryDOC =
                        entryDO.getDynamicObjectCollection("qtyentry");
                    int qtyEntryDOCSize = MMCUtils.isEmptyList(qtyEntryDOC) ? 0 : qtyEntryDOC.size();
                    // 新用量类型分录集合
                    DynamicObjectCollection newQtyEntryDOC = new DynamicObjectCollection();
                    // Each quantity sub-row is copied into a new object of the child's sub-entry
                    // type; missing numbers become zero.
                    for (int qtyEntryIndex = 0; qtyEntryIndex < qtyEntryDOCSize; qtyEntryIndex++) {
                        DynamicObject qtyEntryDO = qtyEntryDOC.get(qtyEntryIndex);
                        // 新用量类型分录
                        DynamicObject newQtyEntryDO = getDync(orm);
                        if (qtyEntryDO == null || newQtyEntryDO == null) {
                            continue;
                        }
                        // 批次开始数量
                        newQtyEntryDO.set("qtyentrybatchstartqty",
                            MMCUtils.getDynamicObjectBigDecimalData(qtyEntryDO,
                                "qtyentrybatchstartqty", BigDecimal.ZERO));
                        // 批次结束数量
                        newQtyEntryDO.set("qtyentrybatchendqty",
                            MMCUtils.getDynamicObjectBigDecimalData(qtyEntryDO,
                                "qtyentrybatchendqty", BigDecimal.ZERO));
                        // 分子
                        newQtyEntryDO.set("qtyentryqtynumerator",
                            MMCUtils.getDynamicObjectBigDecimalData(qtyEntryDO,
                                "qtyentryqtynumerator", BigDecimal.ZERO));
                        // 分母
                        newQtyEntryDO.set("qtyentryqtydenominator",
                            MMCUtils.getDynamicObjectBigDecimalData(qtyEntryDO,
                                "qtyentryqtydenominator", BigDecimal.ZERO));
                        // 阶梯内固定
                        newQtyEntryDO.set("qtyentryisstepfix",
                            MMCUtils.getDynamicObjectData(qtyEntryDO, "qtyentryisstepfix"));
                        // 固定损耗
                        newQtyEntryDO.set("qtyentryfixscrap",
                            MMCUtils.getDynamicObjectBigDecimalData(qtyEntryDO,
                                "qtyentryfixscrap", BigDecimal.ZERO));
                        // 变动损耗率
                        newQtyEntryDO.set("qtyentryscraprate",
                            MMCUtils.getDynamicObjectBigDecimalData(qtyEntryDO,
                                "qtyentryscraprate", BigDecimal.ZERO));
                        newQtyEntryDOC.add(newQtyEntryDO);

                    }
                    DynamicObjectCollection setupEntryDOC =
                        entryDO.getDynamicObjectCollection("setupentry");
                    // 新工位分录集合
                    DynamicObjectCollection newSetupEntryDOC = new DynamicObjectCollection();
                    int setupEntryDOCSize = MMCUtils.isEmptyList(setupEntryDOC)
                        ? 0 : setupEntryDOC.size();
                    for (int setupEntryIndex = 0; setupEntryIndex < setupEntryDOCSize; setupEntryIndex++) {
                        DynamicObject setupEntryDO = setupEntryDOC.get(setupEntryIndex);
                        // 新工位分录
                        DynamicObject newSetupEntryDO = new DynamicObject(
                            setupEntrySEP.getDynamicCollectionItemPropertyType());
                        if (setupEntryDO == null || newSetupEntryDO == null) {
                            continue;
                        }
                        // 工位地点
                        Object setupEntrySLObj = MMCUtils.getDynamicObjectData(setupEntryDO,
                            "setupentrysetuplocation");
                        LocaleString setupEntrySLOLVLS = MMCUtils.OrmLocaleValueToLocaleString(setupEntrySLObj);
                        LocaleString setupEntrySLLDOCLS = MMCUtils
                            .LocaleDynamicObjectCollectionToLocaleString(setupEntrySLObj, "setupentrysetuplocation");
                        // The localized location is taken from the plain locale value if it is
                        // non-empty, else from the collection form if that is non-empty, else it
                        // is an empty LocaleString.
                        LocaleString newSetupEntrySLLS = (setupEntrySLOLVLS == null) ? setupEntrySLLDOCLS == null
                                ? getLocal() : setupEntrySLLDOCLS.size() == 0 ? getLocal() : setupEntrySLLDOCLS
                                    : setupEntrySLOLVLS.size() == 0 ? getLocal() : setupEntrySLOLVLS;
                        // An empty localized value is stored as null, not as an empty
                        // LocaleString.
                        if (newSetupEntrySLLS.size() == 0) {
                            newSetupEntryDO.set("setupentrysetuplocation", null);
                        } else {
                            newSetupEntryDO.set("setupentrysetuplocation", newSetupEntrySLLS);
                        }
                        // 备注
                        Object setupEntryRemarkObj = MMCUtils.getDynamicObjectData(setupEntryDO,
                            "setupentryremark");
                        LocaleString setupEntryRemarkOLVLS = MMCUtils
                            .OrmLocaleValueToLocaleString(setupEntryRemarkObj);
                        LocaleString setupEntryRemarkLDOCLS = MMCUtils
                            .LocaleDynamicObjectCollectionToLocaleString(setupEntryRemarkObj, "setupentryremark");
                        // Same choice of localized source as for the location, applied to the
                        // remark.
                        LocaleString newSetupEntryRemarkLS = (setupEntryRemarkOLVLS == null)
                                ? (setupEntryRemarkLDOCLS == null ? getLocal() : setupEntryRemarkLDOCLS.size() == 0
                                        ? getLocal() : setupEntryRemarkLDOCLS) : setupEntryRemarkOLVLS.size() == 0 ? getLocal()
                                            : setupEntryRemarkOLVLS;
                        if (newSetupEntryRemarkLS.size() == 0) {
                            newSetupEntryDO.set("setupentryremark", null);
                        } else {
                            newSetupEntryDO.set("setupentryremark", newSetupEntryRemarkLS);
                        }
                        // 数量
                        newSetupEntryDO.set("setupentryqty",
                            MMCUtils.getDynamicObjectBigDecimalData(setupEntryDO, "setupentryqty",
                                BigDecimal.ZERO));
                        newSetupEntryDOC.add(newSetupEntryDO);
                    }

                    // Non-positive keys become null, and empty sub-row collections become null, so
                    // no empty sub-entries are written.
                    Object[] rowData = new Object[] {
                            entryBOMEntryPK, entryvaliddate, entryinvaliddate, entryMode,
                            (entryBOMPK <= 0L ? null : entryBOMPK),
                            (entryMFTInfoPK <= 0L ? null : entryMFTInfoPK),
                            (entryUnitPK <= 0L ? null : entryUnitPK),
                            (entryVersionPK <= 0L ? null : entryVersionPK), entryQtyType,
                            entryQtyNumerator, entryQtyDenominator, entryFixScrap, entryScrapRate,
                            (entryAUXPropertyPK <= 0L ? null : entryAUXPropertyPK), entryRemark,
                            entryQty, entryMaterialAttr, entryOperationNumber, entryTimeUnit,
                            (entryWarehousePK <= 0L ? null : entryWarehousePK),
                            (entryLocationPK <= 0L ? null : entryLocationPK), entryIsBackflush,
                            entryIsBulkMaterial,

                            entryIsJumpLevel, (entrySupplyOrgPK <= 0L ? null : entrySupplyOrgPK),
                            entryIsKey, entryLeadTime, entryIssueMode, entryIsStockAlloc,
                            (entryOutOrgPK <= 0L ? null : entryOutOrgPK),
                            (entryOutWarehousePK <= 0L ? null : entryOutWarehousePK),
                            (entryOutLocationPK <= 0L ? null : entryOutLocationPK),
                            (entryReplacePlanPK <= 0L ? null : entryReplacePlanPK),
                            entryIsReplacePlanMM, entryOwnerType,
                            (entryOwnerPK <= 0L ? null : entryOwnerPK),
                            (newQtyEntryDOC == null ? null
                                : (newQtyEntryDOC.size() == 0 ? null : newQtyEntryDOC)),
                            (newSetupEntryDOC == null ? null
                                : (newSetupEntryDOC.size() == 0 ? null : newSetupEntryDOC))

                    };
                    entryTVS.addRow(rowData);
                }
                // All copied rows are added to the child's component entry in one call.
                entryPageAFDM.batchCreateNewEntryRow("entry", entryTVS);
            }
            entryPageDM.endInit();
            entryPageFV.updateView(PROP_PENTRYSEQ);
            entryPageFV.updateView(PROP_PENTRYBOM);
            entryPageFV.updateView(PROP_PROENTRYMATERIAL);
            entryPageFV.updateView(PROP_PENTRYMATERIALNAME);
            entryPageFV.updateView(PROP_PENTRYMATERIALMODEL);
            entryPageFV.updateView(PROP_PENTRYREPLACENO);
            entryPageFV.updateView(PROP_PENTRYOLDVERSION);
            entryPageFV.updateView(PROP_PENTRYNEWVERSION);
            entryPageFV.updateView(PRDENTRYVALIDDATE);
            entryPageFV.updateView("entry");
            entryPageFV.updateView("qtyentry");
            entryPageFV.updateView("setupentry");
            int entryPageEntryRowCount = entryPageDM.getEntryRowCount("entry");
            // Rows in new or edit mode get the editable fields enabled; before-change, disable and
            // delete rows have them locked. Rows in any other mode keep their current state.
            for (int entryPageEntryRowIndex = 0; entryPageEntryRowIndex < entryPageEntryRowCount;
                entryPageEntryRowIndex++) {
                DynamicObject entryPageEntryDO =
                    entryPageDM.getEntryRowEntity("entry", entryPageEntryRowIndex);
                if (entryPageEntryDO == null) {
                    continue;
                }
                String entryPageEntryMode =
                    MMCUtils.getDynamicObjectStringData(entryPageEntryDO, PROP_ENTRYMODE);
                if (ECOEntryModeEnum.NEW.value.equalsIgnoreCase(entryPageEntryMode)
                    || ECOEntryModeEnum.EDIT.value.equalsIgnoreCase(entryPageEntryMode)) {
                    entryPageFV.setEnable(Boolean.TRUE, entryPageEntryRowIndex,
                        new String[] {
                                "entryunit", "entryversion", "entryqtytype",
                                "entryqtynumerator", "entryqtydenominator", "entryfixscrap",
                                "entryscraprate", PROP_ENTRYVALIDDATE, PROP_ENTRYINVALIDDATE,
                                "entryauxproperty", "entryremark"
                        });
                }
                else if (ECOEntryModeEnum.BCHANGE.value.equalsIgnoreCase(entryPageEntryMode)
                    || ECOEntryModeEnum.DISABLE.value.equalsIgnoreCase(entryPageEntryMode)
                    || ECOEntryModeEnum.DELETE.value.equalsIgnoreCase(entryPageEntryMode)) {
                    entryPageFV.setEnable(Boolean.FALSE, entryPageEntryRowIndex,
                        new String[] {
                                "entryunit", "entryversion", "entryqtytype",
                                "entryqtynumerator", "entryqtydenominator", "entryfixscrap",
                                "entryscraprate", PROP_ENTRYVALIDDATE, PROP_ENTRYINVALIDDATE,
                                "entryauxproperty", "entryremark"
                        });
                }
            }
            // 根据变更对象类型控制工位分录页签显示
            DynamicObject typeobj = MMCUtils.getDataModelDynamicObjectData(dm, PROP_TYPE);
            // The workstation tab is hidden when the type's isinsloc text is "false" or when there
            // is no type, and shown otherwise.
            if (null != typeobj) {
                String typeloc = typeobj.getString("isinsloc");
                if ("false".equals(typeloc)) {
                    entryPageFV.setVisible(Boolean.FALSE, new String[] {
                            TABPAGESETUPENTRY
                    });
                }
                else {
                    entryPageFV.setVisible(Boolean.TRUE, new String[] {
                            TABPAGESETUPENTRY
                    });
                }
            }
            else {
                entryPageFV.setVisible(Boolean.FALSE, new String[] {
                        TABPAGESETUPENTRY
                });
            }
            // Actions issued on the child view are sent to the client before the container is
            // shown again.
            fv.sendFormAction(entryPageFV);
            fv.setVisible(Boolean.TRUE, new String[] {
                    FLEX_ENTRY
            });
        }
    }

    /**
     * Builds an empty object of the child's quantity sub-entry type by its full entity path.
     */
    public DynamicObject getDync(ORM orm) {
        DynamicObject obj = orm.newDynamicObject("pdm_ecoentry.entry.qtyentry");
        return obj;
    }

    /**
     * Empty LocaleString used as the fallback when neither localized source has text.
     */
    public LocaleString getLocal() {
        LocaleString str = new LocaleString();
        return str;
    }

}
