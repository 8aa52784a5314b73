/*
 * Filters and ranks BOM version ids taken from expanded BOM rows by querying bd_bomversion_new.
 * Rows are maps whose keys carry the expansion scheme suffix no, such as "bomVer"+no and
 * "entryversion"+no. Ids are read from those keys and gathered into sets before each query. Where
 * validity is checked, it means status "C", enable "1" and searchTime within [effectdate,
 * invaliddate). getIsEnableVersionIdSet returns such a valid set, which the four-argument
 * getTheLastVerOfMaterial filters against in memory, while the three-argument overload puts the
 * same conditions into its own query.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 此类用于实现在同一条展开数据中，对链接到同一个BOM但是版本不同的
 * BOM进行过滤
 */
public class BOMVersionFilterBusiness {

    /**
     * 对链接到同一个BOM的多个不同版本的BOM进行过滤，根据bomVerId过滤
     *
     * @param dataList 展开数据集
     * @param verId    需要保留的BOM版本ID
     * @return 返回ArrayList<Map<String, Object>>
     */
    public static List<Map<String, Object>> versionFilter(List<Map<String, Object>> dataList, long verId, Date searchTime, String no) {
        // Null or empty input gives a new empty list, never null.
        if (dataList == null || dataList.isEmpty()) {
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataList.get(i);
            // Only rows whose bomVer column equals verId are kept, in their input order.
            Long bomVerId = BOMExpandConfigBusiness.getLongValue(dataMap.get("bomVer" + no));
            if (bomVerId == verId) {
                retList.add(dataMap);
            }
        }
        return retList;
    }


