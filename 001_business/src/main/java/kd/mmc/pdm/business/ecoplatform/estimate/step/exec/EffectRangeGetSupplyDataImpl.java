/*
 * Collects supply for one batch of materials: for each data source configuration in modelIds it
 * reads the configured source form, loads that form's bills for the batch materials, keeps those
 * whose material|org key has requirements, and writes one JSON array per key to the run cache. The
 * bill count is returned and, in batch mode, added to the shared supply counter.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围：按物料取供应数据。评估方案启用的供应数据源（mrp_resource_dataconfig）的源单里，
 * 物料在本批物料中的单据，按供需匹配号归集，只保留有需求的匹配号，写入运算缓存。
 */
public class EffectRangeGetSupplyDataImpl {

    public static EffectRangeGetSupplyDataImpl getInstance() {
        return new EffectRangeGetSupplyDataImpl();
    }

    /**
     * @param env 运算环境，分布式任务里为空，此时用 runLog
     * @param runLog 运算日志（对象或id）
     * @param envCacheMap 运算参数（分布式任务传入）
     * @param isBatch 是否分布式任务：是则把供应条数累加到缓存
     * @return 供应条数
     */
    public int exec(ExecutionEnv env, DynamicObject planProgram, Object runLog, Map<String, Object> envCacheMap,
        Set<String> supAndReqKeySet, Set<Long> materialIdSet, List<Long> modelIds, boolean isBatch) {
        // With no environment, as in a distributed task, the log id comes from runLog.
        Long logId = EcoEstimateBaseStep.toLogId(env == null ? runLog : env.getRunLog());
        Map<String, JSONArray> supplyMap = new HashMap<>(16);
        int amount = 0;
        for (DynamicObject ds : QueryServiceHelper.query("mrp_resource_dataconfig", "id,billfieldtransfer.srcbill srcbill",
            new QFilter[] {new QFilter("id", "in", modelIds)})) {
            String srcBill = ds.getString("srcbill");
            // the source bill's type (bos_billtype, whose billformid is the source form), as the result rows refer to it
            DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[] {new QFilter("billformid.number", "=", srcBill)});
            // The source form must expose id, billno, billstatus, material, org, qty and date,
            // since these fields are selected by name.
            for (DynamicObject bill : QueryServiceHelper.query(srcBill, "id,billno,billstatus,material,org,qty,date",
                new QFilter[] {new QFilter("material", "in", materialIdSet)})) {
                // Same material|org form as the requirement keys, so a bill in another org or for
                // a material without requirements is skipped.
                String key = EcoEstimateBaseStep.getSupAndReqKey(bill.get("material"), bill.get("org"));
                if (!supAndReqKeySet.contains(key)) {
                    continue;
                }
                JSONObject supply = new JSONObject();
                supply.put("billid", bill.get("id"));
                supply.put("billno", bill.getString("billno"));
                supply.put("billtype", billType == null ? null : billType.get("id"));
                supply.put("billstatus", bill.getString("billstatus"));
                supply.put("material", bill.get("material"));
                supply.put("qty", bill.getBigDecimal("qty"));
                supply.put("date", bill.getDate("date"));
                // Bills from several data sources with the same key end up in one array.
                supplyMap.computeIfAbsent(key, k -> new JSONArray()).add(supply);
                amount++;
            }
        }
        for (Map.Entry<String, JSONArray> e : supplyMap.entrySet()) {
            // Each key's array replaces whatever the cache held under that key.
            EcoEstimateBaseStep.getCache().put(EcoEstimateBaseStep.getSupplyCacheString(logId, e.getKey()),
                e.getValue().toJSONString());
        }
        if (isBatch) {
            // This key equals getRequireDataAmountCacheString in the base step; the locked add
            // lets parallel tasks accumulate into it.
            EcoEstimateBaseStep.addIntegerCacheValue(EcoEstimateBaseStep.getCacheString(logId, EcoEstimateBaseStep.SUPPLY_AMOUNT), amount);
        }
        return amount;
    }
}
