package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import kd.mmc.pdm.common.util.ProMaterDTBUtil;

/**
 * 物料分配插件
 */
public class PDMProMaterDTBPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SearchEnterListener, RowClickEventListener {

    /**
     * 阶梯用量分配：打开分配数量界面
     */
    private void bdistribut() {
        StringBuilder error = ProMaterDTBUtil.checkDTBAddRigth(getModel(), getView(), "qtyentry",
                ResManager.loadKDString("阶梯用量清单", "PDMProMaterDTBPlugin_4", "mmc-pdm-formplugin"), false);
        // Any message from the permission check stops the action before any row is read.
        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请按照提示进行操作。", "PDMProMaterDTBPlugin_5",
                    "mmc-pdm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("notallocatentry");
        EntryGrid qtyEntryGrid = (EntryGrid) this.getControl("qtyentry");
        int[] indexs = entryGrid.getSelectRows();
        int[] qtyIndexs = qtyEntryGrid.getSelectRows();
        // Only the first selected step row is used, and index 0 is read without a length check.
        int qtyIndex = qtyIndexs[0];
        DynamicObject qtyMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("qtyentry", qtyIndex);
        if (indexs == null || indexs.length == 0) {
            DynamicObject parent = (DynamicObject) qtyMaterEntry.getParent();
            // seq is 1-based and the row index is 0-based, so parent seq 3 gives index 2. This
            // runs when no material row is selected, and the parent of the selected step row is
            // used instead.
            int pIndex = parent.getInt("seq") - 1;
            indexs = new int[]{pIndex};
        }
        int j = indexs[0];

        DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry", j);
        //可分配数量为零
        BigDecimal zero = new BigDecimal("0");

        // compareTo ignores scale, so 0.00 also counts as zero, where equals would not.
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
        parameter.setCustomParam("qty", qtyMaterEntry.get("substepqtymole"));
        parameter.setCustomParam("unit", materEntry.getString("nallocatunit.id"));
        // Step usage always sends usage type "D". adistribut sends the material row's own usage
        // type instead.
        parameter.setCustomParam("usagetype", "D");
        parameter.setCustomParam("fixscrap", qtyMaterEntry.get("substepfixscrap"));
        // The quantity chosen in the modal form is applied when the form closes, through the
        // "addStepQty" callback.
        parameter.setCloseCallBack(new CloseCallBack(this, "addStepQty"));
        this.getView().showForm(parameter);
    }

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
        // The first selected step row is used only to find the parent material when none is
        // selected.
        int k = qtyIndexs[0];
        DynamicObject qtyMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("qtyentry", k);
        if (indexs == null || indexs.length == 0) {
            DynamicObject parent = (DynamicObject) qtyMaterEntry.getParent();
            // Same fallback: with no material row selected, the parent of the first selected step
            // row is used, e.g. seq 3 gives index 2.
            int pIndex = parent.getInt("seq") - 1;
            indexs = new int[]{pIndex};
        }
        int j = indexs[0];
        // Every selected step row goes to the first selected operation, and index 0 is read
        // without a length check.
        int i = workIndexs[0];
        DynamicObject processWork = (DynamicObject) this.getModel().getEntryRowEntity("workprocedure", i);
        DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry", j);
        DynamicObjectCollection dtbmater = this.getModel().getEntryEntity("dtbmaterentry");

