/*
 * Fetches supply data for a set of material ids read from the step cache, using as sources the
 * plan program entries flagged entryisscmrpoperat. doWork parses the cached values and stops early
 * with a message when there are no materials or no sources. Otherwise splitData cuts the ids into
 * chunks and batchExecute processes them, either as one BatchTask event per chunk on a queue or
 * chunk by chunk through EffectRangeGetSupplyDataImpl. The resulting count goes to the run log and
 * the returned message. splitData and batchExecute both read isBatchCompute and
 * getMateriaBatchCount, so chunk size and path follow the same settings.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeGetSupplyDataImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * @desc 影响范围，展开获取供应数据
 */
public class EcoEffectRangeGetSupplyData extends EcoEstimateBaseStep {

	private static final Log log = LogFactory.getLog(EcoEffectRangeGetSupplyData.class);
	
	/**
	 * Fallback chunk size in material ids, used when parallel computing is off or its configured
	 * batch count is zero.
	 */
	private static final int MATERIALBATCHSIZE = 100;

	@Override
	public String doWork(ExecutionEnv env,int stepIdx) {
		super.doWork(env,stepIdx);
		try {
			// Both inputs are cached as strings by earlier steps, under keys supplied by the base
			// class, and are parsed into sets here.
			String materialIds = getCacheValue(getMaterialIdCacheString());
			String supAndReqKeys = getCacheValue(getReqSupCacheString());
			
			Set<Long> allMaterialIdSet = PlatformUtils.ParseStringToLongSet(materialIds);
			
			// An empty material set ends the step with a message; no supply data is fetched and no
			// log count is written.
			if(allMaterialIdSet == null || allMaterialIdSet.isEmpty()) {
				return ResManager.loadKDString("需求物料为空", "EcoEffectRangeGetSupplyData_0", "mmc-pdm-business");
			}
			
			Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
			
			int dataAmount = 0;
			DynamicObject planProgram = getPlanProgram();
			
			log.info("-------EcoEffectRangeGetSupplyData------allMaterialIdSet ="+allMaterialIdSet.size());
			DynamicObjectCollection collection = planProgram
					.getDynamicObjectCollection("scentryentity");	
			
			// Only plan program entries flagged entryisscmrpoperat contribute a supply source,
			// identified by their resourceregisters id.
			List<Long> modelIds = collection.stream().filter(o -> o.getBoolean("entryisscmrpoperat"))
					.map(o -> o.getLong("resourceregisters.id")).collect(Collectors.toList());
			// With no enabled source the step records zero in the run log and returns a message
			// instead of failing.
			if(modelIds.isEmpty()) {
				log.info("-------EcoEffectRangeGetSupplyData------entryisscmrpoperat is null ");
				updateLogCount(stepIdx,dataAmount);
				String resultStr = ResManager.loadKDString("未找到供应数据源，供应匹配数为0。", "EcoEffectRangeGetSupplyData_1", "mmc-pdm-business");
				return resultStr;
			}
						
			//根据实体配置的多少分组物料，并行算
			List<Set<Long>> splitMaterialIds = splitData(env, allMaterialIdSet);
			
			dataAmount = batchExecute(env, splitMaterialIds, supAndReqKeySet, planProgram,modelIds);
			
			updateLogCount(stepIdx,dataAmount);
			String resultStr = String.format(ResManager.loadKDString("供应“%1$s”条，物料数“%2$s”条。", "EcoEffectRangeGetSupplyData_2", "mmc-pdm-business"), dataAmount,allMaterialIdSet.size());
			
			log.info("------EcoEffectRangeGetSupplyData---end-----resultStr = " + resultStr);
			return resultStr;
		}catch(Exception e) {
			clearCacheValue(env);
			log.error(e);
			throw e;
		}
	}
	
	/**
	 * Splits the ids into sets of at most subSize ids, in the input set's iteration order.
	 * Example: 250 ids with subSize 100 give three sets of 100, 100 and 50; an empty input gives
	 * an empty list.
	 */
	public List<Set<Long>> splitData(ExecutionEnv env,Set<Long> allMaterialIdSet) {
		//是否支持并行计算
		boolean isBatchCompute = isBatchCompute();
		int subSize = MATERIALBATCHSIZE;  
		if(isBatchCompute) {
			subSize = getMateriaBatchCount();
			if(subSize==0)
				subSize = MATERIALBATCHSIZE;
				
		}			
		List<Set<Long>> splitMaterialIds = new ArrayList<Set<Long>>(16);
		int i = 0;
		Set<Long> subMaterialIdSet=new HashSet<Long>(subSize);
		for(Long materialId : allMaterialIdSet) {
			// The i == 0 test opens a fresh set on the first id, so the set allocated before the
			// loop is never added; after that a new set starts whenever the current one is full.
			if(i == 0 ||subMaterialIdSet.size() >= subSize ){
				subMaterialIdSet=new HashSet<Long>(subSize);
				splitMaterialIds.add(subMaterialIdSet);
			}
			i++;
			subMaterialIdSet.add(materialId);
		}	
		
		log.info("-----------EcoEffectRangeGetSupplyData-----splitData---------subSize:"+subSize + ",allMaterialIdSet.size="+allMaterialIdSet.size()+",splitMaterialIds.size="+splitMaterialIds.size());
		return splitMaterialIds;
	}
	
