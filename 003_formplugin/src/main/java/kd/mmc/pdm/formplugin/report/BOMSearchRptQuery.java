/*
 * Builds a two-sided BOM comparison report. The left side uses an empty column suffix and the
 * right side uses the suffix "1"; each is exploded from the report filter, either one level or
 * many, and the two results are joined both ways into one DataSet. Both sides run the same helpers
 * one after the other, steered by the instance fields no, expandConfigMap,
 * demandCount/demandCount1 and levelCount, so no and expandConfigMap must be switched before a
 * side's helpers run. Multi-level explosion recurses through getEntryDataSet, which hands each
 * parent row's candidate child BOMs to DateSetTask jobs on a thread pool. Those jobs compute
 * quantities, filter by replacement number, version and BOM type, and append their rows to a
 * shared DataSetBuilder. Batch quantity tiers are loaded into qtyEntrymap at the start of query,
 * and featureTypeToMat turns feature entries into concrete materials before quantities are summed.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMCompareFieldSetBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.BOMExplosion;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 
 * <p>
 	 BOM检索报表取数插件
 * </p>
 * <p>
 	 功能描述：BOM检索数据查询插件
 * </p>
 * <p>
 	 应用场景：BOM查询报表
 * </p>
 */
public class BOMSearchRptQuery extends AbstractReportListDataPlugin {
	
	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(BOMSearchRptQuery.class);
	
	/**
	 * 固定字段
	 */
	private static String[] fields = new String[] { "entryqtynumerator", "entryqtydenominator", "entryvaliddate","entryinvaliddate","productMaterialId","entryisreplace",
			"entryqtynumerator1","entryqtydenominator1", "entryvaliddate1","entryinvaliddate1", "productMaterialId1","entryisreplace1" };
	
	/**
	 * 正向共用 字段
	 */
	private static String[] field1 = new String[] {"bomlevel","entrymaterialId","entrymaterialattr","entryversion","entryunit","entryqtytype","commonused commonusedleft",
			"commonused1 commonusedright","entrymaterialId1 as isAdapt"};

	/**
	 * 反向共用 字段
	 */
	private static String[] field2 = new String[] {"bomlevel1 bomlevel","entrymaterialid1 entrymaterialid","entrymaterialattr1 entrymaterialattr","entryversion1 entryversion","entryunit1 entryunit","entryqtytype1 entryqtytype",
			"commonused commonusedleft","commonused1 commonusedright","entrymaterialId as isAdapt"};
	
