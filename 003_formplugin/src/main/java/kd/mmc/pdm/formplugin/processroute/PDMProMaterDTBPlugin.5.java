package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.enums.DistributModeEnum;
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    /**
     * Returns the first allocated row whose long id and operation entry id both match the given
     * rows, or null if none does.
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
     * The row fails only when both the allocatable quantity and the fixed scrap are zero. A row
     * with either one nonzero passes.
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
            // Each failing row adds one line, so several rows can be reported in one message.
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
        // Only the first selected row is handled.
        int rowIndex = indexs[0];
        DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry",
                rowIndex);
        String mode = (String)this.getModel().getValue("distribut");
        // In order mode, a row with a nonzero dtballocatrow is a child of a skip-level part. It
        // may not be partly removed, so the user is told to remove it in full.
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
        parameter.setCustomParam("qty", materEntry.get("dtballocatqty"));
        parameter.setCustomParam("unit", materEntry.getString("dtballocatunit.id"));
        parameter.setCustomParam("usagetype",
                materEntry.getString("dtballocatusagetype"));
        parameter.setCustomParam("fixscrap", materEntry.get("dtballocatfixscrap"));
        // The dialog returns its result through the "removeQty" callback. Nothing is changed here.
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
        EntryGrid entryGrid = (EntryGrid)this.getControl("dtbmaterentry");
        int[] indexs = entryGrid.getSelectRows();
        int rowIndex = indexs[0];
        DynamicObject materEntry = this.getModel().getEntryRowEntity("dtbmaterentry",
                rowIndex);
        DynamicObjectCollection notAllocatEntry = this.getModel().getEntryEntity("notallocatentry");
        BigDecimal qty = materEntry.getBigDecimal("dtballocatqty");
        // Without unallocated rows, nothing is changed and no message is shown.
        if (notAllocatEntry == null || notAllocatEntry.size() <= 0) {
            return;
        }
        for (int index = 0; index < notAllocatEntry.size(); index++) {
            DynamicObject notallocatDyObj = (DynamicObject)notAllocatEntry.get(index);
            if (StringUtils.equals(notallocatDyObj.getString("nallocatlongid"),
                    materEntry.getString("dtballocatlongid"))) {
                BigDecimal q = notallocatDyObj.getBigDecimal("nallocatqty");
                BigDecimal newQty = q.add(dtbqtys);
                // This runs before any field is changed, so a rejected removal leaves both rows as
                // they were. The sum is zero or less only when nothing comes back and the
                // unallocated quantity is already zero, e.g. 0 + 0 = 0, which would leave just
                // fixed scrap moving.
                if (BigDecimal.ZERO.compareTo(newQty) >= 0) {
                    this.getView().showMessage(
                            ResManager.loadKDString("固定损耗不允许单独移出。",
                                    "PDMProMaterDTBPlugin_17", "mmc-pdm-formplugin", new Object[0]));
                    return;
                }
                // For split rows, each child's quantity and fixed scrap go back to the unallocated
                // qtyentry row whose id equals dtbsubstepqtyentryid. For example, 2 there plus 3
                // returned gives 5.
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
                        // The children are cleared only after their amounts are returned, so
                        // nothing is lost or counted twice.
                        dtbqtyentry.clear();
                    }
                }

                // The fixed scrap moves across by the same amount, so the total across both rows
                // stays the same.
                BigDecimal nallocatfixscrap = notallocatDyObj.getBigDecimal("nallocatfixscrap");
                notallocatDyObj.set("nallocatfixscrap", nallocatfixscrap.add(fixScrap));
                BigDecimal dtballocatfixscrap =
                        materEntry.getBigDecimal("dtballocatfixscrap");
                BigDecimal dtbFixScrap = dtballocatfixscrap.subtract(fixScrap);
                this.getModel().setValue("dtballocatfixscrap", dtbFixScrap, rowIndex);

                notallocatDyObj.set("nallocatqty", newQty);
                this.getModel().setValue("dtballocatqty", qty.subtract(dtbqtys), rowIndex);
                // Deletion is decided from the quantity read before setValue, minus the removed
                // amount. A row with 4 from which 4 is removed counts as zero.
                BigDecimal zero = new BigDecimal("0");
                // 判断是否为0,移除已分配时，拆行后移除子行数量为0时，要删除拆行的父行
                boolean isZero = zero.compareTo(qty.subtract(dtbqtys)) >= 0;
                if (step && isZero) {
                    // 如果是拆行并数量剩余为0就直接移除这行
                    this.getModel().deleteEntryRow("dtbmaterentry", rowIndex);
                }
                else {
                    // 用途类型为C的行数量为0时仍保留
                    String dtballocatusagetype =
                            materEntry.getString("dtballocatusagetype");
                    if (isZero && !"C".equals(dtballocatusagetype)) {
                        this.getModel().deleteEntryRow("dtbmaterentry", rowIndex);
                    }
                    else {
                        // A row that is kept, including a zero "C" row, is still deleted if its
                        // fixed scrap is also zero and it has no split children.
                        dealParentEntry(materEntry);
                    }
                }
                // Only the first unallocated row with a matching long id takes back the amounts.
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
        int rowIndex = indexs[0];
        DynamicObject dtbQtyEntry =
                this.getModel().getEntryRowEntity("dtbqtyentry", rowIndex);
        BigDecimal qty = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
        BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
        long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
        DynamicObjectCollection notEntryColl = this.getModel().getEntryEntity("notallocatentry");
        // The parent is taken before a possible deletion of this split row, so it can still be
        // checked afterwards.
        DynamicObject parent = (DynamicObject)dtbQtyEntry.getParent();
        for (DynamicObject notEntryObj : notEntryColl) {
            DynamicObjectCollection qtyEntryColl = notEntryObj.getDynamicObjectCollection("qtyentry");
            for (DynamicObject qtyEntry : qtyEntryColl) {
                long id = qtyEntry.getLong("id");
                // An id of 0 never matches, so split rows without a link to a qtyentry row are
                // left unchanged.
                if (dtbsubstepqtyentryid != 0 && dtbsubstepqtyentryid == id) {
                    BigDecimal substepqtymole = qtyEntry.getBigDecimal("substepqtymole");
                    BigDecimal newQty = substepqtymole.add(dtbqtys);
                    if (BigDecimal.ZERO.compareTo(newQty) >= 0) {
                        this.getView().showMessage(
                                ResManager.loadKDString("固定损耗不允许单独移出。",
                                        "PDMProMaterDTBPlugin_17", "mmc-pdm-formplugin", new Object[0]));
                        return;
                    }
                    // Fixed scrap is written back before the quantity check below, because that
                    // check may delete this row.
                    BigDecimal substepfixscrap = qtyEntry.getBigDecimal("substepfixscrap");
                    BigDecimal newFixScrap = substepfixscrap.add(fixScrap);
                    qtyEntry.set("substepfixscrap", newFixScrap);
                    this.getModel().setValue("dtbsubstepfixscrap",
                            dtbsubstepfixscrap.subtract(fixScrap), rowIndex);

                    qtyEntry.set("substepqtymole", newQty);
                    BigDecimal subtract = qty.subtract(dtbqtys);
                    // If the removal empties the split row, the row is deleted instead of being
                    // kept at zero.
                    if (BigDecimal.ZERO.compareTo(subtract) >= 0) {
                        this.getModel().deleteEntryRow("dtbqtyentry", rowIndex);
                        break;
                    }
                    this.getModel().setValue("dtbsubstepqtymole", subtract, rowIndex);
                    break;
                }
            }
        }
        // This runs after any child deletion so the parent sees the updated child count.
        dealParentEntry(parent);

        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        this.getView().showMessage(
                ResManager.loadKDString("执行成功，共1条。", "PDMProMaterDTBPlugin_13",
                        "mmc-pdm-formplugin", new Object[0]));
    }

    /**
     * Deletes an allocated row that has nothing left to hold. A null row is ignored.
     */
    private void dealParentEntry(DynamicObject parent) {
        if (parent != null) {
            DynamicObjectCollection childer = parent.getDynamicObjectCollection("dtbqtyentry");
            BigDecimal dtballocatqty = parent.getBigDecimal("dtballocatqty");
            BigDecimal dtballocatfixscrap = parent.getBigDecimal("dtballocatfixscrap");
            // The parent row is removed only when its quantity and fixed scrap are both zero or
            // less and it has no split child rows left.
            if (BigDecimal.ZERO.compareTo(dtballocatqty) >= 0
                    && BigDecimal.ZERO.compareTo(dtballocatfixscrap) >= 0 && childer.size() == 0) {
                // seq is 1-based and the grid index is 0-based, so a parent with seq 3 is deleted
                // at row 2.
                this.getModel().deleteEntryRow("dtbmaterentry",
                        parent.getInt("seq") - 1);
            }
        }
    }
}
