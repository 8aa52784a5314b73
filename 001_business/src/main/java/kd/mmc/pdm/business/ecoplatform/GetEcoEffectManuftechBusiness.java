/*
 * Turns routing change entries into change bills for operation plans. It keeps only evaluated
 * entries and finds their routing changes and change bills. It then compares each entry with every
 * audited, open operation plan of the same product. The resulting difference rows go to the shared
 * order business, which locks the plans, creates the effect and change bills and, on request,
 * audits them. genDiff is the one comparison routine; the public diff methods differ only in
 * reporting page progress or returning the trace log. submitAndAuditXTech is the audit callback
 * that writes added or removed operations into the plans.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按变更分录生成生效单（工艺路线变更）的业务
 */
public class GetEcoEffectManuftechBusiness {

    /**
     * The class holds no other state, so this single instance serves every caller.
     */
    private static final GetEcoEffectManuftechBusiness INSTANCE = new GetEcoEffectManuftechBusiness();

    public static GetEcoEffectManuftechBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 工艺路线变更分录中评估完成（C）的分录与在制工序计划的差异，经生效单生成工序计划变更单，同生效单页面手工执行；
     * isAuto 为 true 时（平台保存后自动调用）变更单即提交审核写入工序计划。返回 "xbills" 与 "errormsg"。
     */
    public Map<String, Object> createManftechChangeByKey(Set<Long> entryIdSet, boolean isAuto) {
        // Ids the view cannot find are named in errormsg; found entries whose estimate status is
        // not C are dropped without a message.
        Map<String, Object> map = GetEcoEffectOrderBusiness.readyEntries("pdm_ecoroute_entryf7", entryIdSet);
        @SuppressWarnings("unchecked")
        Map<String, Set<Long>> all = getEffectAllData((Set<Long>) map.get("ecoentryids"), false, true);
        List<Map<String, Object>> rows = genDiffManuftechData(all.get("routeIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoRouteEntryIdSet"), null);
        // Change type B marks the rows as operation-plan changes for locking and bill generation;
        // with isAuto false no audit callback runs.
        return GetEcoEffectOrderBusiness.createChange(map, rows, "B", isAuto ? this::submitAndAuditXTech : null);
    }

