/*
 * Builds and pages the data behind the change-control console grid. Form filter fields become
 * QFilter conditions. pdm_bom_eco headers are read and split by whether a parent entry points to a
 * BOM change, a route change or both. The matching pdm_ecobom entry and copentry lines and
 * pdm_ecoroute lines are then read, paired before/after, joined back to their headers, unioned and
 * sorted into one cached DataSet. The cache id and total row count live in the page cache under
 * dataset_cache and count_cache, and the paging methods refill the entryentitys grid from that
 * cache through five static type maps. An extension object can change each stage: a class named by
 * a parameter is consulted first, and a PluginProxy otherwise. Card-filter, counting, lookup and
 * batch-operation helpers reuse the same filter builders.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
  *<pre>
  * <b>变更控制台取值Helper类</b>
  *</pre> 
  */
public class PlatFormQueryDataHelper {
	/**
	 * Route used only by the raw SQL group lookup, which reads the entry table directly instead of
	 * going through the ORM.
	 */
	private static final DBRoute scmDBRoute = new DBRoute("scm");
	private static final Log logger =LogFactory.getLog(PlatFormQueryDataHelper.class);
	/**
	 * Prefix given to the columns of the mode C rows, so they can sit beside the unprefixed
	 * columns of the row they pair with after the left join; for example entrymaterialid of the
	 * paired row becomes afterentrymaterialid.
	 */
	private static final String AFTER_CHAR= "after";
    /**
     * In each of the five maps the key is the grid field name and the value is the DataSet column
     * alias. loadDataByCache writes every key with the getter of its map's type, addFields adds
     * any missing value column with that type before a union, and getDataSetFieldNumberByGrid
     * resolves a grid key back to its column.
     */
    private static Map<String,String> MAP_LONG=new HashMap<String,String>(32);//由ecoid，变更前数据，变更后数据组成，长整型
    private static Map<String,String> MAP_DATE=new HashMap<String,String>(16);//日期类型
    private static Map<String,String> MAP_STRING=new HashMap<String,String>(32);//文本类型
    private static Map<String,String> MAP_BIGDECIMAL=new HashMap<String,String>(16);//大数值类型
	private static Map<String,String> MAP_BOOLEAN=new HashMap<String,String>(16);//布尔类型
	static {//初始化配置，标准字段通常要在此处定义配置
		// Grid ecoid is read from the header id column, which is also the second sort key of the
		// cached set.
		MAP_LONG.put("ecoid", "id");//单据内码
		MAP_LONG.put("ecoentryid", "ecobomentryid");//变更单分录ID（系统内建的创建变更单分录之间的关联关系用）
		MAP_LONG.put("ecoentryafterid", "afterecobomentryid");//变更单分录ID（系统内建的创建变更单分录之间的关联关系用） 
		MAP_LONG.put("org", "org");//组织
		// The grid product column is filled from the parent-entry material id alias selected in
		// getECOBillSelectFields.
		MAP_LONG.put("parentmaterial", "proentrymaterialid");//产品
		MAP_LONG.put("ecotype", "ecotype");//变更类型
		MAP_LONG.put("beforematerial", "entrymaterialid");//变更前物料
		MAP_LONG.put("beforefeaturetype", "beforefeaturetype");//变更前物料特征
		MAP_LONG.put("afterfeaturetype", "afterfeaturetype");//变更后物料特征
		MAP_LONG.put("beforeunit", "baseunit");//变更前基本单位
		MAP_LONG.put("aftermaterial", "newmaterialid");//变更后物料
		MAP_LONG.put("afterunit", "newbaseunit");//变更后单位（若无为变更前单位）
		MAP_LONG.put("allunit", "allunit");//全单位（无值为变更前，否则为变更后）
		MAP_LONG.put("bomentryid", "bomentryid");//变更前BOMID（系统内建的变更后分录与变更前分录关联关系用）
		MAP_LONG.put("afterbomentryid", "afterbomentryid");//变更后BOMID（系统内建的变更后分录与变更前分录关联关系用）
		// Grid ecopentryid comes from the pentry column; having pentry in this map also lets
		// buildNullDataSet produce the pentry sort column when no lines exist.
		MAP_LONG.put("ecopentryid", "pentry");//变更单父分录内码
		MAP_LONG.put("pentrybom", "pentrybom");//变更单父分录BOMID
		MAP_LONG.put("ecobomid", "ecobom");//变更BOMID
		MAP_LONG.put("pentryroute", "pentryroute");//变更单父分录路线
		MAP_LONG.put("operation", "operation");//工序内码
		MAP_LONG.put("entryreplaceplan", "entryreplaceplan");//替换方案 
	
		
		MAP_STRING.put("billstatus", "billstatus");//单据状态
		MAP_STRING.put("billno", "billno");//变更通知单号
		MAP_STRING.put("entrymode", "entrymode");//分录模式
		MAP_STRING.put("changedetails", "changedetails");//查看变更明细
		MAP_STRING.put("estimatestatus", "estimatestatus");//评估状态
		MAP_STRING.put("entrygroupno", "entrygroupno");//组件组号		
		MAP_STRING.put("entryrefno", "entryrefno");//组件参照单号		
		MAP_STRING.put("continuouspoint", "continuouspoint");//连续点		
		MAP_STRING.put("entrytype", "entrytype");//子项类型
		
		
		// These four name columns are not read from the entities; they are computed by the CASE
		// expressions in the BOM and cop builders.
		MAP_STRING.put("beforematerialnumber", "beforematerialnumber");//变更前物料编码
		MAP_STRING.put("beforematerialname", "beforematerialname");//变更前物料名称
		MAP_STRING.put("aftermaterialnumber", "aftermaterialnumber");//变更后物料编码（若无为变更前编码）
		MAP_STRING.put("aftermaterialname", "aftermaterialname");//变更后物料名称（若无为变更前名称）
		
		MAP_STRING.put("changetype", "changetype");//变更类型
		//下为工序部分多加的
		MAP_STRING.put("processseq", "processseq");//工序行号
		MAP_STRING.put("operationno", "operationno");//工序号
		MAP_STRING.put("operdesc", "operdesc");//工序描述
		
		MAP_STRING.put("producttype", "producttype");//产品类型
		MAP_STRING.put("entryreplacegroup", "entryreplacegroup");
		
		// For mode B rows the numerator and denominator are taken from the paired after row by the
		// return projection, not from the before row.
		MAP_BIGDECIMAL.put("entryqtynumerator", "entryqtynumerator");//分子
		MAP_BIGDECIMAL.put("entryqtydenominator", "entryqtydenominator");//分母
		MAP_BIGDECIMAL.put("tranqty", "tranqty");//单据交叉用量
		MAP_BIGDECIMAL.put("useqty", "useqty");//已使用量
		// remainderqty and progress are computed only for BOM entry rows; cop and route rows get
		// the columns as nulls from addFields, and the grid then shows whatever the null read
		// returns.
		MAP_BIGDECIMAL.put("remainderqty", "remainderqty");//剩余用量
		MAP_BIGDECIMAL.put("progress", "progress");//进度
		
		MAP_DATE.put("transtartdate", "transtartdate");//生效日期
		MAP_DATE.put("acttime", "acttime");//完成日期
		MAP_DATE.put("entryvaliddate", "entryvaliddate");//子项生效日期
		MAP_DATE.put("entryinvaliddate", "entryinvaliddate");//子项失效日期
		MAP_DATE.put("auditdate", "auditdate");//审核日期
		// createtime is both a grid column and the first (descending) sort key of the cached set,
		// so buildNullDataSet must provide it.
		MAP_DATE.put("createtime", "createtime");//创建时间
		MAP_DATE.put("pentryvaliddate", "pentryvaliddate");//父项生效日期
		
		// Boolean columns missing from the DataSet are written to the grid as Boolean.FALSE.
		MAP_BOOLEAN.put("groupkey", "groupkey");//组件分组
		MAP_BOOLEAN.put("refkey", "refkey");//组件参照
		MAP_BOOLEAN.put("iscanestimate", "iscanestimate");//是否允许评估
		
	}
	//给loaddata及公式中使用，放置需要input字段
	public final static String[] GRID_LOKC_FIELD_ARRAY = new String[]{};
	
	/**
	 * Combines every header-level form filter with AND. Each getter returns null when its form
	 * field is empty and addfilter skips nulls, so an untouched filter adds nothing. If every
	 * field is empty and no extension adds a condition, the result is null and fillDatas stops
	 * without querying.
	 */
	private static QFilter getEcoBillFilters(IFormView view,AbstractFormDataModel model,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
		DynamicObjectCollection orgColl = (DynamicObjectCollection)model.getValue("org_filter"); 
		// The organisation condition seeds the chain; all later conditions are ANDed onto it or
		// replace the null start.
		QFilter filter= getOrgQFilter(orgColl);
		filter = addfilter(filter, getTypeFilter(view, model));
		filter = addfilter(filter, getChangeTypeFilter(view, model));
		filter = addfilter(filter, getEcoTypeFilter(view, model));
		filter = addfilter(filter, getBomEcoNumberFilter(view, model));
		filter = addfilter(filter, getMaterialInfoFilter(view, model));
		filter = addfilter(filter, getBillStatusFilter(view, model));
		filter = addfilter(filter, getCreateTimeFilter(view,model));
		
		//插件扩展its
		QFilter extQFilter = getEcoBillExtFilter(view,model,"A",oldExtPlugin,newExtPlugin);
		// An extension returning null leaves the assembled filter unchanged.
		if (extQFilter!=null) {
			filter = addfilter(filter, extQFilter);
		}
		return filter;
	}
	
	/**
	 * Asks one extension for an extra filter. The parameter-named class wins when present and is
	 * cast to its abstract base; otherwise the proxy's callReplace results are reduced to their
	 * first element. queryType A, B or C selects the header, BOM-line or route-line hook; any
	 * other value leaves the filter null. Both branches log the call time in milliseconds.
	 */
	private static QFilter getEcoBillExtFilter(IFormView view,AbstractFormDataModel model,String queryType,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin)  {
		//插件扩展its
		if (oldExtPlugin!=null) {
			logger.info(" begin exec dealecoBillFilter oldExtPlugin:"+oldExtPlugin.getClass().getName()+",queryType="+queryType);
			long startTime = System.currentTimeMillis();//日志 使用
			QFilter qfilter=null;
			// Cast without a type check here; getExtPlugin has already refused any object that is
			// not an AbstractEcoBomPlatFormQueryFilterExtPlugin.
			if ("A".equals(queryType)) {
				qfilter = ((AbstractEcoBomPlatFormQueryFilterExtPlugin)oldExtPlugin).dealecoBillFilter(view, model);
			}else if ("B".equals(queryType)) {
				qfilter = ((AbstractEcoBomPlatFormQueryFilterExtPlugin)oldExtPlugin).dealecoBomFilter(view, model);
			}else if ("C".equals(queryType)) {
				qfilter = ((AbstractEcoBomPlatFormQueryFilterExtPlugin)oldExtPlugin).dealecoRouteFilter(view, model);
			}
			long exextimelong = System.currentTimeMillis()-startTime;
			logger.info(" end exec dealecoBillFilter oldExtPlugin:"+oldExtPlugin.getClass().getName()+",queryType="+queryType+",qfilter="+qfilter+",costs="+exextimelong+"ms");
			return qfilter;
		}else if (newExtPlugin!=null) {
			logger.info(" begin exec dealecoBillFilter newExtPlugin,queryType="+queryType);
			long startTime = System.currentTimeMillis();//日志 使用
			List<QFilter> listQfilter=null;
			if ("A".equals(queryType)) {
				// callReplace returns a list of results; only the first is used, see
				// getFirstExtQFilter.
				listQfilter = newExtPlugin.callReplace(ext->((IEcoPlatFormQueryExt)ext).dealecoBillFilter(view, model));
			}else if ("B".equals(queryType)) {
				listQfilter = newExtPlugin.callReplace(ext->((IEcoPlatFormQueryExt)ext).dealecoBomFilter(view, model));
			}else if ("C".equals(queryType)) {
				listQfilter = newExtPlugin.callReplace(ext->((IEcoPlatFormQueryExt)ext).dealecoRouteFilter(view, model));
			}
			QFilter qfilter = getFirstExtQFilter(listQfilter);
			long exextimelong = System.currentTimeMillis()-startTime;
			logger.info(" end exec dealecoBillFilter newExtPlugin,queryType="+queryType+",qfilter="+qfilter+",costs="+exextimelong+"ms");
			return qfilter;
		}
		// No extension of either kind means no extra condition.
		return null;
	}
	
	/**
	 * Reads the class name from the PDM parameter EcoBomPlatFormQueryFilterExtPlugin and
	 * instantiates it by reflection on each call. Returns null when the parameter is empty, when
	 * the class cannot be loaded or created (the exception is logged), or when the instance is not
	 * an AbstractEcoBomPlatFormQueryFilterExtPlugin.
	 */
	@Deprecated
	public static Object getExtPlugin() {
		//如果存在自定义类，则调用
		String extClassPlugin = PdmParamSetHelper.getStringParamValue("EcoBomPlatFormQueryFilterExtPlugin");
		if (!StringUtils.isEmpty(extClassPlugin)) {
			try {
				//实例化
				Object object = Class.forName(extClassPlugin).newInstance();
				//检查类型
				if (!(AbstractEcoBomPlatFormQueryFilterExtPlugin.class.isInstance(object))) {
					return null;
				}
				return object;
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error(e);
				return null;
			}
			
		}
		return null;
	}
	
	/**
	 * Wraps a fresh EcoPlatFormQueryExtPlugin in a PluginProxy for the extension point
	 * PDM_ECOPLATFORMQUERY_EXT. The result is never null here, so whenever getExtPlugin returns
	 * null the proxy branch is the one taken.
	 */
	public static PluginProxy<IEcoPlatFormQueryExt> genExtPluginxy() {
		//初始一个插件实例
		IEcoPlatFormQueryExt extPluginClass = new EcoPlatFormQueryExtPlugin();
		// 得到代理处理对象 PluginProxy
		PluginProxy<IEcoPlatFormQueryExt> xy = PluginProxy.create(extPluginClass, IEcoPlatFormQueryExt.class, "PDM_ECOPLATFORMQUERY_EXT", null);
		return xy;
	}
	
	
	/**
	 * A null or empty selection means no organisation condition. Otherwise the ids of the selected
	 * rows become an org in-list; duplicate selections collapse in the id set.
	 */
	public static QFilter getOrgQFilter(DynamicObjectCollection orgColl) {
		if (orgColl==null || orgColl.isEmpty()) {
			return null;
		}else {
			Set<Long> orgIdSet = getCollectionIdset(orgColl);
			return new QFilter("org", "in", orgIdSet);
		}
		 
	}
	
	/**
	 * Null-tolerant AND. (null, b) gives b, (a, null) gives a, and (a, b) gives a.and(b), so
	 * callers can chain optional conditions without checking each one.
	 */
	public static QFilter addfilter(QFilter afilter,QFilter bfilter) {
		if (bfilter==null) {
			return afilter;
		}else if (afilter==null) {
			afilter = bfilter;
		}else {
			afilter =afilter.and(bfilter);
		}
		return afilter;
	}
	
	/**
	 * Filter for the BOM entry lines (entry path) of pdm_ecobom. The id condition limits it to the
	 * ecobom ids found on the queried headers; the form's material, feature, entry mode, estimate
	 * status and completion-time conditions are then ANDed, followed by the type B extension
	 * condition.
	 */
	public static QFilter getEcoBomFilters(IFormView view,AbstractFormDataModel model,Set<Long> ecobomIdSet,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
		QFilter filter = getEcoIdQFilter(ecobomIdSet);		
		filter = addfilter(filter, getMaterialFilter(view, model,"entry"));
		filter = addfilter(filter, getFeatureTypeFilter(view, model,"entry"));
		filter = addfilter(filter, getEntryModeFilter(view, model,"entry"));
		filter = addfilter(filter, getEstimateStatusFilter(view, model,"entry"));
		filter = addfilter(filter, getActTimeFilter(view, model,"entry"));
		//插件扩展its
		QFilter extQFilter = getEcoBillExtFilter(view,model,"B",oldExtPlugin,newExtPlugin);
		if (extQFilter!=null) {
			filter = addfilter(filter, extQFilter);
		}
		return filter;
	}
	
