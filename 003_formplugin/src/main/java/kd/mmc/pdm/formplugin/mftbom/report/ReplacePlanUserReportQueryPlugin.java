/*
 * Builds the replacement-plan usage report from mpdm_replaceplan data. doQuery turns the filter
 * panel into QFilters and queries plan headers joined with their main-material and
 * replacement-material entries. query takes the data set from the base class and passes it to
 * transDataSet, which removes duplicate entry rows. It then marks each plan that a pdm_mftbomentry
 * row references through entryreplaceplan and rebuilds a data set with the original row metadata.
 * The source data set is closed in a finally block after transformation, even when transformation
 * fails.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.replaceplan.ReplacePlanReportUtils;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class ReplacePlanUserReportQueryPlugin extends ReportExtBaseQueryPlugin {

	private static final String MPDM_REPLACEPLAN = "mpdm_replaceplan";

	private static final String PDM_REPLACEPLANREP_SET = "pdm_replaceplanrep_set";

	private static final Log logger = LogFactory.getLog(ReplacePlanUserReportQueryPlugin.class);

	@Override
	public DataSet doQuery(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
		super.doQuery(reportQueryParam, obj);
		FilterInfo filterInfo = reportQueryParam.getFilter();
		List<QFilter> qFilters = this.buildQueryQFilter(filterInfo);
		String selectItems = this.getSelectItems();
		logger.info("ReplacePlanUserReport: start query dataset。");
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), MPDM_REPLACEPLAN, selectItems,
				qFilters.toArray(new QFilter[0]), "number,mainmaterentry.id,repmaterentry.id");
		logger.info("ReplacePlanUserReport: query dataset end。");
		return dataSet;

	}

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		DataSet dataSet = super.query(param, obj);
		try {
			logger.info("ReplacePlanUserReport: start transform query dataset。");
			// 去重并转换查询结果
			DataSet resDataSet = this.transDataSet(dataSet);
			logger.info("ReplacePlanUserReport: transform query dataset end。");
			return resDataSet;
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

	}

	// 转换dataSet中的数据：
	// 替代方案与替代物料分录重复时，替代物料分录的字段置为null（分录主键置为-1）
	// 主物料分录与替代物料分录都重复时，跳过该行
	// 返回一个新的dataSet
	private DataSet transDataSet(DataSet dataSet) {
		RowMeta rowMeta = dataSet.getRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		int fieldNameLength = fieldNames.length;
		// 该替代方案列表
		List<Map<String, Object>> datas = new ArrayList<>(256);
		// 该dataSet中主键重复集合，这里如果发现有重复的，那么就不用去组装替代物料的行了
		Set<String> pkDatas = new HashSet<>(128);
		// 替换方案集合
		Set<Long> replacePks = new HashSet<>(128);
		// 主物料分录的主键值
		Set<Long> uniqueMainmaterPks = new HashSet<>(128);
		// Column names listed by ReplacePlanReportUtils.getRepmaterentryFields are the ones
		// cleared when a replacement entry repeats.
		List<String> repMaterEntryFields = ReplacePlanReportUtils.getRepmaterentryFields();
		StringBuilder uniqueBuilder = new StringBuilder();
		while (dataSet.hasNext()) {
			Row rowData = dataSet.next();
			long replacePk = rowData.getLong("id");
			replacePks.add(replacePk);
			long mainmaterentryPk = rowData.getLong("mainmaterentryid");
			long repmaterentryPk = rowData.getLong("repmaterentryid");
			// 去重规则，将替换方案单据主键与替代物料分录主键拼在一起，然后到记录里，如果重复，那么去掉替代物料分录的值
			uniqueBuilder.setLength(0);
			// The key joins plan id and replacement entry id, for example "1-20". uniqueFalg is
			// false once that pair has been seen.
			String unique = uniqueBuilder.append(replacePk).append("-").append(repmaterentryPk).toString();
			boolean uniqueFalg = pkDatas.add(unique);
			// 主物料分录与替代物料分录都重复时，不再返回该条数据
			if (!uniqueMainmaterPks.add(mainmaterentryPk) && !uniqueFalg) {
				continue;
			}
			Map<String, Object> data = new HashMap<>(fieldNames.length);
			for (int i = 0; i < fieldNameLength; i++) {
				// 替代物料分录重复时，替代物料分录的字段都设置为null值
				if (!uniqueFalg && repMaterEntryFields.contains(fieldNames[i])) {
					if ("repmaterentryid".equals(fieldNames[i])) {
						// 替代物料分录的主键设置为-1
						data.put(fieldNames[i], -1L);
					} else {
						data.put(fieldNames[i], null);
					}
				} else {
					// 直接存放原值
					data.put(fieldNames[i], rowData.get(fieldNames[i]));
				}
			}
			datas.add(data);
		}
		// This step changes the row maps in place before they become a data set. replacePks holds
		// every plan id read, including plans of skipped rows.
		this.writeReplacePlanUserInBom(datas, replacePks);
		// The original rowMeta is reused, so the new set has the same columns and order as the
		// query.
		return MMCUtils.parseToDataSet(this, datas, rowMeta);
	}

	private void writeReplacePlanUserInBom(List<Map<String, Object>> datas, Set<Long> replacePks) {
		Set<Long> replaceUserFromBom = this.queryReplacePlanUserFromBom(replacePks);
		if (replaceUserFromBom == null || replaceUserFromBom.isEmpty()) {
			return;
		}
		for (int i = 0; i < datas.size(); i++) {
			Map<String, Object> dataMap = datas.get(i);
			Object replacePlacPk = dataMap.get("id");
			// The bomuser column starts as the constant 0 from the select list and becomes "1"
			// only for plans found in BOM entries.
			if (replacePlacPk != null && replaceUserFromBom.contains(replacePlacPk)) {
				// 替代方案被bom引用，将其设置为1
				dataMap.put("bomuser", "1");
			}
		}
	}

	private Set<Long> queryReplacePlanUserFromBom(Set<Long> replacePks) {
		Set<Long> replacePlanUserMap = new HashSet<>();
		// 如果替换集合为空，那么直接返回即可
		if (replacePks.isEmpty()) {
			return replacePlanUserMap;
		}
		// One query over all collected plan ids returns the distinct plans that any
		// pdm_mftbomentry row references through entryreplaceplan.
		QFilter qFilter = new QFilter("entryreplaceplan", QCP.in, replacePks);
		replacePlanUserMap = QueryServiceHelper.query("pdm_mftbomentry", "entryreplaceplan", new QFilter[] { qFilter })
				.stream().map(p -> p.getLong("entryreplaceplan")).collect(Collectors.toSet());
		return replacePlanUserMap;
	}

	public String getReportEntity(ReportQueryParam queryParam) {
		// The report entity is the same fixed form whatever queryParam holds.
		return PDM_REPLACEPLANREP_SET;
	}

	private String getSelectItems() {
		StringBuilder selectitems = new StringBuilder();
		selectitems.append("id,");
		selectitems.append("number,");
		selectitems.append("name,");
		selectitems.append("replacemethod,");
		selectitems.append("replacestra,");
		selectitems.append("createorg,");
		selectitems.append("status,");
		selectitems.append("enable,");
		selectitems.append("mainmaterentry.id as mainmaterentryid,");
		selectitems.append("mainmaterentry.seq as mainmaterentryseq,");
		selectitems.append("mainmaterentry.material as material,");
		selectitems.append("mainmaterentry.material.masterid.number as maternumber,");
		selectitems.append("mainmaterentry.material.masterid.name as matername,");
		selectitems.append("mainmaterentry.material.masterid.modelnum as modelnum,");
		selectitems.append("mainmaterentry.bomversion as bomversion,");
		selectitems.append("mainmaterentry.auxpty as auxpty,");
		selectitems.append("mainmaterentry.priority as priority,");
		selectitems.append("mainmaterentry.isreplace as isreplace,");
		selectitems.append("mainmaterentry.unit as unit,");
		selectitems.append("mainmaterentry.mole as mole,");
		selectitems.append("mainmaterentry.deno as deno,");
		selectitems.append("mainmaterentry.useratio as useratio,");
		selectitems.append("repmaterentry.id as repmaterentryid,");
		selectitems.append("repmaterentry.seq as repmaterentryseq,");
		selectitems.append("repmaterentry.reppriority as reppriority,");
		selectitems.append("repmaterentry.repmaterial as repmaterial,");
		selectitems.append("repmaterentry.repmaterial.masterid.number as repmaternumber,");
		selectitems.append("repmaterentry.repmaterial.masterid.name as repmatername,");
		selectitems.append("repmaterentry.repmaterial.masterid.modelnum as repmodelnum,");
		selectitems.append("repmaterentry.repauxpty as repauxpty,");
		selectitems.append("repmaterentry.repbomversion as repbomversion,");
		selectitems.append("repmaterentry.isrep as isrep,");
		selectitems.append("repmaterentry.repunit as repunit,");
		selectitems.append("repmaterentry.repqtytype as repqtytype,");
		selectitems.append("repmaterentry.repmole as repmole,");
		selectitems.append("repmaterentry.repdeno as repdeno,");
		selectitems.append("repmaterentry.repeffectdate as repeffectdate,");
		selectitems.append("repmaterentry.repinvaliddate as repinvaliddate,");
		selectitems.append("repmaterentry.repuseratio as repuseratio,");
		selectitems.append("repmaterentry.repfixscrap as repfixscrap,");
		selectitems.append("repmaterentry.repscraprate as repscraprate,");
		// 该字段用于标识替代方案是否被bom引用
		selectitems.append("0 as bomuser");

		return selectitems.toString();
	}

	private List<QFilter> buildQueryQFilter(FilterInfo filterInfo) {
		logger.info("ReplacePlanUserReport: start build QFilter。");
		List<QFilter> qFilters = new ArrayList<>();
		DynamicObject orgFilter = filterInfo.getDynamicObject("orgf");
		DynamicObjectCollection materialInfosFilter = filterInfo.getDynamicObjectCollection("materielinfof");
		String repalceNumberFilter = filterInfo.getString("replacenumberf");
		String repalceMethodFilter = filterInfo.getString("replacemethodf");
		String repalceStarFilter = filterInfo.getString("replacestraf");
		if (orgFilter != null) {
			long orgPK = orgFilter.getLong("id");
			// The organization is applied through the platform's base-data filter for
			// mpdm_replaceplan, not as a plain equality on createorg.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(MPDM_REPLACEPLAN, orgPK);
			qFilters.add(baseDataFilter);
		}
		if (materialInfosFilter != null && !materialInfosFilter.isEmpty()) {
			Set<Long> replacePlanPks = this.getFindMaterialInfoPks(materialInfosFilter);
			// Material selection is turned into a list of plan ids first, because a plan matches
			// through either entry type.
			qFilters.add(new QFilter("id", QCP.in, replacePlanPks));
		}
		if (StringUtils.isNotBlank(repalceNumberFilter)) {
			// The text is split on single spaces. "AB CD" becomes number like %AB% or number like
			// %CD%, and empty pieces from repeated spaces are skipped.
			String[] repalceNumbers = repalceNumberFilter.split(" ");
			QFilter numberQFilter = null;
			// 按空格拆分编码，每个编码都用like模糊匹配
			for (int i = 0; i < repalceNumbers.length; i++) {
				String trim = repalceNumbers[i].trim();
				if (StringUtils.isNotEmpty(trim)) {
					String repalceNumber = "%" + trim + "%";
					if (numberQFilter == null) {
						numberQFilter = new QFilter("number", QCP.like, repalceNumber);
					} else {
						numberQFilter.or("number", QCP.like, repalceNumber);
					}
				}
			}
			// 这里判断一下，不为空的时候，才添加numberQFilter
			if (numberQFilter != null) {
				qFilters.add(numberQFilter);
			}
		}
		// The value "C" adds no restriction on replacemethod; any other non-blank value must match
		// exactly.
		if (StringUtils.isNotBlank(repalceMethodFilter) && !"C".equals(repalceMethodFilter)) {
			qFilters.add(new QFilter("replacemethod", QCP.equals, repalceMethodFilter));
		}
		// The value "A" adds no restriction on replacestra; any other non-blank value must match
		// exactly.
		if (StringUtils.isNotBlank(repalceStarFilter) && !"A".equals(repalceStarFilter)) {
			qFilters.add(new QFilter("replacestra", QCP.equals, repalceStarFilter));
		}
		logger.info("ReplacePlanUserReport: build QFilter end。");
		return qFilters;
	}

	private Set<Long> getFindMaterialInfoPks(DynamicObjectCollection materialInfosFilter) {
		Set<Long> materialInfoPks = new HashSet<>(8);
		Set<Long> replacePlanPks = new HashSet<>(32);
		for (int i = 0; i < materialInfosFilter.size(); i++) {
			DynamicObject materialInfo = (DynamicObject) materialInfosFilter.get(i);
			long materialInfoPk = materialInfo.getLong("id");
			// Only positive material ids are kept; other ids do not take part in the lookup.
			if (materialInfoPk > 0) {
				materialInfoPks.add(materialInfoPk);
			}
		}
		if (!materialInfoPks.isEmpty()) {
			// A plan qualifies when any main entry's material or any replacement entry's material
			// is among the chosen ids.
			QFilter qFilter = new QFilter("mainmaterentry.material", QCP.in, materialInfoPks).or("repmaterentry.repmaterial",
					QCP.in, materialInfoPks);
			DataSet dataSet = QueryServiceHelper.queryDataSet(ReplacePlanUserReportQueryPlugin.class.getName(),
					MPDM_REPLACEPLAN, "id", new QFilter[] { qFilter }, "id");
			try {
				// Zero and negative plan ids are dropped, and the set removes repeats from plans
				// matched by several entries. The data set is closed in a finally block.
				while (!dataSet.isEmpty() && dataSet.hasNext()) {
					Row row = dataSet.next();
					long replacePlanPk = row.getLong("id");
					if (replacePlanPk > 0) {
						replacePlanPks.add(replacePlanPk);
					}
				}
			} finally {
				dataSet.close();
			}
		}
		return replacePlanPks;

	}

}