        List<DynamicObject> qtyEntryObjLs = new ArrayList<>();
        int success = 0;
        for (int qtyIndex : qtyIndexs) {
            // The fetch before the loop served only the parent fallback. Each selected step row is
            // reloaded here.
            qtyMaterEntry = (DynamicObject) this.getModel().getEntryRowEntity("qtyentry", qtyIndex);
            BigDecimal qty = qtyMaterEntry.getBigDecimal("substepqtymole");
            BigDecimal substepfixscrap = qtyMaterEntry.getBigDecimal("substepfixscrap");
            long qtyEntryId = qtyMaterEntry.getLong("id");
            // Zero rows are reported and not counted, so the failure count below is selected rows
            // minus success.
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
                                    // A zero id never matches, so a step row without an id is
                                    // never merged and is always added as a new allocated step
                                    // row.
                                    if (qtyEntryId != 0 && qtyEntryId == dtbsubstepqtyentryid) {
                                        isExist = true;
                                        isDeal = true;
                                        BigDecimal dtbsubstepqtymole = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
                                        dtbQtyEntry.set("dtbsubstepqtymole", dtbsubstepqtymole.add(qty));
                                        BigDecimal oldQty = qtyMaterEntry.getBigDecimal("substepqtymole");
                                        // qty was read from this same field, so the remainder
                                        // becomes zero. The whole available quantity moves to the
                                        // allocated row, and the fixed scrap below moves the same
                                        // way.
                                        qtyMaterEntry.set("substepqtymole", oldQty.subtract(qty));

                                        BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
                                        dtbQtyEntry.set("dtbsubstepfixscrap", dtbsubstepfixscrap.add(substepfixscrap));
                                        BigDecimal oldfixscrap = qtyMaterEntry.getBigDecimal("substepfixscrap");
                                        qtyMaterEntry.set("substepfixscrap", oldfixscrap.subtract(substepfixscrap));
                                        break;
                                    }
                                }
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
                                    // This break leaves the outer loop, so only the first matching
                                    // allocated material gets the new step row.
                                    break;
                                }
                            }
                        }
                    }
                }
                // Step rows that were neither merged nor added go to setStepEntryValue with the
                // first selected operation and material row.
                if (!isDeal) {
                    qtyEntryObjLs.add(qtyMaterEntry);
                }
                success++;
            }
        }
        setStepEntryValue(processWork, materEntry, qtyEntryObjLs, null, null);
        // Values were set straight on the row objects, so the affected grids are refreshed
        // explicitly.
        this.getView().updateView("dtbmaterentry");
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");

        // The failure count is shown only when some row failed. With no rows selected, no message
        // is shown.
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
        // Only the first selected allocated step row is cancelled through the form.
        int j = indexs[0];
        DynamicObject dtbQtyEntry = (DynamicObject) this.getModel().getEntryRowEntity("dtbqtyentry", j);
        DynamicObject parent = (DynamicObject) dtbQtyEntry.getParent();
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "pdm_delqty");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(param);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("qty", dtbQtyEntry.get("dtbsubstepqtymole"));
        // The unit comes from the owning allocated material row.
        parameter.setCustomParam("unit", parent.getString("dtballocatunit.id"));
        parameter.setCustomParam("usagetype", "D");
        parameter.setCustomParam("fixscrap", dtbQtyEntry.get("dtbsubstepfixscrap"));
        // The quantity to cancel is applied when the form closes, through the "removeStepQty"
        // callback.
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
        for (int j : indexs) {
            DynamicObject dtbQtyEntry = (DynamicObject) this.getModel().getEntryRowEntity("dtbqtyentry", j);
            parent = (DynamicObject) dtbQtyEntry.getParent();
            BigDecimal qty = dtbQtyEntry.getBigDecimal("dtbsubstepqtymole");
            BigDecimal dtbsubstepfixscrap = dtbQtyEntry.getBigDecimal("dtbsubstepfixscrap");
            long dtbsubstepqtyentryid = dtbQtyEntry.getLong("dtbsubstepqtyentryid");
            // 遍历待分配物料的阶梯用量分录，退回已分配数量和固定损耗
            DynamicObjectCollection notEntryColl = this.getModel().getEntryEntity("notallocatentry");
            // The allocated row keeps only the source step row id, so every material's step rows
            // are searched. Every row with that id gets the quantity and fixed scrap back, not
            // just the first one.
            for (DynamicObject notEntryObj : notEntryColl) {
                DynamicObjectCollection qtyEntryColl = notEntryObj.getDynamicObjectCollection("qtyentry");
                for (DynamicObject qtyEntry : qtyEntryColl) {
                    long id = qtyEntry.getLong("id");
                    // A zero source id matches nothing, so that quantity is not returned to any
                    // step row.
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
        // Rows are deleted only after the loop, so the indexes read inside it still point at the
        // selected rows.
        this.getModel().deleteEntryRows("dtbqtyentry", indexs);
        // parent is the owner of the last processed row only. It stays null when no row is
        // selected.
        dealParentEntry(parent);
        this.getView().updateView("dtbqtyentry");
        this.getView().updateView("qtyentry");
        // Every selected row counts as a success here, so only errors already in the builder can
        // lead to this message.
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
        // Only the first selected material row opens the form, and only if checkQtys accepts it.
        int j = indexs[0];
        DynamicObject materEntry = (DynamicObject) this.getModel().getEntryRowEntity("notallocatentry", j);
        boolean isOk = checkQtys(error, materEntry);
        if (!isOk) {
            this.getView().showMessage(error.toString());
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "pdm_dtbqty");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(param);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("qty", materEntry.get("nallocatqty"));
        parameter.setCustomParam("unit", materEntry.getString("nallocatunit.id"));
        // The material row's own usage type is sent here, unlike step allocation, which always
        // sends "D".
        parameter.setCustomParam("usagetype", materEntry.getString("nallocatusagetype"));
        parameter.setCustomParam("fixscrap", materEntry.get("nallocatfixscrap"));
        // The quantity chosen in the modal form is applied when the form closes, through the
        // "addQty" callback.
        parameter.setCloseCallBack(new CloseCallBack(this, "addQty"));
        this.getView().showForm(parameter);
    }
}
