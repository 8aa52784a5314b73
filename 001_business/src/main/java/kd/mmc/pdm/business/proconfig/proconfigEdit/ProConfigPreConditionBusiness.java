/*
 * Collects the selected characteristic values of an entry collection, keyed by characteristic
 * number, and evaluates a configuration rule's formula against that map through
 * PDMFormulaRunBusiness. The map built by getSelectFeatureAndVal has the shape that
 * isMeetPreCondition passes to the formula runner.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

/**
 * 选配前置条件：汇总特征分录已选的特征值（按特征编码），并判断特征值上的配置规则公式是否成立。
 */
public class ProConfigPreConditionBusiness {

    /** 特征编码 -> 已选特征值；只带featurenumberid的多值行按该id取特征编码。 */
    public Map<String, List<Object>> getSelectFeatureAndVal(DynamicObjectCollection entryCol) {
        Map<String, List<Object>> featureValMap = new HashMap<>(8);
        if (entryCol == null) {
            return featureValMap;
        }
        // The first pass maps characteristic id to number from rows that carry featureid. Later
        // rows that only carry featurenumberid can then be resolved without loading anything.
        Map<String, String> numbers = new HashMap<>(8);
        for (DynamicObject row : entryCol) {
            DynamicObject feature = row.getDynamicObject("featureid");
            if (feature != null) {
                numbers.put(feature.getString("id"), feature.getString("number"));
            }
        }
        for (DynamicObject row : entryCol) {
            String value = row.getString("featurevalue");
            String featureId = row.getString("featurenumberid");
            // A row needs both a value and a characteristic id; blank either way, it is ignored.
            if (value == null || value.isEmpty() || featureId == null || featureId.isEmpty()) {
                continue;
            }
            String number = numbers.get(featureId);
            // An id missing from the first pass is loaded from cache only if it is all digits. A
            // number that is found is remembered in numbers for later rows with the same id.
            if (number == null && featureId.matches("\\d+")) {
                DynamicObject feature = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(featureId),
                        "pdm_featuredefinition");
                number = feature == null ? null : feature.getString("number");
                numbers.put(featureId, number);
            }
            if (number != null) {
                // Values accumulate per number in row order, and duplicate values are kept.
                featureValMap.computeIfAbsent(number, k -> new ArrayList<>(2)).add(value);
            }
        }
        return featureValMap;
    }

    /** 没有规则或规则公式成立时为true；公式无法运算时不拦截。 */
    public boolean isMeetPreCondition(Map<String, List<Object>> featureValMap, DynamicObject configRule) {
        String formula = configRule == null ? null : configRule.getString("formula");
        if (formula == null || formula.trim().isEmpty()) {
            return true;
        }
        // Type "1" selects condition formulas. runFormula returns null when the formula cannot be
        // parsed, and null is not Boolean.FALSE, so the condition then counts as met.
        Object ret = PDMFormulaRunBusiness.getInstance().runFormula("1", Collections.singleton(formula), featureValMap);
        return !Boolean.FALSE.equals(ret);
    }
}
