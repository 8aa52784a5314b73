/*
 * Background task that builds the manufacturing-technique difference grid for a set of routing
 * change entry ids and hands the result back through page caches. run installs the captured
 * request context on the worker thread, then calls doTask, so the business calls see the
 * submitting user's context. doTask expands the given ids into all related ECO bill, routing and
 * entry ids and builds the grid rows. It then sets its own page's progress to 100. When a parent
 * page id is given, it also stores the rows as JSON on that parent page.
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
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class MyTaskGetManftechDiffData implements Runnable {

	private static Log logger = LogFactory.getLog(MyTaskGetManftechDiffData.class);
	/**
	 * Context captured where the task was created; run copies it onto the executing thread before
	 * any business call.
	 */
	private RequestContext rc;
	private String pageId;
	private String parentPageId;
	private Set<Long> ecoRouteEntryIdSet;

	public MyTaskGetManftechDiffData(RequestContext rc, String pageId, String parentpageId,
			Set<Long> ecoRouteEntryIdset) {
		this.rc = rc;
		this.pageId = pageId;
		this.parentPageId = parentpageId;
		this.ecoRouteEntryIdSet = ecoRouteEntryIdset;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(rc);
		doTask();
	}

	private List<Map<String, Object>> doTask() {
		List<Map<String, Object>> gridList = new ArrayList<>(16);
		try {
			// 基础实现类
			GetEcoEffectManuftechBusiness impl = GetEcoEffectManuftechBusiness.getInstance();
			// 存储的是ECR所有ID或者节点
			Map<String, Set<Long>> allData = impl.getEffectAllData(ecoRouteEntryIdSet, false, true);
			Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
			Set<Long> allRouteIdSet = allData.get("routeIdSet");
			Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");

			// 生产数据
			gridList = impl.genDiffManuftechData(allRouteIdSet, allEcoBillIdSet, allEcoRouteEntryIdSet, pageId);
		} catch (Exception e) {
			logger.error(e);
			// 任务异常处理
			PageCache pageCache = new PageCache(pageId);
			pageCache.put(ProgressConsts.OPPROGRESSPRO, "100");
			pageCache.put(ProgressConsts.OPEXCEPTION, PlatformUtils.getExceptionString(e));
			return gridList;
		}

		PageCache pageCache = new PageCache(pageId);
		pageCache.put(ProgressConsts.OPPROGRESSPRO, "100");

		// 存储结果到父页面
		if (!StringUtils.isEmpty(parentPageId)) {
			pageCache = new PageCache(parentPageId);
			if(PlatformUtils.isNullList(gridList))
			{
				// An empty string is stored when there are no rows, so a previous result on the
				// parent page is overwritten even when nothing was found.
				pageCache.put("pc_gridlistjsonstring", ""); //影响到制造工艺显示子页面关闭的
			}else
			{
				String jsonString = JSONArray.toJSONString(gridList);
				pageCache.put("pc_gridlistjsonstring", jsonString);	
			}
		
		}

		return gridList;
	}
}
