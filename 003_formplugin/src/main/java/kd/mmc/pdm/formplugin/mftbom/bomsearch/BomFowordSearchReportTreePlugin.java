/*
 * Builds the node list for a forward BOM search tree report from the report filter. query turns
 * the filter into QFilter arrays and loads first-level BOM rows through BomForwardSearchBusiness,
 * then narrows them in memory by the replace-number and version rules of the BOM expand config. If
 * a config code matches no BOM, it takes rows from the product configuration list instead. When
 * the tree option is on and first-level rows remain, getTreeList makes root nodes from them and
 * child nodes from the expanded rows, linking the two through "material-version-...-sequence" id
 * strings. Otherwise only one root node is built from the selected material.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 正逆查---树形报告查询
 */
public class BomFowordSearchReportTreePlugin extends AbstractReportTreeDataPlugin {

	/**
	 * 查询
	 */
	@SuppressWarnings("unused")
	@Override
	public List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable {
		FilterInfo filterInfo = queryParam.getFilter();
		Date searchDate = filterInfo.getDate("searchdate");
		DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
		DynamicObject orgObj = filterInfo.getDynamicObject("org");
		filterInfo.getDynamicObject("bomtype");
		DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
		DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
		DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
		DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
		BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
		int levelCount = filterInfo.getInt("levelcount");
		boolean showtree = filterInfo.getBoolean("showtree");
		String showtype = filterInfo.getString("showtype");
		boolean isshowlast = filterInfo.getBoolean("isshowlast");
		// -1 is passed when no expand config is chosen; the map it returns drives both the version
		// rule (verConfig) and the replace rule read below.
		long bomExpandConfigId = (bomExpandConfigObj != null ?  bomExpandConfigObj.getLong("id") : -1L);
		Map<String,TreeMap<Integer,Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigId);
		String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
		// Purchase expansion defaults to on and jump-level expansion to off when the filter does
		// not carry those fields.
		boolean purchaseexpand = true;
		if(filterInfo.containProp("purchaseexpand")) {
			purchaseexpand = filterInfo.getBoolean("purchaseexpand");
		}
		boolean jumplevelexpand = false;
		if (filterInfo.containProp("jumplevelexpand")) {
			jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
		}
		
		// 根据配置和物料确定物料用途
		String purpose = BOMExpandConfigBusiness.getPurPose(materialObj, configcodeObj,0L);
		
		// 根据BOM展开设置和物料用途得到BOMType
		Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
		
		// With no material selected the filter compares against id 0 rather than being dropped.
		QFilter material = new QFilter("materialid", "=", materialObj == null ? 0L : materialObj.getLong("id"));
		QFilter bomType = new QFilter("type", "in", bomTypeSet);
		// Only added to the search filters when a config code is selected.
		QFilter configCode = new QFilter("configuredcode", "=", configcodeObj == null ? Long.valueOf(0L) : configcodeObj.get("id"));
		QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
		QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
		new QFilter("replaceno", "=", insteadObj == null ? Long.valueOf(0L) : insteadObj.get("id"));
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter status = new QFilter("status", "=", "C");
		// The shared conditions are audited status "C", enabled, and an entry valid on the search
		// date. An org adds the base-data filter of pdm_mftbom for that org.
		QFilter[] allDataFilter = null;
		if(orgObj != null) {	//需要增加组织过滤
			 QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
			 allDataFilter = new QFilter[]{ status, enable, effect, invalid, ids};
		}else {
			allDataFilter = new QFilter[]{ status, enable, effect, invalid};
		}
		
