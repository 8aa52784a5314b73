/*
 * Seeds and protects preset internal procedure records on this list. After an initdata operation,
 * afterDoOperation reads the organization id from the page cache and checks the user's function
 * permission for that org through checkFunctionPermission. When none of five fixed procedure
 * numbers exists for the org yet, it creates all five, saves them, clears their caches and
 * refreshes the list. Separately, beforeDoOperation cancels eight listed operations whenever any
 * selected row is marked preset, and that includes the records seeded here.
 */
package kd.mmc.pdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * pdm_internalprocedure-内部工序
 */
public class PDMInteralProcedureList extends AbstractListPlugin {

    /**
     * Entity key used by the permission check, the query and the preset load; the object creation
     * below passes the same key as a literal.
     */
    public static final String ENTITY = "pdm_internalprocedure";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();

        String useOrgId = "";
        if ("initdata".equals(operateKey)) {
            // The org id comes from the page cache under useOrg and must be numeric, because
            // Long.valueOf and Long.parseLong below throw NumberFormatException otherwise.
            useOrgId = this.getPageCache().get("useOrg");

            // An empty cached value means there is no production org, so the operation ends with a
            // message before any permission check.
            if ("".equals(useOrgId)) {
                this.getView()
                        .showMessage(ResManager.loadKDString("当前组织不是生产组织，无法进行操作。", "PDMInteralProcedureList_11", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            StringBuilder error = new StringBuilder();
            boolean flag = false;
            // Lacking this permission item on the entity for the org fills the error buffer, and
            // the buffer then stops the method before any query runs.
            if (!checkFunctionPermission(useOrgId, ENTITY, "47156aff000000ac")) {
                flag = true;
                error.append(ResManager.loadKDString("无当前组织下内部工序新增权，请联系管理员。", "PDMInteralProcedureList_13", "mmc-pdm-formplugin", new Object[0]));
            }
            if (error.length() != 0) {
                this.getView().showTipNotification(error.toString());
                return;
            }
            // The five preset procedure numbers. Each has a matching case in the switch below that
            // sets its number, its localized name and its automation flags.
            ArrayList<String> numberList = new ArrayList<>();
            numberList.add("110");
            numberList.add("120");
            numberList.add("130");
            numberList.add("150");
            numberList.add("180");
            QFilter numberFilter = new QFilter("number", "in", numberList);
            QFilter createOrgFilter = new QFilter("createorg.id", "=", Long.valueOf(useOrgId));
            QFilter[] filters = {numberFilter, createOrgFilter};
            // Looks for any of the five numbers already created under this org; only the size of
            // the result is used.
            DynamicObjectCollection deptCol = QueryServiceHelper.query(ENTITY, "id,name,createorg", filters, "id");
            // Seeding is all-or-nothing: if even one of the five exists, for example only 120,
            // none are created and no notification is shown.
            if (deptCol.size() == 0) {
                DynamicObject[] dynamicObjects = new DynamicObject[numberList.size()];

                for (int i = 0; i < numberList.size(); ++i) {
                    DynamicObject internalprocedure = BusinessDataServiceHelper.newDynamicObject("pdm_internalprocedure");
                    switch (numberList.get(i)) {
                        case "110":
                            internalprocedure.set("number", "110");
                            internalprocedure.set("name", ResManager.loadKDString("排队", "PDMInteralProcedureList_2", "mmc-pdm-formplugin", new Object[0]));
                            break;
                        case "120":
                            internalprocedure.set("number", "120");
                            internalprocedure.set("name", ResManager.loadKDString("加工", "PDMInteralProcedureList_3", "mmc-pdm-formplugin", new Object[0]));
                            // Only processing (120) is flagged to start automatically.
                            internalprocedure.set("autostartup", Boolean.TRUE);
                            break;
                        case "130":
                            internalprocedure.set("number", "130");
                            internalprocedure.set("name", ResManager.loadKDString("完工", "PDMInteralProcedureList_4", "mmc-pdm-formplugin", new Object[0]));
                            // Completion (130) gets automatic completion, backflush and
                            // warehousing; process scrap (150) gets only backflush, and material
                            // scrap (180) gets no flags.
                            internalprocedure.set("autocompletion", Boolean.TRUE);
                            internalprocedure.set("autobackflush", Boolean.TRUE);
                            internalprocedure.set("autowarehousing", Boolean.TRUE);
                            break;

                        case "150":
                            internalprocedure.set("number", "150");
                            internalprocedure.set("name", ResManager.loadKDString("工废", "PDMInteralProcedureList_6", "mmc-pdm-formplugin", new Object[0]));
                            internalprocedure.set("autobackflush", Boolean.TRUE);
                            break;
                        case "180":
                            internalprocedure.set("number", "180");
                            internalprocedure.set("name", ResManager.loadKDString("料废", "PDMInteralProcedureList_9", "mmc-pdm-formplugin", new Object[0]));
                            break;
                    }
                    // Fields shared by every seeded record: enabled, owned by the cached org,
                    // status C, control strategy 7, and flagged preset so that beforeDoOperation
                    // later blocks changes to them.
                    internalprocedure.set("enable", "1");
                    internalprocedure.set("createorg", useOrgId);
                    internalprocedure.set("status", "C");
                    internalprocedure.set("preset", Boolean.TRUE);
                    internalprocedure.set("ctrlstrategy", "7");

                    //添加默认值
                    internalprocedure.set("creator", RequestContext.get().getUserId());
                    // Creator, submitter and auditor are all the current user, and each gets its
                    // own new Date, so the three times can differ slightly.
                    internalprocedure.set("createtime", new Date());
                    internalprocedure.set("submiter", RequestContext.get().getUserId());
                    internalprocedure.set("submittime", new Date());
                    internalprocedure.set("auditor", RequestContext.get().getUserId());
                    internalprocedure.set("audittime", new Date());
                    dynamicObjects[i] = internalprocedure;
                }
                // All five records are saved together in one call before any cache is cleared.
                SaveServiceHelper.save(dynamicObjects);
                // 清除新增项的缓存
                for (int i = 0; i < dynamicObjects.length; i++) {
                    BaseDataServiceHelper.clearCache(dynamicObjects[i]);
                }
                // Refreshes the list so the five seeded rows appear, then reports success.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功", "PDMInteralProcedureList_10", "mmc-pdm-formplugin", new Object[0]));
            }
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // The selected rows are read when the operation fires, so the guard covers the rows that
        // were selected at that moment.
        ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        String operateKey = operate.getOperateKey();

        // Any of these eight keys triggers the preset guard; other operations, such as save or
        // initdata, pass through untouched.
        if ("delete".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey) || "submit".equals(operateKey)
                || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey) || "copy".equals(operateKey)) {
            // 删除、禁用、启用、提交、撤销、审核、反审核、复制 预置数据不允许操作
            if (listSelectedRowCollection.size() > 0) {
                List<Long> nodeList = new ArrayList<>(4);
                for (int i = 0; i < listSelectedRowCollection.size(); ++i) {

                    // Primary keys go through String.valueOf and then Long.valueOf, so a numeric
                    // key of any boxed type works, while a non-numeric key throws
                    // NumberFormatException.
                    String selectNode = String.valueOf(listSelectedRowCollection.get(i).getPrimaryKeyValue());
                    nodeList.add(Long.valueOf(selectNode));
                }
                QFilter filter = new QFilter("id", "in", nodeList);
                // Combined with the id filter, the load returns only those selected rows that are
                // preset.
                QFilter preSetFilter = new QFilter("preset", "=", '1');
                DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY, "id,number,preset", new QFilter[]{filter, preSetFilter});
                if (objs != null) {
                    // Each preset row shows its own message with its number and cancels the
                    // operation. With two preset rows among five selected, two messages appear and
                    // the whole operation is cancelled, including the non-preset rows.
                    for (int i = 0; i < objs.length; i++) {
                        String message = String.format(ResManager.loadKDString("编码%s为预置数据，不允许操作。", "PDMInteralProcedureList_12", "mmc-pdm-formplugin", new Object[0]), objs[i].getString("number"));
                        this.getView().showMessage(message);
                        args.setCancel(true);
                    }
                }

            }
        }
    }

    /**
     * @description 检查操作权限
     **/
    private boolean checkFunctionPermission(String useOrgId, String formId, String permissionItemId) {
        // Only a result of exactly 1 counts as granted. The user id string from the request
        // context must parse as a long.
        int result = PermissionServiceHelper.checkFunctionPermission(Long.parseLong(RequestContext.get().getUserId()), Long.parseLong(useOrgId), formId, permissionItemId);
        return result == 1;

    }
}
