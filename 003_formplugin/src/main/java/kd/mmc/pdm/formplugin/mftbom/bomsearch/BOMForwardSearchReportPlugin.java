/*
 * Builds the rows of a forward BOM lookup report. The parent material, BOM version, demand
 * quantity and expansion options come from the report filter, or from a dash-separated key passed
 * as obj, and become query conditions on pdm_mftbom. Rows then come from one of two sources:
 * expansion through BomForwardSearchBusiness, or, when a config code is given but no BOM matches,
 * a product-configuration result parsed into a data set with the same row layout. Header filters
 * typed by the user are then turned into one filter expression, with material, feature type and
 * config code numbers or names first resolved to ids. query writes the instance fields
 * showTypeTmp, isLeaf and demandCount, and getColumns reads showTypeTmp, so column hiding follows
 * the last query run on this instance.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

/**
 * @description: BOM正向查询报表插件
 */
public class BOMForwardSearchReportPlugin extends AbstractReportListDataPlugin {
    /**日志实例*/
    private static final Log logger = LogFactory.getLog(BOMForwardSearchReportPlugin.class);
    /**临时展开类型*/
    private String showTypeTmp = null;
    /** 下级展开类型   true：展开所有下级     false：展开直接下级*/
    private String isLeaf = "false";
    /**物料可用数量*/
    private BigDecimal demandCount = BigDecimal.ONE;
    /**
     * Reads the filter values first, lets obj override them, builds the BOM conditions, fills the
     * set from one of two paths, then applies header filters and the sort order.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filterInfo = param.getFilter();

        //查询日期
        Date searchDate = filterInfo.getDate("searchdate");
        //物料
        DynamicObject materialObj=filterInfo.getDynamicObject("materialno");
        //使用组织
        DynamicObject orgObj = filterInfo.getDynamicObject("org");
        //bom版本
        DynamicObject bomVerObj=filterInfo.getDynamicObject("bomversion");
        //bom用途页签
        DynamicObject bomExpandConfigObj=filterInfo.getDynamicObject("bomexpandconfig");
        //配置代码
        DynamicObject configcodeObj=filterInfo.getDynamicObject("configcode");
        //替代料
        DynamicObject insteadObj=filterInfo.getDynamicObject("insteadnum");
        //展开类型  第一级展开，逐级展开，单层展开
        String  showtype = filterInfo.getString("showtype");
        // 可用数量取前台值
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
        // Only a positive quantity replaces the field; null, zero or a negative value keeps the
        // value already held, which starts at one.
        if (demandCountTmp != null && demandCountTmp.compareTo(BigDecimal.ZERO) > 0) {
            demandCount = demandCountTmp;
        }
        // 层次
        int levelCount = filterInfo.getInt("levelcount");
        // Kept in a field so getColumns, which is called separately, can hide columns for type B.
        showTypeTmp = showtype;

        //是否展开至末级
        boolean isshowlast =filterInfo.getBoolean("isshowlast");

        //采购优先展开
        boolean purchaseexpand = true;
        // When the filter has no such property, purchase-first expansion stays true and jump-level
        // expansion stays false.
        if(filterInfo.containProp("purchaseexpand")){
            purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }
        //跳层展开
        boolean jumplevelexpand = false;
        if(filterInfo.containProp("jumplevelexpand")){
            jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
        }
        String materialId = materialObj == null ? null : String.valueOf(materialObj.get("id"));
        // With no version chosen the id is "0", which later skips the version-validity check.
        String versionId = bomVerObj == null ? "0" : String.valueOf(bomVerObj.get("id"));
        String rondomId = "";
        // obj is a dash-separated key: three parts give material and version, four also give
        // quantity (part 2) and random id (part 3), and five or more also set isLeaf from the last
        // part; e.g. "100-200-5-abc-true" gives material 100, version 200, quantity 5, random id
        // abc and isLeaf "true".
        if (obj != null) {
            String info = obj.toString();
            String[] parts = info.split("-");
            if ((parts != null) && (parts.length > 2)) {
                materialId = parts[0];
                versionId = parts[1];
            }
            if ((parts != null) && (parts.length > 3)) {
                materialId = parts[0];
                versionId = parts[1];
                demandCount = new BigDecimal(parts[2]);
                rondomId = parts[3];
            }
            if ((parts != null) && (parts.length > 4)) {
                demandCount = new BigDecimal(parts[2]);
                rondomId = parts[3];
                isLeaf = parts[parts.length - 1];
            }
        }
        // Outside type "A" the quantity is the filter value as it stands, replacing both the
        // positive check above and any quantity taken from obj.
        if (!"A".equals(showtype)) {
            demandCount = demandCountTmp;
        }
        // With no expansion config chosen, the id -1 is passed to the lookup.
        Map<String, TreeMap<Integer, Object>> bomExpandMap= BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj == null ? -1 : bomExpandConfigObj.getLong("id"));
        //获取正向展开页面的配置信息
        DynamicObject matObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(materialId), "bd_material","id,configproperties");
        // Read from matObj. With no material it is "1", and the
        // config code condition is left out.
        String configproperties = matObj == null ? "1" : matObj.getString("configproperties");
        // Purpose, version rule and the BOM types allowed for that purpose are derived from the
        // material, config code and expansion config; bomTypeSet feeds the type condition below.
        String purpose = BOMExpandConfigBusiness.getPurPose(matObj,configcodeObj,0L);
        String verConfig=BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        Set<Long> bomTypeSet=BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap,purpose);
        //查询条件1：bom母件
        QFilter material = new QFilter("materialid", "=",Long.parseLong(materialId));
        //查询条件2：bom单据类型
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        //查询条件3：bom版本
        QFilter version = new QFilter("version", "=", Long.parseLong(versionId));
        //查询条件3：bom版本有效
        long bomVerId=Long.parseLong(versionId);
        // Version 0 means none was chosen and is not checked; a chosen version that is not enabled
        // on the search date is replaced by version -1, so the BOM conditions match nothing.
        if(bomVerId !=0){
            boolean isVerEnable = BOMVersionFilterBusiness.isVerEnable(Long.parseLong(versionId),searchDate,"");
            if (!isVerEnable){
                version = new QFilter("version", "=", -1L);
            }
        }
        //判断是否存在配置代码，存在就加上此条件
        QFilter configCode = new QFilter("configuredcode", "=", configcodeObj==null?0L : configcodeObj.get("id"));
        //查询条件4：生效日期
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        //查询条件5：失效日期
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        //查询条件6：替代料
        QFilter replah = new QFilter("replaceno", "=", insteadObj==null? 0L : insteadObj.get("id"));

        QFilter enable = new QFilter("enable", "=", "1");
        //查询条件5：单据状态已审核
        QFilter status = new QFilter("status", "=", "C");
        // 基础资料的数据权限过滤
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
        // allDataFilter holds the conditions that name no specific BOM; globalDataFilter adds
        // version, type, parent material and, where it applies, the config code, and both go to
        // the expansion.
        QFilter[] allDataFilter =new QFilter[]{status,enable,effect,invalid,ids};

        QFilter[] globalDataFilter =null;
        // allDataFilter is not reassigned, so it keeps its five conditions while globalDataFilter
        // grows.
        globalDataFilter = (QFilter[])ArrayUtils.add(allDataFilter,version);
        globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter,bomType);
        globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, material);
        // The config code condition is used only when a config code was chosen and
        // configproperties is neither empty nor "1".
        if (configcodeObj!=null && !"".equals(configproperties) && !"1".equals(configproperties)) {
            globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, configCode);
        }

        // Receives the isLeaf and demandCount values settled above, together with the expansion
        // options read from the filter.
        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(isLeaf,demandCount,false,bomExpandConfigObj,purchaseexpand, purpose, levelCount, jumplevelexpand);

        DataSet set= null;
        // 配置代码不为空走下面逻辑
        if (configcodeObj != null){
            // 如果没有符合条件的数据  走pc正向查询  1.PLM特征正向展开（存在多版本，多替代，多父项）
            if ("true".equals(isLeaf) || QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)){
                // Reached when isLeaf is "true" or when at least one BOM meets every condition in
                // globalDataFilter; the product-config path below runs only when neither holds.
                set = forwardBusiness.getDataSet(allDataFilter,globalDataFilter,showtype,isshowlast,searchDate,insteadObj,rondomId,verConfig,Long.parseLong(versionId));
            } else {
                // PC正向查询  2.千人千面（仅存在单版本、单阶主资源、无非阶层物料）
                List<Long> list=new ArrayList<>();
                // configcodeObj is non-null on this branch, so the list always holds its id.
                list.add(configcodeObj==null? -1L:configcodeObj.getLong("id"));
                // The parameters are sent as a JSON string; org falls back to -1 and replaceNo to
                // 0 when nothing was chosen.
                JSONObject params = new JSONObject();
                params.put("searchTime", searchDate);
                params.put("isNeedProRoute",false);
                params.put("model","model_pdm");
                params.put("configCodeList",list);
                params.put("org",orgObj==null ? -1L : orgObj.getLong("id"));
                params.put("matId", Long.parseLong(materialId));
                params.put("bomVer",Long.parseLong(versionId));
                params.put("replaceNo",insteadObj==null? 0L :insteadObj.get("id"));
                // 增加参数给千人千面，确定下级物料资源
                params.put("purchaseExpand",purchaseexpand);
                // num is demandCount as settled above, so outside type "A" it is the filter
                // quantity.
                params.put("num",demandCount);
                params.put("levelCount",levelCount);
                params.put("jumplevelExpand",jumplevelexpand);
                JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
                // 需要和pc正向的DataSet保持列信息一致
                RowMeta rowMeta = getRowMeta(forwardBusiness);
                long configCodeId = configcodeObj==null? 0L:configcodeObj.getLong("id");
                // 解析预配置的接口返回JSONObject，返回DataSet
                BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
                // Parsing uses the column layout of an empty BOM query, so this set has the same
                // columns as the expansion path and the header filters below work on either.
                set = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
                // 千人千面物料展开后汇总
                if("B".equals(showtype)){
                    // For type B, rows are grouped by the business's comma-separated summary
                    // columns with commonused summed, then ordered by entrymaterialId.
                    String showItems = forwardBusiness.getShowTogeterItems();
                    set = set.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[]{"entrymaterialId"});
                }
            }
        } else {
            // PLM特征正向展开
            set = forwardBusiness.getDataSet(allDataFilter,globalDataFilter,showtype,isshowlast,searchDate,insteadObj,rondomId,verConfig,Long.parseLong(versionId));
        }

        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        List<QFilter> headFilters = filter.getHeadFilters();
        // s gathers one expression per header filter, joined with AND; flag records that some
        // filter could not be translated.
        String s="";
        Boolean flag = false;
        //数据过滤
        if (!headFilters.isEmpty()){
            for(QFilter qFilter2:headFilters)
            {
                // Each known column yields partSql; a column not listed, or materialid,
                // materialname, bomlevel or level outside type "A", leaves it empty.
                String partSql="",field=qFilter2.getProperty();
                //物料属性
                if("entrymaterialattr".equals(field)){
                    //正常条件
                    partSql = qFilter2.toString();
                }
                //母件
                else if("materialid".equals(field)&&"A".equals(showtype)){
                    // Material, feature type and config code columns hold ids, so the typed number
                    // or name is first looked up in the named entity and turned into an id list.
                    partSql = getMaterialSql(qFilter2,"bd_material","materialid","number");
                }
                //子件
                else if("entrymaterialid".equals(field)){
                    partSql = getMaterialSql(qFilter2,"bd_material","entrymaterialid","number");
                }
                //母件名称
                else if("materialname".equals(field)&&"A".equals(showtype)){
                    partSql = getMaterialSql(qFilter2,"bd_material","materialname","name");
                }
                //子件名称
                else if("entrymaterialname".equals(field)){
                    partSql = getMaterialSql(qFilter2,"bd_material",  "entrymaterialname","name");
                }
                //特征类型
                else if("featuretype".equals(field)){
                    partSql = getMaterialSql(qFilter2, "mpdm_featuretype",  "featuretype","number");
                }
                //特征类型名称
                else if("featuretypename".equals(field)){
                    partSql = getMaterialSql(qFilter2,"mpdm_featuretype",  "featuretypename","name");
                }
                //配置代码
                else if("entryconfigcode".equals(field)){
                    partSql = getMaterialSql(qFilter2, "bd_configuredcode", "entryconfigcode","number");
                }
                else if("entryqtytype".equals(field)){
                    //正常条件
                    partSql = qFilter2.toString();
                }
                //bom层次
                else if("bomlevel".equals(field)&&"A".equals(showtype)){
                    partSql = getOperation(qFilter2,field,partSql);
                }
                else if("level".equals(field)&&"A".equals(showtype)){
                    partSql = getOperation(qFilter2,field,partSql);
                }

                //拼接sql
                if("".equals(partSql)){
                    // The first untranslated filter ends the loop, so later header filters are not
                    // looked at.
                    flag =true;
                    break;
                }else{
                    if(!"".equals(s)){
                        // E.g. two filters give "entrymaterialid in (11) AND featuretype in (-1)".
                        s = s +" AND "+partSql;
                    }else{
                        s = partSql;
                    }
                }
            }
        }

        // With flag set under type "A", only rows whose materialid is 0 are kept. Outside type
        // "A" the flag comes from a column that type hides (its rows have no materialid), and
        // the conditions gathered before the break still apply.
        if(flag&&"A".equals(showtype)){
            set= set.filter("materialid = 0 ");
        }else if(!"".equals(s)){
            set=set.filter(s);
        }
        //排序
        if(queryParam.getSortInfo() != null){
            // The sort info is passed as a single orderBy expression.
            return set.orderBy(new String[]{queryParam.getSortInfo()});
        }
        return  set;
    }

    /**
     * Maps "is null" to field = "" and "not null" to field != ""; any other comparison is used as
     * the filter prints it. Called only for bomlevel and level under type "A".
     */
    private String  getOperation(QFilter qFilter2,String field,String partSql){
        if(qFilter2.getCP().contains("is null")){
            qFilter2= new QFilter(field, "=", "");
            partSql= qFilter2.toString();
        }else if(qFilter2.getCP().contains("not null")){
            qFilter2= new QFilter(field, "!=", "");
            partSql= qFilter2.toString();
        }else{//正常的处理
            partSql= qFilter2.toString();
        }
        return  partSql;
    }

