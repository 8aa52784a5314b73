/*
 * Checks and completes each row of a bill import against reference data that is loaded once per
 * import. initImportData scans every source row, collects the lookup keys of BOM expand settings,
 * materials, feature types and feature definitions, and batch-queries each entity into shared maps
 * on ProconfigScheImConst. beforeImportData then handles one row at a time. It fills feature
 * definition and value ids from those maps, derives or checks the configuration type from the
 * material and the BOM expand setting, and validates the feature class rows. Any non-empty message
 * cancels that row. The per-row step depends on the caches having been filled first; a key missing
 * from a cache makes its lookup return null, which each check treats as a case of its own.
 */
package kd.mmc.pdm.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.constants.ProconfigScheImConst;

/**
 * @description: 引入插件，引入前批量查询并缓存基础资料，逐行补充并校验引入数据
 */
public class ProconfigSchemeImportPlugIn extends AbstractBillPlugIn {

    /**
     * Default import property, used as the lookup field when a reference object in the source data
     * carries no importprop.
     */
    private static final String KEY_NUMBER = "number";
    private static final String KEY_CREATEORG = "createorg";
    private static final String KEY_NAME = "name";
    /**
     * Entity names queried in searchFeatureData and searchDataAndRecord.
     */
    private static final String MPDM_BOMEXPANDCONFIG = "mpdm_bomexpandconfig";
    private static final String BD_MATERIAL = "bd_material";
    private static final String PDM_FEATURE_DEF = "pdm_featuredefinition";
    private static final String MPDM_FEATURE_TYPE = "mpdm_featuretype";

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> datalist = e.getSourceDataList();
        searchData(datalist);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // 1、补充特征数据
        patchFeatureInfo(sourceData);
        // 2、补充配置方式
        String msgInfo = patchConfigType(sourceData);
        // patchConfigType returns an empty string when the row passes. Otherwise its text, which
        // may hold several messages joined without a separator, cancels the row and stops the
        // after-import event for it.
        if (StringUtils.isNotEmpty(msgInfo)) {
            List<String> msgs = new ArrayList<>(1);
            msgs.add(msgInfo);
            e.setCancel(true);
            e.setCancelMessages(0, 0, msgs);
            e.setFireAfterImportData(false);
        }
    }

    /**
     * 补充特征数据
     */
    private void patchFeatureInfo(Map<String, Object> sourceData) {
        // 获取特征分录
        JSONArray featureInfoEntrys = (JSONArray) JSON.toJSON(sourceData.get("featureinfo"));
        // Rows without a feature class entry need no patching.
        if (featureInfoEntrys == null || featureInfoEntrys.isEmpty()) {
            return;
        }
        for (int i = 0; i < featureInfoEntrys.size(); i++) {
            JSONObject featureInfo = (JSONObject) JSON.toJSON(featureInfoEntrys.get(i));
            if (featureInfo == null) {
                continue;
            }
            Object featuretypeObj = featureInfo.get("featuretype");
            JSONObject featuretype = featuretypeObj != null ? (JSONObject) featuretypeObj : null;
            String importProp = featuretype != null ? featuretype.getString("importprop") : KEY_NUMBER;
            String featurePropV = featuretype != null ? featuretype.getString(importProp) : "";
            //根据获取到的特征定义或者特征类型获取特征定义和特征值
            JSONArray features = (JSONArray) JSON.toJSON(featureInfo.get("subentryentity"));
            if (features == null || features.isEmpty()) {
                continue;
            }
            String preFeatureNumberId = "";
            // A sub-entry with no featureid takes the featurenumberid of the row before it, so
            // several value rows can follow one definition. For example, [F1, V1] then [no def,
            // V2] gives the second row F1's id.
            for (int j = 0; j < features.size(); j++) {
                JSONObject feature = (JSONObject) JSON.toJSON(features.get(j));
                if (feature == null) {
                    continue;
                }
                JSONObject featureDef = (JSONObject) JSON.toJSON(feature.get("featureid"));
                if (featureDef != null) {
                    // The import property names which key of the reference object holds the lookup
                    // value, for example "number" or "name"; that value is the key
                    // searchFeatureData used in featureMap.
                    String importprop = StringUtils.isNotEmpty(featureDef.getString("importprop")) ? featureDef.getString("importprop") : KEY_NUMBER;
                    String featureKey = featureDef.getString(importprop);
                    //从缓存中获取特征定义数据
                    Map<String, Object> featureDefMap = ProconfigScheImConst.featureMap.get(featureKey);
                    // If the definition was not found by the query, featurenumberid is left as
                    // imported, and the next definition-less row inherits whatever is there,
                    // possibly null.
                    if (featureDefMap != null) {
                        feature.put("featurenumberid", featureDefMap.get("id"));
                        // 特征值
                        String featureValue = feature.getString("featurevalue");
                        Object featureValueInfo = featureDefMap.get(featureValue);
                        // The instanceof guard keeps the Long stored under "id" from being taken
                        // for a value row when the imported value is literally "id".
                        if (featureValueInfo instanceof DynamicObject) {
                            // Stores the id of the value entry row whose entryvalue matched the
                            // imported value code.
                            feature.put("featurevalueid", ((DynamicObject) featureValueInfo).get("treeentryentity.id"));
                        }
                    }
                } else {
                    feature.put("featurenumberid", preFeatureNumberId);
                }
                preFeatureNumberId = feature.getString("featurenumberid");
            }
        }
    }

    /**
     * @description: 补充配置方式/生成组件明细，并校验物料、BOM展开设置和特征类
     */
    private String patchConfigType(Map<String, Object> sourceData) {
        // The material reference is required; every later check is keyed on it.
        JSONObject materialID = (JSONObject) JSON.toJSON(sourceData.get("masterid"));
        if (materialID == null) {
            return ResManager.loadKDString("物料不能为空，请引入物料。", "ProconfigSchemeImportPlugIn_0", "mmc-pdm-formplugin");
        }
        String matPropKey = StringUtils.isNotEmpty(materialID.getString("importprop")) ? materialID.getString("importprop") : KEY_NUMBER;
        String matKey = materialID.getString(matPropKey);
        // An uncached material leaves configProp empty, so it passes the "3" check and is then
        // handled as a non-"2" material.
        DynamicObject material = ProconfigScheImConst.materialMap.get(matKey);
        String configProp = material == null ? "" : material.getString("configproperties");
        // Per its message, a material whose configproperties is "3" is a feature part and cannot
        // be imported.
        if ("3".equals(configProp)) {
            return String.format(ResManager.loadKDString("物料“%1$s”为特征件，不允许引入。", "ProconfigSchemeImportPlugIn_1", "mmc-pdm-formplugin"), matKey);
        }
        JSONObject bomExpand = (JSONObject) JSON.toJSON(sourceData.get("bomexpandconfig"));
        String headConfigType = sourceData.get("configtype") == null ? "" : sourceData.get("configtype").toString();
        JSONArray featureInfo = (JSONArray) JSON.toJSON(sourceData.get("featureinfo"));
        //BOM 展开配置为空
        if (bomExpand == null) {
            // With no BOM expand setting, configProp "2" is rejected. Other materials go on to the
            // feature checks using the configtype typed in the row and an empty BOM key.
            if (StringUtils.isNotEmpty(configProp) && "2".equals(configProp)) {
                return String.format(ResManager.loadKDString("物料“%1$s”为配置件，BOM展开设置必录，请引入BOM展开设置。", "ProconfigSchemeImportPlugIn_2", "mmc-pdm-formplugin"), matKey);
            }
            return checkFeatureType(configProp, headConfigType, featureInfo, matKey, "");
        }
        //BOM 展开配置不为空
        if (!"2".equals(configProp)) {
            return String.format(ResManager.loadKDString("物料“%1$s”为非配置件，不允许引入BOM展开设置。", "ProconfigSchemeImportPlugIn_3", "mmc-pdm-formplugin"), matKey);
        }
        String propKey = StringUtils.isNotEmpty(bomExpand.getString("importprop")) ? bomExpand.getString("importprop") : KEY_NUMBER;
        String bomExpandKey = bomExpand.getString(propKey);
        DynamicObject bomExpandDO = ProconfigScheImConst.bomExpandMap.get(bomExpandKey);
        String configTypeTrans = bomExpandDO == null ? "" : bomExpandDO.getString("superbomtype.configtype");
        // Maps the super BOM type's configtype to the header code: "A" gives "1" and "B" gives
        // "2". Anything else, including an uncached setting, gives "".
        String configType = "A".equals(configTypeTrans) ? "1" : "B".equals(configTypeTrans) ? "2" : "";
        // A blank header configtype is filled with the derived code.
        if (StringUtils.isBlank(headConfigType)) {
            if ("2".equals(configProp)) {
                sourceData.put("configtype", configType);
            } else {
                sourceData.put("configtype", "");
            }
        } else {
            // A typed configtype must match the derived one. For example, a row with "2" whose
            // super BOM type is "A" (derived "1") is rejected.
            if (!configType.equals(headConfigType)) {
                return String.format(ResManager.loadKDString("物料“%1$s”的配置方式与BOM展开设置的超级BOM类型的配置方式不一致，请修改。", "ProconfigSchemeImportPlugIn_4", "mmc-pdm-formplugin"), matKey);
            }
        }
        // For configtype "1", a missing isdealresult is set to true and an explicit Boolean false
        // is rejected. Values of other types are left as they are.
        Object isdealresult = sourceData.get("isdealresult");
        //如果配置方式是组件选配，生成组件明细必须为是
        if ("1".equals(configType)) {
            if (isdealresult == null) {
                sourceData.put("isdealresult", true);
            } else {
                if (isdealresult instanceof Boolean && !((Boolean) isdealresult)) {
                    return String.format(ResManager.loadKDString("物料“%1$s”的“配置方式”为“组件选配”，“生成组件明细”必须为“是”。", "ProconfigSchemeImportPlugIn_5", "mmc-pdm-formplugin"), matKey);
                }
            }
        }
        // The derived code, not the typed header, drives the feature checks.
        return checkFeatureType(configProp, configType, featureInfo, matKey, bomExpandKey);
    }

    private String checkFeatureType(String configProp, String configType, JSONArray featureInfo, String matInfo, String bomExpandInfo) {
        // Messages from all checks are appended into one string; empty means the row passed.
        StringBuilder msgInfo = new StringBuilder();
        // 为 true 表示特征分录不为空
        boolean featureIsEmpty = featureInfo != null && !featureInfo.isEmpty();
        // For non-"2" materials, feature rows are optional, but any that are present have their
        // class types checked.
        if (!"2".equals(configProp)) {
            if (featureIsEmpty) {//特征分录不为空
                msgInfo.append(checkFeatureTypeConf(configProp, matInfo, featureInfo));
            }
        } else {
            // For "2" materials, code "1" forbids feature rows and code "2" requires them and
            // checks them. Any other code, such as "" from an uncached setting, runs no feature
            // check.
            if ("1".equals(configType)) {
                if (featureIsEmpty) {
                    msgInfo.append(String.format(ResManager.loadKDString("BOM展开设置“%1$s”的超级BOM类型的配置方式为组件选配，不允许引入特征类。", "ProconfigSchemeImportPlugIn_6", "mmc-pdm-formplugin"), bomExpandInfo));
                }
            } else if ("2".equals(configType)) {
                if (!featureIsEmpty) {
                    msgInfo.append(String.format(ResManager.loadKDString("BOM展开设置“%1$s”的超级BOM类型的配置方式为特征选配，必须引入特征类。", "ProconfigSchemeImportPlugIn_7", "mmc-pdm-formplugin"), bomExpandInfo));
                } else {
                    msgInfo.append(checkFeatureTypeConf(configProp, matInfo, featureInfo));
                }
            }
        }
        return msgInfo.toString();
    }

    /**
     * Walks the feature class rows, checking each class's type against the material and each
     * sub-entry's definition and value against what the class and definition hold. Rows whose
     * class is absent or uncached are skipped.
     */
    private String checkFeatureTypeConf(String configProp, String matInfo, JSONArray featureInfo) {
        StringBuilder msgInfo = new StringBuilder();
        for (int i = 0; i < featureInfo.size(); i++) {
            JSONObject featureInfoRow = (JSONObject) JSON.toJSON(featureInfo.get(i));
            if (featureInfoRow == null) {
                continue;
            }
            JSONObject featuretype = (JSONObject) JSON.toJSON(featureInfoRow.get("featuretype"));
            if (featuretype == null) {
                continue;
            }
            String propKey = StringUtils.isNotEmpty(featuretype.getString("importprop")) ? featuretype.getString("importprop") : KEY_NUMBER;
            //特征类型校验
            String featuretypeKey = featuretype.getString(propKey);
            DynamicObject featuretypeDO = ProconfigScheImConst.featureTypeMap.get(featuretypeKey);
            //缓存中找不到特征类型则跳过
            if (featuretypeDO == null) {
                continue;
            }
            String type = featuretypeDO.getString("type");
            // A "2" material needs class type "B" and any other material needs "A". A mismatch
            // adds a message and skips that class's sub-entries.
            if ("2".equals(configProp) && !"B".equals(type)) {
                //物料为配置件，特征类型必须为配置类
                msgInfo.append(String.format(ResManager.loadKDString("物料“%1$s”为配置件，特征类“%2$s”必须为配置类。", "ProconfigSchemeImportPlugIn_8", "mmc-pdm-formplugin"), matInfo, featuretypeKey));
            } else if (!"2".equals(configProp) && !"A".equals(type)) {
                //物料非配置件，特征类型必须为选项类
                msgInfo.append(String.format(ResManager.loadKDString("物料“%1$s”为非配置件，特征类“%2$s”必须为选项类。", "ProconfigSchemeImportPlugIn_9", "mmc-pdm-formplugin"), matInfo, featuretypeKey));
            } else {
                JSONArray features = (JSONArray) JSON.toJSON(featureInfoRow.get("subentryentity"));
                if (features == null) {
                    continue;
                }
                // featureTypeDefs is filled in the same loop that fills featureTypeMap, under the
                // same key. It holds both the number and the name of each definition in the class,
                // so the membership test accepts either import property.
                Set<String> defs = ProconfigScheImConst.featureTypeDefs.get(featuretypeKey);
                // 上一行的特征定义
                String preFeatureDefKey = "";
                for (int j = 0; j < features.size(); j++) {
                    JSONObject feature = (JSONObject) JSON.toJSON(features.get(j));
                    if (feature == null) {
                        continue;
                    }
                    JSONObject featureDef = (JSONObject) JSON.toJSON(feature.get("featureid"));
                    String featureValue = feature.getString("featurevalue");
                    String featureValueName = feature.getString("featurevaluename");
                    //校验特征定义是否在特征类型中
                    if (featureDef != null) {
                        String propFeatureDefKey = StringUtils.isNotEmpty(featureDef.getString("importprop")) ? featureDef.getString("importprop") : KEY_NUMBER;
                        String featureDefKey = featureDef.getString(propFeatureDefKey);
                        if (!defs.contains(featureDefKey)) {
                            //特征类型中不存在该特征定义，返回提示
                            msgInfo.append(String.format(ResManager.loadKDString("特征类“%1$s”中不存在特征定义“%2$s”，请修改。", "ProconfigSchemeImportPlugIn_10", "mmc-pdm-formplugin"), featuretypeKey, featureDefKey));
                        }
                        preFeatureDefKey = featureDefKey;
                    }
                    //特征定义ID
                    String featureDefID = feature.getString("featurenumberid");
                    Set<String> featureVals = ProconfigScheImConst.featureDefVals.get(featureDefID);
                    // A value is only rejected when it is non-empty and the definition has a
                    // non-empty set of known values that lacks it.
                    if (StringUtils.isNotEmpty(featureValue) && featureVals != null && !featureVals.isEmpty() && !featureVals.contains(featureValue)) {
                        //获取不到特征定义值，返回提示
                        msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”中不存在特征值“%2$s”，请修改。", "ProconfigSchemeImportPlugIn_11", "mmc-pdm-formplugin"), preFeatureDefKey, featureValue));
                    }
                    //特征定义类型
                    DynamicObject featureDefInfo = ProconfigScheImConst.featureInfoMap.get(feature.getLong("featurenumberid"));
                    String featureDefType = featureDefInfo == null ? "" : featureDefInfo.getString("featuretype");
                    //特征值名称与特征定义不一致时按特征定义更正
                    if (!"B".equals(featureDefType) && featureVals != null && featureVals.contains(featureValue)) {
                        Map<String, String> featureValueMap = ProconfigScheImConst.featureDefValNames.get(featureDefID);
                        String featureVName = null != featureValueMap ? featureValueMap.getOrDefault(featureValue, "") : "";
                        if (!StringUtils.equals(featureValueName, featureVName)) {
                            feature.put("featurevaluename", featureVName);
                        }
                    }
                }
            }
        }
        return msgInfo.toString();
    }

    //查询数据
    private void searchData(List<Map<String, Object>> datalist) {
        // Builds one key set per entity across all rows so that each entity is queried once for
        // the whole import.
        if (datalist == null) {
            return;
        }
        Set<String> bomExpandSet = new HashSet<>(128);
        Set<String> materialSet = new HashSet<>(128);
        Set<String> featureEntrySet = new HashSet<>(128);
        Set<String> featureTypeSet = new HashSet<>(128);
        // AtomicReference lets the lambda update the field name. Each non-null reference
        // overwrites it, so the last such reference decides the filter field for the whole batch.
        // For example, if one row uses "number" and a later row uses "name", the query filters on
        // "name".
        AtomicReference<String> filterField = new AtomicReference<>(KEY_NUMBER);
        AtomicReference<String> matfilterField = new AtomicReference<>(KEY_NUMBER);
        AtomicReference<String> featureEntryField = new AtomicReference<>(KEY_NUMBER);
        AtomicReference<String> featureTypeField = new AtomicReference<>(KEY_NUMBER);
        // Inside the lambda, return moves on to the next row.
        datalist.stream().forEach(rowData -> {
            JSONObject bomExpand = (JSONObject) JSON.toJSON(rowData.get("bomexpandconfig"));
            recordFilterData(bomExpand, bomExpandSet, filterField);
            JSONObject material = (JSONObject) JSON.toJSON(rowData.get("masterid"));
            recordFilterData(material, materialSet, matfilterField);
            JSONArray featureInfoEntry = (JSONArray) JSON.toJSON(rowData.get("featureinfo"));
            if (featureInfoEntry == null || featureInfoEntry.isEmpty()) {
                return;
            }
            for (int i = 0; i < featureInfoEntry.size(); i++) {
                JSONObject featureInfo = (JSONObject) JSON.toJSON(featureInfoEntry.get(i));
                if (featureInfo == null) {
                    continue;
                }
                JSONObject featureType = (JSONObject) JSON.toJSON(featureInfo.get("featuretype"));
                recordFilterData(featureType, featureTypeSet, featureTypeField);
                JSONArray features = (JSONArray) JSON.toJSON(featureInfo.get("subentryentity"));
                if (features == null || features.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < features.size(); j++) {
                    JSONObject feature = (JSONObject) JSON.toJSON(features.get(j));
                    if (feature == null) {
                        continue;
                    }
                    JSONObject featureDef = (JSONObject) JSON.toJSON(feature.get("featureid"));
                    recordFilterData(featureDef, featureEntrySet, featureEntryField);
                }
            }
        });
        // All four queries finish before any beforeImportData call. The feature-type query also
        // fills the class-to-definition sets used in checkFeatureTypeConf.
        searchDataAndRecord("bomexpandconfig", filterField.get(), getBOMExpandField(), bomExpandSet);
        searchDataAndRecord("masterid", matfilterField.get(), getMaterialField(), materialSet);
        searchDataAndRecord("featuretype", featureTypeField.get(), getFeatureTypeField(), featureTypeSet);
        searchFeatureData(featureEntryField.get(), getFeatureField(), featureEntrySet);
    }

    private void searchFeatureData(String filterField, String queryField, Set<String> dataSet) {
        // An empty key set skips the query and leaves the caches unchanged.
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }
        String filterFieldKey = filterField;
        QFilter qFilter;
        // An empty filter field falls back to "number", and the key is then read back from that
        // column.
        if (StringUtils.isNotEmpty(filterField)) {
            qFilter = new QFilter(filterField, "in", dataSet);
        } else {
            qFilter = new QFilter(KEY_NUMBER, "in", dataSet);
            filterFieldKey = KEY_NUMBER;
        }
        // Each returned row carries one value entry of a definition, so several rows can share a
        // definition key and are merged below.
        DynamicObjectCollection features = QueryServiceHelper.query(PDM_FEATURE_DEF, queryField, new QFilter[]{qFilter});
        for (int i = 0; i < features.size(); i++) {
            DynamicObject feature = (DynamicObject) features.get(i);
            String featureDefKey = feature.getString(filterFieldKey);
            String featureValue = feature.getString("treeentryentity.entryvalue");
            String featureValueName = feature.getString("treeentryentity.entryvaluename");
            // The caches are shared maps on ProconfigScheImConst, so each update locks its map
            // while it merges into the existing entry.
            synchronized (ProconfigScheImConst.featureMap) {
                // The definition entry collects every value code against its row and keeps the
                // definition id under "id".
                Map<String, Object> featureDefMap = ProconfigScheImConst.featureMap.getOrDefault(featureDefKey, new HashMap<>(4));
                featureDefMap.put(featureValue, feature);
                featureDefMap.put("id", feature.getLong("id"));
                ProconfigScheImConst.featureMap.put(featureDefKey, featureDefMap);
                ProconfigScheImConst.featureInfoMap.put(feature.getLong("id"), feature);
            }
            synchronized (ProconfigScheImConst.featureDefVals) {
                // featureDefVals is keyed by the id as text. An entry is created even when the
                // value is empty, so a definition with no values gets an empty set, and an empty
                // set disables the value check.
                Set<String> featureVals = ProconfigScheImConst.featureDefVals.getOrDefault(feature.getLong("id") + "", new HashSet<>(4));
                if (StringUtils.isNotEmpty(featureValue)) {
                    featureVals.add(featureValue);
                }
                ProconfigScheImConst.featureDefVals.put(feature.getLong("id") + "", featureVals);
            }
            synchronized (ProconfigScheImConst.featureDefValNames) {
                // Records each value code's name under the same text id, for the name correction
                // in checkFeatureTypeConf.
                Map<String, String> featureVals = ProconfigScheImConst.featureDefValNames.getOrDefault(feature.getLong("id") + "", new HashMap<>(2));
                if (StringUtils.isNotEmpty(featureValue)) {
                    featureVals.put(featureValue, featureValueName);
                }
                ProconfigScheImConst.featureDefValNames.put(feature.getLong("id") + "", featureVals);
            }
        }
    }

    //记录导入数据
    private void recordFilterData(JSONObject josnData, Set<String> dataSet, AtomicReference<String> dataField) {
        // A null reference adds nothing and leaves the field name unchanged.
        if (josnData == null) {
            return;
        }
        String importProp = josnData.getString("importprop");
        // The importprop value is both the name of the key to read and the field name used later
        // in the query filter.
        if (StringUtils.isNotEmpty(importProp)) {
            String dataProp = josnData.getString(importProp);
            dataSet.add(dataProp);
            dataField.set(importProp);
        } else {
            String dataProp = josnData.getString(KEY_NUMBER);
            dataSet.add(dataProp);
            dataField.set(KEY_NUMBER);
        }
    }


    /**
     * searchField picks the entity and the cache: "masterid" picks material, "featuretype" picks
     * feature type, and anything else picks BOM expand setting.
     */
    private void searchDataAndRecord(String searchField, String filterField, String queryField, Set<String> dataSet) {
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }
        String filterFieldKey = filterField;
        QFilter qFilter;
        if (StringUtils.isNotEmpty(filterField)) {
            qFilter = new QFilter(filterField, "in", dataSet);
        } else {
            qFilter = new QFilter(KEY_NUMBER, "in", dataSet);
            filterFieldKey = KEY_NUMBER;
        }
        String QUERY_BILL = MPDM_BOMEXPANDCONFIG;
        Map cacheMap = ProconfigScheImConst.bomExpandMap;
        if ("masterid".equals(searchField)) {
            QUERY_BILL = BD_MATERIAL;
            cacheMap = ProconfigScheImConst.materialMap;
        } else if ("featuretype".equals(searchField)) {
            QUERY_BILL = MPDM_FEATURE_TYPE;
            cacheMap = ProconfigScheImConst.featureTypeMap;
        }
        // The filter keys come from the import data, and the result columns come from the matching
        // field-list method.
        DynamicObjectCollection bomExpands = QueryServiceHelper.query(QUERY_BILL, queryField, new QFilter[]{qFilter});
        for (int i = 0; i < bomExpands.size(); i++) {
            DynamicObject bomExpand = (DynamicObject) bomExpands.get(i);
            // The cache key is the value of the filter column, which is the same value the patch
            // methods read from the import data.
            String bomExpandKey = bomExpand.getString(filterFieldKey);
            // A later row with the same key replaces the earlier one. For feature types, whose
            // rows repeat per entry, this keeps the last entry row.
            synchronized (cacheMap) {
                cacheMap.put(bomExpandKey, bomExpand);
            }
            // 若为特征类型，记录特征类型对应的所有特征定义
            if ("featuretype".equals(searchField)) {
                synchronized (ProconfigScheImConst.featureTypeDefs) {
                    Set<String> featureDefSet = ProconfigScheImConst.featureTypeDefs.getOrDefault(bomExpandKey, new HashSet<>());
                    featureDefSet.add(bomExpand.getString("entryentity.featurenum.number"));
                    featureDefSet.add(bomExpand.getString("entryentity.featurenum.name"));
                    ProconfigScheImConst.featureTypeDefs.put(bomExpandKey, featureDefSet);
                }
                synchronized (ProconfigScheImConst.featureTypeDefMap) {
                    List<Map<String, String>> defInfos = ProconfigScheImConst.featureTypeDefMap.getOrDefault(bomExpandKey, new ArrayList<>(2));
                    Map<String, String> defInfoMap = new HashMap<>(2);
                    defInfoMap.put(KEY_NUMBER, bomExpand.getString("entryentity.featurenum.number"));
                    defInfoMap.put(KEY_NAME, bomExpand.getString("entryentity.featurenum.name"));
                    defInfos.add(defInfoMap);
                    ProconfigScheImConst.featureTypeDefMap.put(bomExpandKey, defInfos);
                }
            }
        }
    }


    /**
     * @description: 查询字段
     */
    public String getBOMExpandField() {
        // Column list for the BOM expand query. superbomtype.configtype feeds the configtype
        // mapping in patchConfigType, and number stays in the list so the default filter column
        // can be read back as the key.
        StringBuilder bomExpandField = new StringBuilder();
        bomExpandField.append("id,");
        bomExpandField.append("number,");
        bomExpandField.append("name,");
        bomExpandField.append("superbomtype.configtype");
        return bomExpandField.toString();
    }

    public String getFeatureTypeField() {
        // Column list for the feature type query. type drives the class-type check, and the
        // entryentity.featurenum columns feed featureTypeDefs.
        StringBuilder bomExpandField = new StringBuilder();
        bomExpandField.append("id,");
        bomExpandField.append("number,");
        bomExpandField.append("name,");
        bomExpandField.append("type,");
        bomExpandField.append("entryentity.id,");
        bomExpandField.append("entryentity.featurenum.number,");
        bomExpandField.append("entryentity.featurenum.name");
        return bomExpandField.toString();
    }

    /**
     * @description: 查询字段
     */
    private String getMaterialField() {
        // Column list for the material query. configproperties is the value patchConfigType tests
        // for "2" and "3".
        StringBuilder materialField = new StringBuilder();
        materialField.append("id,");
        materialField.append("number,");
        materialField.append("name,");
        materialField.append("configproperties");
        return materialField.toString();
    }

    /**
     * @description: 查询字段
     */
    private String getFeatureField() {
        // Column list for the feature definition query. featuretype feeds the name-correction
        // test, and the treeentryentity columns supply the value ids, codes and names cached in
        // searchFeatureData.
        StringBuilder featureField = new StringBuilder();
        featureField.append("id,");
        featureField.append("number,");
        featureField.append("name,");
        featureField.append("featuretype,");
        featureField.append("treeentryentity.id,");
        featureField.append("treeentryentity.featurevalueid,");
        featureField.append("treeentryentity.entryvalue,");
        featureField.append("treeentryentity.entryvaluename");
        return featureField.toString();
    }
}
