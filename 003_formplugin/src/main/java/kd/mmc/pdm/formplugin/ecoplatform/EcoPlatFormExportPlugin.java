/*
 * Guards the "exportall" operation of the change platform report before it starts the full export.
 * The operation is cancelled with a tip when no dataset id is cached, when that dataset can no
 * longer be loaded or when it has no rows. Otherwise the user is asked to confirm, with the row
 * count shown. A Yes answer opens a modal progress form that runs
 * EcoPlatFormExportAllProgressPlugin and receives the dataset id as "cacheId".
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

public class EcoPlatFormExportPlugin  extends AbstractReportFormPlugin {

    private static final Log log = LogFactory.getLog(EcoPlatFormExportPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only this operation key is checked; every other operation passes through untouched.
        if("exportall".equalsIgnoreCase(operateKey)) {
            //  先获取调用缓存数据集
            String cacheId = this.getView().getPageCache().get("dataset_cache");
            // "dataset_cache" holds the id of the dataset cached by the last query, so an empty
            // value means nothing has been queried yet.
            if(StringUtils.isEmpty(cacheId)) {
                String msgString = ResManager.loadKDString("请先进行查询后再执行全部引出操作。", "EcoPlatFormExportPlugin_1", "mmc-pdm-formplugin", new Object[0]);
                this.getView().showTipNotification(msgString);
                e.setCancel(true);
                return;
            }
            int count = 0;
            // Loading the dataset can fail once the cached result has expired. In that case the
            // user is told to query or refresh again instead of seeing an error.
            try {
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                count = cacheDataSet.getRowCount();
            } catch (Exception e1) {
                String msgString = ResManager.loadKDString("数据已失效，请重新查询或刷新后再试。", "EcoPlatFormExportPlugin_5", "mmc-pdm-formplugin", new Object[0]);
                this.getView().showTipNotification(msgString);
                e.setCancel(true);
                return;
            }
            // An empty result, including a row count of zero, cancels the operation before any
            // confirmation is shown.
            if(count <= 0) {
                String msgString = ResManager.loadKDString("没有查询到需要导出的数据。", "EcoPlatFormExportPlugin_3", "mmc-pdm-formplugin", new Object[0]);
                this.getView().showTipNotification(msgString);
                e.setCancel(true);
                return;
            } else {
                // The row count is inserted into the localised confirmation text. The callback id
                // "exportall" must match the check in confirmCallBack.
                String msgInfo = String.format(ResManager.loadKDString("确认导出“%s”条数据？",  "EcoPlatFormExportPlugin_4", "mmc-pdm-formplugin", new Object[0]), count); 
                this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo, new ConfirmCallBackListener("exportall"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Only a Yes answer to this specific confirmation starts the export; No and other
        // callbacks are ignored.
        if ("exportall".equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(result)) {
            export();
        }
    }
    
    private void export() {
        // The cache id is read again here because the confirmation answer arrives in a separate
        // request.
        String cacheId = this.getView().getPageCache().get("dataset_cache");
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "pdm_effectrange_export");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

        Plugin plugin = new Plugin();
        // The progress plugin is attached by class name to the pdm_effectrange_export form, so
        // that form performs the export when it opens.
        plugin.setClassName("kd.mmc.pdm.formplugin.ecoplatform.EcoPlatFormExportAllProgressPlugin");
        plugin.setEnabled(Boolean.TRUE);
        // The progress plugin reads this "cacheId" parameter to load the same dataset the user
        // confirmed.
        showParameter.setCustomParam("cacheId", cacheId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("数据导出进度", "EcoPlatFormExportPlugin_2", "mmc-pdm-formplugin", new Object[0]));
        showParameter.getFormConfig().getPlugins().add(plugin);

        this.getView().showForm(showParameter);
    }

}
