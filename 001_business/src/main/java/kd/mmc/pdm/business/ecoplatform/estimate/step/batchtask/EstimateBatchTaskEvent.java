/*
 * Runs one distributed batch of an impact-range step: the task name in the parameter map selects
 * supply collection or supply-demand matching, and the map supplies the plan program, run log, run
 * parameters and the batch's key and material sets.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeGetSupplyDataImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeSRMatchExecImpl;

/**
 * 工程变更评估的分布式任务事件：按任务名执行一批数据，结果数量累加在运算缓存里
 */
public class EstimateBatchTaskEvent implements Consumer<Map<String, Object>> {

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Map<String, Object> params) {
        String taskName = (String) params.get("taskname");
        DynamicObject planProgram = (DynamicObject) params.get("planProgram");
        Object runLog = params.get("runLog");
        Map<String, Object> envCacheMap = (Map<String, Object>) params.get("envCacheMap");
        // Both implementations get a null environment, so they take the log id from runLog, and
        // isBatch true makes them add their counts to the run's cache counters.
        if ("EffectRange_GetSupplyData".equals(taskName)) {
            EffectRangeGetSupplyDataImpl.getInstance().exec(null, planProgram, runLog, envCacheMap,
                (Set<String>) params.get("supAndReqKeySet"), (Set<Long>) params.get("materialidset"),
                (List<Long>) params.get("modelIds"), true);
        } else if ("EffectRange_SRMatch".equals(taskName)) {
            EffectRangeSRMatchExecImpl.getInstance().exec(null, planProgram, runLog, envCacheMap,
                (Set<String>) params.get("subKeySet"), true);
        } else {
            // Any other task name is rejected.
            throw new IllegalArgumentException("unknown task: " + taskName);
        }
    }
}
