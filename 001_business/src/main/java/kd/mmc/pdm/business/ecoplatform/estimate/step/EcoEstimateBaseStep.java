/*
 * Base for the steps of an engineering-change estimate or impact-range run: it keeps the execution
 * environment and derives from it the run log id, the run log, the plan program and the run
 * parameters. Every cache key is built as ecoestimate_<logId>_<name> in the pdm_ecoestimate
 * region, and per-key requirement and supply arrays are reached through the stored match-key list.
 * Instance helpers read this.env, so doWork, getPlanProgram(env) or clearCacheValue must have been
 * called first.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 工程变更评估/影响范围运算步骤的基类：运算日志、评估方案、运算参数与步骤间共享的缓存
 */
public abstract class EcoEstimateBaseStep {

    /** 分布式任务超时：一小时 */
    protected static final long TASKTIMEOUTLONG = 60L * 60 * 1000;

    private static final String CACHE_REGION = "pdm_ecoestimate";

    /** 计数类缓存的名称（分布式任务按运算日志id累加）：供应条数、匹配的需求条数、匹配明细条数 */
    public static final String SUPPLY_AMOUNT = "supplyamount";
    public static final String SR_DATA_AMOUNT = "srdataamount";
    public static final String SR_RESULT_SIZE = "srresultsize";

    /**
     * Set only by doWork, getPlanProgram(env) and clearCacheValue; key, getRunLog and getParams
     * all dereference it.
     */
    private ExecutionEnv env;

    public String doWork(ExecutionEnv env, int stepIdx) {
        this.env = env;
        return "";
    }

    /** 运算日志（mrp_caculate_log）的id */
    public static Long getLogId(ExecutionEnv env) {
        return toLogId(env.getRunLog());
    }

    /** 运算日志（对象或id）的id */
    public static Long toLogId(Object runLog) {
        // A DynamicObject gives its id field; anything else, such as a Long or the text "1001",
        // goes through String.valueOf and Long.valueOf, so null or non-numeric text throws
        // NumberFormatException.
        return runLog instanceof DynamicObject ? Long.valueOf(((DynamicObject) runLog).getLong("id"))
            : Long.valueOf(String.valueOf(runLog));
    }

    /** 供需匹配号：同一物料、同一组织的需求与供应相互匹配 */
    public static String getSupAndReqKey(Object materialId, Object orgId) {
        return materialId + "|" + orgId;
    }

    public static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    private String key(String name) {
        return getCacheString(getLogId(env), name);
    }

    public static String getCacheString(Long logId, String name) {
        // E.g. log 1001 and name materialids give ecoestimate_1001_materialids.
        return "ecoestimate_" + logId + "_" + name;
    }

    public String getMaterialIdCacheString() {
        return key("materialids");
    }

    public String getReqSupCacheString() {
        return key("supandreqkeys");
    }

    /**
     * Same key string that EffectRangeGetSupplyDataImpl adds its supply count to.
     */
    public String getRequireDataAmountCacheString() {
        return key(SUPPLY_AMOUNT);
    }

    public String getSRResultCacheString01() {
        return key(SR_DATA_AMOUNT);
    }

    public String getSRResultCacheString02() {
        return key(SR_RESULT_SIZE);
    }

    /** 某个供需匹配号的需求数据（JSON数组）的缓存键 */
    public static String getRequireCacheString(Long logId, String supAndReqKey) {
        return getCacheString(logId, "require_" + supAndReqKey);
    }

    /** 某个供需匹配号的供应数据（JSON数组）的缓存键 */
    public static String getSupplyCacheString(Long logId, String supAndReqKey) {
        return getCacheString(logId, "supply_" + supAndReqKey);
    }

    public String getCacheValue(String cacheKey) {
        return (String) getCache().get(cacheKey);
    }

