/*
 * After the audit operation, refreshes the list and reports stored per-bill errors through
 * ECNAfterAuditUtils when shown as a list. On a single pdm_bom_eco form, it instead re-reads each
 * pentry row's execution status and date from the database into the open model, so the form shows
 * the values stored after the audit. Operation keys other than audit are ignored.
 */
package kd.mmc.pdm.formplugin.eco;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程变更单表单插件
 */
public class ECNNewPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ECNNewPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opr = e.getOperateKey();
        e.getOperationResult();
        if (opr.equalsIgnoreCase("audit")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // A list shows many bills, so it is refreshed as a whole; only this branch reports the
            // stored errors.
            if(formShowParameter instanceof ListShowParameter) {
                getView().invokeOperation("refresh");
                ECNAfterAuditUtils.throwMsg(e,this.getView());
            } else {
                IDataModel dm = this.getModel();
                DynamicObject data = (DynamicObject) dm.getDataEntity();
                if (data != null) {
                    // Filtering by the bill's primary key returns one row per pentry entry, with
                    // the entry id aliased as entryid for matching below.
                    QFilter qFilter = new QFilter("id", "=", data.getPkValue());
                    String selectFields = "id,pentry.id entryid, pentry.pentryexecstatus pentryexecstatus, pentry.pentryexecdate pentryexecdate";
                    DynamicObjectCollection newDatas = QueryServiceHelper.query("pdm_bom_eco", selectFields, new QFilter[]{qFilter});
                    // If the bill cannot be read back, the form keeps its current values.
                    if (newDatas == null || newDatas.isEmpty()) {
                        return;
                    }
                    DynamicObjectCollection pentrys = dm.getEntryEntity("pentry");
                    // Model rows are matched to query rows by comparing entry ids as strings; the
                    // row index i is passed to setValue so each value lands in that entry row.
                    // Rows with no match keep their old values.
                    for (int i = 0; i < pentrys.size(); i++) {
                        DynamicObject pentry = pentrys.get(i);
                        String entryID = String.valueOf(pentry.getPkValue());
                        for (DynamicObject newData : newDatas) {
                            if (entryID.equalsIgnoreCase(newData.getString("entryid"))) {
                                dm.setValue("pentryexecstatus", newData.get("pentryexecstatus"), i);
                                dm.setValue("pentryexecdate", newData.get("pentryexecdate"), i);
                                // Stops at the first matching query row, since entry ids identify
                                // one row.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
