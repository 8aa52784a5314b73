/*
 * Supplies unit-conversion data for BOM expansion: convert turns a rule row into a
 * numerator/denominator ratio, and two lookups load rule rows into maps keyed by id pairs. Rows
 * from getAllCommonConvertRule (bd_measureunitconv, keyed source-target unit) and from
 * getMultiTypeUnit (bd_multimeasureunit, keyed material-unit) both carry numerator and
 * denominator, so either kind can be passed to convert.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用于处理BOM展开数据的单位换算，
 * 提供单位换算规则和多计量单位的查询
 */
public class BomUnitConvertBusiness {

    /**
     * 根据单位换算对象计算换算率，注意，
     * unitObj对象一定要用单位换算的公式
     *
     * @param unitObj    单位换算对象DynamicObject
     * @param covertData 单位换算对象为空时返回的数据
     * @return 返回numerator/denominator的换算率，unitObj为空时返回covertData
     */
    public BigDecimal convert(DynamicObject unitObj, BigDecimal covertData) {
        BigDecimal retData = covertData;
        if (unitObj == null) {
            return covertData;
        }
        BigDecimal denominator = unitObj.getBigDecimal("denominator");
        BigDecimal numerator = unitObj.getBigDecimal("numerator");
        // Scale 10 with rounding mode 4, which is BigDecimal half-up: numerator 1 and denominator
        // 3 give 0.3333333333, and 2 over 3 gives 0.6666666667. A zero denominator makes divide
        // throw ArithmeticException.
        retData = numerator.divide(denominator, 10, 4);
        return retData;
    }

    /**
     * 获取数据库中所有的常规单位换算规则
     *
     * @return 单位换算规则的Map，key为srcmuid-desmuid
     */
    public Map<String, DynamicObject> getAllCommonConvertRule() {
        Map<String, DynamicObject> retMap = new HashMap<>(128);
        // Excluding zero denominators means every rule returned here can be divided in convert.
        QFilter filter = new QFilter("denominator", "!=", BigDecimal.ZERO);
        String fields = "srcmuid,denominator,desmuid,numerator";
        DynamicObjectCollection objCol = QueryServiceHelper.query("bd_measureunitconv", fields, new QFilter[]{filter});
        for (int i = 0; i < objCol.size(); i++) {
            DynamicObject obj = (DynamicObject) objCol.get(i);
            long srcmuid = obj.getLong("srcmuid");
            long desmuid = obj.getLong("desmuid");
            // The key joins source and target unit ids with '-', e.g. 10 and 20 give "10-20";
            // direction matters, and a later row with the same pair replaces an earlier one.
            String dataKey = srcmuid + "-" + desmuid;
            retMap.put(dataKey, obj);
        }
        return retMap;
    }

    /**
     * 用于获取多计量单位
     * @param unitSet 需要查询单位的ID集合
     * @return 返回多计量单位集合，key为materialid-measureunitid
     */
    public Map<String, DynamicObject> getMultiTypeUnit(Set<Long> unitSet) {
        if (unitSet == null || unitSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, DynamicObject> retMap = new HashMap<>(unitSet.size());
        String fields = "materialid,measureunitid,denominator,numerator";
        QFilter filter1 = new QFilter("measureunitid", "in", unitSet);
        // 1是固定值
        QFilter filter2 = new QFilter("converttype", "in", "1");
        DynamicObjectCollection col = QueryServiceHelper.query("bd_multimeasureunit", fields,
                new QFilter[]{filter1, filter2});
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            long matId = obj.getLong("materialid");
            long unitId = obj.getLong("measureunitid");
            // Keyed by material then unit, e.g. material 5 and unit 20 give "5-20"; for each pair
            // only the last row read survives.
            String dataKey = matId + "-" + unitId;
            retMap.put(dataKey, obj);
        }
        return retMap;
    }
}