    /**
     * <pre>
     * 根据查询日期，对dataList中的数据bomVersionId做是否生效判断
     * </pre>
     *
     * @param dataList   需要筛选生效的数据
     * @param searchTime 物料清单的查询日期
     * @return 返回key是bomversionid value为boolean的Map
     */
    public static Map<Long, Boolean> isVerEnable(List<Map<String, Object>> dataList, Date searchTime, String no) {
        if (dataList == null || dataList.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Boolean> retMap = new HashMap<>(dataList.size());
        Set<Long> bomVerSet = new HashSet<>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            // The entryversion value is parsed from its toString, so a Long or the text "123" both
            // work, while text that is not a long throws NumberFormatException; missing values
            // count as 0 and are skipped.
            long entryVerId =
                    dataMap.get("entryversion" + no) == null ? 0L :
                            (Long.parseLong(dataMap.get("entryversion" + no).toString()));
            if (entryVerId != 0) {
                bomVerSet.add(entryVerId);
            }
        }
        QFilter status = new QFilter("status", "=", "C");
        // 是否有效
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerSet);
        String fields = "id,effectdate,invaliddate";
        // Status and enable are filtered in the query but the date window is checked per row
        // below, so a valid version outside the window maps to false while a version the query
        // drops gets no key at all.
        DynamicObjectCollection bomVerCol = QueryServiceHelper.query("bd_bomversion_new", fields,
                new QFilter[]{idFilter,
                        status, enable});
        for (DynamicObject bomVer : bomVerCol) {
            long id = bomVer.getLong("id");
            Date effectdate = bomVer.getDate("effectdate");
            Date invaliddate = bomVer.getDate("invaliddate");
            // effectdate is inclusive and invaliddate exclusive here, as in the single-id overload,
            // so a searchTime equal to invaliddate maps to false.
            if (searchTime.before(invaliddate) && !searchTime.before(effectdate)) {
                retMap.put(id, true);
            } else {
                retMap.put(id, false);
            }
        }
        return retMap;
    }


    /**
     * <pre>
     * 判断BOM版本ID是否生效，使用exists方法查询数据
     * </pre>
     *
     * @param bomVerId   BOM版本ID
     * @param searchTime 查询日期
     * @return 返回查询结果
     */
    public static boolean isVerEnable(long bomVerId, Date searchTime, String no) {
        // Applies the same validity rule as the list variant, but entirely in the database as an
        // exists check, so an id failing status, enable or the dates gives false.
        QFilter status = new QFilter("status", "=", "C");
        // 是否有效
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "=", bomVerId);
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        if (QueryServiceHelper.exists("bd_bomversion_new",
                new QFilter[]{idFilter, status, enable, startTime, endTime})) {
            return true;
        }
        return false;
    }


    /**
     * <pre>
     * 获取某一个物料的多个BOM版本，返回最新有效的版本ID。并不需要
     * 判断父项物料的子项是否包含该物料。
     * </pre>
     *
     * @param dataList   展开数据集
     * @param searchTime 物料清单查询日期
     * @return 返回最新有效的BOM版本ID
     */
    public static long getTheLastVerOfMaterial(List<Map<String, Object>> dataList, Date searchTime, String no) {
        // Stays 0 when the rows carry no version ids or no version passes the query.
        long retVerId = 0;
        // 取出dataList下所有的BOM版本ID
        Set<Long> bomVerSet = getBomVsrsionIdSet(dataList, no);
        if (bomVerSet.isEmpty()) {
            // 说明该物料没有BOM版本
            return retVerId;
        }
        long longSearchTime = searchTime.getTime();
        long timeTmp = 0;
        QFilter status = new QFilter("status", "=", "C");
        // 是否有效
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerSet);
        // Because the query keeps only versions with effectdate at or before searchTime, every gap
        // computed below is zero or positive.
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        String fields = "id,effectdate,invaliddate";
        DynamicObjectCollection bomVerCol = QueryServiceHelper.query("bd_bomversion_new", fields,
                new QFilter[]{idFilter, startTime,
                        endTime, status, enable});
        // Keeps the version whose effectdate lies closest before searchTime. Searching on day 10
        // with versions effective on day 3 and day 8 gives gaps 7 and 2, so the day-8 version
        // wins. On equal gaps the later row in query order wins. A retVerId of 0 marks that nothing
        // is chosen yet.
        for (DynamicObject bomVer : bomVerCol) {
            long id = bomVer.getLong("id");
            Date effectdate = bomVer.getDate("effectdate");
            long longEffectTime = effectdate.getTime();
            long betweenTime = longSearchTime - longEffectTime;
            if (retVerId != 0 && timeTmp < betweenTime) {
                continue;
            }
            timeTmp = betweenTime;
            retVerId = id;
        }
        return retVerId;
    }

    /**
     * <pre>
     * 实现从BOM版本的Id集合中返回在查询时间点有效的BOM版本的集合
     * </pre>
     *
     * @param bomVerIdSet 需要判断是否有效的BOM版本集合
     * @param searchTime  查询日期
     * @return 在查询时间点有效的BOM版本集合
     */
    public static Set<Long> getIsEnableVersionIdSet(Set<Long> bomVerIdSet, Date searchTime) {
        // Null or empty input is returned as the same reference, so null in gives null out;
        // otherwise the result is a new set.
        if (bomVerIdSet == null || bomVerIdSet.isEmpty()) {
            return bomVerIdSet;
        }
        QFilter status = new QFilter("status", "=", "C");
        // 是否有效
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerIdSet);
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new",
                "id",
                new QFilter[]{idFilter,
                        status,
                        enable,
                        startTime,
                        endTime});

        // Ids that are not found or fail a filter are simply absent, so the result is a subset of
        // bomVerIdSet.
        return coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * <pre>
     * 在dataList集合中，字段bomVer{PARAM_NO}的BOM版本集合
     * </pre>
     *
     * @param dataList 存储着展开的数据的集合
     * @param no       展开方案的no
     * @return 返回具有BOM的集合
     */
    private static Set<Long> getBomVsrsionIdSet(List<Map<String, Object>> dataList, String no) {
        // Ids of 0 are left out, so an empty set tells callers the rows name no BOM version.
        if (dataList == null || dataList.isEmpty()) {
            return new HashSet<>(16);
        }
        int size = dataList.size();
        Set<Long> bomVerSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataList.get(i);
            long bomVerId = BOMExpandConfigBusiness.getLongValue(dataMap.get("bomVer" + no));
            if (bomVerId != 0) {
                bomVerSet.add(bomVerId);
            }
        }
        return bomVerSet;
    }

    /**
     * <pre>
     * 获取某一个物料的多个BOM版本，返回最新有效的版本ID，并且需要是有效的，该方法相对
     * {@link BOMVersionFilterBusiness#getTheLastVerOfMaterial(java.util.List, java.util.Date, java.lang.String)}
     * 改为根据传入的有效BOM版本集合判断是否有效
     * </pre>
     *
     * @param dataList         展开数据集
     * @param searchTime       物料清单查询日期
     * @param enableVersionIds 在物料清单查询日期，有效的BOM版本集合
     * @return 返回最新有效的BOM版本ID
     */
    public static long getTheLastVerOfMaterial(List<Map<String, Object>> dataList, Date searchTime,
                                               String no, Set<Long> enableVersionIds) {
        long retVerId = 0;
        // 取出dataList下所有的BOM版本ID
        Set<Long> bomVerSet = getBomVsrsionIdSet(dataList, no);
        if (bomVerSet.isEmpty()) {
            // 说明该物料没有BOM版本
            return retVerId;
        }
        long longSearchTime = searchTime.getTime();
        long timeTmp = 0;
        // Unlike the three-argument overload, this query filters only by id; validity comes solely
        // from enableVersionIds, so a version missing from that set is skipped whatever its
        // database status.
        QFilter idFilter = new QFilter("id", "in", bomVerSet);
        String fields = "id,effectdate,invaliddate";
        DynamicObjectCollection bomVerCol = QueryServiceHelper.query("bd_bomversion_new", fields,
                new QFilter[]{idFilter});
        for (DynamicObject bomVer : bomVerCol) {
            long id = bomVer.getLong("id");
            if (!enableVersionIds.contains(id)) {
                continue;
            }
            Date effectdate = bomVer.getDate("effectdate");
            long longEffectTime = effectdate.getTime();
            // Ranked by the same closest-effectdate rule as the other overload; if
            // enableVersionIds holds a version effective after searchTime, its negative gap beats
            // any positive one.
            long betweenTime = longSearchTime - longEffectTime;
            if (retVerId != 0 && timeTmp < betweenTime) {
                continue;
            }
            timeTmp = betweenTime;
            retVerId = id;
        }
        return retVerId;
    }

    /**
     * 获取在查询日期有效的版本id集合，按生效日期倒序
     *
     * @param bomVerIdSet 存在多版本的产品bom
     * @param searchTime  日期
     * @return 物料的有效版本集合 Key：materialId Value：bomVersionId列表
     */
    public static Map<Long, List<Long>> getNewBomVersionIdList(Set<Long> bomVerIdSet, Date searchTime) {
        // A material gets a key only if at least one of its versions passes the filters, so no
        // empty list is stored.
        Map<Long, List<Long>> matVersionMap = new HashMap<>(16);
        QFilter status = new QFilter("status", "=", "C");
        // 是否有效
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerIdSet);
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        // Sorting by effectdate descending within each material makes each list start with the
        // latest effective version, e.g. versions effective on day 8 and day 3 give [day-8 id,
        // day-3 id].
        String orderBy = "material asc,effectdate desc";
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new",
                "id,material,effectdate",
                new QFilter[]{idFilter,
                        status,
                        enable,
                        startTime,
                        endTime}, orderBy);
        for (DynamicObject version : coll) {
            Long materialId = version.getLong("material");
            Long versionId = version.getLong("id");
            // The list is created the first time a material appears and put back on every row;
            // putting back the same list keeps its earlier entries.
            List<Long> versionIdList = matVersionMap.get(materialId);
            if (versionIdList == null) {
                versionIdList = new ArrayList<>(16);
            }
            versionIdList.add(versionId);
            matVersionMap.put(materialId, versionIdList);
        }
        return matVersionMap;
    }


}
