/*
 * Form plugin for a product-configuration page with a tree entry grid. After data binding it
 * expands the top-level rows, shows or hides tab pages by the plan's configuration type and
 * dependency result, and allows number editing according to status. After an operation it turns
 * the ids from a successful savetobomorder into one message per BOM and a notification. It locks
 * the number after submit and unlocks it after unsubmit.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description:产品配置表单插件，用来控制树形分录展开、页签可见性及编号可编辑性。
 */
public class ProductConfigureListFromPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows with pid 0 are the roots; their positions in the grid's current entry data are
        // collected and expanded in one call.
        TreeEntryGrid treeentryentity = (TreeEntryGrid) getControl("treeentryentity");
        if (null != treeentryentity) {
            EntryData entryData = treeentryentity.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            List<Integer> expandList = new ArrayList<Integer>();
            for (int i = 0; i < dataEntitys.length; i++) {
                DynamicObject dynamicObject = dataEntitys[i];
                Long pid = dynamicObject.getLong("pid");
                if (0==pid) {
                    expandList.add(i);
                }
            }
            // expand takes a primitive int array, so the list is copied into one.
            int[] expand = new int[expandList.size()];
            for (int k = 0; k < expandList.size(); k++) {
                expand[k] = expandList.get(k);
            }
            treeentryentity.expand(expand);
        }
        // The tab rules apply only when the page has a plan.
        DynamicObject productconfigplan = (DynamicObject) getModel().getValue("productconfigplan");
        if(null!=productconfigplan){
            Object configtype = productconfigplan.get("configtype");//配置类型
            boolean isShowTab=true;
            // Configuration type "1" hides the dependency tab page tabpageap1; any other type
            // leaves it visible.
            if(StringUtils.equals("1", configtype.toString())){//销售选配
                isShowTab=false;
            }
            // The dependency result is loaded from the scheme record rather than read from the
            // plan in the model.
            boolean dealResult=loadDealResult(productconfigplan);//依赖计算结果
            getModel().getEntryEntity("treeentryentity");
            // Type "2" hides tabpageap only when the dependency result is false; for example, type
            // "2" with a false result hides tabpageap and still shows tabpageap1.
            if (StringUtils.equals("2", configtype.toString()) && !dealResult) {
                getView().setVisible(false, "tabpageap");
            }
            //设置依赖Tab页可见性
            getView().setVisible(isShowTab, "tabpageap1");
        }
        Object status = getModel().getValue("status");
        if(StringUtils.isNotBlank(status)){
            // Status "C" disables the number field, and any other non-blank status enables it; a
            // blank status leaves the field as it was.
            if(StringUtils.equals("C", status.toString())){
                getView().setEnable(Boolean.FALSE, "number");
            }else{
                getView().setEnable(Boolean.TRUE, "number");
            }
        }
    }
    //依赖计算结果
    private boolean loadDealResult(DynamicObject productconfigplan) {
        // With no plan, the result defaults to true, so no tab is hidden for this reason.
        boolean isDealResult = true;
        if (productconfigplan != null) {
            //从产品配置方案获取依赖计算结果
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(productconfigplan.getPkValue(), "pdm_proconfigscheme", "isdealresult");
            isDealResult = plan.getBoolean("isdealresult");
        }
        return isDealResult;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // The success ids are cleared after every operation; only savetobomorder puts entries
        // back, as messages.
        afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().clear();
        if(success && StringUtils.equals(operateKey, "savetobomorder")) {
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption savetobomorder = source.getOption();
            // The operation passes the created BOM numbers as one ";"-separated option variable;
            // without it, no message is shown.
            boolean containsSuccssIds = savetobomorder.containsVariable("SuccssIds");
            if (containsSuccssIds) {
                String succssId = savetobomorder.getVariableValue("SuccssIds");
                // For example, "B1;B2" gives one success entry per BOM and the notification text
                // "B1,B2".
                String[] succssIds = succssId.split(";");
                StringBuilder builder = new StringBuilder();
                for (String string : succssIds) {
                    afterDoOperationEventArgs.getOperationResult().addSuccessPkId(String.format(ResManager.loadKDString("生成订单BOM“%1$s”。", "ProductConfigureListFromPlugin_0", "mmc-pdm-formplugin", new Object[0]), string));
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(string);
                }
                String successMsg = builder.toString();
                // The notification is shown with the value 10000 as its duration argument.
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("生成订单BOM“%1$s”,执行成功。", "ProductConfigureListFromPlugin_1", "mmc-pdm-formplugin", new Object[0]), successMsg), Integer.valueOf(10000));

            }
        }
        // Number locking follows the operation result, matching the status rule in afterBindData.
        if(success && StringUtils.equals(operateKey, "submit")) {
            //提交成功后,锁定编号
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        else if(success && StringUtils.equals(operateKey, "unsubmit")) {
            //反提交后解锁编号
            this.getView().setEnable(Boolean.TRUE, "number");
        }
    }
}
