/*
 * Background task that builds the stock difference grid for a set of BOM change entry ids, running
 * the same flow as the manufacturing-technique task but with the order business class. run copies
 * the captured request context onto the worker thread before doTask. doTask widens the given entry
 * ids to every related ECO bill, child BOM and entry id and generates the grid rows for this page
 * id. It then marks this page's progress as 100 and passes the rows as JSON to the parent page's
 * cache when a parent page id exists.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class MyTaskGetStockDiffData implements Runnable {

	private static Log logger = LogFactory.getLog(MyTaskGetStockDiffData.class);
	/**
	 * Request context from the creating thread, applied in run so the business queries execute
	 * under it.
	 */
	private RequestContext rc;
	private String pageId;
	private String parentPageId;
	private Set<Long> ecoBomEntryIdSet;
	

	public MyTaskGetStockDiffData(RequestContext rc, String pageId, String parentpageId,
			Set<Long> ecoBomEntryIdSet) {
		this.rc = rc;
		this.pageId = pageId;
		this.parentPageId = parentpageId;
		this.ecoBomEntryIdSet = ecoBomEntryIdSet;
	}

	@Override
	public void run() {
		 RequestContext.copyAndSet(rc);
		 doTask();
	}

	private List<Map<String, Object>> doTask() {
		List<Map<String, Object>> gridList = new ArrayList<>(16);
		try {
			//基础实现类
			GetEcoEffectOrderBusiness  impl = GetEcoEffectOrderBusiness.getInstance();
			//查询所有的数据，按 Key(ecoBillIdSet,childBomIdSet,allEcoBomEntryIdSet) 取用
			Map<String, Set<Long>> allData = impl.getEffectAllData(ecoBomEntryIdSet, false,true);
			// Each set is taken by its fixed key from the map returned by getEffectAllData. A
			// missing key gives null, which is forwarded unchanged.
			Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
			Set<Long> allChildBomIdSet =  allData.get("childBomIdSet");
			Set<Long> allEcoBomEntryIdSet =  allData.get("allEcoBomEntryIdSet");
			//生产数据
			gridList = impl.genDiffStockData( allChildBomIdSet , allEcoBillIdSet,allEcoBomEntryIdSet, pageId);
		} catch (Exception e) {
			// An exception leaves the parent page untouched. This page records progress 100 and
			// the exception string, and an empty list is returned.
			logger.error(e);
			//任务异常处理
			PageCache pageCache = new PageCache(pageId);
			pageCache.put(ProgressConsts.OPPROGRESSPRO, "100");
			pageCache.put(ProgressConsts.OPEXCEPTION, PlatformUtils.getExceptionString(e));
			return gridList;
		}
		
		PageCache pageCache = new PageCache(pageId);
		pageCache.put(ProgressConsts.OPPROGRESSPRO, "100");

		//存储结果到父页面
		if (!StringUtils.isEmpty(parentPageId)) {
			pageCache = new PageCache(parentPageId);
			// No rows yields an empty string under pc_gridlistjsonstring rather than JSON, which
			// still replaces any earlier value on the parent page.
			if(PlatformUtils.isNullList(gridList))
			{
				pageCache.put("pc_gridlistjsonstring", "");
			}else
			{
				String jsonString = JSONArray.toJSONString(gridList);
				pageCache.put("pc_gridlistjsonstring", jsonString);	
			}
		}

		return gridList;
	}
}
