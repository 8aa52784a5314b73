/*
 * Builds the forward BOM batch search report. doQuery reads the report filter and the "queryentry"
 * rows from the custom parameters, then turns each row into a parameter map. Each map is either
 * run at once through BomBatchSearchImpl or queued as an event on a distributed BatchTask whose
 * JSON results are later read back by a per-row uuid key. buildDataSet folds each row's result
 * into one main DataSet plus a list of extra sets. Those sets are merged, unioned and closed, then
 * passed through org handling and the rename map from getRenamField. When nothing is produced,
 * buildNullResult returns an empty set shaped like a BOM query.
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
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

public class BomBatchForwardSearchReportPlugin extends BomBatchSearchReportPlugin {

	private static final Log logger = LogFactory.getLog(BomBatchForwardSearchReportPlugin.class);

	@Override
	public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {

		FilterInfo filterInfo = param.getFilter();
		DynamicObject org = filterInfo.getDynamicObject("org");
		Date searchDate = filterInfo.getDate("searchdate");
		DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
		String showtype = filterInfo.getString("showtype");
		boolean isshowlast = filterInfo.getBoolean("isshowlast");
		boolean purchaseexpand = filterInfo.getBoolean("purchaseexpand");
		boolean jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
		int levelCount = filterInfo.getInt("levelcount");

		Map<String, Object> customParamMap = param.getCustomParam();
		// The custom parameter map may be null, so the entry collection is resolved defensively. A
		// missing or empty collection ends the query with an empty result.
		DynamicObjectCollection queryColl = (customParamMap == null) ? null : (DynamicObjectCollection) customParamMap.get("queryentry");

		if (queryColl == null || queryColl.isEmpty()) {
			logger.error("--------------BomBatchForwardSearchReportPlugin------queryColl is null----");
			return buildNullResult(param, obj);
		}

		boolean isBatchCompute = isBatchCompute();
		StringBuilder errorSb = new StringBuilder();
		DataSet dataSet = null;
		// Holds the extra data sets returned by buildDataSet; both return paths below pass them to
		// closeNextDatas.
		List<DataSet> nextDataSetList = new ArrayList(16);
		int querySize = queryColl.size();
		Map<Integer, String> uuidMap = new HashMap(16);
		// One generated id per row: uuids[i] belongs to row i and becomes that row's result key.
		long[] uuids = genUUIds(querySize);

		// Template taking the 1-based row number and the material number, used to prefix per-row
		// messages.
		String rowMsg = ResManager.loadKDString("第“%1$s”行分录物料“%2$s”。", "BomBatchForwardSearchReportPlugin_0", "mmc-pdm-formplugin", new Object[0]);
		// Results are computed by a distributed batch task only when there is more than one query row
		boolean isRedisCache = (isBatchCompute && querySize > 1);
		BatchTask task = null;
		if (isRedisCache) {
			task = BatchTask.create(getTaskName());
			task.setQueueName(BatchQueryUtils.getBatchConsumerQueue());
			task.registBizClass(BomBatchSearchTaskEvent.class);
			// Timeout of 3600000 ms, that is one hour for the whole task.
			task.setTimeOut(3600000L);
		}
		for (int i = 0; i < querySize; i++) {

			DynamicObject queryDy = (DynamicObject) queryColl.get(i);
			DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
			DynamicObject bomVerObj = queryDy.getDynamicObject("querybomversion");
			DynamicObject configcodeObj = queryDy.getDynamicObject("queryconfigurecode");
			DynamicObject insteadObj = queryDy.getDynamicObject("queryinsteadnum");
			BigDecimal demandCount = queryDy.getBigDecimal("queryqty");

			String configproperties = (materialObj == null) ? null : materialObj.getString("configproperties");
			boolean isEnableMaterialVersion = (materialObj != null) && materialObj.getBoolean("isenablematerialversion");
			String rowMsgString = String.format(rowMsg, new Object[]{Integer.valueOf(i + 1), (materialObj == null) ? "" : materialObj.getString("number")});

			Map<String, Object> queryParamMap = new HashMap(32);
			String uuid = String.valueOf(uuids[i]);
			queryParamMap.put("uuid", uuid);
			queryParamMap.put("querytype", "bombatchforwardsearch");
			queryParamMap.put("cacheredis", (isRedisCache) ? "true" : "false");
			// The org filter must be set, because its id is read without a null check.
			queryParamMap.put("orgid", Long.valueOf(org.getLong("id")));
			// Absent references are sent as id 0 rather than null.
			queryParamMap.put("bomexpandConfigId", Long.valueOf((bomExpandConfigObj == null) ? 0L : bomExpandConfigObj.getLong("id")));
			queryParamMap.put("materialid", Long.valueOf((materialObj == null) ? 0L : materialObj.getLong("id")));
			queryParamMap.put("bomversionid", Long.valueOf((bomVerObj == null) ? 0L : bomVerObj.getLong("id")));
			queryParamMap.put("insteadnumid", Long.valueOf((insteadObj == null) ? 0L : insteadObj.getLong("id")));
			queryParamMap.put("configurecodeid", Long.valueOf((configcodeObj == null) ? 0L : configcodeObj.getLong("id")));
			queryParamMap.put("configproperties", configproperties);
			queryParamMap.put("isenablematerialversion", Boolean.valueOf(isEnableMaterialVersion));
			queryParamMap.put("showtype", showtype);
			queryParamMap.put("isshowlast", Boolean.valueOf(isshowlast));
			queryParamMap.put("purchaseexpand", Boolean.valueOf(purchaseexpand));
			queryParamMap.put("demandcount", demandCount);
			// The search date travels as epoch milliseconds and is read without a null check, so
			// the searchdate filter must be filled.
			queryParamMap.put("searchdate", Long.valueOf(searchDate.getTime()));
			queryParamMap.put("levelcount", Integer.valueOf(levelCount));
			queryParamMap.put("jumplevelexpand", Boolean.valueOf(jumplevelexpand));
			if (!isRedisCache) {

				// Inline path: the previous dataSet is passed in and the returned one is kept, so
				// results accumulate row by row.
				JSONObject result = BomBatchSearchImpl.getInstance().exec(queryParamMap);
				dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
				continue;
			}
			// Remembers the row's key so its result can be fetched after the task finishes.
			uuidMap.put(Integer.valueOf(i), uuid);
			if (task != null)
				task.addEvent(queryParamMap);
		}
		if (isRedisCache && task != null) {

			boolean successful = true;
			long startTime = System.currentTimeMillis();
			String errorMsg = "";
			try {
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
				// Runs all queued events. Any exception is captured here, and the finally block
				// terminates the task whether it succeeded or not.
				task.startTask();
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度结束...");
				logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度结束...");
			} catch (Exception e) {
				logger.error("BomBatchForwardSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
				logger.error("BomBatchForwardSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				task.terminate();
			}
			if (!successful) {

				// Turns a failed distributed run into a business exception that carries the
				// captured exception text.
				throw new KDBizException(String.format(ResManager.loadKDString("BOM进行分布式展开运算失败，请查看日志%1$s。", "BomBatchForwardSearchReportPlugin_1", "mmc-pdm-formplugin",
						new Object[0]), new Object[]{errorMsg}));
			}
			// Elapsed milliseconds of the distributed run, used only for logging.
			long enddate = System.currentTimeMillis() - startTime;
			logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + enddate + "ms");
			logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + enddate + "ms");

			for (int i = 0; i < querySize; i++) {

				DynamicObject queryDy = (DynamicObject) queryColl.get(i);
				DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
				String rowMsgString = String.format(rowMsg, new Object[]{Integer.valueOf(i + 1), (materialObj == null) ? "" : materialObj.getString("number")});

				String uuid = uuidMap.get(Integer.valueOf(i));

				// The key joins the query type with the row id; uuid 42 gives
				// "bombatchforwardsearch_42".
				JSONObject result = getResultJsonObject("bombatchforwardsearch_" + uuid);
				dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
			}
		}

		// No row produced data, so any collected errors are shown as the report message and the
		// extra sets are released before the empty result is returned.
		if (dataSet == null) {

			if (errorSb != null && errorSb.length() > 0)
				param.setMessage(errorSb.toString());
			closeNextDatas(nextDataSetList);
			return buildNullResult(param, obj);
		}

		if (nextDataSetList != null && !nextDataSetList.isEmpty()) {

			// Fields of the main set and the extra sets are reconciled first, and only then are
			// the extra sets unioned onto it.
			dataSet = mergeDataSetField(dataSet, nextDataSetList);
			DataSet[] nextDatas = nextDataSetList.toArray(new DataSet[nextDataSetList.size()]);
			dataSet = dataSet.union(nextDatas);
		}
		closeNextDatas(nextDataSetList);

		// Org handling is applied using the filter's org id.
		dataSet = dealOrgField(dataSet, org.getLong("id"));

		dataSet = renameField(dataSet);
		if (errorSb != null && errorSb.length() > 0) {
			param.setMessage(errorSb.toString());
			logger.error("--------------BomBatchForwardSearchReportPlugin----end-----errorSb :" + errorSb);
		}
		return dataSet;
	}

	@Override
	public Map<String, String> getRenamField() {
		// Keys are source column names and values are the report column names they become.
		Map<String, String> renameFieldMap = new HashMap(16);
		renameFieldMap.put("id", "bomid");
		renameFieldMap.put("entry_Id", "bomentryid");
		renameFieldMap.put("createorg", "org");
		return renameFieldMap;
	}

	public DataSet buildNullResult(ReportQueryParam param, Object obj) {
		Algo algo = Algo.create(getClass().getName());
		// A throwaway business object built with fixed arguments is used only to obtain the select
		// list for the row structure.
		RowMeta rowMeta = getRowMeta(new BomForwardSearchBusiness("false", BigDecimal.ONE, false));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		return builder.build();
	}

	private RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
		String formNum = "pdm_mftbom";

		UUID uuid = UUID.randomUUID();

		String randomId = uuid.toString().replace("-", "");

		String selectItems = forwardBusiness.getSelectItems("1");

		// Adds a randomId column (a random 32-hex prefix joined with version) and a tmpver copy of
		// version. The empty structure then has the same columns as real results.
		selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver";

		RowMeta meta = null;
		// Query with an impossible id only to obtain the row structure
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems, new QFilter[]{new QFilter("id", "=", Long.valueOf(-1L))}, null);
		// Hand-written close handling: if reading the metadata fails, a close error is attached as
		// suppressed to the original error. Otherwise the set is closed normally.
		Throwable primaryError = null;
		try {
			meta = dataSet.getRowMeta();
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (dataSet != null)
				if (primaryError != null) {
					try {
						dataSet.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else dataSet.close();
		}
		return meta;
	}

	private boolean isBatchCompute() {
		// System parameter that switches on the distributed path; it only takes effect when more
		// than one row is queried.
		return PdmParamSetHelper.getBooleanParamValue("BomBatchForwardSearch_IsBatchCompute");
	}

	public String getTaskName() {
		return "BomBatchForwardSearch";
	}

	public String getReportEntity(ReportQueryParam queryParam) {
		// Reads showtype from getQueryParam rather than from the argument. "B" selects the total
		// entity and any other value selects the detail entity.
		String showtype = getQueryParam().getFilter().getString("showtype");
		return ("B".equals(showtype)) ? "pdm_bombatch_totalforward" : "pdm_bombatch_forward";
	}
}
