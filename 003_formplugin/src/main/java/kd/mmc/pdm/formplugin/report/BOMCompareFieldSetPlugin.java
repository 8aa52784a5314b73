/*
 * Lets the user choose which BOM entry fields a version comparison uses, shown as checkboxes on a
 * form opened from a parent view. On bind the checkboxes are filled from the parent's "fieldset"
 * JSON. On the "sure" operation their states are written as JSON to a distributed cache keyed by
 * the current user id, and the form then closes. Changes to the checkboxes are kept from marking
 * the data entity as business-changed.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/** 版本比较字段设置
 *
 *
 */
public class BOMCompareFieldSetPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        IDataModel pMdodel = view.getParentView().getModel();

        Object fieldSetObj = pMdodel.getValue("fieldset");
        // Nothing is loaded when the parent's "fieldset" is null or empty, so the form keeps its
        // defaults.
        if(fieldSetObj != null && !"".equals(fieldSetObj.toString())){
            // Lower-casing turns keys such as "entrymaterialId", as written by beforeDoOperation,
            // into field names such as "entrymaterialid". Keys are then used directly as field
            // names and values are set as they are.
            String fieldSetStr = fieldSetObj.toString().toLowerCase(); //字段name小写
            JSONObject json = JSONObject.parseObject(fieldSetStr);
            Set<Map.Entry<String, Object>> entrySet = json.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                model.setValue(entry.getKey(),entry.getValue());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // After any property change, each of the seven checkbox properties has its
        // business-changed flag cleared by ordinal, so toggling them does not count as a business
        // change of the entity.
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entrymaterialid").getOrdinal(), false);
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entryversion").getOrdinal(), false);
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entrymaterialattr").getOrdinal(), false);
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entryauxproperty").getOrdinal(), false);
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entryqtytype").getOrdinal(), false);
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entryunit").getOrdinal(), false);
        model.getDataEntity().getDataEntityState().setBizChanged(getModel().getDataEntityType().getProperty("entryisreplace").getOrdinal(), false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        RequestContext rc=RequestContext.get();
        long userId = rc.getCurrUserId();

        AbstractOperate src = (AbstractOperate) e.getSource();
        String operateKey = src.getOperateKey();
        if("sure".equals(operateKey)){
            // The casts unbox each value, so every checkbox must hold a non-null Boolean at this
            // point.
            boolean entryMat = (boolean)model.getValue("entrymaterialid");
            boolean entryVer = (boolean)model.getValue("entryversion");
            boolean entryMatAttr = (boolean)model.getValue("entrymaterialattr");
            boolean entryProp = (boolean)model.getValue("entryauxproperty");
            boolean entryQtyType = (boolean)model.getValue("entryqtytype");
            boolean entryUnit = (boolean)model.getValue("entryunit");
            boolean entryisreplace = (boolean)model.getValue("entryisreplace");

            JSONObject obj =  new JSONObject();
            obj.put("entrymaterialId",entryMat);
            obj.put("entryversion",entryVer);
            obj.put("entrymaterialattr",entryMatAttr);
            obj.put("entryauxproperty",entryProp);
            obj.put("entryqtytype",entryQtyType);
            obj.put("entryunit",entryUnit);
            obj.put("entryisreplace",entryisreplace);

            //存入缓存
            String dateKey = "bom-compare-fieldset-"+userId;
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bom-compare-fieldset");
            // The JSON string is stored with a timeout of 60, so the reader must fetch it soon
            // after this form closes.
            cache.put(dateKey,obj.toJSONString(),60);

            view.close();
        }
    }
}