	/**
	 * Same chain as getEcoBomFilters but on the copentry path. getMaterialFromQFilter,
	 * getMaterialToQFilter and the two feature-type builders turn any selection on a non-entry
	 * path into id = 0, so a material or feature filter on the form yields no cop lines.
	 */
	public static QFilter getEcoBomCopFilters(IFormView view,AbstractFormDataModel model,Set<Long> ecobomIdSet,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
		QFilter filter = getEcoIdQFilter(ecobomIdSet);		
		filter = addfilter(filter, getMaterialFilter(view, model,"copentry"));
		filter = addfilter(filter, getFeatureTypeFilter(view, model,"copentry"));
		filter = addfilter(filter, getEntryModeFilter(view, model,"copentry"));
		filter = addfilter(filter, getEstimateStatusFilter(view, model,"copentry"));
		filter = addfilter(filter, getActTimeFilter(view, model,"copentry"));
		//插件扩展its
		QFilter extQFilter = getEcoBillExtFilter(view,model,"B",oldExtPlugin,newExtPlugin);
		if (extQFilter!=null) {
			filter = addfilter(filter, extQFilter);
		}
		return filter;
	}
	
	/**
	 * Filter for pdm_ecoroute lines on the processentry path, with the type C extension condition.
	 * As with copentry, any material or feature selection becomes id = 0 here and removes all
	 * route lines.
	 */
	public static QFilter getEcoRouteFilters(IFormView view,AbstractFormDataModel model,Set<Long> ecoRouteIdSet,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
		QFilter filter = getEcoIdQFilter(ecoRouteIdSet);
		filter = addfilter(filter, getMaterialFilter(view, model,"processentry"));
		filter = addfilter(filter, getFeatureTypeFilter(view, model,"processentry"));
		filter = addfilter(filter, getEntryModeFilter(view, model,"processentry"));
		filter = addfilter(filter, getEstimateStatusFilter(view, model,"processentry"));
		filter = addfilter(filter, getActTimeFilter(view, model,"processentry"));
		//插件扩展its
		QFilter extQFilter = getEcoBillExtFilter(view,model,"C",oldExtPlugin,newExtPlugin);
		if (extQFilter!=null) {
			filter = addfilter(filter, extQFilter);
		}
		return filter;
	}
	
	/**
	 * Empty id set gives id = 0 so no line matches instead of every line. A set of fewer than 1000
	 * ids gives an in-list; with 1000 or more ids no id condition is returned, and the other
	 * conditions alone narrow the query.
	 */
	private static QFilter getEcoIdQFilter(Set<Long> ecoRouteIdSet) {
		QFilter filter=null;
		if (!ecoRouteIdSet.isEmpty()) {
			if (ecoRouteIdSet.size()<1000) {
				filter = new QFilter("id","in", ecoRouteIdSet);
			} 
		}else {//避免查出全部
			filter = new QFilter("id","=", 0L);
		}
		return filter;
	}
	
	/**
	 * Product-type selection on the form, applied to the parent entry's bomtype.
	 */
	public static QFilter getTypeFilter(IFormView view,AbstractFormDataModel model) {
		DynamicObjectCollection typeColl = (DynamicObjectCollection)model.getValue("type_filter");
		return getTypeQFilter(typeColl);
	}
	
	/**
	 * Null or empty selection gives no condition; otherwise pentry.bomtype must be one of the
	 * selected ids.
	 */
	public static QFilter getTypeQFilter(DynamicObjectCollection typeColl) {
		if (typeColl==null || typeColl.isEmpty()) {
			return null;
		}else {
			Set<Long> bomTypeIdSet = getCollectionIdset(typeColl);
			return new QFilter("pentry.bomtype", "in", bomTypeIdSet);
		}
	}
	
	/**
	 * The change-type field holds a comma-separated string of codes; an empty or null value means
	 * no condition.
	 */
	public static QFilter getChangeTypeFilter(IFormView view,AbstractFormDataModel model) {
		if (isNullString(model.getValue("changetype_filter"))) {
			return null;
		}
		String changeTypes = (String)model.getValue("changetype_filter").toString();
		return getChangeTypeQFilter(changeTypes);
	}
	
	/**
	 * Splits the codes on commas and drops blank parts; for example ",A,,B" gives {A, B}. If only
	 * blanks remain the result is null rather than an empty in-list.
	 */
	public static QFilter getChangeTypeQFilter(String changeTypes) {
		if (changeTypes==null || "".equals(changeTypes)) {
			return null;
		}else {
			Set<String> types = Arrays.stream(changeTypes.split(","))
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			if (!types.isEmpty()) {
				return new QFilter("changetype", "in", types);
			}
			return null;
		}
	}
	
	/**
	 * Change-type basedata selection on the form, applied to the parent entry's ecotype.
	 */
	public static QFilter getEcoTypeFilter(IFormView view,AbstractFormDataModel model) {
		DynamicObjectCollection ecoTypeColl = (DynamicObjectCollection)model.getValue("ecotype_filter");
		return getEcoTypeQFilter(ecoTypeColl);
	}
	
	public static QFilter getEcoTypeQFilter(DynamicObjectCollection ecoTypeColl) {
		if (ecoTypeColl==null || ecoTypeColl.isEmpty()) {
			return null;
		}else {
			Set<Long> ecoTypeIdSet = getCollectionIdset(ecoTypeColl);
			return new QFilter("pentry.ecotype", "in", ecoTypeIdSet);
		}
	}
	
	
	/**
	 * Bill-number range from two fields: the "from" multi-select and the "to" single value. When
	 * both are set they are ANDed; either alone stands as the whole condition.
	 */
	public static QFilter getBomEcoNumberFilter(IFormView view,AbstractFormDataModel model) {
		QFilter qFilter =null;
		
		if (!isNullString(model.getValue("bomecofrom_filter"))) {
			DynamicObjectCollection bomecofromFilter = (DynamicObjectCollection)model.getValue("bomecofrom_filter");
			qFilter = getBomEcoNumberFromQFilter(bomecofromFilter);
		}
		
		if (!isNullString(model.getValue("bomecoto_filter"))) {
			DynamicObject bomecotoFilter = (DynamicObject)model.getValue("bomecoto_filter");
			QFilter qFilter2 = getBomEcoNumberToQFilter(bomecotoFilter);
			if (qFilter2 != null) {
				if(qFilter == null){
					qFilter = qFilter2;
				}
				else{
					qFilter = qFilter.and(qFilter2);
				}
			}
		}
		return qFilter;
	}
	
	/**
	 * With exactly one selected bill the number is a lower bound (billno >= it), so together with
	 * the "to" value it forms a range. With several selections the numbers form an exact in-list,
	 * and an added "to" bound further limits that list.
	 */
	public static QFilter getBomEcoNumberFromQFilter(DynamicObjectCollection bomecofrom_filter) {
		QFilter qFilter =null;
		if (bomecofrom_filter!=null && !bomecofrom_filter.isEmpty()) {
			List<String> bomEcoNumber = getBomEcoNumber(bomecofrom_filter);
			if(bomecofrom_filter.size() == 1)
				qFilter = new QFilter("billno", ">=", bomEcoNumber.get(0));
			else
				qFilter = new QFilter("billno", "in", bomEcoNumber);
		}
		return qFilter;
	}
	
	/**
	 * Each row of a multi-select collection is a link row; the selected bill itself sits under
	 * fbasedataid, so its number is read from there, in collection order.
	 */
	public static List<String> getBomEcoNumber(DynamicObjectCollection bomecofrom_filter) {
		List<String> list = new ArrayList<String>(16);
		for (DynamicObject dynamicObject : bomecofrom_filter) {
			DynamicObject basedataid = dynamicObject.getDynamicObject("fbasedataid");
			list.add(basedataid.getString("number"));
		}
		return list ;
	}
	
	/**
	 * The "to" value is the bill object itself, so its number is read directly as an upper bound
	 * (billno <= number).
	 */
	public static QFilter getBomEcoNumberToQFilter(DynamicObject bomecoto_filter) {
		QFilter qFilter =null;
		if (bomecoto_filter!=null) {
			return new QFilter("billno", "<=", bomecoto_filter.getString("number"));
		}
		return qFilter;
	}
	
	
	/**
	 * Product-material range on the parent entry, built the same way as the bill-number range:
	 * from-condition, to-condition, ANDed when both exist.
	 */
	public static QFilter getMaterialInfoFilter(IFormView view,AbstractFormDataModel model) {
		QFilter qFilter =null;
		if (model.getValue("materialinfofrom_filter")!=null) {
			DynamicObjectCollection materialColl = (DynamicObjectCollection)model.getValue("materialinfofrom_filter");
			qFilter = getMaterialInfoFromQFilter(materialColl);
		}
		if (model.getValue("materialinfoto_filter")!=null) {
			DynamicObject material = (DynamicObject)model.getValue("materialinfoto_filter");
			QFilter qFilter2 = getMaterialInfoToQFilter(material);
			if (qFilter2 != null) {
				if(qFilter == null)
					qFilter = qFilter2;
				else
					qFilter = qFilter.and(qFilter2);
			}
		}
		return qFilter;
	}
	
	/**
	 * One distinct id switches from an id in-list to number >= the material's number, giving a
	 * lower bound for the range. The number comes from number when the rows are the materials
	 * themselves, or from fbasedataid.number when they are multi-select link rows.
	 */
	public static QFilter getMaterialInfoFromQFilter(DynamicObjectCollection materialColl) {
		QFilter qFilter =null;
		if (materialColl!=null && !materialColl.isEmpty()) {
			Set<Long> materialIdSet = getCollectionIdset(materialColl);
			if (materialIdSet.size()==1) {
				DynamicObject material = (DynamicObject)materialColl.get(0);
				String materialNumber="";
				if (material.containsProperty("number")) {
					materialNumber = material.getString("number");
				}else {
					materialNumber = material.getString("fbasedataid.number");
				}
				//若只选了一个物料，改用大于等于物料编码条件
				qFilter = new QFilter("pentry.proentrymaterialid.number",">=", materialNumber);
			}else {
				qFilter = new QFilter("pentry.proentrymaterialid","in", materialIdSet);
			}
		}
		return qFilter;
	}
	
	/**
	 * Upper bound of the product-material range, compared on the material number.
	 */
	public static QFilter getMaterialInfoToQFilter(DynamicObject material) {
		QFilter qFilter =null;
		if (material!=null) {
			String materialNumber = material.getString("number");
			return new QFilter("pentry.proentrymaterialid.number","<=", materialNumber);
		}
		return qFilter;
	}
	
	
	/**
	 * Child-material range for the line query; entryEntity names the line collection the condition
	 * applies to.
	 */
	public static QFilter getMaterialFilter(IFormView view,AbstractFormDataModel model,String entryEntity) {
		QFilter qFilter =null;
		if (model.getValue("materialfrom_filter")!=null) {
			DynamicObjectCollection materialColl = (DynamicObjectCollection)model.getValue("materialfrom_filter");
			qFilter = getMaterialFromQFilter(materialColl,entryEntity);
		}
		if (model.getValue("materialto_filter")!=null) {
			DynamicObject material = (DynamicObject)model.getValue("materialto_filter");
			QFilter qFilter2 = getMaterialToQFilter(material,entryEntity);
			if (qFilter2 != null) {
				if(qFilter == null)
					qFilter = qFilter2;
				else
					qFilter = qFilter.and(qFilter2);
			}
		}
		return qFilter;
	}
	
	/**
	 * Feature-type range for the line query, combined in the same from/to way as the material
	 * range.
	 */
	public static QFilter getFeatureTypeFilter(IFormView view,AbstractFormDataModel model,String entryEntity) {
		QFilter qFilter =null;
		if (model.getValue("featurefrom_filter")!=null) {
			DynamicObjectCollection featureTypeColl = (DynamicObjectCollection)model.getValue("featurefrom_filter");
			qFilter = getFeatureTypeFromQFilter(featureTypeColl,entryEntity);
		}
		if (model.getValue("featureto_filter")!=null) {
			DynamicObject featureType = (DynamicObject)model.getValue("featureto_filter");
			QFilter qFilter2 = getFeatureTypeToQFilter(featureType,entryEntity);
			if (qFilter2 != null) {
				if(qFilter == null)
					qFilter = qFilter2;
				else
					qFilter = qFilter.and(qFilter2);
			}
		}
		return qFilter;
	}
	
	/**
	 * Only the entry path has a child material here. For entry, one distinct id gives
	 * entry.entrymaterialid.number >= number and several give an id in-list. For any other path a
	 * non-empty selection gives id = 0, so no line matches.
	 */
	public static QFilter getMaterialFromQFilter(DynamicObjectCollection materialColl,String entryEntity) {
		QFilter qFilter =null;
		if (materialColl!=null && !materialColl.isEmpty()) {
			Set<Long> materialIdSet = getCollectionIdset(materialColl);
			if ("entry".equals(entryEntity)) {
				if (materialIdSet.size()==1) {
					DynamicObject material = (DynamicObject)materialColl.get(0);
					String materialNumber="";
					if (material.containsProperty("number")) {
						materialNumber = material.getString("number");
					}else {
						materialNumber = material.getString("fbasedataid.number");
					}
					//若只选了一个物料，改用大于等于物料编码条件
					qFilter = new QFilter("entry.entrymaterialid.number",">=", materialNumber);
				}else {
					qFilter = new QFilter("entry.entrymaterialid","in",materialIdSet);
				}
			}else {
				qFilter = new QFilter("id","=",0L);
			}
		}
		return qFilter;
	}
	
	/**
	 * Upper bound on entry material number; on other paths a set value again gives id = 0, and a
	 * null value gives no condition.
	 */
	public static QFilter getMaterialToQFilter(DynamicObject material,String entryEntity) {
		if (material!=null) {
			String materialNumber = material.getString("number");
			if ("entry".equals(entryEntity)) {
				return new QFilter("entry.entrymaterialid.number","<=", materialNumber);
			}else {
				return new QFilter("id","=",0L);
			}
		}
		return null;
	}
	
	/**
	 * Feature-type counterpart of getMaterialFromQFilter, with the same single-id lower bound and
	 * the same id = 0 result outside the entry path.
	 */
	public static QFilter getFeatureTypeFromQFilter(DynamicObjectCollection featureTypeColl,String entryEntity) {
		QFilter qFilter =null;
		if (featureTypeColl!=null && !featureTypeColl.isEmpty()) {
			Set<Long> featureTypeIdSet = getCollectionIdset(featureTypeColl);
			if ("entry".equals(entryEntity)) {
				if (featureTypeIdSet.size()==1) {
					DynamicObject featureType = (DynamicObject)featureTypeColl.get(0);
					String featureTypeNumber="";
					if (featureType.containsProperty("number")) {
						featureTypeNumber = featureType.getString("number");
					}else {
						featureTypeNumber = featureType.getString("fbasedataid.number");
					}
					qFilter = new QFilter("entry.featuretype.number",">=", featureTypeNumber);
				}else {
					qFilter = new QFilter("entry.featuretype","in",featureTypeIdSet);
				}
			}else {
				qFilter = new QFilter("id","=",0L);
			}
		}
		return qFilter;
	}
	
	/**
	 * Upper bound on entry feature-type number; id = 0 outside the entry path, null when nothing
	 * is selected.
	 */
	public static QFilter getFeatureTypeToQFilter(DynamicObject featureType,String entryEntity) {
		if (featureType!=null) {
			String featureTypeNumber = featureType.getString("number");
			if ("entry".equals(entryEntity)) {
				return new QFilter("entry.featuretype.number","<=", featureTypeNumber);
			}else {
				return new QFilter("id","=",0L);
			}
		}
		return null;
	}
	
	
	/**
	 * Entry-mode codes come from the form as one comma-separated string; empty means no condition.
	 */
	public static QFilter getEntryModeFilter(IFormView view,AbstractFormDataModel model,String entryEntity) {
		if (isNullString(model.getValue("entrymode_filter"))) {
			return null;
		}
		String entrymodes = (String)model.getValue("entrymode_filter").toString();
		return getEntryModeQFilter(entrymodes,entryEntity);
	}
	
