/*
 * Collects the requirement side of an engineering-change impact run and caches it for the later
 * supply and matching steps. doWork takes the change entries from the page cache, or from the run
 * range when none were cached. It then builds one JSON requirement per affected order line from
 * three sources: component diffs against manufacturing orders, by-product entries against every
 * open order of their product, and routing diffs against process plans. cacheRequires adds org,
 * base unit and material attribute, groups the requirements by material|org match key, and writes
 * each group plus the material and key lists to the shared cache.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围/评估：取需求数据。变更分录所影响的在制订单即需求：组件变更（A）为组件清单的组件行，副产品变更（C）为产品的组件清单，
 * 工艺路线变更（B，父项查询）为产品的工序计划。影响范围运算的分录由页面缓存传入；评估运算取运行范围内未评估完成的分录。
 * 按供需匹配号（物料+组织）写入运算缓存，供取供应数据与供需匹配两个步骤使用。
 */
public class EcoEffectRangeGetRequireData extends EcoEstimateBaseStep {

    /**
     * Memo of form number to bos_billtype id, filled by newRequire so each form is looked up at
     * most once per step instance; a form with no bill type maps to 0L.
     */
    private final Map<String, Object> billTypes = new HashMap<>(4);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Stores env in the base class; getRunLog, called later in cacheRequires, reads it from
        // there.
        super.doWork(env, stepIdx);
        Long logId = getLogId(env);
        String entrys = getRedisValue(EstimateUtils.genRedisEcoBomEntryIdKey(logId));
        Set<Long> entryIds = PlatformUtils.ParseStringToLongSet(entrys);
        Set<Long> copEntryIds = PlatformUtils.ParseStringToLongSet(getRedisValue(EstimateUtils.genRedisEcoBomCopEntryIdKey(logId)));
        Set<Long> routeEntryIds = new HashSet<>(16);
        // A null entry list means the range page wrote nothing, so this is an estimate run:
        // entries of all three kinds come from the run range instead, leaving out those already
        // estimated.
        if (entrys == null) {
            String execType = getRedisValue(EstimateUtils.genRedisExecTypeKey(logId));
            String range = getRedisValue(EstimateUtils.genRedisExecRangeKey(logId));
            entryIds = getRangeEntryIds("pdm_ecobom_entryf7", "ecobomid", execType, range);
            copEntryIds = getRangeEntryIds("pdm_ecobomcopentry_f7", "ecobomid", execType, range);
            routeEntryIds = getRangeEntryIds("pdm_ecoroute_entryf7", "ecorouteid", execType, range);
        } else if ("true".equals(getRedisValue(EstimateUtils.genRedisIsParentQueryKey(logId)))) {
            // 工艺路线变更：传入的是工艺路线变更分录
            routeEntryIds = entryIds;
            // The cached ids are routing entries here, so the component set is emptied and the
            // component diff below finds nothing.
            entryIds = new HashSet<>(16);
        }
        // Maps each change entry id to its change object (component list change or routing change
        // id); by-product entries are added below, and the map feeds the ecotype lookups.
        Map<Long, Long> parents = EcoUtils.getLongMap("pdm_ecobom_entryf7", "entryid", "ecobomid", entryIds);
        parents.putAll(EcoUtils.getLongMap("pdm_ecoroute_entryf7", "entryid", "ecorouteid", routeEntryIds));
        List<JSONObject> reqs = new ArrayList<>(16);
        List<DynamicObject> cops = QueryServiceHelper.query("pdm_ecobomcopentry_f7",
            "entryid,ecobomid,copentrymode,copentrymaterialid,copentryqty,copacttime",
            new QFilter[] {new QFilter("entryid", "in", copEntryIds)});
        for (DynamicObject cop : cops) {
            parents.put(cop.getLong("entryid"), cop.getLong("ecobomid"));
        }
        // Change types keyed by change object id, limited to the cached product entries of the
        // change bill when those were written.
        Map<Long, Object> ecoTypes = getEcoTypes(PlatformUtils.ParseStringToLongSet(
            getRedisValue(EstimateUtils.genRedisEcnPEntryIdKey(logId))), parents.values());

        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        // The id sets returned here (child BOMs, change bills, all change entries) are passed
        // unchanged to the diff query.
        Map<String, Set<Long>> all = business.getEffectAllData(entryIds, false, true);
        for (Map<String, Object> row : business.genDiffStockData(all.get("childBomIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoBomEntryIdSet"), null)) {
            // 差异的变更类型（A修改、B删除、C新增）对应需求的行标识（C变更后、B变更前、A新增），变更前取原数量，其余取变更后数量
            String ct = (String) row.get("changetype");
            // For example a row with changetype B and oldqty 10 becomes a before-change
            // requirement of 10, while a row with A takes newqty and row flag C; the ecotype is
            // found through the row's entry id and its change object.
            reqs.add(newRequire(row.get("ecobomentryid"), row.get("material"), "B".equals(ct) ? row.get("oldqty") : row.get("newqty"),
                row.get("acttime"), row.get("stockno"), row.get("stockid"), stockForm(row.get("ordertype")),
                "A".equals(ct) ? "C" : "C".equals(ct) ? "A" : ct, "A", ecoTypes.get(parents.get(PlatformUtils.getLongValue(row, "ecobomentryid")))));
        }

