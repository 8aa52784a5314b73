package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.DistributModeEnum;
import kd.mmc.pdm.common.util.PDMDateUtil;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

/**
 * Form plugin that moves pending materials ("notallocatentry") onto process-route operations
 * ("dtbmaterentry"). It listens for tree, F7, tab, search and row-click events.
 */
public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    /**
     * 清除入参的数据
     */
    private void cleanData() {
        // The two header fields are cleared before the entries, so nothing built from them
        // survives the reset.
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
        // Refresh also covers the sub-entry grids (virtual, quantity) that are not deleted
        // directly here, so the view drops their rows too.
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
        // Only the two step-quantity tabs need a check. The first tab and any other key do
        // nothing.
        switch (key) {
            case "tabpageap":
                break;
            case "tabpageap1":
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
        // Shows the step sub-entry only when exactly the first selected material row has usage
        // type "C". Otherwise it hides the sub-entry and shows a tip that depends on which
        // material grid was checked.
        EntryGrid entryGrid = (EntryGrid) this.getControl(key);
        // 当前选中行标记出来
        int[] selectRows = entryGrid.getSelectRows();
        int entryRowIndex = -1;
        // With no selection the index stays -1. The row object is only read once the index is
        // confirmed to be 0 or more.
        if (selectRows.length != 0) {
            entryRowIndex = selectRows[0];
        }
        DynamicObject entryDO = model.getEntryRowEntity(key, entryRowIndex);
        if (entryRowIndex >= 0) {
            String nallocatusagetype = entryDO.getString(fieldKey);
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
        // Validation runs first and returns before any entry is touched, so a failed check leaves
        // both grids unchanged.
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
        // seq is 1-based, so seq - 1 is the row index. If no row has process sequence "1" and
        // operation "10", row 0 is used as the first operation.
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
        // The material tree is read back from the page cache under "root". Lookups and walks go at
        // most 50 levels deep.
        TreeNode root = SerializationUtils.fromJsonString(rString, TreeNode.class);
        // 收集每行待分配物料在树上的节点及其下级节点
        List<TreeNode> treeNodes = new ArrayList<>(16);
        for (int i = 0; i < rowCount; i++) {
            // 待分配物料
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(
                    "notallocatentry", i);
            String id = entryRowEntity.getString("nallocatlongid");
            TreeNode treeNode = root.getTreeNode(id, 50);
            if (treeNode != null) {
                // Each pending row adds its own node and all its descendants. A child listed under
                // several pending rows can therefore appear more than once.
                treeNode.iterate(50, treeNodes::add);
            }
        }
        //找出除了蓝色线色的节点
        List<String> idLs = new ArrayList<>(16);
        // Blue nodes are left out, so their rows are neither allocated nor cleared below.
        treeNodes.stream().filter(node -> !"blue".equals(node.getColor()))
                .forEach(node -> idLs.add(node.getId()));
        List<Integer> seqLs = new ArrayList<>(16);
        // 把idLs中的ID对应到待分配物料分录的行下标
        DynamicObjectCollection notallocatEntry = this.getModel().getEntryEntity("notallocatentry");
        for (int i = 0; i < notallocatEntry.size(); i++) {
            DynamicObject entry = notallocatEntry.get(i);
            String id = entry.getString("nallocatlongid");
            // Collects the 0-based row index of every pending row whose long ID was gathered from
            // the tree. Row order follows the entry, not the tree.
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
            // Rows with zero demand are skipped. The exception is usage type "C" when any step row
            // still has a non-zero numerator. Example: qty 0 with step numerators 0 and 2 is kept.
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
                // An existing allocated row matches only on both the long ID and the operation
                // entry ID. The amounts are then merged into it instead of adding a new row, and
                // only the first match is used.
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

                    // Example: 3 already allocated plus 2 pending gives 5. The same addition is
                    // applied to the fixed scrap.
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

                                    // The source numerator and fixed scrap are zeroed after the
                                    // transfer, so a later allocation does not count the same
                                    // amount twice.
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
                                            // Example: 4 allocated plus 1 pending gives 5 on the
                                            // allocated step row. The source step row then drops
                                            // to 0.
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
                            // New step rows are gathered first and appended only after every
                            // source step row is processed. Matching in this pass therefore sees
                            // only the step rows that existed before it.
                            dtbQtyEntrys.addAll(addDtbQtyEntryLs);
                        }
                    }
                    // 设置状态为false
                    flag = Boolean.FALSE;
                    break;
                }
            }

            // Rows that were merged into an existing allocated row are not passed on, so no
            // duplicate allocated row is created.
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
            // A null long ID becomes an empty string. Every collected ID contains the empty
            // string, so such a row is zeroed whenever anything was collected.
            String _longId = longIdObj == null ? "" : longIdObj.toString();
            for (String longId : idLs) {
                // Matching is by substring: a row is cleared when its ID appears anywhere inside a
                // collected ID. This includes rows skipped above for zero demand.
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
        // "distribut" holds the distribution mode code compared with DistributModeEnum.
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
                selectSet.removeAll(notSelectRowLs);
            }
            // Going through a HashSet drops duplicate indexes but does not keep the original
            // order.
            int[] newSelectedRows = ArrayUtils.toPrimitive(selectSet.toArray(new Integer[selectSet.size()]));
            entryGrid.selectRows(newSelectedRows, row);
        }

        if ("dtbqtyentry".equals(key)) {
            EntryGrid dtbmaterentry = (EntryGrid) this
                    .getControl("dtbmaterentry");
            int[] rows = dtbmaterentry.getEntryState().getSelectedRows();
            // Step-quantity clicks only matter when an allocated material row is selected; the
            // first selected row is used.
            if (rows.length == 0) {
                return;
            }
            int index = rows[0];
            DynamicObject dyn = this.getModel().getEntryRowEntity(
                    "dtbmaterentry", index);
            String dtballocatusagetype = dyn
                    .getString("dtballocatusagetype");
            if (!"C".equals(dtballocatusagetype)) {
                return;
            }
            String longId = dyn
                    .getString("dtballocatlongid");
            // Only long IDs containing "-" are checked. The part before the first "-" is the
            // pending material looked up; for example, "12-5" looks up "12".
            if (!longId.contains("-")) {
                return;
            }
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
                // If that pending material is a jump-level row, the step-quantity selection is
                // cleared so its rows cannot be picked.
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
        // Both bounds are required. A null bound fails at once with the named message instead of
        // producing a filter.
        Objects.requireNonNull(minDate, "minDate is null");
        Objects.requireNonNull(maxDate, "maxDate is null");
        Set<Long> ids = new HashSet<>(16);

        // The comparisons use the values returned by PDMDateUtil.getDate, not the raw arguments.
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

        // This keeps versions already in effect on minDate, plus versions that start between
        // minDate and maxDate. When expiration is never before effective date, together these are
        // exactly the versions whose validity overlaps the range. Example: for 1 to 31 March, a
        // version from February to 5 March and one starting 20 March are both kept.
        QFilter qFilter = routeFilter.or(processFilter);

        QFilter[] qFilters = new QFilter[] { qFilter };
        // The algorithm key is built from the class and method name, so this query is labelled the
        // same way on every call.
        String algoKey = PDMProMaterDTBPlugin.class.getName() + "#getIntersectDatePRouteIds";
        // try-with-resources closes the DataSet even if reading a row fails. IDs are collected
        // into a set, so a route returned more than once appears once.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "pdm_route", "id", qFilters, null)) {

            dataSet.forEach(r -> ids.add(r.getLong("id")));
        }
        return ids;
    }

}
