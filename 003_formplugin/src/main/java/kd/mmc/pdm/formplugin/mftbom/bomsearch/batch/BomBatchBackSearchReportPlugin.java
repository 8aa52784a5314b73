/*
 * Runs a batch backward BOM search and returns its report rows as one DataSet. Each row of the
 * "queryentry" custom parameter becomes a parameter map. When the system parameter is on and more
 * than one row is queried, each map is queued as an event on a distributed BatchTask and the
 * results are read back afterwards by key; otherwise each map is executed in-process through
 * BomBatchSearchImpl. Each row's JSON result is folded into DataSets by the inherited
 * buildDataSet, and these are merged, unioned, org-adjusted and renamed. Empty input or no result
 * gives a zero-row DataSet whose columns come from a query that matches no BOM.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

/**
 * Backward-search variant of the batch BOM report; it relies on inherited helpers for building,
 * merging, renaming and result retrieval.
 */
public class BomBatchBackSearchReportPlugin extends BomBatchSearchReportPlugin {

    private static final Log logger = LogFactory.getLog(BomBatchBackSearchReportPlugin.class);

    @Override
    public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {
        // Only the parent query's side effects are kept here; its returned DataSet is not used.
        super.doQuery(param, obj);
        FilterInfo filterInfo = param.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        // 查询日期
        Date searchDate = filterInfo.getDate("searchdate");
        // 展开类型
        String showtype = filterInfo.getString("showtype");
        // BOM展开配置
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        // 展开层级
        int levelCount = filterInfo.getInt("levelcount");
        Map<String, Object> customParamMap = param.getCustomParam();
        // A missing custom parameter map and a missing or empty entry list both lead to the empty
        // result.
        DynamicObjectCollection queryColl = customParamMap == null ? null : (DynamicObjectCollection) customParamMap.get("queryentry");
        if (queryColl == null || queryColl.isEmpty()) {
            logger.error("--------------BomBatchBackSearchReportPlugin------queryColl is null----");
            // 组织成空的结果集返回
            return buildNullResult(param, obj);
        }
        boolean isBatchCompute = isBatchCompute();
        StringBuilder errorSb = new StringBuilder();
        DataSet dataSet = null;
        List<DataSet> nextDataSetList = new ArrayList<>(16);
        int querySize = queryColl.size();
        Map<Integer, String> uuidMap = new HashMap<>(16);
        // One id is generated per row, so index i ties each row to the key its result is stored
        // and fetched under.
        long[] uuids = genUUIds(querySize);
        String rowMsgMaterial = ResManager.loadKDString("第“%1$s”行分录物料“%2$s”。", "BomBatchBackSearchReportPlugin_0", "mmc-pdm-formplugin", new Object[0]);
        // Both templates hold the same text under different resource keys, so material rows and
        // feature-type rows can be translated separately.
        String rowMsgfeatureType = ResManager.loadKDString("第“%1$s”行分录物料“%2$s”。", "BomBatchBackSearchReportPlugin_1", "mmc-pdm-formplugin", new Object[0]);
        // With batch compute enabled, a single row still runs locally; for example, 1 row gives
        // false and 3 rows give true.
        boolean isRedisCache = isBatchCompute && querySize > 1;
        BatchTask task = null;
        if (isRedisCache) {
            task = BatchTask.create(getTaskName());
            task.setQueueName(BatchQueryUtils.getBatchConsumerQueue());
            task.registBizClass(BomBatchSearchTaskEvent.class);
            // The timeout is 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
            task.setTimeOut(1000 * 60 * 60L);
        }
        for (int i = 0; i < querySize; i++) {
            DynamicObject queryDy = (DynamicObject) queryColl.get(i);
            DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
            DynamicObject bomVerObj = queryDy.getDynamicObject("querybomversion");
            DynamicObject featureTypeObj = queryDy.getDynamicObject("queryfeaturetype");
            DynamicObject insteadObj = queryDy.getDynamicObject("queryinsteadnum");
            BigDecimal demandCount = queryDy.getBigDecimal("queryqty");
            // 行提示信息
            String rowMsgString = "";
            // A row without a material must carry a feature type, because the else branch reads
            // its number directly.
            if (materialObj != null) {
                rowMsgString = String.format(rowMsgMaterial, (i + 1), materialObj.getString("number"));
            } else {
                rowMsgString = String.format(rowMsgfeatureType, (i + 1), featureTypeObj.getString("number"));
            }
            Map<String, Object> queryParamMap = new HashMap<>(32);
            String uuid = String.valueOf(uuids[i]);
            queryParamMap.put("uuid", uuid);
            queryParamMap.put("querytype", "bombatchbacksearch");
            queryParamMap.put("cacheredis", isRedisCache ? "true" : "false");
            queryParamMap.put("orgid", org.getLong("id"));
            // Missing references are sent as 0 rather than null, for material, BOM version,
            // instead number, feature type and expand config alike.
            queryParamMap.put("materialid", materialObj == null ? 0 : materialObj.getLong("id"));
            queryParamMap.put("bomversionid", bomVerObj == null ? 0 : bomVerObj.getLong("id"));
            queryParamMap.put("insteadnumid", insteadObj == null ? 0 : insteadObj.getLong("id"));
            queryParamMap.put("featuretypeid", featureTypeObj == null ? 0 : featureTypeObj.getLong("id"));
            queryParamMap.put("showtype", showtype);
            queryParamMap.put("demandcount", demandCount);
            // searchdate must be set on the filter, since getTime is called without a null check;
            // it is sent as epoch milliseconds.
            queryParamMap.put("searchdate", searchDate.getTime());
            queryParamMap.put("bomexpandConfigId", bomExpandConfigObj == null ? 0 : bomExpandConfigObj.getLong("id"));
            queryParamMap.put("levelcount", levelCount);
            if (!isRedisCache) {
                // 非分布式计算处理
                JSONObject result = BomBatchSearchImpl.getInstance().exec(queryParamMap);
                // buildDataSet takes the running DataSet and returns the updated one, appending
                // row errors to errorSb and extra DataSets to nextDataSetList.
                dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
            } else {
                // The uuid is kept per row index so the second loop can fetch each row's result in
                // the original row order.
                uuidMap.put(i, uuid);
                if (task != null) {
                    task.addEvent(queryParamMap);
                }
            }
        }
        if (isRedisCache && task != null) {
            boolean successful = true;
            long startTime = System.currentTimeMillis();
            String errorMsg = "";
            try {
                logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
                logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
                // Results are read only after this call returns, and the elapsed time logged below
                // is measured across it.
                task.startTask();
                logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度结束...");
                logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度结束...");
            } catch (Exception e) {
                logger.error("BomBatchBackSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
                logger.error("BomBatchBackSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            } finally {
                // The task is terminated in every case, whether startTask succeeded or threw.
                task.terminate();
            }
            if (!successful) {
                // Any failure in distributed execution aborts the whole report with the exception
                // text; no partial results are returned.
                throw new KDBizException(String.format(ResManager.loadKDString("BOM进行分布式展开运算失败，请查看日志%1$s。", "BomBatchBackSearchReportPlugin_2", "mmc-pdm-formplugin", new Object[0]), errorMsg));
            }
            // 异步分布式计算结果获取并构造结果集
            long enddate = System.currentTimeMillis() - startTime;
            logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + enddate +"ms");
            logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + enddate +"ms");
            for (int i = 0; i < querySize; i++) {
                DynamicObject queryDy = (DynamicObject) queryColl.get(i);
                DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
                DynamicObject featureTypeObj = queryDy.getDynamicObject("queryfeaturetype");
                // 行提示信息
                String rowMsgString = "";
                if (materialObj != null) {
                    rowMsgString = String.format(rowMsgMaterial, (i + 1), materialObj.getString("number"));
                } else {
                    rowMsgString = String.format(rowMsgfeatureType, (i + 1), featureTypeObj.getString("number"));
                }
                String uuid = uuidMap.get(i);
                // The key is built from the same querytype and uuid that were put into the row's
                // event map, for example "bombatchbacksearch_" followed by the row's uuid.
                JSONObject result = getResultJsonObject("bombatchbacksearch" + "_" + uuid);
                dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
            }
        }

        // 处理结果集
        if (dataSet == null) {
            // Even when every row produced no data, the collected row errors are still shown to
            // the user through the query message.
            if (errorSb != null && errorSb.length() > 0) {
                param.setMessage(errorSb.toString());
            }
            // Extra DataSets are closed before returning the empty result as well.
            closeNextDatas(nextDataSetList);
            return buildNullResult(param, obj);
        }
        if (nextDataSetList != null && !nextDataSetList.isEmpty()) {
            // The fields of the main DataSet are aligned with the extra DataSets before union,
            // which combines them into one result.
            dataSet = mergeDataSetField(dataSet, nextDataSetList);
            DataSet[] nextDatas = nextDataSetList.toArray(new DataSet[nextDataSetList.size()]);
            dataSet = dataSet.union(nextDatas);
        }
        closeNextDatas(nextDataSetList);
        // Org handling uses the id of the org chosen in the filter.
        dataSet = dealOrgField(dataSet, org.getLong("id"));
        dataSet = renameField(dataSet);
        if (errorSb != null && errorSb.length() > 0) {
            param.setMessage(errorSb.toString());
            logger.error("--------------BomBatchBackSearchReportPlugin----end-----errorSb :" + errorSb);
        }
        return dataSet;
    }

