package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.objectbeen.StepEntryObj;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    /**
     * Creates one allocated-material row from a not-allocated material row and a process step,
     * then copies every given step-quantity row into its subentry.
     */
    private void setStepEntryValue(DynamicObject processWork, DynamicObject materEntry,
            List<DynamicObject> qtyEntryObjLs, BigDecimal qty, BigDecimal fixScarp) {
        // With no step rows nothing is added, not even the material row.
        if (qtyEntryObjLs == null || qtyEntryObjLs.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are written in init mode so that filling them does not trigger the field-change
        // handlers. The view is refreshed explicitly after endInit for that reason.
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
        // These values must stay in the same order as the addField calls above, or each value
        // lands in the wrong column. The quantity and fixed scrap are written as zero because the
        // actual amounts are carried by the step rows added below.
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
        int[] rowIndex = model.batchCreateNewEntryRow("dtbmaterentry", vs);
        // Only one row was added, so index 0 is that row.
        DynamicObject dtbMaterEntry = this.getModel().getEntryRowEntity("dtbmaterentry", rowIndex[0]);

        DynamicObjectCollection dtbQtyEntrys = dtbMaterEntry.getDynamicObjectCollection("dtbqtyentry");
        for (DynamicObject qtyEntry : qtyEntryObjLs) {
            DynamicObject dObject = new DynamicObject(dtbQtyEntrys.getDynamicObjectType(), true);
            dObject.set("dtbsubstepbatchstartqty", qtyEntry.get("substepbatchstartqty"));
            dObject.set("dtbsubstepbatchendqty", qtyEntry.get("substepbatchendqty"));
            dObject.set("dtbsubstepisstepfix", qtyEntry.get("substepisstepfix"));
            // A given qty is written to every step row and the source row is left as is. With
            // null, the source row's value is moved: it is copied here and then zeroed in the
            // source. The same rule applies to fixScarp below.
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
            // The id links this row back to the source step row. Its uniqueness depends on
            // setQtyEntry generating a fresh id for every step row.
            dObject.set("dtbsubstepqtyentryid", qtyEntry.get("id"));
            dtbQtyEntrys.add(dObject);
        }
        model.endInit();
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        // The source step rows may have been zeroed above, so their grid is refreshed too.
        this.getView().updateView("qtyentry");
    }

    private void setQtyEntry(DynamicObject qty, StepEntryObj entry) {
        qty.set("substepbatchstartqty", entry.getBatchStartQty());
        qty.set("substepbatchendqty", entry.getBatchEndQty());
        qty.set("substepfixscrap", entry.getFixScrap());
        Boolean isStepFix = entry.getStepFix();
        // For a step-fixed row, the quantity ratio takes the step's mole and deno instead of its
        // qty mole and deno. The mole and deno fields are filled from the same values in both
        // cases.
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
        ORM orm = ORM.create();
        // Every call assigns a new id, even when the row already had one.
        long id = orm.genLongId(qty.getDataEntityType());
        qty.set("id", id);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both F7 fields are optional on the form, so each listener is registered only when its
        // control exists. The two tabs and the search box are handled the same way.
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
        EntryGrid grid = this.getControl("notallocatentry");
        grid.addRowClickListener(this);
        EntryGrid dtbGrid = this.getControl("dtbqtyentry");
        dtbGrid.addRowClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        evt.getSearchFields();
        String text = evt.getText();
        // The tree is rebuilt from the JSON cached under "root", so a search only sees nodes
        // present in that snapshot.
        String rString = (String) this.getPageCache().get("root");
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
            // The matched node's id is cached so later handlers can use it as the current node.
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
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        if (createorg == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("创建组织为空，不能进行操作。",
                            "PDMProMaterDTBPlugin_20", "mmc-pdm-formplugin"));
            e.setCancel(true);
        }
        // Only bom and processroute get extra list filters. Other keys keep the default list.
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

    private void processRouteBeforF7Select(BeforeF7SelectEvent e) {
        DynamicObject product = (DynamicObject) this.getModel().getValue("product");
        if (product == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("主产品为空，请先选择BOM编码。",
                    "PDMProMaterDTBPlugin_21", "mmc-pdm-formplugin"));
            e.setCancel(true);
            return;
        }
        // masterid may be loaded as an object or as a plain value. Only in the first case is its
        // key used; otherwise the product's own key stands in.
        Object material = product.get("masterid");
        Object materId = product.getPkValue();
        if (material instanceof DynamicObject) {
            materId = ((DynamicObject) material).getPkValue();
        }
        Set<Long> proIds = ProMaterDTBUtil.getProIds(Long.valueOf(materId.toString()));
        // The result is copied before retainAll so that the set returned by the utility is not
        // changed.
        Set<Long> ids = new HashSet<>(proIds.size());
        ids.addAll(proIds);
        Object effectDate = this.getModel().getValue("effectdate");
        Object invalidDate = this.getModel().getValue("invaliddate");
        // The date intersection applies only when both dates are set. If either is missing, every
        // route for the material is offered.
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
            e.setCancel(true);
            // The event is cancelled and then serialized with the route-id filter already added,
            // so the list reopened from the "changeProcess" confirmation keeps that filter. It
            // stays cached under "e" until a Yes answer consumes it.
            String string = SerializationUtils.serializeToBase64(e);
            getPageCache().put("e", string);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    private void bomBeforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter fParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParameter = fParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // Phantom-part materials are kept out of the BOM list.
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
                // Scanning stops at the first row, skipping jump-level rows, that still has an
                // unallocated quantity, a nonzero step quantity (only for usage type "C") or a
                // nonzero fixed scrap. The operation is then cancelled and the user is asked
                // instead.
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
                            // The callback id is the operation key, so confirmCallBack can run the
                            // same operation again after auto-distribution.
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
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("changeProcess", callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String eString = (String) getPageCache().get("e");
            if (StringUtils.isNotBlank(eString)) {
                // This event is the one cached by processRouteBeforF7Select. Its list filters
                // already restrict route ids, and the status and enable filters are added on top.
                // The cache entry is cleared before the form opens, so one confirmation opens the
                // list once.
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
        if (("save".equals(callBackId) || "submit".equals(callBackId))
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            saveAlldistribut();
            // Running the operation again passes through beforeDoOperation once more, so the
            // outstanding-quantity check repeats after distribution.
            this.getView().invokeOperation(callBackId);// 触发保存或提交
            this.setRowColor();
        }
        if (StringUtils.equals("distribut", callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String dtbMode = (String) this.getModel().getValue("distribut");
                this.changeDTBQuery(dtbMode);
            } else {
                // When the user declines, the old mode is restored from the page cache in init
                // mode, so the change does not trigger this confirmation again.
                this.getModel().beginInit();
                this.getModel().setValue("distribut", this.getPageCache().get("distributoldValue"));
                this.getModel().endInit();
                this.getView().updateView("distribut");
            }
        }
        if (StringUtils.equals("effectdate", callBackId) || StringUtils.equals("invaliddate", callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.cleanData();
            } else {
                this.getModel().beginInit();
                // The previous date is cached as JSON under the field's own key, which is also the
                // callback id. It is restored in init mode so no new change prompt appears.
                this.getModel().setValue(callBackId, SerializationUtils
                        .fromJsonString((String) this.getPageCache().get(callBackId), Date.class));
                this.getModel().endInit();
                this.getView().updateView(callBackId);
            }
        }
    }

}
