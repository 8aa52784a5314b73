/*
 * Fills the content field of a batch BOM modification log detail form when it opens.
 * afterCreateNewData reads the pkId custom parameter, which may be a Long or a numeric String, and
 * queries content_tag of the matching pdm_batchmftbomlog record. It then passes that text through
 * BatchBomPageOPUtils.resolveModifyContent and sets the result on the model.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量修改BOM日志详情插件
 */
public class BatchMFTBomLogDetailEditPlugin extends AbstractFormPlugin {

    /** 主键id */
    private static final String PKID = "pkId";

    /**
     * 模型编码
     */
    private static final String PDM_BATCHMFTBOMLOG = "pdm_batchmftbomlog";


    private static final String CONTENT = "content";


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParam = getView().getFormShowParameter();
        Object pkIdObj = showParam.getCustomParam(PKID);
        // -1 stays when pkId is absent or of another type, and the query below then filters on id
        // -1.
        Long pkId = -1L;
        if (pkIdObj instanceof Long) {
            pkId = (Long)pkIdObj;
        } else if (pkIdObj instanceof String) {
            // A non-numeric string makes Long.valueOf throw NumberFormatException.
            pkId = Long.valueOf((String)pkIdObj);
        }
        QFilter qfFilter = new QFilter("id", "=", pkId);
        DynamicObject queryOne = QueryServiceHelper.queryOne(PDM_BATCHMFTBOMLOG, "content_tag", new QFilter[]{qfFilter});
        // When no log record matches, content is left unset.
        if (queryOne == null){
            return;
        }
        //容错处理
        Object contentTagObj = queryOne.get("content_tag");
        String contentTagStr = "";
        if (contentTagObj instanceof String){
            // A content_tag that is not a String is resolved as an empty string.
            contentTagStr = String.valueOf(contentTagObj);
        }
        String resolveContentStr = BatchBomPageOPUtils.resolveModifyContent(contentTagStr);
        IDataModel dm = this.getModel();
        dm.setValue(CONTENT, resolveContentStr);

    }


}
