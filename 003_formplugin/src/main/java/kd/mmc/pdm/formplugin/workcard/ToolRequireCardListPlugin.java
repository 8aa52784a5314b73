/*
 * Runs the assign action on a list of tool requirement card entries. Before any operation, the
 * selected entry IDs are joined into the operation option "updateids". For "assign", if a selected
 * entry already has users in muluser, the operation is cancelled and a Yes/No confirm is shown
 * instead. Either a successful assign or a Yes answer opens the modal pdm_assign_person form. Its
 * close callback splits the returned person IDs, writes them to the selected rows through
 * ToolRequireCardUpdateStatus.updateMuluser and refreshes the list, reading the selection from
 * billlistap again at that moment.
 */
package kd.mmc.pdm.formplugin.workcard;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.workcard.ToolRequireCardUpdateStatus;

/**
 * @Description 工艺装备需求卡列表插件
 */
public class ToolRequireCardListPlugin extends AbstractListPlugin {
    /**
     * Adds a click listener for the "tbmain" control on top of the base registration.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"tbmain"});
    }

    /**
     * Handles every list operation, but only "assign" gets the assignment check; with no selected
     * rows it returns before "updateids" is set.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // Sets drop duplicates, since several selected entry rows can share one bill ID.
        Set<Long> entryids = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        if (selects == null || selects.isEmpty()) {
            return;
        }
        // 获取选中行的分录主键FID、单据FID
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            Object entryPK = row.getEntryPrimaryKeyValue();
            Object primaryKeyValue = row.getPrimaryKeyValue();
            if (null != entryPK) {
                // The entry key is null for a row without an entry, so such rows add only their
                // bill ID.
                entryids.add((Long) entryPK);
            }
            ids.add((Long) primaryKeyValue);
        }

        // Entry IDs 101 and 102 become "101@@102", in HashSet order, and this is set for every
        // operation key.
        operate.getOption().setVariableValue("updateids", Joiner.on("@@").skipNulls().join(entryids));
        // Ends up holding the bill number of the last already-assigned entry met in load order, so
        // the message names one bill even when several match.
        String billNo = "";

        // 如果执行操作的key是assign
        if ("assign".equals(operateKey)) {
            boolean flag = Boolean.FALSE;
            QFilter qf = new QFilter("id", "in", ids);
            String selectproperties = "id,billno,entryentity.cardnum,entryentity.moduser,entryentity.muluser,entryentity.moddate";
            // Loads only the listed fields, for the selected bills alone.
            DynamicObject[] load = BusinessDataServiceHelper.load("pdm_toolrequirecard", selectproperties, new QFilter[]{qf});
            for (DynamicObject tool : load) {
                DynamicObjectCollection entrycoll = tool.getDynamicObjectCollection("entryentity");
                for (DynamicObject eRow : entrycoll) {
                    Long entryrid = (Long) eRow.getPkValue();
                    // Only entries that were selected are checked; other entries of the same bill
                    // are ignored.
                    if (entryids.contains(entryrid)) {
                        DynamicObjectCollection muluser = (DynamicObjectCollection) eRow.get("muluser");
                        // A non-empty muluser collection marks the entry as already assigned.
                        if (!muluser.isEmpty()) {
                            flag = Boolean.TRUE;
                            billNo = tool.getString("billno");
                        }
                    }
                }
            }
            // 如果flag的值为true，表示该工序已经分配
            if (flag) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkAssign", this);
                String messgage = String.format(ResManager.loadKDString("%s：已分配，是否重新分配？", "ToolRequireCardListPlugin_0", "mmc-pdm-formplugin"), billNo);
                this.getView().showConfirm(messgage, MessageBoxOptions.YesNo, listener);
                // Cancelling stops the operation, so afterDoOperation does not open the form here;
                // confirmCallBack opens it on Yes.
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ade) {
        super.afterDoOperation(ade);
        String operateKey = ade.getOperateKey();
        //分配维护人
        if ("assign".equals(operateKey)) {
            // The person form opens only when the assign operation reports success.
            if (ade.getOperationResult().isSuccess()) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pdm_assign_person");
                showParameter.setCloseCallBack(new CloseCallBack(this, "assigncallback"));
                // The modal result comes back through closedCallBack with action ID
                // "assigncallback".
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkAssign".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Yes
            if (MessageBoxResult.Yes.equals(result)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pdm_assign_person");
                showParameter.setCloseCallBack(new CloseCallBack(this, "assigncallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        //分配维护人
        if ("assigncallback".equals(actionId)) {
            HashMap<String, Object> returnData = (HashMap) e.getReturnData();
            // With no return data, nothing is updated and the list is not refreshed.
            if (returnData != null) {
                String maintenanceperson = (String) returnData.get("maintenanceperson");
                // A value of "5@@ 7@@" splits into "5", " 7" and "", is trimmed, loses the empty
                // part and gives [5, 7]; a non-numeric part makes Long.valueOf throw
                // NumberFormatException.
                List<Long> updatePersonIds = Splitter.on("@@").omitEmptyStrings().trimResults().splitToStream(maintenanceperson).map(Long::valueOf).collect(Collectors.toList());
                if (updatePersonIds != null && updatePersonIds.size() > 0) {
                    // Entry keys are kept as Object here, not cast to Long as in
                    // beforeDoOperation.
                    Set<Object> entryidSet = new HashSet<>(16);
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    ListSelectedRowCollection selects = billList.getSelectedRows();
                    if (selects != null && !selects.isEmpty()) {
                        Set<Long> ids = new HashSet<>(16);
                        // 获取选中行的子单据主键FID、单据FID
                        for (int i = 0; i < selects.size(); i++) {
                            ListSelectedRow row = selects.get(i);
                            Object entryPK = row.getEntryPrimaryKeyValue();
                            Object primaryKeyValue = row.getPrimaryKeyValue();
                            if (null != entryPK) {
                                entryidSet.add(entryPK);
                            }
                            ids.add((Long) primaryKeyValue);
                        }

                        // Writes the chosen person IDs for the bills and entries selected when the
                        // dialog closed.
                        ToolRequireCardUpdateStatus.updateMuluser(ids, entryidSet, updatePersonIds);
                    }
                    // Refreshes even when nothing was selected, as long as at least one person ID
                    // was returned.
                    this.getView().invokeOperation("refresh");
                }
            }
        }

        // The base handler runs after the assign callback has been processed.
        super.closedCallBack(e);
    }

}
