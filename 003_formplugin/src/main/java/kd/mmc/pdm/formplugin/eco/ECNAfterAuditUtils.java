/*
 * After an audit, reads the engineering change bills (pdm_bom_eco) that passed and gathers the
 * stored errormsg of each one that has one. It then shows all of them as a single tip
 * notification. Both throwMsg overloads take the same guard, query and show steps, and differ only
 * in where the ids come from and which kind of view receives the tip. getAuditErrorMsg runs the
 * query and builds the text.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class ECNAfterAuditUtils {

    public static void throwMsg(AfterDoOperationEventArgs e, IFormView view) {
        //审核成功返回错误提示
        List<Object> auditSuccessIds = e.getOperationResult().getSuccessPkIds();
        // With no successful ids there is nothing to report, so no query is run.
        if (PlatformUtils.isNullList(auditSuccessIds)) {
            return;
        }
        String msg = getAuditErrorMsg(auditSuccessIds);
        // An empty result means no bill carried an error text, so no tip is shown.
        if (!StringUtils.isEmpty(msg)) {
            view.showTipNotification(msg);
        }
    }

    /**
     * Report-view variant: the caller passes the successful ids directly instead of an operation
     * result.
     */
    public static void throwMsg(List<Object> auditSuccessIds, IReportView view) {
        if (PlatformUtils.isNullList(auditSuccessIds)) {
            return;
        }
        String msg = getAuditErrorMsg(auditSuccessIds);
        if (!StringUtils.isEmpty(msg)) {
            view.showTipNotification(msg);
        }
    }

    /**
     * 查询错误信息
     */
    private static String getAuditErrorMsg(List<Object> auditSuccessIds) {
        StringBuilder sb = new StringBuilder();
        QFilter qfilter = new QFilter("id", "in", auditSuccessIds);
        // Reads only billno and errormsg for the given ids; try-with-resources closes the DataSet
        // even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ECNAfterAuditUtils.class.getName(), "pdm_bom_eco",
                "billno,errormsg", new QFilter[]{qfilter}, "")) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                String billno = arow.getString("billno");
                String errormsg = arow.getString("errormsg");
                // Null and empty errormsg are both skipped; each reported bill adds one line
                // ending in \r\n, so two failing bills give two lines.
                if (null != errormsg && !"".equals(errormsg)) {
                    String throwMsg = String.format(ResManager.loadKDString("工程变更单“%1$s”影响订单时发生错误，请检查。“%2$s”", "ECNAfterAuditUtils_0", "mmc-pdm-formplugin"), billno, errormsg);
                    sb.append(throwMsg).append("\r\n");
                }
            }
        }
        return sb.toString();
    }

}
