/*
 * After the audit operation on pdm_eco bills, loads each successfully audited bill and runs
 * ECNUtil.exeECNOp on it, counting successes and collecting error text. If any bill failed, it
 * shows a summary message with the counts and the collected errors. It then refreshes the list, or
 * re-reads each pentry row's execution status and date into the open form. Because that re-read
 * comes after execution, the form shows the status the execution stored.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.ECNUtil;

/**
 * 工程变更单表单插件
 */
public class ECNPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opr = e.getOperateKey();
        OperationResult or = e.getOperationResult();
        if (opr.equalsIgnoreCase("audit")) {
            // Only bills whose audit succeeded are executed; failed audits are not touched here.
            List<Object> pks = or.getSuccessPkIds();
            ORM orm = ORM.create();
            // The empty pdm_eco object is created only to obtain its entity type, which load needs
            // to read full bills for the ids.
            DynamicObject o = orm.newDynamicObject("pdm_eco");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(new Object[pks.size()]), o.getDynamicObjectType());
            StringBuilder errors = new StringBuilder();
            //成功数
            int success = 0;
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject data = dynamicObjects[i];
                //调用工程变更单执行服务
                try {
                    // A non-empty returned string counts as a failure and is appended without an
                    // added separator; an empty string counts as a success.
                    String error = ECNUtil.exeECNOp(data, true, opr);
                    if (!error.isEmpty()) {
                        errors.append(error);
                    } else {
                        success++;
                    }
                } catch (KDBizException exp) {
                    // A KDBizException also counts as a failure, and its message is followed by
                    // \r\n so the next error starts on a new line.
                    errors.append(exp.getMessage()).append("\r\n");
                }
            }
            // The message appears only when some error text was collected; for example, with 5
            // loaded bills and 2 failures it reports 3 succeeded and 2 failed, with the error text
            // as the detail.
            if (errors.length() > 0) {
                //显示错误信息
                this.getView().showMessage(String.format(ResManager.loadKDString("变更成功：%1$s条，失败：%2$s条。", "ECNPlugin_0", "mmc-pdm-formplugin"),
                        success, dynamicObjects.length - success), errors.toString(), MessageTypes.Default);
            }

            // The refresh step runs whether or not errors were shown.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            if(formShowParameter instanceof ListShowParameter) {
                getView().invokeOperation("refresh");
            } else {
                IDataModel dm = this.getModel();
                DynamicObject data = (DynamicObject) dm.getDataEntity();
                if (data != null) {
                    // Filtering by the open bill's primary key returns one row per pentry entry,
                    // with the entry id aliased as entryid.
                    QFilter qFilter = new QFilter("id", "=", data.getPkValue());
                    String selectFields = "id,pentry.id entryid, pentry.pentryexecstatus pentryexecstatus, pentry.pentryexecdate pentryexecdate";
                    DynamicObjectCollection newDatas = QueryServiceHelper.query("pdm_eco", selectFields, new QFilter[]{qFilter});
                    // If the bill cannot be read back, the form keeps its current values.
                    if (newDatas == null || newDatas.isEmpty()) {
                        return;
                    }
                    DynamicObjectCollection pentrys = dm.getEntryEntity("pentry");
                    // Model rows are matched to query rows by entry id compared as strings; the
                    // first match sets status and date at row index i, and unmatched rows keep
                    // their values.
                    for (int i = 0; i < pentrys.size(); i++) {
                        DynamicObject pentry = pentrys.get(i);
                        String entryID = String.valueOf(pentry.getPkValue());
                        for (DynamicObject newData : newDatas) {
                            if (entryID.equalsIgnoreCase(newData.getString("entryid"))) {
                                dm.setValue("pentryexecstatus", newData.get("pentryexecstatus"), i);
                                dm.setValue("pentryexecdate", newData.get("pentryexecdate"), i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
