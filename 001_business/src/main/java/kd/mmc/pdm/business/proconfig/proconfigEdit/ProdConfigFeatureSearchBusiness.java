/*
 * Looks up configuration data for characteristics: rule formulas per characteristic definition,
 * rule objects by id, and the characteristics carried along by a selected value.
 * getRelationFeature queries rules by precondition value in the database, confirms the
 * characteristic number in memory, and turns each constraint row of a confirmed rule into a JSON
 * row shaped like a characteristic entry row.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选配特征查询：特征定义上配置规则（configentity.featurerule）的公式，以及特征关联：
 * 前置条件分录（preentryentity）为“特征=值”的规则，其约束分录（constrainentryentity）的特征和值随之带出。
 */
public class ProdConfigFeatureSearchBusiness {

    /** 特征ID -> 其配置规则公式；没有公式的特征不返回。 */
    public Map<Long, Set<String>> getFeatureFormula(Set<Long> featureIdSet) {
        Map<Long, Set<String>> featureFormulaMap = new HashMap<>(8);
        Map<Object, DynamicObject> features = BusinessDataServiceHelper.loadFromCache(featureIdSet.toArray(),
                "pdm_featuredefinition");
        for (DynamicObject feature : features.values()) {
            // Blank formulas are ignored, and the set drops repeats, so two config rows with the
            // same formula contribute it once.
            Set<String> formulaSet = new HashSet<>(4);
            for (DynamicObject row : feature.getDynamicObjectCollection("configentity")) {
                DynamicObject rule = row.getDynamicObject("featurerule");
                String formula = rule == null ? null : rule.getString("formula");
                if (formula != null && !formula.trim().isEmpty()) {
                    formulaSet.add(formula);
                }
            }
            if (!formulaSet.isEmpty()) {
                featureFormulaMap.put(feature.getLong("id"), formulaSet);
            }
        }
        return featureFormulaMap;
    }

    public Map<Object, DynamicObject> getProConfigRule(Set<Long> ruleIdSet) {
        return BusinessDataServiceHelper.loadFromCache(ruleIdSet.toArray(), "pdm_chararule");
    }

    /** 参数 {featureNum, featureVal}；返回带出的特征行 {featureid, featurenumberid, featurevalue, featurevaluename, featurevalueid}。 */
    public JSONArray getRelationFeature(String paramJson) {
        JSONObject param = JSONObject.parseObject(paramJson);
        String featureNum = param.getString("featureNum");
        String featureVal = param.getString("featureVal");
        JSONArray retArray = new JSONArray();
        // The database filter narrows only by precondition value. The characteristic-number check
        // below is still needed, because a rule can hold the same value under a different
        // characteristic.
        DynamicObject[] rules = BusinessDataServiceHelper.load("pdm_chararule",
                "id,preentryentity.prefeatureid,preentryentity.prevalue,constrainentryentity.confeatureid,constrainentryentity.convalue",
                new QFilter[] {new QFilter("preentryentity.prevalue", "=", featureVal)});
        for (DynamicObject rule : rules) {
            // One matching precondition row is enough. The rule's other precondition rows are not
            // checked, so a rule with several preconditions is applied when any single one of them
            // matches.
            boolean match = rule.getDynamicObjectCollection("preentryentity").stream().anyMatch(row ->
                    row.getDynamicObject("prefeatureid") != null && featureVal != null
                    && featureNum != null && featureNum.equals(row.getDynamicObject("prefeatureid").getString("number"))
                    && featureVal.equals(row.getString("prevalue")));
            if (!match) {
                continue;
            }
            // Every constraint row of a matched rule becomes one output row; a rule without
            // constraint rows adds nothing.
            for (DynamicObject row : rule.getDynamicObjectCollection("constrainentryentity")) {
                DynamicObject feature = row.getDynamicObject("confeatureid");
                if (feature == null) {
                    continue;
                }
                String value = row.getString("convalue");
                JSONObject obj = new JSONObject();
                // The id is stored as a long in featureid and as a string in featurenumberid,
                // which is the string form that ProConfigPreConditionBusiness reads from
                // featurenumberid.
                obj.put("featureid", feature.getLong("id"));
                obj.put("featurenumberid", feature.getString("id"));
                obj.put("featurevalue", value);
                // The display name defaults to the raw value. If no entry in the value tree
                // matches, featurevalueid stays absent from the row.
                obj.put("featurevaluename", value);
                // Searches the characteristic's value tree for the constrained value. If several
                // entries share the value, the last one overwrites the name and id.
                for (DynamicObject valueRow : feature.getDynamicObjectCollection("treeentryentity")) {
                    if (value != null && value.equals(valueRow.getString("entryvalue"))) {
                        obj.put("featurevaluename", valueRow.getString("entryvaluename"));
                        obj.put("featurevalueid", valueRow.getString("id"));
                    }
                }
                retArray.add(obj);
            }
        }
        return retArray;
    }
}