        // Product material of each component list change, so by-product entries can be matched to
        // open orders of that product.
        Map<Long, Long> products = EcoUtils.getLongMap("pdm_ecobom", "id", "materialid", new HashSet<>(parents.values()));
        Map<Long, List<Object[]>> stocks = GetEcoEffectOrderBusiness.getOpenStocks(products.values());
        // Each by-product entry yields one requirement per open order of its product: two
        // by-product lines and three open orders give six requirements, and a product with no open
        // order yields none.
        for (DynamicObject cop : cops) {
            for (Object[] o : stocks.getOrDefault(products.get(cop.getLong("ecobomid")), Collections.emptyList())) {
                // o[0] is the order type passed to stockForm and o[1] the order itself.
                DynamicObject stock = (DynamicObject) o[1];
                reqs.add(newRequire(cop.get("entryid"), cop.get("copentrymaterialid"), cop.get("copentryqty"), cop.get("copacttime"),
                    stock.getString("billno"), stock.getPkValue(), stockForm(o[0]), cop.getString("copentrymode"), "C",
                    ecoTypes.get(cop.getLong("ecobomid"))));
            }
        }

        GetEcoEffectManuftechBusiness techBusiness = GetEcoEffectManuftechBusiness.getInstance();
        Map<String, Set<Long>> routeAll = techBusiness.getEffectAllData(routeEntryIds, false, true);
        List<Map<String, Object>> techRows = techBusiness.genDiffManuftechData(routeAll.get("routeIdSet"),
            routeAll.get("ecoBillIdSet"), routeAll.get("allEcoRouteEntryIdSet"), null);
        // Process plan ids from the diff rows, loaded once so each routing requirement takes
        // material and quantity from its process plan rather than from the diff row.
        Set<Long> techIds = new HashSet<>(16);
        techRows.forEach(row -> techIds.add(PlatformUtils.getLongValue(row, "stockid")));
        Map<Long, DynamicObject> techs = new HashMap<>(16);
        for (DynamicObject tech : QueryServiceHelper.query("sfc_manftech", "id,material,qty",
            new QFilter[] {new QFilter("id", "in", techIds)})) {
            techs.put(tech.getLong("id"), tech);
        }
        for (Map<String, Object> row : techRows) {
            DynamicObject tech = techs.get(PlatformUtils.getLongValue(row, "stockid"));
            // Routing requirements carry the process plan form and data type B; ecotype again goes
            // through the entry's routing change.
            reqs.add(newRequire(row.get("ecoentryidsfc"), tech.get("material"), tech.get("qty"), row.get("acttimesfc"),
                row.get("stockno"), row.get("stockid"), "sfc_manftech", row.get("changetypesfc"), "B",
                ecoTypes.get(parents.get(PlatformUtils.getLongValue(row, "ecoentryidsfc")))));
        }
        return cacheRequires(logId, stepIdx, reqs);
    }

    /** 需求按供需匹配号写入缓存，补上组织、物料的基本单位与物料属性 */
    private String cacheRequires(Long logId, int stepIdx, List<JSONObject> reqs) {
        // Every requirement gets the creating org of the run log, so all match keys of one run
        // share the same org.
        Object org = getRunLog().getDynamicObject("createorg").getPkValue();
        Set<Long> materials = new HashSet<>(16);
        reqs.forEach(req -> materials.add(req.getLong("material")));
        Map<Long, Object> units = new HashMap<>(16);
        for (DynamicObject m : QueryServiceHelper.query("bd_material", "id,baseunit",
            new QFilter[] {new QFilter("id", "in", materials)})) {
            units.put(m.getLong("id"), m.get("baseunit"));
        }
        // Material attribute comes from the manufacturing info keyed by masterid, which is matched
        // against the material ids.
        Map<Long, String> attrs = new HashMap<>(16);
        for (DynamicObject m : QueryServiceHelper.query("bd_materialmftinfo", "masterid,materialattr",
            new QFilter[] {new QFilter("masterid", "in", materials)})) {
            attrs.put(m.getLong("masterid"), m.getString("materialattr"));
        }
        Map<String, JSONArray> reqMap = new HashMap<>(16);
        for (JSONObject req : reqs) {
            // Key is material|org, e.g. material 5 in org 7 gives "5|7"; the supply step builds
            // the same key from its bills so the two sides meet.
            String key = getSupAndReqKey(req.get("material"), org);
            req.put("supandreqkey", key);
            req.put("org", org);
            req.put("baseunit", units.get(req.getLong("material")));
            req.put("materialattr", attrs.get(req.getLong("material")));
            reqMap.computeIfAbsent(key, k -> new JSONArray()).add(req);
        }
        // One cache entry per match key holds its JSON array; the key list stored next, as
        // Set.toString text, is what clearCacheValue later reads to find every per-key entry.
        reqMap.forEach((k, v) -> getCache().put(getRequireCacheString(logId, k), v.toJSONString()));
        getCache().put(getMaterialIdCacheString(), materials.toString());
        getCache().put(getReqSupCacheString(), reqMap.keySet().toString());
        // Records the requirement count on this step's row of the run log before the summary
        // message is returned.
        updateLogCount(stepIdx, reqs.size());
        return String.format(ResManager.loadKDString("需求“%1$s”条，物料数“%2$s”条。", "EcoEffectRangeGetRequireData_0",
            "mmc-pdm-business"), reqs.size(), materials.size());
    }

    /**
     * 一条需求：订单（billForm 的单据，其单据类型供结果打开）上变更分录的物料、数量与实施时间，
     * 行标识（A新增、B变更前、C变更后）、取数类型（A组件、B工艺路线、C副产品）与变更类型
     */
    private JSONObject newRequire(Object entryId, Object material, Object qty, Object date, Object billNo, Object billId,
        String billForm, Object entryMode, String dataType, Object ecoType) {
        JSONObject req = new JSONObject();
        req.put("ecobomentryid", entryId);
        req.put("material", material);
        req.put("qty", qty);
        req.put("date", date);
        req.put("billno", billNo);
        req.put("billid", billId);
        // The bill type lookup runs once per form per instance through billTypes, and 0L is stored
        // when the form has no bill type.
        req.put("billtype", billTypes.computeIfAbsent(billForm, form -> {
            DynamicObject bt = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[] {new QFilter("billformid.number", "=", form)});
            return bt == null ? 0L : bt.get("id");
        }));
        req.put("entrymode", entryMode);
        req.put("getdatatype", dataType);
        req.put("ecotype", ecoType);
        return req;
    }

    private static String stockForm(Object orderType) {
        // "P" selects pom_mftstock; any other value, null included, selects om_mftstock.
        return "P".equals(orderType) ? "pom_mftstock" : "om_mftstock";
    }

    /** 影响范围页面写入的缓存值（按字节保存的转回字符串），未写入为 null */
    private static String getRedisValue(String key) {
        Object cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-ecoestimate").get(key);
        // Reads the mmc-pdm-ecoestimate region, not the pdm_ecoestimate region that getCache uses
        // in the base class.
        return cached instanceof byte[] ? new String((byte[]) cached, StandardCharsets.UTF_8) : (String) cached;
    }

    /** 运行范围内未评估完成的变更分录：B 为该变更单号的变更对象（parentField）的分录，C 为该关联实施号的分录，未填范围值时为全部 */
    private static Set<Long> getRangeEntryIds(String view, String parentField, String execType, String range) {
        // Entries with estimatestatus C are always left out; range type A, or an empty range
        // value, adds no further filter.
        QFilter filter = new QFilter("estimatestatus", "!=", "C");
        boolean hasRange = !PlatformUtils.isNullString(range);
        if (hasRange && "B".equals(execType)) {
            Set<Long> parentIds = new HashSet<>(16);
            // For type B the range is a change bill number, and the change object ids on its
            // product entries become the filter on parentField.
            for (DynamicObject bill : QueryServiceHelper.query("pdm_bom_eco", "pentry." + parentField + " " + parentField,
                new QFilter[] {new QFilter("billno", "=", range)})) {
                parentIds.add(bill.getLong(parentField));
            }
            filter.and(new QFilter(parentField, "in", parentIds));
        } else if (hasRange && "C".equals(execType)) {
            filter.and(new QFilter("entryrefno", "=", range));
        }
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(view, "entryid", new QFilter[] {filter})) {
            entryIds.add(row.getLong("entryid"));
        }
        return entryIds;
    }

    /** 变更对象（组件清单变更或工艺路线变更）在变更单上的变更类型；传入了变更单产品分录（pentryIds）时只取这些分录 */
    private static Map<Long, Object> getEcoTypes(Set<Long> pentryIds, Iterable<Long> parentIds) {
        Set<Long> ids = new HashSet<>(16);
        parentIds.forEach(ids::add);
        // Without product entry ids the filter takes rows whose component list change or routing
        // change is among the given ids.
        QFilter filter = pentryIds.isEmpty() ? new QFilter("pentry.ecobomid", "in", ids).or(new QFilter("pentry.ecorouteid", "in", ids))
            : new QFilter("pentry.id", "in", pentryIds);
        Map<Long, Object> map = new HashMap<>(16);
        for (DynamicObject pentry : QueryServiceHelper.query("pdm_bom_eco",
            "pentry.ecobomid ecobomid,pentry.ecorouteid ecorouteid,pentry.ecotype ecotype", new QFilter[] {filter})) {
            // Each row is stored under both its ecobomid and its ecorouteid, so one map serves
            // component, by-product and routing lookups.
            map.put(pentry.getLong("ecobomid"), pentry.get("ecotype"));
            map.put(pentry.getLong("ecorouteid"), pentry.get("ecotype"));
        }
        return map;
    }
}