	/**
	 * 物料最后的数据集合
	 */
	private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<String,DataSet>());
	
	/**
	 * 保存物料结束节点列表
	 */
	private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<Row>());
	
	/**
	 * 子项用量
	 */
	Map<Long,List<DynamicObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<Long,List<DynamicObject>>());
	
	/**
	 * 正反 查询 标识
	 * "" 左侧
	 * "1" 右侧
	 */
	private String no = "";
	/**
	 * 展开类型
	 * A:展开单层；B：展开多层
	 */
	private String showTypeTmp = null;
	
	/**
	 * 左侧需求数量
	 */
	private BigDecimal demandCount = new BigDecimal("1");
	
	/**
	 * 右侧需求数量
	 */
	private BigDecimal demandCount1 = new BigDecimal("1");
	/**
	 * 替代配置信息
	 */
	private Map<String,TreeMap<Integer, Object>> expandConfigMap;
	
	/**
	 * 展开层级 ，默认30层
	 */
	private int levelCount = 30;
	
	
	/**
	 * Report entry point. It explodes the left side and then the right side, single-level when
	 * showtype is A and multi-level when it is B, then joins the two results both ways into one
	 * comparison DataSet. It returns null when showtype is neither A nor B.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		//加载批量用量
		getQtyEntry();
		// getQtyEntry has already filled qtyEntrymap at this point. Both the first-level quantity
		// pass and the worker tasks read batch tiers from that map.
		FilterInfo filterInfo = param.getFilter();
        // Each side gets its own filter list, because the type, material and configuration filters
        // appended below differ per side.
        List<QFilter> lFilters1 = CommonUtils.getDefautQFilter();
        List<QFilter> lFilters2 = CommonUtils.getDefautQFilter();
        // Purchased parts are included unless the filter carries purchaseexpand and its value is
        // false.
        boolean purExpand = true;// 包含外购件
        if(filterInfo.containProp("purchaseexpand")){
        	purExpand = filterInfo.getBoolean("purchaseexpand");// 包含外购件
        }
        String showtype = (String) filterInfo.getValue("showtype");// 展开类型
        this.showTypeTmp = showtype;
        Date searchDate = filterInfo.getDate("searchdate");// bom有效日期
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");//左侧物料需求数量
        BigDecimal demandCountTmp1 = filterInfo.getBigDecimal("demandcount1");//右侧物料需求数量
        // Only a positive demand count replaces the default of 1; null, zero or negative input
        // leaves 1 in place. For example, demandcount 5 makes the left first-level SQL quantity
        // 5*numerator/denominator.
        if (demandCountTmp != null && demandCountTmp.compareTo(new BigDecimal(0)) > 0)
        {
	        	this.demandCount = demandCountTmp;
        }
        if (demandCountTmp1 != null && demandCountTmp1.compareTo(new BigDecimal(0)) > 0)
        {
	        	this.demandCount1 = demandCountTmp1;
        }
        DynamicObject org1 = filterInfo.getDynamicObject("org");// 组织
        DynamicObject org2 = filterInfo.getDynamicObject("org1");// 组织
        DynamicObject material1 = filterInfo.getDynamicObject("material");// 物料
        DynamicObject material2 = filterInfo.getDynamicObject("material1");// 物料
        DynamicObject bomversion1 = filterInfo.getDynamicObject("bomversion");// 版本
        DynamicObject bomversion2 = filterInfo.getDynamicObject("bomversion1");// 版本
        DynamicObject configcode1 = filterInfo.getDynamicObject("configcode");// 方案
        DynamicObject configcode2 = filterInfo.getDynamicObject("configcode1");// 方案
        // material and material1 are dereferenced here without a null check, so both sides must
        // have a material before the report can run.
        Long productMaterialId1 = material1.getLong("id");// 产品
        Long productMaterialId2 = material2.getLong("id");// 产品
        DynamicObject replaceno1 = (DynamicObject)filterInfo.getValue("replaceno");// 替代编号
        DynamicObject replaceno2 = (DynamicObject)filterInfo.getValue("replaceno1");// 替代编号
        
        DynamicObject expandconfig1 = filterInfo.getDynamicObject("expandconfig");// 左侧替代配置
        // A missing replacement configuration is passed to getBomExpandConfig as id -1.
        Map<String,TreeMap<Integer, Object>> bomExpandMap1 = BOMExpandConfigBusiness.getBomExpandConfig(expandconfig1 == null ? -1L :expandconfig1.getLong("id"));//获取替代配置信息
        
        DynamicObject expandconfig2 = filterInfo.getDynamicObject("expandconfig1");// 右侧替代配置
        Map<String,TreeMap<Integer, Object>> bomExpandMap2 = BOMExpandConfigBusiness.getBomExpandConfig(expandconfig2 == null ? -1L :expandconfig2.getLong("id"));//获取替代配置信息
        
        // Overwrites the default of 30. getEntryDataSet compares its level counter against this
        // value.
        levelCount = filterInfo.getInt("levelcount");//展开层级数
        boolean jumplevelExpand = true;// 包含托结构
        if(filterInfo.containProp("jumplevelexpand")){
        	jumplevelExpand = filterInfo.getBoolean("jumplevelexpand");// 包含托结构
        }
        // The purpose is derived per side from its material and configuration code, and then
        // selects which BOM types count for that side.
        String purpose1 = BOMExpandConfigBusiness.getPurPose(material1,configcode1,0L);//左侧
        String purpose2 = BOMExpandConfigBusiness.getPurPose(material2,configcode2,0L);//右侧
        
        Set<Long> bomTypeSet1 = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap1,purpose1);//左侧
        String verConfig1 = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap1);//左侧版本配置
        
        Set<Long> bomTypeSet2 = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap2,purpose2);//右侧
        String verConfig2 = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap2);//右侧版本配置
        
        
        
        // 数据过滤
        long orgId1 = (org1 == null ? 0L : org1.getLong("id"));
        // A missing organisation becomes 0, both for the base-data filter and for the
        // purchased-part lookup.
        long orgId2 = (org2 == null ? 0L : org2.getLong("id"));
        boolean ispurChaseMaterial1 = false;//左侧是否是采购件
        boolean ispurChaseMaterial2 = false;//右侧是否是采购件
        // The purchased-part lookup only matters when purchased parts are excluded. In
        // single-level mode a purchased product then gets an id = 0 filter.
        if(!purExpand){
        	 ispurChaseMaterial1 = isPurChaseMaterial(productMaterialId1,orgId1);
        	 ispurChaseMaterial2 = isPurChaseMaterial(productMaterialId2,orgId2);
        }
       
        DataSet dataSet = null;
        DataSet dataSet1 = null;
        // Multi-level mode. The left side is exploded first with no empty and the left replacement
        // configuration; the right side follows with no set to 1.
        if (StringUtils.equals("B", showtype)) {
        	   // no and expandConfigMap must be set before getDataSet runs, because getDataSet and
        	   // its worker tasks read both fields for column suffixes and replacement rules.
        	   no = "";
        	   this.expandConfigMap = bomExpandMap1;
        	   // 过滤组织，bom类型和物料
               QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId1);
               // Only the BOM types allowed for this side's purpose are queried at the first
               // level.
               QFilter bomType1 = new QFilter("type", "in", bomTypeSet1);
               QFilter matFilter1 = new QFilter("materialid", "=", (material1 == null ? 0L : material1.getLong("id")));
               QFilter configFilter1 = new QFilter("configuredcode", "=", (configcode1 == null ? 0L : configcode1.getLong("id")));
               // 过滤要符合日期范围内
               QFilter effect1 = new QFilter("entry.entryvaliddate", "<=", searchDate);// 生效日期小于等于搜索日期
               QFilter invalid1 = new QFilter("entry.entryinvaliddate", ">=", searchDate);// 失效日期大于等于搜索日期
               QFilter enable = new QFilter("enable", "=", "1");// 启用
               QFilter status = new QFilter("status", "=", "C");// 审核

               // allDataFilter1 (organisation, audited, enabled, date range) is reused at every
               // deeper level with a material filter added. lFilters1 also pins BOM type, product
               // material and configuration code for the first level.
               QFilter[] allDataFilter1 = new QFilter[] { orgFilter1, status, enable, effect1, invalid1};
               lFilters1.add(bomType1);
               lFilters1.add(effect1);
               lFilters1.add(invalid1);
               lFilters1.add(orgFilter1);
               lFilters1.add(matFilter1);
               lFilters1.add(configFilter1);

               // A missing version becomes 0, which getDataSet treats as no explicit version.
               long bomVerId1 = bomversion1 == null ? 0L : bomversion1.getLong("id");

               // With a configuration code, the code first checks whether a BOM built for that
               // configuration exists. Without a code, the ordinary BOM is exploded directly.
               if(configcode1 != null){
	               boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", lFilters1.toArray(new QFilter[lFilters1.size()]));
	               if(isExistOrderBom){
	            	  
	            	   //查询下一层BOM
	                   dataSet = getDataSet(allDataFilter1, lFilters1.toArray(new QFilter[lFilters1.size()]),showtype, false,searchDate,replaceno1,purExpand,purpose1,verConfig1,bomVerId1,jumplevelExpand);
	                   
	               } else {
	            	   // No BOM matches the configuration code, so the structure is fetched as
	            	   // JSON from the product configuration list service. The request carries the
	            	   // same date, organisation, material, version, demand, depth and jump-level
	            	   // settings.
	            	   List<Long> list = new ArrayList<Long>();
	            	   list.add(configcode1 == null ? -1L : configcode1.getLong("id"));
	            	   JSONObject params = new JSONObject();
	            	   params.put("searchTime", searchDate);//搜索日期
	            	   params.put("isNeedProRoute", false);//是否需要工序汇报信息
	            	   params.put("model", "model_pdm");//从什么业务展开
	            	   params.put("configCodeList", list);
	            	   params.put("org", orgId1);//组织
	            	   params.put("matId", (material1 == null ? 0L : material1.getLong("id")));//物料
	            	   params.put("bomVer", (bomversion1 == null ? 0L : bomversion1.getLong("id")));//版本
	            	   params.put("purchaseExpand", purExpand);//包含外购件
	            	   params.put("num", this.demandCount);//数量
	            	   params.put("levelCount", this.levelCount);//展开层级数
	            	   params.put("jumplevelExpand", jumplevelExpand);//包含托结构
	            	   JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
	            	   // getRowMeta follows the current no, so the parsed rows carry this side's
	            	   // column suffix.
	            	   RowMeta rowMeta = this.getRowMeta(showtype);
	            	   long configCodeId = configcode1 == null ? 0L : configcode1.getLong("id");
	            	   BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(this.no);
	            	   dataSet = business.parseToDataSetFromJson(rowMeta, retObj,configCodeId);
           	    	   String showItems = getShowTogeterItems();
           	    	   // Rows are grouped on the displayed fields with commonused summed, giving
           	    	   // one line per distinct field combination, ordered by material.
           	    	   dataSet = dataSet.groupBy(showItems.split(",")).sum("commonused" + this.no).finish().orderBy(new String[] { "entrymaterialId" + this.no});
	               }
               } else {
            	   dataSet = getDataSet(allDataFilter1, lFilters1.toArray(new QFilter[lFilters1.size()]),showtype, false,searchDate,replaceno1,purExpand,purpose1,verConfig1,bomVerId1,jumplevelExpand);
               }
               // Adds the selected product id as a constant productMaterialId column on every left
               // row.
               dataSet = dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");

              // Switches to the right side; every helper called after this point appends 1 to
              // column names and filter fields.
              this.no = "1";
              this.expandConfigMap = bomExpandMap2;
              // 过滤组织，bom类型和物料
              QFilter orgFilter2 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId2);
              QFilter bomType2 = new QFilter("type", "in", bomTypeSet2);
              QFilter matFilter2 = new QFilter("materialid", "=", (material2 == null ? 0L : material2.getLong("id")));
              QFilter configFilter2 = new QFilter("configuredcode", "=", (configcode2 == null ? 0L : configcode2.getLong("id")));
              // 过滤要符合日期范围内
              QFilter effect2 = new QFilter("entry.entryvaliddate", "<=", searchDate);// 生效日期小于等于搜索日期
              QFilter invalid2 = new QFilter("entry.entryinvaliddate", ">=", searchDate);// 失效日期大于等于搜索日期

              // The audited and enabled filters built for the left side are shared with the right
              // side.
              QFilter[] allDataFilter2 = new QFilter[] { orgFilter2, status, enable, effect2, invalid2};
              lFilters2.add(bomType2);
              lFilters2.add(effect2);
              lFilters2.add(invalid2);
              lFilters2.add(orgFilter2);
              lFilters2.add(matFilter2);
              lFilters2.add(configFilter2);
              long bomVerId2 = bomversion2 == null ? 0L : bomversion2.getLong("id");
              if(configcode2 != null){
            	  boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", lFilters2.toArray(new QFilter[lFilters2.size()]));
  	              if(isExistOrderBom){
  	            	   //查询下一层BOM
  	                   dataSet1 = getDataSet(allDataFilter2, lFilters2.toArray(new QFilter[lFilters2.size()]),showtype, false,searchDate,replaceno2,purExpand,purpose2,verConfig2,bomVerId2,jumplevelExpand);
                       
 	               } else {
 	            	   List<Long> list = new ArrayList<Long>();
 	            	   list.add(configcode2 == null ? -1L : configcode2.getLong("id"));
 	            	   JSONObject params = new JSONObject();
 	            	   params.put("searchTime", searchDate);//搜索日期
 	            	   params.put("isNeedProRoute", false);//是否需要工序汇报信息
 	            	   params.put("model", "model_pdm");//从什么业务展开
 	            	   params.put("configCodeList", list);
 	            	   params.put("org", orgId2);//组织
 	            	   params.put("matId", (material2 == null ? 0L : material2.getLong("id")));//物料
 	            	   params.put("bomVer", (bomversion2 == null ? 0L : bomversion2.getLong("id")));//版本
 	            	   params.put("purchaseExpand", purExpand);//包含外购件
 	            	   params.put("num", this.demandCount1);//数量
 	            	   params.put("levelCount", this.levelCount);//展开层级数
 	            	   params.put("jumplevelExpand", jumplevelExpand);//包含托结构
 	            	   JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
 	            	   RowMeta rowMeta = this.getRowMeta(showtype);
 	            	   long configCodeId = configcode2 == null ? 0L : configcode2.getLong("id");
 	            	   BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(this.no);
 	            	   dataSet1 = business.parseToDataSetFromJson(rowMeta, retObj,configCodeId);
            	    	   String showItems = getShowTogeterItems();
            	    	   dataSet1 = dataSet1.groupBy(showItems.split(",")).sum("commonused" + this.no).finish().orderBy(new String[] { "entrymaterialId" + this.no});
 	               }
              } else {
                  dataSet1 = getDataSet(allDataFilter2, lFilters2.toArray(new QFilter[lFilters2.size()]),showtype, false,searchDate,replaceno2,purExpand,purpose2,verConfig2,bomVerId2,jumplevelExpand);
              }

               // Adds the right product id as a constant productMaterialId1 column, the
               // counterpart of the left column.
               dataSet1 = dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");
        } else if (StringUtils.equals("A", showtype)) {
        	this.no = "";
        	this.expandConfigMap = bomExpandMap1;
        	// oneLevel reads the filter fields with the current suffix, so no must already be
        	// empty here.
        	List<QFilter> filter1 = oneLevel(filterInfo,verConfig1);
        	// When the left product is a purchased part and purchased parts are excluded, an id =
        	// 0 condition is added, so the header query only matches a BOM whose id is 0.
        	if(ispurChaseMaterial1){
        		filter1.add(new QFilter("id","=",0L));
        	}
        	long bomVerId1 = bomversion1 == null ? 0L : bomversion1.getLong("id");
        	if(configcode1 != null){
                boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", filter1.toArray(new QFilter[filter1.size()]));
                if(isExistOrderBom){
                	  //生成从当前第一层级到最后一层级唯一ID
               	   UUID uuid = UUID.randomUUID();
               	   //去除全体字符串中的-
               	   String randomId = uuid.toString().replace("-", "");
               	   // getSelectFields(true) yields the unsuffixed left columns, with the quantity
               	   // scaled by demandCount inside the SQL.
               	   String selectItems = getSelectFields(true);
               	   // randomId is the random hex string concatenated with the version id.
               	   // firstLevelCommonUsed later replaces it with a fresh value per row.
               	   selectItems = selectItems + ",concat('"+randomId+"',version) randomId"+ no;
               	   dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems, filter1.toArray(new QFilter[filter1.size()]),null);
                	List<Map<String,Object>> list = MMCUtils.parseToList(dataSet);
                	long replaceNo1 = replaceno1 == null ? 0L : replaceno1.getLong("id");
                	String repConfig1 = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
                	// Replacement setting A keeps the rows chosen for the requested replacement
                	// number. Setting B does the same, but when a non-zero number yields nothing
                	// it retries with 0. For example, requesting 7 under B with no rows for 7
                	// falls back to the number-0 rows. Any other setting leaves the list as it
                	// was.
                	if("A".equals(repConfig1)){
                	 	list = BOMExpandConfigBusiness.firstLevelPriorityFilter(list,this.expandConfigMap,purpose1,replaceNo1,this.no);
                    }else if("B".equals(repConfig1)){
                    	List<Map<String,Object>> firstListTmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(list,this.expandConfigMap,purpose1,replaceNo1,this.no);
                    	if(replaceNo1 != 0L && firstListTmp.isEmpty()){
                    		list = BOMExpandConfigBusiness.firstLevelPriorityFilter(list,this.expandConfigMap,purpose1,0L,this.no);
                    	}else{
                    		list = firstListTmp;
                    	}
                    }
                    
                    // With verConfig B and no version chosen, the version comes from
                    // getTheLastVerOfMaterial; if that version is not enabled on the search date
                    // it becomes -1 before versionFilter runs. Otherwise the chosen version, or 0
                    // when there is none, goes through the same enabled check.
                    if("B".equals(verConfig1) && bomversion1 == null){
                    	long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list,searchDate,this.no);
                    	if(verId != 0L && BOMVersionFilterBusiness.isVerEnable(verId,searchDate,this.no) == false){
                    		verId = -1L;
                    	}
                    	list = BOMVersionFilterBusiness.versionFilter(list, verId, searchDate, this.no);
                    }else{
                    	if(bomVerId1 != 0L && BOMVersionFilterBusiness.isVerEnable(bomVerId1,searchDate,this.no) == false){
                    		bomVerId1 = -1L;
                    	}
                    	list = BOMVersionFilterBusiness.versionFilter(list, bomVerId1, searchDate,this.no);
                    }
                    // The filtered list is turned back into a DataSet with the query's row meta,
                    // so later steps see the same columns.
                    dataSet = MMCUtils.parseToDataSet(this.getClass().getName(),list, dataSet.getRowMeta());
                } else {
                    List<Long> list = new ArrayList<Long>();
             	   list.add(configcode1 == null ? -1L : configcode1.getLong("id"));
             	   JSONObject params = new JSONObject();
             	   params.put("searchTime", searchDate);//搜索日期
             	   params.put("isNeedProRoute", false);//是否需要工序汇报信息
             	   params.put("model", "model_pdm");//从什么业务展开
             	   params.put("configCodeList", list);
             	   params.put("org", orgId1);//组织
             	   params.put("matId", (material1 == null ? 0L : material1.getLong("id")));//物料
             	   params.put("bomVer", (bomversion1 == null ? 0L : bomversion1.getLong("id")));//版本
             	   params.put("purchaseExpand", purExpand);//包含外购件
             	   params.put("num", this.demandCount);//数量
             	   params.put("levelCount", this.levelCount);//展开层级数
             	   params.put("jumplevelExpand", jumplevelExpand);//包含托结构
             	   JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
             	   RowMeta rowMeta = this.getRowMeta(showtype);
             	   long configCodeId = configcode1 == null ? 0L : configcode1.getLong("id");
             	   BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(this.no);
             	   dataSet = business.parseToDataSetFromJson(rowMeta, retObj,configCodeId);
             	   // Only the first level of the service result is kept. A null randomId column is
             	   // added so its columns line up with the queried path.
             	   dataSet = business.getFirstDataSet();
             	   dataSet = dataSet.addNullField("randomId"+ no);
                }
        	}else{
        		//生成从当前第一层级到最后一层级唯一ID
           	   UUID uuid = UUID.randomUUID();
           	   //去除全体字符串中的-
           	   String randomId = uuid.toString().replace("-", "");
           	   String selectItems = getSelectFields(true);
           	   selectItems = selectItems + ",concat('"+randomId+"',version) randomId"+ no;
           	   dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems, filter1.toArray(new QFilter[filter1.size()]),null);
            	List<Map<String,Object>> list = MMCUtils.parseToList(dataSet);
            	long replaceNo1 = replaceno1 == null ? 0L : replaceno1.getLong("id");
            	String repConfig1 = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
            	if("A".equals(repConfig1)){
            	 	list = BOMExpandConfigBusiness.firstLevelPriorityFilter(list,this.expandConfigMap,purpose1,replaceNo1,this.no);
                }else if("B".equals(repConfig1)){
                	List<Map<String,Object>> firstListTmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(list,this.expandConfigMap,purpose1,replaceNo1,this.no);
                	if(replaceNo1 != 0L && firstListTmp.isEmpty()){
                		list = BOMExpandConfigBusiness.firstLevelPriorityFilter(list,this.expandConfigMap,purpose1,0L,this.no);
                	}else{
                		list = firstListTmp;
                	}
                }
                
                if("B".equals(verConfig1) && bomversion1 == null){
                	long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list,searchDate,this.no);
                	if(verId != 0L && BOMVersionFilterBusiness.isVerEnable(verId,searchDate,this.no) == false){
                		verId = -1L;
                	}
                	list = BOMVersionFilterBusiness.versionFilter(list, verId, searchDate, this.no);
                }else{
                	if(bomVerId1 != 0L && BOMVersionFilterBusiness.isVerEnable(bomVerId1,searchDate,this.no) == false){
                		bomVerId1 = -1L;
                	}
                	list = BOMVersionFilterBusiness.versionFilter(list, bomVerId1, searchDate,this.no);
                }
                dataSet = MMCUtils.parseToDataSet(this.getClass().getName(),list, dataSet.getRowMeta());
        	}
        	// Whichever path built the data, replacement groups are filtered against the search
        	// date before quantities are computed.
        	List<Map<String,Object>> list = MMCUtils.parseToList(dataSet);
        	list = BOMExpandConfigBusiness.replaceGroupFilter(list,searchDate,this.no);
        	
        	// Feature entries are expanded into concrete materials only when no configuration code
        	// was given.
        	if(configcode1 == null){
        		list = this.featureTypeToMat(list);
        	}
        	// firstLevelCommonUsed gives each row a new randomId and recomputes commonused from
        	// the quantity type and conversion rate.
        	dataSet = this.firstLevelCommonUsed(list,dataSet.getRowMeta());
        	
        	String showItems = this.getShowTogeterItems();
        	dataSet = dataSet.groupBy(showItems.split(",")).sum("commonused"+this.no).finish().orderBy(new String[]{"entrymaterialId"+this.no});
        	dataSet = dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");
        	
        	// Right side of single-level mode. The steps mirror the left side with suffix 1,
        	// demandCount1 and the right-hand filters.
        	this.no = "1";
        	this.expandConfigMap = bomExpandMap2;
        	List<QFilter> filter2 = oneLevel(filterInfo,verConfig2);
        	if(ispurChaseMaterial2){
        		filter2.add(new QFilter("id","=",0L));
        	}
        	long bomVerId2 = bomversion2 == null ? 0L : bomversion2.getLong("id");
        	if(configcode2 != null){
                boolean isExistOrderBom = QueryServiceHelper.exists("pdm_mftbom", filter2.toArray(new QFilter[filter2.size()]));
                if(isExistOrderBom){
                	  //生成从当前第一层级到最后一层级唯一ID
               	   UUID uuid = UUID.randomUUID();
               	   //去除全体字符串中的-
               	   String randomId = uuid.toString().replace("-", "");
               	   // getSelectFields(false) yields the right columns suffixed with 1, scaled by
               	   // demandCount1.
               	   String selectItems = getSelectFields(false);
               	   selectItems = selectItems + ",concat('"+randomId+"',version) randomId"+ no;
               	   dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems, filter2.toArray(new QFilter[filter2.size()]),null);
                	List<Map<String,Object>> list1 = MMCUtils.parseToList(dataSet1);
                	long replaceNo2 = replaceno2 == null ? 0L : replaceno2.getLong("id");
                	String repConfig2 = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
                	if("A".equals(repConfig2)){
                	 	list1 = BOMExpandConfigBusiness.firstLevelPriorityFilter(list1,this.expandConfigMap,purpose2,replaceNo2,this.no);
                    }else if("B".equals(repConfig2)){
                    	List<Map<String,Object>> firstListTmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(list1,this.expandConfigMap,purpose2,replaceNo2,this.no);
                    	if(replaceNo2 != 0L && firstListTmp.isEmpty()){
                    		list1 = BOMExpandConfigBusiness.firstLevelPriorityFilter(list1,this.expandConfigMap,purpose2,0L,this.no);
                    	}else{
                    		list1 = firstListTmp;
                    	}
                    }
                    
                    if("B".equals(verConfig2) && bomversion2 == null){
                    	long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list1,searchDate,this.no);
                    	if(verId != 0L && BOMVersionFilterBusiness.isVerEnable(verId,searchDate,this.no) == false){
                    		verId = -1L;
                    	}
                    	list1 = BOMVersionFilterBusiness.versionFilter(list1, verId, searchDate, this.no);
                    }else{
                    	if(bomVerId2 != 0L && BOMVersionFilterBusiness.isVerEnable(bomVerId2,searchDate,this.no) == false){
                    		bomVerId2 = -1L;
                    	}
                    	list1 = BOMVersionFilterBusiness.versionFilter(list1, bomVerId2, searchDate,this.no);
                    }
                    dataSet1 = MMCUtils.parseToDataSet(this.getClass().getName(),list1, dataSet1.getRowMeta());
                } else {
                    List<Long> list2 = new ArrayList<Long>();
             	   list2.add(configcode2 == null ? -1L : configcode2.getLong("id"));
             	   JSONObject params = new JSONObject();
             	   params.put("searchTime", searchDate);//搜索日期
             	   params.put("isNeedProRoute", false);//是否需要工序汇报信息
             	   params.put("model", "model_pdm");//从什么业务展开
             	   params.put("configCodeList", list2);
             	   params.put("org", orgId2);//组织
             	   params.put("matId", (material2 == null ? 0L : material2.getLong("id")));//物料
             	   params.put("bomVer", (bomversion2 == null ? 0L : bomversion2.getLong("id")));//版本
             	   params.put("purchaseExpand", purExpand);//包含外购件
             	   params.put("num", this.demandCount1);//数量
             	   params.put("levelCount", this.levelCount);//展开层级数
             	   params.put("jumplevelExpand", jumplevelExpand);//包含托结构
             	   JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
             	   RowMeta rowMeta = this.getRowMeta(showtype);
             	   long configCodeId = configcode2 == null ? 0L : configcode2.getLong("id");
             	   BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(this.no);
             	   dataSet1 = business.parseToDataSetFromJson(rowMeta, retObj,configCodeId);
             	   dataSet1 = business.getFirstDataSet();
             	   dataSet1 = dataSet1.addNullField("randomId"+ no);
                }
        	}else{
        		//生成从当前第一层级到最后一层级唯一ID
          	   UUID uuid = UUID.randomUUID();
          	   //去除全体字符串中的-
          	   String randomId = uuid.toString().replace("-", "");
          	   String selectItems = getSelectFields(false);
          	   selectItems = selectItems + ",concat('"+randomId+"',version) randomId"+ no;
          	   dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", selectItems, filter2.toArray(new QFilter[filter2.size()]),null);
           	List<Map<String,Object>> list1 = MMCUtils.parseToList(dataSet1);
           	long replaceNo2 = replaceno2 == null ? 0L : replaceno2.getLong("id");
           	String repConfig2 = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
           	if("A".equals(repConfig2)){
           	 	list1 = BOMExpandConfigBusiness.firstLevelPriorityFilter(list1,this.expandConfigMap,purpose2,replaceNo2,this.no);
               }else if("B".equals(repConfig2)){
               	List<Map<String,Object>> firstListTmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(list1,this.expandConfigMap,purpose2,replaceNo2,this.no);
               	if(replaceNo2 != 0L && firstListTmp.isEmpty()){
               		list1 = BOMExpandConfigBusiness.firstLevelPriorityFilter(list1,this.expandConfigMap,purpose2,0L,this.no);
               	}else{
               		list1 = firstListTmp;
               	}
               }
               
               if("B".equals(verConfig2) && bomversion2 == null){
               	long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(list1,searchDate,this.no);
               	if(verId != 0L && BOMVersionFilterBusiness.isVerEnable(verId,searchDate,this.no) == false){
               		verId = -1L;
               	}
               	list1 = BOMVersionFilterBusiness.versionFilter(list1, verId, searchDate, this.no);
               }else{
               	if(bomVerId2 != 0L && BOMVersionFilterBusiness.isVerEnable(bomVerId2,searchDate,this.no) == false){
               		bomVerId2 = -1L;
               	}
               	list1 = BOMVersionFilterBusiness.versionFilter(list1, bomVerId2, searchDate,this.no);
               }
               dataSet1 = MMCUtils.parseToDataSet(this.getClass().getName(),list1, dataSet1.getRowMeta());
        	}
        	List<Map<String,Object>> list1 = MMCUtils.parseToList(dataSet1);
        	list1 = BOMExpandConfigBusiness.replaceGroupFilter(list1,searchDate,this.no);
        	if(configcode2 == null){
        		list1 = this.featureTypeToMat(list1);
    		}
        	dataSet1 = this.firstLevelCommonUsed(list1,dataSet1.getRowMeta());
        	
        	showItems = this.getShowTogeterItems();
        	dataSet1 = dataSet1.groupBy(showItems.split(",")).sum("commonused"+this.no).finish().orderBy(new String[]{"entrymaterialId"+this.no});
        	dataSet1 = dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");
        }
        // Both sides must have produced a DataSet for the comparison; otherwise the method falls
        // through to return null.
        if(dataSet != null && dataSet1 != null){
        	String meta = dataSet.getRowMeta().toString();
        	// commonused and bomlevel columns are added as null when absent, so the join select
        	// lists can name them whichever path built each side. The check is a substring test on
        	// the row meta text.
        	if(!meta.contains("commonused")){
        		dataSet = dataSet.addNullField("commonused");
        	}
        	if(!meta.contains("bomlevel")){
        		dataSet = dataSet.addNullField("bomlevel");
        	}
        	
        	String meta1 = dataSet1.getRowMeta().toString();
        	if(!meta1.contains("commonused1")){
        		dataSet1 = dataSet1.addNullField("commonused1");
        	}
        	if(!meta1.contains("bomlevel1")){
        		dataSet1 = dataSet1.addNullField("bomlevel1");
        	}
        	
        	// The first join keeps every left row and attaches its matching right row, if there is
        	// one.
        	JoinDataSet joinDataSet = dataSet.leftJoin(dataSet1);
        	
            String[] field3 = null;
            String[] field4 = null;
            
            // The select list for the left-driven join comes from the compare field settings for
            // this showtype.
            List<String> fieldList = BOMCompareFieldSetBusiness.getSelectField("",showtype);
			field3 = fieldList.toArray(new String[fieldList.size()]);
            
			    //select指定需要的字段
	            joinDataSet.select(field3);
	            // Join keys are the compared fields not switched off in the field settings.
	            // getShowTogeterItems builds its group-by list from the same eight fields and the
	            // same rule, so the keys match the grouped columns; the reverse join below must
	            // use the same set.
	            List<String> delFeildList = BOMCompareFieldSetBusiness.getDelField();
	            if(!delFeildList.contains("entrymaterialId")){
	            	joinDataSet.on("entrymaterialId", "entrymaterialId1");
	            }
	            if(!delFeildList.contains("entryversion")){
	            	joinDataSet.on("entryversion", "entryversion1");
	            }
	            if(!delFeildList.contains("entrymaterialattr")){
	            	joinDataSet.on("entrymaterialattr", "entrymaterialattr1");
	            }
	            if(!delFeildList.contains("entryauxproperty")){
	            	joinDataSet.on("entryauxproperty", "entryauxproperty1");
	            }
	            if(!delFeildList.contains("entryqtytype")){
	            	joinDataSet.on("entryqtytype", "entryqtytype1");
	            }
	            if(!delFeildList.contains("entryunit")){
	            	joinDataSet.on("entryunit", "entryunit1");
	            }
	            if(!delFeildList.contains("entryisreplace")){
	            	joinDataSet.on("entryisreplace", "entryisreplace1");
	            }
	            if(!delFeildList.contains("featuretype")){
	            	joinDataSet.on("featuretype", "featuretype1");
	            }
			DataSet dataBom1 = joinDataSet.finish();
			
			// The reverse join keeps every right row with its left match, using the field list for
			// suffix 1.
			joinDataSet = dataSet1.leftJoin(dataSet);
	        //select指定需要的字段
	        List<String> fieldList1 = BOMCompareFieldSetBusiness.getSelectField("1",showtype);
			field4 = fieldList1.toArray(new String[fieldList1.size()]);
			joinDataSet.select(field4);
			if(!delFeildList.contains("entrymaterialId")){
            	joinDataSet.on("entrymaterialid1", "entrymaterialid");
            }
            if(!delFeildList.contains("entryversion")){
            	joinDataSet.on("entryversion1", "entryversion");
            }
            if(!delFeildList.contains("entrymaterialattr")){
            	joinDataSet.on("entrymaterialattr1", "entrymaterialattr");
            }
            if(!delFeildList.contains("entryauxproperty")){
            	joinDataSet.on("entryauxproperty1", "entryauxproperty");
            }
            if(!delFeildList.contains("entryqtytype")){
            	joinDataSet.on("entryqtytype1", "entryqtytype");
            }
            if(!delFeildList.contains("entryunit")){
            	joinDataSet.on("entryunit1", "entryunit");
            }
            if(!delFeildList.contains("entryisreplace")){
            	joinDataSet.on("entryisreplace1", "entryisreplace");
            }
            if(!delFeildList.contains("featuretype")){
            	joinDataSet.on("featuretype1", "featuretype");
            }
			DataSet dataBom2 = joinDataSet.finish();
			
			//合并2个结果集
			DataSet retSet1 = dataBom1;
			// Right-driven rows are added only where isAdapt is null, and the union with the
			// left-driven rows forms the result. The field1 and field2 arrays alias the other
			// side's material as isAdapt, under which a null marks a right row without a left
			// partner.
			DataSet retSet2 = dataBom2.filter("isAdapt=null");
			DataSet set2 = retSet1.union(retSet2);
			
			Boolean isstandardqty =  filterInfo.getBoolean("isstandardqty");
			Boolean isvaliddate = filterInfo.getBoolean("isvaliddate");
			Boolean isinvaliddate = filterInfo.getBoolean("isinvaliddate");
			Boolean isdisplaydiffer = filterInfo.getBoolean("isdisplaydiffer");
			String filter = "";
			// When both isdisplaydiffer and isstandardqty are on, only rows whose left and right
			// quantities differ remain.
			if(isdisplaydiffer == true && isstandardqty == true){
				filter += "commonusedleft != commonusedright ";
			}
			if(filter.length() > 0 ){
				set2 = set2.filter(filter);
			}
			// Header filters from the list view are turned into filter text joined with AND.
			// Material filters are rewritten by getMaterialSql from material numbers to id lists;
			// the attribute filter is used as it stands.
			ReportQueryParam queryParam = this.getQueryParam();
			List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
			String s = "";
			Boolean flag = false;
			if(!headFilters.isEmpty()){
    			for (QFilter qFilter2 : headFilters) {
    				String partSql ="";
    				String field = qFilter2.getProperty();
    				if("entrymaterialattr".equals(field)){
    				   partSql = qFilter2.toString();
    				}else if("entrymaterialid".equals(field)){
    					partSql = getMaterialSql(qFilter2,"bd_material","entrymaterialid");
    				}else if("productmaterialid".equals(field)){
    					partSql = getMaterialSql(qFilter2,"bd_material","productmaterialid");
    				}else if("productmaterialid1".equals(field)){
    					partSql = getMaterialSql(qFilter2,"bd_material","productmaterialid1");
    				}
    				// An empty fragment comes from a filter on any other field, or from a material
    				// filter that matched nothing. Either case stops the loop, and the result is
    				// then filtered to entrymaterialid = 0 instead.
    				if("".equals(partSql)){
    					flag = true;
    					break;
    				}else {
    					if("".equals(s)){
        					s = partSql;
    					}else{
    						s = s + " AND "+partSql;
    					}
    				}
				}
    		}
    		
			if(flag){
				set2 = set2.filter("entrymaterialid = 0 ");
			}else{
				if(!"".equals(s)){
					set2 = set2.filter(s);
    			}
			}
            // 指定排序
            if (queryParam.getSortInfo() != null) {
                // Sorting applies only when the list view supplies sort info; otherwise the union
                // order is kept.
                return set2.orderBy(new String[] { queryParam.getSortInfo() });
            } else {
                return set2;
            }
        }
        // Reached when showtype is neither A nor B, or when either side produced no DataSet.
        return null;
    }
	
	
	/**
	 * 获取没有版本的过滤项
	 * @param filters 原查询过滤项
	 * @return 不带版本过滤项
	 */
	private List<QFilter> getNullVerFilter(List<QFilter> filters)	{
		// Drops every version condition and adds version = 0; null or empty input returns an empty
		// list without that condition. For example, filters [type in …, version = 12] become [type
		// in …, version = 0].
		if(filters == null || filters.isEmpty())		{
			return new ArrayList<>(1);
		}
		List<QFilter> retList = new ArrayList<>(filters.size());
		for(QFilter filter : filters)
		{
			String property = filter.getProperty();
			if("version".equals(property))
			{
				continue;
			}
			retList.add(filter);
		}
		QFilter bomver = new QFilter("version","=",0L);
		retList.add(bomver);
		return retList;
	}
	
	/**
	 * 查询单层的过滤条件
	 * 
	 * @return
	 */
	public List<QFilter> oneLevel(FilterInfo filterInfo,String verConfig) {
		// 过滤基本信息
		List<QFilter> lFilters = CommonUtils.getDefautQFilter();
		// Builds the first-level filter for the side named by no, reading the suffixed filter
		// fields. Unlike the multi-level path, it also pins the replacement number in the query
		// itself.
		Date searchDate = filterInfo.getDate("searchdate");// bom有效日期
        DynamicObject org = filterInfo.getDynamicObject("org"+no);// 组织
        DynamicObject material = filterInfo.getDynamicObject("material"+no);// 物料
        DynamicObject bomversion1 = filterInfo.getDynamicObject("bomversion"+no);// 版本
        DynamicObject configcode = filterInfo.getDynamicObject("configcode" +no);// 方案
        DynamicObject replaceno = (DynamicObject)filterInfo.getValue("replaceno"+no);//替代清单
        
        DynamicObject expandconfig = filterInfo.getDynamicObject("expandconfig"+no);// 替代配置
        Map<String,TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(expandconfig == null ? -1L :expandconfig.getLong("id"));//获取替代配置信息
        String purpose = BOMExpandConfigBusiness.getPurPose(material,configcode,0L);//用途
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap,purpose);
        // 数据过滤
        long orgId = org == null ? -1 : org.getLong("id");

        // 过滤组织，bom类型和物料
        QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        QFilter bomType1 = new QFilter("type", "in", bomTypeSet);
        QFilter matFilter1 = new QFilter("materialid", "=", (material == null ? 0L : material.getLong("id")));
        QFilter configFilter1 = new QFilter("configuredcode", "=", (configcode == null ? 0L : configcode.getLong("id")));
        // 过滤要符合日期范围内
        QFilter effect1 = new QFilter("entry.entryvaliddate", "<=", searchDate);// 生效日期小于等于搜索日期
        QFilter invalid1 = new QFilter("entry.entryinvaliddate", ">=", searchDate);// 失效日期大于等于搜索日期
        // A missing replacement number is matched as 0.
        QFilter insteadNum1 = new QFilter("replaceno", "=", (replaceno == null ? 0L : replaceno.getLong("id")));
        lFilters.add(bomType1);
        lFilters.add(effect1);
        lFilters.add(invalid1);
        lFilters.add(insteadNum1);
        lFilters.add(orgFilter1);
        lFilters.add(matFilter1);
        lFilters.add(configFilter1);
        return lFilters;
	}

	/**
	 * Turns one header filter on a material column into SQL text. Null tests pass through as the
	 * field followed by the comparator. Other tests are run against the entity by number and
	 * become "field in (ids)". When nothing matches the result is an empty string, which query
	 * treats as a filter that matches nothing.
	 */
	public String  getMaterialSql(QFilter qFilter,String entityName,String filed){
		StringBuilder partSql = new StringBuilder();
		if(qFilter.getCP().contains("null")){
			return filed + " "+qFilter.getCP() ;
		}
		
		// The filter is changed in place to compare material numbers, so a value typed for a
		// material column matches bd_material.number. Nested filters get the same property and are
		// re-added with their own "and" or "or".
		qFilter.__setProperty("number");
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		if (nests !=null) {
			qFilter.clearNests();
			for (QFilter.QFilterNest qFilterNest : nests) {
				QFilter filter = qFilterNest.getFilter();
				filter.__setProperty("number");
				qFilter.addFirstNest(filter, qFilterNest.getOp());
			}
		}
		
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query(entityName,"id",qFilter.toArray());
		Iterator<DynamicObject> iterator = dynamicObject.iterator();
		List<String> longs = new ArrayList<>();
		while (iterator.hasNext()){
			DynamicObject next = iterator.next();
			longs.add(next.getString("id"));
		}
		// For ids 11 and 12 the text is "entrymaterialid in (11,12)". The loop's trailing comma is
		// removed before the closing bracket, and a single id is written without one.
		if(!longs.isEmpty()){
			partSql.append(filed).append(" in (");
			if (longs.size() == 1){
				partSql.append(longs.get(0));
			}else{
				for (String aLong : longs) {
					partSql.append(aLong).append(",");
				}
				partSql.deleteCharAt(partSql.length()-1);
			}
			partSql.append(')');
		}
		return partSql.toString();
	}
	
	/**
	 * 按条件查询BOM明细数据
	 * 
	 * @param allDataFilter
	 * @return
	 */
	public DataSet getLeverDate(QFilter[] allDataFilter) {
        // Queries BOM header and entry rows with getSelectItems plus a randomId column, ordered by
        // entry sequence. Each call draws a new random prefix.
        String selectItems = getSelectItems("1");
	    //生成从当前第一层级到最后一层级唯一ID
	    UUID uuid = UUID.randomUUID();
	    //去除全体字符串中的-
	    String randomId = uuid.toString().replace("-", "");
	    selectItems = selectItems + ",concat('"+randomId+"',version) randomId"+ no;
        return QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems, allDataFilter, null).orderBy(new String[] { "entrySeq"+no });
    }

	/**
	 * 获取展开明细数据，及BOM明细，正向展检，逆向和反向查询
	 * 
	 * @param allDataFilter     明细和物料条件
	 * @param globalDataFilter     物料和BOM类型
	 * @param showType    展开类型
	 * @param isshowlast  是否展开最后一层
	 * @param searchDate 查询日期
	 * @param insteadObj 替代编号
	 * @return DataSet 展开后的数据集
	 * @throws Exception 
	 */
	public DataSet getDataSet(QFilter[] allDataFilter,QFilter[] globalDataFilter,
			String showType, boolean isshowlast,Date searchDate,DynamicObject insteadObj,boolean purExpand,String purpose,String verConfig,long bomVerId,boolean jumpLevelExpand) throws Exception {
		// Explodes one side into a multi-level structure. The first level is filtered in memory,
		// getEntryDataSet then walks the deeper levels on a thread pool, and the rows are shown or
		// grouped. Everything runs for the current no and expandConfigMap and has finished before
		// the method returns.
		DataSet retDataSet = null;
		// The requested replacement number travels to DateSetTask as this filter's value; null
		// becomes 0.
		QFilter insteadNum = new QFilter("replaceno"+this.no, "=",insteadObj == null ? 0 : insteadObj.get("id"));
    	
		DataSet globalTmpSet = getLeverDate(globalDataFilter);
		DataSet globalDataSet = globalTmpSet.copy();
		List<Map<String,Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
		String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(this.expandConfigMap);
		long replaceNo = insteadObj == null ? 0L : insteadObj.getLong("id");
		
		// Same replacement and version rules as the single-level path in query. Setting A keeps
		// the requested number; setting B falls back to 0 when a non-zero number yields nothing.
		if("A".equals(repConfig)){
		 	firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilter(firstLevelList,this.expandConfigMap,purpose,replaceNo,this.no);
        }else if("B".equals(repConfig)){
        	List<Map<String,Object>> firstLevelListTmp = BOMExpandConfigBusiness.firstLevelPriorityFilter(firstLevelList,this.expandConfigMap,purpose,replaceNo,this.no);
        	if(replaceNo != 0L && firstLevelListTmp.isEmpty()){
        		firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilter(firstLevelList,this.expandConfigMap,purpose,0L,this.no);
        	}else{
        		firstLevelList = firstLevelListTmp;
        	}
        }
		
		// With verConfig B and no explicit version, the version comes from
		// getTheLastVerOfMaterial. A version that is not enabled on the search date becomes -1
		// before filtering.
		if("B".equals(verConfig) && bomVerId == 0L){
        	long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstLevelList,searchDate,this.no);
        	if(verId != 0L && BOMVersionFilterBusiness.isVerEnable(verId,searchDate,this.no) == false){
        		verId = -1L;
        	}
        	firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, verId, searchDate, this.no);
        }else{
        	if(bomVerId != 0L && BOMVersionFilterBusiness.isVerEnable(bomVerId,searchDate,this.no) == false){
        		bomVerId = -1L;
        	}
        	firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, bomVerId, searchDate,this.no);
        }
		firstLevelList = BOMExpandConfigBusiness.replaceGroupFilter(firstLevelList,searchDate,this.no);
		// Feature entries are always expanded here. firstLevelCommonUsed then gives each
		// first-level row its randomId and quantity.
		firstLevelList = featureTypeToMat(firstLevelList);
		globalDataSet = this.firstLevelCommonUsed(firstLevelList,globalDataSet.getRowMeta());
		//处理母件版本，与最后一层
        //处理最后一层
        DataSet tmpDataSet = globalDataSet.copy();
        
        // With no first-level rows there is nothing to explode, so the empty set is returned
        // before any pool is created.
        if(tmpDataSet.hasNext() == false)
        {
        	return globalDataSet;
        }
        // A pool with a unique name runs the child tasks of this one explosion.
        ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());
        Algo algo = Algo.create(this.getClass().getName());
        // The builder shares the first-level row meta. getEntryDataSet and getThreadResult append
        // every deeper row to it.
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
        try
        {
        	// Recursion starts at level 0, and getEntryDataSet raises it to 1 on entry.
        	// getEntryDataSet closes the copy passed in.
        	builder = getEntryDataSet(allDataFilter, builder, globalDataSet.copy(),exec,0,searchDate,insteadNum,purExpand,verConfig,repConfig,jumpLevelExpand);
        }
        catch (MoreLevleException e1)
        {
        	// The depth limit surfaces as this exception and is rethrown as a business exception
        	// with the BOM search error code.
        	throw new KDBizException(e1, PDMErrorCode.BOM_SEARCH_DEAD, e1.getMessage());
        }finally{
            try {
				// awaitTermination with a zero timeout returns at once. On a normal return, every
				// task has already been awaited through getThreadResult.
				exec.shutdown();
				exec.awaitTermination(0, TimeUnit.MINUTES);
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
        }
        DataSet searchDataSet = builder.build();
		// Single-level display unions the first level with every deeper row and orders them by
		// path. With verConfig B, each parent row then takes the version of the child BOM that was
		// actually expanded.
		if ("A".equals(showType)) {//单层
			retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
			if("B".equals(verConfig)){
				retDataSet = this.syncParentBomVer(retDataSet);//同步子件母件关系
			}
		} else if ("B".equals(showType)) {// 多层
			// isshowlast keeps only the end nodes: the last level stored under lastLevel2, plus
			// parents recorded in lastDataSetList by tasks that found no children. When both are
			// absent, it falls back to a copy of the first level.
			if (isshowlast) {
				DataSet lastLevelDataSet = lastDataSetMap.get("lastLevel2");
				Algo algo2 = Algo.create(this.getClass().getName());
		        DataSetBuilder builder2 = algo2.createDataSetBuilder(globalDataSet.getRowMeta());
				DataSet lastLevelSet = null;
				for (int i=0;i<lastDataSetList.size();i++) {
					Row row = lastDataSetList.get(i);
					builder2.append(row);
					lastLevelSet = builder2.build();
				}
				if(lastLevelDataSet == null){
					lastLevelDataSet = lastLevelSet;
				}else if (lastLevelSet != null){
					lastLevelDataSet = lastLevelDataSet.union(lastLevelSet);
				}
				if(lastLevelDataSet == null){
					lastLevelDataSet = globalDataSet.copy();
				}
				String showItems = getShowTogeterItems();
				retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused"+this.no).finish();
			} else {
				// Default multi-level result: all levels ordered by path, then grouped on the
				// display fields with commonused summed and sorted by material.
				DataSet retDataSetTmp = getShowData(globalDataSet, searchDataSet, searchDate);
				if("B".equals(verConfig)){
					retDataSetTmp = this.syncParentBomVer(retDataSetTmp);//同步子件母件关系
				}
				String showItems = getShowTogeterItems();
				retDataSet = retDataSetTmp.groupBy(showItems.split(",")).sum("commonused"+this.no).finish().orderBy(new String[] { "entrymaterialId"+this.no });
				retDataSetTmp.close();
			}
		}
		return retDataSet;
	}
	
	/**
	 * 一级结构数据集，计算顶阶用量
	 * @param firstLevelList
	 * @param rowMeta
	 * @return
	 */
	public DataSet firstLevelCommonUsed(List<Map<String,Object>> firstLevelList,RowMeta rowMeta){
		// Gives each first-level row a fresh randomId and its commonused. Batch type C uses the
		// qty tier at the side's demand count; type B takes numerator/denominator alone to 12
		// significant digits; other types keep the SQL value demand*numerator/denominator. Every
		// result is multiplied by convertrate. Example: demand 5, numerator 2 and denominator 4
		// give 2.5 for other types but 0.5 for type B.
		List<Map<String,Object>> retList = new ArrayList<Map<String,Object>>();
		int size =  firstLevelList.size();
		for (int i = 0; i < size; i++) {
			//生成从当前第一层级到最后一层级唯一ID
		    UUID uuid = UUID.randomUUID();
		    //去除全体字符串中的-
		    String randomId = uuid.toString().replace("-", "");
			Map<String,Object> firstLevelMap = firstLevelList.get(i);
			BigDecimal childEntryQtyNumerator = (BigDecimal)firstLevelMap.get("entryqtynumerator"+no);//分子用量
			BigDecimal childEntryQtyDenominator = (BigDecimal)firstLevelMap.get("entryqtydenominator"+no);//分母用量
			BigDecimal convertrate = (BigDecimal)firstLevelMap.get("convertrate"+no);//单位换算率
			long childEntryId = (Long)firstLevelMap.get("entry_Id"+no);
			String entryqtytype = (String)firstLevelMap.get("entryqtytype"+no);//用量类型
			// This randomId is the root of every descendant's path id. DateSetTask appends to it,
			// and syncParentBomVer matches on the prefix.
			firstLevelMap.put("randomId"+no, randomId);
			
			BigDecimal childCommonused = new BigDecimal("0"); // 子件用量
			// Batch type: the tier is looked up with the current side's demand count.
			if("C".equals(entryqtytype)){//批量
				Map<String,Object> retQtyMap = getQtyEntryCommonused(childEntryId,"1".equals(no) ? this.demandCount1 : this.demandCount,childEntryQtyNumerator,childEntryQtyDenominator);
				childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
		        childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
		        childCommonused = (BigDecimal)retQtyMap.get("childCommonused");
		        // The batch result is multiplied by the conversion rate like the other types. Its
		        // numerator and denominator are replaced by the tier's values when a tier applied.
		        childCommonused = childCommonused.multiply(convertrate);
			    firstLevelMap.put("entryqtynumerator"+no, childEntryQtyNumerator);//分子用量
			    firstLevelMap.put("entryqtydenominator"+no, childEntryQtyDenominator);//分母用量
				firstLevelMap.put("commonused"+no, childCommonused);
				retList.add(firstLevelMap);
			}else if("B".equals(entryqtytype)){
				childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator, new MathContext(12));
				childCommonused = childCommonused.multiply(convertrate);
				firstLevelMap.put("entryqtynumerator"+no, childEntryQtyNumerator);//分子用量
			    firstLevelMap.put("entryqtydenominator"+no, childEntryQtyDenominator);//分母用量
				firstLevelMap.put("commonused"+no, childCommonused);
				retList.add(firstLevelMap);
			}else{
				// Types other than B and C keep the quantity from the select, which already
				// includes the demand count.
				BigDecimal commonused = (BigDecimal)firstLevelMap.get("commonused"+no);//共用
				commonused = commonused.multiply(convertrate);
				firstLevelMap.put("commonused"+no, commonused);//共用
				retList.add(firstLevelMap);
			}
		}
		return MMCUtils.parseToDataSet(this, retList, rowMeta);
	}

	/**
	 * 显示单层结构数据
	 * 
	 * @param globalDataSet
	 * @param searchDataSet
	 * @return
	 */
	public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
		// 将展开的明细和物料条件的数据合并
		DataSet retDataSetTmp = searchDataSet.union(globalDataSet);//执行后关闭了，
		// 按层级排序
		DataSet retDataSet = retDataSetTmp.orderBy(new String[] { "longnumber"+no + " asc" });
		// Unions the deeper rows with the first level and sorts by longnumber, so each child
		// follows its parent. For example, "101" sorts before "101-205", and "-" sorts before
		// digits, so "101-205" also comes before "1010". All three input sets are closed here, so
		// callers must not reuse them.
		searchDataSet.close();
		globalDataSet.close();
		retDataSetTmp.close();
    	return retDataSet;
	}

	/**
	 * 递归搜索下层明细
	 * 
	 * @param allDataFilter 根据条件过滤后的子明细
	 * @param builder 构建合并数据
	 * @param globalDataSet 上层明细数据
	 * @param exec 多线程
	 * @return DataSetBuilder 下层明细
	 * @throws Exception 
	 */
	public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter,DataSetBuilder builder, DataSet globalDataSet, ExecutorService exec,int level,Date searchDate,QFilter insteadNum,boolean purExpand, String verConfig, String repConfig,boolean jumpLevelExpand) throws Exception {
		// Explodes one level below the rows in globalDataSet, then recurses. It gathers the child
		// materials, loads their BOMs in one query, runs one DateSetTask per parent row in
		// batches, appends the results to builder and calls itself on the new level. globalDataSet
		// is closed on every exit.
		try{
			// level is 1 on the first call. Above 50 the structure is treated as a loop and
			// MoreLevleException is thrown.
			level++;
			if(level > 50)  {
				// 抛出错误，请检查超过50层，是否有死循环
    			throw new MoreLevleException(ResManager.loadKDString("层级超过50层，将被判定为死循环。","BOMSearchRptQuery_0", "mmc-pdm-formplugin"));
    		}
			// Expansion continues while level is below levelCount, or past it when jump-level
			// expansion is on, in which case only rows flagged entryisjumplevel go deeper.
			// Example: with levelCount 3 and jump-level off, the calls at levels 1 and 2 expand
			// and the call at level 3 returns builder unchanged.
			if(level < levelCount || jumpLevelExpand) {
		        RowMeta rowMeta = globalDataSet.getRowMeta();
			    List<FutureTask<List<Map<String,Object>>>> taskList = new ArrayList<>(64);
			    DataSet tmpGLDataSet = globalDataSet.copy();
			    //查询下层
			    Set<Long> mids = new HashSet<Long>(1024);
			    Set<Long> bomVersionIds = new HashSet<Long>(64);
			    // The first pass collects the child materials to look up and the non-zero entry
			    // versions in use.
			    while (tmpGLDataSet.hasNext()) {
			        Row tmpRow = tmpGLDataSet.next();
			        String entryType =  tmpRow.getString("entrytype"+no);//类型
			        long entryNumber =  tmpRow.getLong("entrymaterialId"+no);//物料
			        // isRepeatBom either returns false or throws a business exception naming the
			        // repeated material, so the loop goes on or stops there.
			        if(isRepeatBom(tmpRow)){
			        	// 循环BOM，抛出错误提示信息
		    			throw new MoreLevleException(ResManager.loadKDString("层级超过50层，将被判定为死循环。","BOMSearchRptQuery_0", "mmc-pdm-formplugin"));
	    		    }
		            // A row is not expanded in three cases: it is past levelCount without the
		            // jump-level flag; purchased parts are excluded and it has the attribute code
		            // that isPurChaseMaterial tests; or it is a feature entry without a concrete
		            // material.
		            if ((jumpLevelExpand && level >= levelCount && !tmpRow.getBoolean("entryisjumplevel" + no))||
		            		(purExpand == false && "10040".equals(tmpRow.getString("entrymaterialattr" + no)))||
		            		(entryNumber <= 0 && "B".equals(entryType))) {
		                continue;
		            }
		            mids.add(entryNumber);
		            Long entryVserion = tmpRow.getLong("entryversion"+no);
		            if(entryVserion != null && entryVserion.equals(0L) == false){
		            	bomVersionIds.add(entryVserion);
		            }
		        }
		        tmpGLDataSet.close();
		        // With no material to expand, the recursion ends and builder is returned
		        // unchanged.
		        if(mids.size() <= 0){
		        	return builder;
		        }
		        QFilter material = new QFilter("materialid", "in", mids);
		        // One query loads every BOM whose product is among the collected materials, using
		        // this side's organisation, status and date filters.
		        DataSet leverData = getLeverDate((QFilter[])ArrayUtils.add(allDataFilter, material));
		        if(leverData.hasNext() == false){
		        	leverData.close();
		        	return builder;
		        }
		        
		        List<Map<String,Object>> childList = MMCUtils.parseToList(leverData);
		        childList = featureTypeToMat(childList);//清单中的特征件根据方案替换成实际的子项，并改实际配置用量
		        // Child BOM rows are grouped by their header material, configuration code and
		        // auxiliary property. bomVersionIds also gains every non-zero header version
		        // found.
		        Map<String,List<Map<String,Object>>> childDataMap = buildMap(childList,bomVersionIds);
		        
		        tmpGLDataSet = globalDataSet.copy();
		        //每批汇总的任务数，取自参数配置
		        int threadCount = PdmParamSetHelper.getIntParamValue("bomforwordsearch-thread-count");
		        Algo algo = Algo.create(this.getClass().getName());
		        DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);
            	// Starts as an empty set with the parent row meta, so the first union has a
            	// partner.
            	DataSet childLeverData = childLeverBuild.build();
            	// The versions enabled on the search date are looked up once per level and shared
            	// by all tasks.
            	Set<Long> enableVersionIds = BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds,searchDate);
            	
		        try {
		            while (tmpGLDataSet.hasNext()) {
		                Row tmpRow = tmpGLDataSet.next();
		                String entrymaterialattr = tmpRow.getString("entrymaterialattr" + no);
		                // Applies the first pass's purchased-part and jump-level skip rules again,
		                // so no task is created for rows whose children were not loaded.
		                if ((purExpand == false && "10040".equals(tmpRow.getString("entrymaterialattr" + no))) || 
		                		(jumpLevelExpand && level >= levelCount && !tmpRow.getBoolean("entryisjumplevel" + no))) {
		                    continue;
		                }
		                long entrymaterialId = tmpRow.getLong("entrymaterialId" + no);
		                long entryConfigCode = tmpRow.getLong("entryConfigCode" + no);
              	 		long entryauxproperty = tmpRow.getLong("entryauxproperty" + no);
              	 		// The parent's entry material, configuration code and auxiliary property
              	 		// form the same key that buildMap used for child BOM headers.
              	 		String keyString = buildKeyString(entrymaterialId, entryConfigCode, entryauxproperty);
              	 		List<Map<String,Object>> subChildList = childDataMap.get(keyString);
              	 		if(subChildList == null || subChildList.isEmpty()){
              	 			continue;//没有下级数据，则不开线程
              	 		}
              	 		
		                // Each task gets the child list shared by every parent with the same key.
		                // DateSetTask copies a map before changing it.
		                FutureTask<List<Map<String,Object>>> ft = new FutureTask<List<Map<String,Object>>>(
		                        new DateSetTask(subChildList, tmpRow,level,insteadNum,verConfig,repConfig,searchDate,enableVersionIds));
		                taskList.add(ft);
	                    exec.submit(ft);
		                
	                    if(taskList.size() % threadCount == 0){
	                       DataSet childTmpData = getThreadResult(taskList,rowMeta,builder);
	                       DataSet childLeverDataTmp = childLeverData.union(childTmpData);
	                       taskList.clear();
	                       childTmpData.close();
	                       childLeverData.close();
	                       childLeverData = childLeverDataTmp;
	                    }
		            }
		        } catch (Exception e) {
		        	// On failure the parent set is closed and the error is rethrown. getDataSet
		        	// shuts the pool down.
		        	globalDataSet.close();
		            logger.info("查询下层BOM出错：" + e.getMessage());
		            throw e;
		        } finally {
		            tmpGLDataSet.close();
		            leverData.close();
		        }
		        // Collects the last, partial batch of tasks.
		        if(taskList.isEmpty() == false){
                   DataSet childTmpData = getThreadResult(taskList,rowMeta,builder);
                   DataSet childLeverDataTmp = childLeverData.union(childTmpData);
                   taskList.clear();
                   childTmpData.close();
                   childLeverData.close();
                   childLeverData = childLeverDataTmp;
		        }
		        // No child rows at this level ends the recursion.
		        if(childLeverData.hasNext() == false){
		        	return builder;
		        }
		        DataSet nextleverData = childLeverData.copy();
		        if (childLeverData != null) {
		        	childLeverData.close();
		        }
		        try
		        {
		        	boolean hasFinal = false;
		        	// lastLevel2 holds a copy of the most recent non-empty level. After recursing,
		        	// the older copy it replaced is closed, so at the end the map holds the
		        	// deepest level.
		        	DataSet finalLevelSet = lastDataSetMap.get("lastLevel2");
	        		if(nextleverData != null && nextleverData.hasNext()){
		        	   lastDataSetMap.put("lastLevel2", nextleverData.copy());
		        	   hasFinal = true;
				       // The new level becomes the parent set of the next call, which closes it.
				       builder = getEntryDataSet(allDataFilter, builder, nextleverData,exec, level,searchDate,insteadNum,purExpand,verConfig,repConfig,jumpLevelExpand);
		        	}
		        	if(hasFinal && finalLevelSet != null){
		        		finalLevelSet.close();
		        	}
		        }
		        catch (Exception e1)
		        {
		        	StackTraceElement[]stackTrace = e1.getStackTrace();
		        	logger.info("循环方法调用失败：" + Arrays.toString(stackTrace));
		        	throw e1;
		        } finally
		        {
		        	if (childLeverData != null)
		        	{
		        		childLeverData.close();
		            }
		        }
			}
		}catch (Exception e){
			logger.info(e.getMessage());
			throw e;
		}finally {
			// globalDataSet is closed on every exit path, so callers pass in a copy.
			globalDataSet.close();
		}
        return builder;
	}
	
	/**
	 * Runs when verConfig is B. For each row it looks for a row whose BOM header matches this
	 * row's entry material, auxiliary property and configuration code and whose randomId extends
	 * this row's randomId, then copies that child BOM's version into entryversion. Rows without
	 * such a child keep their own version.
	 */
	private DataSet syncParentBomVer(DataSet bomDataSet) {
		if(bomDataSet.isEmpty()){
			return bomDataSet;
		}
		List<Map<String,Object>> bomList = MMCUtils.parseToList(bomDataSet);
		List<Map<String,Object>> retBomList = new ArrayList<Map<String,Object>>(bomList.size());
		
		int size = bomList.size();
		Map<String,List<Map<String,Object>>> childMaxVersionMap = new HashMap<>(64);
		Set<String> repeatSet = new HashSet<>(64);
		for(int k = 0; k < size; k++){
			Map<String,Object> cBomMap = bomList.get(k);
			long cMatId = (Long)cBomMap.get("materialId"+no);
			long childVersionId = (Long)cBomMap.get("bomVer"+no);
			long cauxpId = (Long)cBomMap.get("auxproperty"+no);
			long cConfigCodeId = (Long)cBomMap.get("configCode"+no);
			String cRandom = (String)cBomMap.get("randomId"+no);
			String dataKey = String.valueOf(cMatId)+"_"+String.valueOf(cauxpId)+"_"+String.valueOf(cConfigCodeId);
			// Rows sharing the same header key, randomId and version are indexed only once.
			if(repeatSet.add(dataKey+"_"+cRandom+"_"+childVersionId)){
				List<Map<String,Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
				if(childMaxVersionList == null){
					childMaxVersionList = new ArrayList<Map<String,Object>>(16);
				}
				childMaxVersionList.add(cBomMap);
				childMaxVersionMap.put(dataKey, childMaxVersionList);
			}
		}
		for(int i = 0; i < bomList.size(); i++){
			Map<String,Object> pBomMap = bomList.get(i);
			long pMatId = (Long)pBomMap.get("entrymaterialId"+no);
			long pauxpId = (Long)pBomMap.get("entryauxproperty"+no);
			long pConfigCodeId = (Long)pBomMap.get("entryConfigCode"+no);
			String pRandom = (String)pBomMap.get("randomId"+no);
			String dataKey = String.valueOf(pMatId)+"_"+String.valueOf(pauxpId)+"_"+String.valueOf(pConfigCodeId);
			List<Map<String,Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
			if(childMaxVersionList != null && childMaxVersionList.size() > 0){
				for(int k = 0; k < childMaxVersionList.size(); k++){
					Map<String,Object> cBomMap = childMaxVersionList.get(k);
					long childVersionId = (Long)cBomMap.get("bomVer"+no);
					String cRandom = (String)cBomMap.get("randomId"+no);
					// A child's randomId is its parent's id plus "-" and a new value, so "a1"
					// matches child "a1-b2" but not itself. The first match in list order wins.
					if(cRandom.startsWith(pRandom) && pRandom.length() < cRandom.length()){
						pBomMap.put("entryversion"+no, childVersionId);
						break;
					}
				}
			}
			retBomList.add(pBomMap);
		}
		return MMCUtils.parseToDataSet(this.getClass(), retBomList, bomDataSet.getRowMeta());
	}
	/**
	 * ECN过滤
	 * @param dataSet 数据集合
	 * @param searchDate 搜索日期
	 * @return DataSet
	 */
	public DataSet ECNValidate(DataSet dataSet,Date searchDate) {
    	// 执行ECN过滤
		if (dataSet == null) {
			return null;
		}
		// Keeps only rows whose entry_Id is among the entries that pass ECN explosion on the
		// search date; null input returns null. The row filter is the text form of an in
		// condition.
		Set<Long> bomEntryid = getBomDynamicObject(dataSet.copy(),searchDate);
        QFilter filter2 = new QFilter("entry_Id"+no, "in", bomEntryid);
        String filterInfo = filter2.toString();
        DataSet retDataSet = dataSet.filter(filterInfo);
        return retDataSet;
    }

	/**
	 * 获取线程结果
	 * 
	 * @param taskList 任务列表
	 * @param rowMeta 构建结果集
	 * @param builder 之前的结果集
	 * @return dataSet 查询下层的数据集
	 * @throws Exception 
	 */
	private DataSet getThreadResult(List<FutureTask<List<Map<String,Object>>>> taskList,RowMeta rowMeta,DataSetBuilder builder) throws Exception {
		// Waits for each task in order and appends its rows to both the overall builder and a
		// fresh batch builder. The batch set it returns becomes part of the next level's parent
		// rows. Tasks that return null, which marks a leaf parent, add nothing.
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
		for (int i = 0 ; i < taskList.size(); i ++ ) {
			FutureTask<List<Map<String,Object>>> futureTask = taskList.get(i);
			if (futureTask != null) {
				try {
					// get blocks until the task finishes; a failure inside the task is rethrown
					// wrapped in an ExecutionException.
					List<Map<String,Object>> childList = futureTask.get();
					if(childList != null){
						curbuilder = unionDataChild(childList,rowMeta, builder,curbuilder);
					}
				} catch (Exception e) {
					throw e;
				} 
			}
		}
		DataSet childLeverData = curbuilder.build();
    	return childLeverData;
	}

	/**
	 * 合并下级数据
	 * 
	 * @param childList 子项集合，用量处理后的
	 * @param rowMeta 行信息
	 * @param builder 之前的数据集合
	 * @param curbuilder 本批数据集合
	 * @return
	 */
	public DataSetBuilder unionDataChild(List<Map<String,Object>> childList,RowMeta rowMeta,DataSetBuilder builder,DataSetBuilder curbuilder){
		// Places each map's values in rowMeta field order, so map keys that are not in rowMeta are
		// ignored.
		if(!childList.isEmpty()){
        	String[] names = rowMeta.getFieldNames();
        	//将下层数据集添加到上层里面去
        	for (int i = 0; i < childList.size(); i++) {
        		Map<String,Object> map = childList.get(i);
        		Object[] objArray = new Object[map.size()];
        		for (int k = 0; k < names.length; k++) {
        			String fiedName = names[k];
        			Object value = map.get(fiedName);
        			objArray[k] = value;
        		}
                // builder accumulates every level for the final display; curbuilder holds only
                // this batch.
                builder.append(objArray);
                curbuilder.append(objArray);
            }
        }
		return curbuilder;
	}

	/**
	 * 子项用量计算及替代、版本、BOM类型过滤任务
	 */
	private class DateSetTask implements Callable<List<Map<String,Object>>> {
		private Row row = null;// 单行数据
		private List<Map<String,Object>> childList = null;// 子项集合
		private int level = 0;//层级
		private QFilter insteadNum = null;
		private String verConfig = null;
		private String repConfig = null;
		private Date searchDate = null;
		private Set<Long> enableVersionIds = null;
		/**
		 * Captures one parent row and the child BOM rows that share its key. At run time the task
		 * also reads no, expandConfigMap and the batch tiers from the outer instance, so those
		 * must not change while the pool is working.
		 */
		public DateSetTask(List<Map<String,Object>> childList, Row row,int level,QFilter insteadNum, String verConfig, String repConfig,Date searchDate,Set<Long> enableVersionids) {
			this.childList = childList;
			this.row = row;
			this.level = level;
			this.insteadNum = insteadNum;
			this.verConfig = verConfig;
			this.repConfig = repConfig;
			this.searchDate = searchDate;
			this.enableVersionIds = enableVersionids;
		}

		/**
		 * 用量处理
		 */
		@Override
		public List<Map<String,Object>> call() throws Exception {
			// The task works one level below its caller. With caller level 1 the rows get level 2
			// and the label "--2": one "--" for each level above the first.
			level += 1;
			String levelStr = "";
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < level - 1; i++) {
				str.append("--");
			}
			levelStr = str.append(level).toString();
			
			long pMaterialId = row.getLong("materialId" + no);
			long pEntrymaterialId = row.getLong("entrymaterialId" + no);
			long pEntryVersion = row.getLong("entryversion" + no);
			String pBomlevel = String.valueOf(row.get("bomlevel" + no));
			BigDecimal pCommonused = row.getBigDecimal("commonused" + no);// 父件需求数量
			String entryconfigproperties = row.getString("entryconfigproperties" + no);
			String pLongnumber = row.getString("longnumber" + no);
			long pEntryConfigCode = row.getLong("entryConfigCode" + no);
			long pBomType = row.getLong("type" + no);
			long pEntryauxproperty = row.getLong("entryauxproperty" + no);
			String pRandomId = row.getString("randomId" + no);
			String childPurpose = "A";
			// Without a replacement configuration, the parent yields an empty list, which adds
			// nothing.
			if(BOMSearchRptQuery.this.expandConfigMap == null){
				return new ArrayList<>(1);
			}
			// Child purpose: configuration property 2 or 3 gives B; otherwise a parent entry
			// without a configuration code gives A and one with a code gives C. getPriorityBomType
			// uses this value below.
			if("2".equals(entryconfigproperties) || "3".equals(entryconfigproperties)){
				childPurpose = "B";
			}else if(pEntryConfigCode == 0){
				childPurpose = "A";
			}else{
				childPurpose = "C";
			}
			
			Set<Long> replacenoSet = new HashSet<>(16);
			Set<String> replacegroupnoSet = new HashSet<>(16);
			Set<Long> bomVserionIdSet = new HashSet<>(16);
			Set<Long> bomTypeIdSet = new HashSet<>(16);
			Set<Long> expandConfigBomTypeIdSet = BOMExpandConfigBusiness.getBomType(BOMSearchRptQuery.this.expandConfigMap);//替代配置用的Bom
			
			List<Map<String,Object>>  retChildList = Collections.synchronizedList(new ArrayList<>());
			
			int size = childList.size();
			for (int i = 0; i < size; i++) {
				Map<String,Object> childMap = childList.get(i);
				long childMaterialId = (Long)childMap.get("materialId" + no);// 子项物料ID
				long childVersionId = (Long)childMap.get("bomVer" + no);// 子项版本
				BigDecimal childEntryQtyNumerator = (BigDecimal)childMap.get("entryqtynumerator"+no);//分子用量
				BigDecimal childEntryQtyDenominator = (BigDecimal)childMap.get("entryqtydenominator"+no);//分母用量
				String childEntryId = (String) childMap.get("entryId" + no);// 子明细标识ID
				String childEntrySeq = (String) childMap.get("entrySeq" + no);// 子明细序号
				long childConfigCode = (long) childMap.get("configCode" + no);
				long auxproperty = (Long)childMap.get("auxproperty" + no);// 子项辅助属性
				long childBomType = (Long)childMap.get("type"+no);
				BigDecimal convertrate = (BigDecimal)childMap.get("convertrate"+no);//单位换算率
				
				// Child BOMs whose type is not listed in the replacement configuration are
				// skipped.
				if(expandConfigBomTypeIdSet.contains(childBomType) == false){//替代配置的BOM类型不包含这个，则不展开
					continue;
				}
				
				String entryqtytype = (String)childMap.get("entryqtytype"+no);//用量类型
				long entryId = (Long)childMap.get("entry_Id"+no);
				// Only BOM rows whose header matches the parent's entry material, configuration
				// code and auxiliary property become children.
				if(pEntrymaterialId == childMaterialId && pEntryConfigCode == childConfigCode && pEntryauxproperty == auxproperty){
					// The map is copied because the same child list is shared by every parent with
					// this key and by concurrent tasks.
					childMap = new HashMap<>(childMap);
					BigDecimal childCommonused = new BigDecimal("0"); // 子件用量
					// Batch type C looks up the tier using the parent's accumulated quantity as
					// the demand.
					if("C".equals(entryqtytype)){//批量
						Map<String,Object> retQtyMap = getQtyEntryCommonused(entryId,pCommonused,childEntryQtyNumerator,childEntryQtyDenominator);
						childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
				        childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
				        
				        childCommonused = (BigDecimal)retQtyMap.get("childCommonused");
					    childMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
						childMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
					}else if("B".equals(entryqtytype)){
						// Type B is fixed per parent: 2/4 gives 0.5 whatever the parent needs.
						// Other types scale: parent 3, numerator 2 and denominator 1 give 6.
						// Division keeps 10 significant digits.
						childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator, new MathContext(10));
					}else{
						childCommonused = pCommonused.multiply(childEntryQtyNumerator).divide(childEntryQtyDenominator, new MathContext(10));
					}
					//生成从当前第一层级到最后一层级唯一ID
				    UUID uuid = UUID.randomUUID();
				    //去除全体字符串中的-
				    String randomId = uuid.toString().replace("-", "");
				    // Path id: the parent's randomId, a dash and a new random hex string.
				    String ChildRandomId = pRandomId + "-" + randomId;
				    childCommonused = convertrate.multiply(childCommonused);
					// bomlevel joins the parent's level code and the child's entry sequence, so 1
					// and 3 give "1-3". longnumber appends the child's dash-prefixed entry id, so
					// "101" and "-205" give "101-205".
					String childBomlevel = pBomlevel + "-" + childEntrySeq;
					String childLongNumber = pLongnumber + childEntryId;

					childMap.put("commonused" + no, childCommonused);// 子件需求数量
					childMap.put("bomlevel" + no, childBomlevel);// 组件层位代码
					childMap.put("level", levelStr);//当前层级
					childMap.put("longnumber" + no, childLongNumber);// 层级路径
					childMap.put("randomId" + no, ChildRandomId);// 路径唯一ID
					 
					retChildList.add(childMap);
					// The replacement numbers, replacement groups, BOM types and versions of the
					// kept children are collected to decide which filters below are needed.
					replacenoSet.add((Long)childMap.get("replaceno"+no));
					String replaceGroup = (String)childMap.get("entryreplacegroup"+no);
					if(!StringUtils.isEmpty(replaceGroup)){
						replacegroupnoSet.add(replaceGroup);
					}
					bomTypeIdSet.add(childBomType);
					bomVserionIdSet.add(BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer"+no)));
				}
			}
			// The requested replacement number comes back from the filter value built in
			// getDataSet.
			long replaceNo = Long.parseLong(insteadNum.getValue() + "");
			// When no child was kept, the set falls back to replacement number 0.
			if(replacenoSet.isEmpty()){
				replacenoSet.add(0L);
			}
			int replacenoSetSize = replacenoSet.size();
			// Filtering runs only when the children carry several replacement numbers, or one that
			// differs from the request. Example: request 7 with children numbered 0 and 7. Setting
			// A keeps the 7 rows; setting B keeps them too, and would keep the 0 rows if no 7 rows
			// existed.
			if( replacenoSetSize > 1 || (replacenoSetSize == 1 && !replacenoSet.contains(replaceNo))){
				int repSize = retChildList.size();
				List<Map<String,Object>> tmpChildList1 = new ArrayList<Map<String,Object>>(repSize);
				List<Map<String,Object>> tmpChildList2 = new ArrayList<Map<String,Object>>(repSize);
				for(int i = 0; i < repSize; i++){
					Map<String,Object> childMap = retChildList.get(i);
					long childReplaceNo = (Long)childMap.get("replaceno"+no);
					if(replaceNo == childReplaceNo){
						tmpChildList1.add(childMap);
					}
					if(childReplaceNo == 0){
						tmpChildList2.add(childMap);
					}
				}
				if("A".equals(repConfig)){
				 	retChildList = Collections.synchronizedList(tmpChildList1);
                }else if("B".equals(repConfig)){
                	List<Map<String,Object>>retChildListTmp = tmpChildList1;
                	if(replaceNo != 0L && retChildListTmp.isEmpty()){
                		retChildList = tmpChildList2;
                	}else{
                		retChildList = retChildListTmp;
                	}
                }
			}
			// Replacement-group filtering runs only when at least one kept child names a group.
			if(!replacegroupnoSet.isEmpty()){
				retChildList = BOMExpandConfigBusiness.replaceGroupFilter(retChildList,searchDate,no);
			}
			// The parent's entry version is the default version to keep.
			long verId = pEntryVersion;//版本，如果按最高版本替代，这里取最高的
			// With verConfig B, the version comes from getTheLastVerOfMaterial over the enabled
			// versions. If that version is not enabled on the search date, the parent is recorded
			// as an end node and the task yields null, ending the branch.
			if("B".equals(verConfig)){
				verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retChildList,this.searchDate,no,this.enableVersionIds);
				if(verId != 0L && enableVersionIds.contains(verId) == false){
					//如果当前最高版本没有生效的版本，则不进行递归计算，最高版本没有生效版本，Ecn无法计算
					lastDataSetList.add(row);
					return null;
				}
				// Version filtering runs only when the children span several versions, or a single
				// one other than verId.
				int bomVserionIdSize = bomVserionIdSet.size();
				if(bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))){//对有版本的单位进行过滤
					retChildList = BOMVersionFilterBusiness.versionFilter(retChildList,verId,this.searchDate,no);//过滤版本
				}
			}else{
				// A parent that names a version not enabled on the search date is recorded as an
				// end node and expands no further.
				if( verId != 0L && enableVersionIds.contains(verId) == false){
					//如果当前有版本信息，但是没有生效的数据，则不进行递归计算，最高版本没有生效版本，Ecn无法计算
					lastDataSetList.add(row);
					return null;
				}
				int bomVserionIdSize = bomVserionIdSet.size();
				if(bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))){//对有版本的单位进行过滤
					retChildList = BOMVersionFilterBusiness.versionFilter(retChildList,verId,this.searchDate,no);//过滤版本
				}
			}
			
			if(BOMSearchRptQuery.this.expandConfigMap != null){
				// getPriorityBomType chooses the BOM type to keep from the replacement
				// configuration and the child purpose; the result replaces the parent's own type.
				pBomType = BOMExpandConfigBusiness.getPriorityBomType(retChildList,pEntrymaterialId,verId,pEntryauxproperty,pEntryConfigCode,BOMSearchRptQuery.this.expandConfigMap,childPurpose,no);
			}
			int bomTypeIdSize = bomTypeIdSet.size();
			// Type filtering runs only when the children span several types, or a single one that
			// differs from the chosen type.
			if( bomTypeIdSize > 1 || (bomTypeIdSize == 1&& !bomTypeIdSet.contains(pBomType))){
				retChildList = BOMExpandConfigBusiness.bomTypeFilter(retChildList,pBomType,no);//过滤bomtype
			}
			
			// Returning null tells getThreadResult to add nothing for this parent.
			if(retChildList.isEmpty()){//如果没有子项清单，记录父件
				lastDataSetList.add(row);
				return null;
			}
			return retChildList;
		}
	}
	
	/**
	 * 获取批量头的需求数量
	 * @param entryId 分录id
	 * @param parentCommonused 汇总到顶阶需求数量
	 * @param entryNumerator 分子用量
	 * @param entryDenominator 分母用量
	 * @return 用量
	 */
	public Map<String,Object> getQtyEntryCommonused(long entryId,BigDecimal parentCommonused,BigDecimal entryNumerator,BigDecimal entryDenominator){
		// Finds the quantity for batch entry entryId at demand parentCommonused. With no tier
		// rows, the quantity is 1 and the entry's own numerator and denominator are kept. With no
		// tier holding the demand, it is demand*numerator/denominator. A step-fixed tier gives
		// tier numerator/denominator whatever the demand; any other tier gives demand*tier
		// numerator/tier denominator. Example: demand 150 and a tier from 100 to 500 at 2/1, not
		// step-fixed, give 300.
		BigDecimal childCommonused = new BigDecimal("1");
		Map<String,Object> retMap = new HashMap<String,Object>();
		List<DynamicObject> list = qtyEntrymap.get(entryId);
		if(list == null){
			retMap.put("childCommonused", childCommonused);
	 		retMap.put("entryNumerator", entryNumerator);
	 		retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		DynamicObject bomQtyObj = null;
		for (int i = 0; i < list.size(); i++) {
			DynamicObject bomObj = list.get(i);
			BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
			BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
			// A tier covers its start quantity inclusive up to its end quantity exclusive. The
			// first matching tier in load order wins.
			if(startqty.compareTo(parentCommonused) <=0 && endtqty.compareTo(parentCommonused) > 0){
				bomQtyObj = bomObj;
				break;
			}
		}
		if(bomQtyObj == null){
			childCommonused = parentCommonused.multiply(entryNumerator).divide(entryDenominator, new MathContext(10));
			retMap.put("childCommonused", childCommonused);
	 		retMap.put("entryNumerator", entryNumerator);
	 		retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
    	BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
	 	boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");
	 	if(isstepfix){
	 		childCommonused = qtyentryqtynumerator.divide(qtyentryqtydenominator, new MathContext(10));
	 		retMap.put("childCommonused", childCommonused);
	 		retMap.put("entryNumerator", qtyentryqtynumerator);
	 		retMap.put("entryDenominator", qtyentryqtydenominator);
	 		return retMap;
	 	}else{
	 		childCommonused = (parentCommonused.multiply(qtyentryqtynumerator)).divide(qtyentryqtydenominator, new MathContext(10));
	 		retMap.put("childCommonused", childCommonused);
	 		retMap.put("entryNumerator", qtyentryqtynumerator);
	 		retMap.put("entryDenominator", qtyentryqtydenominator);
	 		return retMap;
	 	}
	}
	
	/**
	 * 获取bom用量
	 */
	public void getQtyEntry(){
		// Loads the batch tiers of every pdm_mftbom entry (the query has no filter) and groups
		// them by entry id in qtyEntrymap, which worker threads later read.
		StringBuilder field = new StringBuilder("entry.qtyentry.qtyentrybatchstartqty as qtyentrybatchstartqty");
        field.append(",entry.qtyentry.qtyentrybatchendqty as qtyentrybatchendqty");//批量结束数量
        field.append(",entry.qtyentry.qtyentryisstepfix as qtyentryisstepfix");//是否阶梯固定
        field.append(",entry.qtyentry.qtyentryqtynumerator as qtyentryqtynumerator");//分子用量
        field.append(",entry.qtyentry.qtyentryqtydenominator as qtyentryqtydenominator");//分母用量
        field.append(",entry.id as entryId");
        field.append(",id");
        DynamicObjectCollection bomCol = QueryServiceHelper.query("pdm_mftbom", field.toString(), new QFilter[] {});
        for (int i = 0; i < bomCol.size(); i++) {
			DynamicObject bomObj = bomCol.get(i);
			long entryId = bomObj.getLong("entryId");
			// An entry with several tiers collects all of them in one list.
			List<DynamicObject> list = qtyEntrymap.get(entryId);
			if(list == null){
				list = new ArrayList<>();
			}
			list.add(bomObj);
			qtyEntrymap.put(entryId, list);
		}
	}
	
	/**
	 * 获取ECN过滤条件DynamicObject
	 *
	 * @param dataSet 处理好的数据集
	 * @param searchDate 查询日期
	 * @return entrySet 符合条件的数据
	 */
	public Set<Long> getBomDynamicObject(DataSet dataSet, Date searchDate) {
		// Rebuilds a BOMBean and a BOMEntryBean from each row, and keeps the entry ids that
		// BOMExplosion.filter returns for the search date. Any failure becomes a business
		// exception with the ECN filter error code. Both the given set and its copy are closed.
		Set<Long> idSet = new HashSet<Long>();
		DataSet data = dataSet.copy();
		try {
			while(data.hasNext()) {
				Row row = data.next();
				// 生成BOM
				BOMBean bom = new BOMBean(row.getLong("id"));// 主键ID
				bom.setNumber(row.getString("number"));// 编码
				bom.setMaterialid(row.getString("materialInfo" + no));// 产品
				bom.setBomvison(row.getLong("bomVer" + no));// 版本
				
				// 生成分录BOM
				BOMEntryBean entryBean = new BOMEntryBean(bom, row.getLong("entry_Id" + no));// 头ID,明细ID
				entryBean.setMaterialid(row.getLong("entrymaterialInfo" + no));// 子项，有过滤已排除为空
				if (row.getString("entryauxproperty" + no).trim() != null
						&& !"".equals(row.getString("entryauxproperty" + no).trim())) {// 子项辅助属性
					entryBean.setMaterialaux(row.getLong("entryauxproperty" + no));
				}else{
					entryBean.setMaterialaux(0L);
				}
				entryBean.setBomvison(row.getLong("entryversion" + no));// 子项版本，有过滤
				// BOM生效时间，有过滤
				if (row.getDate("entryvaliddate" + no) == null) {
					entryBean.setValiddate(searchDate);// 生效时间
				} else {
					entryBean.setValiddate(row.getDate("entryvaliddate" + no));
				}
				// 失效日期问题
				if (row.getDate("entryinvaliddate" + no) == null) {
					entryBean.setInvaliddate(searchDate);// 失效日期
				} else {
					entryBean.setInvaliddate(row.getDate("entryinvaliddate" + no));
				}
				// ECN信息问题，有过滤
				if (row.getLong("entryecn" + no) == 0) {
					entryBean.setEcn_validdate(entryBean.getValiddate());// 生效日期
					entryBean.setEcn_invaliddate(entryBean.getInvaliddate());// 失效日期
					entryBean.setEcnid(0L);// ECNID
					entryBean.setEcn_vison("0");// ECN 版本
				} else {
					entryBean.setEcnid(row.getLong("entryecn" + no));// ECNID
					entryBean.setEcn_vison(row.getString("ecnNumber" + no));// ECN 版本
					// ecn生效日期
					entryBean.setEcn_validdate(row.getDate("entryecnvaliddate" + no));
					// ecn失效日期
					entryBean.setEcn_invaliddate(row.getDate("entryecninvaliddate" + no));
				}
				entryBean.setSeq(row.getLong("entrySeq" + no));// 明细序号
				BOMExplosion bomexplosion = new BOMExplosion(bom);
				Set<Long> bomEntryid = bomexplosion.filter(searchDate);
				idSet.addAll(bomEntryid);
			}
		} catch (Exception e) {
			ErrorCode errorCode = new ErrorCode("mmc.pdm.bomCompareError", ResManager.loadKDString("ECN过滤失败。", "BOMSearchRptQuery_1", "mmc-pdm-formplugin"));
			throw new KDBizException(e,errorCode,e.getMessage());
		} finally {
			data.close();
			dataSet.close();
		}
		return idSet;
	}
	
	
	/**
     *判断是否重复的bom
     *
     * @param row 行
     * @return boolean
     */
    public boolean isRepeatBom(Row row) {
    	//如果bom循环：多级检索往下追查，如果目标的品号在同一条路径上有重复，则应该报错提示，通过获取当前行明细的id
        //bom单和longnumber判断数据是否有重复，直接抛出异常
    	boolean retFlag = false;
    	// longnumber lists the entry ids along the path, so an entry id that also occurs earlier
    	// in the path means the path revisits that entry. Example: 205 in "101-205-309-205". The
    	// code then looks up the material number and throws; if no number is found, it returns
    	// false.
    	long entryId = row.getLong("entry_Id" + no);
    	String longnumber = row.getString("longnumber" + no);
    	String lastEntryId = String.valueOf(entryId);
    	int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
    	if(longnumber.indexOf(lastEntryId) < lastEntryIndex){//找到重复 父件和子件相等
    		// 查询物料编码用于提示
            QFilter filter = new QFilter("id", "=",row.getLong("materialInfo" + no));
            DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_materialmftinfo",
                    "id,masterid.number number,masterid.name name,masterid.modelnum modelnum", new QFilter[] { filter }, null);
            if(materialMtfDataSet.hasNext()){
            	Row tmpRow = materialMtfDataSet.next();
            	String number = tmpRow.getString("number");
            	// 抛出错误，目标在节点“品号”处出现死循环。
    			throw new KDBizException(String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。","BOMSearchRptQuery_2", "mmc-pdm-formplugin"),number));
            }
    	}
    	return retFlag;
    }
    
    /**
     *  重复层级异常
     */
    private static class MoreLevleException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;

		/**
		 * MoreLevleException is unchecked, so it passes through the rethrowing catch blocks of
		 * getEntryDataSet until getDataSet wraps it.
		 */
		public MoreLevleException(String msg) {
			super(msg);
		}
	}
    
    /**
	 * 取得单层字段
	 * 
	 * @return
	 */
	public String getSelectItems(String bomLevel) {
		// Select list for multi-level queries, with every alias suffixed by no. The demand count
		// is written into the SQL text: with demandCount 5 the quantity column reads
		// 5*entry.entryqtynumerator/entry.entryqtydenominator commonused.
		BigDecimal count = new BigDecimal("1");
		if("".equals(no)){
			count = this.demandCount;
		}
		if("1".equals(no)){
			count = this.demandCount1;
		}
		StringBuilder sb = new StringBuilder();// 单层SQL
		sb.append("concat('',entry.seq) entrySeq").append(no);
    	sb.append(",id");
    	sb.append(",number");
    	sb.append(",type type").append(no);
    	sb.append(",version bomVer").append(no);
    	sb.append(",replaceno replaceno").append(no);
    	// entryId carries a leading dash, so appending it to a parent's longnumber yields paths
    	// such as "101-205".
    	sb.append(",concat('-',entry.id) entryId").append(no);
    	sb.append(",entry.id entry_Id").append(no);
    	sb.append(",material materialInfo").append(no);// 产品
    	sb.append(",materialid materialId").append(no);// 主物料
    	sb.append(",configuredcode configCode").append(no);
    	sb.append(",auxproperty auxproperty").append(no);//辅助属性
		sb.append(",entry.entrytype entrytype").append(no);//明细类型
		sb.append(",entry.featuretype featuretype").append(no);//特征类型
		sb.append(",entry.entrymaterialattr entrymaterialattr").append(no);
		sb.append(",entry.entryisjumplevel entryisjumplevel").append(no);//是否托结构
		sb.append(",entry.entryversion entryversion").append(no);
		sb.append(",entry.entryunit entryunit").append(no);
		sb.append(",entry.entrymaterial entrymaterialInfo").append(no);
		sb.append(",entry.entrymaterialid entrymaterialId").append(no);
		sb.append(",entry.entryconfiguredcode entryConfigCode").append(no);
		sb.append(",entry.entryqtynumerator entryqtynumerator").append(no);//分子用量
        sb.append(",entry.entryqtydenominator entryqtydenominator").append(no);//分母用量
        sb.append(",entry.entryqtytype entryqtytype").append(no);//用量类型
        sb.append(",entry.entryauxproperty entryauxproperty").append(no);//子项辅助属性ID
        sb.append(",entry.entryvaliddate entryvaliddate").append(no);//生效日期
        sb.append(",entry.entryinvaliddate entryinvaliddate").append(no);//失效日期
        sb.append(",entry.configproperties entryconfigproperties").append(no);//配置类型
		sb.append(",");
		sb.append(count);
		sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused").append(no);// 子项实际需求
		// First-level bomlevel and longnumber start from the entry sequence and the entry id;
		// DateSetTask extends both for deeper rows.
		sb.append(",concat('',entry.seq) bomlevel").append(no);// 组件层位代码
		sb.append(",'1' level");//当前层级
		sb.append(",concat('',entry.id) longnumber").append(no);//层级路径
		sb.append(",entry.entryisreplace as entryisreplace").append(no);
		sb.append(",entry.entryreplaceplan as entryreplaceplan").append(no);
		sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm").append(no);
		sb.append(",entry.entryreplacegroup as entryreplacegroup").append(no);
		sb.append(",entry.reppriority as reppriority").append(no);
		// convertrate starts at 1.0 and changes only when featureTypeToMat converts a unit.
		sb.append(",1.0 convertrate").append(no);//单位换算率，多单位的需要有计算汇总时候，单位要为基本单位
		return sb.toString();
	}
	/**
	 * Comma-separated group-by fields for the current side, leaving out fields switched off in the
	 * compare settings; featuretype is always included. These fields match the join keys in query.
	 */
	public String getShowTogeterItems(){
	   //需要过滤的字段
       StringBuilder sb = new StringBuilder();
       List<String> deFieldList = BOMCompareFieldSetBusiness.getDelField();
       if(!deFieldList.contains("entrymaterialId")){
      		sb.append("entrymaterialId").append(no);
       }
       if(!deFieldList.contains("entrymaterialattr")){
      		sb.append(",entrymaterialattr").append(no);
       }
       if(!deFieldList.contains("entryversion")){
      		sb.append(",entryversion").append(no);
       }
       if(!deFieldList.contains("entryunit")){
      		sb.append(",entryunit").append(no);
       }
       if(!deFieldList.contains("entryqtytype")){
          sb.append(",entryqtytype").append(no);
      	}
       if(!deFieldList.contains("entryauxproperty")){
          sb.append(",entryauxproperty").append(no);
      	}
       if(!deFieldList.contains("entryisreplace")){
            sb.append(",entryisreplace").append(no);
        }
       	sb.append(",featuretype").append(no);
		return sb.toString();
	}
	
	/**
	 * Select list for single-level mode. Unlike getSelectItems, the side comes from isFirst (true
	 * for left, false for right) rather than from no, and the demand count written into the SQL
	 * follows the same flag.
	 */
	public String getSelectFields(Boolean isFirst) {
		//查询明细相关所有东西
		BigDecimal count = new BigDecimal("1");
		if(isFirst){
			count = this.demandCount;
		}
		if(!isFirst){
			count = this.demandCount1;
		}
		String flag = "";
		if(!isFirst){
			flag = "1";
		}
		StringBuilder sb = new StringBuilder();// 单层SQL
		// Single-level bomlevel is only the entry sequence; this list has no path column.
		sb.append(" concat(entry.seq,'') as bomlevel").append(flag);
		sb.append(",entry.entrymaterialid as entrymaterialId").append(flag);
		sb.append(",entry.entrymaterialattr as entrymaterialattr").append(flag);
		sb.append(",entry.entryversion.id as entryversion").append(flag);
		sb.append(",entry.entryunit.id as entryunit").append(flag);
		sb.append(",");
		sb.append(count);
		sb.append("*entry.entryqtynumerator / entry.entryqtydenominator as commonused").append(flag);// 子项实际需求
		sb.append(",entry.entryqtynumerator as entryqtynumerator").append(flag);//分子用量
        sb.append(",entry.entryqtydenominator as entryqtydenominator").append(flag);//分母用量
        sb.append(",entry.entryqtytype as entryqtytype").append(flag);//用量类型
        sb.append(",entry.entryauxproperty entryauxproperty").append(flag);//子项辅助属性ID
		sb.append(",entry.entryvaliddate as entryvaliddate").append(flag);
        sb.append(",entry.entryinvaliddate as entryinvaliddate").append(flag);
        sb.append(",entry.id entry_Id").append(flag);
        sb.append(",entry.entrytype entrytype").append(flag);
        sb.append(",entry.featuretype featuretype").append(flag);
        sb.append(",materialid productMaterialId").append(flag);//主物料
        sb.append(",type type").append(flag);//BOM类型
		sb.append(",version bomVer").append(flag);//获取BOM版本
		sb.append(",replaceno replaceno").append(flag);//替代号
		sb.append(",entry.entryisreplace as entryisreplace").append(flag);
		sb.append(",entry.entryreplaceplan as entryreplaceplan").append(flag);
		sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm").append(flag);
		sb.append(",entry.entryreplacegroup as entryreplacegroup").append(flag);
		sb.append(",entry.reppriority as reppriority").append(flag);
		sb.append(",1.0 convertrate").append(flag);//单位换算率
		return sb.toString();
	}
	
	/**
	 * 进行报表字段过滤
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Removes the numerator, denominator and both date columns from the two side column
		// groups. It also drops any top-level column whose dataIndex is switched off in the
		// compare field settings.
		List<String> delFeildList = BOMCompareFieldSetBusiness.getDelField();
		List<AbstractReportColumn> removeCol = new ArrayList<>(32);
		for (int i = 0; i < columns.size(); i++) {
			AbstractReportColumn reportCol = columns.get(i);
			String dataIndex  = (String)reportCol.createColumn().get("dataIndex");
			if("entryfieldgroupap".equals(dataIndex)){
				ReportColumnGroup columnGroup = (ReportColumnGroup)reportCol;
				List<AbstractReportColumn> childColumns = columnGroup.getChildren();
				List<AbstractReportColumn> childRemoveCol = new ArrayList<>(32);
				for (int j = 0; j < childColumns.size(); j++) {
					AbstractReportColumn childReportCol = childColumns.get(j);
					String childIndex  = (String)childReportCol.createColumn().get("dataIndex");
					if("entryqtynumerator".equals(childIndex)
							|| "entryqtydenominator".equals(childIndex) 
							|| "entryvaliddate".equals(childIndex) || "entryinvaliddate".equals(childIndex)){
					   childRemoveCol.add(childReportCol);
					}
			    }
				childColumns.removeAll(childRemoveCol);
			}else if("entryfieldgroupap1".equals(dataIndex)){
				ReportColumnGroup columnGroup = (ReportColumnGroup)reportCol;
				List<AbstractReportColumn> childRemoveCol = new ArrayList<>(32);
				List<AbstractReportColumn> childColumns = columnGroup.getChildren();
				for (int j = 0; j < childColumns.size(); j++) {
					AbstractReportColumn childReportCol = childColumns.get(j);
					String childIndex  = (String)childReportCol.createColumn().get("dataIndex");
					if("entryqtynumerator1".equals(childIndex) 
							|| "entryqtydenominator1".equals(childIndex) || 
							"entryvaliddate1".equals(childIndex) || "entryinvaliddate1".equals(childIndex)){
					   childRemoveCol.add(childReportCol);
					}
			    }
				childColumns.removeAll(childRemoveCol);
			}
			if(delFeildList.contains(dataIndex)){
				removeCol.add(reportCol);
			}
		}
		columns.removeAll(removeCol);
		return super.getColumns(columns);
	}
	
	
	/**
	 * 对取出的数据集进特征项的处理
	 * @param dataMapList
	 * @return List 处理后的数据集合
	 */
	private List<Map<String,Object>> featureTypeToMat(List<Map<String,Object>> dataMapList) {
		// Expands feature entries (entry type B) into one row per material that the product
		// configuration schemes list for that feature type, converting the unit to each material's
		// base unit. Other rows pass through unchanged, and null input returns null.
		if(dataMapList == null){
			return dataMapList;
		}
		Set<Long> featureTypeSet = new HashSet<Long>(100);
		Set<Long> unitSet = new HashSet<Long>(dataMapList.size());
		for (int i = 0; i < dataMapList.size(); i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype" + no));
			if("B".equals(entryType)){//选的根据方案，要进行替换处理
				Object featureTypeObj = dataMap.get("featuretype" + no);
				long entryunit = dataMap.get("entryunit" + no) == null ? 0 : Long.parseLong(dataMap.get("entryunit" + no).toString());
				if(entryunit != 0){
				    unitSet.add(entryunit);
				}
				long featureTypeId = featureTypeObj == null ? 0L : Long.parseLong(featureTypeObj.toString());
				featureTypeSet.add(featureTypeId);
			} 
		}
		//查询配置方案中特征对应的物料，按特征分组
		QFilter filter = new QFilter("featureinfo.featuretype","in",featureTypeSet);
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_proconfigscheme", "materielnum,featureinfo.featuretype featureTypeId", new QFilter[] {filter}, null);
		Set<Long> matIdSet = new HashSet<Long>(16);
		Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>(4);
		while(dataSet.hasNext()) {
			Row row = dataSet.next();
			long material = row.getLong("materielnum");// 物料
			long featureTypeId = row.getLong("featureTypeId");
			Set<Long> set = map.get(featureTypeId);
			if (set == null) {
  				set = new HashSet<Long>(100);
  			}
  			set.add(material);
  			map.put(featureTypeId, set);
			matIdSet.add(material);
		}
		dataSet.close();
		
		//获取所有物料的基本单位
		Map<Long,Map<String,Object>> retMatMap = this.getFeatureTypeMaterial(matIdSet);
		//生成新的明细
		return this.createFeatureTypeEntry(dataMapList,map,retMatMap,unitSet);
	}
	
	/**
	 * 获取特征替换对应物料的基本单位
	 * @param matIdSet
	 * @return 结果集
	 */
	private Map<Long,Map<String,Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
		// Returns the number and base unit of the given materials, limited to audited and enabled
		// ones. An empty set skips the query.
		if (matIdSet.isEmpty()) {
			return new HashMap<Long,Map<String,Object>>(1);
		}
		
		Map<Long,Map<String,Object>> retMatMap = new HashMap<Long,Map<String,Object>>(matIdSet.size());
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status","=","C");
        QFilter useQFilter = new QFilter("enable","=","1");
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "bd_material",
                "id,number,baseunit", new QFilter[] { filter.and(statusQFilter).and(useQFilter) }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");
                Map<String,Object> matMap = new HashMap<String,Object>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);
                retMatMap.put(matId,matMap);
            }
        }
        
		return retMatMap;
	}
	
	/**
	 * 根据配置方案生成新明细
	 * @param dataMapList 原来的数据集合
	 * @param proSchemeMap 配置方案的特征，以及物料信息
	 * @param matMap 方案物料信息
	 * @return 新的数据集合
	 */
	private List<Map<String,Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList,Map<Long, Set<Long>> proSchemeMap,Map<Long, Map<String, Object>> matMap,Set<Long> unitSet) {
		// Builds the expanded list: ordinary rows are kept as they are, and each feature row is
		// replaced by one copy per material.
		List<Map<String,Object>> retLiist = Collections.synchronizedList(new ArrayList<Map<String,Object>>(100));
		if(dataMapList == null || dataMapList.isEmpty() || proSchemeMap == null){
			return dataMapList;
		}
		BomUnitConvertBusiness bomUnitConvertBusiness = new BomUnitConvertBusiness();
        Map<String,DynamicObject> unitMap = bomUnitConvertBusiness.getMultiTypeUnit(unitSet);
        Map<String,DynamicObject> allCommonUnitMap = bomUnitConvertBusiness.getAllCommonConvertRule();
		
		for (int i = 0; i < dataMapList.size(); i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype" + no));
			Object featureTypeObj = dataMap.get("featuretype" + no);
			long entryunit = dataMap.get("entryunit" + no) == null ? 0 : Long.parseLong(dataMap.get("entryunit" + no).toString());
			BigDecimal convertrate = (BigDecimal)dataMap.get("convertrate" + no);
			if(!"B".equals(entryType)){//物料
				retLiist.add(dataMap);
			} else {
				long featureTypeId = featureTypeObj == null ? 0L : Long.parseLong(featureTypeObj.toString());
				// Feature rows without a feature type are dropped.
				if("B".equals(entryType) && featureTypeId == 0L){
					continue;
				}
				Set<Long> matSet = proSchemeMap.get(featureTypeId);//根据特征查找
				// A feature type with no scheme material keeps its original feature row.
				if (matSet == null) {// 未找到新物料,保留原样
					retLiist.add(dataMap);
				} else{
					DynamicObject unitObj = null;
					for(Long l : matSet) {
						long entryMatId = l;
						Map<String, Object> matObj = matMap.get(entryMatId);
						// Materials not returned by getFeatureTypeMaterial get no row.
						if(matObj == null){
							continue;
						}
						long baseUnit = matObj.get("baseunit") == null ? 0 : Long.parseLong(matObj.get("baseunit").toString());
						String unitDataKey = entryMatId + "-" + entryunit;
						DynamicObject multitypeUnit = unitMap.get(unitDataKey);
						// A material-specific conversion keyed "material-unit" is preferred.
						// Otherwise the common rule from the entry unit to the base unit is used.
						if(multitypeUnit != null){
							unitObj = multitypeUnit;
						}else{
							String unitKey = entryunit + "-" + baseUnit;
							unitObj = allCommonUnitMap.get(unitKey);
	        			}
						BigDecimal newConvertrate = bomUnitConvertBusiness.convert(unitObj,convertrate);
						// Each material gets its own copy, so the original feature row stays
						// unchanged; the copy takes the material id, converted rate and base unit.
						// For example, a feature type with materials A and B turns one row into
						// two.
						Map<String,Object> newMap = this.mapCopy(dataMap);
						if(newMap == null || newMap.isEmpty()){
							continue;
						}
						newMap.put("entrymaterialId" + no, entryMatId);
						newMap.put("convertrate" + no, newConvertrate);
						newMap.put("entryunit" + no, baseUnit);
						retLiist.add(newMap);
					}
				}
			}
		}
		return retLiist;
	}
	
	/* 
	 *  获取rowmeta
	 * @param expandType 展开类型
	 * @return rowmeta
	 */
	public RowMeta getRowMeta(String expandType){
		// Returns only column metadata for the current side, by running the select with id = -1.
		// It uses getSelectItems for multi-level and getSelectFields for type A, with the side
		// flag taken from no.
		String selectItems = this.getSelectItems("1");
		boolean flag = true;
		if("1".equals(no)){
			flag = false;
		}
		if("A".equals(expandType)){
			selectItems = this.getSelectFields(flag);
		}
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems, new QFilter[] { new QFilter("id","=",-1L) }, null);
        RowMeta rowMeta = dataSet.getRowMeta();
        dataSet.close();
        return rowMeta;
	}
	
	/**
	 * 判断这个物料在组织下是否是采购件,判断物料生产信息中物料属性
	 * @param orgId
	 * @return boolean
	 */
	private boolean isPurChaseMaterial(Long materialId,Long orgId){
		// Reads the material's manufacturing info for the organisation. With no record, the
		// material is not treated as a purchased part.
		DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterialID(materialId, orgId, null);
		if(mft != null){
			return "10040".equals(mft.getString("materialattr"));
		}
		return false;
	}
	
	/**
	 * 对集合的map对象进行复制
	 * @param dataMap 数据集合
	 * @return 新的数据集
	 */
	private Map<String,Object> mapCopy(Map<String, Object> dataMap){
		// Makes a shallow copy into a synchronized map. Null or empty input returns an empty map,
		// which createFeatureTypeEntry skips.
		Map<String,Object> retMap = Collections.synchronizedMap(new HashMap<>(100));
		if(dataMap == null || dataMap.isEmpty()){
			return retMap;
		}
		Set<Map.Entry<String,Object>> set = dataMap.entrySet();
		for(Map.Entry<String,Object> entry : set){
			retMap.put(entry.getKey(), entry.getValue());
		}
		return retMap;
	}
	
	/**
	 * Groups child BOM rows by header material, configuration code and auxiliary property, and
	 * adds each non-zero header version to bomVersionIds.
	 */
	private Map<String,List<Map<String,Object>>> buildMap(List<Map<String,Object>> childList,Set<Long> bomVersionIds){
		int size = childList.size();
		Map<String,List<Map<String,Object>>> dataMap = new HashMap<>(64);
		for (int i = 0; i < size; i++) {
			Map<String,Object> childMap = childList.get(i);
			long childMaterialId = (Long)childMap.get("materialId" + no);// 子项物料ID
			long childConfigCode = (long) childMap.get("configCode" + no);
          	long auxproperty = (Long)childMap.get("auxproperty" + no);// 子项辅助属性
          	String keyString = buildKeyString(childMaterialId, childConfigCode, auxproperty);
			List<Map<String,Object>> list = dataMap.get(keyString);
			if(list == null){
				list = new ArrayList<>(16);
			}
			list.add(childMap);
			dataMap.put(keyString, list);
			
			long bomVerId = BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer" + no));
			if(bomVerId != 0){
				bomVersionIds.add(bomVerId);
			}
		}
		return dataMap;
	}
	
	/**
	 * Key format is material_config_aux, for example 11_0_0. getEntryDataSet builds parent keys
	 * the same way, so the two must stay in step.
	 */
	private String buildKeyString(Long childMaterialId,Long childConfigCode,Long auxproperty){
		return childMaterialId + "_" + childConfigCode + "_" + auxproperty;
	}
}
