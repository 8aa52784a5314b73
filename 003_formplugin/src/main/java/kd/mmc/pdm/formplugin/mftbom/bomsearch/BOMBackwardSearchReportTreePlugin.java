/*
 * Builds the tree for a backward BOM search report: from the report filter it takes a feature
 * class, a material or both, finds the manufacturing BOMs that use them, and returns parent-child
 * TreeNode lists. query turns the filter into QFilter arrays, gets first-level rows and the full
 * expansion from BomBackwardSearchBusiness, narrows the first level with the expand configuration,
 * and passes both data sets to getTreeList. getTreeList makes one root per distinct first-level id
 * and calls createTreeNode, which links rows by the segments of their randomId. Node ids are JSON
 * strings from getNodeAndPNodeId, and material numbers and names come from one batched lookup in
 * getMaterial.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * @description: 反查用料清单
 */
public class BOMBackwardSearchReportTreePlugin extends AbstractReportTreeDataPlugin {

    /**
     * Shared logger; failures are written here before they are rethrown as the find-fail
     * KDBizException.
     */
    private static final Log logger = LogFactory.getLog(BOMBackwardSearchReportTreePlugin.class);

    /**
     * Runs the feature-class branch and the material branch independently, each only when its
     * filter is set. retList first receives any placeholder roots for empty first levels, then the
     * material tree, then the feature tree. With neither filter set it returns an empty list.
     */
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable
    {
        FilterInfo filterInfo = queryParam.getFilter();
        // 基础信息
        Date searchDate = filterInfo.getDate("searchdate");// 搜索日期
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");// 物料编码
        DynamicObject orgObj = filterInfo.getDynamicObject("org");// 库存组织
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");// BOM版本
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");// 展开配置
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");// 替代号
        // A missing substitute number becomes 0, so the expand-config filtering always receives a
        // value.
        Long insteadId = insteadObj == null ? 0L : insteadObj.getLong("id");
        String showtype = filterInfo.getString("showtype");// 展开标准
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        DynamicObject featureTypeObj = filterInfo.getDynamicObject("featuretypeid");// 特征类
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");// 每年需求量
        // A missing, zero or negative annual demand falls back to 1; for example, an entered -5 is
        // used as 1. The value goes to both search helpers and, for showtype A, into the root node
        // ids.
        if (demandCountTmp == null || demandCountTmp.compareTo(BigDecimal.ZERO) <= 0) {
            demandCountTmp = BigDecimal.ONE;
        }
        int levelCount = filterInfo.getInt("levelcount"); // 反查层数

        // BOM用途配置后，BOM版本条件
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj == null ? -1L : bomExpandConfigObj.getLong("id"));
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomType(bomExpandMap);

