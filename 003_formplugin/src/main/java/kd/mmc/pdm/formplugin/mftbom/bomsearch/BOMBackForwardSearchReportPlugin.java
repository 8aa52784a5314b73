/*
 * Runs a reverse search over manufacturing BOMs: given a material or feature type, it finds the
 * BOMs that use it, as of a search date. query reads the report filter, or the JSON parameters of
 * a clicked tree node when obj is non-null, and builds QFilter arrays. It hands them to
 * BomBackwardSearchBusiness, then applies the user's header filters and sort through headFilter.
 * Display type "C" is stored in showTypeTmp by query and read later by getColumns. That link, plus
 * demandCount and isLeaf kept as fields, means query must run before getColumns, and values can
 * carry over between calls on one instance.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;

/**
 * 反向查询插件类
 */
public class BOMBackForwardSearchReportPlugin extends AbstractReportListDataPlugin {

    /**
     * Stays "false" unless a tree node supplies an isLeaf value, and is never reset once set.
     */
    private String isLeaf = "false";
    /**
     * Written by query and read by getColumns; before any query it is null, so no columns are
     * hidden.
     */
    private String showTypeTmp = null;
    /**
     * Defaults to 1 and is replaced only by a positive demandcount filter or a non-empty usesCount
     * from a node.
     */
    private  BigDecimal demandCount = new BigDecimal("1");

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filterInfo = param.getFilter();

        //查找时间
        Date searchDate = filterInfo.getDate("searchdate");
        //第一层级物料
        DynamicObject materialObj = (DynamicObject)filterInfo.getDynamicObject("materialno");
        DynamicObject orgObj = (DynamicObject)filterInfo.getDynamicObject("org");

        DynamicObject bomVerObj = (DynamicObject)filterInfo.getDynamicObject("bomversion");
        DynamicObject bomExpandConfigObj = (DynamicObject)filterInfo.getDynamicObject("bomexpandconfig");
        DynamicObject insteadObj = (DynamicObject)filterInfo.getDynamicObject("insteadnum");
        DynamicObject featureTypeObj = (DynamicObject)filterInfo.getDynamicObject("featuretypeid");
        // A zero, negative or missing quantity keeps the previous demandCount rather than
        // resetting it.
        BigDecimal demandCountTmp=filterInfo.getBigDecimal("demandcount");
        if (demandCountTmp!=null&&demandCountTmp.compareTo(BigDecimal.ZERO)>0){
            demandCount = demandCountTmp;
        }

        int levelCount = filterInfo.getInt("levelcount");
        String showtype = filterInfo.getString("showtype");
        showTypeTmp = showtype;

        boolean isshowlast = filterInfo.getBoolean("isshowlast");

