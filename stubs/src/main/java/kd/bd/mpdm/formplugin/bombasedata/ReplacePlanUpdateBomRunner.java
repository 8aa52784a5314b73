// Stand-in for the BOM application's replace-update run: puts the plan on the logged BOM entries and closes the log.
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanUpdateBomRunner implements Runnable {
    private final RequestContext rc;
    private final Long logId;

    public ReplacePlanUpdateBomRunner(RequestContext rc, Long logId) {
        this.rc = rc;
        this.logId = logId;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(rc);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mpdm_replaceplan_log");
        try {
            Map<Object, DynamicObject> boms = new LinkedHashMap<>();
            for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
                DynamicObject plan = row.getDynamicObject("replaceplan");
                Set<Long> ids = Arrays.stream(row.getString("bomentryids").split(",")).filter(s -> !s.isEmpty())
                        .map(Long::valueOf).collect(Collectors.toSet());
                int count = 0;
                for (DynamicObject loaded : BusinessDataServiceHelper.load("pdm_mftbom", "id,entry.entryreplaceplan",
                        new QFilter[] {new QFilter("entry.id", "in", ids)})) {
                    DynamicObject bom = boms.computeIfAbsent(loaded.getPkValue(), pk -> loaded);
                    for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                        if (ids.contains(entry.getLong("id"))) {
                            entry.set("entryreplaceplan", plan);
                            count++;
                        }
                    }
                }
                row.set("result", String.valueOf(count));
            }
            SaveServiceHelper.save(boms.values().toArray(new DynamicObject[0]));
            log.set("runstatus", "C");
        } catch (RuntimeException e) {
            log.set("runstatus", "D");
            log.set("errormsg", String.valueOf(e.getMessage()));
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
