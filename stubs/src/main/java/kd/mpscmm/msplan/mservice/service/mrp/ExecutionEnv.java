// Stand-in for the planning application's calculation environment: the run log and the run's parameters.
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExecutionEnv {
    private final DynamicObject runLog;
    private final Map<String, Object> params;

    public ExecutionEnv(DynamicObject runLog, Map<String, Object> params) {
        this.runLog = runLog;
        this.params = params == null ? new HashMap<>() : params;
    }

    public DynamicObject getRunLog() {
        return runLog;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