	/**
	 * Estimate-status codes come from the form as one comma-separated string; empty means no
	 * condition.
	 */
	public static QFilter getEstimateStatusFilter(IFormView view,AbstractFormDataModel model,String entryEntity) {
		if (isNullString(model.getValue("estimatestatus_filter"))) {
			return null;
		}
		String estimatestatus = (String)model.getValue("estimatestatus_filter").toString();
		return getEstimateStatusQFilter(estimatestatus,entryEntity);
	}
	
	/**
	 * Builds path.field in codes; for example copentry gives copentry.copentrymode and entry or
	 * processentry give entry.entrymode or processentry.entrymode. Blank parts are dropped and an
	 * all-blank string gives null.
	 */
	public static QFilter getEntryModeQFilter(String entrymodes,String entryEntity) {
		if (entrymodes==null || "".equals(entrymodes)) {
			return null;
		}else {
			Set<String> entrymodeSet = Arrays.stream(entrymodes.split(","))
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			if (!entrymodeSet.isEmpty()) {
				return new QFilter(entryEntity+"."+getEntryModeField(entryEntity), "in", entrymodeSet);
			}
			return null;
		}
	}

	/**
	 * The cop line collection names its mode field copentrymode; the entry and route collections
	 * use entrymode.
	 */
	private static String  getEntryModeField(String entryEntity) {
		return isCopEntry(entryEntity)?"copentrymode":"entrymode";
	}

	private static boolean isCopEntry(String entryEntity) {
		return "copentry".equals(entryEntity);
	}
	
	/**
	 * Same splitting as the entry-mode filter; copentry maps to copentry.copestimatestatus, other
	 * paths to path.estimatestatus.
	 */
	public static QFilter getEstimateStatusQFilter(String estimateStatus,String entryEntity) {
		if (estimateStatus==null || "".equals(estimateStatus)) {
			return null;
		}else {
			Set<String> status = Arrays.stream(estimateStatus.split(","))
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			if (!status.isEmpty()) {
				return new QFilter(entryEntity+"."+getEstimateStatusField(entryEntity), "in", status);
			}
			return null;
		}
	}

	private static String  getEstimateStatusField(String entryEntity) {
		return isCopEntry(entryEntity)?"copestimatestatus":"estimatestatus";
	}
	
	/**
	 * Bill-status codes come as a comma-separated string on the header filter field.
	 */
	public static QFilter getBillStatusFilter(IFormView view,AbstractFormDataModel model) {
		if (isNullString(model.getValue("billstatus_filter"))) {
			return null;
		}
		String billStatus = (String)model.getValue("billstatus_filter").toString();
		return getBillStatusQFilter(billStatus);
	}
	
	/**
	 * Blank parts are dropped; for example "B,C" gives billstatus in {B, C}, and an all-blank
	 * string gives null.
	 */
	public static QFilter getBillStatusQFilter(String billStatus) {
		if (billStatus==null || "".equals(billStatus)) {
			return null;
		}else {
			Set<String> status = Arrays.stream(billStatus.split(","))
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			if (!status.isEmpty()) {
				return new QFilter("billstatus", "in", status);
			}
			return null;
		}
	}
	
	/**
	 * Start of a preset period: A is now, B the first day of the current month, C ninety days
	 * before now, E the start of the current week. D (custom range) and any other code return
	 * null, so no lower bound is applied. getCreateTimeQFilter later moves the date to 00:00:00.
	 */
	public static Date getBeginDate(String createTimeSelect) {
		Date today = new Date();
        if ("A".equals(createTimeSelect)){
        	return today;
        }else if ("B".equals(createTimeSelect)){
        	int year = DateUtils.getYear(today);
        	int month = DateUtils.getMonth(today);
        	return DateUtils.getFirstDayOfMonth(year, month);
        } else if ("C".equals(createTimeSelect)){
        	return DateUtils.addDay(today, -90);
        }  else if ("E".equals(createTimeSelect)){
        	return DateUtils.getWeekStart();
        }  
        return null;
	}
	
	/**
	 * End of the same preset periods: A and C are now, B the last day of the current month, E the
	 * end of the current week; other codes return null. The time is later set to 23:59:59.
	 */
	public static Date getEndDate(String createTimeSelect) {
		Date today = new Date();
        if ("A".equals(createTimeSelect)){
        	return today;
        }else if ("B".equals(createTimeSelect)){
        	int year = DateUtils.getYear(today);
        	int month = DateUtils.getMonth(today);
        	return DateUtils.getLastDayOfMonth(year, month);
        } else if ("C".equals(createTimeSelect)){
        	return today;
        }  else if ("E".equals(createTimeSelect)){
        	return DateUtils.getWeekEnd();
        }  
        return null;
	}
	
	/**
	 * Creation-time condition on the header. Code D reads the two model fields bound to the
	 * createtime_filter range control, whose keys come from the control, so either end may be
	 * missing. Other codes use the preset periods.
	 */
	public static QFilter getCreateTimeFilter(IFormView view,AbstractFormDataModel model) {
		if (isNullString(model.getValue("createtimeselect"))) {
			return null;
		}
		String createTimeSelect = model.getValue("createtimeselect").toString();
        Date startDate = null;
        Date endDate = null;
        if ("D".equals(createTimeSelect)){
        	DateRangeEdit createRangeEdit = (DateRangeEdit)view.getControl("createtime_filter");
        	String keyCreatedatestart = createRangeEdit.getStartDateFieldKey();
        	String keyCreatedateend = createRangeEdit.getEndDateFieldKey();
        	if (model.getValue(keyCreatedatestart)!=null) {
        		startDate = (Date)model.getValue(keyCreatedatestart);
        	}
        	if (model.getValue(keyCreatedateend)!=null) {
        		endDate = (Date)model.getValue(keyCreatedateend);
        	}
        }else {
            startDate = getBeginDate(createTimeSelect);
            endDate = getEndDate(createTimeSelect);
        }
        return getCreateTimeQFilter(startDate,endDate);
	}
	
	/**
	 * Widens both ends to whole days by formatting to yyyy-MM-dd and parsing back with a fixed
	 * time. For example a start of 14:30 on some day becomes 00:00:00 of that day, and an end at
	 * 09:00 becomes 23:59:59. Either bound may be null; a parse failure is logged and that bound
	 * is skipped.
	 */
	public static QFilter getCreateTimeQFilter(Date startDate,Date endDate) {
		QFilter qFilter =null;
    	SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
    	SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	if (startDate!=null) {
    		try {
				startDate = sdfSec.parse(sdfDay.format(startDate)+" 00:00:00");
				qFilter = new QFilter("createtime", ">=", startDate);
			} catch (ParseException e) {
				logger.info("parseException1:"+e.getMessage());
			}//保证从 00时 开始 
    	}
    	if (endDate!=null) {
    		try {
				endDate = sdfSec.parse(sdfDay.format(endDate)+" 23:59:59");
				if (qFilter==null) {
					qFilter = new QFilter("createtime", "<=", endDate);
				}else {
					qFilter = qFilter.and(new QFilter("createtime", "<=", endDate));
				}
			} catch (ParseException e) {
				logger.info("parseException2:"+e.getMessage());
			}//保证到当天24点
    	}
    	return qFilter;
	}
	
	
	/**
	 * Reads fbasedataid.id from each multi-select row, so duplicates collapse. A null collection
	 * gives an empty, modifiable set.
	 */
	private static Set<Long> getCollectionIdset(DynamicObjectCollection coll){
		if (coll!=null) {
			return coll.stream().map(m->m.getLong("fbasedataid.id")).collect(Collectors.toSet());
		}
		return new HashSet<Long>(16);
	}
	
	
	
	
	/**
	 * Completion-time condition on the line collection, chosen by the same codes as the creation
	 * time. Code D reads the acttime_filter range control's two fields.
	 */
	public static QFilter getActTimeFilter(IFormView view,AbstractFormDataModel model,String entryEntity) {
		if (isNullString(model.getValue("acttimeselect"))) {
			return null;
		}
		String actTimeSelect = model.getValue("acttimeselect").toString();
        Date startDate = null;
        Date endDate = null;
        if ("D".equals(actTimeSelect)){
        	DateRangeEdit actRangeEdit = (DateRangeEdit)view.getControl("acttime_filter");
        	String keyActtimestart = actRangeEdit.getStartDateFieldKey();
        	String keyActtimeend = actRangeEdit.getEndDateFieldKey();
        	if (model.getValue(keyActtimestart)!=null) {
        		startDate = (Date)model.getValue(keyActtimestart);
        	}
        	if (model.getValue(keyActtimeend)!=null) {
        		endDate = (Date)model.getValue(keyActtimeend);
        	}
        }else {
            startDate = getBeginDate(actTimeSelect);
            endDate = getEndDate(actTimeSelect);
        }
        return getActTimeQFilter(startDate,endDate,entryEntity);
	}

	/**
	 * The cop lines store completion time in copacttime; entry and route lines use acttime.
	 */
	private static String  getActtimeField(String entryEntity) {
		return isCopEntry(entryEntity)?"copacttime":"acttime";
	}
	
	/**
	 * Same whole-day widening as the creation-time filter, applied to path.field, for example
	 * copentry.copacttime; a null bound or a parse failure leaves that side open.
	 */
	public static QFilter getActTimeQFilter(Date startDate,Date endDate,String entryEntity) {
		QFilter qFilter =null;
    	SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
    	SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String acttimeField = getActtimeField(entryEntity);
    	if (startDate!=null) {
    		try {
				startDate = sdfSec.parse(sdfDay.format(startDate)+" 00:00:00");
				 
				qFilter = new QFilter(entryEntity+"."+acttimeField, ">=", startDate);
			} catch (ParseException e) {
				logger.info("parseException1:"+e.getMessage());
			}//保证从 00时 开始 
    	}
    	if (endDate!=null) {
    		try {
				endDate = sdfSec.parse(sdfDay.format(endDate)+" 23:59:59");
				if (qFilter==null) {
					qFilter = new QFilter(entryEntity+"."+acttimeField, "<=", endDate);
				}else {
					qFilter = qFilter.and(new QFilter(entryEntity+"."+acttimeField, "<=", endDate));
				}
			} catch (ParseException e) {
				logger.info("parseException2:"+e.getMessage());
			}//保证到当天24点
    	}
    	return qFilter;
	}
	
	/**
	 * Looks up the cached set by id and closes it. fillDatas calls this before building a new
	 * cache, so the previous query's cache does not stay open until its timeout.
	 */
	public static void colseDataSetCache(String dataSetCacheId) {
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
		cacheDataSet.close();
	}
	
	
	/**
	 * Header columns for pdm_bom_eco. The counting path passes true and needs only the id and the
	 * two parent-entry ids that decide whether a row goes to the BOM or route side. The full form
	 * also selects the header and parent-entry fields, aliased to short names that
	 * getECOBillSelectStr must list.
	 */
	public static String getECOBillSelectFields(boolean iscount) {
		StringBuilder sb  =new StringBuilder();
		sb.append("id");	
		sb.append(",pentry.ecobomid as ecobomid");
		sb.append(",pentry.ecorouteid as ecorouteid");
		if (!iscount) {
			sb.append(",org");
			sb.append(",billno");
			sb.append(",type");
			sb.append(",billstatus");
			sb.append(",createtime");
			sb.append(",auditdate");
			sb.append(",changetype");
			
			sb.append(",pentry");
			sb.append(",pentry.pentrybom as pentrybom");
			sb.append(",pentry.pentryroute as pentryroute");
			sb.append(",pentry.proentrymaterial as proentrymaterial");
			sb.append(",pentry.proentrymaterialid as proentrymaterialid");
			sb.append(",pentry.ecotype as ecotype");
			sb.append(",pentry.pentryvaliddate as pentryvaliddate");
		}
		return sb.toString();
	}
	
	/**
	 * Header columns carried through each header-to-line join. Every name must exist in the full
	 * select of getECOBillSelectFields, and createtime, id and pentry must stay here because the
	 * cached set is sorted on them.
	 */
	public static String[] getECOBillSelectStr() { 
		return new String[] {"id","org","billno","type","billstatus","createtime","auditdate","changetype"
				//下面为父分录的信息
				,"pentry","pentrybom","pentryroute","proentrymaterial","proentrymaterialid"
				,"ecotype","pentryvaliddate"
		};
	}
	
	
	
	/**
	 * Line columns for the entry path of pdm_ecobom. The aliases give BOM, cop and route queries
	 * common names such as ecobom, ecobomentryid and entrymode, which the before/after join and
	 * the final union rely on. In count mode only the key and mode columns are read.
	 */
	public static String getECOBomSelectFields(boolean iscount) {
		StringBuilder sb  =new StringBuilder();
		sb.append("id as ").append("ecobom");	
		sb.append(",").append("entry").append(" as ").append("ecobomentryid");
		sb.append(",").append("entry").append(".entrymode as entrymode");
		if (!iscount) {
			sb.append(",").append("entry").append(".entrymaterialid as entrymaterialid");
			sb.append(",").append("entry").append(".entrymaterialid.number as entrymaterialnumber");
			sb.append(",").append("entry").append(".entrymaterialid.name as entrymaterialname");
			sb.append(",").append("entry").append(".featuretype as featuretype");
			sb.append(",").append("entry").append(".featuretype.number as featuretypenumber");
			sb.append(",").append("entry").append(".featuretype.name as featuretypename");
			
			sb.append(",").append("entry").append(".entrytype as entrytype");//子类型
			
			
			
			// entryunit is exposed as baseunit; the grid's beforeunit and allunit columns depend
			// on that alias.
			sb.append(",").append("entry").append(".entryunit as baseunit");
			sb.append(",").append("entry").append(".tranqty as tranqty");
			sb.append(",").append("entry").append(".transtartdate as transtartdate");
			sb.append(",").append("entry").append(".acttime as acttime");
			sb.append(",").append("entry").append(".entryvaliddate as entryvaliddate");
			sb.append(",").append("entry").append(".entryinvaliddate as entryinvaliddate");
			// entrybomentryid is the pairing key between a before row and its mode C after row;
			// bomentry is exposed as bomentryid.
			sb.append(",").append("entry").append(".entrybomentryid as ").append("entrybomentryid");
			sb.append(",").append("entry").append(".bomentry as ").append("bomentryid");
			sb.append(",").append("entry").append(".entryqtynumerator as entryqtynumerator");
			sb.append(",").append("entry").append(".entryqtydenominator as entryqtydenominator");
			sb.append(",").append("entry").append(".entrygroupno as entrygroupno");
			sb.append(",").append("entry").append(".entryrefno as entryrefno");
			sb.append(",").append("entry").append(".refkey as refkey");
			sb.append(",").append("entry").append(".groupkey as groupkey");
			sb.append(",").append("entry").append(".estimatestatus as estimatestatus");
			sb.append(",").append("entry").append(".usedqty as useqty");
			
			sb.append(",").append("entry").append(".iscanestimate as iscanestimate");
			sb.append(",").append("entry").append(".continuouspoint as continuouspoint");
			sb.append(",").append("entry").append(".seq as entryseq");
			sb.append(",").append("entry").append(".entryreplaceplan as entryreplaceplan");
			sb.append(",").append("entry").append(".entryreplacegroup as entryreplacegroup");
		}
		return sb.toString();
	}
	
