package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围/评估：取需求数据。变更分录（影响范围运算由页面缓存传入；评估运算取未评估完成的分录）所影响的在制订单组件行即需求，
 * 按供需匹配号（物料+组织）写入运算缓存，供取供应数据与供需匹配两个步骤使用。
 */
public class EcoEffectRangeGetRequireData extends EcoEstimateBaseStep {

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        super.doWork(env, stepIdx);
        Long logId = getLogId(env);
        Object cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-ecoestimate")
            .get(EstimateUtils.genRedisEcoBomEntryIdKey(logId));
        Set<Long> entryIds = PlatformUtils.ParseStringToLongSet(cached instanceof byte[]
            ? new String((byte[]) cached, StandardCharsets.UTF_8) : (String) cached);
        if (cached == null) {
            for (DynamicObject row : QueryServiceHelper.query("pdm_ecobom_entryf7", "entryid",
                new QFilter[] {new QFilter("estimatestatus", "!=", "C")})) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        Map<String, Set<Long>> all = business.getEffectAllData(entryIds, false, true);
        List<Map<String, Object>> rows = business.genDiffStockData(all.get("childBomIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoBomEntryIdSet"), null);
        Object org = getRunLog().getDynamicObject("createorg").getPkValue();
        Map<String, JSONArray> reqMap = new HashMap<>(16);
        Map<Object, Object> billTypes = new HashMap<>(4);
        Set<Long> materials = new HashSet<>(16);
        for (Map<String, Object> row : rows) {
            String key = getSupAndReqKey(row.get("material"), org);
            JSONObject req = new JSONObject();
            req.put("ecobomentryid", row.get("ecobomentryid"));
            req.put("supandreqkey", key);
            req.put("material", row.get("material"));
            req.put("org", org);
            req.put("qty", "C".equals(row.get("changetype")) ? row.get("newqty") : row.get("oldqty"));
            req.put("date", row.get("acttime"));
            req.put("billno", row.get("stockno"));
            req.put("billid", row.get("stockid"));
            // the component list's bill type (bos_billtype of form pom_mftstock or om_mftstock), which the result opens
            req.put("billtype", billTypes.computeIfAbsent(row.get("ordertype"), t -> {
                DynamicObject bt = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[] {
                    new QFilter("billformid.number", "=", "P".equals(t) ? "pom_mftstock" : "om_mftstock")});
                return bt == null ? 0L : bt.get("id");
            }));
            // the diff's change type (A change, B delete, C add) back to the ECO entry's mode (A add, B before, C after)
            req.put("entrymode", "A".equals(row.get("changetype")) ? "C" : "C".equals(row.get("changetype")) ? "A" : row.get("changetype"));
            req.put("getdatatype", "A");
            reqMap.computeIfAbsent(key, k -> new JSONArray()).add(req);
            materials.add(PlatformUtils.getLongValue(row, "material"));
        }
        reqMap.forEach((k, v) -> getCache().put(getRequireCacheString(logId, k), v.toJSONString()));
        getCache().put(getMaterialIdCacheString(), materials.toString());
        getCache().put(getReqSupCacheString(), reqMap.keySet().toString());
        updateLogCount(stepIdx, rows.size());
        return String.format(ResManager.loadKDString("需求“%1$s”条，物料数“%2$s”条。", "EcoEffectRangeGetRequireData_0",
            "mmc-pdm-business"), rows.size(), materials.size());
    }
}
