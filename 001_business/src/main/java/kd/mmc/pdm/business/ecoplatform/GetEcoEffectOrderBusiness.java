/*
 * Turns component-list change entries into change bills for production and outsourcing orders, and
 * holds helpers the routing business reuses. createStockChangeByKey keeps evaluated entries and
 * expands them through EcoUtils. It then collects their change objects and bills, diffs them
 * against open order component lists and passes the rows to createChange. createChange locks the
 * affected orders and builds effect and downstream change bills. It can audit them in one
 * transaction through auditInTransaction, deletes the generated bills on failure and always
 * releases the locks. submitAndAuditXStock is the audit callback that applies additions, deletions
 * and quantity edits to the component lists.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;

/**
 * 按变更分录生成生效单（组件清单变更）的业务
 */
public class GetEcoEffectOrderBusiness {

    /**
     * Records runtime failures of downstream bill generation or audit before the generated bills
     * are deleted.
     */
    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 变更分录中评估完成（C）的分录（含同关联实施号、同成组号的分录）与在制组件清单的差异，经生效单生成组件清单变更单，
     * 同生效单页面手工执行；isAuto 为 true 时（平台保存后自动调用）变更单即提交审核写入组件清单。返回 "xbills" 与 "errormsg"。
     */
    public Map<String, Object> createStockChangeByKey(Set<Long> entryIdSet, boolean isAuto) {
        // Same readiness filter as the routing path, applied to the component-list view.
        Map<String, Object> map = readyEntries("pdm_ecobom_entryf7", entryIdSet);
        @SuppressWarnings("unchecked")
        Map<String, Set<Long>> all = getEffectAllData((Set<Long>) map.get("ecoentryids"), true, true);
        List<Map<String, Object>> rows = genDiffStockData(all.get("childBomIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoBomEntryIdSet"), null);
        // Change type A marks component-list changes for locking and bill generation.
        return createChange(map, rows, "A", isAuto ? this::submitAndAuditXStock : null);
    }

    /**
     * 差异行加锁后生成生效单与下游变更单（AddEffectOrderBillBusiness），audit 非空时提交审核；订单被锁定时不生成。
     * 生成失败时删除已生成的单据并抛出。
     */
    static Map<String, Object> createChange(Map<String, Object> map, List<Map<String, Object>> rows, String changeType,
        Consumer<Map<String, Object>> audit) {
        // addAllLocks records the locks it takes here, and clearAllLocks in the finally block
        // releases them on every exit path, including the early returns.
        Map<String, Set<Long>> locks = new HashMap<>(4);
        String locked = OrderMutexLockUtils.addAllLocks(rows, locks, changeType);
        try {
            // A non-empty result names orders already locked; the message is appended to the
            // readiness errormsg and no bill is created.
            if (!locked.isEmpty()) {
                map.put("errormsg", map.get("errormsg") + String.format(ResManager.loadKDString("订单已被锁定，不允许进行变更：%1$s。",
                    "GetEcoEffectOrderBusiness_1", "mmc-pdm-business"), locked));
                return map;
            }
            // With no difference rows the prepared map comes back as is, with ecoentryids and
            // errormsg but no xbills.
            if (rows.isEmpty()) {
                return map;
            }
            AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
            // Runs outside the inner try, so a failure here only releases locks and deletes
            // nothing.
            List<Object> resultList = addBusiness.addData(rows, changeType);
            try {
                // The downstream change bills built from the effect bills end up in this result
                // map, which the audit callback reads.
                Map<String, Object> resultMap = addBusiness.genNextBillData(resultList, changeType);
                // Overwrites any errormsg from bill generation with the readiness message, so
                // audit errors are appended after it.
                resultMap.put("errormsg", map.get("errormsg"));
                if (audit != null) {
                    auditInTransaction(audit, resultMap);
                }
                return resultMap;
            } catch (RuntimeException e) {
                log.error(e);
                addBusiness.deleteNextBillData(resultList);
                throw e;
            }
        } finally {
            OrderMutexLockUtils.clearAllLocks(locks, changeType);
        }
    }

