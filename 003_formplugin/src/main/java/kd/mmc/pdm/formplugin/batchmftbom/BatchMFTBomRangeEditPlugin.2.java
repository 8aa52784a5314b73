package kd.mmc.pdm.formplugin.batchmftbom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Restricts F7 pickers on the batch BOM change form, opens a BOM from the list's number link, and
 * validates the component entries before a change is confirmed.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * These are the BOM ids whose entry materials limit the material and component pickers for
     * change types other than A and F.
     */
    private List<Long> bomList = new ArrayList<>();
    private Long changeOrg = -1L;
    private DynamicObject changeOrgDO = null;

    // region F7

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String keyName = event.getProperty().getName();
        IDataModel dm = this.getModel();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        // Filters can only be attached to a list picker. Any other show parameter is left
        // unchanged.
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        int rowIndex = event.getRow();
        switch (keyName) {
            case "entryversion": // 版本号
            case "new_entryversion": {// 版本号
                DynamicObject entryMFTInfoDO = null;
                // Each version field reads the material field of the same row: new_entryversion
                // uses new_entrymaterial, and entryversion uses entrymaterialid.
                if (StringUtils.equals("new_entryversion", keyName)) {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "new_entrymaterial", rowIndex);
                } else {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterialid", rowIndex);
                }
                if (entryMFTInfoDO == null) {
                    return;
                }
                // Versions are filtered by the master material id. When the row's material has no
                // masterid, its own primary key is used. An empty key becomes 0.
                DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryMFTInfoDO, "masterid");
                String entryMaterialIDStr = entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString()
                        : entryMaterialDO.getPkValue().toString();
                Long entryMaterialID = MMCUtils.isEmptyString(entryMaterialIDStr) ? 0L
                        : Long.parseLong(entryMaterialIDStr);
                qFilterList.add(new QFilter("material", "=", entryMaterialID));
                break;
            }
            case "entrymaterial": // 物料
            case "new_entrymaterial": // 物料
            {
                QFilter materialQFilter = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (materialQFilter != null) {
                    qFilterList.add(materialQFilter);
                }
                break;
            }
            case "entrylocation_ctrl": // 仓位
            case "entryoutlocation_ctrl": // 仓位
            {
                String wareHouseKey = "entrywarehouse_ctrl";
                if (StringUtils.equalsIgnoreCase("entryoutlocation_ctrl", keyName)) {
                    wareHouseKey = "entryoutwarehouse_ctrl";
                }
                // The warehouse is read without a row index, so locations follow the warehouse
                // value on the model's header.
                DynamicObject entryWarehouseDO = MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey);
                Object entryWarehousePKObj = entryWarehouseDO == null ? null : entryWarehouseDO.getPkValue();
                Long entryWarehousePK = null;
                if (entryWarehousePKObj == null) {
                    entryWarehousePK = 0L;
                } else {
                    entryWarehousePK = Long.parseLong(entryWarehousePKObj.toString());
                }
                // "id is null" makes the picker show nothing rather than every location when no
                // warehouse is chosen.
                if (entryWarehousePK == null || entryWarehousePK <= 0L) {
                    qFilterList.add(new QFilter("id", "is null", null));
                    break;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.setLength(0);
                    sb.append("masterid");
                    sb.append(", number");
                    sb.append(", name");
                    sb.append(", entryentity");
                    sb.append(", entryentity.seq");
                    sb.append(", entryentity.location");
                    sb.append(", entryentity.location.masterid");
                    sb.append(", entryentity.location.number");
                    sb.append(", entryentity.location.name");
                    DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(entryWarehousePK,
                            "bd_warehouse", sb.toString());
                    DynamicObjectCollection warehouseEntryDOC =
                            warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity");
                    // If the warehouse cannot be loaded, no filter is added and the location list
                    // is not restricted.
                    if (warehouseEntryDOC == null) {
                        break;
                    }
                    int warehouseEntryDOCSize = warehouseEntryDOC == null ? 0 : warehouseEntryDOC.size();
                    List locationPKList = new ArrayList<>();
                    for (int index = 0; index < warehouseEntryDOCSize; index++) {
                        DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
                        if (warehouseEntryDO == null) {
                            continue;
                        }
                        DynamicObject locationDO =
                                MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                        Object locationDOPK = locationDO == null ? null : locationDO.getPkValue();
                        if (locationDOPK != null) {
                            locationPKList.add(locationDOPK);
                        }
                    }
                    // A warehouse with no locations also gives an empty picker.
                    if (MMCUtils.isEmptyList(locationPKList)) {
                        qFilterList.add(new QFilter("id", "is null", null));
                        break;
                    } else {
                        qFilterList.add(new QFilter("id", "in", locationPKList));
                    }
                }
                break;
            }
            case "entrywarehouse_ctrl": // 仓库
            case "entryoutwarehouse_ctrl": // 仓库
            {
                // Outgoing warehouses are scoped by entryoutorg_ctrl, and supply warehouses by
                // entrysupplyorg_ctrl.
                String supplyorgCtrl = "entrysupplyorg_ctrl";
                if (StringUtils.equalsIgnoreCase(keyName, "entryoutwarehouse_ctrl")) {
                    supplyorgCtrl = "entryoutorg_ctrl";
                }
                DynamicObject orgUnit = MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
                Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
                // A non-positive org id is replaced by 0.
                QFilter orgFilter = new QFilter("org.id", "=", orgID > 0L ? orgID : 0L);
                QFilter initstatusFilter = new QFilter("initstatus", "=", "B");// 初始化状态-开启
                QFilter startstatusFilter = new QFilter("startstatus", "=", "B");// 启用状态-启用
                QFilter enableFilter = new QFilter("enable", "=", "1");// 可用状态：可用
                // Only warehouses set up for the org with init status B, start status B and enable
                // "1" are offered. An empty result gives an "in" filter over an empty list.
                DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                        new QFilter[] {orgFilter, initstatusFilter, startstatusFilter, enableFilter});
                List<Object> obj = new ArrayList<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    obj.add(col.get(i).get("warehouse.id"));
                }
                qFilterList.add(new QFilter("id", "in", obj));
                break;
            }
            case "chararuleno": {// 特性规则编码
                // entryseq_rulctl holds a one-based entry sequence, so seq - 1 is the row index.
                // The cast fails if the value is null.
                int seq = (int) this.getModel().getValue("entryseq_rulctl");
                DynamicObject entryDOC = (DynamicObject) this.getModel().getEntryRowEntity("entry", seq - 1);
                if (entryDOC != null) {
                    DynamicObjectCollection ruleCollection = entryDOC.getDynamicObjectCollection("subentryentity");
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject ruleDynamicObject : ruleCollection) {
                        ids.add(ruleDynamicObject.getLong("chararuleno.id"));
                    }
                    // This excludes rules already attached to that entry row, so the same rule
                    // cannot be picked twice.
                    QFilter qFilter = new QFilter("id", "not in", ids);
                    qFilterList.add(qFilter);
                }
                break;
            }

            case "featuretype": // 特性类型
            case "entrymaterialid": { // 组件方案
                QFilter featuerType = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (featuerType != null) {
                    qFilterList.add(featuerType);
                }
                break;
            }

            // region 车间
            case "workstation":
                break;

            // endregion
        }
        // If no filter was built, the show parameter is left untouched.
        if (MMCUtils.isEmptyList(qFilterList)) {
            return;
        }
        lfp.getQFilters().addAll(qFilterList);
        lsp.setListFilterParameter(lfp);
        event.setFormShowParameter(lsp);
    }

    /**
     * Returns null, meaning no extra restriction, in these cases: a header-level call (row below
     * 0), the new_entrymaterial field, and change types A, F or unset. Other change types are
     * limited to material ids from the BOMs in bomList. An empty id list also yields null.
     */
    private QFilter createMatOrFilterF7QFilter(String keyName, int rowIndex) {
        if (rowIndex < 0 || StringUtils.isEmpty(keyName) || "new_entrymaterial".equals(keyName)) {
            return null;
        }
        IDataModel model = this.getModel();
        Object changeType = model.getValue("changetype", rowIndex);
        if (changeType == null || "A".equals(changeType) || "F".equals(changeType)) {
            return null;
        } else {
            // BOM列表选中行
            List<Long> pkList = queryMFTBOMEntryMaterialPK(this.bomList, keyName);
            QFilter qFilter = null;
            if (pkList != null && !pkList.isEmpty()) {
                qFilter = new QFilter("id", "in", pkList);
            }
            return qFilter;
        }
    }

    // endregion

    // region hyperLinkClick
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        BillList billList = (BillList) event.getSource();
        Object focusRowPkId = billList.getFocusRowPkId();
        // A focus key that is not a Long leaves the id at 0, and the existence query below then
        // decides.
        Long clickBomID = 0L;
        if (focusRowPkId instanceof Long) { // 焦点单据Id
            clickBomID = (Long) focusRowPkId;
        }
        int rowIndex = event.getRowIndex();
        if (rowIndex < 0) {
            return;
        }
        switch (fieldName) {
            case "number":// 编码
                this.linkBom(rowIndex, clickBomID);
                break;
            default:
                break;
        }
    }

    /**
     * 点击Bom进行跳转
     *
     * @param rowIndex 焦点所在行
     */
    private void linkBom(int rowIndex, Long clickBomID) {
        // An id of 0 passes this check. Only negative ids are rejected here.
        if (rowIndex < 0 || clickBomID < 0L) {
            return;
        }
        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        boolean exists = QueryServiceHelper.exists("pdm_mftbom", new QFilter[] {qFilterNo});
        if (exists) {
            // exists has just confirmed the row, so bomDO is expected to be present.
            DynamicObject bomDO = QueryServiceHelper.queryOne("pdm_mftbom", "id", new QFilter[] {qFilterNo});
            Object bomObj = bomDO.get("id");
            if (bomObj instanceof Long) {
                // 点击编码进行跳转
                Map<String, Object> para = new HashMap<String, Object>();
                para.put("formId", "pdm_mftbom");
                para.put("pkId", String.valueOf(clickBomID));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                // The page id combines form and BOM id, for example "pdm_mftbom" plus 1001 gives
                // "pdm_mftbom1001", so each BOM gets its own page id.
                showParameter.setPageId("pdm_mftbom" + String.valueOf(clickBomID));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                // 显示界面
                this.getView().showForm(showParameter);
            }
        }
    }

    // endregion

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String keySource = source.getKey();
        // region button
        if ("btn_change".equals(keySource)) { // 变更
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            // At least one BOM must be selected in the list before the entries are validated.
            if (entryPKValues == null || entryPKValues.length == 0) {
                getView().showTipNotification(ResManager
                        .loadKDString("请选择要变更的BOM。", "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin"));
                return;
            }
            StringBuilder logEntryErrorMsg = new StringBuilder(); // 错误弹框信息
            StringBuilder infoStr = new StringBuilder();
            boolean checkChagneEntry = this.checkChangeEntry(logEntryErrorMsg, infoStr);
            if (!checkChagneEntry) {
                // Each entry message ends in a newline because "。" is replaced with "。\n". A
                // single message such as "xxx。\n" splits into one element, since trailing empties
                // are dropped. Two or more messages give a longer array and use the confirm box
                // titled with infoStr.
                String[] split = logEntryErrorMsg.toString().split("\n");
                if (split != null && split.length > 1) {
                    getView().showConfirm(infoStr.toString(), logEntryErrorMsg.toString(), MessageBoxOptions.None,
                            ConfirmTypes.Default, null, null, null);
                } else {
                    getView().showTipNotification(logEntryErrorMsg.toString());
                }
                return;
            }
            // The change itself runs only after the user confirms. The callback is identified by
            // "confirm".
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
            getView()
                    .showConfirm(ResManager.loadKDString("确认是否变更?",
                            "BatchMFTBomRangeEditPlugin_1", "mmc-pdm-formplugin"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
        // endregion
    }

    /**
     * These counts are per validated row and live on the plugin instance. Nothing shown resets
     * them between checks.
     */
    private int successCount = 0;
    private int errorCount = 0;

    /**
     * Collects every entry error into logEntryErrorMsg and the dialog title into infoStr. Returns
     * true only when every row passes.
     */
    private boolean checkChangeEntry(StringBuilder logEntryErrorMsg, StringBuilder infoStr) {
        DynamicObjectCollection changeEntrys = this.getModel().getEntryEntity("entry");
        if (changeEntrys == null || changeEntrys.isEmpty()) {
            logEntryErrorMsg.append(ResManager
                    .loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin"));
            return false;
        } else {
            // This is refreshed on each check, before any row is validated.
            changeOrg = getFormParamOrg();
            boolean isAddEntry = true;
            Map<String, List<Integer>> resetMap = new HashMap<>(4);
            // row is the zero-based position used in messages as row + 1. Every branch that ends
            // the row early with continue must advance row itself, or later messages name the
            // wrong row.
            int row = 0;
            String resetText = "";
            for (DynamicObject changeEntry : changeEntrys) {
                // 校验组件
                boolean successFlag = true; // 每条分录是否通过检验

                // region 物料校验
                String materialStr = CheckBOMUtils.checkEntryMaterial(changeEntry, row + 1);
                if (!StringUtils.isBlank(materialStr)) {
                    // The newline after each "。" makes every message its own line. click relies on
                    // this to count errors.
                    materialStr = materialStr.replace("。", "。\n");
                    logEntryErrorMsg.append(materialStr);
                    isAddEntry = false;
                    successFlag = false;
                    row++;
                    errorCount++;
                    continue;
                }
                // endregion

                // region 辅助属性校验
                String auxpropertyStr = CheckBOMUtils.checkEntryAuxproperty(changeEntry, row + 1, changeOrgDO);
                if (!StringUtils.isBlank(auxpropertyStr)) {
                    auxpropertyStr = auxpropertyStr.replace("。", "。\n");
                    logEntryErrorMsg.append(auxpropertyStr);
                    isAddEntry = false;
                    successFlag = false;
                }
                // endregion

                // region 组件分录发生变更时判断重复(物料,版本号,辅助属性)
                String changeType = MMCUtils.getDynamicObjectStringData(changeEntry, "changetype");// 变更类型
                // Duplicate detection covers only change types B and C. Rows of other types never
                // enter resetMap.
                if (StringUtils.equals(changeType, "B") || StringUtils.equals(changeType, "C")) {
                    DynamicObject materialDO =
                            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
                    Long materialId = MMCUtils.getDynamicObjectPK(materialDO);
                    DynamicObject materialVersionDO =
                            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryversion");
                    Long versionId = MMCUtils.getDynamicObjectPK(materialVersionDO);
                    DynamicObject materialAuxProp =
                            MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryauxproperty");
                    Long auxPropId = MMCUtils.getDynamicObjectPK(materialAuxProp);
                    StringBuilder entryEntryStr = new StringBuilder();
                    // The key is the three ids appended as text with no separator between them.
                    entryEntryStr.append(materialId).append(versionId).append(auxPropId);
                    // The first row with a given material/version/aux-property key only records
                    // its row number. Each later row with that key is added to the same list and
                    // skips the remaining checks. The duplicate message itself is written after
                    // the loop.
                    if (!resetMap.containsKey(entryEntryStr.toString())) {
                        List<Integer> rowList = new ArrayList<>(1);
                        rowList.add(row + 1);
                        resetMap.put(entryEntryStr.toString(), rowList);
                    } else {
                        List<Integer> list = resetMap.get(entryEntryStr.toString());
                        list.add(row + 1);
                        // resetText is set at most once: the first time a repeat row has change
                        // type C. It is then added to every duplicate-group message built after
                        // the loop, including groups found before it was set.
                        if (StringUtils.equals(resetText, "") && StringUtils.equals(changeType, "C")) {
                            resetText = ResManager.loadKDString("被替换的","BatchMFTBomRangeEditPlugin_3", "mmc-pdm-formplugin");
                        }
                        isAddEntry = false;
                        successFlag = false;
                        row++;
                        errorCount++;
                        continue;
                    }
                }
                // endregion

                // region 分录数量校验
                String qtyEntryStr = CheckBOMUtils.qtyEntryValidate(changeEntry, row);
                if (!StringUtils.isEmpty(qtyEntryStr)) {
                    logEntryErrorMsg.append(qtyEntryStr);
                    isAddEntry = false;
                    successFlag = false;
                }
                // endregion

                // region 分录必填字段
                String ownerType = MMCUtils.getDynamicObjectStringData(changeEntry, "entryownertype");
                String issueMode = MMCUtils.getDynamicObjectStringData(changeEntry, "entryissuemode");
                String isBackLush = MMCUtils.getDynamicObjectStringData(changeEntry, "entryisbackflush");

                // A row's missing required fields are joined with "，" into one sentence and closed
                // with "。\n" below, so they count as a single line.
                StringBuilder mustErrorMsg = new StringBuilder();
                if (StringUtils.isEmpty(ownerType)) {
                    isAddEntry = false;
                    successFlag = false;
                    mustErrorMsg.append(String.format(
                            ResManager.loadKDString("请填写组件分录第%s行的“供应方式”。",
                                    "BatchMFTBomRangeEditPlugin_4", "mmc-pdm-formplugin"),
                            row + 1));
                }
                if (StringUtils.isEmpty(issueMode)) {
                    isAddEntry = false;
                    successFlag = false;
                    if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                        mustErrorMsg.append("，");
                    }
                    mustErrorMsg.append(String.format(
                            ResManager.loadKDString("请填写第%s行组件分录的“领送料方式”。",
                                    "BatchMFTBomRangeEditPlugin_5", "mmc-pdm-formplugin"),
                            row + 1));
                }
                if (StringUtils.isEmpty(isBackLush)) {
                    if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                        mustErrorMsg.append("，");
                    }
                    mustErrorMsg.append(String.format(
                            ResManager.loadKDString("请填写组件分录第%s行“倒冲”",
                                    "BatchMFTBomRangeEditPlugin_6", "mmc-pdm-formplugin"),
                            row + 1));

                    successFlag = false;
                    isAddEntry = false;
                }
                if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                    mustErrorMsg.append("。\n");
                    logEntryErrorMsg.append(mustErrorMsg);
                }
                // This is the only place row advances for rows that reach the end of the checks.
                row++;
                // endregion

                if (successFlag) {
                    successCount++;
                } else {
                    errorCount++;
                }
            }
            Iterator<Map.Entry<String, List<Integer>>> resetMapIterator = resetMap.entrySet().iterator();
            while (resetMapIterator.hasNext()) {
                Map.Entry<String, List<Integer>> next = resetMapIterator.next();
                List<Integer> valueList = next.getValue();
                if (valueList != null && valueList.size() > 1) {
                    StringBuffer valueMsg = new StringBuffer();
                    // Row numbers are joined with "、". For example, rows 2 and 5 give "2、5",
                    // followed by resetText when it is set.
                    for (int i = 0; i < valueList.size(); i++) {
                        if (i == valueList.size() - 1) {
                            valueMsg.append(valueList.get(i));
                        } else {
                            valueMsg.append(valueList.get(i)).append("、");
                        }
                    }
                    valueMsg.append(resetText);
                    String msg = String.format(
                            ResManager.loadKDString("组件分录第%1$s组件编码、版本号、辅助属性重复。",
                                    "BatchMFTBomRangeEditPlugin_7", "mmc-pdm-formplugin"),
                            valueMsg
                            );
                    logEntryErrorMsg.append(msg);
                }
            }
            // The title is always appended. click only uses it when validation fails with more
            // than one message line.
            infoStr.append(
                    ResManager.loadKDString("组件校验失败", "BatchMFTBomRangeEditPlugin_11", "mmc-pdm-formplugin"));
            // This is false if any row failed any check. Rows after a failure are still checked,
            // so all messages are collected in one pass.
            return isAddEntry;
        }
    }

}
