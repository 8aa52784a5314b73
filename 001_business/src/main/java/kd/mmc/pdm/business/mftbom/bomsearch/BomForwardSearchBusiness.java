/*
 * Expands a manufacturing BOM downward from one top material, one level at a time, and returns the
 * rows as a DataSet. getDataSet loads the first level and filters it by replace number, version
 * and replace group, then seeds quantities and ids. It then calls expand until a level yields no
 * rows. Each expand call queries the child BOMs of all current parents at once and records
 * parent-to-children links. addTree flattens those links depth-first, and show type B sums usage
 * per material. The seq counter and the stepped-quantity cache belong to the instance and are
 * never reset.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
 * BOM正向查询：从母件BOM逐层展开子项，按展开配置过滤BOM类型、替代编号和版本，计算每层用量。
 */
public class BomForwardSearchBusiness {

    /** "true"：展开所有下级，不受层次限制 */
    private final String isLeaf;
    /**
     * Top-level demand; null, zero or negative values become 1.
     */
    private final BigDecimal demandCount;
    private final boolean purchaseExpand;
    private final String purpose;
    /**
     * Depth limit used when isLeaf is not "true"; zero or negative values become 30.
     */
    private final int levelCount;
    private final boolean jumpLevelExpand;
    /**
     * Expand configuration, loaded with id -1 when no configuration object is given.
     */
    private final Map<String, TreeMap<Integer, Object>> expandConfigMap;
    /** 批量用量阶梯，按分录id */
    private Map<Long, List<DynamicObject>> qtyEntryMap;
    /**
     * Running counter appended to every randomId, so ids keep growing across getDataSet calls on
     * the same instance.
     */
    private int seq = 0;

    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean isTree) {
        // Defaults: no expand configuration, purchased materials expanded, purpose "A", default
        // depth, no jump-level expansion.
        this(isLeaf, demandCount, isTree, null, true, "A", 0, false);
    }

    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean isTree, DynamicObject expandConfigObj,
            boolean purchaseExpand, String purpose, int levelCount, boolean jumpLevelExpand) {
        this.isLeaf = isLeaf;
        this.demandCount = demandCount == null || demandCount.signum() <= 0 ? BigDecimal.ONE : demandCount;
        this.purchaseExpand = purchaseExpand;
        this.purpose = purpose;
        this.levelCount = levelCount <= 0 ? 30 : levelCount;
        this.jumpLevelExpand = jumpLevelExpand;
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(expandConfigObj == null ? -1L : expandConfigObj.getLong("id"));
    }

    /** 单层字段，每层都用这些列 */
    public String getSelectItems(String bomLevel) {
        // entryId is the entry id prefixed with "-", so appending it to longnumber builds a
        // dash-separated path. commonused and pcommonused start as the numerator and are
        // overwritten later, and convertrate is always 1.0.
        return "concat('',entry.seq) entrySeq,id,number,createorg,type,version bomVer,replaceno,concat('-',entry.id) entryId,entry.id entry_Id"
                + ",material materialInfo,materialid materialId,materialid materialname,configuredcode configCode,auxproperty"
                + ",entry.entrytype entrytype,entry.featuretype featuretype,entry.featuretype featuretypename,entry.entrymaterialattr entrymaterialattr"
                + ",entry.entryisjumplevel entryisjumplevel,entry.entryversion entryversion,entry.entryunit entryunit"
                + ",entry.entrymaterial entrymaterialInfo,entry.entrymaterialid entrymaterialId,entry.entrymaterialid entrymaterialname"
                + ",entry.entryconfiguredcode entryConfigCode,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator"
                + ",entry.entryqtytype entryqtytype,entry.entryauxproperty entryauxproperty,entry.entryvaliddate entryvaliddate"
                + ",entry.entryinvaliddate entryinvaliddate,entry.configproperties entryconfigproperties"
                + ",entry.entryqtynumerator commonused,entry.entryqtynumerator pcommonused,entry.entryscraprate entryscraprate"
                + ",entry.entryfixscrap entryfixscrap,concat('',entry.seq) bomlevel,'" + bomLevel + "' level,concat('',entry.id) longnumber"
                + ",entry.entryisreplace entryisreplace,entry.entryreplacegroup entryreplacegroup,1.0 convertrate";
    }

    /** 汇总展开时的分组字段 */
    public String getShowTogeterItems() {
        // tmpver carries the top BOM version, so rows reached under different top versions are not
        // summed together.
        return "entrymaterialId,entrymaterialattr,entryversion,entryunit,entryqtytype,entryauxproperty,featuretype,tmpver";
    }

    /** 按条件查询一层BOM明细 */
    public DataSet getLeverDate(QFilter[] filters) {
        // randomId is only a placeholder that getDataSet and expand replace. Ordering by entry
        // sequence keeps children in BOM entry order.
        return QueryServiceHelper.queryDataSet("BomForwardSearchBusiness", "pdm_mftbom",
                getSelectItems("1") + ",concat('',entry.id) randomId,version tmpver", filters, null).orderBy(new String[]{"entrySeq"});
    }

    /**
     * 展开数据：showType A 逐层列出，B 按子项汇总用量；isshowlast 只留末级。
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast,
            Date searchDate, DynamicObject insteadObj, String randomId, String verConfig, long bomVerId) {
        DataSet first = getLeverDate(globalDataFilter);
        // The row meta is kept from the first-level query so the result can be rebuilt with the
        // same columns after the rows are edited as maps.
        List<Map<String, Object>> list = MMCUtils.parseToList(first.copy());
        RowMeta rowMeta = first.getRowMeta();
        first.close();
        long replaceNo = insteadObj == null ? 0L : insteadObj.getLong("id");
        String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(expandConfigMap);
        // Replace config A filters by the given replace number. Config B also retries with replace
        // number 0 when the given number leaves no rows.
        if ("A".equals(repConfig) || "B".equals(repConfig)) {
            List<Map<String, Object>> tmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(list, expandConfigMap, purpose, replaceNo, "");
            if ("B".equals(repConfig) && replaceNo != 0L && tmp.isEmpty()) {
                tmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(list, expandConfigMap, purpose, 0L, "");
            }
            list = tmp;
        }
        long verId = bomVerId;
        // Version config B with no explicit version picks the latest version. A disabled version
        // is turned into -1 before versionFilter runs.
        if ("B".equals(verConfig) && bomVerId == 0L) {
            verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list, searchDate, "");
        }
        if (verId > 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
            verId = -1L;
        }
        list = BOMVersionFilterBusiness.versionFilter(list, verId, searchDate, "");
        list = BOMExpandConfigBusiness.replaceGroupFilter(list, searchDate, "");
        String prefix = randomId == null || randomId.isEmpty() ? "" : randomId + "-";
        // Seeds the first level against the demand. For example, demand 10 with a variable entry
        // of 2/1 gives commonused 20 and pcommonused 10.
        for (Map<String, Object> row : list) {
            row.put("commonused", qty(row, demandCount));
            row.put("pcommonused", demandCount);
            row.put("randomId", prefix + (++seq));
        }
        // Keyed by identity because the rows are HashMaps that keep changing through put. Their
        // equals and hashCode would shift after insertion, so lookups by value would miss.
        Map<Map<String, Object>, List<Map<String, Object>>> children = new IdentityHashMap<>();
        List<Map<String, Object>> parents = list;
        // Breadth-first: each pass returns only the newly expanded rows. More than 50 passes is
        // treated as a cycle and throws.
        for (int level = 1; !parents.isEmpty(); level++) {
            if (level > 50) {
                throw new KDBizException(PDMErrorCode.BOM_SEARCH_DEAD, ResManager.loadKDString("层级超过50层，将被判定为死循环。", "BomForwardSearchBusiness_0", "mmc-pdm-business"));
            }
            parents = expand(parents, allDataFilter, level, searchDate, replaceNo, repConfig, verConfig, children);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        addTree(list, children, rows, isshowlast);
        DataSet set = MMCUtils.parseToDataSet(getClass().getName(), rows, rowMeta);
        if ("B".equals(showType)) {
            // Summary mode groups by the getShowTogeterItems columns and sums commonused.
            set = set.groupBy(getShowTogeterItems().split(",")).sum("commonused").finish().orderBy(new String[]{"entrymaterialId"});
        }
        return set;
    }

    /** 深度优先输出，下级紧随本行；skipLinked 时跳过有下级的行（正查的非末级、反查的非顶层） */
    static void addTree(List<Map<String, Object>> rows, Map<Map<String, Object>, List<Map<String, Object>>> children,
            List<Map<String, Object>> out, boolean skipLinked) {
        // Rows with children are still recursed into when skipLinked is set; only the row itself
        // is left out. children holds only non-empty lists, so a non-null sub means the row really
        // has children.
        for (Map<String, Object> row : rows) {
            List<Map<String, Object>> sub = children.get(row);
            if (!skipLinked || sub == null) {
                out.add(row);
            }
            if (sub != null) {
                addTree(sub, children, out, skipLinked);
            }
        }
    }

    /** 展开一层，返回新一层的行 */
    private List<Map<String, Object>> expand(List<Map<String, Object>> parents, QFilter[] allDataFilter, int level, Date searchDate,
            long replaceNo, String repConfig, String verConfig, Map<Map<String, Object>, List<Map<String, Object>>> children) {
        List<Map<String, Object>> toExpand = new ArrayList<>(parents.size());
        Set<Long> mids = new HashSet<>();
        // Once the depth limit is reached, a row can still expand only when jumpLevelExpand is on
        // and its entry is flagged as jump-level.
        boolean limited = !"true".equals(isLeaf) && level >= levelCount;
        for (Map<String, Object> p : parents) {
            long matId = lng(p.get("entrymaterialId"));
            // Skips rows without a material, rows stopped by the depth limit, and, when
            // purchaseExpand is false, rows whose material attribute is "10040".
            if (matId <= 0L || (limited && !(jumpLevelExpand && Boolean.TRUE.equals(p.get("entryisjumplevel"))))
                    || (!purchaseExpand && "10040".equals(String.valueOf(p.get("entrymaterialattr"))))) {
                continue;
            }
            toExpand.add(p);
            mids.add(matId);
        }
        List<Map<String, Object>> next = new ArrayList<>();
        if (mids.isEmpty()) {
            return next;
        }
        Map<String, List<Map<String, Object>>> bomMap = new HashMap<>();
        for (Map<String, Object> c : MMCUtils.parseToList(getLeverDate((QFilter[]) ArrayUtils.add(allDataFilter, new QFilter("materialid", "in", mids))))) {
            bomMap.computeIfAbsent(lng(c.get("materialId")) + "_" + lng(c.get("configCode")) + "_" + lng(c.get("auxproperty")), k -> new ArrayList<>()).add(c);
        }
        Set<Long> types = BOMExpandConfigBusiness.getBomType(expandConfigMap);
        String dashes = "--".repeat(level);
        for (Map<String, Object> p : toExpand) {
            long matId = lng(p.get("entrymaterialId")), aux = lng(p.get("entryauxproperty")), code = lng(p.get("entryConfigCode"));
            List<Map<String, Object>> subs = new ArrayList<>();
            for (Map<String, Object> c : bomMap.getOrDefault(matId + "_" + code + "_" + aux, new ArrayList<>())) {
                if (types.contains(lng(c.get("type")))) {
                    // Each BOM row is copied, so a component used under several parents gets its
                    // own quantities, path and id.
                    subs.add(new HashMap<>(c));
                }
            }
            // The replace-number filter runs only when some row differs from the requested replace
            // number.
            if (subs.stream().anyMatch(c -> lng(c.get("replaceno")) != replaceNo)) {
                subs = BOMExpandConfigBusiness.replaceNoFilter(subs, expandConfigMap, replaceNo);
            }
            subs = BOMExpandConfigBusiness.replaceGroupFilter(subs, searchDate, "");
            long verId = lng(p.get("entryversion"));
            // With version config B the latest version is taken; otherwise the parent entry's
            // version is used. If that version is disabled, the parent gets no children.
            if ("B".equals(verConfig)) {
                verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(subs, searchDate, "");
            }
            if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
                continue;
            }
            final long ver = verId;
            if (subs.stream().anyMatch(c -> lng(c.get("bomVer")) != ver)) {
                subs = BOMVersionFilterBusiness.versionFilter(subs, verId, searchDate, "");
            }
            String cp = String.valueOf(p.get("entryconfigproperties"));
            // Configuration property 2 or 3 means purpose B; otherwise no configured code means A,
            // and a configured code means C.
            String childPurpose = "2".equals(cp) || "3".equals(cp) ? "B" : code == 0L ? "A" : "C";
            // When the remaining rows span several BOM types, only the priority type is kept.
            if (subs.stream().map(c -> lng(c.get("type"))).distinct().count() > 1) {
                long type = BOMExpandConfigBusiness.getPriorityBomType(subs, matId, verId, aux, code, expandConfigMap, childPurpose, "");
                subs = BOMExpandConfigBusiness.bomTypeFilter(subs, type, "");
            }
            if (subs.isEmpty()) {
                continue;
            }
            if (verId != 0L) {
                // Writes the resolved version back onto the parent row, so the output shows the
                // version actually expanded.
                p.put("entryversion", verId);
            }
            BigDecimal pQty = (BigDecimal) p.get("commonused");
            for (Map<String, Object> c : subs) {
                String longNumber = p.get("longnumber") + String.valueOf(c.get("entryId"));
                // Detects a cycle when the entry already appears on the parent's path. For
                // example, path "5-7" becomes "-5-7-", which contains "-5-", so child entry 5
                // throws.
                if (("-" + p.get("longnumber") + "-").contains(c.get("entryId") + "-")) {
                    throw new KDBizException(PDMErrorCode.BOM_SEARCH_DEAD, String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomForwardSearchBusiness_1", "mmc-pdm-business"), c.get("number")));
                }
                c.put("commonused", qty(c, pQty));
                c.put("pcommonused", pQty);
                // bomlevel joins entry sequences, such as "1-3". At loop level 1 the children get
                // level "--2", and at level 2 they get "----3".
                c.put("bomlevel", p.get("bomlevel") + "-" + c.get("entrySeq"));
                c.put("level", dashes + (level + 1));
                c.put("longnumber", longNumber);
                c.put("randomId", p.get("randomId") + "-" + (++seq));
                c.put("tmpver", p.get("tmpver"));
            }
            // Links are stored only for parents that produced children, because the empty case
            // continued earlier.
            children.put(p, subs);
            next.addAll(subs);
        }
        return next;
    }

    /** 子项用量：A 变动 = 父需求 × 分子/分母，B 固定 = 分子/分母，C 阶梯按批量范围取分子分母 */
    private BigDecimal qty(Map<String, Object> row, BigDecimal parentQty) {
        BigDecimal num = dec(row.get("entryqtynumerator")), den = dec(row.get("entryqtydenominator"));
        String type = String.valueOf(row.get("entryqtytype"));
        boolean fix = "B".equals(type);
        // For stepped quantities, the first step whose range start <= parentQty < end supplies the
        // numerator, denominator and fixed flag. These are also written back to the row; if no
        // step matches, the row's own variable ratio is used.
        if ("C".equals(type)) {
            for (DynamicObject step : getQtyEntry(lng(row.get("entry_Id")))) {
                if (step.getBigDecimal("qtyentrybatchstartqty").compareTo(parentQty) <= 0 && step.getBigDecimal("qtyentrybatchendqty").compareTo(parentQty) > 0) {
                    num = step.getBigDecimal("qtyentryqtynumerator");
                    den = step.getBigDecimal("qtyentryqtydenominator");
                    fix = step.getBoolean("qtyentryisstepfix");
                    row.put("entryqtynumerator", num);
                    row.put("entryqtydenominator", den);
                    break;
                }
            }
        }
        // A zero denominator is treated as 1 instead of failing the division.
        if (den.signum() == 0) {
            den = BigDecimal.ONE;
        }
        // Division keeps 10 significant digits. With parent quantity 10 and ratio 3/4, variable
        // use gives 7.5 and fixed use gives 0.75, before the conversion rate is applied.
        BigDecimal q = (fix ? num : parentQty.multiply(num)).divide(den, new MathContext(10));
        return q.multiply(row.get("convertrate") == null ? BigDecimal.ONE : dec(row.get("convertrate"))).stripTrailingZeros();
    }

    private List<DynamicObject> getQtyEntry(long entryId) {
        // The first call loads the steps of every stepped entry across all BOMs and keeps them for
        // the life of the instance.
        if (qtyEntryMap == null) {
            qtyEntryMap = new HashMap<>();
            String fields = "entry.id entryId,entry.qtyentry.qtyentrybatchstartqty qtyentrybatchstartqty,entry.qtyentry.qtyentrybatchendqty qtyentrybatchendqty"
                    + ",entry.qtyentry.qtyentryisstepfix qtyentryisstepfix,entry.qtyentry.qtyentryqtynumerator qtyentryqtynumerator,entry.qtyentry.qtyentryqtydenominator qtyentryqtydenominator";
            for (DynamicObject o : QueryServiceHelper.query("pdm_mftbom", fields, new QFilter[]{new QFilter("entry.entryqtytype", "=", "C")})) {
                qtyEntryMap.computeIfAbsent(o.getLong("entryId"), k -> new ArrayList<>()).add(o);
            }
        }
        return qtyEntryMap.getOrDefault(entryId, new ArrayList<>());
    }

    static long lng(Object v) {
        // Null and empty string give 0, and numbers are truncated. Any other non-numeric text
        // throws NumberFormatException.
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    static BigDecimal dec(Object v) {
        // Null counts as zero; other non-BigDecimal values are parsed from their string form.
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
