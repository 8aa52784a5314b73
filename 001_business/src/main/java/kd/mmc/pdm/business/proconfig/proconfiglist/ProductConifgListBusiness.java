/*
 * Answers a configuration-list query for several configuration codes. For each code it returns
 * either a failure entry or a flattened tree built from the saved treeentryentity rows. buildTree
 * walks the rows once in stored order and keeps the rows it has emitted in byId, so a row can only
 * be emitted after its parent; each row's sequence path and quantity are derived from the parent's
 * output row. A failure for one code does not stop the others, and the top-level status is always
 * success.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 产品配置清单：按配置号取已选配的清单树，算出每个节点的层次序号和需求数量。
 */
public class ProductConifgListBusiness {

    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 参数：configCodeList 配置号，matId 产品（0 不限），num 需求数量，levelCount 展开层数，purchaseExpand 是否展开外购件，org 组织。
     * 返回 {status, data:{配置号:{status, errorMsg, treeentryentity:[节点]}}}，节点 pid 为 "0" 的是产品本身。
     */
    public JSONObject getProdConfigListByFeature(String paramJson) {
        JSONObject params = JSONObject.parseObject(paramJson);
        // Defaults: num 1, levelCount 30, and purchaseExpand true unless it is explicitly false.
        BigDecimal num = params.getBigDecimal("num") == null ? BigDecimal.ONE : params.getBigDecimal("num");
        long matId = params.getLongValue("matId");
        int levelCount = params.getIntValue("levelCount") <= 0 ? 30 : params.getIntValue("levelCount");
        boolean purchaseExpand = !Boolean.FALSE.equals(params.getBoolean("purchaseExpand"));
        JSONObject data = new JSONObject();
        for (Object code : params.getJSONArray("configCodeList")) {
            JSONObject ret = new JSONObject();
            // Each code must parse as a long. A non-numeric code throws and aborts the whole call
            // instead of producing a per-code failure.
            QFilter filter = new QFilter("masterconfigcode", "=", Long.parseLong(code.toString()));
            // A matId of 0 or less means no material filter.
            if (matId > 0L) {
                filter.and(new QFilter("materielno", "=", matId));
            }
            DynamicObject config = BusinessDataServiceHelper.loadSingle("pdm_productconfigure", new QFilter[]{filter});
            if (config == null) {
                // The exception is only built for its message and stack trace; it is never thrown.
                KDBizException e = new KDBizException(ResManager.loadKDString("配置号没有产品配置清单。", "ProductConifgListBusiness_0", "mmc-pdm-business"));
                ret.put("status", "failed");
                ret.put("errorMsg", e.getMessage());
                ret.put("StackTrace", e.getStackTrace());
            } else {
                ret.put("status", "success");
                ret.put("treeentryentity", buildTree(config, num, levelCount, purchaseExpand, params.getLongValue("org")));
            }
            data.put(code.toString(), ret);
        }
        JSONObject result = new JSONObject();
        result.put("status", "success");
        result.put("data", data);
        return result;
    }

    private JSONArray buildTree(DynamicObject config, BigDecimal num, int levelCount, boolean purchaseExpand, long orgId) {
        JSONArray rows = new JSONArray();
        Map<Long, JSONObject> byId = new HashMap<>();
        Map<Long, Integer> childCount = new HashMap<>();
        DynamicObject org = config.getDynamicObject("createorg");
        for (DynamicObject entry : config.getDynamicObjectCollection("treeentryentity")) {
            long pid = entry.getLong("pid");
            JSONObject parent = byId.get(pid);
            // A non-root row is dropped when its parent was not emitted, when it is unchecked, or
            // when its parent's depth exceeds levelCount, depth being the number of dot parts in
            // entryseq. It is also dropped when purchaseExpand is false and the parent is a
            // purchased non-root item. With levelCount 2, rows 1, 1.x and 1.x.y are emitted, but
            // nothing below 1.x.y. Roots are never filtered, not even by checkbox.
            if (pid != 0L && (parent == null || !entry.getBoolean("checkbox") || parent.getString("entryseq").split("\\.").length > levelCount
                    || !purchaseExpand && parent.getLongValue("pid") != 0L && isPurchase(parent.getLongValue("entrymaterial_id"), orgId))) {
                continue;
            }
            DynamicObject mat = entry.getDynamicObject("entrymaterial");
            BigDecimal numerator = entry.getBigDecimal("entryqtynumerator"), denominator = entry.getBigDecimal("entryqtydenominator");
            BigDecimal parentQty = parent == null ? num : parent.getBigDecimal("entryqty");
            JSONObject row = new JSONObject();
            // seq counts emitted children per pid, starting at 1, so skipped rows leave no gaps.
            // Roots all share pid 0, but they always get entryseq "1" anyway.
            int seq = childCount.merge(pid, 1, Integer::sum);
            row.put("id", entry.getLong("id"));
            row.put("pid", pid);
            row.put("entryseq", parent == null ? "1" : parent.getString("entryseq") + "." + seq);
            row.put("pmaterial", parent == null ? 0L : parent.getLongValue("entrymaterial_id"));
            row.put("pversion", 0L);
            row.put("entrymaterial_id", mat == null ? 0L : mat.getLong("id"));
            // Manufacturing info is read for the org from the request, while createorg below is
            // the list's own org.
            DynamicObject mft = mat == null ? null : MaterialMftQueryHelper.getDataCacheByMaterialID(mat.getLong("id"), orgId, null);
            row.put("entrymaterialattr", mft == null ? null : mft.getString("materialattr"));
            row.put("entryversion", entry.getLong("entryversion"));
            row.put("entryunit", entry.getLong("entryunit"));
            row.put("entryqtynumerator", numerator);
            row.put("entryqtydenominator", denominator);
            row.put("parentqty", parentQty);
            // A root's quantity is num. A child's quantity is the parent quantity times numerator
            // divided by denominator, to 10 significant digits: a parent of 4 with 3/2 gives 6. A
            // zero denominator falls back to num instead of dividing.
            row.put("entryqty", parent == null || denominator.signum() == 0 ? num : parentQty.multiply(numerator).divide(denominator, new MathContext(10)));
            row.put("entryqtytype", "A");
            row.put("entrytype", "A");
            row.put("featuretype", 0L);
            row.put("convertrate", BigDecimal.ONE);
            row.put("entryauxproperty", entry.getLong("entryauxproperty"));
            row.put("superbomentryid", entry.getLong("superbomentryid"));
            row.put("number", config.getString("number"));
            row.put("createorg", org == null ? 0L : org.getLong("id"));
            byId.put(entry.getLong("id"), row);
            rows.add(row);
        }
        return rows;
    }

    /** 与BOM展开一致：物料生产信息的物料属性为外购（10040）的不再展开下级 */
    private boolean isPurchase(long materialId, long orgId) {
        // Uses the same org as the row's material attribute. Missing manufacturing info counts as
        // not purchased.
        DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterialID(materialId, orgId, null);
        return mft != null && "10040".equals(mft.getString("materialattr"));
    }
}