        // A missing expansion config is passed as id -1; the BOM types used in the type filter
        // come from this config.
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj == null ? -1 : bomExpandConfigObj.getLong("id"));
        BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);

        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomType(bomExpandMap);

        long materialId = materialObj == null ? 0 : materialObj.getLong("id");
        long versionId = bomVerObj == null ? 0 : bomVerObj.getLong("id");
        String auxproperty = "";
        String rondomId = "";
        String nodeType = "material";
        // A non-null obj is a node being expanded, and its values override the filter's material
        // and version. Missing or non-numeric objectId or version makes Long.parseLong throw.
        if (obj != null) {
            JSONObject nodeParams = JSONObject.parseObject(obj.toString());
            materialId = Long.parseLong(nodeParams.getString("objectId"));
            versionId = Long.parseLong(nodeParams.getString("version"));
            auxproperty = nodeParams.getString("auxproperty");
            nodeType = nodeParams.getString("nodeType");
            rondomId = nodeParams.getString("childNum");

            String usesCount=nodeParams.getString("usesCount");
            if (usesCount!=null&&!"".equals(usesCount)){
                demandCount = new BigDecimal(usesCount);
            }

            if(nodeParams.getString("isLeaf")!=null){
                isLeaf = nodeParams.getString("isLeaf");
            }
        }
        // A version not enabled at searchDate becomes -1, so the version condition matches no BOM
        // entry; 0 means no version was chosen and is not checked.
        if (versionId != 0) {
            boolean verEnabled = BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "");
            if (!verEnabled) {
                versionId = -1;
            }
        }

        QFilter ids = orgObj == null ? null : BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
        QFilter material = new QFilter("entry.entrymaterialid", "=", materialId);
        QFilter bomType = new QFilter("type", "in",bomTypeSet);
        QFilter version = new QFilter("entry.entryversion", "=", versionId);
        // An empty or null auxiliary property becomes 0, but this condition is only added to the
        // material filters when a value exists.
        QFilter auxp = new QFilter("entry.entryauxproperty", "=", auxproperty == null || "".equals(auxproperty) ? 0L : Long.parseLong(auxproperty));
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");

        // Without an organization, every filter array starts empty, so no status, enable, date,
        // type or org conditions apply.
        QFilter[] allDataFilter = new QFilter[0];
        if (null != orgObj) {
            allDataFilter = new QFilter[]{status, enable, effect, invalid, bomType, ids};
        }
        QFilter[] matDataFilter = null;
        QFilter[] featureDataFilter = null;
        // The material filters share the base array, while the feature filters get their own copy.
        // Each then gains its own extra conditions below.
        matDataFilter = allDataFilter;
        BomBackwardSearchBusiness backwardSearchBusiness = new BomBackwardSearchBusiness(isLeaf,demandCount,false,levelCount, bomExpandConfigObj);
        featureDataFilter = allDataFilter.clone();

        // Collects feature types linked to the material, so BOMs that use the material through a
        // feature type are also found.
        Set<Long> matIdSet = new HashSet<>(16);
        Set<Long> featureTypeSet = new HashSet<>(16);
        if(materialId!=0){
            matIdSet.add(materialId);
            Set<Long> featureTypeSetA = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);
            if(featureTypeSetA!=null&&!featureTypeSetA.isEmpty())featureTypeSet.addAll(featureTypeSetA);
        }


        // For a feature-type node, materials of the filter's feature type are added to matIdSet,
        // and the feature type itself to featureTypeSet.
        if ("featureType".equals(nodeType)) {
            long featureTypeId =  featureTypeObj==null?0:featureTypeObj.getLong("id");
            if(featureTypeId!=0){

                Set<Long> matIdSetA = backwardSearchBusiness.getFeatureTypeByMat(featureTypeId);
                featureTypeSet.add(featureTypeId);
                if(matIdSetA!=null&&!matIdSetA.isEmpty()){
                    matIdSet.addAll(matIdSetA);
                }
            }
            String matId = materialObj == null ? null : materialObj.getString("id");

            // When the node id differs from the filter material, the material condition becomes
            // -1. For example, filter material 100 and node objectId 200 give a condition that
            // matches no entry, so only the feature-type path returns rows.
            if (matId == null||(matId!=null&&!matId.equals(materialId+""))) {
                material = new QFilter("entry.entrymaterialid", "=", -1L);
            }
        }
        QFilter featureType = new QFilter("entry.featuretype", "in",  featureTypeSet);
        // With no feature types, the feature condition is swapped for entry.id = -1, so the
        // feature branch returns nothing.
        if (featureTypeSet.isEmpty()) {
            featureType = new QFilter("entry.id", "=", -1L);
        }

        matDataFilter = ArrayUtils.add(matDataFilter,material);
        matDataFilter = ArrayUtils.add(matDataFilter,version);
        if (auxproperty != null&&!"".equals(auxproperty)) {
            matDataFilter = ArrayUtils.add(matDataFilter,auxp);
        }
        featureDataFilter = ArrayUtils.add(featureDataFilter, featureType);
        // Passes the base, material and feature filter arrays, plus matIdSet and the checked
        // versionId, to the business class, which builds the result.
        DataSet set = backwardSearchBusiness.getDataSet(allDataFilter, matDataFilter, featureDataFilter,showtype, isshowlast,  searchDate, insteadObj,
                 rondomId,true,matIdSet,versionId);
        return headFilter(set, showtype);
    }

    /**
     * 对头部过滤条件的加工
     */
    public DataSet headFilter(DataSet set, String showtype) {
        // Builds one AND-joined filter string from the grid header filters and applies it to the
        // result set.
        ReportQueryParam queryParam = this.getQueryParam();
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        String filterSql = "";
        // Set when a header filter yields no condition. The loop then stops, and later header
        // filters are ignored.
        Boolean flag = false;
        if (!headFilters.isEmpty()) {
            for (QFilter headFilterItem : headFilters) {
                String partSql = "";
                String field = headFilterItem.getProperty();
                // Material and feature-type filters are turned into id lists by getMaterialSql.
                // Entry-level fields and level give no condition when showtype is "C".
                if ("materialattr".equals(field)) {
                    partSql = headFilterItem.toString();
                } else if ("materialid".equals(field)) {
                    partSql = getMaterialSql(headFilterItem, "bd_material", "materialid", "number");
                } else if ("entrymaterialid".equals(field) && !"C".equals(showtype)) {
                    partSql = getMaterialSql(headFilterItem, "bd_material", "entrymaterialid", "number");
                } else if ("materialname".equals(field)) {
                    partSql = getMaterialSql(headFilterItem, "bd_material", "materialname", "name");
                } else if ("entrymaterialname".equals(field) && !"C".equals(showtype)) {
                    partSql = getMaterialSql(headFilterItem, "bd_material", "entrymaterialname", "name");
                } else if ("featuretype".equals(field) && !"C".equals(showtype)) {
                    partSql = getMaterialSql(headFilterItem, "mpdm_featuretype", "featuretype", "number");
                } else if ("featuretypename".equals(field) && !"C".equals(showtype)) {
                    partSql = getMaterialSql(headFilterItem, "mpdm_featuretype", "featuretypename", "name");
                } else if ("entryqtytype".equals(field)) {
                    partSql = headFilterItem.toString();
                } else if ("level".equals(field) && !"C".equals(showtype)) {
                    partSql = getOperation(headFilterItem, field, partSql);
                }
                // A material number or name that matches no material becomes materialid = 0
                // instead of an empty part, so the loop goes on.
                if ("".equals(partSql) && ("materialid".equals(field) || "materialname".equals(field))) {
                    partSql = "materialid = 0";
                }

                // Any field not handled above also ends up here with an empty part.
                if ("".equals(partSql)) {
                    flag = true;
                    break;
                }
                if (!"".equals(filterSql)) {
                    filterSql += " AND " + partSql;
                } else {
                    filterSql = partSql;
                }
            }
        }
        //没有匹配的结果数据
        if (flag && !"C".equals(showtype)) {
            // Per the comment above, materialid = 0 marks that nothing matched. With showtype "C"
            // this branch is skipped, and only the parts gathered before the break are applied.
            set = set.filter("materialid = 0 ");
        } else if (!"".equals(filterSql)) {
            set = set.filter(filterSql);
        }
        // 排序字段
        if (queryParam.getSortInfo() != null) {
            // The sort info string is passed straight to orderBy as one sort expression.
            return set.orderBy(new String[]{queryParam.getSortInfo()});
        }
        return set;
    }

    /**
     * 处理 null 等操作
     */
    private String getOperation(QFilter headFilterItem, String field, String partSql) {
        // "is not null" does not contain "is null", so it falls to the second branch. Null tests
        // on level become compares with the empty string.
        if (headFilterItem.getCP().contains("is null")) {
            QFilter filter = new QFilter(field, "=", "");
            partSql = filter.toString();
        } else if (headFilterItem.getCP().contains("not null")) {
            QFilter filter = new QFilter(field, "!=", "");
            partSql = filter.toString();

        } else {
            partSql = headFilterItem.toString();
        }
        return partSql;
    }

    /**
     * Turns a header filter on a material or feature-type column into an id list, such as
     * "materialid in (5,7)" when numbers matching the filter have ids 5 and 7. It returns "" when
     * nothing matches.
     */
    public String getMaterialSql(QFilter qFilter, String entityName, String filed, String filterField) {
        StringBuilder partSql = new StringBuilder();

        // Null tests skip the lookup and reuse the operator on the result column, giving for
        // example "materialid is null".
        if (qFilter.getCP().contains("null")) {
            return filed + " " + qFilter.getCP();
        }
        // Renames the filter and each nested filter to the entity's number or name field, so it
        // can run against bd_material or mpdm_featuretype. This changes the header filter object
        // itself.
        qFilter.__setProperty(filterField);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (nests != null) {
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter filter = qFilterNest.getFilter();
                filter.__setProperty(filterField);
                qFilter.addFirstNest(filter, qFilterNest.getOp());
            }
        }
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        Iterator<DynamicObject> iterator = dynamicObject.iterator();
        List<String> longs = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            longs.add(next.getString("id"));

        }
        if (!longs.isEmpty()) {
            partSql.append(filed).append(" in (");
            if (longs.size() == 1) {
                partSql.append(longs.get(0));
            } else {
                for (String aLong : longs) {
                    partSql.append(aLong).append(",");
                }
                // Drops the trailing comma left by the loop. A single id is written directly, so
                // it has no comma to remove.
                partSql.deleteCharAt(partSql.length() - 1);
            }
            partSql.append(')');
        }


        return partSql.toString();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> hideCol = new ArrayList<>(columns.size());
        // In display type "C", the entry-level columns are removed. These are the same fields
        // headFilter ignores in that mode.
        if ("C".equals(showTypeTmp)) {
            for (int i = 0; i < columns.size(); i++) {
                AbstractReportColumn reportCol = columns.get(i);
                // Each column is built only to read its dataIndex, which is used to match the
                // names below.
                String dataIndex = (String) reportCol.createColumn().get("dataIndex");
                if ("entrymaterialid".equals(dataIndex) || "entrymaterialname".equals(dataIndex)
                        || "featuretype".equals(dataIndex) || "featuretypename".equals(dataIndex)
                        || "entryqtynumerator".equals(dataIndex)
                        || "entryqtydenominator".equals(dataIndex)
                        || "bomlevel".equals(dataIndex) || "level".equals(dataIndex) || "unit".equals(dataIndex)) {
                    hideCol.add(reportCol);
                }
            }
            columns.removeAll(hideCol);
        }
        return super.getColumns(columns);
    }

}
