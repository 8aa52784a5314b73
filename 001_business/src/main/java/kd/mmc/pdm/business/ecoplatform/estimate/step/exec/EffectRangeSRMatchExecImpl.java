/*
 * Matches supply to requirements per material|org key and saves the outcome as estimate results.
 * For each key both cached arrays are sorted by date, nulls last, and supplies are consumed in
 * that order. Each requirement becomes one pdm_ecoestimate_result whose header takes the
 * requirement's bill, quantity and date, and whose detail rows record the quantities taken from
 * each supply bill. All results are saved in one call at the end.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围：供需匹配。每个供需匹配号下，需求与供应都按日期排序，供应数量依次分配给需求；
 * 每条需求生成一张评估结果（pdm_ecoestimate_result），分配到的供应作为其明细分录。
 */
public class EffectRangeSRMatchExecImpl {

    public static EffectRangeSRMatchExecImpl getInstance() {
        return new EffectRangeSRMatchExecImpl();
    }

    /**
     * @return dataAmount：处理的需求条数；resultListSize：生成的供需匹配明细条数。分布式任务（isBatch）同时累加到缓存。
     */
    public Map<String, Object> exec(ExecutionEnv env, DynamicObject planProgram, Object runLog,
        Map<String, Object> envCacheMap, Set<String> subKeySet, boolean isBatch) {
        Long logId = EcoEstimateBaseStep.toLogId(env == null ? runLog : env.getRunLog());
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log");
        // Plan program id from the argument, or from the run log when none is passed.
        Object planId = planProgram == null ? log.get("plangram") : planProgram.getPkValue();
        // Null dates sort after all dated entries, so undated requirements are served last within
        // a key.
        Comparator<Object> byDate = Comparator.comparing(o -> ((JSONObject) o).getDate("date"),
            Comparator.nullsLast(Comparator.<Date>naturalOrder()));
        List<DynamicObject> results = new ArrayList<>(16);
        int dataAmount = 0;
        int resultListSize = 0;
        for (String key : subKeySet) {
            String reqs = (String) EcoEstimateBaseStep.getCache().get(EcoEstimateBaseStep.getRequireCacheString(logId, key));
            String sups = (String) EcoEstimateBaseStep.getCache().get(EcoEstimateBaseStep.getSupplyCacheString(logId, key));
            // A key missing from either cache gives an empty array: no requirements means no
            // results, no supplies means results without detail rows.
            JSONArray requires = reqs == null ? new JSONArray() : JSON.parseArray(reqs);
            JSONArray supplies = sups == null ? new JSONArray() : JSON.parseArray(sups);
            requires.sort(byDate);
            supplies.sort(byDate);
            // Supply position and remaining quantity restart for each key, so supply never crosses
            // keys.
            int supIdx = 0;
            BigDecimal supLeft = supplies.isEmpty() ? BigDecimal.ZERO : supplies.getJSONObject(0).getBigDecimal("qty");
            for (int i = 0; i < requires.size(); i++) {
                JSONObject req = requires.getJSONObject(i);
                dataAmount++;
                DynamicObject result = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimate_result");
                // Result number is the run log number, and both log references point to the same
                // log.
                result.set("billno", log.getString("number"));
                result.set("planprogram", planId);
                result.set("caculatelog", logId);
                result.set("ecocallog", logId);
                result.set("getdatatype", req.getString("getdatatype"));
                result.set("supandreqkey", key);
                result.set("ecobomentryid", req.getLong("ecobomentryid"));
                result.set("material", req.get("material"));
                result.set("supplyorg", req.get("org"));
                result.set("supplyqty", req.getBigDecimal("qty"));
                result.set("supplydate", req.getDate("date"));
                result.set("supplybillno", req.getString("billno"));
                result.set("supplybillid", req.getLong("billid"));
                result.set("supplybilltype", req.get("billtype"));
                result.set("entrymode", req.getString("entrymode"));
                result.set("ecotype", req.get("ecotype"));
                result.set("baseunit", req.get("baseunit"));
                result.set("materialattr", req.getString("materialattr"));
                DynamicObjectCollection rows = result.getDynamicObjectCollection("entryentity");
                // A null requirement quantity counts as zero, so that result gets no rows.
                BigDecimal need = req.getBigDecimal("qty") == null ? BigDecimal.ZERO : req.getBigDecimal("qty");
                // Worked example: supplies 5 then 3, requirements 4 then 6. The first takes 4 (1
                // left); the second takes 1, moves on, takes 3 and stays 2 short when supplies run
                // out, giving three rows.
                while (need.signum() > 0 && supIdx < supplies.size()) {
                    JSONObject sup = supplies.getJSONObject(supIdx);
                    // A null supply quantity is treated as zero, so no row is written and that
                    // supply is passed over below.
                    BigDecimal qty = need.min(supLeft == null ? BigDecimal.ZERO : supLeft);
                    if (qty.signum() > 0) {
                        DynamicObject row = rows.addNew();
                        row.set("sortseq", rows.size());
                        row.set("requirebillno", sup.getString("billno"));
                        row.set("requirebillid", sup.get("billid"));
                        row.set("requirematerial", sup.get("material"));
                        row.set("requireqty", qty);
                        row.set("requiredate", sup.getDate("date"));
                        row.set("requirebilltype", sup.get("billtype"));
                        row.set("requirebillstatus", sup.getString("billstatus"));
                        need = need.subtract(qty);
                        supLeft = supLeft.subtract(qty);
                        resultListSize++;
                    }
                    // Advances only when the current supply is used up, so its remainder carries
                    // into the next requirement.
                    if (supLeft == null || supLeft.signum() <= 0) {
                        supIdx++;
                        supLeft = supIdx < supplies.size() ? supplies.getJSONObject(supIdx).getBigDecimal("qty") : null;
                    }
                }
                results.add(result);
            }
        }
        // Saving is skipped when no requirement was found.
        if (!results.isEmpty()) {
            SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        }
        if (isBatch) {
            // Added under the srdataamount and srresultsize keys that getSRResultCacheString01 and
            // 02 read.
            EcoEstimateBaseStep.addIntegerCacheValue(EcoEstimateBaseStep.getCacheString(logId, EcoEstimateBaseStep.SR_DATA_AMOUNT), dataAmount);
            EcoEstimateBaseStep.addIntegerCacheValue(EcoEstimateBaseStep.getCacheString(logId, EcoEstimateBaseStep.SR_RESULT_SIZE), resultListSize);
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataAmount", dataAmount);
        map.put("resultListSize", resultListSize);
        return map;
    }
}