    /** 在一个事务中提交审核下游变更单：失败时回滚已写入的组件清单或工序计划，再抛出 */
    public static void auditInTransaction(Consumer<Map<String, Object>> audit, Map<String, Object> resultMap) {
        // The try-with-resources closes the transaction scope; a runtime exception from the
        // callback marks it for rollback before rethrowing, so the callback's writes in it are not
        // committed.
        try (TXHandle tx = TX.required()) {
            try {
                audit.accept(resultMap);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** 视图 view 中评估完成（C）的变更分录（"ecoentryids"），以及找不到的分录（"errormsg"） */
    static Map<String, Object> readyEntries(String view, Set<Long> entryIdSet) {
        Map<String, Object> map = new HashMap<>(4);
        Set<Long> found = new HashSet<>(16);
        Set<Long> ready = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(view, "entryid,estimatestatus",
            new QFilter[] {new QFilter("entryid", "in", entryIdSet)})) {
            found.add(row.getLong("entryid"));
            if ("C".equals(row.getString("estimatestatus"))) {
                ready.add(row.getLong("entryid"));
            }
        }
        // Example: requested {1, 2, 3}, view returns 1 with status C and 2 with status B, so
        // ecoentryids is {1}, errormsg names 3, and 2 is dropped silently.
        Set<Long> missing = new HashSet<>(entryIdSet);
        missing.removeAll(found);
        map.put("ecoentryids", ready);
        // errormsg is always present, empty when every id was found, so createChange can
        // concatenate onto it.
        map.put("errormsg", missing.isEmpty() ? "" : String.format(ResManager.loadKDString("变更分录不存在：%1$s。",
            "GetEcoEffectOrderBusiness_0", "mmc-pdm-business"), missing));
        return map;
    }

    /** 变更分录的全部分录（isQueryRefData 时含同关联实施号、同成组号的分录）、所属组件清单变更（"childBomIdSet"）和变更单（"ecoBillIdSet"，isQueryBill 时） */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> entryIdSet, boolean isQueryRefData, boolean isQueryBill) {
        // Without related data the ids are copied into a new set.
        Set<Long> all = isQueryRefData ? EcoUtils.getAllEcoBomEntryIdSet(entryIdSet) : new HashSet<>(entryIdSet);
        return effectAllData("pdm_ecobom_entryf7", "ecobomid", all, isQueryBill, "childBomIdSet", "allEcoBomEntryIdSet");
    }

    /**
     * 视图 view 中找到的变更分录（记于 entryKey）、其所属变更对象（字段 parentField，记于 parentKey）
     * 和变更单（"ecoBillIdSet"，isQueryBill 时，经变更单的 pentry.parentField 找）
     */
    static Map<String, Set<Long>> effectAllData(String view, String parentField, Set<Long> entryIdSet, boolean isQueryBill,
        String parentKey, String entryKey) {
        // Maps each found entry id to its parent id from parentField; ids the view lacks drop out
        // of every returned set.
        Map<Long, Long> parents = EcoUtils.getLongMap(view, "entryid", parentField, entryIdSet);
        Set<Long> parentIds = new HashSet<>(parents.values());
        Set<Long> billIds = new HashSet<>(16);
        // The bill query is skipped when no parent was found, leaving ecoBillIdSet empty.
        if (isQueryBill && !parentIds.isEmpty()) {
            for (DynamicObject bill : EcoUtils.getEcoChangeBillData("pentry." + parentField, parentIds)) {
                billIds.add(bill.getLong("id"));
            }
        }
        Map<String, Set<Long>> map = new HashMap<>(4);
        map.put("ecoBillIdSet", billIds);
        map.put(parentKey, parentIds);
        map.put(entryKey, new HashSet<>(parents.keySet()));
        return map;
    }

    /**
     * 变更分录与在制订单组件清单（生产P：pom_mftstock，委外O：om_mftstock，已审核未关闭）的差异行：变更分录行标识
     * A新增、B变更前、C变更后、E失效按行内所述对应差异的变更类型C新增、B删除、A修改；同一变更分录的行同批（samebatchid）。pageId 非空时写进度。
     */
    public List<Map<String, Object>> genDiffStockData(Set<Long> ecoBomIdSet, Set<Long> ecoBillIdSet,
        Set<Long> entryIdSet, String pageId) {
        return genDiff(ecoBomIdSet, ecoBillIdSet, entryIdSet, pageId, new StringBuilder());
    }

    /** 同 genDiffStockData，返回逐条的分析日志（前接 logs） */
    public String genDiffStockDataWithLog(Set<Long> ecoBomIdSet, Set<Long> ecoBillIdSet, Set<Long> entryIdSet,
        String logs) {
        StringBuilder log = new StringBuilder(logs == null ? "" : logs);
        List<Map<String, Object>> rows = genDiff(ecoBomIdSet, ecoBillIdSet, entryIdSet, null, log);
        return log.append("差异行数：").append(rows.size()).toString();
    }

    /** 产品的在制组件清单（生产P：pom_mftstock，委外O：om_mftstock，已审核未关闭）：产品 -> [订单类型, 组件清单] */
    public static Map<Long, List<Object[]>> getOpenStocks(Collection<Long> products) {
        Map<Long, List<Object[]>> stockMap = new HashMap<>(16);
        // Production lists tagged P are collected before outsourcing lists tagged O, each in
        // bill-number order; products with no open list are absent from the map.
        for (String[] t : new String[][] {{"P", "pom_mftstock"}, {"O", "om_mftstock"}}) {
            QFilter f = new QFilter("material", "in", products).and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("closestatus", "=", "A"));
            for (DynamicObject stock : BusinessDataServiceHelper.load(t[1], "id,billno,material,stockentry", new QFilter[] {f}, "billno")) {
                // Grouped by the list's material id, which genDiff looks up with the change
                // object's product id.
                stockMap.computeIfAbsent(stock.getDynamicObject("material").getLong("id"), k -> new ArrayList<>()).add(new Object[] {t[0], stock});
            }
        }
        return stockMap;
    }

