/*
 * Provides shared helpers for a batch BOM search report that collects several search results and
 * turns them into data sets with one common set of columns. Each result is read as a JSON string
 * from a distributed cache region and parsed. buildDataSet then either records the result's
 * message as an error or loads its data set, taken inline or from the Algo cache by id. The first
 * data set becomes the primary one, and later ones go into a side list. mergeDataSetField pads the
 * primary set and every listed set with null columns so all share the same field names, types and
 * order. closeNextDatas releases the listed sets when the caller is done.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class BomBatchSearchReportPlugin extends ReportExtBaseQueryPlugin {

	private static final Log logger = LogFactory.getLog(BomBatchSearchReportPlugin.class);

	public static final String SPLITCHAR = "\r\n";

	public static final String FALSEVALUE = "false";

	public static final String REDIS_PATCH = "mmc-pdm-bombatchsearch";

	/**
	 * Each plugin instance holds its own handle to the REDIS_PATCH cache region;
	 * getRedisCacheValue and getResultJsonObject both read through it.
	 */
	DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REDIS_PATCH);

	public String getRedisCacheValue(String redisKeyString) {
		return (String) redisCache.get(redisKeyString);
	}

	// 缓存中保存了返回值，需要先获取，然后转成json对象
	public JSONObject getResultJsonObject(String redisKeyString) {
		// A missing or empty entry yields an empty JSONObject instead of null, so callers can call
		// getString on the result without a null check.
		String result = (String) redisCache.get(redisKeyString);
		if (StringUtils.isEmpty(result)) {
			return new JSONObject();
		}
		return JSONObject.parseObject(result);
	}

	// 通过cacheId获取缓存的dataSet，之后关闭dataSet的缓存
	public void colseDataSetCache(String dataSetCacheId) {
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
		// Looks the cached data set up by id and closes it, for results that carry a cacheid but
		// are not used.
		cacheDataSet.close();
	}

	// 通过cacheId获取dataSet
	public DataSet getDataSetByCacheId(String dataSetCacheId) {
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
		DataSet ds = cacheDataSet.toDataSet(Algo.create(BomBatchSearchReportPlugin.class.getName()), true);
		return ds;
	}

	// 解析返回结果：
	// 1、如果message不为空，记录错误信息，如果cacheId不为空，关闭该缓存的dataSet
	// 2、否则cacheId为空时从result中取得dataSet，不为空时通过getDataSetByCacheId获取dataSet
	// 3、第一个取到的dataSet作为返回值，其余的放入nextDataSetList
	public DataSet buildDataSet(JSONObject result, StringBuilder errorSb, List<DataSet> nextDataSetList,
			DynamicObject queryDy, DataSet dataSet, String rowMsgString) {
		// 取得message中的值
		String message = result.getString("message");
		// On a message the result is dropped: the error line is rowMsgString + message + "\r\n",
		// any cached set it points to is closed, and the incoming dataSet is returned unchanged.
		if (!StringUtils.isEmpty(message)) {
			// 如果message不为空，那么将当前行的message添加到最后，同时追加一个换行符
			errorSb.append(rowMsgString).append(message).append(SPLITCHAR);
			String cacheId = result.getString("cacheid");
			// 如果cacheId不为空，那么关闭该dataSet
			if (!StringUtils.isEmpty(cacheId)) {
				this.colseDataSetCache(cacheId);
			}
			return dataSet;
		}
		DataSet set = null;
		// cacheId为空时，从result中取得dataSet
		String cacheId = result.getString("cacheid");
		// With no cacheid the data set must be carried in the JSON under "dataset"; otherwise it
		// is rebuilt from the Algo cache.
		if (StringUtils.isEmpty(cacheId)) {
			set = (DataSet) result.get("dataset");
		} else {
			// 如果有值的话，那么需要根据cacheId取得dataSet
			set = this.getDataSetByCacheId(cacheId);
		}
		// 为空的时候，记录提示信息
		if (PlatformUtils.isNullDataSet(set)) {
			message = ResManager.loadKDString("根据cacheId获取的dataSet为空。", "BomBatchSearchReportPlugin_0",
					"mmc-pdm-formplugin");
			errorSb.append(rowMsgString).append(message).append(SPLITCHAR);
			return dataSet;
		}
		// The caller must pass back the returned value as dataSet on the next call: for results A,
		// B, C the calls return A, A, A, and the list ends as [B, C].
		if (dataSet == null) {
			// 第一个非空的dataSet作为返回值
			return set;
		}
		// 其余的dataSet都放入nextDataSetList
		nextDataSetList.add(set);
		return dataSet;
	}

	/**
	 * Default hook that returns no mapping, so renameField leaves the set as it is unless a
	 * subclass supplies one.
	 */
	public Map<String, String> getRenamField() {
		return null;
	}

	// 按getRenamField返回的映射重命名字段，没有映射时原样返回
	public DataSet renameField(DataSet set) {
		Map<String, String> map = this.getRenamField();
		if (map == null || map.isEmpty()) {
			return set;
		}
		RowMeta rowMeta = set.getRowMeta();
		String[] fields = rowMeta.getFieldNames();
		int size = fields.length;
		String[] renameFields = new String[size];
		for (int i = 0; i < size; i++) {
			String field = fields[i];
			// Unmapped fields keep their name. For fields {a,b} and map {a->x}, the select is "a
			// as x", "b as b".
			String renameField = map.get(field) == null ? field : map.get(field);
			renameFields[i] = field + " as " + renameField;
		}
		return set.select(renameFields);
	}

	public DataSet dealOrgField(DataSet set, Long orgId) {
		// 获取当前所有的字段名集合
		Set<String> fields = this.getAllFileds(set);
		String orgFieldNumber = "createorg";
		// 缺少组织字段时，用传入的组织补上
		if (!fields.contains(orgFieldNumber)) {
			// Adds a constant createorg column holding orgId, cast to long, only when the set has
			// none.
			set = set.addField("cast (" + orgId + " as long) ", orgFieldNumber);
		}
		return set;
	}

	public long[] genUUIds(int size) {
		ORM orm = ORM.create();
		// Reserves size ids for entity pdm_bombatch_forward in one call.
		return orm.genLongIds("pdm_bombatch_forward", size);
	}

	// 合并多个dataSet的字段：
	// 1、记录所有dataSet的字段名以及字段的dataType
	// 2、每个dataSet缺少的字段添加为null，并设置成记录的dataType
	// 3、所有dataSet按相同的字段顺序select
	public DataSet mergeDataSetField(DataSet dataSet, List<DataSet> nextDataSetList) {
		// 获取当前所有的字段名集合
		Set<String> allFieldName = this.getAllFileds(dataSet);
		// Copy the primary set's field names now, because allFieldName is grown in place by the
		// loop below and would otherwise hide which fields the primary set lacks.
		Set<String> leftName = new HashSet<>(32);
		leftName.addAll(allFieldName);
		Map<String, DataType> allDataTypeMap = new HashMap<>(32);
		// 字段类型都记录好
		this.getAllFiledType(dataSet, allDataTypeMap);
		// 遍历所有的数据集
		for (DataSet set : nextDataSetList) {
			// 对于字段名，需要一个字段名集合一个字段名集合的追加，后面对于少字段的row，需要添加一个null到这些字段名中
			Set<String> fields = this.getAllFileds(set);
			allFieldName.addAll(fields);
			// Types go into one shared map, so when two sets hold the same field name with
			// different types, the last set read decides.
			this.getAllFiledType(set, allDataTypeMap);
		}
		// 以上就已经遍历完所有的结果了，同时获取所有的字段名称。现将这些字段名添加到每个set中。
		int size = nextDataSetList.size();
		// 其次为第一个rowSet添加新的字段，同时记录添加的字段
		Map<String, DataType> leftAddFieldMap = new HashMap<>(16);
		for (String fieldName : allFieldName) {
			if (!leftName.contains(fieldName)) {
				// Example: primary {a,b} and list [{b,c}]. The primary set gains null column c
				// here, and the listed set gains null column a below.
				dataSet = dataSet.addNullField(fieldName);
				leftAddFieldMap.put(fieldName, allDataTypeMap.get(fieldName));
			}
		}
		// 更改字段的类型
		dataSet = this.setFieldType(dataSet, leftAddFieldMap);
		// 将字段添加到后面的rowSet中
		for (int i = 0; i < size; i++) {
			DataSet set = nextDataSetList.get(i);
			Set<String> rightName = this.getAllFileds(set);
			// 将不存在的字段名记录到map中
			Map<String, DataType> addFieldMap = new HashMap<>(16);
			for (String fieldName : allFieldName) {
				if (!rightName.contains(fieldName)) {
					set = set.addNullField(fieldName);
					addFieldMap.put(fieldName, allDataTypeMap.get(fieldName));
				}
			}
			// 更改字段类型
			set = this.setFieldType(set, addFieldMap);
			// addNullField and select return new sets, so the list entry is replaced to keep the
			// padded version.
			nextDataSetList.set(i, set);
		}
		// 添加了同名字段后，需要将所有的字段进行select一下
		String[] allFieldArray = allFieldName.toArray(new String[0]);
		// 先设置第一个dataSet
		dataSet = dataSet.select(allFieldArray);
		for (int i = 0; i < size; i++) {
			DataSet set = nextDataSetList.get(i);
			set = set.select(allFieldArray);
			nextDataSetList.set(i, set);
		}
		return dataSet;
	}

	// 可以重写去给指定的列设置字段类型
	public DataSet setFieldType(DataSet ds, Map<String, DataType> fieldTypeMap) {
		if (fieldTypeMap == null || fieldTypeMap.isEmpty()) {
			return ds;
		}
		for (Map.Entry<String, DataType> fieldTypes : fieldTypeMap.entrySet()) {
			// Fields with no recorded type are left with whatever type addNullField gave them.
			if (fieldTypes.getValue() == null) {
				continue;
			}
			// Changes the field type in the set's row metadata directly and returns the same set.
			ds.getRowMeta().getField(fieldTypes.getKey()).setDataType(fieldTypes.getValue());
		}
		return ds;
	}

	public Set<String> getAllFileds(DataSet ds) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();
		// 记录所有字段名的字段
		Set<String> allFieldName = new HashSet<>(fields.length);
		for (Field field : fields) {
			allFieldName.add(field.getName());
		}
		return allFieldName;
	}

	public void getAllFiledType(DataSet ds, Map<String, DataType> dataTypeMap) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();
		for (Field field : fields) {
			dataTypeMap.put(field.getName(), field.getDataType());
		}
	}

	public void closeNextDatas(List<DataSet> nextDataSetList) {
		if (nextDataSetList == null || nextDataSetList.isEmpty()) {
			return;
		}
		for (DataSet nextData : nextDataSetList) {
			// Null entries are skipped, so a partly filled list can be closed.
			if (nextData != null) {
				nextData.close();
			}
		}
	}

}
