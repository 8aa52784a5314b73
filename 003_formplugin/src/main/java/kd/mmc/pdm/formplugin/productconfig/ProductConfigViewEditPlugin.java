/*
 * Fills a preview form from custom parameters, choosing between two modes by "previewtype". In
 * mode "1" it takes a JSON array of component rows into treeentryentity, loading each row's
 * material, base unit and optional auxiliary property. It also hides tab page tabpageap1. In mode
 * "2" it parses a JSON feature list and stores it in the page cache. It then fills entryentity
 * from the "map" parameter, one row per feature value, and hides tabpageap.
 * setFeatureValsFromCache reads that cached list back to add the chosen values of one feature
 * definition to a given collection.
 */
package kd.mmc.pdm.formplugin.productconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;

public class ProductConfigViewEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Row clicks on entryentity are routed to this plugin's entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only "1" and "2" bind data; any other value, or none, leaves both tabs visible and no
        // rows added.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("previewtype");
        Tab tab = (Tab) this.getView().getControl("tabap");
        if (StringUtils.equals("1", type)) {
            //部件集合信息View根据type接收数据
            //获取部件collection
            JSONArray decs = (JSONArray) this.getView().getFormShowParameter().getCustomParam("decs");
            this.getView().setVisible(Boolean.FALSE, "tabpageap1");
            tab.activeTab("tabpageap");
            bindDataComponent(view, model, decs);

        } else if (StringUtils.equals("2", type)) {

            // The same "decs" key holds a String here, whereas mode "1" expects a JSONArray.
            String data = (String) getView().getFormShowParameter().getCustomParam("decs");
            this.getView().setVisible(Boolean.FALSE, "tabpageap");
            tab.activeTab("tabpageap1");
            bindDataFeature(view, model, data);
        }
    }

    /**
     * Appends one treeentryentity row per JSON object, copying the fields as strings or dates. It
     * then refreshes the view and expands the tree from its first node.
     */
    private void bindDataComponent(IFormView view, IDataModel model, JSONArray decs) {
        Object serialAux = getView().getFormShowParameter().getCustomParam("serialaux");
        Map<Long, String> serialAuxMap = null;
        // The instanceof check means a missing or non-map "serialaux" only skips the auxiliary
        // property step.
        if (serialAux instanceof Map) {
            serialAuxMap = (Map<Long, String>) serialAux;
        }
        DynamicObjectCollection treeentryentity = model.getEntryEntity("treeentryentity");
        // 填充表格数据
        for (int i = 0; i < decs.size(); i++) {
            DynamicObject row = treeentryentity.addNew();
            JSONObject jsonObject = decs.getJSONObject(i);
            // The pid and id strings read from the JSON build the tree hierarchy of the grid.
            row.set("pid", jsonObject.getString("pid"));
            row.set("entryqty", jsonObject.getString("entryqty"));
            row.set("isgroupnode", jsonObject.getString("isgroupnode"));
            row.set("entryqtytype", jsonObject.getString("entryqtytype"));
            row.set("entryscraprate", jsonObject.getString("entryscraprate"));
            //置入失效日期
            row.set("entryinvaliddate", jsonObject.getDate("entryinvaliddate"));
            row.set("entryfixscrap", jsonObject.getString("entryfixscrap"));
            //置入生效日期
            row.set("entryvaliddate", jsonObject.getDate("entryvaliddate"));
            row.set("maxqtyopt", jsonObject.getString("maxqtyopt"));
            row.set("entrytype", jsonObject.getString("entrytype"));
            // 主用量
            row.set("entryqty", jsonObject.getString("entryqty"));
            row.set("entryqtynumerator", jsonObject.getString("entryqtynumerator"));
            row.set("entryqtydenominator", jsonObject.getString("entryqtydenominator"));
            row.set("minqtyopt", jsonObject.getString("minqtyopt"));
            row.set("entryversion", jsonObject.getString("entryversion"));
            row.set("id", jsonObject.getString("id"));
            row.set("mutuexcopt", jsonObject.getString("mutuexcopt"));
            row.set("entryseq", jsonObject.getString("entryseq"));
            //物料
            JSONObject entrymaterial = jsonObject.getJSONObject("entrymaterial");
            // Rows without entrymaterial keep material, unit and auxiliary property empty.
            if (entrymaterial != null) {
                // The material is loaded by its masterid, and its baseunit becomes the row's unit.
                DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(entrymaterial.getLong("masterid"), "bd_material");
                row.set("entrymaterial", materialObj);
                //单位
                DynamicObject unitObject = materialObj.getDynamicObject("baseunit");
                row.set("entryunit", unitObject);
                if (serialAuxMap != null) {
                    // The lookup key is a Long, so the map needs Long keys; a map with String keys
                    // finds nothing and leaves the property unset.
                    String materialAuxPropStr = serialAuxMap.get(entrymaterial.getLong("masterid"));
                    if (StringUtils.isNotEmpty(materialAuxPropStr)) {
                        // The stored value is a Base64 serialized object that is deserialized as
                        // it stands into the row's auxiliary property.
                        Object auxProp = SerializationUtils.deSerializeFromBase64(materialAuxPropStr);
                        row.set("entryauxproperty", auxProp);
                    }
                }
            }

        }
        // The cache is updated before the view, so the redraw and expand(0) work on the newly
        // added rows.
        model.updateCache();
        view.updateView("treeentryentity");

        TreeEntryGrid grid = (TreeEntryGrid) view.getControl("treeentryentity");
        grid.expand(0);
    }


    /**
     * 绑定特性数据
     */
    private void bindDataFeature(IFormView view, IDataModel model, String data) {
        // Blank data binds nothing and writes no page cache entry, so setFeatureValsFromCache then
        // has nothing to read.
        if (StringUtils.isNotBlank(data)) {
            List<ProdConfigureFeatureDefAndValObj> parseObject = JSONObject.parseObject(data, new TypeReference<List<ProdConfigureFeatureDefAndValObj>>() {
            }, new Feature[0]);
            // The parsed list is serialized again into the page cache under this key, for
            // setFeatureValsFromCache to read back later.
            getPageCache().put("ProdConfigureFeatureDefAndValObj", JSON.toJSONString(parseObject));

            // Despite the variable name, rows are added to entryentity here.
            DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("entryentity");
            Object mapObj = getView().getFormShowParameter().getCustomParam("map");

            // Without a "map" parameter, no rows are added, but the views below are still
            // refreshed.
            if (mapObj != null) {
                Map<String, List<Map<String, Object>>> featureMap = (Map<String, List<Map<String, Object>>>) mapObj;
                // 获取特性的完整信息
                Map<String, DynamicObject> featureComplateMap = querFeatureComplateInfo(featureMap);
                for (Map.Entry<String, List<Map<String, Object>>> featureEntry : featureMap.entrySet()) {
                    String featurePK = featureEntry.getKey();
                    List<Map<String, Object>> valueList = featureEntry.getValue();
                    if (valueList == null) {
                        continue;
                    }
                    DynamicObject feature = null;
                    // feature stays null when its key was skipped or not found, and the first row
                    // then gets an empty featureid.
                    if (featureComplateMap != null) {
                        feature = featureComplateMap.get(featurePK);
                    }
                    for (int i = 0; i < valueList.size(); i++) {
                        DynamicObject row = treeentryentity.addNew();
                        Map<String, Object> valueMap = valueList.get(i);
                        row.set("featurenumberid", valueMap.get("featurenumberid"));
                        // For a feature with three values this gives three rows: the first carries
                        // featureid and the next two hold null, so each feature shows once at the
                        // top of its group.
                        if (i == 0) {
                            row.set("featureid", feature);
                        } else {
                            // 只是第一行特性上面才赋上值
                            row.set("featureid", null);
                        }
                        row.set("featurevalue", valueMap.get("featurevalue"));
                        row.set("configprocess", valueMap.get("configprocess"));
                        row.set("featurevaluename", valueMap.get("featurevaluename"));
                        row.set("featurevalueid", valueMap.get("featurevalueid"));
                        row.set("itemselector", valueMap.get("itemselector"));
                    }
                }
            }
            // Refreshes both entries, then expands featuretreeentryentity from its first node.
            this.getView().updateView("entryentity");
            // 刷新下拉树
            this.getView().updateView("featuretreeentryentity");
            // 获取树控制器实体
            TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("featuretreeentryentity");
            grid.expand(0);
        }

    }

    /**
     * 获取特性的完整信息
     */
    private Map<String, DynamicObject> querFeatureComplateInfo(Map<String, List<Map<String, Object>>> featureMap) {
        // Returns null for a null map; the caller checks for null before using the result.
        if (featureMap == null) {
            return null;
        }
        Map<String, DynamicObject> featureComplateMap = new HashMap<>(4);
        List<Long> featurePKList = new ArrayList<>(4);

        for (Map.Entry<String, List<Map<String, Object>>> entry : featureMap.entrySet()) {
            String featurePk = entry.getKey();
            // Keys must parse as long numbers, and a non-numeric key throws NumberFormatException.
            // Zero and negative ids are dropped, so "1001" is kept and "0" is skipped.
            if (StringUtils.isNotBlank(featurePk) && Long.parseLong(featurePk) > 0) {
                featurePKList.add(Long.parseLong(featurePk));
            }
        }

        // With no usable ids, no query is made and the map comes back empty.
        if (featurePKList.size() > 0) {
            Object[] pks = featurePKList.toArray(new Object[featurePKList.size()]);
            // 查询数据然后放入到put进去
            Map<Object, DynamicObject> featureDOMap = BusinessDataServiceHelper.loadFromCache(pks, "pdm_featuredefinition");

            if (featureDOMap != null) {
                for (Map.Entry<Object, DynamicObject> entry : featureDOMap.entrySet()) {
                    Object pk = entry.getKey();
                    // Keys are stored as strings so that lookups with the original String keys
                    // from featureMap match.
                    if (StringUtils.isNotBlank(pk)) {
                        featureComplateMap.put(pk.toString(), entry.getValue());
                    }
                }
            }
        }
        return featureComplateMap;
    }

    /**
     * Counts the values whose choose flag is true; for example, flags [true, false, true] return
     * 2.
     */
    private int returnCheckedNum(List<FeatureValueObj> list) {
        int count = 0;
        for (FeatureValueObj obj : list) {
            if (obj.getFeatureValueChoose()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * Rebuilds from the cached feature list: it clears the model's featuretreeentryentity rows,
     * then appends the chosen values of the definition matching object's primary key into decs.
     */
    private void setFeatureValsFromCache(DynamicObject object, DynamicObjectCollection decs) {
        // Depends on bindDataFeature having stored this entry earlier in the same page.
        String defAndValObjCache = getPageCache().get("ProdConfigureFeatureDefAndValObj");
        List<ProdConfigureFeatureDefAndValObj> defAndValObjs = JSONObject.parseObject(defAndValObjCache, new TypeReference<List<ProdConfigureFeatureDefAndValObj>>() {
        }, new Feature[0]);

        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("featuretreeentryentity");
        treeentryentity.clear();

        for (ProdConfigureFeatureDefAndValObj prodConfigureFeatureDefAndValObj : defAndValObjs) {
            // Matching compares object's primary key as a string with the definition id, so the
            // two must have the same text form.
            if (StringUtils.equals(object.getPkValue().toString(), prodConfigureFeatureDefAndValObj.getFeatureDefId())) {
                List<FeatureValueObj> featureValues = prodConfigureFeatureDefAndValObj.getFeatureValues();
                for (FeatureValueObj featureValueObj : featureValues) {
                    setFeatureTreeentryEntity(featureValueObj, decs);
                }
            }
        }
    }

    private void setFeatureTreeentryEntity(FeatureValueObj featureValueObj, DynamicObjectCollection decs) {
        // Values that were not chosen add no row.
        if (featureValueObj.getFeatureValueChoose()) {
            DynamicObject newDynamicObj = decs.addNew();
            // The parent id comes from each value's featureValuePId, so the value hierarchy is
            // kept.
            newDynamicObj.set("id", featureValueObj.getFeatureValueId());
            newDynamicObj.set("pid", featureValueObj.getFeatureValuePId());
            newDynamicObj.set("entryvalue", featureValueObj.getFeatureValue());
            newDynamicObj.set("entryvaluename", featureValueObj.getFeatureValueName());
            newDynamicObj.set("checkboxvalue", featureValueObj.getFeatureValueChoose());
            newDynamicObj.set("seq", featureValueObj.getFeatureValueSeq());
        }
    }
}