    /** 变更分录（"allEcoRouteEntryIdSet"）、所属工艺路线变更（"routeIdSet"）和变更单（"ecoBillIdSet"，isQueryBill 时） */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> entryIdSet, boolean isQueryRefData, boolean isQueryBill) {
        // Ids missing from the view drop out of allEcoRouteEntryIdSet; ecoBillIdSet stays empty
        // when isQueryBill is false or no routing change is found.
        return GetEcoEffectOrderBusiness.effectAllData("pdm_ecoroute_entryf7", "ecorouteid", entryIdSet, isQueryBill,
            "routeIdSet", "allEcoRouteEntryIdSet");
    }

    /**
     * 工艺路线变更分录与在制工序计划（sfc_manftech，已审核未关闭）的差异行：A新增工序（计划没有该工序时），其他行标识作用于计划中的同工序。
     * pageId 非空时写进度。
     */
    public List<Map<String, Object>> genDiffManuftechData(Set<Long> routeIdSet, Set<Long> ecoBillIdSet,
        Set<Long> entryIdSet, String pageId) {
        return genDiff(routeIdSet, ecoBillIdSet, entryIdSet, pageId, new StringBuilder());
    }

    public String genDiffManuftechDataWithLog(Set<Long> routeIdSet, Set<Long> ecoBillIdSet, Set<Long> entryIdSet,
        String logs) {
        // A null prefix starts an empty log.
        StringBuilder log = new StringBuilder(logs == null ? "" : logs);
        return log.append("差异行数：").append(genDiff(routeIdSet, ecoBillIdSet, entryIdSet, null, log).size()).toString();
    }

    private List<Map<String, Object>> genDiff(Set<Long> routeIdSet, Set<Long> ecoBillIdSet, Set<Long> entryIdSet,
        String pageId, StringBuilder log) {
        // Maps routing change id to product master id; an entry whose routing change is absent
        // here is compared against 0 below.
        Map<Long, Long> productMap = new HashMap<>(16);
        for (DynamicObject r : QueryServiceHelper.query("pdm_ecoroute", "id,material.masterid masterid",
            new QFilter[] {new QFilter("id", "in", routeIdSet)})) {
            productMap.put(r.getLong("id"), r.getLong("masterid"));
        }
        Map<Long, DynamicObject> billMap = new HashMap<>(16);
        for (DynamicObject b : QueryServiceHelper.query("pdm_bom_eco", "id,billno,billstatus,pentry.ecorouteid ecorouteid",
            new QFilter[] {new QFilter("id", "in", ecoBillIdSet)})) {
            // When several rows share one routing change id, the last row read wins.
            billMap.put(b.getLong("ecorouteid"), b);
        }
        // Only audited (C), unclosed (A) plans of the affected products load, sorted by bill
        // number, so rows come out in entry-id, then bill-number order.
        QFilter f = new QFilter("material", "in", productMap.values()).and(new QFilter("billstatus", "=", "C"))
            .and(new QFilter("closestatus", "=", "A"));
        DynamicObject[] techs = BusinessDataServiceHelper.load("sfc_manftech", "id,billno,material,oprentry", new QFilter[] {f}, "billno");
        List<Map<String, Object>> rows = new ArrayList<>(16);
        DynamicObjectCollection entries = QueryServiceHelper.query("pdm_ecoroute_entryf7", "entryid,ecorouteid,entrymode,operation,acttime",
            new QFilter[] {new QFilter("entryid", "in", entryIdSet)}, "entryid");
        int done = 0;
        for (DynamicObject e : entries) {
            // Mode A adds the operation; every other mode acts on the plan's existing rows for
            // that operation.
            boolean isAdd = "A".equals(e.getString("entrymode"));
            DynamicObject bill = billMap.get(e.getLong("ecorouteid"));
            for (DynamicObject tech : techs) {
                if (tech.getDynamicObject("material").getLong("id") != productMap.getOrDefault(e.getLong("ecorouteid"), 0L)) {
                    continue;
                }
                List<Long> hits = new ArrayList<>(4);
                for (DynamicObject op : tech.getDynamicObjectCollection("oprentry")) {
                    // Plan rows without an operation never match.
                    if (op.getDynamicObject("operation") != null && op.getDynamicObject("operation").getLong("id") == e.getLong("operation")) {
                        hits.add(op.getLong("id"));
                    }
                }
                // No difference when an add meets a plan that already has the operation, or a
                // non-add meets a plan without it; e.g. mode A with hits [7] is skipped, mode A
                // with hits [] proceeds.
                if (isAdd != hits.isEmpty()) {
                    log.append("变更分录").append(e.getLong("entryid")).append("，工序计划").append(tech.getString("billno")).append("：无差异\n");
                    continue;
                }
                // An add yields one row with operation-entry id 0; other modes yield one row per
                // matching plan row.
                for (Long opEntryId : isAdd ? Collections.singletonList(0L) : hits) {
                    Map<String, Object> row = new LinkedHashMap<>(16);
                    // Sequence numbers run across all entries and plans, starting at 1.
                    row.put("seqsfc", rows.size() + 1);
                    // A new operation gets a freshly generated sfc_manftech id; existing
                    // operations reuse the plan row id.
                    row.put("techentryidsfc", isAdd ? ORM.create().genLongId("sfc_manftech") : opEntryId);
                    row.put("oprentryidsfc", opEntryId);
                    row.put("stockid", tech.getLong("id"));
                    row.put("stockno", tech.getString("billno"));
                    row.put("technosfc", tech.getString("billno"));
                    row.put("ecoentryidsfc", e.getLong("entryid"));
                    row.put("operationsfc", e.getLong("operation"));
                    row.put("changetypesfc", e.getString("entrymode"));
                    row.put("acttimesfc", e.getDate("acttime"));
                    row.put("ecobillnosfc", bill == null ? "" : bill.getString("billno"));
                    row.put("ecochangebillstatussfc", bill == null ? "" : bill.getString("billstatus"));
                    row.put("islocksfc", Boolean.FALSE);
                    rows.add(row);
                    log.append("变更分录").append(e.getLong("entryid")).append("，工序计划").append(tech.getString("billno"))
                        .append("：变更类型").append(e.getString("entrymode")).append("\n");
                }
            }
            if (pageId != null) {
                // Percent of entries handled, e.g. with 4 entries it reports 25, 50, 75, 100;
                // entries is non-empty inside the loop, so the divisor is never zero.
                new PageCache(pageId).put("opProgressPro", String.valueOf(++done * 100 / entries.size()));
            }
        }
        return rows;
    }

    /** 提交并审核工序计划变更单（resultMap 的 "xbills"），把工序的增删写入工序计划；失败的记入 "errormsg" */
    @SuppressWarnings("unchecked")
    public void submitAndAuditXTech(Map<String, Object> resultMap) {
        StringBuilder err = new StringBuilder(resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
        // Each change bill in xbills carries its plan id in stockid.
        for (DynamicObject x : (List<DynamicObject>) resultMap.get("xbills")) {
            DynamicObject tech = BusinessDataServiceHelper.loadSingle(x.getLong("stockid"), "sfc_manftech");
            // A plan closed or deleted since the diff skips its bill, which is left unaudited and
            // listed in errormsg.
            if (tech == null || !"A".equals(tech.getString("closestatus"))) {
                err.append(String.format(ResManager.loadKDString("工序计划%1$s已关闭或不存在，变更单%2$s未审核。",
                    "GetEcoEffectManuftechBusiness_0", "mmc-pdm-business"), x.getString("stockno"), x.getString("billno")));
                continue;
            }
            DynamicObjectCollection ops = tech.getDynamicObjectCollection("oprentry");
            for (DynamicObject row : x.getDynamicObjectCollection("entryentity")) {
                // Type A appends an operation row, B removes rows whose id equals oprentryidsfc,
                // other types leave the plan unchanged.
                if ("A".equals(row.getString("changetypesfc"))) {
                    ops.addNew().set("operation", row.getLong("operationsfc"));
                } else if ("B".equals(row.getString("changetypesfc"))) {
                    ops.removeIf(op -> op.getLong("id") == row.getLong("oprentryidsfc"));
                }
            }
            // The plan is saved before the bill; when run through auditInTransaction, an exception
            // from either save marks the transaction for rollback.
            x.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[] {tech});
            SaveServiceHelper.save(new DynamicObject[] {x});
        }
        // Replaces errormsg with the earlier text plus any closed-plan messages.
        resultMap.put("errormsg", err.toString());
    }
}
