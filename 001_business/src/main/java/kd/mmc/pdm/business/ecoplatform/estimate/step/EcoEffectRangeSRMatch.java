/*
 * Matches supply and requirement keys read from the step cache. doWork parses the keys, splitData
 * groups them by the ecobomentryid of each requirement and packs whole groups into chunks, and
 * batchExecute processes the chunks either as BatchTask events on a queue or one by one through
 * EffectRangeSRMatchExecImpl. The run log receives the matched data count, while the returned
 * message reports the result list size. Chunking and the parallel decision both use isBatchCompute
 * and the material batch count, the same settings the supply data step reads.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeSRMatchExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * @desc 影响范围，供需匹配
 */
public class EcoEffectRangeSRMatch extends EcoEstimateBaseStep {

	private static final Log log = LogFactory.getLog(EcoEffectRangeSRMatch.class);
	
	/**
	 * Fallback chunk size, counted in ecobomentryid groups per chunk rather than in keys.
	 */
	private static final int DEFBATCHSIZE = 100;

	@Override
	public String doWork(ExecutionEnv env,int stepIdx) {
		super.doWork(env,stepIdx);
		try {
			String supAndReqKeys = getCacheValue(getReqSupCacheString());
			
			Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
			
			// A missing or empty key set ends the step with a message; no log count is written.
			if(supAndReqKeySet == null || supAndReqKeySet.isEmpty()) {
				return ResManager.loadKDString("暂无供需匹配数据。", "EcoEffectRangeSRMatch_0", "mmc-pdm-business");
			}
						
			//根据实体配置的多少分组供需匹配号，并行算
			List<Set<String>> supAndReqKeyList = splitData(env, supAndReqKeySet);
			
			String resultStr = batchExecute(env, supAndReqKeyList,stepIdx);
			return resultStr;
		}catch(Exception e) {
			clearCacheValue(env);
			throw e;
		}
	}
	
	/**
	 * Reuses the material batch count as the number of groups per chunk, so both steps share one
	 * setting.
	 */
	public int getOneBatchCount() {
		return getMateriaBatchCount();
	}
	
	/**
	 * Groups the keys from getAllRequireArray by ecobomentryid and packs subSize groups into each
	 * chunk, so the keys of one entry stay in one chunk and a chunk may hold more than subSize
	 * keys.
	 */
	public List<Set<String>> splitData(ExecutionEnv env,Set<String> supAndReqKeySet) {
		List<Set<String>> splitKeys = new ArrayList<Set<String>>(64);
		//是否支持并行计算
		boolean isBatchCompute = isBatchCompute();
		int subSize = DEFBATCHSIZE;  
		if(isBatchCompute) {
			subSize = getOneBatchCount();		
			if(subSize==0)
				subSize = DEFBATCHSIZE;
		}
		JSONArray allRequireArray = getAllRequireArray(supAndReqKeySet);
		
		int reqSize = allRequireArray.size();
		
		Long ecoBomEntryId;
		String supAndReqKey;
		Set<String> subKeys;
		Set<String> subSupAndReqKeySet;
		Map<Long ,Set<String>> groupMap = new HashMap<Long ,Set<String>>(16);
		// Requirements with a null ecobomentryid share one group, since HashMap accepts a null
		// key.
		for(int i=0 ; i<reqSize ;i++) {
			JSONObject reqObject = allRequireArray.getJSONObject(i);
			ecoBomEntryId = reqObject.getLong("ecobomentryid");
			supAndReqKey = reqObject.getString("supandreqkey");
			subKeys = groupMap.get(ecoBomEntryId);
			if(subKeys==null) {
				subKeys = new HashSet<String>(16);
			}
			subKeys.add(supAndReqKey);
			groupMap.put(ecoBomEntryId, subKeys);
		}
		
		subSupAndReqKeySet=new HashSet<String>(subSize);
		int i=0;
		// Example with subSize 2 and groups A{k1,k2}, B{k3}, C{k4}: after B the count reaches 2
		// and {k1,k2,k3} is added; C leaves i at 1, so {k4} is added after the loop. Group order
		// follows HashMap iteration and is not fixed.
		for(Map.Entry<Long, Set<String>> entrys : groupMap.entrySet()) {
			i++;
			subKeys = entrys.getValue();
			subSupAndReqKeySet.addAll(subKeys);		
			if(i==subSize) {
				splitKeys.add(subSupAndReqKeySet);
				subSupAndReqKeySet=new HashSet<String>(subSize);
				i=0;
			}
		}
		
		// i > 0 means a last chunk with fewer than subSize groups is still open and would
		// otherwise be dropped.
		if(i>0) {
			splitKeys.add(subSupAndReqKeySet);
		}
		
		log.info("-----------EcoEffectRangeSRMatch-----splitData---------subSize:"+subSize + ",splitKeys.size="+splitKeys.size()+",supAndReqKeySet.size="+supAndReqKeySet.size());
		return splitKeys;
	}
	
