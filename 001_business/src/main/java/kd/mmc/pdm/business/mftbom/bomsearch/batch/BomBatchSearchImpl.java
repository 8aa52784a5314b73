/*
 * Runs one batch BOM search row described by a parameter map, either forward or backward depending
 * on querytype. exec dispatches to forward or back. Each builds filters from the parameters
 * (approved, enabled, valid on the search date, org base-data scope) and delegates to the forward
 * or backward search business. When a configured code has no matching BOM, forward instead expands
 * from the product configuration list. The result is either returned as a DataSet, or cached with
 * its cache id or error message stored in the distributed cache under querytype_uuid.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

/**
 * 批量BOM正查/反查的一行：按参数展开一个物料，结果放在 dataset，分布式计算时缓存后放 cacheid，出错放 message。
 */
public class BomBatchSearchImpl {

    private static final Log log = LogFactory.getLog(BomBatchSearchImpl.class);

    /**
     * The class holds no instance fields, so one shared instance serves every call; each call
     * builds its own search objects.
     */
    private static final BomBatchSearchImpl INSTANCE = new BomBatchSearchImpl();

    public static BomBatchSearchImpl getInstance() {
        return INSTANCE;
    }

    public JSONObject exec(Map<String, Object> params) {
        JSONObject ret = new JSONObject();
        try {
            // Any querytype other than "bombatchbacksearch" runs a forward search.
            DataSet set = "bombatchbacksearch".equals(params.get("querytype")) ? back(params) : forward(params);
            if ("true".equals(params.get("cacheredis"))) {
                // In cache mode the DataSet itself is not returned. Readers fetch the JSON holding
                // cacheid from key querytype_uuid.
                ret.put("cacheid", set.cache(new CacheHint()).getCacheId());
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-bombatchsearch")
                        .put(params.get("querytype") + "_" + params.get("uuid"), ret.toJSONString());
            } else {
                ret.put("dataset", set);
            }
        } catch (Exception e) {
            // Failures are not rethrown; the message is returned and, in cache mode, also stored
            // under the same key. A failure while storing it is only logged.
            log.error(e);
            ret.put("message", e.getMessage());
            if ("true".equals(params.get("cacheredis"))) {
                try {
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-bombatchsearch")
                            .put(params.get("querytype") + "_" + params.get("uuid"), ret.toJSONString());
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }
        return ret;
    }

    private QFilter[] baseFilters(Map<String, Object> params, Date date) {
        // Limits rows to status C, enabled BOMs, and entries valid on the date (validdate <= date
        // <= invaliddate), within the org's base-data scope.
        return new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                new QFilter("entry.entryvaliddate", "<=", date), new QFilter("entry.entryinvaliddate", ">=", date),
                BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", lng(params.get("orgid")))};
    }

    private DataSet forward(Map<String, Object> params) {
        // searchdate is taken as epoch milliseconds; a missing value becomes 0.
        Date date = new Date(lng(params.get("searchdate")));
        long matId = lng(params.get("materialid")), verId = lng(params.get("bomversionid")), codeId = lng(params.get("configurecodeid"));
        DynamicObject expandObj = load(params.get("bomexpandConfigId"), "mpdm_bomexpandconfig");
        DynamicObject codeObj = load(codeId, "bd_configuredcode");
        Map<String, TreeMap<Integer, Object>> map = BOMExpandConfigBusiness.getBomExpandConfig(expandObj == null ? -1L : expandObj.getLong("id"));
        String purpose = BOMExpandConfigBusiness.getPurPose(BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material", "id,configproperties"), codeObj, codeId);
        // A disabled version is replaced by -1 before it goes into the version filter.
        if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, date, "")) {
            verId = -1L;
        }
        QFilter[] all = baseFilters(params, date);
        // Without a version parameter, verId stays 0 and the filter is version = 0. BOM types come
        // from the purpose derived from the material and configured code.
        QFilter[] global = concat(all, new QFilter("version", "=", verId),
                new QFilter("type", "in", BOMExpandConfigBusiness.getBomTypeOfPurpose(map, purpose)), new QFilter("materialid", "=", matId));
        String props = (String) params.get("configproperties");
        // The configured-code filter is added only when the code loaded and configproperties is
        // neither empty nor "1".
        if (codeObj != null && props != null && !"".equals(props) && !"1".equals(props)) {
            global = concat(global, new QFilter("configuredcode", "=", codeId));
        }
        // levelcount must be a Number when present; 0 lets the business apply its default depth.
        int levelCount = params.get("levelcount") == null ? 0 : ((Number) params.get("levelcount")).intValue();
        // purchaseexpand is on unless it is exactly Boolean.FALSE; jumplevelexpand is on only when
        // it is exactly Boolean.TRUE.
        BomForwardSearchBusiness business = new BomForwardSearchBusiness("false", (BigDecimal) params.get("demandcount"), false, expandObj,
                !Boolean.FALSE.equals(params.get("purchaseexpand")), purpose, levelCount, Boolean.TRUE.equals(params.get("jumplevelexpand")));
        DataSet set;
        if (codeObj != null && !QueryServiceHelper.exists("pdm_mftbom", global)) {
            set = fromProductConfig(params, business, codeId, verId, date, levelCount);
        } else {
            set = business.getDataSet(all, global, (String) params.get("showtype"), Boolean.TRUE.equals(params.get("isshowlast")), date,
                    load(params.get("insteadnumid"), "mpdm_replaceno"), "", BOMExpandConfigBusiness.getExpandVerConfig(map), verId);
        }
        // Every row is tagged with the root material and configured code, so rows from different
        // batch requests can be told apart when combined.
        return set.addField("cast(" + matId + " as long)", "rootmaterialid").addField("cast(" + codeId + " as long)", "rootconfigcode");
    }

    /** 配置号没有BOM时，同单个正查一样按产品配置清单展开 */
    private DataSet fromProductConfig(Map<String, Object> params, BomForwardSearchBusiness business, long codeId, long verId, Date date, int levelCount) {
        JSONObject json = new JSONObject();
        json.put("searchTime", date);
        json.put("isNeedProRoute", false);
        json.put("model", "model_pdm");
        json.put("configCodeList", Collections.singletonList(codeId));
        json.put("org", lng(params.get("orgid")));
        json.put("matId", lng(params.get("materialid")));
        json.put("bomVer", verId);
        json.put("replaceNo", lng(params.get("insteadnumid")));
        json.put("purchaseExpand", !Boolean.FALSE.equals(params.get("purchaseexpand")));
        json.put("num", params.get("demandcount"));
        json.put("levelCount", levelCount);
        json.put("jumplevelExpand", Boolean.TRUE.equals(params.get("jumplevelexpand")));
        JSONObject ret = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(json.toJSONString());
        // The query with id -1 is used only to obtain the forward-search column layout for the
        // converted rows.
        RowMeta meta = business.getLeverDate(new QFilter[]{new QFilter("id", "=", -1L)}).getRowMeta();
        DataSet set = new BOMReportFromProConfigBusiness("").parseToDataSetFromJson(meta, ret, codeId);
        // Applies the same summary grouping as the BOM path, so both sources produce the same
        // shape.
        if ("B".equals(params.get("showtype"))) {
            set = set.groupBy(business.getShowTogeterItems().split(",")).sum("commonused").finish().orderBy(new String[]{"entrymaterialId"});
        }
        return set;
    }

    private DataSet back(Map<String, Object> params) {
        Date date = new Date(lng(params.get("searchdate")));
        long matId = lng(params.get("materialid")), verId = lng(params.get("bomversionid")), featureId = lng(params.get("featuretypeid"));
        DynamicObject expandObj = load(params.get("bomexpandConfigId"), "mpdm_bomexpandconfig");
        Map<String, TreeMap<Integer, Object>> map = BOMExpandConfigBusiness.getBomExpandConfig(expandObj == null ? -1L : expandObj.getLong("id"));
        if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, date, "")) {
            verId = -1L;
        }
        // For the backward search, the BOM-type restriction is part of the shared filters.
        QFilter[] all = concat(baseFilters(params, date), new QFilter("type", "in", BOMExpandConfigBusiness.getBomType(map)));
        int levelCount = params.get("levelcount") == null ? 0 : ((Number) params.get("levelcount")).intValue();
        BomBackwardSearchBusiness business = new BomBackwardSearchBusiness("false", (BigDecimal) params.get("demandcount"), false, levelCount, expandObj);
        // A mutable set is used because the feature branch adds materials to it.
        Set<Long> matIds = matId == 0L ? new HashSet<>() : new HashSet<>(Collections.singleton(matId));
        Set<Long> featureTypes = business.getFeatureTypeByMat(matIds);
        if (featureId != 0L) {
            featureTypes.add(featureId);
            // A feature type adds both itself and the materials belonging to it to the search.
            matIds.addAll(business.getFeatureTypeByMat(featureId));
        }
        // Each filter is null when its input is absent: no material, or no feature types.
        QFilter[] matFilter = matId == 0L ? null : concat(all,
                new QFilter("entry.entrymaterialid", "=", matId), new QFilter("entry.entryversion", "=", verId));
        QFilter[] featureFilter = featureTypes.isEmpty() ? null : concat(all, new QFilter("entry.featuretype", "in", featureTypes));
        // Only-last-level output is always off here. The boolean tells the business whether a
        // material was given.
        return business.getDataSet(all, matFilter, featureFilter, (String) params.get("showtype"), false, date,
                load(params.get("insteadnumid"), "mpdm_replaceno"), "", matId != 0L, matIds, verId);
    }

    private static QFilter[] concat(QFilter[] filters, QFilter... more) {
        // Returns a new array, leaving the input filters unchanged.
        return Stream.concat(Arrays.stream(filters), Arrays.stream(more)).toArray(QFilter[]::new);
    }

    private static DynamicObject load(Object id, String entity) {
        // A null or zero id gives null instead of loading.
        return lng(id) == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(lng(id), entity);
    }

    private static long lng(Object v) {
        // Unlike the forward search's helper, an empty string is parsed here and throws
        // NumberFormatException.
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }
}