	/**
	 * Lists the aliases of getECOBomSelectFields with an optional prefix; an empty prefix selects
	 * the before columns and "after" names the paired row's columns. It must list exactly the
	 * aliases of the full select, or the select after the join fails.
	 */
	public static String[] getECOBomSelectArray(String afterChar) {
		return new String[] {
				afterChar+"ecobom",afterChar+"ecobomentryid",afterChar+"entrymode",afterChar+"entrymaterialid",afterChar+"entrymaterialnumber",afterChar+"entrymaterialname",afterChar+"featuretype",afterChar+"featuretypenumber",afterChar+"featuretypename"
				,afterChar+"entrytype",afterChar+"baseunit",afterChar+"tranqty",afterChar+"transtartdate",afterChar+"acttime",afterChar+"entryvaliddate",afterChar+"entryinvaliddate"
				,afterChar+"entrybomentryid",afterChar+"bomentryid",afterChar+"entryqtynumerator",afterChar+"entryqtydenominator",
				afterChar+"entrygroupno",afterChar+"entryrefno",afterChar+"groupkey",afterChar+"refkey",
				afterChar+"estimatestatus",afterChar+"useqty",afterChar+"continuouspoint",afterChar+"iscanestimate",afterChar+"entryseq",afterChar+"entryreplaceplan",afterChar+"entryreplacegroup"
		};
	}
	
	/**
	 * Builds "x as afterx" entries so the mode C rows can be renamed before the join. The type
	 * letter here picks the list: A for BOM entry, B for route, C for cop, which differs from the
	 * letters used for extension queries.
	 */
	public static String[] getRenameAfterECOSelectArray(String afterChar,String type) {
		String[] beforeArray = getECOBomSelectArray("");
		if ("B".equals(type)) {
			beforeArray = getECORouteSelectArray("");
		} else if ("C".equals(type)) {
			beforeArray = getECOBomCopSelectArray("");
		}
		String[] afterArray = new String[beforeArray.length];
		for (int i=0;i<beforeArray.length;i++) {
			// For example entrymaterialid with prefix after gives "entrymaterialid as
			// afterentrymaterialid".
			afterArray[i]=beforeArray[i]+" as "+afterChar+beforeArray[i];
		}
		return afterArray;
	}
	
	/**
	 * Final projection of a joined BOM entry row. For a mode A row the before-side material, unit
	 * and feature are forced to 0, since the row's own values become the after values through
	 * newmaterialid and newbaseunit. For mode B the quantities come from the paired after row. A
	 * bomentryid of 0 falls back to entrybomentryid.
	 */
	public static String[] getECOBomReturnSelectArray(String afterChar) {
		return new String[] {
				"ecobom","ecobomentryid"
				,"entrytype"//子项类型，有替代物料时用
				,afterChar+"ecobomentryid"
				,"entrymode"
				,"case when entrymode ='A' then 0 else entrymaterialid end as entrymaterialid"
				,"case when entrymode ='A' then 0 else baseunit end as baseunit"
				,"case when entrymode ='A' then 0 else featuretype end as beforefeaturetype"
				//上面不变--下前后分隔
				,"newmaterialid","afterfeaturetype","newbaseunit"
				,"tranqty","transtartdate","acttime","entryvaliddate","entryinvaliddate"
				,"entrybomentryid"
				//增加bomentryid本身的值用
				,"case when bomentryid = 0 then entrybomentryid else bomentryid end as bomentryid",afterChar+"bomentryid"
				,"case when entrymode ='B' then "+afterChar+"entryqtynumerator else entryqtynumerator end as entryqtynumerator"
				,"case when entrymode ='B' then "+afterChar+"entryqtydenominator else entryqtydenominator end as entryqtydenominator"
				,"entrygroupno","entryrefno","groupkey","refkey",
				"estimatestatus","useqty","continuouspoint","iscanestimate",
				"beforematerialnumber","beforematerialname","aftermaterialnumber","aftermaterialname",
				"entryseq","entryreplaceplan","entryreplacegroup"
		};
	}
	
	/**
	 * BOM-line columns kept when joining to the headers; each name must be produced by
	 * getECOBomReturnSelectArray or by the computed fields added before it.
	 */
	public static String[] getECOBomSelectStr(String afterChar) {
		return new String[] {
				"ecobom","ecobomentryid",afterChar+"ecobomentryid","entrymode","entrytype","entrymaterialid","beforefeaturetype","afterfeaturetype"
				//上面不变--下前后分隔
				,"baseunit","newmaterialid","newbaseunit"
				,"tranqty","transtartdate","acttime","entryvaliddate","entryinvaliddate","entrybomentryid"
				,"bomentryid",afterChar+"bomentryid",
				"entryqtynumerator","entryqtydenominator","entrygroupno","entryrefno","groupkey","refkey",
				"estimatestatus","useqty","continuouspoint","iscanestimate",
				"beforematerialnumber","beforematerialname","aftermaterialnumber","aftermaterialname","entryseq"
				,"entryreplaceplan","entryreplacegroup"
		};
	}
	
	
	
	
	/**
	 * Cop-line columns on the copentry path, aliased to the same names as BOM entry lines where a
	 * counterpart exists. copentrytype is exposed as producttype, the single copentryqty becomes
	 * the numerator and the denominator is the constant 1, so the grid can show the same ratio
	 * columns. No feature type is read.
	 */
	public static String getECOBomCopSelectFields(boolean iscount) {
		StringBuilder sb  =new StringBuilder();
		sb.append("id as ").append("ecobom");	
		sb.append(",").append("copentry").append(" as ").append("ecobomentryid");
		sb.append(",").append("copentry").append(".copentrymode as entrymode");
		if (!iscount) {
			sb.append(",").append("copentry").append(".copentrymaterialid as entrymaterialid");
			sb.append(",").append("copentry").append(".copentrymaterialid.number as entrymaterialnumber");
			sb.append(",").append("copentry").append(".copentrymaterialid.name as entrymaterialname");
			sb.append(",").append("copentry").append(".copentrytype as producttype");//子类型
			sb.append(",").append("copentry").append(".copentryunit as baseunit");
			sb.append(",").append("copentry").append(".copacttime as acttime");
			sb.append(",").append("copentry").append(".copentryvaliddate as entryvaliddate");
			sb.append(",").append("copentry").append(".copentryinvaliddate as entryinvaliddate");
			// oldcopentryid is the pairing key for before/after rows; newcopentryid becomes
			// bomentryid.
			sb.append(",").append("copentry").append(".oldcopentryid as ").append("entrybomentryid");
			sb.append(",").append("copentry").append(".newcopentryid as ").append("bomentryid");
			sb.append(",").append("copentry").append(".copentryqty as entryqtynumerator");
			sb.append(",1 as entryqtydenominator");
			sb.append(",").append("copentry").append(".copestimatestatus as estimatestatus");
			sb.append(",").append("copentry").append(".seq as entryseq");
		}
		return sb.toString();
	}
	
	/**
	 * Prefixed alias list for the cop select, used both for the before projection and for the
	 * columns taken from the paired after row.
	 */
	public static String[] getECOBomCopSelectArray(String afterChar) {
		return new String[] {
				afterChar+"ecobom",afterChar+"ecobomentryid",afterChar+"entrymode",afterChar+"entrymaterialid",afterChar+"entrymaterialnumber",afterChar+"entrymaterialname",afterChar+"producttype",afterChar+"baseunit"
				,afterChar+"acttime",afterChar+"entryvaliddate",afterChar+"entryinvaliddate"
				//增加bomentryid本身的值用
				,afterChar+"entrybomentryid",afterChar+"bomentryid",
				afterChar+"entryqtynumerator",afterChar+"entryqtydenominator"
				,afterChar+"estimatestatus"
				,afterChar+"entryseq"
		};
	}
	
	/**
	 * Final projection for cop rows, with the same mode A zeroing, mode B quantity swap and
	 * bomentryid fallback as the BOM entry projection, but without feature or group columns.
	 */
	public static String[] getECOBomCopReturnSelectArray(String afterChar) {
		return new String[] {
				"ecobom","ecobomentryid","producttype",afterChar+"ecobomentryid","entrymode"
				,"case when entrymode ='A' then 0 else entrymaterialid end as entrymaterialid"
				,"case when entrymode ='A' then 0 else baseunit end as baseunit"
				//上面不变--下前后分隔--新为旧
				,"newmaterialid","newbaseunit"
				,"acttime","entryvaliddate","entryinvaliddate"
				,"entrybomentryid"
				//增加bomentryid本身的值用
				,"case when bomentryid = 0 then entrybomentryid else bomentryid end as bomentryid",afterChar+"bomentryid"
				
				,"case when entrymode ='B' then "+afterChar+"entryqtynumerator else entryqtynumerator end as entryqtynumerator"
				,"case when entrymode ='B' then "+afterChar+"entryqtydenominator else entryqtydenominator end as entryqtydenominator"
				,"estimatestatus"
				,"beforematerialnumber","beforematerialname","aftermaterialnumber","aftermaterialname",
				"entryseq"
		};
	}
	
	/**
	 * Cop-line columns kept when joining to the headers; they must all come from
	 * getECOBomCopReturnSelectArray.
	 */
	public static String[] getECOBomCopSelectStr(String afterChar) {
		return new String[] {
				"ecobom","ecobomentryid",afterChar+"ecobomentryid","entrymode","producttype","entrymaterialid","baseunit"
				//上面不变--下前后分隔
				,"newmaterialid","newbaseunit"
				,"acttime","entryvaliddate","entryinvaliddate","entrybomentryid","bomentryid",afterChar+"bomentryid",
				"entryqtynumerator","entryqtydenominator"
				,"estimatestatus"
				,"beforematerialnumber","beforematerialname","aftermaterialnumber","aftermaterialname"
				,"entryseq"
		};
	}
	
	
	
	
	/**
	 * Route-operation columns on the processentry path, aliased so the key, mode, date and
	 * estimate columns match the BOM lines. The oldprocessentryid/newprocessentryid pair plays the
	 * role of entrybomentryid/bomentryid, and parent is exposed as processseq.
	 */
	public static String getECORouteSelectFields(boolean iscount) {
		StringBuilder sb  =new StringBuilder();
		sb.append("id as ").append("ecobom");	
		sb.append(",").append("processentry").append(" as ").append("ecobomentryid");
		sb.append(",").append("processentry").append(".entrymode as entrymode");
		if (!iscount) {   
			sb.append(",").append("processentry").append(".acttime as acttime");
			sb.append(",").append("processentry").append(".entryvaliddate as entryvaliddate");
			sb.append(",").append("processentry").append(".entryinvaliddate as entryinvaliddate");
			sb.append(",").append("processentry").append(".oldprocessentryid as ").append("entrybomentryid");
			sb.append(",").append("processentry").append(".newprocessentryid as ").append("bomentryid");
			sb.append(",").append("processentry").append(".estimatestatus as estimatestatus");
			
			sb.append(",").append("processentry").append(".operation as operation");
			sb.append(",").append("processentry").append(".parent as processseq");
			sb.append(",").append("processentry").append(".operationno as operationno");
			sb.append(",").append("processentry").append(".operationdesc as operdesc");
			sb.append(",").append("processentry").append(".seq as entryseq");
		}
		return sb.toString();  
	}
	
	
	/**
	 * Prefixed alias list for the route select; used for the before projection and the after-row
	 * columns.
	 */
	public static String[] getECORouteSelectArray(String afterChar) {
		return new String[] {
				afterChar+"ecobom",afterChar+"ecobomentryid",afterChar+"entrymode",afterChar+"acttime",afterChar+"entryvaliddate",afterChar+"entryinvaliddate"
				,afterChar+"entrybomentryid",afterChar+"bomentryid",afterChar+"estimatestatus"
				,afterChar+"operation",afterChar+"processseq",afterChar+"operationno",afterChar+"operdesc",afterChar+"entryseq"
		};
	}
	
	/**
	 * Final projection for route rows; only the bomentryid fallback applies, since routes have no
	 * material, unit or quantity columns.
	 */
	public static String[] getECORouteReturnSelectArray(String afterChar) {
		return new String[] {
				"ecobom","ecobomentryid",afterChar+"ecobomentryid","entrymode","acttime","entryvaliddate","entryinvaliddate"
				,"entrybomentryid"
				//增加bomentryid本身的值用
				,"case when bomentryid = 0 then entrybomentryid else bomentryid end as bomentryid",afterChar+"bomentryid","estimatestatus"
				,"operation","processseq","operationno","operdesc","entryseq"
		};
	}
	
	/**
	 * Route-line columns kept when joining to the headers; the same names must exist in the route
	 * return projection.
	 */
	public static String[] getECORouteSelectStr(String afterChar) {
		return new String[] {
				"ecobom","ecobomentryid",afterChar+"ecobomentryid","entrymode","acttime","entryvaliddate","entryinvaliddate"
				,"entrybomentryid","bomentryid",afterChar+"bomentryid","estimatestatus"
				,"operation","processseq","operationno","operdesc","entryseq"
		};
	}
	
	
	
	
	
	/**
	 * 批量生成dataset 供填充表单
	 * @param ecoChangeBillfilterInfo
	 * @param view
	 * @param model
	 * @param oldExtPlugin
	 * @param newExtPlugin
	 * @return
	 */
	public static String bulidDataSetCache(QFilter ecoChangeBillfilterInfo,IFormView view,AbstractFormDataModel model,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
		// Start time for the total duration logged after the cache is built.
		long startTime = System.currentTimeMillis();
		//公共service代码
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "_bulidDataSetCache";
		QFilter[] qFilters = new QFilter[] {ecoChangeBillfilterInfo};
		//查询主单据
		DataSet bomEcoDs = QueryServiceHelper.queryDataSet(algoKey, "pdm_bom_eco", getECOBillSelectFields(false), qFilters, "id");
		try{
			Set<Long> ecoBomIdSet =new HashSet<Long>(128);
			Set<Long> ecoRouteIdSet =new HashSet<Long>(128);
			// Two builders share the header row layout, so the BOM side and the route side each
			// get their own header DataSet for the later inner joins.
			Algo algo = Algo.create(PlatFormQueryDataHelper.class.getName());
			//初始化datasetBuilder
			
			RowMeta rowMeta = bomEcoDs.getRowMeta();
			DataSetBuilder builderBom = algo.createDataSetBuilder(rowMeta);
			DataSetBuilder builderRoute = algo.createDataSetBuilder(rowMeta);
			//组装成bomeco及routeeco两种类型的dataset
			Long ecoBomId,ecoRouteId;
			// A header row is appended to each side whose id is set; a parent entry that has both
			// a BOM change and a route change lands in both builders. The id sets feed
			// getEcoIdQFilter.
			while (bomEcoDs.hasNext()) {
				Row arow = bomEcoDs.next();
				ecoBomId = arow.getLong("ecobomid");
				ecoRouteId = arow.getLong("ecorouteid");
				
				if (!(PlatformUtils.isNullLong(ecoBomId))) {
					ecoBomIdSet.add(ecoBomId);
					builderBom.append(arow);
				}
				if (!(PlatformUtils.isNullLong(ecoRouteId))) {
					ecoRouteIdSet.add(ecoRouteId);
					builderRoute.append(arow);
				}
			}
			DataSet ecnBillBom=builderBom.build();
			DataSet ecnBillRoute=builderRoute.build();
			
			//1、查出ECOBom子数据及变更后数据，如不存在则返回空
			DataSet dataSetBom=null; //bom版本变更相关数据
			DataSet dataSetBomCop=null; //成本版本变更相关数据
			DataSet dataSetRoute=null; //工艺路线版本变更相关数据
			// The entry and cop queries both read pdm_ecobom for the same ids and both join
			// against the same header set; only the line collection differs.
			if (!ecoBomIdSet.isEmpty()) {
				QFilter ecoBomfilterInfo = getEcoBomFilters(view, model, ecoBomIdSet,oldExtPlugin,newExtPlugin) ;
				dataSetBom = bulidEcoBomDataSetCache(ecoBomfilterInfo,ecnBillBom);
				
				QFilter ecoBomCopfilterInfo = getEcoBomCopFilters(view, model, ecoBomIdSet,oldExtPlugin,newExtPlugin) ;
				dataSetBomCop = bulidEcoBomCopDataSetCache(ecoBomCopfilterInfo,ecnBillBom);
				
			}
			//2、查出ECORoute子数据及变更后数据，如不存在则返回空
			if (!ecoRouteIdSet.isEmpty()) {
				QFilter ecoRoutefilterInfo = getEcoRouteFilters(view, model, ecoRouteIdSet,oldExtPlugin,newExtPlugin) ;
				dataSetRoute = bulidEcoRouteDataSetCache(ecoRoutefilterInfo,ecnBillRoute);
			}
			
			//3、合并bom及route两个类型的dataset
			DataSet dataSet = mergeDataSet(dataSetBom, dataSetBomCop);
			dataSet = mergeDataSet(dataSet,dataSetRoute);
			//4、增加扩展点处理dataset
			dataSet = extDataSetResultDeal(dataSet,oldExtPlugin,newExtPlugin);
			
			//5、进行排序处理，主单单据创建时间降序，父行升序，子行根据号升序号
			List<String> orderFieldList = Arrays.asList("createtime desc","id desc","pentry asc");
			
			// entryseq is sorted on only when present, because the empty set from buildNullDataSet
			// and an extension's replacement set may lack it.
			if (isExistsField(dataSet,"entryseq")) {
				orderFieldList = Arrays.asList("createtime desc","id desc","pentry asc","entryseq asc");
			}
			dataSet = dataSet.orderBy(orderFieldList.toArray(new String[orderFieldList.size()])); 
			 
			// Cache lifetime of 60 * 60 * 1000 = 3,600,000 ms, one hour; after that the page cache
			// id no longer finds the data.
			CacheHint hint = new CacheHint();
			hint.setTimeout(60 * 60 * 1000);
			// The sorted set is materialised into the cache first, so closing its sources
			// afterwards does not affect the cached rows.
			CachedDataSet cache = dataSet.cache(hint);
			dataSet.close();
			ecnBillRoute.close();
			ecnBillBom.close();
			long endTime = System.currentTimeMillis();
			logger.info("工程变更控制台数据查询dataset耗时:"+(endTime-startTime)+"ms");
			//返回数据结果集缓存ID
			return cache.getCacheId();
		}
		finally {
			// The header query is closed even when a later step throws.
			if(bomEcoDs != null)
				bomEcoDs.close();
		}
	}
	
