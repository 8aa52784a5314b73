/*
 * Handles hyperlink clicks in the batch BOM modification log list. billListHyperLinkClick cancels
 * the default link action and switches on the clicked field. On bomnum it looks up the bomid of
 * the clicked log detail entry and passes it to linkBom, which opens that BOM in a new main tab
 * for editing. On showcontent it passes the log header key to linkContent, which opens
 * pdm_batchlogdetail modally in view mode. Both paths end in showForm, which hands the key over as
 * the string parameter pkId that the detail form reads back.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量修改BOM日志列表插件
 */
public class BatchMFTBomLogListPlugin extends AbstractListPlugin {


    /**
     * 模型编码
     */
    private static final String PDM_MFTBOM = "pdm_mftbom";

    private static final String PDM_BATCHMFTBOMLOG = "pdm_batchmftbomlog";

    /**
     * 要更新的bom编码
     */
    private static final String BOM_NUMBER = "bomnum";


    /** 表头表显示哪一行标识为的要变更的属性
     *  */
    private static final String SHOWCONTENT = "showcontent";

    /** 日志查看
     *  */
    private static final String PDM_BATCHLOGDERAIL = "pdm_batchlogdetail";

    private static final String PKID = "pkId";

    private static final String BILLLISTID = "billlistap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList bom_number = this.getControl(BILLLISTID);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        if (currentRow == null){
            return;
        }
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        // Both keys default to -1 when the row gives no Long, and each later step treats a
        // negative id as nothing to open.
        Long pkId = -1L;
        Long entryPkId = -1L;
        if (primaryKeyValue instanceof Long){
            pkId = (Long)primaryKeyValue;
        }
        if (entryPrimaryKeyValue instanceof Long){
            entryPkId = (Long)entryPrimaryKeyValue;
        }

        String eventName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Cancelling stops the list's default hyperlink handling, so only the forms opened below
        // appear.
        args.setCancel(true);

        boolean flag = true;

        switch (eventName) {

            case BOM_NUMBER:
                // The filter is on the entry id, so the query returns the bomid of that one log
                // detail entry. A missing entry leaves bomId at -1, and linkBom then returns false
                // without opening anything.
                QFilter qfFilter = new QFilter("logdetailentry.id", "=", entryPkId);

                DynamicObject queryOne = QueryServiceHelper.queryOne(PDM_BATCHMFTBOMLOG, "logdetailentry.bomnum,logdetailentry.bomid", new QFilter[]{qfFilter});

                Object bomPKObj = queryOne == null ? null : queryOne.get("logdetailentry.bomid");
                Long bomId = -1L;
                if (bomPKObj instanceof Long){
                    bomId = (Long)bomPKObj;
                }
                linkBom(rowIndex, bomId);
                break;
            case SHOWCONTENT:
                //内容跳转
                flag = linkContent(pkId);
                // linkContent returns false only when pkId is negative, that is when the row gave
                // no Long key, and that case shows a tip.
                if (!flag){
                    this.getView().showTipNotification(ResManager.loadKDString("选择的BOM不存在。", "BatchMFTBomLogListPlugin_0", "mmc-pdm-formplugin", new Object[0]));

                }
                break;
            default:
                break;
        }
    }

    private boolean linkContent(Long pkId) {
        if (pkId < 0){
            return false;
        }
        return showForm(PDM_BATCHLOGDERAIL,pkId, ShowType.Modal,  OperationStatus.VIEW);
    }

    /**
     * <p>按主键打开指定表单</p>
     * @param formId 表单标识
     * @param pkId 主键
     */
    private boolean showForm(String formId, Long pkId, ShowType showType, OperationStatus status) {
        // Returns false without opening anything for an empty form id or a negative key; otherwise
        // it reports true once the form is shown.
        if (StringUtils.isEmpty(formId) || pkId < 0){
            return false;
        }
        Map<String, Object> para = new HashMap<>();
        para.put("formId", formId);
        para.put(PKID, String.valueOf(pkId));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        //已打开标识
        showParameter.setPageId(formId + String.valueOf(pkId));
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setStatus(status);
        this.getView().showForm(showParameter);

        return true;
    }

    /**
     * <p>展示对应BOM</p>
     * @param rowIndex 当前行
     */
    private boolean linkBom(int rowIndex, Long clickBomID) {
        if (rowIndex < 0 || clickBomID < 0){
            return false;
        }
        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        // The existence check runs first, so the queryOne below is reached only when a BOM with
        // this id was found.
        boolean exists = QueryServiceHelper.exists(PDM_MFTBOM, new QFilter[]{qFilterNo});
        if (!exists){
            //bom，不存在
            return false;
        }

        DynamicObject bomDO = QueryServiceHelper.queryOne(PDM_MFTBOM,"id", new QFilter[]{qFilterNo});
        Object bomObj = bomDO.get("id");
        if (!(bomObj instanceof Long)){
            //bom不存在
            return false;
        }

        // BOMs open in EDIT status in a new main tab, while log details open modally for viewing.
        return showForm(PDM_MFTBOM,clickBomID, ShowType.MainNewTabPage,  OperationStatus.EDIT);
    }
}