	/**
	 * Returns the supply count for all chunks. If parallel computing is on but the batch count is
	 * zero, splitData fell back to 100 and this method takes the sequential branch.
	 */
	public int batchExecute(ExecutionEnv env,List<Set<Long>> splitMaterialIds,Set<String> supAndReqKeySet, DynamicObject planProgram,List<Long> modelIds) {
		//是否支持并行计算
		boolean isBatchCompute = isBatchCompute();
		int dataAmount = 0;
				
		int size = splitMaterialIds.size();
		// Distributed path: each chunk becomes one event carrying the chunk plus the shared keys,
		// plan program, source ids, run log and environment params.
		if (isBatchCompute && getMateriaBatchCount() > 0) {   
			BatchTask task = BatchTask.create("EcoEffectRangeGetSupplyData");
			String taskId = task.getCalcId();
			task.setQueueName(getConsumerQueue()); 
			task.registBizClass(EstimateBatchTaskEvent.class);
			task.setTimeOut(TASKTIMEOUTLONG);

			int batch = 0;
			int allDataSize = 0;
			for (int i = 0; i < size; i++) {
				Set<Long> materialIdSet = splitMaterialIds.get(i);
				batch++;
				allDataSize += materialIdSet.size();
				
				Map<String, Object> batchParams = new HashMap<String, Object>(16);
				batchParams.put("materialidset", materialIdSet);
				batchParams.put("supAndReqKeySet", supAndReqKeySet);
				batchParams.put("planProgram", planProgram);
				batchParams.put("modelIds", modelIds);
					
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("envCacheMap",env.getParams());
				batchParams.put("taskname", "EffectRange_GetSupplyData");
				// Events are numbered from 1 in chunk order.
				batchParams.put("batch",batch);
				task.addEvent(batchParams);
			}
			addTaskLog(taskId);

			long startTime = System.currentTimeMillis();
			boolean successful = true;
			String errorMsg = "";
			try {
				log.info("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度开始，[" + allDataSize + "]个物料分发为共[" + batch + "]个任务...");
				log.info("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度开始，[" + allDataSize + "]个物料分发为共[" + batch + "]个任务...");
				task.startTask();
				log.info("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度结束...");
				log.info("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度结束...");
			} catch (Exception e) {
				log.error("EcoEffectRangeGetSupplyData_BatchTask分布式计算出错：" + e.getMessage(), e);
				log.error("EcoEffectRangeGetSupplyData_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				// The task is terminated whether or not startTask threw; only after that is a
				// failure raised as KDBizException carrying the exception text.
				task.terminate();
			}
			if (!successful) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("获取影响范围运算的供应数据存在失败，请查看日志：“%1$s”。", "EcoEffectRangeGetSupplyData_3", "mmc-pdm-business"),errorMsg));				
			}
			
			long enddate = System.currentTimeMillis() - startTime;
			log.info("EcoEffectRangeGetSupplyData_BatchTask分布式计算完毕,allDataSize.size =" + allDataSize + ",cost:" + enddate + "ms");
			log.info("EcoEffectRangeGetSupplyData_BatchTask分布式计算完毕,allDataSize.size =" + allDataSize + ",cost:" + enddate + "ms");
			// The distributed path does not sum per-event results; it reads the total from the
			// cache entry named by getRequireDataAmountCacheString.
			dataAmount = getIntegerCacheValue(getRequireDataAmountCacheString());
		}else {

			for (int i = 0; i < size; i++) {
				Set<Long> materialIdSet = splitMaterialIds.get(i);
				// Sequential path: each chunk is run directly through the same implementation and
				// the returned counts are summed.
				int subDataAmount = EffectRangeGetSupplyDataImpl.getInstance().exec(env, planProgram, null, null, supAndReqKeySet, materialIdSet,modelIds,false);
				dataAmount += subDataAmount;
			} 
		}
		return dataAmount;
	}
	
}
