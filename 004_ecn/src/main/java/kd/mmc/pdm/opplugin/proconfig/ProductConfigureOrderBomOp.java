/*
 * Inside the transaction, createOrderBom builds one order BOM from each configuration, and the BOM
 * numbers are collected in input order. The numbers go back through operation variables. For
 * example, two configurations giving MFTBOM-000001 and MFTBOM-000002 yield SuccssIds
 * "MFTBOM-000001;MFTBOM-000002" and SuccssSize "2".
 */
package kd.mmc.pdm.opplugin.proconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConfigureOrderBomBusiness;

/**
 * 产品配置清单生成订单BOM（savetobomorder）：每张配置清单生成一张订单BOM，回传其编码 SuccssIds（以“;”分隔）及张数 SuccssSize。
 */
public class ProductConfigureOrderBomOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<String> numbers = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject config : e.getDataEntities()) {
            numbers.add(ProductConfigureOrderBomBusiness.createOrderBom(config).getString("number"));
        }
        this.getOption().setVariableValue("SuccssIds", String.join(";", numbers));
        // The count is the list size, so an empty batch gives an empty SuccssIds and a SuccssSize
        // of "0".
        this.getOption().setVariableValue("SuccssSize", String.valueOf(numbers.size()));
    }
}