		// globalDataFilter gets the type, material and optional config-code conditions on top.
		// allDataFilter keeps only the shared ones, because getDataSet receives both arrays
		// separately.
		QFilter[] globalDataFilter = allDataFilter.clone();
		globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, bomType);
		globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, material);
		if(configcodeObj != null){
			globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, configCode);
		}
		BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness("false",demandCountTmp,false,bomExpandConfigObj,purchaseexpand,purpose,levelCount,jumplevelexpand);
		DataSet firstSet = forwardBusiness.getLeverDate(globalDataFilter);
		// The rows become a list so the replace and version filters below can work on them in
		// memory.
		List<Map<String, Object>> firstList = MMCUtils.parseToList(firstSet);
		String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(bomExpandMap);
		long replaceNo = insteadObj == null ? 0L : insteadObj.getLong("id");
		// Rule "A" keeps only rows for the given replace number. Rule "B" tries that too, but if a
		// nonzero number matches nothing it retries with 0. For example, replaceNo 5 with no hits
		// gives the rows filtered by 0.
		if ("A".equals(repConfig)) {// 优先替代替换物料
			firstList = BOMExpandConfigBusiness.firstLevelPriorityFilter(firstList,
					bomExpandMap, purpose, replaceNo,"");
		}else  if ("B".equals(repConfig)) {
			List<Map<String, Object>> firstListTmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(firstList,
					bomExpandMap, purpose, replaceNo,"");
			if (replaceNo != 0 && firstListTmp.isEmpty()) {
				firstList = BOMExpandConfigBusiness.firstLevelPriorityFilter(firstList,
						bomExpandMap, purpose, 0l,"");
			}else {
				firstList = firstListTmp;
			}
		}
		long versionId = bomVerObj == null ? 0L : bomVerObj.getLong("id");
		// Rule "B" with no version picked uses the material's latest version at the search date.
		// If that version is not enabled on the date, 1 is used instead. A picked version gets the
		// same enabled check below.
		if ("B".equals(verConfig)
				&& bomVerObj == null) {// 使用最新BOM版本
			long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstList,
					searchDate,"");
			if ( verId !=0 &&!BOMVersionFilterBusiness.isVerEnable(verId, searchDate,"")) {
				verId = 1l;
			}
			firstList = BOMVersionFilterBusiness.versionFilter(firstList, verId,
					searchDate,"");
			// versionId is kept for the default root node and for getDataSet, so both use the
			// version actually chosen here.
			versionId = verId;
		}else {
			// 版本过滤
			if (versionId  != 0 && !BOMVersionFilterBusiness.isVerEnable(versionId , searchDate,"")) {
				versionId = 1L;
			}
			firstList = BOMVersionFilterBusiness.versionFilter(firstList, versionId , searchDate,"");
		}
		// Rebuilds a DataSet from the filtered list with the original column layout, so later code
		// reads the same fields.
		firstSet = MMCUtils.parseToDataSet(this.getClass(), firstList, firstSet.getRowMeta());
		DataSet dataSet = null;
		// 按配置号查不到BOM时，从产品配置清单取数
		if (configcodeObj != null && !QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)) {
			List<Long> list = new ArrayList<>();
			list.add(configcodeObj == null ? -1L : configcodeObj.getLong("id"));
			JSONObject params = new JSONObject();
			params.put("searchTime", searchDate);
			params.put("isNeedProRoute", Boolean.FALSE);
			params.put("model", "model_pdm");
			params.put("configCodeList", list);
			params.put("org", orgObj == null ? -1L : orgObj.getLong("id"));
			params.put("matId", materialObj == null ? -1L : materialObj.getLong("id"));
			params.put("bomVer", bomVerObj == null ? 0L : bomVerObj.get("id"));
			params.put("replaceNo", replaceNo);
			params.put("purchaseExpand", purchaseexpand);
			params.put("num",demandCountTmp);
			params.put("levelCount", levelCount);
			params.put("jumplevelExpand", jumplevelexpand);
			JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
			// The row meta includes the randomId and tmpver columns that createTreeNode reads.
			RowMeta rowMeta = getRowMeta(forwardBusiness);
			long configCodeId = configcodeObj == null ? 0l : configcodeObj.getLong("id");
			BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
			dataSet = business.parseToDataSetFromJson(rowMeta, retObj,configCodeId);
			// The level filter runs on a copy, so dataSet keeps every level for building child
			// nodes. firstSet is replaced by the level-1 rows.
			DataSet setTmp = dataSet.copy();
			firstSet.close();
			firstSet = setTmp.filter("level='1'");
			setTmp.close();
		}
		
		if (showtree && firstSet.hasNext()) {
			// getTreeList closes what it receives, so it gets a copy while firstSet itself is
			// closed in the finally block.
			DataSet lastRetDataSet = firstSet.copy();
			if (dataSet == null) {
				// Child rows come from the forward search only when the configuration-list
				// fallback did not already provide them.
				dataSet = forwardBusiness.getDataSet(allDataFilter,globalDataFilter,showtype,isshowlast,searchDate,insteadObj,null, verConfig,versionId);
			}
			try {
				return getTreeList(lastRetDataSet, dataSet, materialObj, bomVerObj, showtype, demandCountTmp);
			} finally {
				firstSet.close();
			}
		}
		firstSet.close();
		if (dataSet != null) {
			dataSet.close();
		}
		// With the tree off or no first-level rows, the result is a single root for the selected
		// material, or an empty list when none is selected.
		return getDefaultTreeNodeList(versionId, materialObj, demandCountTmp, showtype);
	}
	
	public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
		// Runs the forward-search select against pdm_mftbom with the filter id = -1 only to obtain
		// the column layout. It adds randomId (a random hex prefix joined to version) and tmpver
		// (a copy of version).
		String formNum = "pdm_mftbom";
		UUID uuid = UUID.randomUUID();
		String randomId = uuid.toString().replace("-", ""); // 生成随机数
		String selectItems = forwardBusiness.getSelectItems("1")+",concat('"+randomId+"',version) randomId,version tmpver";
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",
				formNum, selectItems, new QFilter[] { new QFilter("id", "=", -1L) }, null)
				.orderBy(new String[] { "entrySeq" });
		dataSet.close();
		return dataSet.getRowMeta();
	}

	/**
	 * 构造树结构
	 * @param dataSet
	 * @param materialObj
	 * @param bomVerObj
	 * @return List<TreeNode>
	 */
	public List<TreeNode> getTreeList(DataSet firstSet, DataSet dataSet,DynamicObject materialObj,DynamicObject bomVerObj,String showtype,BigDecimal demandCountTmp){
		// Returns an empty list, with no root either, when the expanded rows name no entry
		// material.
		List<TreeNode> retList = new ArrayList<>(80);
		try {
			@SuppressWarnings("unused")
			long versionId = 0;
			if (bomVerObj != null) {
				versionId = bomVerObj.getLong("id");
			}
			// getMaterial reads dataSet to its end, so the node pass works on this copy.
			DataSet tmpDataSet = dataSet.copy();
			Map<Long,Map<String,String>> treeNodeMap = getMaterial(dataSet);
			if (treeNodeMap == null) {
				tmpDataSet.close();
				return retList;
			}
			dealFirstLevel(retList, firstSet, materialObj, demandCountTmp, showtype);
			// 第二层根据树显示的内容分别显示
			createTreeNode(retList,tmpDataSet,materialObj,showtype,treeNodeMap);
		} catch (Exception e) {
			// Any failure while building nodes is rethrown as a KDBizException with the localized
			// "query failed" message. Both input data sets are closed in finally.
			throw new KDBizException(e,new ErrorCode("",ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1", "mmc-pdm-formplugin")));
		}finally {
			dataSet.close();
			firstSet.close();
		}

		return retList;
	}
	
	/**
	 * 增加第一层的节点
	 * @param retList 返回的树节点列表
	 * @param firstSet 第一层的数据集内容
	 * @param materialObj 物料对象
	 * @param demandCountTmp 需求数量
	 * @param showtype 树类型
	 * @return void
	 */
	private void dealFirstLevel(List<TreeNode> retList,DataSet firstSet,DynamicObject materialObj,BigDecimal demandCountTmp,String showtype) {
		// demandCountTmp must be non-null. Trailing zeros are stripped so the root id matches the
		// stripped pcommonused in createTreeNode, for example 2.000 becomes "2".
		demandCountTmp = demandCountTmp.stripTrailingZeros();
		Set<String> rootIdSet = new HashSet<>(64);
		while (firstSet.hasNext()) {
			Row row = firstSet.next();
			long materialId = row.getLong("materialId");
			long bomVer = row.getLong("bomVer");
			String rootId = "";
			if ("A".equals(showtype)) {// 加计展开时的rootid
				// Rule "A" root ids carry the quantity, such as 1001-2001-2-0; other roots look
				// like 1001-2001-0. The trailing 0 matches parentNum "0" of direct children.
				rootId = materialId + "-" + bomVer + "-" + demandCountTmp.toPlainString() + "-" + 0;
			} else {// 其他展开时的rootid
				rootId = materialId + "-" + bomVer + "-" + 0;
			}
			// Rows with the same material and version produce one root only. The label comes from
			// the selected material, not from the row.
			if (rootIdSet.add(rootId)) {
				String matNum = materialObj.getString("number");
				String matName = materialObj.getString("name");
				String nodeName = matNum + "[" + matName + "]";
				TreeNode rootNode = new TreeNode("root", rootId, nodeName);
				retList.add(rootNode);
			}

		}
	}
	
	/**
	 * 根据数据集生成树的结构
	 * @param retList 返回的树对象
	 * @param tmpDataSet 数据集
	 * @param materialObj 物料对象
	 * @param showtype 展开类型
	 * @param treeNodeMap 子件的信息
	 * @return void
	 */
	private void createTreeNode(List<TreeNode> retList,DataSet tmpDataSet,DynamicObject materialObj,String showtype,Map<Long,Map<String, String>>treeNodeMap) {
		try {
			while (tmpDataSet.hasNext()) {
				Row row = tmpDataSet.next();
				String randomId = "";
				String materialId  =null;
				String version = null;
				// In non-"A" mode the parent is the selected material with the row's tmpver.
				// randomId stays empty, so the split below yields one part and parentNum becomes
				// "0".
				if (!"A".equals(showtype)) {//其他展开时的父id
					String parentNum = "0";
					String childNum = "0";
					materialId = String.valueOf(materialObj.get("id"));
					version = String.valueOf(row.getLong("tmpver"));

				} else {// 加计展开时的父id,取随机id
					randomId = row.getString("randomId");
					materialId = String.valueOf(row.get("materialId"));
					version = String.valueOf(row.getLong("bomVer"));
				}
				String parentNum;
				String childNum;
				// In mode "A" the last two dash-separated parts of randomId are the parent and
				// child sequence. For example "x-3-7" gives parent 3 and child 7, while a value
				// with no dash gives parent 0 and uses the whole value as the child.
				String[] num = randomId.split("-");
				if (num.length == 1) {
					parentNum = "0";
					childNum = randomId;
				}else {
					parentNum = num[num.length - 2];
					childNum = num[num.length - 1];
				}
				long entrymaterialId = row.getLong("entrymaterialId");
				Object entryVerObj = row.get("entryversion");
				// A null entry version becomes 0 in the node id.
				long entryversion = 0;
				if (entryVerObj != null) {
					entryversion = row.getLong("entryversion");
				}
				@SuppressWarnings("unused")
				long entryauxproperty = row.getLong("entryauxproperty");
				Map<String,String> mateMap = treeNodeMap.get(entrymaterialId);
				// Rows whose entry material was not returned by the bd_material lookup get no
				// node.
				if (mateMap == null) {
					continue;
				}
				String number = mateMap.get("number");
				String name = mateMap.get("name");
				
				if (!"A".equals(showtype)) {
					// Outside mode "A" the child suffix is the parent version, so a child id looks
					// like entryMaterial-entryVersion-parentVersion.
					childNum = version;
				}

				String parentId = materialId + "-" + version + "-" + parentNum;
				String id = String.valueOf(entrymaterialId) + "-" + entryversion + "-" + childNum;
				// Quantities are part of both ids here, so parentId
				// material-bomVer-pcommonused-parentNum links to a node built with that same
				// quantity. For example, with pcommonused 2, the parent id 1001-2001-2-0 matches
				// the root.
				if ("A".equals(showtype)) {// 加计展开在父id和本级id后面分别带有当前需求数量
					BigDecimal commonused = row.getBigDecimal("commonused");
					BigDecimal pcommonused = row.getBigDecimal("pcommonused");
					commonused = commonused.stripTrailingZeros();
					pcommonused = pcommonused.stripTrailingZeros();
					parentId = materialId + "-" + version + "-" + pcommonused.toPlainString() + "-" + parentNum;
					id = String.valueOf(entrymaterialId) + "-" + entryversion + "-" + commonused.toPlainString() + "-" + childNum;
				}
				String text = number + "[" + name +"]";
				TreeNode node = new TreeNode(parentId, id, text);
				retList.add(node);
			}
		}catch(Exception e) {
			// Failures are rethrown with error code "find-error"; the data set is closed either
			// way.
			throw new KDBizException(e,new ErrorCode("find-error",ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1", "mmc-pdm-formplugin")));
		}finally {
			tmpDataSet.close();
		}
	} 
	
	/**
	 * 根据前面dataSet中的id获取物料的代码和名称
	 * @param dataSet
	 * @return Map<Long,Map<String,String>> 物料的代码、名称和规格型号
	 */
	private Map<Long,Map<String,String>> getMaterial(DataSet dataSet){
		// Consumes dataSet to collect the distinct entry material ids, and returns null when there
		// are none.
		Set<Long> mids = new HashSet<>(1000);
		while (dataSet.hasNext()) {
			Row tmpRow = dataSet.next();
			long entrymaterialId = tmpRow.getLong("entrymaterialId");
			mids.add(entrymaterialId);
		}
		if(mids.isEmpty()) {
			return null;
		}
		QFilter material = new QFilter("id", "in", mids);
		Map<Long,Map<String,String>> treeNodeMap = new HashMap<>(mids.size());
		try(DataSet materialDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin",
				"bd_material", "id,number,name,modelnum", new QFilter[] { material }, null)){
			while (materialDataSet.hasNext()) {
				Row mateRow = materialDataSet.next();
				Long id = mateRow.getLong("id");
				String number = mateRow.getString("number");
				String name = mateRow.getString("name");
				String modelnum = mateRow.getString("modelnum");
				Map<String,String> mateMap = new HashMap<>(100);
				mateMap.put("number", number);
				mateMap.put("name", name);
				mateMap.put("modelnum", modelnum);
				treeNodeMap.put(id, mateMap);
			}
		}catch(Exception e) {
			// Query failures are rethrown with error code "search-error".
			throw new KDBizException(e,new ErrorCode("search-error",ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1", "mmc-pdm-formplugin")));
		}
		return treeNodeMap;
	}
	
	/**
	 * 返回只有根节点的默认树
	 * @param versionId 版本的值
	 * @param materialObj 物料的对象
	 * @param demandCountTmp 需求数量
	 * @param showType 显示的类型
	 * @return List<TreeNode> 树的节点列表
	 */
	private List<TreeNode> getDefaultTreeNodeList(long versionId,DynamicObject materialObj,BigDecimal demandCountTmp,String showType){
		// demandCountTmp must be non-null. The ids follow the same pattern as dealFirstLevel,
		// using the version chosen in query; mode "A" inserts the stripped quantity.
		demandCountTmp = demandCountTmp.stripTrailingZeros();
		List<TreeNode> retList = new ArrayList<>(80);
		// No material selected gives an empty list.
		if (materialObj != null) {
			String rootId = materialObj.getString("id") + "-" + versionId + "-" + 0;
			if ("A".equals(showType)) {// 加计展开时的节点
				rootId = materialObj.getString("id") + "-" + versionId + "-" + demandCountTmp.toPlainString() + "-" + 0;
			}
			String matNum = String.valueOf(materialObj.get("number"));
			String matName = String.valueOf(materialObj.get("name"));
			String nodeName = matNum +"["+matName +"]";
			TreeNode rootNode = new TreeNode("root", rootId, nodeName);
			retList.add(rootNode);

		}
		return retList;
	}
}
