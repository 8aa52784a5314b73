// Stand-in for the planning application's calculation runtime: creates the run log and runs the steps named in the metadata.
package kd.mpscmm.msplan.mservice.service.mrp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcRuntimeService {
    /** A new run log with the next running number, status D (calculating), progress 0; returns its id. */
    public Long initRuntime(String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("number", CodeRuleServiceHelper.getNumber(logEntity, log, null));
        log.set("calculatestatus", "D");
        log.set("calculatepro", BigDecimal.ZERO);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getLong("id");
    }

    /**
     * Runs, in order, the step classes listed under extension "mrp.calcsteps.&lt;formId&gt;" (each with a public
     * no-argument constructor and String doWork(ExecutionEnv, int)), one log row per step; status A when all end,
     * B when one fails. Returns the log id, under which the run is followed.
     */
    public Long startCalc(Long logId, Object ctx, Long orgId, String orgName, String formId, String title,
            String logEntity) {
        JSONArray steps = Metadata.extension("mrp.calcsteps." + formId);
        List<Object> classes = steps == null ? List.of() : steps;
        Map<String, Object> params = new HashMap<>();
        params.put("formid", formId);
        params.put("orgid", orgId);
        String status = "A";
        for (int i = 0; i < classes.size() && "A".equals(status); i++) {
            String name = classes.get(i).toString();
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, logEntity);
            DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("entrystepseq", i + 1);
            row.set("entrystepname", name.substring(name.lastIndexOf('.') + 1));
            SaveServiceHelper.save(new DynamicObject[] {log});
            String result;
            try {
                Object step = Class.forName(name).getDeclaredConstructor().newInstance();
                result = (String) step.getClass().getMethod("doWork", ExecutionEnv.class, int.class).invoke(step,
                        new ExecutionEnv(log, params), i + 1);
            } catch (ReflectiveOperationException e) {
                result = String.valueOf((e.getCause() == null ? e : e.getCause()).getMessage());
                status = "B";
            }
            log = BusinessDataServiceHelper.loadSingle(logId, logEntity);
            for (DynamicObject r : log.getDynamicObjectCollection("entryentity")) {
                if (r.getInt("entrystepseq") == i + 1) {
                    r.set("entryresult", result);
                }
            }
            log.set("calculatepro", BigDecimal.valueOf(100L * (i + 1) / classes.size()));
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, logEntity);
        log.set("calculatestatus", status);
        if ("A".equals(status)) {
            log.set("calculatepro", BigDecimal.valueOf(100));
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return logId;
    }
}