    private List<Map<String, Object>> genDiff(Set<Long> ecoBomIdSet, Set<Long> ecoBillIdSet, Set<Long> entryIdSet,
        String pageId, StringBuilder log) {
        // Maps change object id to product id, used to find open lists and as parent material of
        // top-level rows.
        Map<Long, Long> productMap = EcoUtils.getLongMap("pdm_ecobom", "id", "materialid", ecoBomIdSet);
        Map<Long, DynamicObject> billMap = new HashMap<>(16);
        for (DynamicObject b : QueryServiceHelper.query("pdm_bom_eco",
            "id,billno,billstatus,pentry.id pentryid,pentry.ecobomid ecobomid", new QFilter[] {new QFilter("id", "in", ecoBillIdSet)})) {
            // When several rows share one change object id, the last row read wins, and its
            // pentryid becomes ecopentyrid.
            billMap.put(b.getLong("ecobomid"), b);
        }
        Map<Long, List<Object[]>> stockMap = getOpenStocks(productMap.values());
        DynamicObjectCollection entries = QueryServiceHelper.query("pdm_ecobom_entryf7",
            "entryid,ecobomid,entrymode,entrymaterialid,entryqty,acttime,bomentry,entrygroupno,entryrefno",
            new QFilter[] {new QFilter("entryid", "in", entryIdSet)}, "entryid");
        // Keys of the form changeObjectId_materialId for after-change (C) entries, e.g. 10_55, so
        // a before-change entry can see whether an after row exists.
        Set<String> afterKeys = new HashSet<>(16);
        for (DynamicObject e : entries) {
            if ("C".equals(e.getString("entrymode"))) {
                afterKeys.add(e.getLong("ecobomid") + "_" + e.getLong("entrymaterialid"));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>(16);
        int done = 0;
        for (DynamicObject e : entries) {
            // 新增行新增；变更前行删除，同一物料另有变更后行时由变更后行改数量；变更后行修改，组件清单没有该物料时新增；失效行删除
            String mode = e.getString("entrymode");
            // Example: change object 10 has a B and a C entry for material 55; the B entry gets
            // null and yields nothing, the C entry gets A and carries the new quantity.
            String entryCt = "A".equals(mode) ? "C" : "E".equals(mode)
                || "B".equals(mode) && !afterKeys.contains(e.getLong("ecobomid") + "_" + e.getLong("entrymaterialid")) ? "B"
                : "C".equals(mode) ? "A" : null;
            Long product = productMap.get(e.getLong("ecobomid"));
            DynamicObject bill = billMap.get(e.getLong("ecobomid"));
            // A null type iterates nothing, but progress still advances for the entry.
            for (Object[] o : entryCt == null ? new ArrayList<Object[]>() : stockMap.getOrDefault(product, new ArrayList<>())) {
                DynamicObject stock = (DynamicObject) o[1];
                List<DynamicObject> hits = new ArrayList<>(4);
                // Indexes every list row by id so each target's parent row can be found.
                Map<Long, DynamicObject> stockEntries = new HashMap<>(16);
                for (DynamicObject se : stock.getDynamicObjectCollection("stockentry")) {
                    stockEntries.put(se.getLong("id"), se);
                    DynamicObject m = se.getDynamicObject("material");
                    if (m != null && m.getLong("id") == e.getLong("entrymaterialid")) {
                        hits.add(se);
                    }
                }
                // Example: a type A entry for material 55 on a list without 55 becomes C; on a
                // list with two 55 rows it stays A with two candidates.
                String ct = "A".equals(entryCt) && hits.isEmpty() ? "C" : entryCt;
                String prefix = "变更分录" + e.getLong("entryid") + "，组件清单" + stock.getString("billno") + "：";
                // An addition needs no existing row; a deletion or modification needs at least
                // one.
                if ("C".equals(ct) ? !hits.isEmpty() : hits.isEmpty()) {
                    log.append(prefix).append("C".equals(ct) ? "已有该物料，无需新增\n" : "没有该物料，不影响\n");
                    continue;
                }
                // An addition has one target, null, standing for the row to be created.
                List<DynamicObject> targets = "C".equals(ct) ? Collections.singletonList(null) : hits;
                // 删除的组件（跳层件）的下层组件（pstockentryid 为其分录）同时删除
                for (int i = 0; "B".equals(ct) && i < targets.size(); i++) {
                    for (DynamicObject se : stock.getDynamicObjectCollection("stockentry")) {
                        if (se.getLong("pstockentryid") == targets.get(i).getLong("id")) {
                            targets.add(se);
                        }
                    }
                }
                for (DynamicObject se : targets) {
                    // Top-level and new rows have no parent, so they report entry 0 and the
                    // product as parent material.
                    DynamicObject parent = se == null ? null : stockEntries.get(se.getLong("pstockentryid"));
                    Long material = se == null ? e.getLong("entrymaterialid") : se.getDynamicObject("material").getLong("id");
                    BigDecimal oldQty = se == null ? BigDecimal.ZERO : se.getBigDecimal("qty");
                    // Example: list qty 2 and entry qty 3 give A 2->3; 3 and 3 are skipped below;
                    // a deletion gives 2->0; an addition gives 0 to the entry qty.
                    BigDecimal newQty = "B".equals(ct) ? BigDecimal.ZERO : e.getBigDecimal("entryqty");
                    if ("A".equals(ct) && oldQty.compareTo(newQty) == 0) {
                        log.append(prefix).append("数量相同，无差异\n");
                        continue;
                    }
                    Map<String, Object> row = new LinkedHashMap<>(32);
                    row.put("seq", rows.size() + 1);
                    // All rows of one change entry, cascaded child deletions included, share its
                    // entry id as batch.
                    row.put("samebatchid", e.getLong("entryid"));
                    row.put("ecobomentryid", e.getLong("entryid"));
                    row.put("ordertype", o[0]);
                    row.put("stockid", stock.getLong("id"));
                    row.put("stockno", stock.getString("billno"));
                    row.put("stockentryid", se == null ? 0L : se.getLong("id"));
                    row.put("parentstockentryid", parent == null ? 0L : parent.getLong("id"));
                    row.put("parentmaterial", parent == null ? product : parent.getDynamicObject("material").getLong("id"));
                    row.put("material", material);
                    row.put("materialmasterid", material);
                    row.put("bomentryid", e.getLong("bomentry"));
                    row.put("bomworkstation", 0L);
                    row.put("changetype", ct);
                    row.put("oldqty", oldQty);
                    row.put("newqty", newQty);
                    row.put("acttime", e.getDate("acttime"));
                    row.put("entrygroupno", e.getString("entrygroupno"));
                    row.put("entryrefno", e.getString("entryrefno"));
                    row.put("ecopentyrid", bill == null ? 0L : bill.getLong("pentryid"));
                    row.put("ecobillno", bill == null ? "" : bill.getString("billno"));
                    row.put("ecochangebillstatus", bill == null ? "" : bill.getString("billstatus"));
                    row.put("islock", Boolean.FALSE);
                    rows.add(row);
                    log.append(prefix).append("变更类型").append(ct).append("，数量").append(oldQty).append("->").append(newQty).append("\n");
                }
            }
            if (pageId != null) {
                // Same percent-of-entries progress as the routing diff.
                new PageCache(pageId).put("opProgressPro", String.valueOf(++done * 100 / entries.size()));
            }
        }
        return rows;
    }

    /** 提交并审核生效单生成的组件清单变更单（resultMap 的 "xbills"），并把变更写入组件清单；失败的记入 "errormsg" */
    @SuppressWarnings("unchecked")
    public void submitAndAuditXStock(Map<String, Object> resultMap) {
        // Keeps the errormsg from createChange and appends closed-list messages to it.
        StringBuilder err = new StringBuilder(resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
        for (DynamicObject x : (List<DynamicObject>) resultMap.get("xbills")) {
            // Each bill names its list entity in stockentity, so production and outsourcing lists
            // load through one path.
            DynamicObject stock = BusinessDataServiceHelper.loadSingle(x.getLong("stockid"), x.getString("stockentity"));
            // A list closed or deleted since the diff leaves its bill unaudited and is reported.
            if (stock == null || !"A".equals(stock.getString("closestatus"))) {
                err.append(String.format(ResManager.loadKDString("组件清单%1$s已关闭或不存在，变更单%2$s未审核。",
                    "GetEcoEffectOrderBusiness_2", "mmc-pdm-business"), x.getString("stockno"), x.getString("billno")));
                continue;
            }
            DynamicObjectCollection ses = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject row : x.getDynamicObjectCollection("entryentity")) {
                String ct = row.getString("changetype");
                // Additions append a row with only material and new quantity set.
                if ("C".equals(ct)) {
                    DynamicObject se = ses.addNew();
                    se.set("material", row.getLong("material"));
                    se.set("qty", row.getBigDecimal("newqty"));
                    continue;
                }
                // Scanning from the end keeps unvisited indexes stable when a row is removed; B
                // removes the matching row, any other type sets its quantity to newqty.
                for (int i = ses.size() - 1; i >= 0; i--) {
                    if (ses.get(i).getLong("id") == row.getLong("stockentryid")) {
                        if ("B".equals(ct)) {
                            ses.remove(i);
                        } else {
                            ses.get(i).set("qty", row.getBigDecimal("newqty"));
                        }
                    }
                }
            }
            // The list is saved before the bill; inside auditInTransaction an exception from
            // either save marks the transaction for rollback.
            x.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[] {stock});
            SaveServiceHelper.save(new DynamicObject[] {x});
        }
        // Replaces errormsg with the combined text.
        resultMap.put("errormsg", err.toString());
    }
}