    /**
     * A showtype of "C" selects the end-level report entity; any other value, including null,
     * selects the general backward entity.
     */
    public String getReportEntity(ReportQueryParam queryParam) {
        String showtype = queryParam.getFilter().getString("showtype");
        return "C".equals(showtype) ? "pdm_bombatch_endlevelback" : "pdm_bombatch_back";
    }

    @Override
    public Map<String, String> getRenamField() {
        Map<String, String> renameFieldMap = new HashMap<>(16);
        renameFieldMap.put("bomId", "bomid");
        renameFieldMap.put("entry_Id", "bomentryid");
        renameFieldMap.put("createorg", "org");
        return renameFieldMap;
    }

    /**
     * param and obj are ignored; the columns come from a new backward-search business object with
     * default arguments.
     */
    public DataSet buildNullResult(ReportQueryParam param, Object obj) {
        Algo algo = Algo.create(this.getClass().getName());
        RowMeta rowMeta = this.getRowMeta(new BomBackwardSearchBusiness("false", BigDecimal.ONE, false));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }

    private RowMeta getRowMeta(BomBackwardSearchBusiness backBusiness) {
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = backBusiness.getSelectItems("1");
        // A random constant column, the entry version as tmpver and a fixed '0' as isFixed are
        // appended, so the empty result also carries these columns.
        selectItems = selectItems + ",'" + randomId + "' randomId,entry.entryversion tmpver,'0' isFixed";
        RowMeta meta = null;
        // The filter id = -1 matches no rows, so only the row metadata is used; try-with-resources
        // closes the DataSet afterwards.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMBackSearchReportPlugin", formNum, selectItems, new QFilter[]{new QFilter("id", "=", -1L)}, null);) {
            meta = dataSet.getRowMeta();
        }
        return meta;
    }

    private boolean isBatchCompute() {
        // Reads the boolean system parameter that enables distributed computation.
        return PdmParamSetHelper.getBooleanParamValue("BomBatchBackSearch_IsBatchCompute");
    }

    /**
     * Used as the BatchTask name when distributed mode is chosen.
     */
    public String getTaskName() {
        return "BomBatchBackSearch";
    }
}
