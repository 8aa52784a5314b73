/*
 * Audits change notices by calling ECNUtil.exeEcoBillOp twice per bill. Before the transaction it
 * is called with false, and its returned texts are appended together; any non-empty result cancels
 * the audit of the whole batch. After the transaction it is called again with true for each bill,
 * and its result is ignored.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mmc.pdm.common.util.ECNUtil;

/**
 * 工程变更单（pdm_bom_eco）审核：审核前逐单校验变更能否执行，不能时取消审核并提示原因；
 * 审核后执行变更（产品分录的BOM变更与工艺路线变更），回写执行状态和执行日期。
 */
public class ECNAuditOpPlugin extends AbstractOperationServicePlugIn {

    private static final String OP_AUDIT = "audit";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        StringBuilder errors = new StringBuilder();
        for (DynamicObject eco : e.getDataEntities()) {
            // Every bill is checked, even after an earlier one fails, so the message gathers the
            // text for all of them. No separator is added, so any spacing between the texts comes
            // from exeEcoBillOp itself.
            errors.append(ECNUtil.exeEcoBillOp(eco, false, OP_AUDIT));
        }
        if (errors.length() > 0) {
            e.setCancel(true);
            e.setCancelMessage(errors.toString().trim());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject eco : e.getDataEntities()) {
            // Unlike the check pass, whatever this call returns is discarded.
            ECNUtil.exeEcoBillOp(eco, true, OP_AUDIT);
        }
    }
}
