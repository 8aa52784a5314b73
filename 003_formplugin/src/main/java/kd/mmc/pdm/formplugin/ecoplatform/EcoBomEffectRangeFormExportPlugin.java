/*
 * Handles the "listexport" operation on the effect-range list. It counts the rows to export (the
 * selected rows, or the whole list when none are selected) and asks the user to confirm that
 * count. On confirmation it collects the record ids and opens a modal progress form that carries
 * them. With no selection the ids come from pdm_ecoestimate_result, filtered by the calculation
 * log id cached under "pc_logid", so that cache entry must be set before such an export. The
 * progress form is pdm_effectrange_export with EcoEffectRangeDataExportProgressPlugin attached,
 * which receives the ids as the "pkids" custom parameter.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程更改-“影响范围”导出。
 */
public class EcoBomEffectRangeFormExportPlugin extends AbstractFormPlugin implements ICloseCallBack, IConfirmCallBack {
    /**
     * Key of the bill list control, used to read the selected rows and the row count.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Form id of the progress form opened by export().
     */
    public static final String EXPORT_ENTITY = "pdm_effectrange_export";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        // Only the list export operation is handled; other operation keys pass through unchanged.
        if ("listexport".equalsIgnoreCase(operateKey)) {
            BillList billList = this.getControl(BILLLISTAP);
            // Number of ticked rows; with 3 rows ticked the message reads 3 bills and no count
            // query runs.
            int billNum = billList.getSelectedRows().getPrimaryKeyValues().length;
            if (billNum == 0) {
                // 获取列表单据数量
                billNum = billList.queryBillDataCount();
                // With no selection and an empty list the operation is cancelled before any
                // confirmation is shown.
                if (billNum <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出。",
                        "EcoBomEffectRangeFormExportPlugin_0",
                        "mmc-pdm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            // MessageFormat puts the count into {0} with locale number formatting, so 1200 may
            // appear as "1,200".
            String showMsg = MessageFormat
                .format(ResManager.loadKDString("引出{0}张单据，确定要继续操作吗？", "EcoBomEffectRangeFormExportPlugin_1",
                    "mmc-pdm-formplugin", new Object[] {}), billNum);
            // This callback id must match the id checked in confirmCallBack, otherwise export() is
            // never reached.
            this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
                (ConfirmCallBackListener)new ConfirmCallBackListener("ExportListConfirmCallBack", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Cancel, or closing the box, ends here without exporting.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if ("ExportListConfirmCallBack".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            export();
        }
    }

    // 从缓存获取日志id
    private Long getCacheLogId() {
        // Expects the log id as a numeric string; a missing entry makes Long.parseLong throw
        // NumberFormatException.
        String idCaches = (String)this.getPageCache().get("pc_logid");
        return Long.parseLong(idCaches);
    }

    // 获取要导出的记录的所有id
    private Set<Long> getAllPkIds() {
        BillList billList = this.getControl("billlistap");
        Set<Long> idSet = new HashSet<Long>(64);
        Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
        // An empty selection exports every result row linked to the cached log id.
        if (selectRows.length == 0) {
            // 选中行为空，表示要导出此次查找到全部记录
            Long logId = getCacheLogId();
            // Matches result rows whose ecocallog reference equals the cached log id.
            QFilter[] qfilter = {new QFilter("ecocallog.id", "=", logId)};
            DataSet ds = QueryServiceHelper.queryDataSet(EcoBomEffectRangeFormExportPlugin.class.getName(),
                "pdm_ecoestimate_result", "id", qfilter, "");
            try {
                while (ds.hasNext()) {
                    Row arow = ds.next();
                    idSet.add(arow.getLong("id"));
                }
            }
            finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        else { // 选中行不为空，表示要导出此次查找的部分记录
            for (Object id : selectRows) {
                // The list's primary keys are cast to Long, so any other key type fails with
                // ClassCastException.
                idSet.add((Long)id);
            }
        }
        // The HashSet drops duplicate ids.
        return idSet;
    }

    private void export() {
        // Ids are gathered only after confirmation, so the export uses the selection at that
        // moment.
        Set<Long> allPkIds = getAllPkIds();
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put("formId", EXPORT_ENTITY);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // 构造插件
        Plugin plugin = new Plugin();
        // The progress plugin is bound by name, so this string must match that class's fully
        // qualified name.
        plugin.setClassName("kd.mmc.pdm.formplugin.ecoplatform.EcoEffectRangeDataExportProgressPlugin");
        plugin.setEnabled(true);
        // 添加id参数
        showParameter.setCustomParam("pkids", allPkIds);
        // Modal, so the list waits while the export progress form is open.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("“影响范围”导出进度。", "EcoBomEffectRangeFormExportPlugin_2",
            "mmc-pdm-formplugin", new Object[0]));
        // 添加插件
        showParameter.getFormConfig().getPlugins().add(plugin);
        this.getView().showForm(showParameter);
    }
}
