package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.enums.DistributModeEnum;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

/**
 * 工艺-物料分配工序
 */

public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    /**
     * 批量 全部删除物料分配
     */
    private void alldeldistribut(){

        // Any message from the check stops the removal before any row is changed.
        StringBuilder error = ProMaterDTBUtil.checkDTBRemoveRight(getModel(), getView(), "dtbmaterentry", ResManager.loadKDString("已分配物料", "PDMProMaterDTBPlugin_15", "mmc-pdm-formplugin", new Object[0]), Boolean.TRUE);
        if (error.length() > 0){
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5", "mmc-pdm-formplugin", new Object[0]) ,error.toString(), MessageTypes.Default);
            return;
        }

        EntryGrid entryGrid = this.getControl("dtbmaterentry");
        int[] indexs = entryGrid.getSelectRows();

        // The distribution mode decides whether the selection expands to whole order groups.
        String mode = (String)(this.getModel().getValue("distribut"));

        // 按订单分配时，需要按订单选中全部信息
        if (DistributModeEnum.ORDER.getCode().equals(mode)) {
            // 取父层数据
            Set<String> pidSet = new HashSet<>(16);
            for (int i = 0; i < indexs.length; i++) {
                DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry", indexs[i]);
                String dtballocatlongid = materEntry.getString("dtballocatlongid");
                if (StringUtils.isNotEmpty(dtballocatlongid)) {
                    // A long id has the form parent-child; the text before the first '-' is the
                    // group key, so "A-3" gives "A", and an id without '-' is its own key.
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
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dtbmaterentry");
            for (DynamicObject entry : entryEntity) {
                String dtballocatlongid = entry.getString("dtballocatlongid");
                int index_ = dtballocatlongid.indexOf('-');
                // Only rows whose long id contains '-' are pulled in by their group; rows without
                // '-' stay only if they were selected directly.
                if (index_ != -1) {
                    dtballocatlongid = dtballocatlongid.substring(0, index_);
                    if (pidSet.contains(dtballocatlongid)) {
                        int seq = entry.getInt("seq");
                        // seq is 1-based and row indexes are 0-based, so seq 5 becomes index 4.
                        seqLs.add(seq - 1);
                    }
                }
            }
            // The directly selected rows are added back so they are kept even when they belong to
            // no group.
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
            // Only blue nodes are kept from the collected nodes.
            treeNodes.stream().filter(node -> "blue".equals(node.getColor())).forEach(node -> tcIdLs.add(node.getId()));


            // 更新未分配物料赋值数量和辅助固定损耗
            DynamicObjectCollection notEntryEntity = this.getModel().getEntryEntity("notallocatentry");
            for (int i = 0; i < notEntryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject)notEntryEntity.get(i);
                String id = entry.getString("nallocatlongid");

                // Only rows under a blue node of a selected group are reset, and the quantity and
                // fixed scrap are overwritten, not added. This happens before the return loop
                // below, so the returned amounts are added on top of the tree values.
                if (tcIdLs.contains(id)) {
                    TreeNode treeNode = root.getTreeNode(id, 50);
                    if (treeNode != null) {
                        Object data = treeNode.getData();
                        // A node whose data is not a Map leaves the row unchanged.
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
                // Rows are matched by entry id, and the break below stops at the first match.
                if(!StringUtils.equals(notallocatentry.getString("nallocatentryid"), materEntry.getString("dtballocatentryid"))) {
                    continue;
                }
                DynamicObjectCollection dtbqtyentry = materEntry.getDynamicObjectCollection("dtbqtyentry");
                DynamicObjectCollection qtyEntry = notallocatentry.getDynamicObjectCollection("qtyentry");

                if(dtbqtyentry!=null && qtyEntry!=null){
                    // Step amounts are keyed by their source step row id; if an id repeats, the
                    // last value wins.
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
                        // Quantity and fixed scrap are returned independently; a step row with no
                        // mapped value keeps its amount.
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
                    // The distributed step rows are emptied once their amounts are returned, so
                    // the same amounts cannot be added back twice.
                    dtbqtyentry.clear();
                }
                // The header quantity and fixed scrap are returned even when the row has no step
                // entries.
                BigDecimal q = notallocatentry.getBigDecimal("nallocatqty");
                BigDecimal p = materEntry.getBigDecimal("dtballocatqty");
                notallocatentry.set("nallocatqty",q.add(p));
                BigDecimal nallocatfixscrap = notallocatentry.getBigDecimal("nallocatfixscrap");
                BigDecimal dtballocatfixscrap = materEntry.getBigDecimal("dtballocatfixscrap");
                notallocatentry.set("nallocatfixscrap",nallocatfixscrap.add(dtballocatfixscrap));
                break;
            }

            list.add(indexs[i]);
            success++;
        }
        int[] d = list.stream().mapToInt(Integer::intValue).toArray();
        // Rows are deleted only after every amount has been returned, because deleting shifts row
        // indexes and would make the remaining entries of indexs point at other rows.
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
     * Handles the "addStepQty" dialog result. It reads allqty, dtbqty and fixscrap and uses only
     * the first selected row of each grid.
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
                // An existing distributed row is reused only when both the long id and the
                // operation entry id match.
                if(StringUtils.equals(dtballocatlongid, nallocatlongid)
                        && StringUtils.equals(dtballocatoprentryid, oprentryid)){
                    DynamicObjectCollection dtbQtyEntrys = dtbmaterEntry.getDynamicObjectCollection("dtbqtyentry");
                    if(dtbQtyEntrys!=null){
                        for(DynamicObject dtbQtyEntry : dtbQtyEntrys){
                            long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
                            // A step row id of 0 never matches, so such a row always gets a new
                            // distributed step entry.
                            if(qtyEntryId != 0L && qtyEntryId == dtbsubstepqtyentryid){
                                //修改数量
                                BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
                                // Adding to an existing step entry has no zero check; the amounts
                                // move from the step row to the distributed row.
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
                        // With allqty the whole remaining quantity moves, whatever dtbqty says.
                        // Otherwise only dtbqty moves: qty 10 and dtbqty 4 leave 6 on the step row
                        // and 4 distributed.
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
                        // Fixed scrap always moves by fixscrap, even when allqty is set.
                        dObject.set("dtbsubstepfixscrap", fixScrap);
                        qtyMaterEntry.set("substepfixscrap", oldFixScrap.subtract(fixScrap));
                        dObject.set("dtbsubstepscraprate",qtyMaterEntry.get("substepscraprate"));
                        // This id links the entry back to its source step row; the full removal
                        // uses it to return the amounts.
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
        // No matching distributed row exists, so a new one is created from this single step row.
        setStepEntryValue(processWork, materEntry, qtyEntryObjLs, dtbqtys, fixScrap);


        // Step row k is updated through the model, by row index.
        this.getModel().setValue("substepqtymole", qty.subtract(dtbqtys), k);
        this.getModel().setValue("substepfixscrap", oldFixScrap.subtract(fixScrap), k);
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        getView().showMessage(ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13", "mmc-pdm-formplugin", new Object[0]));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Results that are not a Map, including null, are ignored.
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)e.getReturnData();
            switch (actionId){
                case "addQty":
                    adistributCloseCallBack(map);
                    // Row colours are recomputed only after whole-row adds and removals, not after
                    // step-level ones.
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

    private void setWorkProcessEntryValue(DynamicObjectCollection processEntrys) {
        // A null or empty collection leaves the grid unchanged.
        if (null != processEntrys && processEntrys.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The batch row creation is wrapped in beginInit and endInit.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // The field order here must match the value order in addRow.
            vs.addField("operationno", new Object[0]);
            vs.addField("operationnum", new Object[0]);
            vs.addField("processseq", new Object[0]);
            vs.addField("operationdesc", new Object[0]);
            vs.addField("oprentryid", new Object[0]);
            vs.addField("machtype", new Object[0]);

            for (int i = 0; i < processEntrys.size(); ++i) {
                DynamicObject entry = (DynamicObject) processEntrys.get(i);
                // The pk value fills oprentryid, which the step-add matches against
                // dtballocatoprentryid.
                vs.addRow(new Object[]{entry.get("operationno"), entry.get("operation.id"), entry.get("parent"),
                        entry.get("operationdesc"), entry.getPkValue(), entry.get("machiningtype")});
            }
            model.batchCreateNewEntryRow("workprocedure", vs);
            model.endInit();
            this.getView().updateView("workprocedure");
        }
    }
}