        // 数据权限
        QFilter ids = orgObj == null ? null : BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));

        // bom类型是否过滤(用于处理正反查)
        QFilter bomType = new QFilter("type", "in", bomTypeSet);

        // 版本过滤
        long versionId = bomVerObj == null ? 0 : bomVerObj.getLong("id");
        // If a version was selected but BOMVersionFilterBusiness reports it as not enabled on the
        // search date, -1 is put into the entry-version filter instead of its id. No selection
        // keeps 0.
        if (bomVerObj != null && !BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "")) {
            versionId = -1L;
        }
        // 过滤条件
        QFilter version = new QFilter("entry.entryversion", "=", versionId);
        // Effective and invalid dates bracket the search date inclusively, so an entry that
        // becomes invalid on the search date itself still matches.
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        // 替代号过滤（未加入查询条件）
        QFilter replaceno = new QFilter("replaceno", "=", insteadId);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");

        // Without an inventory organisation the shared filter array stays empty. The status,
        // enable, date, BOM type and data-permission conditions apply only when an org is chosen.
        QFilter[] allDataFilter = new QFilter[]{};
        if (orgObj != null) {
            allDataFilter = new QFilter[]{status,enable, effect, invalid, bomType, ids};
        }


        // 二级查询结果
        List<TreeNode> retList = new ArrayList<>(64); // 返回树形结构数据
        // Both lists stay null when their branch is skipped; the checks before the merge depend on
        // that.
        List<TreeNode> featureTreeList = null;
        List<TreeNode> matTreeList = null;

        // --先处理用特征反查的数据--
        if (featureTypeObj != null) {
            BomBackwardSearchBusiness featureBackwardSearchBusiness = new BomBackwardSearchBusiness("false", demandCountTmp, true, levelCount, bomExpandConfigObj);
            QFilter featureType = new QFilter("entry.featuretype", "=", featureTypeObj.getLong("id"));
            // The feature branch adds only the feature-class condition to the shared filters.
            // Unlike the material branch, it does not add the entry-version filter.
            QFilter[] featureDataFilter = ArrayUtils.add(allDataFilter, featureType);

            // 【用特征反查】第一层只按特征条件查询
            DataSet firstSet = featureBackwardSearchBusiness.getFirstLevelData(null, featureDataFilter);
            // 正反查过滤
            firstSet = BOMExpandConfigBusiness.backFilterByExpandConfig(firstSet, searchDate, insteadId, bomExpandMap);

            // 过滤后，没有第一层数据：构建一个空节点
            if (firstSet == null || firstSet.isEmpty()) {
                // 特征反查，最终组合节点：特征id；特征编码；特征名称
                String ver = bomVerObj == null ? "0" : bomVerObj.getString("id");
                // When nothing survives the expand-config filtering, a root with parent "root"
                // still shows the searched feature class. It uses the selected version id or "0",
                // auxiliary property "0" and childNum "0".
                String rootId = this.getNodeAndPNodeId(featureTypeObj.getString("id"), ver, "0", "featureType", "0", demandCountTmp, showtype);
                String featureNum = String.valueOf(featureTypeObj.get("number"));
                String featureName = String.valueOf(featureTypeObj.get("name"));
                String nodeName = featureNum + "[" + featureName + "]";
                TreeNode rootNode = new TreeNode("root", rootId, nodeName);
                retList.add(rootNode);
            }

            // 有数据：根据配置过滤数据
            Set<Long> featureTypeMat = featureBackwardSearchBusiness.getFeatureTypeByMat(featureTypeObj.getLong("id"));
            // The full expansion still runs after an empty first level. getTreeList then yields no
            // nodes, because firstSet has no rows or is null, and it closes featureData.
            DataSet featureData = featureBackwardSearchBusiness.getDataSet(allDataFilter, null, featureDataFilter, showtype, isshowlast, searchDate, insteadObj, null, false, featureTypeMat, versionId);
            featureTreeList = getTreeList(firstSet, featureData, featureTypeObj, bomVerObj, showtype, "featureType", demandCountTmp, verConfig);
        }

        // --处理用物料反查的数据--
        if (materialObj != null) {
            QFilter material = new QFilter("entry.entrymaterialid", "=", materialObj.getLong("id"));
            // Material rows are also restricted to the chosen version id, or to its -1
            // replacement.
            QFilter[] matDataFilter = ArrayUtils.add(allDataFilter, version);
            matDataFilter = ArrayUtils.add(matDataFilter, material);
            BomBackwardSearchBusiness materialBackwardSearchBusiness = new BomBackwardSearchBusiness("false", demandCountTmp, true, levelCount, bomExpandConfigObj);

            // 用物料反查的第一层，把变体也带出来
            Set<Long> matIdSet = new HashSet<>(16);// 反查物料主数据单个id，设置为集合，便于复用已有工具类
            matIdSet.add(materialObj.getLong("id"));
            // The feature classes of the searched material let the first level also pick up BOM
            // rows that reference the material through its feature class. If none are found,
            // featureDataFilter2 stays null and only the material condition is used.
            Set<Long> featureTypeSet = materialBackwardSearchBusiness.getFeatureTypeByMat(matIdSet);
            QFilter[] featureDataFilter2 = null;
            if (!featureTypeSet.isEmpty() ) {
                // 【查询第一层】按物料所属特征类过滤
                QFilter featureTypeOfMat = new QFilter("entry.featuretype", "in", featureTypeSet);
                // The clone keeps the appended feature-class condition out of allDataFilter, which
                // is passed to getDataSet again below.
                featureDataFilter2 = allDataFilter.clone();
                featureDataFilter2 = ArrayUtils.add(featureDataFilter2, featureTypeOfMat);
            }
            DataSet firstMatSet = materialBackwardSearchBusiness.getFirstLevelData(matDataFilter, featureDataFilter2);

            // 将第一层数据中的变体转义成物料
            List<Map<String, Object>> firstMatList = MMCUtils.parseToList(firstMatSet);
            // featureTypeToMat rewrites rows that were matched through a feature class to the
            // searched material. The list is then rebuilt into a DataSet with the original row
            // metadata, so backFilterByExpandConfig sees the same columns.
            firstMatList = materialBackwardSearchBusiness.featureTypeToMat(firstMatList, matIdSet);
            firstMatSet = MMCUtils.parseToDataSet(this, firstMatList, firstMatSet.getRowMeta());

            // 正反查过滤
            firstMatSet = BOMExpandConfigBusiness.backFilterByExpandConfig(firstMatSet, searchDate, insteadId, bomExpandMap);

            // 过滤后，没有第一层数据：构建一个空节点
            if (firstMatSet == null || firstMatSet.isEmpty()) {
                // 物料反查
                String ver = bomVerObj == null ? "0" : bomVerObj.getString("id");
                // Placeholder root for the searched material, built the same way as the feature
                // placeholder but with node type "material".
                String rootId = this.getNodeAndPNodeId(materialObj.getString("id"), ver, "0", "material", "0", demandCountTmp, showtype);
                // 物料反查
                rootId = this.getNodeAndPNodeId(materialObj.getString("id"), ver, "0", "material", "0", demandCountTmp, showtype);
                String matNum = String.valueOf(materialObj.get("number"));
                String matName = String.valueOf(materialObj.get("name"));
                String nodeName = matNum + "[" + matName + "]";
                TreeNode rootNode = new TreeNode("root", rootId, nodeName);
                retList.add(rootNode);
            }

            // 有数据：查询反查数据
            DataSet matData = materialBackwardSearchBusiness.getDataSet(allDataFilter, matDataFilter, featureDataFilter2, showtype, isshowlast, searchDate, insteadObj, null, true, matIdSet, versionId);
            // Builds material-typed roots. getDataSet receives true and the single-material id
            // set, where the feature branch passes false and the materials of its feature class.
            matTreeList = getTreeList(firstMatSet, matData, materialObj, bomVerObj, showtype, "material", demandCountTmp, verConfig);
        }

        // Material trees are appended before feature trees, after any placeholder roots already in
        // retList.
        if (matTreeList != null && !matTreeList.isEmpty()) {
            retList.addAll(matTreeList);
        }
        if (featureTreeList != null && !featureTreeList.isEmpty()) {
            retList.addAll(featureTreeList);
        }
        return retList;
    }

    /**
     * @param demandCountTmp 每年需求量，每一级节点都要带出来，便于后续与累计用量进行计算
     *
     * @return 将结果集中数据转为树形数据集合
     */
    public List<TreeNode> getTreeList(DataSet firstSet,DataSet dataSet, DynamicObject rootObj, DynamicObject bomVerObj, String showtype, String headObjType, BigDecimal demandCountTmp, String verConfig)
    {
        // 将查询到的数据转换成list
        List<TreeNode> retList = new ArrayList<>(80);
        // Turns the first-level rows into root nodes and the expanded rows into their descendants.
        // Each distinct root id becomes one root with parent "root", labelled with the searched
        // object's number and name, and createTreeNode runs over the whole expansion list for that
        // root. Both data sets are closed in finally, and any exception is logged and rethrown as
        // the find-fail business error.
        try
        {
            // headObjType "featureType" selects feature-class roots; any other value builds
            // material roots.
            boolean isFeature = "featureType".equals(headObjType);
            if (firstSet == null) { return retList;}
            if (rootObj == null) { return retList;}

            // 将数据集转为list缓存
            List<Map<String, Object>> dataSetList = MMCUtils.parseToList(dataSet);

            // Defaults that apply only when firstSet has no rows; each first-level row overwrites
            // them.
            String versionId = "0", entryauxproperty = "0"; ;
            if (bomVerObj != null) {
                versionId = bomVerObj.getString("id");
            }
            // 提前将物料信息查询出来放入缓存中，控制数据库查询次数
            Map<String, Map<String, String>> treeNodeMap = getMaterial(dataSetList);
            // 记录树型中已存在的节点
            Set<String> rootIdSet = new HashSet<>(64);
            // Shared across all roots, so a child node id reached from two roots is emitted once,
            // under the first root that produces it.
            Set<String> existRootSet = new HashSet<>(64);

            while (firstSet.hasNext()) {
                Row row = firstSet.next();
                String featuretypeId = row.getString("featuretype");
                String entrymaterialId = row.getString("entrymaterialId");
                String entryversion = row.getString("entryversion");
                entryauxproperty = row.getString("entryauxproperty");

                // 目标物料在树形的ID和父ID相同
                String rootId = "";
                // The root id is built with childNum "0", the same value createTreeNode gives
                // parentNum for a first-level row. That is how first-level children can point at
                // it.
                if (isFeature) {
                    // 特征的父ID
                    rootId = getNodeAndPNodeId(featuretypeId, entryversion, entryauxproperty, "featureType", "0", demandCountTmp, showtype);
                } else {
                    // 物料的父ID
                    rootId = getNodeAndPNodeId(entrymaterialId, entryversion, entryauxproperty, "material", "0", demandCountTmp, showtype);
                }

                // 对于目标父物料/子节点，因为在DataSet中是获取不到的，需重新设置
                String number = rootObj.getString("number");
                String name = rootObj.getString("name");
                StringBuilder rootName = new StringBuilder();
                rootName.append(number);
                rootName.append("[");
                rootName.append(name);
                rootName.append("]");
                TreeNode rootNode = new TreeNode("root", rootId, rootName.toString());
                // 如果存在根节点数目大于1，需判断是否重复
                if (rootIdSet.add(rootId)) {
                    retList.add(rootNode);
                    // The root's own version is passed down, so that in showtype C the children
                    // rebuild exactly this root's id as their parent.
                    versionId = entryversion;
                    if (treeNodeMap == null) {
                        return retList;
                    }
                    this.createTreeNode(retList, dataSetList, showtype, treeNodeMap, versionId, entryauxproperty, entrymaterialId, featuretypeId, headObjType, existRootSet, verConfig);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("find-fail", ResManager.loadKDString("查询失败", "BOMBackwardSearchReportTreePlugin_0", "mmc-pdm-formplugin", new Object[0])), new Object[0]);
        } finally {
            if (firstSet != null) {
                firstSet.close();
            }
            dataSet.close();
        }
        return retList;
    }

    /**
     * Adds the descendants of one root to retList. A row's place comes from its randomId, a
     * dash-separated path: the last segment numbers the row's node and the one before it numbers
     * its parent, so "1-3-7" gives child 7 under parent 3. A single segment marks a first-level
     * row, whose parentNum is "0".
     */
    private void createTreeNode(List<TreeNode> retList, List<Map<String, Object>> dataSetList, String showtype, Map<String, Map<String, String>> treeNodeMap, String versionId, String auxpropertyId, String entryMatId, String featuretypeId, String headObjType, Set<String> existRootSet, String verConfig)
    {
        try {
            // 将数据封装至树形结构，即将所有的数据进行分组，区分父子节点
            String parentNum;
            String childNum;
            // Used only for showtype C; it gives successive rows childNum "01", "02" and so on, so
            // no two C rows share an id.
            int i = 1;
            // 版本配置为B时，按父节点补充各版本数据
            boolean isNewVersionMode = ("B".equals(verConfig));
            TreeMap<Integer, List<Map<String, Object>>> addDataSetMap = null;
            // Only version configuration B together with showtype A duplicates rows per version;
            // every other combination goes straight to the node-building loop.
            if (isNewVersionMode && "A".equals(showtype)) {
                String randomId;
                String entrymaterialId;
                String entryversion;
                // Collects the distinct entry versions per key parentNum_entrymaterialId, which
                // identifies a row's tree parent. For example, rows "3-8" and "3-9" with
                // entrymaterialId 500 and versions 11 and 12 give "3_500" -> [11, 12].
                Map<String, List<String>> parentVersionMap = new HashMap<>(16);
                for (Map<String, Object> dataMap : dataSetList) {
                    parentNum = "";
                    randomId = "";
                    entrymaterialId = null;
                    entryversion = "";
                    randomId = dataMap.get("randomId") == null ? "" : dataMap.get("randomId").toString();// 用于分组
                    entrymaterialId = dataMap.get("entrymaterialId") == null ? "" : dataMap.get("entrymaterialId").toString();// 获取子物料
                    entryversion = dataMap.get("entryversion") == null ? "" : dataMap.get("entryversion").toString();// 获取当前版本

                    String[] num = randomId.split("-");
                    if (num.length == 1) {
                        parentNum = "0";
                        // In a feature search, a first-level row's parent is the feature class, so
                        // the key uses featuretype instead.
                        if ("featureType".equals(headObjType) && !"C".equals(showtype)) {
                            entrymaterialId = dataMap.get("featuretype") == null ? "" : dataMap.get("featuretype").toString();// 获取子变体
                        }
                    }else {
                        // The second-to-last segment is the parent number.
                        parentNum = num[num.length - 2];
                    }
                    String keyString = parentNum + "_" + entrymaterialId;
                    List<String> vList = parentVersionMap.get(keyString);
                    if(vList == null) {
                        vList = new ArrayList<>(16);
                    }
                    // Duplicate versions for one key are kept once, in first-seen order.
                    if (!vList.contains(entryversion)) {
                        vList.add(entryversion);
                        parentVersionMap.put(keyString, vList);
                    }
                }

                // A TreeMap keeps the copies grouped by source row index for the ordered insertion
                // below.
                addDataSetMap = new TreeMap<>();
                for (int dsize = 0, max = dataSetList.size(); dsize < max; dsize++) {
                    Map<String, Object> dataMap = dataSetList.get(dsize);
                    parentNum = "";
                    childNum = "";
                    randomId = "";
                    if ("B".equals(showtype)) {
                        parentNum = "0";
                        childNum = "0";
                        randomId = dataMap.get("randomId") == null ? "" : dataMap.get("randomId").toString();// 用于分组
                    } else if ("C".equals(showtype)) {
                        parentNum = "0";
                        childNum = "0"+i;
                        i++;
                    } else{
                        randomId = dataMap.get("randomId") == null ? "" : dataMap.get("randomId").toString();// 用于分组
                    }
                    String[] num = randomId.split("-");

                    if (num.length == 1) {
                        if (!"C".equals(showtype)) {
                            childNum = randomId;
                        }
                    }else {
                        childNum = num[num.length - 1];
                    }

                    // 封装节点数据
                    String materialId = dataMap.get("materialId") == null ? "" : dataMap.get("materialId").toString();
                    // Looks up the row's own node key, childNum_materialId, among the parent keys,
                    // so the row is given each version under which rows below it were found. For
                    // example, a row "1-3" with materialId 500 matches "3_500" -> [11, 12]: it
                    // keeps version 11, and a copy with version 12 is queued for index dsize + 1.
                    String parentKeys = childNum + "_" + materialId;
                    List<String> vList = parentVersionMap.get(parentKeys);
                    // With no matching key, nothing is set or copied for this row.
                    int size = vList == null ? 0 : vList.size();
                    for (int loop = 0; loop < size; loop++) {
                        if (loop == 0) {
                            dataMap.put("version", vList.get(loop));
                        } else {
                            // Each copy is a new map, so the original row keeps the first version.
                            dataMap = new HashMap<>(dataMap);
                            dataMap.put("version", vList.get(loop));
                            addDataSetMap.computeIfAbsent(dsize, k -> new ArrayList<>(4)).add(dataMap);
                        }
                    }
                }
                if(!addDataSetMap.isEmpty()){
                    for(Map.Entry<Integer,List<Map<String, Object>>> entrys : addDataSetMap.descendingMap().entrySet()){
                        // Copies are inserted right after their source row, from the last index
                        // down, so the indices still to be used stay valid.
                        dataSetList.addAll(entrys.getKey() + 1,entrys.getValue());
                    }
                }
            }

            // Builds one node per row. In showtype A this includes the version copies inserted
            // above, which get distinct node ids through their version field.
            for (Map<String, Object> dataMap : dataSetList) {
                parentNum = "";
                childNum = "";
                // 用于分组，父物料
                String randomId = "";
                String entrymaterialId = null;
                String entryauxproperty = null;
                String nodeType = "material";
                String entryversion = versionId;
                // 按展开标准取值
                if ("B".equals(showtype)) {
                    parentNum = "0";
                    childNum = "0";
                    randomId = dataMap.get("randomId") == null ? "" : dataMap.get("randomId").toString();// 用于分组
                    entrymaterialId = dataMap.get("entrymaterialId") == null ? "" : dataMap.get("entrymaterialId").toString();// 获取子物料
                    entryversion = dataMap.get("tmpver") == null ? "" : dataMap.get("tmpver").toString();// 获取当前版本
                    entryauxproperty = dataMap.get("entryauxproperty") == null ? "" : dataMap.get("entryauxproperty").toString();// 获取辅助属性
                } else if ("C".equals(showtype)) {
                    // Showtype C ignores randomId and hangs every row directly on the searched
                    // root, rebuilt from the ids passed in. Usage is left out of ids outside
                    // showtype A, so this pNodeId equals the root id from getTreeList.
                    parentNum = "0";
                    childNum = "0"+i;
                    if ("featureType".equals(headObjType)) {
                        nodeType = "featureType";
                        entrymaterialId = String.valueOf(featuretypeId);
                    } else {
                        entrymaterialId = String.valueOf(entryMatId);
                    }
                    entryversion = versionId;
                    entryauxproperty = auxpropertyId;
                    i++;
                } else{
                    randomId = dataMap.get("randomId") == null ? "" : dataMap.get("randomId").toString();// 用于分组
                    entrymaterialId = dataMap.get("entrymaterialId") == null ? "" : dataMap.get("entrymaterialId").toString();// 获取子物料
                    entryversion = dataMap.get("entryversion") == null ? "" : dataMap.get("entryversion").toString();// 获取当前版本
                    entryauxproperty = dataMap.get("entryauxproperty") == null ? "" : dataMap.get("entryauxproperty").toString();// 获取辅助属性
                }

                // An empty randomId, as in showtype C, splits into one empty segment and takes the
                // first-level branch.
                String[] num = randomId.split("-");
                if (num.length == 1) {
                    parentNum = "0";
                    if (!"C".equals(showtype)) {
                        childNum = randomId;
                    }
                    // First-level rows of a feature search point at a featureType parent, so they
                    // match the feature-class root id.
                    if ("featureType".equals(headObjType) && !"C".equals(showtype)) {
                        nodeType = "featureType";
                        entrymaterialId = dataMap.get("featuretype") == null ? "" : dataMap.get("featuretype").toString();// 获取子变体
                    }
                }else {
                    parentNum = num[num.length - 2];
                    childNum = num[num.length - 1];
                }

                // 封装节点数据
                String materialId = dataMap.get("materialId") == null ? "" : dataMap.get("materialId").toString();
                String version = dataMap.get("version") == null ? "" : dataMap.get("version").toString();
                String auxproperty = dataMap.get("auxproperty") == null ? "" : dataMap.get("auxproperty").toString();
                String entryversionStr = entryversion;
                // A row whose materialId is absent from the bd_material lookup produces no node.
                Map<String, String> mateMap = treeNodeMap.get(materialId);
                if ( mateMap == null) {
                    continue;
                }
                String number = mateMap.get("number");
                String name = mateMap.get("name");
                BigDecimal commonused = null;
                BigDecimal pcommonused = null;
                // Usage figures enter ids only for showtype A; elsewhere they stay null and
                // getNodeAndPNodeId does not read them.
                if ("A".equals(showtype)) {
                    commonused = (BigDecimal) dataMap.get("commonused");
                    pcommonused = (BigDecimal) dataMap.get("pcommonused");
                }
                // 最终节点ID结构：物料id；使用版本；用量；
                String pNodeId = this.getNodeAndPNodeId(entrymaterialId, entryversionStr, entryauxproperty, nodeType, parentNum, pcommonused, showtype);
                // 当前节点：
                String nodeId = this.getNodeAndPNodeId(materialId, version, auxproperty, "material", childNum, commonused, showtype);

                String text = number + "[" + name + "]";

                // The first occurrence of a node id wins; later rows with the same id, from this
                // root or an earlier one, are dropped even if their parent differs.
                if (existRootSet.add(nodeId)) {
                    TreeNode node = new TreeNode(pNodeId, nodeId, text);
                    retList.add(node);
                    existRootSet.add(nodeId);

                }
            }
        }catch(Exception e){
            // Failures are logged at info level with the stack trace, then rethrown as the
            // find-fail business error.
            StackTraceElement[] stackTrace = e.getStackTrace();
            logger.info(Arrays.toString(stackTrace));
            logger.info(e.getMessage());
            throw new KDBizException(e, new ErrorCode("find-fail",ResManager.loadKDString("查询失败", "BOMBackwardSearchReportTreePlugin_0", "mmc-pdm-formplugin", new Object[0])), new Object[0]);
        }
    }

    /**
     * Encodes a node identity as a JSON string of object id, version, auxiliary property, node
     * type and child number, plus usage for showtype A. Tree links compare these strings, so
     * callers must pass identical values to name the same node.
     */
    private String getNodeAndPNodeId(String materialId, String version, String auxproperty,
                                     String searchType, String childNum, BigDecimal useCount, String showType) {
        JSONObject pObj = new JSONObject();
        pObj.put("objectId", materialId);
        pObj.put("version", version);
        // 展开标准为显示所有路径
        if ("A".equals(showType)) {
            // 去除小数点后的所有无效的0
            useCount = useCount.stripTrailingZeros();
            String useCountStr = useCount.toPlainString();
            pObj.put("usesCount", useCountStr);
        }
        pObj.put("auxproperty", auxproperty);
        pObj.put("nodeType", searchType);
        pObj.put("childNum", childNum);
        return pObj.toJSONString();
    }

    // 通用方法
    private Map<String, Map<String, String>> getMaterial(List<Map<String, Object>> dataSetList) {
        // 将数据集的物料ids进行查询
        Set<Object> mids = dataSetList.stream().map(p -> p.get("materialId")).collect(Collectors.toSet());

        // 没有物料时直接返回
        if (mids.isEmpty()) {
            // With an empty expansion no query runs, and createTreeNode then skips every row.
            return Collections.emptyMap();
        }
        QFilter material = new QFilter("id", "in", mids);
        Map<String, Map<String, String>> treeNodeMap = new HashMap<>(mids.size());
        try
        {
            // Reads id, number, name and modelnum for all ids at once; each result is keyed by its
            // id as a string, the form createTreeNode looks it up with.
            DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet(BomFowordSearchReportTreePlugin.class.getName() + "_getMaterial",
                    "bd_material", "id,number,name,modelnum", new QFilter[] { material }, null);
            try {
                while (materialMtfDataSet.hasNext()) {
                    Row mateRow = materialMtfDataSet.next();
                    String id = mateRow.getString("id");
                    // String.valueOf turns a missing field into the text "null" rather than a null
                    // value.
                    String number = String.valueOf(mateRow.get("number"));
                    String name = String.valueOf(mateRow.get("name"));
                    String modelnum = String.valueOf(mateRow.get("modelnum"));
                    Map<String, String> mateMap = new HashMap<>(16);
                    mateMap.put("number", number);
                    mateMap.put("name", name);
                    mateMap.put("modelnum", modelnum);
                    treeNodeMap.put(id, mateMap);
                }
            } catch (Throwable throwable) {
                // If reading fails, the data set is closed, any close error is attached as
                // suppressed, and the original throwable is rethrown.
                if (materialMtfDataSet != null) {
                    try {
                        materialMtfDataSet.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                        throw throwable;
                    } 
                    materialMtfDataSet = null;
                } 
                throw throwable;
            } 
            // On the normal path the data set is closed after all rows are read.
            if (materialMtfDataSet != null) {
                materialMtfDataSet.close();
                materialMtfDataSet = null;
            } 
        } catch (Exception e) {
            // Exceptions from the query or the read become the same find-fail business error used
            // elsewhere in this class.
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("find-fail",ResManager.loadKDString("查询失败", "BOMBackwardSearchReportTreePlugin_0", "mmc-pdm-formplugin", new Object[0])), new Object[0]);
        }
        return treeNodeMap;
    }
}
