/*
 * On save or submit, clears "pentryentity" and then validates or fills the entries depending on
 * "estimatetype". When it is "B", every demand data source referenced in the supply entry
 * ("scentryentity") must be among the resource registers of the demand entry ("entryentity"). Each
 * one that is missing produces a tip and cancels the operation. Otherwise, blank demand types in
 * the demand entry default to "A". getdemandDsIdSet also restricts the F7 list of
 * "entryppdemandds", so the selection filter and the save check use the same id set.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * ECO平台平台参数分录界面插件，需求参数分录中需求数据源字段与供应参数分录需求数据源字段过滤。
 */
public class EcoPlanprogramEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{
    private static final String KEY_ENTRYDEMANDTYPE = "entrydemandtype";
    private static final String KEY_ENTRYPPDEMANDDS ="entryppdemandds";

    /**
     * 在操作之前执行校验是否供应参数存在的需求对应的数据源在需求参数中不存在。(保存、提交时)
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if("save".equals(key) || "submit".equals(key)){
            // Runs before the checks below, so these rows are removed from the model even when the
            // operation is then cancelled.
            getModel().deleteEntryData("pentryentity");
            // String.valueOf turns a null value into "null", so a missing "estimatetype" takes the
            // else branch.
            if ("B".equals(String.valueOf(getModel().getValue("estimatetype")))) {
                Set<Long> supplyDataSourceIdSet = getSupplyDsIdSet();
                if (!supplyDataSourceIdSet.isEmpty()) {
                    Set<Long> demandDataSourceIdSet = getdemandDsIdSet();
                    for (Long id : supplyDataSourceIdSet) {
                        // If no demand row has a resource register, the demand set holds only 0L.
                        // Every real supply id is then reported as missing.
                        if (!demandDataSourceIdSet.contains(id)) {
                            // The data config is loaded only to put its "number" into the message.
                            DynamicObject dataConfig = BusinessDataServiceHelper.loadSingleFromCache(id, "mrp_resource_dataconfig");
                            String msg = String.format(ResManager.loadKDString("供应参数分录中，适配需求数据源[%s]在需求参数分录的数据源中不存在。", "EcoPlanprogramEdit_1", "mmc-pdm-formplugin", new Object[0]), dataConfig.get("number"));
                            getView().showTipNotification(msg);
                            // Cancel is set inside the loop, so one tip is shown for each missing
                            // source and the operation stays cancelled.
                            e.setCancel(true);
                        }
                    }
                }
            }else{
                DynamicObjectCollection demandColl = getModel().getEntryEntity("entryentity");
                if(!PlatformUtils.isNullCollection(demandColl)){
                    for(DynamicObject demand:demandColl){
                        // A demand type that is null or blank is set to "A" directly on the entry
                        // row. That value is then saved with the operation.
                        if(demand.getString(KEY_ENTRYDEMANDTYPE) == null || "".equals(demand.getString(KEY_ENTRYDEMANDTYPE))){
                            demand.set(KEY_ENTRYDEMANDTYPE,"A");
                        }
                    }
                }
            }
        }
    }

    /*实现供应参数分录中需求数据源字段与需求参数分录中资源注册字段过滤*/
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The control is null when the field is not on this form, and then no F7 filter is added.
        BasedataEdit demandDataSoure = this.getControl(KEY_ENTRYPPDEMANDDS);
        if(demandDataSoure!=null){
            demandDataSoure.addBeforeF7SelectListener(this);
        }
    }

    /**
     * @see kd.bos.form.field.events.BeforeF7SelectListener#beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent)
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        int rowIndex = event.getRow();
        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = srcDEP == null ? null :srcDEP.getName();
        if (MMCUtils.isEmptyString(srcDEPName)) {
            return;
        }

        /*需求数据源字段过滤*/
        if(KEY_ENTRYPPDEMANDDS.equalsIgnoreCase(srcDEPName) && rowIndex >= 0){
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // The id set is never empty here, because getdemandDsIdSet falls back to {0L}.
            QFilter filter = new QFilter("id", "in", this.getdemandDsIdSet());
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * 获取需求参数分录中资源注册的id集合，供应参数分录中需求数据源只能参照需求参数分录资源注册字段获取的数据源id集合
     *
     * @return id集合
     */
    public Set<Long> getdemandDsIdSet() {
        Set<Long> idSet = new HashSet<>(16);
        // Rows without a resource register are skipped. Duplicate registers collapse because the
        // result is a set.
        DynamicObjectCollection demandColl = getModel().getEntryEntity("entryentity");
        if (!PlatformUtils.isNullCollection(demandColl)) {
            for (DynamicObject demand : demandColl) {
                DynamicObject ds = demand.getDynamicObject("resourceregister");
                if (ds == null)
                    continue;
                idSet.add(ds.getLong("id"));
            }
        }

        // Keeps the result non-empty. With no registered rows the result is exactly {0}.
        if (PlatformUtils.isNullSet(idSet)) {
            idSet.add(0L);
        }
        // 返回结果
        return idSet;
    }

    /**
     * 获取供应参数分录中需求数据源的id集合
     *
     * @return id集合
     */
    public Set<Long> getSupplyDsIdSet() {
        Set<Long> idSet = new HashSet<>(16);
        DynamicObjectCollection srcColl = getModel().getEntryEntity("scentryentity");
        if (!PlatformUtils.isNullCollection(srcColl)) {
            for (DynamicObject supply : srcColl) {
                // "entryppdemandds" is multi-valued, so each supply row can add several ids. A row
                // with no selection is skipped.
                DynamicObjectCollection ds = supply.getDynamicObjectCollection(KEY_ENTRYPPDEMANDDS);
                if(PlatformUtils.isNullCollection(ds))
                    continue;
                for(DynamicObject dsa:ds){
                    // "fbasedataid_id" holds the referenced data source id of each selected value.
                    // For example, two rows both selecting id 5 give {5}.
                    idSet.add(dsa.getLong("fbasedataid_id"));
                }

            }
        }
        return idSet;
    }
}
