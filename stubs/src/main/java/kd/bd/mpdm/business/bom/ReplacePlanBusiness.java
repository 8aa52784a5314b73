// Stand-in for the BOM application's replace plan service: finds the BOM entries a plan fits and logs a run.
package kd.bd.mpdm.business.bom;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanBusiness {
    /**
     * The entry ids of the org's BOMs by BOM id. To add, a BOM's entries without a plan whose components are the
     * plan's main materials, when it holds all of them; to update, the entries already on this plan.
     */
    public Map<String, Set<Long>> getEffectBomEntryIdSet(Long orgId, Long planId, boolean isAdd) {
        Set<Long> mainMaterials = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_replaceplan",
                "mainmaterentry.material.masterid as mat,mainmaterentry.isreplace as isreplace",
                new QFilter[] {new QFilter("id", "=", planId)})) {
            if (row.getBoolean("isreplace")) {
                mainMaterials.add(row.getLong("mat"));
            }
        }
        Map<String, Set<Long>> groups = new LinkedHashMap<>();
        Map<String, Set<Long>> materials = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom",
                "id,entry.id as entryid,entry.entrymaterialid as mat,entry.entryreplaceplan as plan",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId),
                    new QFilter("entry.entrymaterialid", "in", mainMaterials)})) {
            long plan = row.getLong("plan");
            if (isAdd ? plan == 0L : plan == planId) {
                String bom = String.valueOf(row.getLong("id"));
                groups.computeIfAbsent(bom, k -> new HashSet<>()).add(row.getLong("entryid"));
                materials.computeIfAbsent(bom, k -> new HashSet<>()).add(row.getLong("mat"));
            }
        }
        if (isAdd) {
            groups.keySet().removeIf(bom -> !materials.get(bom).containsAll(mainMaterials));
        }
        return groups;
    }

    /** Creates the run log (status B, running) with one row per group of BOM entries; returns its id. */
    public Long insertExecLogByOne(Long planId, Map<String, Set<Long>> groups, Long orgId, String opKey) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan_log");
        log.set("org", orgId);
        log.set("createtime", new Date());
        log.set("runstatus", "B");
        log.set("optype", opKey);
        for (Map.Entry<String, ? extends Collection<?>> group : groups.entrySet()) {
            DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
            row.set("replaceplan", planId);
            row.set("groupno", group.getKey());
            row.set("bomentryids", group.getValue().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getLong("id");
    }
}