    public int getIntegerCacheValue(String cacheKey) {
        String value = getCacheValue(cacheKey);
        // A missing or empty value counts as 0; other non-numeric text throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** 累加计数类缓存（分布式的各个任务各自累加） */
    public static synchronized void addIntegerCacheValue(String cacheKey, int amount) {
        // synchronized orders callers within one JVM and the DLock named after the key orders
        // tasks on other nodes, so each read-add-write runs alone; e.g. stored 40 plus 15 writes
        // 55.
        try (DLock lock = DLock.create(CACHE_REGION + "/" + cacheKey)) {
            lock.lock();
            try {
                String value = (String) getCache().get(cacheKey);
                int old = value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
                getCache().put(cacheKey, String.valueOf(old + amount));
            } finally {
                lock.unlock();
            }
        }
    }

    /** 清除本次运算的全部缓存 */
    public void clearCacheValue(ExecutionEnv env) {
        this.env = env;
        // The per-key entries are found through the stored match-key list, so they are removed
        // before that list itself goes in the next loop.
        for (String k : PlatformUtils.ParseStringToSet(getCacheValue(getReqSupCacheString()))) {
            getCache().remove(getRequireCacheString(getLogId(env), k));
            getCache().remove(getSupplyCacheString(getLogId(env), k));
        }
        for (String k : new String[] {getMaterialIdCacheString(), getReqSupCacheString(),
            getRequireDataAmountCacheString(), getSRResultCacheString01(), getSRResultCacheString02()}) {
            getCache().remove(k);
        }
    }

    /** 供需匹配号对应的全部需求数据 */
    public JSONArray getAllRequireArray(Set<String> supAndReqKeySet) {
        JSONArray all = new JSONArray();
        for (String k : supAndReqKeySet) {
            String value = getCacheValue(getRequireCacheString(getLogId(env), k));
            // Keys without a cached array add nothing.
            if (value != null) {
                all.addAll(JSON.parseArray(value));
            }
        }
        return all;
    }

    public DynamicObject getRunLog() {
        return BusinessDataServiceHelper.loadSingle(getLogId(env), "mrp_caculate_log");
    }

    public DynamicObject getPlanProgram() {
        return getPlanProgram(env);
    }

    /** 运算日志所用的评估方案 */
    public DynamicObject getPlanProgram(ExecutionEnv env) {
        this.env = env;
        // Also resets this.env, so later instance calls use this environment.
        return BusinessDataServiceHelper.loadSingle(getRunLog().get("plangram"), "pdm_planprogram_eco");
    }

    private Map<String, Object> getParams() {
        return env.getParams();
    }

    /** 是否分布式并行计算 */
    public boolean isBatchCompute() {
        // Accepts Boolean.TRUE or any text equal to "true" ignoring case.
        return Boolean.TRUE.equals(getParams().get("isbatchcompute"))
            || "true".equalsIgnoreCase(String.valueOf(getParams().get("isbatchcompute")));
    }

    /** 每个任务的物料数，未设置为0 */
    public int getMateriaBatchCount() {
        Object count = getParams().get("materialbatchcount");
        // Non-numeric text throws NumberFormatException.
        return count == null ? 0 : Integer.parseInt(count.toString());
    }

    public String getConsumerQueue() {
        Object queue = getParams().get("consumerqueue");
        // Defaults to mrp_calc when no queue is set.
        return queue == null ? "mrp_calc" : queue.toString();
    }

    /** 记录分布式任务号，运算日志上可查看 */
    public void addTaskLog(String taskId) {
        DB.execute(new DBRoute("scm"), "insert into T_PDM_ESTIMATELOGTASK (FLOGID, FTASKID) values (?, ?)",
            new Object[] {getLogId(env), taskId});
    }

    /** 把步骤处理的数据量写到运算日志对应步骤的分录上 */
    public void updateLogCount(int stepIdx, int count) {
        DynamicObject log = getRunLog();
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            // Every entry row whose step sequence equals stepIdx gets the count, and the whole log
            // is then saved.
            if (row.getInt("entrystepseq") == stepIdx) {
                row.set("entrydatacount", count);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
