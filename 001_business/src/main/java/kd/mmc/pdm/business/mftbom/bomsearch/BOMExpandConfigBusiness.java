/*
 * Reads a BOM expand configuration and uses it to choose which BOM rows a one-level BOM expansion
 * keeps. Each configuration is held as a map from a purpose code to a TreeMap of priority to BOM
 * type id. The same map also holds the header values auxbomtype, id, verconfig and replacenorule,
 * each under key 1. The loaders build this map, and the other static methods read it. They pick
 * the BOM type with the lowest priority number that matches the data, then filter rows by that
 * type, by replace number, by replace group or by version. backFilterByExpandConfig chains these
 * steps over a whole DataSet.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 阶梯BOM 单阶展开配置
 */
public class BOMExpandConfigBusiness {
	
	private static final Log logger = LogFactory.getLog(BOMExpandConfigBusiness.class);

	/**
	 * 默认单阶展开配置 ID
	 */
	public static final Long DEF_EXPANDCONFIGID=1637711947497568256L;
	
	/**
	 * Rows come from one configuration id, so the header values are re-read from every row and the
	 * last row's values stay. Within a purpose, the first row seen for a priority wins and later
	 * duplicates are dropped. If nothing matches, the result still holds the four header keys,
	 * with 0 or empty-string values. A failure is logged at info level and rethrown, and the
	 * DataSet is closed either way.
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfig(long expandConfigId){
		
		Map<String, TreeMap<Integer, Object>> retMap = new HashMap<String,TreeMap<Integer, Object>>(64);
		QFilter filter = new QFilter("id", QCP.equals,expandConfigId);
		QFilter enable = new QFilter("enable", QCP.equals,"1");
		QFilter status = new QFilter("status", QCP.equals,"C");
		String fields = "id,auxbomtype,verconfig,replacenorule,entryentity.purpose purpose,entryentity.bomtype bomtype,entryentity.priority priority";
		// Only enabled configurations whose status is C are read, so a disabled or unaudited id
		// gives just the header keys with default values.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMExpandConfigBusiness", "mpdm_bomexpandconfig", fields, new QFilter[] {filter,enable,status}, null);){
			long auxBomType = 0L;
			long bomExpandId =0L;
			String verconfig="";
			String replacenorule="";
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String purpose = row.getString("purpose");
				verconfig = row.getString("verconfig");
				replacenorule = row.getString("replacenorule");
				long bomtype = row.getLong("bomtype");
				bomExpandId  = row.getLong("id");
				auxBomType   = row.getLong("auxbomtype");
				Integer priority = row.getInteger("priority");
				
				TreeMap<Integer, Object> treeMap = retMap.get(purpose);
				if(treeMap==null){
					treeMap = new TreeMap<Integer, Object>();
				}
				// Keeps the first BOM type met for a priority. For example, rows (A,1,101) then
				// (A,1,102) leave A -> {1:101}.
				if(!treeMap.containsKey(priority)){
					treeMap.put(priority, bomtype);
				}
				retMap.put(purpose, treeMap);
			}
			// The header values are stored as one-entry TreeMaps under key 1, so they fit the same
			// map type as the purpose entries. The getters below read them back with get(1).
			TreeMap<Integer, Object> auxTreeMap = new TreeMap<Integer, Object>();
			auxTreeMap.put(1, auxBomType);
			retMap.put("auxbomtype", auxTreeMap);
			
			
			TreeMap<Integer, Object> idTreeMap = new TreeMap<Integer, Object>();
			idTreeMap.put(1, bomExpandId);
			retMap.put("id", idTreeMap);
			
			TreeMap<Integer, Object> verTreeMap = new TreeMap<Integer, Object>();
			verTreeMap.put(1, verconfig);
			retMap.put("verconfig", verTreeMap);
			
			TreeMap<Integer, Object> repTreeMap = new TreeMap<Integer, Object>();
			repTreeMap.put(1, replacenorule);
			retMap.put("replacenorule", repTreeMap);
		}catch(Exception e) {
			logger.info(e.toString());
			throw e;
		}
		return retMap;
	}
	
	/**
	 * 通过策略获取展开配置
	 * @param configPlanId
	 * @return
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByConfigPlan(long configPlanId){
		
		QFilter filter = new QFilter("id", QCP.equals,configPlanId);
		QFilter enable = new QFilter("enable", QCP.equals,"1");
		QFilter status = new QFilter("status", QCP.equals,"C");
		String fields = "id,bomexpandconfig";
		long expandConfigId = 0;
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMExpandConfigBusiness", "pdm_proconfigscheme", fields, new QFilter[] {filter,enable,status}, null)){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long bomExpandIdTmp = row.getLong("bomexpandconfig");
				if(bomExpandIdTmp!=0){
					expandConfigId = bomExpandIdTmp;
				}
				if(expandConfigId!=0){
					break;
				}
			}
		}
		if(expandConfigId==0){
			return new HashMap<>(1);
		}
		return getBomExpandConfig(expandConfigId);
	}
	
	/**
	 * Works the same way as getBomExpandConfig but selects the configuration by its number. If
	 * several enabled configurations shared a number, their purpose rows would merge into one map,
	 * and the header values would come from the last row read.
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByNum(String number){
		
		Map<String, TreeMap<Integer, Object>> retMap = new HashMap<String,TreeMap<Integer, Object>>(64);
		QFilter filter = new QFilter("number", QCP.equals,number);
		QFilter enable = new QFilter("enable", QCP.equals,"1");
		QFilter status = new QFilter("status", QCP.equals,"C");
		String fields = "id,auxbomtype,verconfig,replacenorule,entryentity.purpose purpose,entryentity.bomtype bomtype,entryentity.priority priority";
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMExpandConfigBusiness", "mpdm_bomexpandconfig", fields, new QFilter[] {filter,enable,status}, null);){
			long auxBomType = 0L;
			long bomExpandId =0L;
			String verconfig="";
			String replacenorule="";
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String purpose = row.getString("purpose");
				verconfig = row.getString("verconfig");
				replacenorule = row.getString("replacenorule");
				long bomtype = row.getLong("bomtype");
				bomExpandId  = row.getLong("id");
				auxBomType   = row.getLong("auxbomtype");
				Integer priority = row.getInteger("priority");
				
				TreeMap<Integer, Object> treeMap = retMap.get(purpose);
				if(treeMap==null){
					treeMap = new TreeMap<Integer, Object>();
				}
				if(!treeMap.containsKey(priority)){
					treeMap.put(priority, bomtype);
				}
				retMap.put(purpose, treeMap);
			}
			TreeMap<Integer, Object> auxTreeMap = new TreeMap<Integer, Object>();
			auxTreeMap.put(1, auxBomType);
			retMap.put("auxbomtype", auxTreeMap);
			
			
			TreeMap<Integer, Object> idTreeMap = new TreeMap<Integer, Object>();
			idTreeMap.put(1, bomExpandId);
			retMap.put("id", idTreeMap);
			
			
			TreeMap<Integer, Object> verTreeMap = new TreeMap<Integer, Object>();
			verTreeMap.put(1, verconfig);
			retMap.put("verconfig", verTreeMap);
			
			
			TreeMap<Integer, Object> repTreeMap = new TreeMap<Integer, Object>();
			repTreeMap.put(1, replacenorule);
			retMap.put("replacenorule", repTreeMap);
			
		}catch(Exception e) {
			logger.info(e.toString());
			throw e;
		}
		return retMap;
		
	}
	
	/**
	 * 获取对应用途的BOM类型
	 * @param map
	 * @param purpose
	 * @return
	 */
	public static Set<Long> getBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> map , String purpose){
		if(map==null){
			return new HashSet<Long>(1);
		}
		Set<Long> retSet = new HashSet<Long>(map.size());
		TreeMap<Integer, Object> treeMap = map.get(purpose);
		if(treeMap==null){
			return retSet;
		}
		Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
		for (Entry<Integer, Object> entry : entrySet) {
			// getLongValue turns the stored Object, usually a Long from getBomExpandConfig, into a
			// primitive long. A null becomes 0.
			long bomtypeId = getLongValue(entry.getValue());
			retSet.add(bomtypeId);
		}
		if(retSet.isEmpty()) {
			retSet.add(-1L);
		}
		return retSet;
	}
	
	/**
	 * 获取顶层物料用途的优先级最大BOM类型
	 * @param map
	 * @param materialKeys
	 * @param queryBomIdSet
	 * @param cacheBomTypeMap
	 * @return
	 */
	public static Set<Long> getFirstBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> map ,String materialKeys,Set<Long> queryBomIdSet,Map<String, Set<Long>> cacheBomTypeMap){
		Set<Long> typeSet = new HashSet<Long>(16);
		if(map==null){
			return typeSet;	
		}
		// Results are cached per materialKeys, so later calls for the same key return the set
		// built first, even if queryBomIdSet differs. The caller owns cacheBomTypeMap and must
		// keep it to one configuration.
		if (cacheBomTypeMap.containsKey(materialKeys))
			return cacheBomTypeMap.get(materialKeys);
		// Picks at most one type per purpose, checking A, B and C in turn. For example,
		// A={1:101,2:102}, B={1:201} and queryBomIdSet={102,201} give {102,201}. The result can
		// hold up to three ids.
		for (int i = 0; i < 3; i++) {
			String purpose=i==0?"A":i==1?"B":"C";
			TreeMap<Integer, Object> treeMap = map.get(purpose);
			if (treeMap == null)
				continue;
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				// Entries are walked in ascending priority, so the break keeps the best-ranked
				// type that actually occurs among the queried types.
				if (queryBomIdSet.contains(getLongValue(entry.getValue()))) {
					typeSet.add(getLongValue(entry.getValue()));
					break;
				}
			}
		}
		cacheBomTypeMap.put(materialKeys, typeSet);
		return typeSet;
	}
	
	/**
	 * 根据BOM类型 优先级对数据进行过滤
	 * @param dataList
	 * @param matId
	 * @param verId
	 * @param auxp
	 * @param configCode
	 * @param expandConfigMap
	 * @param purpose
	 * @param no
	 * @return
	 */
	public static List<Map<String, Object>> priorityFilter(List<Map<String, Object>> dataList, long matId,long verId,long auxp,long configCode,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose,String no){
		if(dataList==null||dataList.isEmpty()||expandConfigMap==null||expandConfigMap.isEmpty()){
			return new ArrayList<Map<String, Object>>(1);
		}
		long expandBomType = getPriorityBomType(dataList, matId, verId, auxp, configCode, expandConfigMap, purpose, no);
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(128);
		// -1 means no configured type matched any row, and the result is then empty.
		if(expandBomType==-1L){
			return retList;
		}
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long bomType = getLongValue(dataMap.get("type"+no));
			if(expandBomType==bomType){
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * Chooses the first-priority type present anywhere in the rows, without matching material. It
	 * keeps the rows of that type whose replace number equals replaceNo. The row keys are type+no
	 * and replaceno+no, and a missing replace number reads as 0.
	 */
	public static List<Map<String, Object>> firstLevelPriorityFilter(List<Map<String, Object>> dataList, Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose,long replaceNo,String no){
		if(dataList==null||dataList.isEmpty()||expandConfigMap==null||expandConfigMap.isEmpty()){
			return new ArrayList<Map<String, Object>>(1);
		}
		long expandBomType = getFirstLeavePriorityBomType(dataList, expandConfigMap,purpose,no);
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(128);
		if(expandBomType==-1L){
			return retList;
		}
		String type  = "type"+no;
		String repNp = "replaceno"+no;
		for (int i = 0,size = dataList.size(); i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long bomType = getLongValue(dataMap.get(type));
			long repNo = getLongValue(dataMap.get(repNp));
			if(expandBomType==bomType&&replaceNo==repNo){
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * 根据优先级 获得首阶的母件BOM
	 * @param dataArray
	 * @return
	 */
	public static DynamicObject firstLevelPriorityFilter(DynamicObject[] dataArray,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose){
		if(dataArray==null||dataArray.length<=0||expandConfigMap==null||expandConfigMap.isEmpty()){
			return null;
		}
		long expandBomType = getFirstLeavePriorityBomType(dataArray, expandConfigMap,purpose);
		List<DynamicObject> retList = new ArrayList<DynamicObject>(128);
		if(expandBomType==-1L){
			return null;
		}
		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject dataObj = dataArray[i];
			DynamicObject typeObj = dataObj.getDynamicObject("type");
			long bomType = typeObj==null?0:typeObj.getLong("id");
			if(expandBomType==bomType){
				retList.add(dataObj);
			}
		}
		if(retList.isEmpty()){
			return null;
		}
		return retList.get(0);
	}
	
	/**
	 * Walks priorities in ascending order and returns the first BOM in array order whose type id
	 * equals the current priority's type. It stops at the first hit on both loops. The purpose
	 * must be present in expandConfigMap, because its map is read without a null check.
	 */
	public static DynamicObject bomTypePriorityFilter(DynamicObject[] bomArray,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose) {
		
		if(bomArray==null||bomArray.length<=0||expandConfigMap==null||expandConfigMap.isEmpty()){
			return null;
		}
		DynamicObject retObj =null;
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		boolean flag = false;
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (DynamicObject bomObj : bomArray) {
				DynamicObject typeObj = bomObj.getDynamicObject("type");
				long typeId = typeObj.getLong("id");
				if(expandBomTypeTmp==typeId) {
					retObj = bomObj;
					flag = true;
					break;
				}
			}
			if(flag) {
				break;
			}
		}
		return retObj;
	}
	
	/**
	 * 按BOM类型过滤
	 * @param dataList
	 * @param bomType
	 * @param no
	 * @return
	 */
	public static List<Map<String, Object>> bomTypeFilter(List<Map<String, Object>> dataList, long bomType,String no){
		if(dataList==null||dataList.isEmpty()){
			return new ArrayList<Map<String, Object>>(1);
		}
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		for (int i = 0,size=dataList.size(); i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long childBomType = (long) dataMap.get("type"+no);
			if(bomType==childBomType){
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * 获取按优先级 用途对应BOM类型
	 * @param dataList
	 * @param matId
	 * @param verId
	 * @param auxp
	 * @param configCode
	 * @param expandConfigMap
	 * @param purpose
	 * @param no
	 * @return
	 */
	public static long getPriorityBomType(List<Map<String, Object>> dataList, long matId,long verId,long auxp,long configCode,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose,String no){
		
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap==null||bomtypeMap.isEmpty()||dataList.isEmpty()){
			return -1L;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1L;
		String type="type"+no;
		int size=dataList.size();
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				long bomType = getLongValue(dataMap.get(type));
				long childMaterialId =0L;
				// Rows can carry either child keys (materialId, bomVer, auxproperty) or parent
				// keys (pmaterial, pversion, pauxproperty), and the child key is preferred when
				// present. A row without configCode+no is compared as config code 0.
				if(dataMap.containsKey("materialId"+no))
				    childMaterialId = (long) dataMap.get("materialId"+no);
				else
					childMaterialId = (long) dataMap.get("pmaterial"+no);
				long childVersionId =0L;
				if(dataMap.containsKey("bomVer"+no))
					childVersionId = (long) dataMap.get("bomVer"+no);
				else
					childVersionId = (long) dataMap.get("pversion"+no);
				
				long childAuxp = 0L;
				if(dataMap.containsKey("auxproperty"+no))
					childAuxp = (long) dataMap.get("auxproperty"+no);
				else
					childAuxp = (long) dataMap.get("pauxproperty"+no);
				long childConfigCode = 0L;
				if(dataMap.containsKey("configCode"+no))
					childConfigCode = (long) dataMap.get("configCode"+no);
				if(matId==childMaterialId&&auxp==childAuxp&&configCode==childConfigCode&&
						bomType==expandBomTypeTmp&&verId==childVersionId){
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			// Leaving on the first matched priority makes a higher-ranked type win. For example,
			// with {1:101, 2:102}, a matching 102 row is ignored if any 101 row also matches.
			if(expandBomType!=-1L){
				break;
			}
		}
		return expandBomType;
	}
	
	/**
	 * Has the same priority walk as getPriorityBomType but checks only the row's type+no value, so
	 * the first configured type found anywhere in the list wins.
	 */
	public static long getFirstLeavePriorityBomType(List<Map<String, Object>> dataList,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose,String no){
		
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap==null||bomtypeMap.isEmpty()){
			return -1L;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1L;
		String field="type"+no;
		int size=dataList.size();
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				long bomType = getLongValue(dataMap.get(field));
				if(bomType==expandBomTypeTmp){
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			if(expandBomType!=-1L){
				break;
			}
		}
		return expandBomType;
	}
	/**
	 * Works as the list version does but reads the type from each DynamicObject's type reference.
	 * A null reference counts as type 0, and 0 matches only a configured type id of 0.
	 */
	public static long getFirstLeavePriorityBomType(DynamicObject[] dataArray, Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose) {
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap==null||bomtypeMap.isEmpty()){
			return -1L;
		}
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		long expandBomType = -1L;
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < dataArray.length; i++) {
				DynamicObject dataObj = dataArray[i];
				DynamicObject typeObj = dataObj.getDynamicObject("type");
				long bomType = typeObj==null?0:typeObj.getLong("id");
				if(bomType==expandBomTypeTmp){
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			if(expandBomType!=-1L){
				break;
			}
		}
		return expandBomType;
	}
	/**
	 * 获取 使用新版本过滤 不考虑失效日期
	 * @param expandConfigMap
	 * @return
	 */
	public static String getExpandVerConfig(Map<String, TreeMap<Integer, Object>> expandConfigMap){
		if(expandConfigMap==null||expandConfigMap.isEmpty()){
			return null;
		}
		TreeMap<Integer, Object> verMap = expandConfigMap.get("verconfig");
		if(verMap==null||verMap.isEmpty()){
			return null;
		}
		String verConfig = String.valueOf(verMap.get(1));
		return verConfig;
	}
	/**
	 * 获得 替代变式过滤规则 变式选择配置
	 * @param expandConfigMap
	 * @return
	 */
	public static String getExpandReplaceConfig(Map<String, TreeMap<Integer, Object>> expandConfigMap){
		if(expandConfigMap==null||expandConfigMap.isEmpty()){
			return null;
		}
		TreeMap<Integer, Object> verMap = expandConfigMap.get("replacenorule");
		if(verMap==null||verMap.isEmpty()){
			return null;
		}
		String repalceConfig = String.valueOf(verMap.get(1));
		return repalceConfig;
	}
	/**
	 * 按变式 替代组过滤
	 * @param dataList
	 * @param bomExpandMap
	 * @param replaceNo
	 * @return
	 */
	public static List<Map<String, Object>> replaceNoFilter(List<Map<String, Object>> dataList, Map<String, TreeMap<Integer, Object>> bomExpandMap,long replaceNo){
		if(dataList==null||dataList.isEmpty()){
			return new ArrayList<Map<String, Object>>(1);
		}
		int size = dataList.size();
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(bomExpandMap);
		List<Map<String, Object>> tmpChildList1 = new ArrayList<Map<String, Object>>(size);
		List<Map<String, Object>> tmpChildList2 = new ArrayList<Map<String, Object>>(size);
		for (int i = 0; i < size; i++) {
			Map<String, Object> childMap = dataList.get(i);
			long childReplaceNo = (long) childMap.get("replaceno");
			if(replaceNo==childReplaceNo){
				tmpChildList1.add(childMap);
			}
			// When replaceNo is 0 a row lands in both lists, and the B fallback is then skipped
			// because it requires replaceNo!=0.
			if(childReplaceNo==0){
				tmpChildList2.add(childMap);
			}
		}
		if("A".equals(repConfig)) {
			retList=tmpChildList1;
		}else if("B".equals(repConfig)){
			List<Map<String, Object>> retChildListTmp = tmpChildList1;
			if(replaceNo!=0&&retChildListTmp.isEmpty()){
				retList=tmpChildList2;
			}else{
				retList=retChildListTmp;
			}
		}
		return retList;

	}
	/**
	 * 替代组删除过滤
	 * @param dataList
	 * @param searchTime
	 * @param no
	 * @return
	 */
	public static List<Map<String, Object>> replaceGroupFilter(List<Map<String, Object>> dataList, Date searchTime,String no){
		if(dataList==null||dataList.isEmpty()||searchTime==null){
			return new ArrayList<Map<String, Object>>(1);
		}
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		Set<String> groupSet = BOMExpandConfigBusiness.getRemoveRepGroup(dataList,searchTime,no);
		// When no group is flagged, the caller's own list is returned, not a copy.
		if(groupSet.isEmpty()){
			return dataList;
		}
		for (int i = 0,size=dataList.size(); i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			// Both values go through String.valueOf, so a null flag reads "null" and is kept. A
			// null group reads "null" and is only dropped if that text is in the set.
			String entryisreplace = String.valueOf(dataMap.get("entryisreplace"+no));
			Object replaceGroupObj = dataMap.get("entryreplacegroup"+no);
			String replaceGroup = String.valueOf(replaceGroupObj);
			if(!groupSet.contains(replaceGroup)||!"true".equals(entryisreplace)){
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * 获得替代组去失效日期的信息
	 * @param dataList
	 * @param searchTime
	 * @param no
	 * @return
	 */
	public static Set<String> getRemoveRepGroup(List<Map<String, Object>> dataList, Date searchTime,String no){
		if(dataList==null||dataList.isEmpty()||searchTime==null){
			return new HashSet<String>(1);
		}
		Set<String> replaceGroupSet = new HashSet<String>(dataList.size());
		int size = dataList.size();
		Set<Long> bomIdSet = new HashSet<Long>(16);
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			Object replaceGroupObj = dataMap.get("entryreplacegroup"+no);
			// Rows without a group take no part in the query, and if none have one, the database
			// is not queried.
			if(replaceGroupObj==null||"".equals(replaceGroupObj)){
				continue;
			}
			String replaceGroup = String.valueOf(replaceGroupObj);
			replaceGroupSet.add(replaceGroup);
			bomIdSet.add(BOMExpandConfigBusiness.getLongValue(dataMap.get("id")));
		}
		if(replaceGroupSet.isEmpty()){
			return new HashSet<String>(1);
		}
		Set<String> retSet = new HashSet<String>(dataList.size());
		QFilter filter = new QFilter("id",QCP.in,bomIdSet);
		filter.and(new QFilter("entry.entryreplacegroup",QCP.in,replaceGroupSet));
		QFilter status = new QFilter("status",QCP.equals,"C");
		QFilter enable = new QFilter("enable",QCP.equals,"1");
		StringBuilder field = new StringBuilder("entry.entryreplacegroup as entryreplacegroup");
		field.append(",entry.entryvaliddate entryvaliddate");
		field.append(",entry.entryinvaliddate entryinvaliddate");
		field.append(",entry.entryisreplace as entryisreplace");
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMExpandConfigBusiness", "pdm_mftbom", field.toString(), new QFilter[]{filter,status,enable},null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Date validdate   = row.getDate("entryvaliddate");
				Date invaliddate = row.getDate("entryinvaliddate");
				String replacGroup = row.getString("entryreplacegroup");
				boolean isreplace = row.getBoolean("entryisreplace");
				// An entry is out of force when searchTime is before its valid date or after its
				// invalid date. For example, valid 1 to 31 and search on day 40 flags the group,
				// and its replacement rows are then removed by replaceGroupFilter.
				if(!isreplace&&(searchTime.before(validdate)||searchTime.after(invaliddate))){
					retSet.add(replacGroup);
				}
			}
		}
		return retSet;
	}
	
	/**
	 * 获取Long值
	 * @param value
	 * @return
	 */
	public static long getLongValue(Object value){
		return value==null?0:value instanceof Integer?
				Long.parseLong(value.toString()):
					value instanceof Long?
							(long)value:
							Long.parseLong(value.toString());
	}

	/**
	 * 获取所有展开配置的BOM类型
	 * @param map
	 * @return
	 */
	public static Set<Long> getBomType(Map<String, TreeMap<Integer, Object>> map){
		if(map==null){
			return new HashSet<Long>(1);
		}
		Set<Long> retSet = new HashSet<Long>(map.size());
		TreeMap<Integer, Object> treeMap = map.get("A");
		if(treeMap!=null&&treeMap.size()>0){
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		treeMap = map.get("B");
		if(treeMap!=null&&treeMap.size()>0){
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		treeMap = map.get("C");
		if(treeMap!=null&&treeMap.size()>0){
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		if(retSet.isEmpty()) {
			retSet.add(-1L);
		}
		return retSet;
	}
	/**
	 * 获取物料对应用途 本体：A 变型：B 配置：C
	 * @param materialObj
	 * @param configcodeObj
	 * @param configcodeId
	 */
	public static String getPurPose(DynamicObject materialObj,DynamicObject configcodeObj,Long configcodeId) {
		String purpose = "A";
		String configproperties = materialObj.getString("configproperties");
		if("2".equals(configproperties) || "3".equals(configproperties)) {
			if(configcodeObj==null&&(configcodeId==null||configcodeId.equals(0L))) {
				purpose = "B";
			}else {
				purpose = "C";
			}
		}else {
			purpose = "A";
		}
		return purpose;
	}
	/**
	 * 获取物料对应用途 本体：A 变型：B 配置：C
	 * @param materialId
	 * @param configcodeId
	 * @param materialCacheMap
	 */
	public static String getPurPose(Long materialId, Long configcodeId, Map<Long, DynamicObject> materialCacheMap) {
		String purpose = "A";
		DynamicObject materialObj = getMaterial(materialId, materialCacheMap);
		purpose =getPurPose(materialObj, null, configcodeId);
		return purpose;
	}
	/**
	 * 获取缓存的物料属性
	 * @param materialId 
	 * @param materialCacheMap
	 * @return
	 */
	public static DynamicObject getMaterial(Long materialId, Map<Long, DynamicObject> materialCacheMap) {
		DynamicObject mat = null;
		if (materialCacheMap != null)
			mat = (DynamicObject) materialCacheMap.get(materialId);
		if (mat == null) {
			mat = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "configproperties");
			if (materialCacheMap != null)
				materialCacheMap.put(materialId, mat);
		}
		return mat;
	}
	/**
	 * 根据展开单阶过滤
	 * @param dataSet         展开的BOM数据
	 * @param searchTime      生成参数 - 生效日期
	 * @param insteadId       生成参数 - 替代变式组ID
	 * @param bomExpandMap    展开单阶BOM过滤方案Map
	 * @return
	 */
	public static DataSet backFilterByExpandConfig(DataSet dataSet,Date searchTime,Long insteadId,Map<String ,TreeMap<Integer,Object>> bomExpandMap) {
		RowMeta meta = dataSet.getRowMeta();
		List<Map<String, Object>> firstList = MMCUtils.parseToList(dataSet);
		String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(bomExpandMap);
		Set<Long> bomTypeIdSet = BOMExpandConfigBusiness.getBomType(bomExpandMap);
		// A null insteadId is treated as replace number 0.
		long replaceNo = insteadId == null ? 0 : insteadId;
		boolean isFullMatchRep ="A".equals(repConfig);
		
		String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
		boolean isNewVersion = "B".equals(verConfig);
		
		Map<String, Map<String, Object>> repMap = new HashMap<>(16);
		List<Map<String, Object>> remveList = new ArrayList<>(16);
		int size = firstList.size();
		List<Map<String, Object>> retList = new ArrayList<>(size);
		
		Set<Long> versionIdSet = new HashSet<Long>(16);
		
		Map<String, Set<Long>> cacheBomTypeMap = new HashMap<String, Set<Long>>(16);
		Map<String, Set<Long>> queryBomTypeIdMap = new HashMap<String, Set<Long>>(16);
		Set<Long> allVersionIdSet = new HashSet<Long>(16);
		for (Map<String, Object> dataMap : firstList) {
			long bomTypeId   = BOMExpandConfigBusiness.getLongValue(dataMap.get("type"));
			long versionId   = BOMExpandConfigBusiness.getLongValue(dataMap.get("version"));
			long materialId  = BOMExpandConfigBusiness.getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			// Rows whose type is in no purpose of the configuration are skipped here and again in
			// the second pass.
			if(!bomTypeIdSet.contains(bomTypeId)){
				continue;
			}
			String materialKeys = materialId+"_"+auxproperty;
			Set<Long> typeIdSet = queryBomTypeIdMap.get(materialKeys);
			if(typeIdSet==null) {
				typeIdSet = new HashSet<Long>(16);
			}
			typeIdSet.add(bomTypeId);
			queryBomTypeIdMap.put(materialKeys, typeIdSet);
			
			// In the default version mode, every nonzero version is gathered so one call can keep
			// those valid at searchTime. Version 0 is never checked and is kept later.
			if(!isNewVersion&&versionId!=0)
				allVersionIdSet.add(versionId);
		}
		
		if(!allVersionIdSet.isEmpty()) {
			allVersionIdSet = BOMVersionFilterBusiness.getIsEnableVersionIdSet(allVersionIdSet,searchTime);
		}
		
		for (Map<String, Object> dataMap : firstList) {
			long bomTypeId   = BOMExpandConfigBusiness.getLongValue(dataMap.get("type"));
			long replacenoId = BOMExpandConfigBusiness.getLongValue(dataMap.get("replaceno"));
			long versionId   = BOMExpandConfigBusiness.getLongValue(dataMap.get("version"));
			long materialId  = BOMExpandConfigBusiness.getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			long pconfigCode = getLongValue(dataMap.get("pconfigCode"));
			
			if(!bomTypeIdSet.contains(bomTypeId)){
				continue;
			}
			// Rule A keeps only rows with the exact replace number. Any other rule also admits
			// rows with replace number 0.
			if(isFullMatchRep){
				if(replaceNo==replacenoId){
					//BOM本身的有效性
				}else {
					continue;
				}
			}else{
				if(replaceNo==replacenoId||replacenoId==0){
					//BOM本身的有效性
				}else{
					continue;
				}
				//如果物料编码一样 刪除替代變式
				String materialkeys=bomTypeId+"_"+versionId+"_"+materialId+"_"+auxproperty+"_"+pconfigCode;

				Map<String, Object> repDataMap = repMap.get(materialkeys);
				if(repDataMap == null) {
					repMap.put(materialkeys, dataMap);
				}else {
					long replacenoId2 =BOMExpandConfigBusiness.getLongValue(repDataMap.get("replaceno"));
					if(replacenoId2==0) {
						remveList.add(repDataMap);
					}else if(replacenoId==0) {
						remveList.add(dataMap);
					}
				}
			}
			String materialKeys = materialId+"_"+auxproperty;
			// The first pass added a type set for every key that reaches this point, so the lookup
			// is never null here. For example, types {101,102} for a material where A ranks 101
			// first keep only the 101 rows.
			Set<Long> firstBomTypeIdSet = getFirstBomTypeOfPurpose(bomExpandMap,materialKeys,queryBomTypeIdMap.get(materialKeys),cacheBomTypeMap);
			if(!firstBomTypeIdSet.contains(bomTypeId)){
				continue;
			}
			if(!isNewVersion) {
				// In the default mode a row stays only if it has no version or its version was
				// returned as valid at searchTime.
				if(versionId==0||allVersionIdSet.contains(versionId))
					retList.add(dataMap);
			}else {
				retList.add(dataMap);
				if(versionId!=0)
					versionIdSet.add(versionId);
			}
		}
		firstList.clear();
		if(!remveList.isEmpty()) {
			for (Map<String, Object> dataMap : remveList) {
				// List.remove(Object) drops the first element equal to the marked map. A marked
				// row that was filtered out earlier is simply not found.
				retList.remove(dataMap);
			}
		}
		if(!isNewVersion) {
			return MMCUtils.parseToDataSet(BOMExpandConfigBusiness.class.getName(), retList, meta);
		}
		
		List<Map<String, Object>> retList2 = new ArrayList<>(retList.size());
		Map<Long, List<Long>> materialVersionMap = new HashMap<>(16);
		if(!versionIdSet.isEmpty()) {
			materialVersionMap =BOMVersionFilterBusiness.getNewBomVersionIdList(versionIdSet,searchTime);
		}
		if(!retList.isEmpty()) {
			for (Map<String, Object> dataMap : retList) {
				long versionId   = BOMExpandConfigBusiness.getLongValue(dataMap.get("version"));
				long materialId  = BOMExpandConfigBusiness.getLongValue(dataMap.get("materialId"));
				List<Long> sortVersionIdList = materialVersionMap.get(materialId);
				// In newest-version mode each row must carry the version listed first for its
				// material. A material with no list gets 0, so only its rows without a version
				// survive.
				long newVersionId = (sortVersionIdList!=null&&!sortVersionIdList.isEmpty())?sortVersionIdList.get(0):0L;
				if(newVersionId!=versionId) {
					continue;
				}
				retList2.add(dataMap);
			}
		}
		return MMCUtils.parseToDataSet(BOMExpandConfigBusiness.class.getName(), retList2, meta);
	}
}
