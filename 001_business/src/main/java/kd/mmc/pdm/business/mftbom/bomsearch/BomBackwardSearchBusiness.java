/*
 * Finds every BOM that uses a material or feature type, level by level upward, and the parent
 * quantity needed at each level. getDataSet queries the first level, turns feature-type rows into
 * the searched material, filters each child's rows with the expand configuration, then repeats
 * up() to find the parents of the parents while recording parent-child links in an identity map.
 * Those links are then flattened into a data set that can be grouped by top parent. Parent
 * quantities are derived from each entry's numerator and denominator by qty, and endless loops are
 * stopped by depth and self-reference checks.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM反向查询：从子项（物料或特征类）逐层向上找出所有使用它的母件BOM，累计用量。
 */
public class BomBackwardSearchBusiness {

    /** "true"：向上查所有层，不受层次限制 */
    private final String isLeaf;
    private final BigDecimal demandCount;
    /**
     * Upward steps stop once the loop counter reaches this value, unless isLeaf is "true".
     */
    private final int levelCount;
    /**
     * Expand settings loaded once in the constructor and used to filter every level's rows.
     */
    private final Map<String, TreeMap<Integer, Object>> expandConfigMap;
    /**
     * Never reset, so every row created by this instance, across calls, gets a new number in its
     * randomId.
     */
    private int seq = 0;

    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean isTree) {
        this(isLeaf, demandCount, isTree, 0, null);
    }

    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean isTree, int levelCount, DynamicObject expandConfigObj) {
        this.isLeaf = isLeaf;
        // A missing, zero or negative demand is treated as 1.
        this.demandCount = demandCount == null || demandCount.signum() <= 0 ? BigDecimal.ONE : demandCount;
        // A non-positive level count falls back to 30.
        this.levelCount = levelCount <= 0 ? 30 : levelCount;
        // Without a configuration object, the id -1 is used to load the settings.
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(expandConfigObj == null ? -1L : expandConfigObj.getLong("id"));
    }

    /** 单层字段：母件在 materialId，子项在 entrymaterialId */
    public String getSelectItems(String bomLevel) {
        // Some columns are selected more than once under different aliases, such as the numerator
        // as commonused and pcommonused, so that later steps can overwrite one copy while keeping
        // the other; bomLevel goes into the text as a literal level value.
        return "concat('',entry.seq) entrySeq,id,number,createorg,type,version,version bomVer,replaceno,entry.id entry_Id"
                + ",materialid materialId,materialid materialname,materialid productMaterialId,configuredcode pconfigCode,auxproperty"
                + ",entry.entrytype entrytype,entry.featuretype featuretype,entry.featuretype featuretypename"
                + ",entry.entrymaterialattr entrymaterialattr,entry.entryversion entryversion,entry.entryunit entryunit,entry.entryunit unit"
                + ",entry.entrymaterialid entrymaterialId,entry.entrymaterialid entrymaterialname,entry.entryconfiguredcode entryConfigCode"
                + ",entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,entry.entryqtytype entryqtytype"
                + ",entry.entryauxproperty entryauxproperty,entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate"
                + ",entry.entryqtynumerator commonused,entry.entryqtynumerator pcommonused,concat('',entry.seq) bomlevel,'" + bomLevel + "' level"
                + ",concat('',entry.id) randomId,version tmpver,entry.entryisreplace entryisreplace,entry.entryreplacegroup entryreplacegroup";
    }

    /** 物料所属的特征类（配置方案中的特征） */
    public Set<Long> getFeatureTypeByMat(Set<Long> matIds) {
        Set<Long> ret = new HashSet<>();
        for (DynamicObject o : QueryServiceHelper.query("pdm_proconfigscheme", "featureinfo.featuretype ft", new QFilter[]{new QFilter("materielnum", "in", matIds)})) {
            // A zero feature type id from the query is skipped.
            if (o.getLong("ft") != 0L) {
                ret.add(o.getLong("ft"));
            }
        }
        return ret;
    }

    /** 特征类对应的物料 */
    public Set<Long> getFeatureTypeByMat(long featureTypeId) {
        Set<Long> ret = new HashSet<>();
        // Returns the materials whose configuration scheme contains the given feature type.
        for (DynamicObject o : QueryServiceHelper.query("pdm_proconfigscheme", "materielnum", new QFilter[]{new QFilter("featureinfo.featuretype", "=", featureTypeId)})) {
            ret.add(o.getLong("materielnum"));
        }
        return ret;
    }

    /** 第一层：直接使用物料的BOM分录，加上使用其特征类的分录 */
    public DataSet getFirstLevelData(QFilter[] matDataFilter, QFilter[] featureDataFilter) {
        DataSet set = null;
        // The material and feature queries are unioned, a null filter array is skipped, and the
        // result is null when both are null.
        for (QFilter[] filters : new QFilter[][]{matDataFilter, featureDataFilter}) {
            if (filters != null) {
                DataSet one = QueryServiceHelper.queryDataSet("BomBackwardSearchBusiness", "pdm_mftbom", getSelectItems("1"), filters, "entrySeq");
                set = set == null ? one : set.union(one);
            }
        }
        return set;
    }

    /** 特征类分录换成所查的物料，使后续按物料向上查 */
    public List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> list, Set<Long> matIdSet) {
        if (list == null || matIdSet == null || matIdSet.isEmpty()) {
            return list;
        }
        // Only the first material the set's iterator yields is used, so with several materials the
        // choice depends on the set's order.
        Long matId = matIdSet.iterator().next();
        for (Map<String, Object> row : list) {
            // Only option entries (type B) without a material are rewritten, so the next level
            // searches for parents of the material.
            if ("B".equals(row.get("entrytype")) && BomForwardSearchBusiness.lng(row.get("entrymaterialId")) == 0L) {
                row.put("entrymaterialId", matId);
                row.put("entrymaterialname", matId);
            }
        }
        return list;
    }

    /**
     * 反查数据：showtype A 逐层列出，B 按母件汇总，C 只列最顶层母件；isshowlast 同 C 只留顶层。
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] matDataFilter, QFilter[] featureDataFilter, String showtype, boolean isshowlast,
            Date searchDate, DynamicObject insteadObj, String randomId, boolean isMat, Set<Long> matIdSet, long versionId) {
        long replaceNo = insteadObj == null ? 0L : insteadObj.getLong("id");
        DataSet first = getFirstLevelData(matDataFilter, featureDataFilter);
        RowMeta meta = first.getRowMeta();
        List<Map<String, Object>> list = new ArrayList<>();
        // First-level rows are grouped by child material and filtered for each child, then joined
        // back into one list.
        for (List<Map<String, Object>> one : filterByChild(featureTypeToMat(MMCUtils.parseToList(first), matIdSet), meta, searchDate, replaceNo).values()) {
            list.addAll(one);
        }
        // With randomId "R", first-level rows get ids such as "R-1" and their parents ids such as
        // "R-1-4"; without one they start at "1".
        String prefix = randomId == null || randomId.isEmpty() ? "" : randomId + "-";
        for (Map<String, Object> row : list) {
            row.put("pcommonused", demandCount);
            // Each first-level row's commonused becomes the parent quantity needed for the demand,
            // found through qty.
            row.put("commonused", qty(row, demandCount));
            row.put("randomId", prefix + (++seq));
        }
        Map<Map<String, Object>, List<Map<String, Object>>> parents = new IdentityHashMap<>();
        List<Map<String, Object>> level = list;
        // Runs while the current level is not empty and, unless isLeaf is "true", while i is below
        // levelCount; with the default 30 that is up to 29 upward steps.
        for (int i = 1; !level.isEmpty() && ("true".equals(isLeaf) || i < levelCount); i++) {
            // With isLeaf "true" the only limit is this guard, which throws once a 51st step would
            // start.
            if (i > 50) {
                throw new KDBizException(PDMErrorCode.BOM_SEARCH_DEAD, ResManager.loadKDString("层级超过50层，将被判定为死循环。", "BomForwardSearchBusiness_0", "mmc-pdm-business"));
            }
            level = up(level, allDataFilter, i, searchDate, replaceNo, meta, parents);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Showtype C and isshowlast both keep only the top-level parents.
        boolean top = "C".equals(showtype) || isshowlast;
        // The parent links collected in up() are flattened into rows, starting from the first
        // level.
        BomForwardSearchBusiness.addTree(list, parents, rows, top);
        DataSet set = MMCUtils.parseToDataSet(getClass().getName(), rows, meta);
        if ("B".equals(showtype) || "C".equals(showtype)) {
            // B and C sum commonused per parent material, version, auxiliary property and org, and
            // sort by material.
            set = set.groupBy(new String[]{"materialId", "materialname", "bomVer", "tmpver", "auxproperty", "createorg"}).sum("commonused").finish().orderBy(new String[]{"materialId"});
        }
        return set;
    }

    /** 找出本层母件的上一层母件 */
    private List<Map<String, Object>> up(List<Map<String, Object>> rows, QFilter[] allDataFilter, int level, Date searchDate, long replaceNo,
            RowMeta meta, Map<Map<String, Object>, List<Map<String, Object>>> parents) {
        // The parents found at this level become the children searched for at the next level.
        Set<Long> mids = new HashSet<>();
        for (Map<String, Object> row : rows) {
            mids.add(BomForwardSearchBusiness.lng(row.get("materialId")));
        }
        // Only BOMs that have one of those materials in an entry are queried.
        QFilter[] filters = (QFilter[]) ArrayUtils.add(allDataFilter, new QFilter("entry.entrymaterialid", "in", mids));
        DataSet upSet = QueryServiceHelper.queryDataSet("BomBackwardSearchBusiness", "pdm_mftbom", getSelectItems("1"), filters, "entrySeq");
        Map<Long, List<Map<String, Object>>> byChild = filterByChild(MMCUtils.parseToList(upSet), meta, searchDate, replaceNo);
        // Level 2 gives "----", and its rows get the level text "----3".
        String dashes = "--".repeat(level);
        List<Map<String, Object>> next = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            long ver = BomForwardSearchBusiness.lng(row.get("bomVer"));
            List<Map<String, Object>> sup = new ArrayList<>();
            for (Map<String, Object> u : byChild.getOrDefault(BomForwardSearchBusiness.lng(row.get("materialId")), new ArrayList<>())) {
                long entryVer = BomForwardSearchBusiness.lng(u.get("entryversion"));
                // An entry with a version is used only when it matches the child row's BOM
                // version; an entry without one (0) matches any version.
                if (entryVer != 0L && entryVer != ver) {
                    continue;
                }
                // Stops with an error when a branch is more than 50 ids deep, or when a parent
                // BOM's material equals the row's own child material, because the search would
                // then never finish.
                if (String.valueOf(row.get("randomId")).split("-").length > 50 || u.get("materialId").equals(row.get("entrymaterialId"))) {
                    throw new KDBizException(PDMErrorCode.BOM_SEARCH_DEAD, String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomForwardSearchBusiness_1", "mmc-pdm-business"), u.get("number")));
                }
                // Copied per child row, because the same queried row can be the parent of several
                // rows and each branch needs its own quantity and ids.
                Map<String, Object> c = new HashMap<>(u);
                BigDecimal qty = (BigDecimal) row.get("commonused");
                c.put("pcommonused", qty);
                // For example, a child needing 10 in an entry with numerator 2 and denominator 1
                // gives a parent quantity of 5.
                c.put("commonused", qty(c, qty));
                // The path grows by the entry seq, for example "3" then "3-2".
                c.put("bomlevel", row.get("bomlevel") + "-" + c.get("entrySeq"));
                c.put("level", dashes + (level + 1));
                c.put("randomId", row.get("randomId") + "-" + (++seq));
                sup.add(c);
            }
            if (!sup.isEmpty()) {
                // The map is keyed by identity, so two child rows with equal content still keep
                // separate parent lists.
                parents.put(row, sup);
                next.addAll(sup);
            }
        }
        return next;
    }

    /** 按子项物料分别过滤：同一母件用到本层多个物料时，每个物料的分支都保留 */
    private Map<Long, List<Map<String, Object>>> filterByChild(List<Map<String, Object>> rows, RowMeta meta, Date searchDate, long replaceNo) {
        Map<Long, List<Map<String, Object>>> byChild = new LinkedHashMap<>();
        for (Map<String, Object> u : rows) {
            // The insertion-ordered map keeps children in the order they were read.
            byChild.computeIfAbsent(BomForwardSearchBusiness.lng(u.get("entrymaterialId")), k -> new ArrayList<>()).add(u);
        }
        for (Map.Entry<Long, List<Map<String, Object>>> e : byChild.entrySet()) {
            DataSet one = MMCUtils.parseToDataSet(getClass().getName(), e.getValue(), meta);
            // The expand-configuration filter runs separately for each child, so a BOM that uses
            // several of this level's materials keeps a branch for each of them.
            e.setValue(MMCUtils.parseToList(BOMExpandConfigBusiness.backFilterByExpandConfig(one, searchDate, replaceNo, expandConfigMap)));
        }
        return byChild;
    }

    /** 母件用量：子项需求 × 分母/分子，固定用量时按一个母件 */
    private BigDecimal qty(Map<String, Object> row, BigDecimal childQty) {
        BigDecimal num = BomForwardSearchBusiness.dec(row.get("entryqtynumerator")), den = BomForwardSearchBusiness.dec(row.get("entryqtydenominator"));
        // Fixed quantity (type B) or a zero numerator gives a parent quantity of 1, which also
        // prevents division by zero.
        if ("B".equals(row.get("entryqtytype")) || num.signum() == 0) {
            return BigDecimal.ONE;
        }
        // The division keeps 10 significant digits, and trailing zeros are removed, so 5.000
        // becomes 5.
        return childQty.multiply(den).divide(num, new MathContext(10)).stripTrailingZeros();
    }
}