    /**
     * 根据过滤条件查询对应的id转换成sql语句
     * @param qFilter 过滤条件
     * @param entityName 表单编码
     * @param filed  匹配的字段
     * @param filterField 查询表单的过滤字段
     * @return
     */
    public String getMaterialSql(QFilter qFilter,String entityName,String filed,String filterField){
        String retPartSql="";
        StringBuilder partSql = new StringBuilder();
        //筛选条件为空
        if(qFilter.getCP().contains("is null")){
            // "is null" is read as id 0 and "not null" as any positive id, with no lookup.
            return filed + " = 0";
        }else if(qFilter.getCP().contains("not null")){
            return filed + " > 0";
        }else{
            // 修改这个字段为编码或名称
            qFilter.__setProperty(filterField);

            // The filter's property is switched to filterField (number or name) so the same
            // comparison runs against the lookup entity; this changes qFilter, the caller's header
            // filter object.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (nests != null) {
                // Nested filters are cleared and added again one by one with the renamed property,
                // each keeping its own join operator.
                qFilter.clearNests();
                for (QFilter.QFilterNest qFilterNest : nests) {
                    QFilter filter = qFilterNest.getFilter();
                    filter.__setProperty(filterField);
                    qFilter.addFirstNest(filter, qFilterNest.getOp());
                }
            }

            //获取id值
            DynamicObjectCollection dynamicObject = QueryServiceHelper.query(entityName,"id",qFilter.toArray());
            // Only the id of each matching record is read, as a string.
            Iterator<DynamicObject> iterator = dynamicObject.iterator();
            List<String> longs = new ArrayList<>();
            while(iterator.hasNext()){
                DynamicObject next = iterator.next();
                longs.add(next.getString("id"));
            }

            // Builds, for example, "entrymaterialid in (11,12)", or "in (11)" for a single id. If
            // no id matches, it is "entrymaterialid in (-1)".
            if(!longs.isEmpty()){
                partSql.append(filed);
                partSql.append(" in (");
                if(longs.size()==1){
                    partSql.append(longs.get(0));
                    retPartSql=partSql.toString();
                }else{
                    // Each id is followed by a comma and the last comma is then cut, so 11,12,
                    // becomes 11,12 before the closing bracket.
                    for(String aLong : longs){
                        partSql.append(aLong);
                        partSql.append(",");
                    }
                    retPartSql=partSql.toString();
                    retPartSql=retPartSql.substring(0, retPartSql.length()-1);
                }
                retPartSql+=")";
            }else{
                // No match keeps no row, in every expansion type.
                retPartSql = filed + " in (-1)";
            }
        }
        // Every path gives a non-empty expression, so these columns never set the caller's flag.
        return retPartSql;
    }

    /**
     * @Description 构建结构化的DataSet对象
     * @param forwardBusiness
     * @return RowMeta
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        // 查询条件
        String formNum = "pdm_mftbom";
        // The select list adds randomId, a fresh dash-free UUID joined to version, and tmpver to
        // the business's select items.
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");
        selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";
        // 查询到一个空的dataSet，并得到结构化dataSet
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems
                , new QFilter[]{new QFilter("id", "=", -1L)}, null).orderBy(new String[]{"entrySeq"});
        // With id = -1 the query is used only for its column layout; the set is closed as soon as
        // the meta is read.
        RowMeta rowMeta = dataSet.getRowMeta();
        dataSet.close();
        return rowMeta;
    }

    /**
     * @return 处理隐藏的列,当展开类型为B时应该隐藏列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Hiding depends on showTypeTmp from the last query on this instance; before any query it
        // is null and nothing is hidden.
        List hideCol = new ArrayList(columns.size());
        if ("B".equals(showTypeTmp)) {
            for (int i = 0; i < columns.size(); i++) {
                AbstractReportColumn reportCol = columns.get(i);
                String dataIndex = (String)reportCol.createColumn().get("dataIndex");
                // Seven columns are dropped for type B: both level columns, parent material id and
                // name, quantity numerator and denominator, and basedatapropfield.
                if (("level".equals(dataIndex)) || ("bomlevel".equals(dataIndex)) || ("basedatapropfield".equals(dataIndex)) || ("entryqtynumerator".equals(dataIndex)) || ("entryqtydenominator".equals(dataIndex)) || ("materialid".equals(dataIndex)) || ("materialname".equals(dataIndex))){
                    hideCol.add(reportCol);
                }
            }
            // Matches are collected first and removed after the loop, so the list is not changed
            // while it is walked by index.
            columns.removeAll(hideCol);
        }
        return super.getColumns(columns);
    }
}