	/**
	 * Runs the chunks, writes dataAmount as the step's run log count, and returns a message
	 * reporting resultListSize; the two counts can differ.
	 */
	public String batchExecute(ExecutionEnv env,List<Set<String>> supAndReqKeyList,int stepIdx) {
		//是否支持并行计算
		boolean isBatchCompute = isBatchCompute();
		int dataAmount = 0,resultListSize = 0;
		String resultStr = "";
					
		int size = supAndReqKeyList.size();
		// The distributed path is taken only when parallel computing is on and the batch count is
		// positive; otherwise the chunks run one by one below.
		if (isBatchCompute && getOneBatchCount() > 0) {
			BatchTask task = BatchTask.create("EcoEffectRangeSRMatch");
			String taskId = task.getCalcId();
			task.setQueueName(getConsumerQueue()); 
			task.registBizClass(EstimateBatchTaskEvent.class);
			task.setTimeOut(TASKTIMEOUTLONG);

			int batch = 0;
			int allDataSize = 0;
			
			// The plan program is loaded once and passed to every event.
			DynamicObject planProgram = getPlanProgram(env);
			
			for (int i = 0; i < size; i++) {
				Set<String> subKeySet = supAndReqKeyList.get(i);
				batch++;
				allDataSize += subKeySet.size();
				
				Map<String, Object> batchParams = new HashMap<String, Object>(16);
				batchParams.put("subKeySet", subKeySet);
				batchParams.put("envCacheMap",env.getParams());
				batchParams.put("taskname", "EffectRange_SRMatch");
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("planProgram", planProgram);
				batchParams.put("batch",batch);
				task.addEvent(batchParams);
			}
			addTaskLog(taskId);

			long startTime = System.currentTimeMillis();
			boolean successful = true;
			String errorMsg = "";
			try {
				log.info("EcoEstimateSRBalance_BatchTask分布式计算调度开始，[" + allDataSize + "]个匹配号分发为共[" + batch + "]个任务...");
				log.info("EcoEstimateSRBalance_BatchTask分布式计算调度开始，[" + allDataSize + "]个匹配号分发为共[" + batch + "]个任务...");
				task.startTask();
				log.info("EcoEstimateSRBalance_BatchTask分布式计算调度结束...");
				log.info("EcoEstimateSRBalance_BatchTask分布式计算调度结束...");
			} catch (Exception e) {
				log.error("EcoEstimateSRBalance_BatchTask分布式计算出错：" + e.getMessage(), e);
				log.error("EcoEstimateSRBalance_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				// The task is terminated in all cases; a failure is raised afterwards as
				// KDBizException with the exception text.
				task.terminate();
			}
			if (!successful) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("影响范围：供需匹配数据匹配失败，请查看日志：“%1$s”。", "EcoEffectRangeSRMatch_2", "mmc-pdm-business"),errorMsg));				
			}
			
			long enddate = System.currentTimeMillis() - startTime;
			log.info("EcoEstimateSRBalance_BatchTask分布式计算完毕,allDataSize.size =" + allDataSize + ",cost:" + enddate + "ms");
			log.info("EcoEstimateSRBalance_BatchTask分布式计算完毕,allDataSize.size =" + allDataSize + ",cost:" + enddate + "ms");
			// Both totals come from cache entries, read only after the task has finished, rather
			// than from the events.
			dataAmount = getIntegerCacheValue(getSRResultCacheString01());
			resultListSize = getIntegerCacheValue(getSRResultCacheString02());
			updateLogCount(stepIdx, dataAmount);
			resultStr = String.format(ResManager.loadKDString("供需匹配结果共%1$s条。", "EcoEffectRangeSRMatch_1", "mmc-pdm-business"), resultListSize);
		}else {
			for(int i = 0;i<size;i++) {
				Set<String> subKeySet = supAndReqKeyList.get(i);
				Map<String,Object> result = EffectRangeSRMatchExecImpl.getInstance().exec(env,null,null,null,subKeySet,false);
				// The result map must hold both counts as Integer values; the cast unboxes them,
				// so a missing key throws NullPointerException.
				int subDataAmount = (int)result.get("dataAmount");
				int subResultListSize = (int)result.get("resultListSize");  
				dataAmount += subDataAmount;
				resultListSize += subResultListSize;
			}
			updateLogCount(stepIdx, dataAmount);
			resultStr = String.format(ResManager.loadKDString("供需匹配结果共%1$s条。", "EcoEffectRangeSRMatch_1", "mmc-pdm-business"), resultListSize);	
		}
		return resultStr;
	}
	
}