	/**
	 * Looks up column names from the row meta, so it works on any DataSet shape.
	 */
	private static boolean isExistsField(DataSet ds,String field) {
		//判断字段名称是否存在
		Set<String> fieldSet = getAllFields(ds);
		return fieldSet.contains(field);
	}
	
	/**
	 * Turns BOM entry lines into one row per changed line. Lines in modes A, B and E form the
	 * before side; mode C lines are the after side and are left-joined on the same ecobom and the
	 * same entrybomentryid, so a before row keeps its after columns or nulls when no C row
	 * matches. Computed columns choose the displayed new material, unit, feature and names, and
	 * the result is inner-joined to the headers.
	 */
	private static DataSet bulidEcoBomDataSetCache(QFilter ecoBomfilterInfo,DataSet ecnBillDataSet) {
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "_bulidEcoBomDataSetCache";
		DataSet pdmEcoDataSet = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecobom", getECOBomSelectFields(false), new QFilter[] {ecoBomfilterInfo}, "id");
		//签出变更前数据
		DataSet changeBefore = pdmEcoDataSet.filter("entrymode in ('A','B','E') ").select(getECOBomSelectArray(""));
		//签出变更后数据
		DataSet changeAfter = pdmEcoDataSet.filter("entrymode = 'C' ").select(getRenameAfterECOSelectArray(AFTER_CHAR,"A"));
		//再关联合并bom变更数据为一行
		JoinDataSet pdmEcoJoinDataSet=changeBefore.leftJoin(changeAfter)
				.on("ecobom", "afterecobom")
				.on("entrybomentryid", "afterentrybomentryid");
		pdmEcoDataSet = pdmEcoJoinDataSet.select(getECOBomSelectArray(""),getECOBomSelectArray(AFTER_CHAR)).finish();
		// Mode A takes the row's own material as the new one, mode B takes the paired row's
		// material, and any other mode gets 0. For example a mode B row with entrymaterialid 5
		// paired to afterentrymaterialid 7 gets newmaterialid 7.
		pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then entrymaterialid when entrymode ='B' then afterentrymaterialid else 0 end", "newmaterialid");
		pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then baseunit when entrymode ='B' then afterbaseunit else 0 end", "newbaseunit");
		
		// Reuses the name afterfeaturetype for the computed result, replacing the joined after
		// column with the value chosen by mode.
		pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then featuretype when entrymode ='B' then afterfeaturetype else 0 end", "afterfeaturetype");
		// Entry type A shows material number and name; any other type shows the feature type
		// instead. Before-side text is empty for mode A, since such a line has no earlier value.
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then ''  else entrymaterialnumber end) else (case when entrymode ='A' then ''  else featuretypenumber end) end )", "beforematerialnumber");
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then ''  else entrymaterialname end) else (case when entrymode ='A' then ''  else featuretypename end) end )", "beforematerialname");
		
		// After-side text is the row's own value for A, the paired row's value for B, and empty
		// for any other mode.
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then entrymaterialnumber when entrymode ='B' then afterentrymaterialnumber else '' end) else (case when entrymode ='A' then featuretypenumber when entrymode ='B' then afterfeaturetypenumber else '' end) end )", "aftermaterialnumber");
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then entrymaterialname when entrymode ='B' then afterentrymaterialname else '' end) else (case when entrymode ='A' then featuretypename when entrymode ='B' then afterfeaturetypename else '' end) end )", "aftermaterialname");
		
		pdmEcoDataSet = pdmEcoDataSet.select(getECOBomReturnSelectArray(AFTER_CHAR));
		//变更单主数据与子数据进行关联
		JoinDataSet joinDataSet = ecnBillDataSet.join(pdmEcoDataSet, JoinType.INNER).on("ecobomid", "ecobom");
		DataSet dataSet = joinDataSet.select(getECOBillSelectStr(),getECOBomSelectStr(AFTER_CHAR)).finish();
		dataSet = dataSet.addField("(tranqty -  useqty)", "remainderqty");
		// A transfer quantity of 0 gives 0 instead of dividing by zero; for example useqty 30 of
		// tranqty 120 gives 25 and a remainderqty of 90.
		dataSet = dataSet.addField("(case when tranqty = 0 then 0 else useqty / tranqty end ) * 100", "progress");  
		dataSet = dataSet.addField(getChangeDetails(), "changedetails");  
		// A new unit of 0 means none was chosen, so the before unit is shown.
		dataSet = dataSet.addField("(case when newbaseunit = 0 then baseunit else newbaseunit end )", "allunit"); 
		// The entry rows get a constant product-type string, while cop rows carry copentrytype in
		// the same column.
		dataSet = dataSet.addField("'10000'", "producttype"); 
		return dataSet;
	}
	
	/**
	 * Cop counterpart of the BOM entry builder. The pairing join and the mode rules for new
	 * material, unit and names are the same, but there is no feature-type branch, no remainder or
	 * progress, and producttype comes from the line itself.
	 */
	private static DataSet bulidEcoBomCopDataSetCache(QFilter ecoBomCopfilterInfo,DataSet ecnBillDataSet) {
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "_bulidEcoBomCopDataSetCache";
		DataSet pdmEcoDataSet = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecobom", getECOBomCopSelectFields(false), new QFilter[] {ecoBomCopfilterInfo}, "id");
		//签出变更前数据
		DataSet changeBefore = pdmEcoDataSet.filter("entrymode in ('A','B','E') ").select(getECOBomCopSelectArray(""));  
		//签出变更后数据
		DataSet changeAfter = pdmEcoDataSet.filter("entrymode = 'C' ").select(getRenameAfterECOSelectArray(AFTER_CHAR,"C"));
		//再关联合并bom变更数据为一行
		JoinDataSet pdmEcoJoinDataSet=changeBefore.leftJoin(changeAfter)
				.on("ecobom", "afterecobom")
				.on("entrybomentryid", "afterentrybomentryid");
		pdmEcoDataSet = pdmEcoJoinDataSet.select(getECOBomCopSelectArray(""),getECOBomCopSelectArray(AFTER_CHAR)).finish();
		pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then entrymaterialid when entrymode ='B' then afterentrymaterialid else 0 end", "newmaterialid");
		pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then baseunit when entrymode ='B' then afterbaseunit else 0 end", "newbaseunit");
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrymode ='A' then ''  else entrymaterialnumber end)", "beforematerialnumber");
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrymode ='A' then ''  else entrymaterialname end)", "beforematerialname");
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrymode ='A' then entrymaterialnumber when entrymode ='B' then afterentrymaterialnumber else '' end)", "aftermaterialnumber");
		pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrymode ='A' then entrymaterialname when entrymode ='B' then afterentrymaterialname else '' end)", "aftermaterialname");
		
		
		pdmEcoDataSet = pdmEcoDataSet.select(getECOBomCopReturnSelectArray(AFTER_CHAR));
		
		//变更单主数据与子数据进行关联
		JoinDataSet joinDataSet = ecnBillDataSet.join(pdmEcoDataSet, JoinType.INNER).on("ecobomid", "ecobom");
		DataSet dataSet = joinDataSet.select(getECOBillSelectStr(),getECOBomCopSelectStr(AFTER_CHAR)).finish();  

		dataSet = dataSet.addField(getChangeDetails(), "changedetails");  
		dataSet = dataSet.addField("(case when newbaseunit = 0 then baseunit else newbaseunit end )", "allunit");
		return dataSet; 
	}
	
	/**
	 * Route counterpart. Before/after pairing is done the same way, but the header join uses
	 * ecorouteid, and no material or quantity columns are derived; the union later adds them as
	 * empty typed columns.
	 */
	private static DataSet bulidEcoRouteDataSetCache(QFilter ecoRoutefilterInfo,DataSet ecnBillDataSet) {
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "_bulidEcoRouteDataSetCache";
		DataSet pdmEcoDataSet = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecoroute", getECORouteSelectFields(false), new QFilter[] {ecoRoutefilterInfo}, "id");
		//签出变更前数据
		DataSet changeBefore = pdmEcoDataSet.filter("entrymode in ('A','B','E') ").select(getECORouteSelectArray("")); 
		//签出变更后数据
		DataSet changeAfter = pdmEcoDataSet.filter("entrymode = 'C' ").select(getRenameAfterECOSelectArray(AFTER_CHAR,"B"));
		//再关联合并bom变更数据为一行
		JoinDataSet pdmEcoJoinDataSet=changeBefore.leftJoin(changeAfter)
				.on("ecobom", "afterecobom")
				.on("entrybomentryid", "afterentrybomentryid");
		pdmEcoDataSet = pdmEcoJoinDataSet.select(getECORouteSelectArray(""),getECORouteSelectArray(AFTER_CHAR)).finish();
		pdmEcoDataSet = pdmEcoDataSet.select(getECORouteReturnSelectArray(AFTER_CHAR));
		//变更单主数据与子数据进行关联
		JoinDataSet joinDataSet = ecnBillDataSet.join(pdmEcoDataSet, JoinType.INNER).on("ecorouteid", "ecobom");
		DataSet dataSet = joinDataSet.select(getECOBillSelectStr(),getECORouteSelectStr(AFTER_CHAR)).finish();
		dataSet = dataSet.addField(getChangeDetails(), "changedetails");  
		return dataSet;
	}
	
	/**
	 * Returns a quoted, localised literal, so addField takes it as a string constant expression
	 * and every row gets the same link text.
	 */
	private static String getChangeDetails() {
		return ResManager.loadKDString("'修改详情'", "PlatFormQueryDataHelper_0", "mmc-pdm-formplugin",
				new Object[] {});
	}
	
	/**
	 * Field names of a cached set; loadDataByCache uses them to tell which map columns the rows
	 * actually carry.
	 */
	public static Set<String> getCacheDataSetAllFields(CachedDataSet ds) {
	    RowMeta rowMeta = ds.getRowMeta();
	    Field[] fields = rowMeta.getFields();
	    Set<String> allFieldName = new HashSet<String>(fields.length);
	    for (Field field : fields) {
	    	allFieldName.add(field.getName());
		}
	    return allFieldName;
	}
	
	/**
	 * 功能：加载数据
	 * @param cacheId
	 * @param vs
	 * @param rowNumber
	 * @param pageIndex
	 * @return
	 */
	public static int loadDataByCache(String cacheId, TableValueSetter vs, int rowNumber,int pageIndex,int pageSize,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
	
		// The returned count is the total number of cached rows, not the number of rows written
		// for this page.
		int count=0;
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
		count = cacheDataSet.getRowCount();
		// Page index 0 writes nothing; this is the case toLast produces when there are no rows,
		// since pageCount is then 0.
		if (count == 0 || pageIndex==0) {
			return 0;//no data no do
		}
		
		// A page size of 99999 is treated as showing all rows, so the page spans the whole set.
		if(isAllPage(pageSize))  
			pageSize = count;
		// Pages are 1-based; for example page 3 with size 20 starts at row 40.
		int fromIndex = (pageIndex - 1) * pageSize;
		List<Row> pageRows = cacheDataSet.getList(fromIndex, pageSize);
		Set<String> allFieldSet = getCacheDataSetAllFields(cacheDataSet);
		// May be null when an extension returns null; checked before use below.
		Map<String,String> extFieldMap = extLoadDataFiedlMapDeal(oldExtPlugin,newExtPlugin);
		   
		for (Row dyn : pageRows) {
			//将查询的结果集放置表格
			
			for(Map.Entry<String,String> maps:MAP_LONG.entrySet()) {
				String gridField = maps.getKey();
				String dataSetField = (String)maps.getValue();
				if (allFieldSet.contains(dataSetField)) {
					vs.set(gridField, dyn.getLong(dataSetField), rowNumber);
				}else {
					vs.set(gridField,0L, rowNumber);
				}
            }
			for(Map.Entry<String,String> maps:MAP_STRING.entrySet()) {
				String gridField = maps.getKey();
				String dataSetField = (String)maps.getValue();
				if (allFieldSet.contains(dataSetField)) {
					vs.set(gridField, dyn.getString(dataSetField), rowNumber);
				}else {
					vs.set(gridField, "", rowNumber);
				}
			}
			for(Map.Entry<String,String> maps:MAP_DATE.entrySet()) {
				String gridField = maps.getKey();
				String dataSetField = (String)maps.getValue();
				if (allFieldSet.contains(dataSetField)) {
					vs.set(gridField, dyn.getDate(dataSetField), rowNumber);
				}else {
					vs.set(gridField, null, rowNumber);
				}
			}
			for(Map.Entry<String,String> maps:MAP_BIGDECIMAL.entrySet()) {
				String gridField = maps.getKey();
				String dataSetField = (String)maps.getValue();
				if (allFieldSet.contains(dataSetField)) {
					vs.set(gridField, dyn.getBigDecimal(dataSetField), rowNumber);
				}else {
					vs.set(gridField, BigDecimal.ZERO, rowNumber);
				}
			}
			for(Map.Entry<String,String> maps:MAP_BOOLEAN.entrySet()) {
				String gridField = maps.getKey();
				String dataSetField = (String)maps.getValue();
				if (allFieldSet.contains(dataSetField)) {
					vs.set(gridField, dyn.getBoolean(dataSetField), rowNumber);
				}else {
					vs.set(gridField, Boolean.FALSE, rowNumber);
				}
			}
			// Extension columns are written untyped with get, or null when absent from the set.
			if (extFieldMap!=null) {
				for(Map.Entry<String,String> maps:extFieldMap.entrySet()) {
					String gridField = maps.getKey();
					String dataSetField = (String)maps.getValue();
					if (allFieldSet.contains(dataSetField)) {
						vs.set(gridField, dyn.get(dataSetField), rowNumber);
					}else {
						vs.set(gridField, null, rowNumber);
					}
				}
			}
			
            // Rows are written one after another starting at the caller's rowNumber; every caller
            // passes 0 after clearing the grid.
            rowNumber++;
            
		}
		
		return count;
	}
	
	/**
	 * 首次进入填充表单
	 * @param view
	 */
	public static void fillDatas(IFormView view,AbstractFormDataModel model) {
		//清除表格
		model.deleteEntryData("entryentitys");
		//初始查询条件
		Object oldExtPlugin = getExtPlugin();//旧的插件获取方式
		// Both extension objects are created once here and passed down, so the filter, merge and
		// grid-fill stages all see the same instances.
		PluginProxy<IEcoPlatFormQueryExt> newExtPlugin = genExtPluginxy();//新的插件获取方式
		QFilter filter = getEcoBillFilters(view,model,oldExtPlugin,newExtPlugin);
		// An empty header filter means nothing was chosen; the grid stays cleared and no cache is
		// built.
		if (filter==null) {
			logger.info("----filter is null no query data");
			return;
		}
		
		// A cache from an earlier query is closed before a new one is built; a failure there is
		// only logged, so a timed-out cache does not block the new query.
		String cacheId = (String)view.getPageCache().get("dataset_cache");
		//如果cacheid不为空，则关闭
        if (StringUtils.isNotEmpty(cacheId)) {
        	try {
				colseDataSetCache(cacheId);
			} catch (Exception e) {
				logger.error(e);
			} 
        }
		cacheId = bulidDataSetCache(filter,view,model,oldExtPlugin,newExtPlugin);
		view.getPageCache().put("dataset_cache", cacheId);
		// The grid rows are collected into the value setter and created in one batch inside
		// beginInit/endInit, which is why the model is put in init mode before loading.
		TableValueSetter vs = new TableValueSetter(GRID_LOKC_FIELD_ARRAY);
		model.beginInit();
		// The page size field holds a string, so it is parsed; without a value 20 rows are shown.
		int pagesize = 20 ;//default 20
		if (model.getValue("pagesize") != null) {
			String pageSize = (String) model.getValue("pagesize");
			pagesize = Integer.parseInt(pageSize); 
		}
		Long startTime=System.currentTimeMillis();//日志使用
		// Always loads page 1; the returned total is stored for the paging buttons.
		int count=loadDataByCache(cacheId, vs, 0,1, pagesize	, oldExtPlugin, newExtPlugin);
		view.getPageCache().put("count_cache", String.valueOf(count));
		Label sumLab = (Label)view.getControl("sumlabelap");
		// Ceiling division: 45 rows at 20 per page gives 3 pages, 40 rows gives 2, and 0 rows
		// gives 0.
		int pageCount=0;
		if (count%pagesize==0) {
			pageCount = count/pagesize;
		}else {
			pageCount = count/pagesize+1;
		}
		sumLab.setText(String.format(ResManager.loadKDString("共%s页", "PlatFormQueryDataHelper_1", "mmc-pdm-formplugin",
				new Object[] {}), pageCount));
		model.batchCreateNewEntryRow("entryentitys", vs);
		model.endInit();
		view.updateView("entryentitys");
		// Set after endInit, so the page index change is not part of the batch load.
		model.setValue("pageindex", 1);
		Long endTime=System.currentTimeMillis();//日志使用
		logger.info("变更控制台数据加载花费"+(endTime-startTime)+"ms");
		
	}
	
	/**
	 * Only moves the index; the form reacts to the change elsewhere.
	 */
	public static void atFirst(IDataModel model) {
		model.setValue("pageindex", 1);
	}
	
	/**
	 * Never goes below page 1; on page 1 the value stays as it is.
	 */
	public static void toFront(IDataModel model) {
		if (model.getValue("pageindex") != null) {
			int pageIndex = (int) model.getValue("pageindex");
			int frontIndex = pageIndex - 1;
			if (frontIndex >= 1) {
				model.setValue("pageindex", frontIndex);
			}
			
		}
	}
	/**
	 * 到后一页
	 * @param model
	 */
	public static void toBack(IDataModel model,int count) {   
		// Page count is computed from the stored total with the same ceiling division as
		// fillDatas; the index moves forward only while it stays within that count.
		int pagesize = 20 ;//default 20
		if (model.getValue("pagesize") != null) {
			String pageSize = (String) model.getValue("pagesize");
			pagesize = Integer.parseInt(pageSize); 
		}
		int pageCount=0;
		if (count%pagesize==0) {
			pageCount = count/pagesize;
		}else {
			pageCount = count/pagesize+1;
		}
		if (model.getValue("pageindex") != null) {
			int pageIndex = (int) model.getValue("pageindex");
			int backIndex = pageIndex + 1;
			if (backIndex >= 1 && backIndex<=pageCount) {
				model.setValue("pageindex", backIndex);
			}
			
		}
	}
	
	/**
	 * Sets the index to the last page; with no rows that is 0, which loadDataByCache treats as
	 * nothing to load.
	 */
	public static void toLast(IDataModel model,int count) {
		int pagesize = 20 ;//default 20
		if (model.getValue("pagesize") != null) {
			String pageSize = (String) model.getValue("pagesize");
			pagesize = Integer.parseInt(pageSize); 
		}
		int pageCount=0;
		if (count%pagesize==0) {
			pageCount = count/pagesize;
		}else {
			pageCount = count/pagesize+1;
		}
		model.setValue("pageindex", pageCount);
	}
	
	/**
	 * 通用打开下一页等方法
	 * @param view
	 */
	public static void toPageIndex(IFormView view,AbstractFormDataModel model,int pageIndex) {
		
		// The total comes from the page cache; without a stored count it is 0, giving 0 pages.
		String countStr = (String)view.getPageCache().get("count_cache");
		int count=0;
		if (StringUtils.isNotEmpty(countStr)) {
			count = Integer.parseInt(countStr);
		}
		Label sumLab = (Label)view.getControl("sumlabelap");
		
		Integer pageCount=0;
		int pagesize = 20 ;//default 20
		if (model.getValue("pagesize") != null) {
			// Read with String.valueOf here, so a non-string page-size value is also accepted.
			String pageSize = String.valueOf(model.getValue("pagesize"));
			pagesize = Integer.parseInt(pageSize); 
		}
		if (count%pagesize==0) {
			pageCount = count/pagesize;
		}else {
			pageCount = count/pagesize+1;
		}
		sumLab.setText(String.format(ResManager.loadKDString("共%s页", "PlatFormQueryDataHelper_1", "mmc-pdm-formplugin",
				new Object[] {}), pageCount));
		// A requested page past the end is clamped and written in init mode, then the method
		// returns without reloading the grid.
		if (pageIndex>pageCount) {
			pageIndex = pageCount;
			model.beginInit();
			model.setValue("pageindex", pageIndex);
			model.endInit();
			return;
		}
		// The grid is cleared before loading the requested page into it.
		model.deleteEntryData("entryentitys");
		Object oldExtPlugin = getExtPlugin();//旧的插件获取方式
		PluginProxy<IEcoPlatFormQueryExt> newExtPlugin = genExtPluginxy();//新的插件获取方式
		model.beginInit();
		String cacheId = (String)view.getPageCache().get("dataset_cache");
		// If the cache id is missing, the query is rebuilt from the current form filters before
		// loading.
		if (StringUtils.isEmpty(cacheId)) {
			QFilter filterInfo = getEcoBillFilters(view, model,oldExtPlugin,newExtPlugin);
			cacheId = bulidDataSetCache(filterInfo,view,model,oldExtPlugin,newExtPlugin);
			view.getPageCache().put("dataset_cache", cacheId);
		}
		TableValueSetter vs = new TableValueSetter(GRID_LOKC_FIELD_ARRAY);
		// Refreshes the stored total from the cache in case the cache was just rebuilt.
		count = loadDataByCache(cacheId, vs, 0,pageIndex, pagesize,oldExtPlugin,newExtPlugin);
		view.getPageCache().put("count_cache", String.valueOf(count));
		model.batchCreateNewEntryRow("entryentitys", vs);
		model.endInit();
		view.updateView("entryentitys");
	}
	
	/**
	 * 99999 is the page-size value that the paging code treats as showing all rows.
	 */
	private static boolean isAllPage(int pagesize) {
		return pagesize==99999;
	}
	
	/**
	 * 变更行数处理，行数为index1
	 * @param view
	 * @param model
	 * @param pagesize
	 */
	public static void toPageSize(IFormView view,AbstractFormDataModel model,int pagesize) {
		// All-rows mode always shows 1 page; otherwise the usual ceiling division applies.
		Integer pageCount=0;
		String countStr = (String)view.getPageCache().get("count_cache");
		int count=0;
		if (StringUtils.isNotEmpty(countStr)) {
			count = Integer.parseInt(countStr);
		}
		if (isAllPage(pagesize)) {
			pageCount=1;
		} 
		else if (count%pagesize==0) {
			pageCount = count/pagesize;
		}else {
			pageCount = count/pagesize+1;
		}
		Label sumLab = (Label)view.getControl("sumlabelap");
		sumLab.setText(String.format(ResManager.loadKDString("共%s页", "PlatFormQueryDataHelper_1", "mmc-pdm-formplugin",
				new Object[] {}), pageCount));
		// The grid is cleared even when no cache exists, in which case it stays empty.
		model.deleteEntryData("entryentitys");
		TableValueSetter vs = new TableValueSetter(GRID_LOKC_FIELD_ARRAY);
		String cacheId = (String)view.getPageCache().get("dataset_cache");
		if (StringUtils.isNotEmpty(cacheId)) {
			
			model.beginInit();
			Object oldExtPlugin = getExtPlugin();//旧的插件获取方式
			PluginProxy<IEcoPlatFormQueryExt> newExtPlugin = genExtPluginxy();//新的插件获取方式
			// A new page size always restarts at page 1.
			count = loadDataByCache(cacheId, vs, 0, 1,  pagesize ,oldExtPlugin,newExtPlugin);
			model.setValue("pageindex", 1);
			view.getPageCache().put("count_cache", String.valueOf(count));
			model.batchCreateNewEntryRow("entryentitys", vs);
			model.endInit();
			view.updateView("entryentitys"); 
			// The page index field is refreshed separately, since it was set while the model was
			// in init mode.
			view.updateView("pageindex");//重要
				
		}
		
		 
	}
	
	/**
	 * Null, or any value whose string form is empty, counts as not set.
	 */
	public static boolean isNullString(Object obj) {
		return obj==null || kd.bos.util.StringUtils.isEmpty(obj.toString());
	}
	
	/**
	 * Treats 0 like null, the way unset id fields are handled.
	 */
	public static boolean isNullLong(Long obj) {
		return (obj==null || obj.equals(0L));
	}
	

	/**
	 * 根据bom分录id返回指定对象
	 * @param bomentryIdSet
	 * @return
	 */
	public static Map<Long,Map<String,Object>> getBomEntryData(Set<Long> bomentryIdSet) {
		// Validity and invalidity dates of manufacturing BOM entries, keyed by entry id. An empty
		// id set returns an immutable empty map.
		if (bomentryIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
        String algoKey =  PlatFormQueryDataHelper.class.getName() + "getBomEntryData";
        Map<Long,Map<String,Object>> dataMap = new HashMap<Long,Map<String,Object>>(bomentryIdSet.size());
        QFilter filter = new QFilter("entry.id", "in", bomentryIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = "entry.id as entryid,entry.entryvaliddate entryvaliddate ,entry.entryinvaliddate entryinvaliddate";
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_mftbom", selectProperties, qFilters, "id");
		try{
			while (ds.hasNext()) {
				Row arow = ds.next();
				
				Long entryId =arow.getLong("entryid");
				
				Map<String,Object> bomMap = new HashMap<String,Object>(16);
				bomMap.put("entryvaliddate", arow.getDate("entryvaliddate"));
				bomMap.put("entryinvaliddate",arow.getDate("entryinvaliddate"));
				
				dataMap.put(entryId, bomMap);
			}
		}finally {
			if (ds!=null) {
				ds.close();
			}
		}
		return dataMap;
	}
	
	
	/**
	 * Header and parent-entry properties loaded for pdm_bom_eco objects by getEcoBillData.
	 */
	private static  String getEcoBillDataSelectProperties(){
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",org");
		sb.append(",billno");
		sb.append(",name");
		sb.append(",billno");
		sb.append(",billstatus");
		sb.append(",changetype");
		
		sb.append(",pentry");
		sb.append(",pentry.pentrybom");
		sb.append(",pentry.pentryroute");
		sb.append(",pentry.pentryvaliddate");
		
		sb.append(",pentry.proentrymaterial");
		sb.append(",pentry.proentrymaterialid");
		sb.append(",pentry.ecotype");
		
		sb.append(",pentry.ecobomid ");
		sb.append(",pentry.ecorouteid ");
		
		return sb.toString();
	}
	
	
	//以下为其它补充
	/**
	 * 根据ecoid获取变更单数据
	 * @param ecoIdSet
	 * @return
	 */
	public static Map<Long,DynamicObject> getEcoBillData(Set<Long> ecoIdSet) {
		// Full pdm_bom_eco objects keyed by header id. An empty id set returns an empty,
		// modifiable map without querying.
		if (ecoIdSet.isEmpty()) {
			return new HashMap<Long,DynamicObject>(16);
		}
        
        Map<Long,DynamicObject> dataMap = new HashMap<Long,DynamicObject>(ecoIdSet.size());
        QFilter filter = new QFilter("id", "in", ecoIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getEcoBillDataSelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_bom_eco", selectProperties , qFilters);
		for (DynamicObject dy :coll) {
			dataMap.put(dy.getLong("id"), dy);
		}
		
		return dataMap;
	}
	
	
	/**
	 * Property list for the pdm_ecobom_entryf7 line view used by getEcoBomData.
	 */
	private static String getEcoBomDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",entrymode ");
		sb.append(",entrymaterial ");
		sb.append(",featuretype ");

		sb.append(",entryunit ");
		sb.append(",tranqty ");
		sb.append(",transtartdate ");
		
		sb.append(",acttime ");
		sb.append(",minacttime ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		
		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entryconfiguredcode ");
		sb.append(",entryqtytype ");
		sb.append(",entryauxproperty ");
		
		
		sb.append(",bomentry ");
		sb.append(",entrybomentryid ");
		sb.append(",ecobomid ");
		sb.append(",entrygroupno ");
		sb.append(",entryrefno ");
		
		sb.append(",estimatestatus "); 
		
		sb.append(",groupkey "); 
		sb.append(",refkey ");
		
		sb.append(",entryseq ");
		sb.append(",iscanestimate ");
		sb.append(",continuouspoint ");
		sb.append(",entryreplaceplan ");
		sb.append(",entryreplacegroup ");
		return sb.toString();
	}
	
	/**
	 * Property list for the pdm_ecobomcopentry_f7 view used by getEcoBomCopData.
	 */
	private static String getEcoBomCopDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",copentrymode ");
		sb.append(",copentrytype ");
		sb.append(",copentrymaterial ");
		sb.append(",copentrymaterialid ");
		sb.append(",copentryversion ");
		sb.append(",copentryqty ");
		sb.append(",copacttime ");
		sb.append(",copentryvaliddate ");
		sb.append(",copentryinvaliddate ");
		sb.append(",entryseq ");
		sb.append(",newcopentryid ");
		sb.append(",oldcopentryid ");
		sb.append(",ecobomid ");
		sb.append(",copentryunit ");
		sb.append(",estimatestatus ");
		sb.append(",esremark ");
		return sb.toString();
	}
	
	/**
	 * Property list for the pdm_ecoroute_entryf7 view used by getEcoRouteData.
	 */
	private static String getEcoRouteDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",entrymode ");
		
		sb.append(",parent "); 
		sb.append(",operationno ");
		sb.append(",machiningtype ");
		sb.append(",productionorg ");
		sb.append(",workcenter ");
		sb.append(",operation ");
		sb.append(",operationdesc ");
		sb.append(",oprctrlstrategy "); 
		 
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",ecorouteid ");
		sb.append(",acttime ");
		sb.append(",oldprocessentryid ");
		sb.append(",newprocessentryid ");
		sb.append(",esremark ");
		sb.append(",entryseq ");
		sb.append(",minacttime ");
		sb.append(",estimatestatus ");
		return sb.toString();
	}
	
	/**
	 * 根据bomentryid获取变更bom表单数据
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	public static Map<Long,DynamicObject> getEcoBomData(Set<Long> ecoBomEntryIdSet) {
		// An empty id set returns an empty map instead of running an unfiltered in-query.
		if (ecoBomEntryIdSet.isEmpty()) {
			return new HashMap<Long,DynamicObject>(16);
		}
        
        QFilter filter = new QFilter("entryid", "in", ecoBomEntryIdSet);
        return getEcoBomData(filter);
        
	}
	
	/**
	 * 根据bomcopentryid获取变更bomcop表单数据
	 * @param ecoBomCopEntryIdSet
	 * @return
	 */
	public static Map<Long,DynamicObject> getEcoBomCopData(Set<Long> ecoBomCopEntryIdSet) {
		if (ecoBomCopEntryIdSet.isEmpty()) {
			return new HashMap<Long,DynamicObject>(16);
		}
        
        QFilter filter = new QFilter("entryid", "in", ecoBomCopEntryIdSet);
        return getEcoBomCopData(filter);
        
	}

	
	/**
	 * 根据ecorouteentryid获取变更route表单数据
	 * @param ecoRouteEntryIdSet
	 * @return
	 */
	public static Map<Long,DynamicObject> getEcoRouteData(Set<Long> ecoRouteEntryIdSet) {
		if (ecoRouteEntryIdSet.isEmpty()) {
			return new HashMap<Long,DynamicObject>(16);
		}
        
        QFilter filter = new QFilter("entryid", "in", ecoRouteEntryIdSet);
        return getEcoRouteData(filter);
        
	}
	
	
	
	/**
	 * All BOM entry lines of one ecobom; a null or 0 id returns an empty map.
	 */
	public static Map<Long,DynamicObject> getEcoBomData(Long ecoBomId) {
		if (ecoBomId==null ||  ecoBomId.equals(0L)) {
			return new HashMap<Long,DynamicObject>(16);
		}
        
        QFilter filter = new QFilter("ecobomid", "=", ecoBomId);
        return getEcoBomData(filter);
        
	}
	
	
	/**
	 * 功能：根据过滤条件查找数据
	 * @param filter
	 * @return
	 */
	public static Map<Long,DynamicObject> getEcoBomData(QFilter filter) {
		
		// Keyed by entryid; if two loaded objects share an entryid, the later one replaces the
		// earlier.
		Map<Long,DynamicObject> dataMap = new HashMap<Long,DynamicObject>(16);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getEcoBomDataSelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProperties, qFilters);
		
		for (DynamicObject dy :coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		
		return dataMap;
	}
	
	/**
	 * Cop lines keyed by entryid, with the same replacement rule on duplicates.
	 */
	public static Map<Long,DynamicObject> getEcoBomCopData(QFilter filter) {
		
		Map<Long,DynamicObject> dataMap = new HashMap<Long,DynamicObject>(16);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getEcoBomCopDataSelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobomcopentry_f7", selectProperties, qFilters);
		
		for (DynamicObject dy :coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		
		return dataMap;
	}
	
	
	/**
	 * Route lines keyed by entryid, with the same replacement rule on duplicates.
	 */
	public static Map<Long,DynamicObject> getEcoRouteData(QFilter filter) {
		
		Map<Long,DynamicObject> dataMap = new HashMap<Long,DynamicObject>(16);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getEcoRouteDataSelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecoroute_entryf7", selectProperties, qFilters);
		
		for (DynamicObject dy :coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		
		return dataMap;
	}
	
	
	public static Map<Long,DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
		return EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
	}
	
	
	
	private static String getErrorMsg(OperationResult operationResult){
		return PlatformUtils.getErrorMsg(operationResult);
    }
	
	/**
	 * 进行变更单批量操作
	 * @param ecoBillIdSet
	 * @param operatekey
	 */
	public static Map<String,Object> executeOperation(Set<Long> ecoBillIdSet,String operatekey) {
		// Runs one operation on all given headers in a single call, with warnings and interactive
		// prompts ignored, strict validation and logging on. The result map holds the error
		// message ("" when there is none) and the success primary keys. An empty set returns null.
		if (!ecoBillIdSet.isEmpty()) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ignorewarn", String.valueOf(true));
			operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
			operateOption.setVariableValue("strictvalidation", String.valueOf(true));
			operateOption.setVariableValue("needlog", String.valueOf(true));
			OperationResult operationResult = OperationServiceHelper.executeOperate(operatekey, "pdm_bom_eco", ecoBillIdSet.toArray(),
					operateOption);
			
			String errorMsg = getErrorMsg(operationResult);
			Map<String,Object> returnMap = new HashMap<String,Object>(16);
			returnMap.put("msg", errorMsg==null?"":errorMsg);
			returnMap.put("successpkids", operationResult.getSuccessPkIds());
			return returnMap;
		}
		return null;
	}
	
	
	/**
	 * 根据变更单id获取父分录的单据状态、审核日期及变更类型，以父分录id为键
	 * @param ecoIdSet
	 * @return
	 */
	public static Map<Long,Map<String,Object>> getEcoBillEntryNewData(List<Object> ecoIdSet) {
		// Keyed by parent-entry id, not header id: each parent entry gets the bill status, audit
		// date and change type of its header, so one header with several parent entries gives
		// several map entries with the same header values. An empty list returns an immutable
		// empty map.
		if (ecoIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
        String algoKey =  PlatFormQueryDataHelper.class.getName() + "getEcoBillHeadData";
        Map<Long,Map<String,Object>> dataMap = new HashMap<Long,Map<String,Object>>(ecoIdSet.size());
        QFilter filter = new QFilter("id", "in", ecoIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = "id,billstatus,auditdate,pentry as pentryid,pentry.ecotype as ecotype";
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_bom_eco", selectProperties, qFilters, "id");
		try{
			while (ds.hasNext()) {
				Row arow = ds.next();
				
				Long entryId =arow.getLong("pentryid");
				
				Map<String,Object> bomMap = new HashMap<String,Object>(16);
				bomMap.put("billstatus", arow.getString("billstatus"));
				bomMap.put("auditdate",arow.getDate("auditdate"));
				bomMap.put("ecotype",arow.getLong("ecotype"));
				
				dataMap.put(entryId, bomMap);
			}
		}finally {
			if (ds!=null) {
				ds.close();
			}
		}
		return dataMap;
	}
	
	/**
	 * 获取当前默认组织
	 * @return
	 */
	public static DynamicObjectCollection getCurrentDefaultOrg() {
		// Uses the request's current organisation when it is set and is a production organisation
		// (fisproduce).
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();
		if (0L != orgId) {
	        DynamicObjectCollection coll = new DynamicObjectCollection();
	    	DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");       
	    	if (org.getBoolean("fisproduce")) {
	        	coll.add(org);
	        	return coll;
			}
		}
		//没有或不是生产组织的，取第一个有权限的生产组织
        PermissionServiceHelper.clearAllCache();

		Long userId = Long.parseLong(RequestContext.get().getUserId());
		String appId = "pdm";
		String permItemId = "47150e89000000ac";
        List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pdm_eco_changeplatform", permItemId); 
        if (allPermissionOrgs.size()>0) {
        	for (int i=0; i<allPermissionOrgs.size();i++) {
        		orgId = allPermissionOrgs.get(i);
        		kd.bos.dataentity.entity.DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");       
            	if (org.getBoolean("fisproduce")) {//先取第一个组织
            		DynamicObjectCollection coll = new DynamicObjectCollection();
                	coll.add(org);
                	return coll;
				}
        	}
		} 
        
        return null;
	}
	
	/**
	 * 根据单据类型返回单据体名称
	 * @param entityName
	 * @param isCopChange
	 * @return
	 */
	private static String getEntryEntity(String entityName,boolean isCopChange) {
		// Maps the entity and the cop flag to its line collection: pdm_ecobom gives copentry or
		// entry, pdm_ecoroute gives processentry, and anything else gives an empty string.
		if ("pdm_ecobom".equals(entityName)) {
			if (isCopChange) { 
				return "copentry";
			}else {
				return "entry";
			}
		}else if ("pdm_ecoroute".equals(entityName)) {
			return "processentry";
		}
		return "";
	}
	
	//接口卡片过滤条件整合
	
	/**
	 * 根据卡片过滤条件返回变更单过滤条件
	 * @param scheme
	 * @return
	 */
	public static QFilter getEcoBillFiltersFromCard(DynamicObject scheme) {
		// Card version of the header filter: walks every property of the saved scheme and, for
		// known names, builds the same condition as the form version from the stored value.
		// Unknown properties are ignored. Returns null when no condition results, which
		// getBillCountFromCard treats as zero bills.
		DataEntityPropertyCollection entryProperties = scheme.getDynamicObjectType().getProperties();
		QFilter filter =null;
        QFilter filterTemp;
		
		for (IDataEntityProperty pro : entryProperties) {
			String propName = pro.getName();
			Object value = scheme.get(propName);
			
			//组织
			if ("org_filter".equals(propName)) {
				filterTemp = getOrgQFilter(value==null?null:(DynamicObjectCollection)value);
				filter = addfilter(filter, filterTemp);
			}
			//产品类型
			if ("type_filter".equals(propName)) {
				filterTemp = getTypeQFilter(value==null?null:(DynamicObjectCollection)value);
				filter = addfilter(filter, filterTemp);
			}
			//变更分类
			if ("changetype_filter".equals(propName)) {
				filterTemp = getChangeTypeQFilter(value==null?null:(String)value);
				filter = addfilter(filter, filterTemp);
			}
			//变更类型
			if ("ecotype_filter".equals(propName)) {
				filterTemp = getEcoTypeQFilter(value==null?null:(DynamicObjectCollection)value);
				filter = addfilter(filter, filterTemp);
			}
			//bom变更单编号from
			if ("bomecofrom_filter".equals(propName)) {
				filterTemp = getBomEcoNumberFromQFilter(value==null?null:(DynamicObjectCollection)value);
				filter = addfilter(filter, filterTemp);
			}
			//bom变更单编号to
			if ("bomecoto_filter".equals(propName)) {
				filterTemp = getBomEcoNumberToQFilter(value==null?null:(DynamicObject)value);
				filter = addfilter(filter, filterTemp);
			}
			//物料信息from
			if ("materialinfofrom_filter".equals(propName)) {
				filterTemp = getMaterialInfoFromQFilter(value==null?null:(DynamicObjectCollection)value);
				filter = addfilter(filter, filterTemp);
			}
			//物料信息to
			if ("materialinfoto_filter".equals(propName)) {
				filterTemp = getMaterialInfoToQFilter(value==null?null:(DynamicObject)value);
				filter = addfilter(filter, filterTemp);
			}
			//单据状态
			if ("billstatus_filter".equals(propName)) {
				filterTemp = getBillStatusQFilter(value==null?null:(String)value);
				filter = addfilter(filter, filterTemp);
			}
			//变更时间
			if (value!=null && "createtimeselect".equals(propName)) {
		        Date startDate = null;
		        Date endDate = null;
		        String createTimeSelect = value.toString();
		        if ("D".equals(createTimeSelect)){
		        	startDate = scheme.getDate("createtime_filter_start"); 
		        	endDate = scheme.getDate("createtime_filter_end");
		        	 
		        }else {
		            startDate = getBeginDate(createTimeSelect);
		            endDate = getEndDate(createTimeSelect);
		        } 
		        filterTemp = getCreateTimeQFilter(startDate,endDate);
				filter = addfilter(filter, filterTemp);
			}
			
		}
		logger.info("cardfilter1="+(filter==null?"":filter.toString()));
		return filter;
	}
	
	
	
	/**
	 * 根据卡片过滤条件整合
	 * @param scheme
	 * @return
	 */
	public static QFilter getEcoBomFiltersByCard(DynamicObject scheme,Set<Long> ecobomIdSet,String entryEntity) {
		
		// Unlike getEcoIdQFilter there is no size limit; every id goes into the in-list, and an
		// empty set gives id = 0 so nothing is counted.
		QFilter filter = null;
		if (!ecobomIdSet.isEmpty()) {
			filter = new QFilter("id", "in", ecobomIdSet);
		} else {// 避免查出全部
			filter = new QFilter("id", "=", 0L);
		}
		
		DataEntityPropertyCollection entryProperties = scheme.getDynamicObjectType().getProperties();
        QFilter filterTemp;
		
		for (IDataEntityProperty pro : entryProperties) {
			String propName = pro.getName();
			Object value = scheme.get(propName);
			//物料from
			if ("materialfrom_filter".equals(propName)) {
				filterTemp = getMaterialFromQFilter(value==null?null:(DynamicObjectCollection)value,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
			//物料to
			if ("materialto_filter".equals(propName)) {
				filterTemp = getMaterialToQFilter(value==null?null:(DynamicObject)value,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
			//特征类型from
			if ("featurefrom_filter".equals(propName)) {
				filterTemp = getFeatureTypeFromQFilter(value==null?null:(DynamicObjectCollection)value,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
			//特征类型to
			if ("featureto_filter".equals(propName)) {
				filterTemp = getFeatureTypeToQFilter(value==null?null:(DynamicObject)value,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
			//bom分录模式
			if ("entrymode_filter".equals(propName)) {
				filterTemp = getEntryModeQFilter(value==null?null:(String)value,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
			//评估状态
			if ("estimatestatus_filter".equals(propName)) {
				filterTemp = getEstimateStatusQFilter(value==null?null:(String)value,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
			
			//完成时间
			if (value!=null && "acttimeselect".equals(propName)) {
		        Date startDate = null;
		        Date endDate = null;
		        String actTimeSelect = value.toString();
		        if ("D".equals(actTimeSelect)){
		        	startDate = scheme.getDate("acttime_filter_start"); 
		        	endDate = scheme.getDate("acttime_filter_end");
		        	 
		        }else {
		            startDate = getBeginDate(actTimeSelect);
		            endDate = getEndDate(actTimeSelect);
		        } 
		        filterTemp = getActTimeQFilter(startDate,endDate,entryEntity);
				filter = addfilter(filter, filterTemp);
			}
		}
		
		logger.info("cardfilter2="+(filter==null?"":filter.toString()));
		return filter;
	}

	
	 
	
	/**
	 * 根据卡片信息返单据数量
	 * @param scheme
	 * @return
	 */
	public static int getBillCountFromCard(DynamicObject scheme) {
		// Counts change lines matching a card: the headers are read in count mode, split into BOM
		// and route ids, and the entry, cop and route line counts are added. An exception is
		// logged and the count reached so far is returned.
		int count=0;
		try {
			//公共service代码
			String algoKey =  PlatFormQueryDataHelper.class.getName() + "getBillCountFromCard";
			QFilter ecoChangeBillfilterInfo = getEcoBillFiltersFromCard(scheme);
			if (ecoChangeBillfilterInfo==null) {
				return count;
			}
			QFilter[] qFilters = new QFilter[] {ecoChangeBillfilterInfo};
			//查询主单据
			DataSet bomEcoDs = QueryServiceHelper.queryDataSet(algoKey, "pdm_bom_eco", getECOBillSelectFields(true), qFilters, "id");
			try{
				Set<Long> ecoBomIdSet =new HashSet<Long>(128);
				Set<Long> ecoRouteIdSet =new HashSet<Long>(128);
				//组装成bomeco及routeeco两种类型
				Long ecoBomId,ecoRouteId;
				while (bomEcoDs.hasNext()) {
					Row arow = bomEcoDs.next();
					ecoBomId = arow.getLong("ecobomid");
					ecoRouteId = arow.getLong("ecorouteid");
					
					if (!(PlatformUtils.isNullLong(ecoBomId))) {
						ecoBomIdSet.add(ecoBomId);
					}
					if (!(PlatformUtils.isNullLong(ecoRouteId))) {
						ecoRouteIdSet.add(ecoRouteId);
					} 
				}
			{
				//1、查出ECOBom子数据,如不存在则返回空
				count+=getCountFromEcoEntry(scheme,ecoBomIdSet,"pdm_ecobom",false);
				//2、查出ECOBomCopf子数据,如不存在则返回空
				count+=getCountFromEcoEntry(scheme,ecoBomIdSet,"pdm_ecobom",true);
				//3、查出ECORoute子数据，如不存在则返回空
				count+=getCountFromEcoEntry(scheme,ecoRouteIdSet,"pdm_ecoroute",false);
			}
			}finally {
				if (bomEcoDs!=null)
					bomEcoDs.close();
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return count;
	}
	
	
	
	/**
	 * 取指定某个bom变更分录对应的合并行
	 * @param ecoBomId
	 * @param groupNo
	 * @param entryMode
	 * @return
	 */
	public static Set<Long> getEcoBomEntryAllGroupNoData(Long ecoBomId,String groupNo,String entryMode) {
		//公共service代码
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "getEcoBomEntryAllGroupNoData";
		// Lines of one ecobom that share the given group number. An empty entry mode means modes A
		// and E.
		QFilter filter= new QFilter("ecobomid", "=", ecoBomId);
		filter.and(new QFilter("entrygroupno", "=", groupNo));
		Set<String> entrymodeSet = new HashSet<String>(16);
		if (kd.bos.util.StringUtils.isEmpty(entryMode)) {
			entrymodeSet.add("A");entrymodeSet.add("E");
		}else {
			entrymodeSet.add(entryMode);
		}
		filter.and(new QFilter("entrymode", "in", entrymodeSet));
		QFilter[] qFilters = new QFilter[] {filter};
		String selectProperties = getEcoBomEntryDataSelectProperties();
		Set<Long> allIdSet =new HashSet<Long>(16);
		//查询bom子单明细
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecobom_entryf7", selectProperties, qFilters, "id");
		try{
			while (ds.hasNext()) {
				Row arow = ds.next();
				allIdSet.add(arow.getLong("entryid"));
			}
		}finally {
			if (ds!=null) {
				ds.close();
			}
		}
		return allIdSet;
	}
	
	/**
	 * Counts lines of one kind for the card. Only modes A, B and E are counted, because mode C
	 * lines are the after side of a B line and would otherwise be counted twice. An empty id set
	 * returns 0 without querying.
	 */
	private static int getCountFromEcoEntry(DynamicObject scheme,Set<Long> ecoBomIdSet,String ecoEntity,boolean isCopChange) {
		int count=0;
		if (ecoBomIdSet.isEmpty()) return count;
		//公共service代码
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "_getCountFromEcoEntry";
		// The line path picks both the card filter path and the count-mode select string.
		String entryEntity = getEntryEntity(ecoEntity,isCopChange);
		QFilter ecoEntryFilterInfo = getEcoBomFiltersByCard(scheme,ecoBomIdSet,entryEntity) ;
		
		String selectProperties = "";
		if ("pdm_ecoroute".equals(ecoEntity)) {
			selectProperties = getECORouteSelectFields(true);
		}else if ("pdm_ecobom".equals(ecoEntity)) {
			if (isCopChange) {
				selectProperties = getECOBomCopSelectFields(true);
			}else {
				selectProperties = getECOBomSelectFields(true);
			}
		}
		//查询bom子单明细取行数计数
		DataSet pdmEcoDataSet = QueryServiceHelper.queryDataSet(algoKey, ecoEntity, selectProperties, new QFilter[] {ecoEntryFilterInfo}, "");
		
		//签出变更前数据    
		DataSet changeBefore = pdmEcoDataSet.filter("entrymode in ('A','B','E') ").select(new String[] {"ecobomentryid"});
		//计数
		count =changeBefore.count("ecobomentryid",true);
		changeBefore.close();
		return count;
	}

	
	/**
	 * 根据bom 单据体ID取所有相同组ID的bom分录ID，包含本身
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	public static Set<Long> getEcoBomEntryAllGroupNoData(Set<Long> ecoBomEntryIdSet) {
		//公共service代码
		String algoKey =  PlatFormQueryDataHelper.class.getName() + "_getEcoBomEntryAllGroupNoData";
		Set<Long> allIdSet =new HashSet<Long>(16);
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select b.fentryid  ");
		sb.append(" from t_fmm_ecobomentry a  ");
		sb.append(" inner join t_fmm_ecobomentry b on a.fid  = b.fid and a.fentrygroupnos  = b.fentrygroupnos   ");
		sb.append(" where ");
		sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
		sb.append(" and a.fentrygroupnos <> ' ' ");
		sb.append(" and b.fentrymode in('A','E') ");
		sb.append(" and a.fentrymode in('A','E') ");
		//查询同组的bom子单明细
		DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb);
		try{
			while (ds.hasNext()) {
				Row arow = ds.next();
				allIdSet.add(arow.getLong("fentryid"));
			}
		}finally {
			if (ds!=null) {
				ds.close();
			}
		}
		return allIdSet;
	}
	
	/**
	 * Minimal property list for group lookups: the entry id, its mode and its group number.
	 */
	public static String getEcoBomEntryDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",entrymode ");
		sb.append(",entrygroupno ");
		return sb.toString();
	}
	

	 /**
     * 组装修页面中字段修改需要数据库批量修改的json值，返回json
     * @param changeTable 修改的表
     * @param changeField 修改的字段
     * @param changeValue 新值
     * @param oldDatas    已存在的json数据
     * @return
     */
    public static String genExtDBUpdateJson(String changeTable,String changeField,Object changeValue,String oldDatas) {
    	// Accumulates pending field changes as JSON of the form {table: {field: value}}. Tables
    	// outside the five listed ones (matched without regard to case) return the old JSON
    	// unchanged. For example old {"t_fmm_ecobomentry":{"a":1}} plus field b = 2 gives
    	// {"t_fmm_ecobomentry":{"a":1,"b":2}}; setting a again overwrites it.
    	if (!("t_pdm_bomecopentry".equalsIgnoreCase(changeTable) 
    			|| "t_fmm_ecobomentry".equalsIgnoreCase(changeTable)
    			||"t_fmm_ecobomcopentry".equalsIgnoreCase(changeTable)
    			||"t_pdm_ecorouteoperation".equalsIgnoreCase(changeTable)
    			||"t_pdm_ecorouteoperation_e".equalsIgnoreCase(changeTable)
    			)) {
			return oldDatas;
		}
    	
		//同一行的变更值会变成相同的json串
		JSONObject datas = null;
		if (kd.bos.util.StringUtils.isEmpty(oldDatas)) {
			datas = new JSONObject();
		} else {
			datas = JSON.parseObject(oldDatas);
		}
		JSONObject js = datas.getJSONObject(changeTable);
		if (js==null) {
			js = new JSONObject();
		}
		js.put(changeField, changeValue);
		
		datas.put(changeTable, js);
		return datas.toJSONString();
		
	}
    
	/**
	 * Column names of a DataSet, taken from its row meta.
	 */
	private static Set<String> getAllFields(DataSet ds) {
	    RowMeta rowMeta = ds.getRowMeta();
	    Field[] fields = rowMeta.getFields();
	    Set<String> allFieldName = new HashSet<String>(fields.length);
	    for (Field field : fields) {
	    	allFieldName.add(field.getName());
		}
	    return allFieldName;
	}
	
	/**
	 * Collects the DataSet column names (the map values) of one type map; names shared by several
	 * keys appear once.
	 */
	private static Set<String> getMapValue(Map<String,String> map){
		Set<String> fieldSet = new HashSet<String>(32);
		for(Map.Entry<String,String> maps:map.entrySet()) {
			String dataSetField = (String)maps.getValue();
			fieldSet.add(dataSetField);
		}
		return fieldSet;
	}

	
	
	
	
	/**
	 * Adds the named columns as null fields, then sets each column's type on the returned set's
	 * row meta so a later union sees matching types.
	 */
	private static DataSet addFields(DataSet ds,Set<String> fields,DataType dataType) {
		ds = ds.addNullField(fields.toArray(new String[fields.size()]));
		for (String field:fields) {
			ds.getRowMeta().getField(field).setDataType(dataType);
		}
		return ds;
	}
	
	/**
	 * Adds every map column the set lacks, with the type of the map it comes from, so the BOM, cop
	 * and route sets all carry the full column list before they are unioned. A null set stays
	 * null.
	 */
	private static DataSet addFields(DataSet ds) {
		if (ds!=null) {
			Set<String> fieldSetA = getAllFields(ds);
			Set<String> fieldSetB = getMapValue(MAP_LONG);
			fieldSetB.removeAll(fieldSetA);
			if (!fieldSetB.isEmpty()) {
				ds = addFields(ds,fieldSetB,DataType.LongType);
			}
			fieldSetB = getMapValue(MAP_STRING);
			fieldSetB.removeAll(fieldSetA);
			if (!fieldSetB.isEmpty()) {
				ds = addFields(ds,fieldSetB,DataType.StringType);
			}
			fieldSetB = getMapValue(MAP_DATE);
			fieldSetB.removeAll(fieldSetA);
			if (!fieldSetB.isEmpty()) {
				ds = addFields(ds,fieldSetB,DataType.DateType);
			}
			fieldSetB = getMapValue(MAP_BOOLEAN);
			fieldSetB.removeAll(fieldSetA);
			if (!fieldSetB.isEmpty()) {
				ds = addFields(ds,fieldSetB,DataType.BooleanType);
			}
			fieldSetB = getMapValue(MAP_BIGDECIMAL);
			fieldSetB.removeAll(fieldSetA);
			if (!fieldSetB.isEmpty()) {
				ds = addFields(ds,fieldSetB,DataType.BigDecimalType);
			}
		}
		return ds;
	}
	
	
	/**
	 * Empty set with every map column: the Long columns come from the builder's row meta and the
	 * rest are added as typed null fields. It includes createtime, id and pentry, so the later
	 * sort and cache work when no lines were found.
	 */
	private static DataSet buildNullDataSet() {
		Algo algo = Algo.create(PlatFormQueryDataHelper.class.getName());
		List<String> fieldList = new ArrayList<String>(32); 
		List<DataType> dataTypeList = new ArrayList<DataType>(32);
		for(Map.Entry<String,String> maps:MAP_LONG.entrySet()) {
			fieldList.add(maps.getValue());
			dataTypeList.add(DataType.LongType);
        }
		DataSetBuilder dsBuilder = algo.createDataSetBuilder(new RowMeta(fieldList.toArray(new String[fieldList.size()]),dataTypeList.toArray(new DataType[dataTypeList.size()])));
		
		DataSet ds = dsBuilder.build();
		Set<String> fieldSetB = getMapValue(MAP_STRING);
		ds = addFields(ds,fieldSetB,DataType.StringType);  
		fieldSetB = getMapValue(MAP_DATE);
		ds = addFields(ds,fieldSetB,DataType.DateType);
		fieldSetB = getMapValue(MAP_BOOLEAN);
		ds = addFields(ds,fieldSetB,DataType.BooleanType);
		fieldSetB = getMapValue(MAP_BIGDECIMAL);
		ds = addFields(ds,fieldSetB,DataType.BigDecimalType);
		return ds;
		
	}
	 
	
	/**
	 * Both inputs are first completed with the map columns. If one is null the other is returned
	 * as is. Otherwise both are projected onto dsBom's column set so the union sees the same
	 * columns in the same order; a column present only in dsRoute is dropped by that projection.
	 */
	private static DataSet mergeDataSet(DataSet dsBom,DataSet dsRoute) {
		dsBom = addFields(dsBom);
		dsRoute = addFields(dsRoute);
		if (dsBom==null && dsRoute==null) {
			return buildNullDataSet();
		}else if (dsBom==null) {
			return dsRoute;
		}else if (dsRoute==null) {
			return dsBom;
		}
		
		Set<String> fieldSet = getAllFields(dsBom);
		String[] allFieldArray = fieldSet.toArray(new String[fieldSet.size()]);
		dsBom = dsBom.select(allFieldArray);//包含的字段不一致，取大字段集 
		dsRoute = dsRoute.select(allFieldArray);
		
		return dsBom.union(dsRoute);
	}
	
	/**
	 * 扩展返回dataset结果处理
	 * @param dataSet
	 * @param oldExtPlugin
	 * @return
	 */
	private static DataSet extDataSetResultDeal(DataSet dataSet,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin){
		// The old extension is cast to its abstract base and replaces the set directly; the
		// proxy's first result is used otherwise. A null result from either keeps the merged set.
		DataSet ds=null;
		//增加二开扩展处理
		if (oldExtPlugin!=null) {
			ds = ((AbstractEcoBomPlatFormQueryFilterExtPlugin)oldExtPlugin).dealDataSetResult(dataSet);
		}else if (newExtPlugin!=null) {
			List<DataSet> listData = newExtPlugin.callReplace(ext->((IEcoPlatFormQueryExt)ext).dealDataSetResult(dataSet));
			ds = getFirstExtDataSet(listData);
		}
		if (ds!=null) {
			return ds;
		}
		return dataSet;
	}
	
	/**
	 * Extra grid-to-column mappings from an extension. Without any extension the result is an
	 * empty map; an extension may also return null, which callers check.
	 */
	private static Map<String,String> extLoadDataFiedlMapDeal(Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin){
		//增加二开扩展处理
		if (oldExtPlugin!=null) {
			return ((AbstractEcoBomPlatFormQueryFilterExtPlugin)oldExtPlugin).dealLoadDataExtFieldMap();
		} else if (newExtPlugin!=null) {
			List<Map<String, String>> listData = newExtPlugin.callReplace(ext->((IEcoPlatFormQueryExt)ext).dealLoadDataExtFieldMap());
			return getFirstExtMap(listData);
		}
		return new HashMap<String,String>(16);
	}
	
	/**
	 * 通过表单界面上的字段名称，取对应的dataset中字段
	 * @param gridFieldNumber
	 * @return
	 */
	public static String getDataSetFieldNumberByGrid(String gridFieldNumber,Object oldExtPlugin,PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
		// Resolves a grid field to its DataSet column by looking in the decimal, boolean, date,
		// long and string maps in that order, then in the extension map. An unknown name maps to
		// itself; for example parentmaterial gives proentrymaterialid and foo gives foo.
		String value = MAP_BIGDECIMAL.get(gridFieldNumber);
		if (kd.bos.util.StringUtils.isEmpty(value)) {
			//如果key不存在，则从其它map中取
			value = MAP_BOOLEAN.get(gridFieldNumber);
		}
		if (kd.bos.util.StringUtils.isEmpty(value)) {
			//如果key不存在，则从其它map中取
			value = MAP_DATE.get(gridFieldNumber);
		}
		if (kd.bos.util.StringUtils.isEmpty(value)) {
			//如果key不存在，则从其它map中取
			value = MAP_LONG.get(gridFieldNumber);
		}
		if (kd.bos.util.StringUtils.isEmpty(value)) {
			//如果key不存在，则从其它map中取
			value = MAP_STRING.get(gridFieldNumber);
		}
		if (kd.bos.util.StringUtils.isEmpty(value)) {
			//如果key不存在，则从其它map中取 
			Map<String,String> extFieldMap = extLoadDataFiedlMapDeal(oldExtPlugin,newExtPlugin);
			if (extFieldMap!=null) {
				value = extFieldMap.get(gridFieldNumber);
			}
		}
		if (kd.bos.util.StringUtils.isEmpty(value)) {//最后还为空时复制自身
			value=gridFieldNumber;
		}
		return value;
	}
	/**
	 * 扩展取第一个返回值
	 * @param listData
	 * @return
	 */
	private static QFilter getFirstExtQFilter(List<QFilter> listData) {
		// Only the first result of a callReplace list is used; a null or empty list gives null,
		// which every caller treats as no extension result.
		return listData !=null && !listData.isEmpty()?listData.get(0):null;
	}
	
	private static Map<String, String> getFirstExtMap(List<Map<String, String>> listData){
		return listData !=null && !listData.isEmpty()?listData.get(0):null;
	}
	
	private static DataSet getFirstExtDataSet(List<DataSet> listData){
		return listData !=null && !listData.isEmpty()?listData.get(0):null;
	}
	
	
}
