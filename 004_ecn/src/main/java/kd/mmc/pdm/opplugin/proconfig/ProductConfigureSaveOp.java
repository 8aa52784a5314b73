/*
 * Before the transaction, each page's super BOM, if it has one, is loaded and must have status C
 * and enable "1". The first page that fails cancels the save and reports that super BOM through
 * option variables. Inside the transaction, ProductConfigureSaveBusiness.save builds a
 * configuration from each page and the shared option. The saved configuration's id and master
 * configuration code are then set as variables.
 */
package kd.mmc.pdm.opplugin.proconfig;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConfigureSaveBusiness;

/**
 * 产品选配保存（组件选配 donothing_savelist、特征选配 donothing_savefeaturelist）：保存产品配置清单，
 * 回传 ids、configcode；超级BOM已不可用时回传 exceptionMessage、errorSuperBomId、errorSuperBomModifytime。
 */
public class ProductConfigureSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject page : e.getDataEntities()) {
            DynamicObject superBom = page.get("superbom") == null ? null
                    : BusinessDataServiceHelper.loadSingle(page.get("superbom"), "pdm_mftbom");
            // A page with no super BOM, or whose id loads nothing, passes this check. For example,
            // status C with enable "0" fails, and so does status A with enable "1".
            if (superBom != null && !("C".equals(superBom.getString("status")) && "1".equals(superBom.getString("enable")))) {
                String message = String.format(ResManager.loadKDString("超级BOM“%s”已不是审核且可用的状态，不能保存产品配置清单。",
                        "ProductConfigureSaveOp_0", "mmc-pdm-opplugin"), superBom.getString("number"));
                OperateOption option = this.getOption();
                option.setVariableValue("exceptionMessage", message);
                option.setVariableValue("errorSuperBomId", String.valueOf(superBom.getPkValue()));
                // The modify time goes out as epoch milliseconds, or as 0 when the super BOM has
                // none.
                option.setVariableValue("errorSuperBomModifytime",
                        String.valueOf(superBom.getDate("modifytime") == null ? 0L : superBom.getDate("modifytime").getTime()));
                e.setCancel(true);
                e.setCancelMessage(message);
                // Returning at the first failing page leaves later pages unchecked, so the
                // variables name only this one super BOM.
                return;
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject page : e.getDataEntities()) {
            DynamicObject config = ProductConfigureSaveBusiness.save(page, this.getOption());
            // These variables are overwritten for each page, so with several pages only the last
            // configuration's id and code remain.
            this.getOption().setVariableValue("ids", String.valueOf(config.getPkValue()));
            // The code sent back is the id of the masterconfigcode object, not a text number. The
            // saved configuration must carry that object for getPkValue to be reached.
            this.getOption().setVariableValue("configcode", String.valueOf(config.getDynamicObject("masterconfigcode").getPkValue()));
        }
    }
}
