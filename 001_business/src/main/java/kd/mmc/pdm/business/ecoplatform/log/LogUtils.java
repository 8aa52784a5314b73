/*
 * Builds readable Chinese diagnostic text for an engineering-change impact analysis. The analysis
 * matches change-bill BOM and routing entries against component lists (组件清单) and operation plans
 * (工序计划). Each genLogs method appends lines to a StringBuilder owned by the caller, so one buffer
 * collects the whole run, and lines are separated by SPLITCHAR. Most entries start with the
 * current time as yyyy-MM-dd HH:mm:ss. Record ids become readable numbers through small helpers
 * that load single records from cache or run queries, so writing one entry can hit the data layer
 * several times. genLogs0 and genLogs100 write the start and end banners.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 日志处理工具
 */
public class LogUtils {
  /**
   * Line separator appended after each logged line. Helpers such as getStockNo, getEcoBomEntryStr
   * and getResltDatas also put it inside the text they return, so text embedded after them starts
   * on a new line.
   */
  public static final String SPLITCHAR = "\r\n";
  /**
   * 生成日志1
   * 
   * @param sf
   * @param ecobomEntryMap
   * @param ecoBomEntryIdSet
   * @param bomentryIdSet
   * @param childMaterialIdSet
   * @param minActTime
   * @param maxActTime
   * @param hisMinDate 
   */
  public static void genLogs1(StringBuilder sf, Map<Long, DynamicObject> ecobomEntryMap,
      Set<Long> ecoBomEntryIdSet, Set<Long> bomentryIdSet, Set<Long> childMaterialIdSet,
      Date minActTime, Date maxActTime, Date hisMinDate) {
    // The timestamp is the moment the entry is written, not any of the passed-in dates.
    long startTime = System.currentTimeMillis();
    // A new formatter is built on every call, so the non-thread-safe SimpleDateFormat is never
    // shared between concurrent log writers.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // Set.toString prints the ids in brackets, e.g. [101, 102]. All three id sets must be non-null
    // because toString is called on them directly.
    sf.append("传入参数：工程变更单的EcoBom分录ID：").append(ecoBomEntryIdSet.toString()).append(SPLITCHAR);
    sf.append("对应的BOM分录ID数据：").append(bomentryIdSet.toString()).append(SPLITCHAR);
    sf.append("对应的BOM组件物料ID数据：").append(childMaterialIdSet.toString()).append(SPLITCHAR);
    // A null implementation time prints as an empty value instead of failing; a non-null one is
    // formatted, e.g. 2024-01-31 08:00:00.
    sf.append("对应的最小实施时间：").append(minActTime==null? "":sdf.format(minActTime)).append(SPLITCHAR);
    sf.append("对应的最大实施时间：").append(maxActTime==null? "":sdf.format(maxActTime)).append(SPLITCHAR);
    // Rendering the map costs one change-bill lookup and one entry query per map value, through
    // getEcoBomEntryMaps.
    sf.append("本次待分析的EcoBom数据情况：").append(getEcoBomEntryMaps(ecobomEntryMap))
        .append(SPLITCHAR);
  }
  
  /**
   * Renders each value of the map with getEcoBomEntryStr and ignores the keys; entries come out in
   * the map's iteration order. A null or empty map gives the literal 空. Each rendered entry
   * already ends with SPLITCHAR and another is added here, so two entries give two text lines,
   * each followed by a blank line.
   */
  public static String getEcoBomEntryMaps(Map<Long, DynamicObject> ecobomEntryMap) {
    String msgInfo = "";
    if (ecobomEntryMap == null || ecobomEntryMap.isEmpty()) {
      msgInfo = "空";
      return msgInfo;
    }
    
    StringBuilder sb = new StringBuilder();
    
    for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
      DynamicObject ecoBomEntry = entrys.getValue();
      sb.append(getEcoBomEntryStr(ecoBomEntry)).append(SPLITCHAR);
    }
    
    return sb.toString();
  }
  
  /**
   * Puts the single id into a set so that EcoUtils.getEcoChangeBillData, which takes a set, can be
   * reused. The bill number is read from the first returned object, so the lookup must return at
   * least one bill for this id.
   */
  private static String getECNBillNo(Long ecobomid) {
    Set<Long> ecoBomIdSet = new HashSet<Long>(16);
    ecoBomIdSet.add(ecobomid);
    DynamicObject[] ecoBillNo = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
    return ecoBillNo[0].getString("billno");
  }
  
  /**
   * Maps the change-entry row mode to its label: A → 新增, B → 修改前, C → 修改后. Any other value,
   * including null, falls through to 失效. For example "D" gives 失效.
   */
  private static String getEntryMode(String entryMode) {
    return "A".equals(entryMode)?"新增":("B".equals(entryMode)?"修改前":("C".equals(entryMode)?"修改后":"失效"));
  }
  
  /**
   * Queries pdm_ecobom_entryf7 by entry id, aliasing the material number and the feature type
   * number. When the material number is empty, the feature type number is returned with no prefix,
   * which differs from getNumberByBomEntryId. No matching row gives an empty string.
   */
  private static String getMaterialNumberByEcoBomEntryId(Long ecoBomEntryId) {
    String selectFields = "entrymaterial.number materialnumber,featuretype.number featuretypenumber ";
    DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7",selectFields, new QFilter[] {
        new QFilter("id","=",ecoBomEntryId) });
    
    if (coll.size()>0) {
      // Both branches return inside the first iteration, so only the first returned row is ever
      // read.
      for (int i=0;i<coll.size();i++) {
        DynamicObject dy = (DynamicObject)coll.get(i);
        String materialNumber = dy.getString("materialnumber");
        String featuretypenumber = dy.getString("featuretypenumber");
        if (StringUtils.isEmpty(materialNumber)) {
          return featuretypenumber;
        }
        return materialNumber;
      }
    }
    
    return "";
  }
  
  /**
   * Expects the entry object to carry entryid, entrymode and ecobomid fields. A result looks like
   * "工程变更单号：X 新增  组件编码：M \r\n", with the double space coming from the two appends. It always ends
   * with SPLITCHAR, so text appended after it starts on the next line.
   */
  public static String getEcoBomEntryStr(DynamicObject ecoBomEntry) {
    StringBuilder sb = new StringBuilder();
    Long ecoBomEntryId = ecoBomEntry.getLong("entryid");
    String entrymode = ecoBomEntry.getString("entrymode");
    Long ecobomid = ecoBomEntry.getLong("ecobomid");
    sb.append("工程变更单号：");
    sb.append(getECNBillNo(ecobomid)).append(" ");
    sb.append(getEntryMode(entrymode)).append(" ");
    sb.append(" 组件编码：");
    sb.append(getMaterialNumberByEcoBomEntryId(ecoBomEntryId)).append(" ").append(SPLITCHAR);
    return sb.toString();
  }
  
  /**
   * Loads only the number field of pdm_mftbom by id from cache. When no BOM object comes back, an
   * empty string is returned, so a missing BOM shows as a blank code in the log.
   */
  private static String getBomNuber(Long bomId) {
    DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId,"pdm_mftbom","number");
    return bom==null?"":bom.getString("number");
  }
  
  /**
   * Uses the entry's own material id when one is present. When PlatformUtils.isNullLong is true
   * for that id, it falls back to querying the BOM entry by entryid, which can return a prefixed
   * feature type number for feature-type components.
   */
  public static String getMaterialNumberByBomEntry(DynamicObject bomEntry) {
    Long entryid = bomEntry.getLong("entryid");
    Long childMaterialId = bomEntry.getLong("entrymaterialid");
    if (PlatformUtils.isNullLong(childMaterialId)) {
      return getNumberByBomEntryId(entryid);
    }
    
    return getMaterialNumberById(childMaterialId);
  }
  
  /**
   * Same query shape as getMaterialNumberByEcoBomEntryId, but against pdm_mftbomentry and its
   * entrymaterialid field. A row with no material number returns the feature type number with a
   * (特征编码) prefix, e.g. "(特征编码)FT01", so feature rows can be told apart from materials in the log.
   */
  private static String getNumberByBomEntryId(Long bomEntryId) {
    String selectFields = "entrymaterialid.number materialnumber,featuretype.number featuretypenumber ";
    DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbomentry",selectFields, new QFilter[] {
        new QFilter("id","=",bomEntryId) });
    
    if (coll.size()>0) {
      for (int i=0;i<coll.size();i++) {
        DynamicObject dy = (DynamicObject)coll.get(i);
        String materialNumber = dy.getString("materialnumber");
        String featuretypenumber = dy.getString("featuretypenumber");
        if (StringUtils.isEmpty(materialNumber)) {
          return "(特征编码)"+featuretypenumber;
        }
        return materialNumber;
      }
    }
    return "";
  }
  
  /**
   * Produces "BOM编码:B1  组件编码:M1". The BOM code comes from the entry's bomid and may be blank; the
   * component code follows getMaterialNumberByBomEntry's material-or-feature rule.
   */
  public static String getMftBomEntryStr(DynamicObject bomEntry) {
    StringBuilder sb = new StringBuilder();
    Long bomid = bomEntry.getLong("bomid");
    sb.append("BOM编码:");
    sb.append(getBomNuber(bomid)).append(" ");
    sb.append(" 组件编码:").append(getMaterialNumberByBomEntry(bomEntry));
    return sb.toString();
  }
  

  
  /**
   * 生成日志2
   * 
   * @param sf
   * @param stockDataList
   * @param qFilter
   * @param stockEntityNumber
   */
  public static void genLogs2(StringBuilder sf, List<Map<String, Object>> stockDataList, QFilter qFilter, String stockEntityNumber) {
    // Logs the query by BOM header id: the filter, which kind of component list was queried, and
    // the rows found.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // qFilter must be non-null because toString is called directly; its text form is logged so the
    // exact query condition can be reproduced.
    sf.append("按Bom表头Id过滤组件清单的条件：").append(qFilter.toString()).append(SPLITCHAR);
    // Only a case-insensitive match on pom_mftstock is labelled as production. Every other entity
    // name, including null, is labelled as outsourcing.
    if ("pom_mftstock".equalsIgnoreCase(stockEntityNumber)) {
      sf.append("查询的组件清单对象：生产组件清单 ").append(stockEntityNumber).append(SPLITCHAR);
    } else {
      sf.append("查询的组件清单对象：委外组件清单 ").append(stockEntityNumber).append(SPLITCHAR);
    }
    String stocks = getStockDatas(stockDataList);
    // getStockDatas returns an empty string for a null or empty list; that is turned into 无 here
    // so the log shows explicitly that nothing was found.
    if (stocks==null || "".equals(stocks)) {
      stocks = "无";
    }
    sf.append("查询到的组件清单数据：").append(stocks).append(SPLITCHAR);
  }
  
  /**
   * 通过物料ID获取物料编码
   * 
   * @param materialId
   * @return
   */
  public static String getMaterialNumberById(Object materialId) {
    // Takes Object because callers pass raw values taken from query maps. A null id returns an
    // error text instead of throwing, so a single bad row does not stop the log from being built.
    if (materialId==null) {
      return "发生错误，物料ID为空";
    }
    
    // The cast requires the value to be a Long; an Integer or String id from a map would raise
    // ClassCastException here.
    Long materialIds =(Long)materialId;
      
    // When PlatformUtils.isNullLong holds for the id, a message saying the id is 0 is returned
    // instead of a cache lookup.
    if (PlatformUtils.isNullLong(materialIds)) {
      return "发生错误，物料ID为0，无法获取物料信息";
    }
    
    // Loads only the number field of bd_material from cache, keyed by the id.
    DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialIds,"bd_material","number");
    return material.getString("number");
  }
  
  /**
   * 通过物料生产信息ID获取物料编码
   * 
   * @param mftId
   * @return
   */
  public static String getMaterialNumberByMftId(Long mftId) {
    // A null or 0 production-info id returns a message. Otherwise the cached production-info
    // record is read and its masterid reference is followed to the master material's number, so
    // the result is the material code, not a code of the production-info record.
    if (mftId==null || mftId.equals(0L)) {
      return "物料生产信息ID为空";
    }
    
    DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(mftId);
    return mft.getDynamicObject("masterid").getString("number");
  }
  
  /**
   * 通过特征类型ID获取特征类型编码
   * 
   * @param featureTypeId
   * @return
   */
  public static String getFeatureTypeNumberById(Object featureTypeId) {
    // There is no null guard. The argument must be a non-null Long, because it is cast and passed
    // straight into the cache load.
    DynamicObject featuretype = BusinessDataServiceHelper.loadSingleFromCache((Long)featureTypeId,"mpdm_featuretype","number");
    return featuretype.getString("number");
  }
  
  /**
   * 获取组件清单数据(循环)
   * 
   * @param stockDataList
   * @return
   */
  public static String getStockDatas(List<Map<String, Object>> stockDataList) {
    
    // A null or empty list gives an empty string, which genLogs2 replaces with 无 but genLogs3 logs
    // as is.
    if (stockDataList == null || stockDataList.isEmpty()) {
      return "";
    }
    
    StringBuilder sb = new StringBuilder();
    for (int i=0;i<stockDataList.size();i++) {
      Map<String,Object> stocks = stockDataList.get(i);
      // Rows are concatenated with no separator, so several component-list rows run together on
      // one line.
      sb.append(getStockDatas(stocks));
    }
    return sb.toString();
  }
  
  /**
   * Reads the billno, stockentry.seq and stockentry.materielmasterid keys from a query row. A
   * missing key prints as "null" through StringBuilder.append(Object). The fields have no
   * separators, e.g. "组件清单号：S1组件序号：3组件编码：M1".
   */
  public static String getStockDatas(Map<String, Object> stocks) {
    StringBuilder sb = new StringBuilder();
    sb.append("组件清单号："). append(stocks.get("billno"));
    sb.append("组件序号：").append(stocks.get("stockentry.seq"));
    sb.append("组件编码：").append(getMaterialNumberById(stocks.get("stockentry.materielmasterid")));
    return sb.toString();
  }
  
  /**
   * 获取组件清单单号
   * 
   * @param stocks
   * @return
   */
  public static String getStockNo(Map<String, Object> stocks) {
    // Returns only the list number followed by SPLITCHAR. Callers that wrap it in brackets
    // therefore see the closing bracket start a new line.
    StringBuilder sb = new StringBuilder();
    sb.append("组件清单号："). append(stocks.get("billno")).append(SPLITCHAR);
    return sb.toString();
  }
  
  /**
   * 生成日志3 按BOM分录Id过滤
   * 
   * @param sf
   * @param stockDataList
   * @param qFilter
   * @param stockEntityNumber
   */
  public static void genLogs3(StringBuilder sf, List<Map<String, Object>> stockDataList, QFilter qFilter, String stockEntityNumber) {
    // Variant of genLogs2 for the query by BOM entry id. It adds blank lines around the entity
    // label and does not substitute 无, so an empty result leaves the label with nothing after it.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("按Bom分录Id过滤组件清单的条件：").append(qFilter.toString()).append(SPLITCHAR);
    sf.append(SPLITCHAR);
    if ("pom_mftstock".equalsIgnoreCase(stockEntityNumber)) {
      sf.append("查询的组件清单对象：生产组件清单 ").append(stockEntityNumber).append(SPLITCHAR);
    } else {
      sf.append("查询的组件清单对象：委外组件清单 ").append(stockEntityNumber).append(SPLITCHAR);
    }
    sf.append(SPLITCHAR);
    sf.append("查询到的组件清单数据：").append(getStockDatas(stockDataList)).append(SPLITCHAR);
  }
  
  /**
   * 生成日志4 新增操作时判断是否执行新增操作：已存在于组件清单中，则不执行
   * 
   * @param sf 日志
   * @param stockDataMap 组件清单数据  
   * @param bomentry BOM分录数据
   * @param isExistsData 是否已存在于组件清单数据中
   */
  public static void genLogs4(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry, boolean isExistsData) {
    // The component is shown through getMaterialNumberById on entrymaterialid, so an entry without
    // a material shows the id error text rather than a feature code.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Long childMaterialId = bomentry.getLong("entrymaterialid");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("对BOM分录执行新增操作:分录ID：").append(bomentry.getLong("entryid")).append(SPLITCHAR);
    sf.append("BOM分录物料信息：").append(getMaterialNumberById(childMaterialId)).append(SPLITCHAR);
    sf.append("本次执行参考的组件清单信息:").append(getStockDatas(stockDataMap)).append(SPLITCHAR);
    // The skip note is written only when the caller found the component already in the list;
    // otherwise the entry just records the reference row.
    if (isExistsData) {
      sf.append("该BOM组件已存在于组件清单中,本次不执行新增操作!").append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志5 新增操作时判断是否执行新增操作：已存在组件清单变更单，则不执行
   * 
   * @param sf 日志
   * @param bomentry BOM分录数据
   * @param xBillNo 组件清单对应的变更单号
   */
  public static void genLogs5(StringBuilder sf, DynamicObject bomentry, String xBillNo) {
    // Writes a single line that combines the BOM entry description with the number of the
    // component-list change bill that blocks the addition.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("BOM分录：").append(getMftBomEntryStr(bomentry)).append("已存在组件清单变更单")
    .append(xBillNo).append("数据，本次新增不执行。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志6 配置BOM展开的参数及结果
   * 
   * @param sf
   * @param configeCodeId
   * @param productMaterialMasterId
   * @param transactionType
   * @param qty
   * @param routingId
   * @param bbdList
   * @param productOrgId 
   * @param pMaterialMasterId 
   * @param includeParent 
   * @param expandBomDate 
   */
  public static void genLogs6(StringBuilder sf, 
      Long configeCodeId, Long productMaterialMasterId, 
      Long transactionType, BigDecimal qty, Long routingId,
      List<BomBaseData> bbdList, Long productOrgId, Long pMaterialMasterId, boolean includeParent,
      Date expandBomDate) {
    // Logs the configured-BOM expansion inputs and result. Configured code, transaction type,
    // route and organisation ids resolve through helpers that give an empty string for null or 0.
    // Material ids go through getMaterialNumberById, which returns an error message for them
    // instead.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("进行配置BOM展开：配置号").append(getConfiguredCodeNumberById(configeCodeId))
    .append("，工单产品物料").append(getMaterialNumberById(productMaterialMasterId))
    .append("，事务类型").append(getTransactionTypeNumberById(transactionType));
    sf.append(",产品数量：").append(qty).append(",工艺路线号：").append(getRouteNumberById(routingId))
      .append("，生产组织：").append(getOrgNumberById(productOrgId));
    sf.append(",下层产品物料：").append(getMaterialNumberById(pMaterialMasterId))
      .append("，是否包含下层产品物料本身：").append(includeParent).append(SPLITCHAR);
    // expandBomDate must be non-null. It is printed twice: formatted, and through Date.toString,
    // which also shows the time zone.
    sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
    
    // A null result list counts as 0. No separator is written between the size and the following
    // "bbdList=", so they appear as one run, e.g. "bbdList.size=2bbdList=".
    sf.append("配置BOM展开结果：bbdList.size=").append(bbdList==null?0:bbdList.size());
    sf.append("bbdList=");
    // Rows are numbered from 1 and each row is described by getBBDDesc, which performs two cache
    // lookups per row.
    if (!PlatformUtils.isNullList(bbdList)) {
      int i=0;
      for (BomBaseData bd : bbdList) {
        i++;
        sf.append("序号：").append(i).append(":").append(getBBDDesc(bd)).append(SPLITCHAR);
      }
    }
  }
  
  /**
   * 生成日志7 制造BOM展开的参数及结果
   * 
   * @param sf
   * @param expandBomId
   * @param qty
   * @param transactionType
   * @param routingId
   * @param bbdList
   * @param expandBomDate 
   */
  public static void genLogs7(StringBuilder sf, Long expandBomId, BigDecimal qty,Long transactionType, Long routingId,
      List<BomBaseData> bbdList, Date expandBomDate) {
    // Manufacturing-BOM counterpart of genLogs6. The value after the 制造BOMID label is the BOM
    // number resolved by getBomNuber, blank if none loads. Configured code, organisation and
    // lower-level material are not logged here.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("进行制造BOM展开：制造BOMID").append(getBomNuber(expandBomId))
    .append("，事务类型").append(getTransactionTypeNumberById(transactionType));
    sf.append("，产品数量").append(qty).append("，工艺路线号：").append(getRouteNumberById(routingId))
      .append(SPLITCHAR);
    sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);

    sf.append("制造BOM展开结果：bbdList.size=").append(bbdList==null?0:bbdList.size());
    sf.append("bbdList=");
    if (!PlatformUtils.isNullList(bbdList)) {
      int i=0;
      for (BomBaseData bd : bbdList) {
        i++;
        sf.append("序号：").append(i).append(":").append(getBBDDesc(bd)).append(SPLITCHAR);
      }
    }
    // Adds a trailing blank line after the result rows, which genLogs6 does not.
    sf.append(SPLITCHAR);
  }
  
  /**
   * 日志8 新增操作时判断是否执行新增操作：已存在于组件清单中，则不执行
   * 
   * @param sf 日志
   * @param stockDataMap 组件清单数据  
   * @param bomentry BOM分录数据
   * @param bomWorkCenter 
   * @param bomWorkStation 
   */
  public static void genLogs8(StringBuilder sf,
      Map<String, Object> stockDataMap, DynamicObject bomentry,Long bomWorkCenter, Long bomWorkStation) {
    // getStockNo ends with SPLITCHAR, so "中已经存在…" starts on a new line. Work centre and
    // workstation are blank for null or 0 ids.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("BOM展开后的下层子件信息：").append(getMftBomEntryStr(bomentry));
    sf.append(" 在对应的组件清单：").append(getStockNo(stockDataMap))
    .append("中已经存在，本次不执行新增操作。").append(SPLITCHAR);
    sf.append("工作中心：").append(getWorkcenterNumberById(bomWorkCenter));
    sf.append("工位：").append(getWorkStationNumberById(bomWorkStation)).append(SPLITCHAR);
  }
  
  /**
   * 生成日志9
   * 
   * @param sf
   * @param gridList
   */
  public static void genLogs9(StringBuilder sf, List<Map<String, Object>> gridList) {
    // The leading SPLITCHAR separates this summary from earlier entries. gridList must be non-null
    // because its size is read directly.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("本次新增变更后更产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);

    for (int i=0;i<gridList.size();i++) {
      Map<String, Object> dataMap = gridList.get(i);
      // Rows are numbered from 1. getResltDatas puts each field on its own line, so every result
      // row spans six lines plus this row's own separator.
      sf.append("序号：").append(i+1).append(" ").append(getResltDatas(dataMap)).append(SPLITCHAR);
    }
  }
  
  /**
   * 日志9 工单的BOM展开方式不符合配置BOM展开条件
   * 
   * @param sf
   * @param refStockDataMap
   */
  public static void genLogs9(StringBuilder sf, Map<String, Object> refStockDataMap) {
    // Overload taking one row map. It reads only the orderno key, and a missing key prints "null"
    // inside the brackets.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("工单[").append(refStockDataMap.get("orderno")).append("]存在错误：其BOM展开方式不符合配置BOM展开条件，无法获取特征选项物料数据。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志10 特征物料展开后匹配到的物料
   * 
   * @param sf
   * @param bomentryList
   * @param bomentry
   */
  public static void genLogs10(StringBuilder sf, List<DynamicObject> bomentryList, DynamicObject bomentry) {
    // Logs how many materials a feature-material expansion of one BOM entry matched, and their
    // codes. bomentryList must be non-null because size is read directly.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("BOM分录[").append(bomentry.getLong("entryid"))
    .append("]进行特征物料展开后匹配到物料数为").append(bomentryList.size()).append("个。物料编码为：");
    String materialNumber = "";
    if (!bomentryList.isEmpty()) {
      for (int i=0;i<bomentryList.size();i++) {
        DynamicObject dy = bomentryList.get(i);
        Long materialId = dy.getLong("entrymaterialid");
        String mno = getMaterialNumberById(materialId);
        // The check tests the accumulated string rather than a counter, so codes are joined by
        // single spaces. For example, M1 then M2 gives "M1 M2". If a lookup returns an empty
        // string, the next code is treated as the first one.
        if (materialNumber!=null && !"".equals(materialNumber)) {
          materialNumber = materialNumber + " " + mno;
        } else {
          materialNumber = mno;
        }
      }
    }
    sf.append(" ").append(materialNumber).append(SPLITCHAR);
  }
  
  /**
   * 生成日志11 实施时间不在BOM分录的生效时间内，不执行新增
   * 
   * @param sf
   * @param expandBomDate
   * @param bomentry
   */
  public static void genLogs11(StringBuilder sf, Date expandBomDate, DynamicObject bomentry) {
    // Explains why an addition was skipped: the implementation time falls outside the BOM entry's
    // validity window.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("获取本次新增变更的实施时间为：").append(sdf.format(expandBomDate)).append(SPLITCHAR);
    
    // Both validity dates, as well as expandBomDate, must be non-null because each is formatted
    // directly.
    Date validDate = bomentry.getDate("entryvaliddate");
    Date inValidDate = bomentry.getDate("entryinvaliddate");
    sf.append("实施时间在BOM的生效时间 ").append(sdf.format(validDate))
    .append(" ~ ").append(sdf.format(inValidDate))
    .append(" 外,故不执行本次新增操作。")
    .append(getMftBomEntryStr(bomentry)).append(SPLITCHAR);
  }
  
  /**
   * 生成日志12 BOM产品在组件清单下的分子为0，不执行新增
   * 
   * @param sf
   * @param materialMatserId
   * @param bomVersionId
   * @param auxPropertyId
   * @param refStockDataMap
   * @param bomentry
   * @param remark
   */
  public static void genLogs12(StringBuilder sf, Long materialMatserId, Long bomVersionId, Long auxPropertyId,
      Map<String, Object> refStockDataMap, DynamicObject bomentry, String remark) {
    // remark is caller-supplied text naming the code location that reached this branch, and it is
    // logged first.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // The child uses getMaterialNumberByBomEntry, so feature-type entries still show a code. The
    // parent uses getMaterialNumberById on the passed material id.
    String materialNumber = getMaterialNumberByBomEntry(bomentry);
    String parentMaterialNumber = getMaterialNumberById(materialMatserId);
    // getStockNo includes its label and a trailing SPLITCHAR, so the closing bracket of 组件清单[…]
    // starts on a new line.
    String orderNo = getStockNo(refStockDataMap);
    sf.append("代码位置：").append(remark).append("   ");
    sf.append("BOM子项物料[").append(materialNumber)
    .append("]在进行新增操作时，查询到对应的BOM产品编码[").append(parentMaterialNumber)
    .append("]在组件清单[").append(orderNo)
    .append("]下的分子为0，本次不执行新增操作。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志13 BOM子项物料已存在于组件清单中，不执行新增
   * 
   * @param sf
   * @param refStockDataMap
   * @param bomentry
   * @param childMaterialId
   */
  public static void genLogs13(StringBuilder sf, Map<String, Object> refStockDataMap, DynamicObject bomentry,
      Long childMaterialId) {
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // The child material is named from the passed childMaterialId, not from a field of bomentry.
    String materialNumber = getMaterialNumberById(childMaterialId);
    String orderNo = getStockNo(refStockDataMap);
    sf.append("BOM子项物料[").append(materialNumber).append("]在组件清单[").append(orderNo)
    .append("]中已经存在(同一工位、工作中心、BOMentryID等)，本次不执行新增操作。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志14 子项存在未审核的组件清单变更单，不执行新增
   * 
   * @param sf
   * @param refStockDataMap
   * @param xBillNo
   */
  public static void genLogs14(StringBuilder sf, Map<String, Object> refStockDataMap, String xBillNo) {
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // The list row is rendered with getStockDatas, followed by the change-bill number that blocks
    // adding the jump-level parent's child.
    sf.append("组件清单：").append(getStockDatas(refStockDataMap))
    .append("已存在组件清单变更单").append(xBillNo)
    .append("数据,本次新增不执行(父项为跳层件新增，但子项存在未审核的组件清单变更单).").append(SPLITCHAR);
  }
  
  /**
   * 生成日志15 跳层件展开后的子项已存在且存在差异数量，执行修改
   * 
   * @param sf
   * @param refStockDataMap
   * @param childStockEntryList
   * @param materialMasterId
   * @param diffFraction
   */
  public static void genLogs15(StringBuilder sf, Map<String, Object> refStockDataMap,
      List<Map<String, Object>> childStockEntryList, Long materialMasterId, Fraction diffFraction) {
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // Logs a modification caused by a quantity difference on an existing child of a jump-level
    // item. childStockEntryList and diffFraction must be non-null.
    String materialNumber = getMaterialNumberById(materialMasterId);
    String orderNo = getStockNo(refStockDataMap);
    // Only the numerator of the difference (getMole) is written, not the denominator.
    sf.append("跳层件进行BOM展开后的下层子项物料[").append(materialNumber)
    .append("]，在组件清单[").append(orderNo)
    .append("]中已经存在(同一工位、工作中心、BOMentryID等)，且差异数量存在（差异分子=")
    .append(diffFraction.getMole())
    .append("，对应的组件清单分录行共").append(childStockEntryList.size())
    .append("行），本次将执行修改操作操作。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志16 子项存在组件清单变更单，不执行修改
   * 
   * @param sf
   * @param refStockDataMap
   * @param xBillNo
   */
  public static void genLogs16(StringBuilder sf, Map<String, Object> refStockDataMap, String xBillNo) {
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    // Same layout as genLogs14, but for the modify path: an existing change bill on the child
    // stops the quantity modification.
    sf.append("组件清单：").append(getStockDatas(refStockDataMap))
    .append("已存在组件清单变更单").append(xBillNo)
    .append("数据,本次修改不执行(父项为跳层件新增，子项也为跳层件新增，但子项已存在于组件清单中，进行修改操作数量时，校验该子项是否已存在组件清单变更单).")
    .append(SPLITCHAR);
  }
  
  /**
   * 生成日志17 BOM多类型展开的参数及结果
   * 
   * @param sf
   * @param configeCodeId
   * @param productMaterialMasterId
   * @param transactionType
   * @param qty
   * @param routingId
   * @param bbdList
   * @param productOrgId
   * @param pMaterialMasterId
   * @param includeParent
   * @param expandBomDate
   * @param expandBomId
   */
  public static void genLogs17(StringBuilder sf, 
      Long configeCodeId, Long productMaterialMasterId, 
      Long transactionType, BigDecimal qty, Long routingId,
      List<BomBaseData> bbdList, Long productOrgId, Long pMaterialMasterId, boolean includeParent,
      Date expandBomDate, Long expandBomId) {
    // Multi-type expansion log. It combines genLogs7's BOM number with genLogs6's
    // configured-expansion parameters, using the same empty-versus-error rules for the ids.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("进行BOM多类型展开：制造BOMID").append(getBomNuber(expandBomId))
    .append(",配置号").append(getConfiguredCodeNumberById(configeCodeId))
    .append("，工单产品物料").append(getMaterialNumberById(productMaterialMasterId))
    .append("，事务类型").append(getTransactionTypeNumberById(transactionType));
    sf.append(",产品数量：").append(qty).append(",工艺路线号：").append(getRouteNumberById(routingId))
      .append("，生产组织：").append(getOrgNumberById(productOrgId));
    sf.append(",下层产品物料：").append(getMaterialNumberById(pMaterialMasterId))
      .append("，是否包含下层产品物料本身：").append(includeParent).append(SPLITCHAR);
    sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
    
    // As in genLogs6, a null list counts as 0 and no separator is written between the size and
    // "bbdList=".
    sf.append("多类型BOM展开结果：bbdList.size=").append(bbdList==null?0:bbdList.size());
    sf.append("bbdList=");
    if (!PlatformUtils.isNullList(bbdList)) {
      int i=0;
      for (BomBaseData bd : bbdList) {
        i++;
        sf.append("序号：").append(i).append(":").append(getBBDDesc(bd)).append(SPLITCHAR);
      }
    }
  }
  
  /**
   * 通过工作中心ID获取工作中心数据
   * 
   * @param wcId
   * @return
   */
  public static String getWorkcenterNumberById(Long wcId) {
    // A null or 0 id gives an empty string, so optional dimensions drop out of the log silently.
    // Other ids load only the number of mpdm_workcentre from cache.
    if (wcId==null || wcId.equals(0L)) {
      return "";
    }
    
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(wcId,"mpdm_workcentre","number");
    return obj.getString("number");
  }
  
  /**
   * 通过生产组织ID获取生产组织
   * 
   * @param orgId
   * @return
   */
  public static String getOrgNumberById(Long orgId) {
    // Same null/0 rule as the work-centre helper; reads the number of bos_org.
    if (orgId==null || orgId.equals(0L)) {
      return "";
    }
    
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org","number");
    return obj.getString("number");
  }
  
  /**
   * 通过配置号ID获取配置号
   * 
   * @param cId
   * @return
   */
  public static String getConfiguredCodeNumberById(Long cId) {
    // Same null/0 rule; reads the number of bd_configuredcode.
    if (cId==null || cId.equals(0L)) {
      return "";
    }
    
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(cId,"bd_configuredcode","number");
    return obj.getString("number");
  }
  
  /**
   * 通过工位ID获取工位
   * 
   * @param wsid
   * @return
   */
  public static String getWorkStationNumberById(Long wsid) {
    // Same null/0 rule; reads the number of mpdm_workstation.
    if (wsid==null || wsid.equals(0L)) {
      return "";
    }
    
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(wsid,"mpdm_workstation","number");
    return obj.getString("number");
  }
  
  /**
   * 通过事务类型ID获取事务类型
   * 
   * @param tid
   * @return
   */
  public static String getTransactionTypeNumberById(Long tid) {
    // Same null/0 rule; reads the number of mpdm_transactproduct.
    if (tid==null || tid.equals(0L)) {
      return "";
    }
    
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(tid,"mpdm_transactproduct","number");
    return obj.getString("number");
  }
  
  /**
   * 根据工艺路线ID获取工艺路线
   * @param rtid
   * @return
   */
  public static String getRouteNumberById(Long rtid) {
    // Same null/0 rule; reads the number of pdm_route. It is shared by the BOM expansion logs and
    // by getRouteEntryStr.
    if (rtid==null || rtid.equals(0L)) {
      return "";
    }
    
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(rtid,"pdm_route","number");
    return obj.getString("number");
  }
  
  /**
   * 根据类型获取变更类型
   * 
   * @param changeType
   * @return
   */
  public static String getChangeTypeName(String changeType) {
    // Component change type codes: A → 增加数量, B → 减少数量, C → 新增物料. Any other value, including null,
    // gives 其它调整.
    if ("A".equals(changeType)) {
      return "增加数量";
    } else if ("B".equals(changeType)) {
      return "减少数量";
    } else if ("C".equals(changeType)) {
      return "新增物料";
    }
    return "其它调整";
  }
  
  /**
   * 根据类型获取工序变更类型
   * 
   * @param changeType
   * @return
   */
  public static String getRouteChangeTypeName(String changeType) {
    // Operation change type codes: A → 新增工序, B → 修改工序, C → 失效工序. Anything else gives 其它调整.
    if ("A".equals(changeType)) {
      return "新增工序";
    } else if ("B".equals(changeType)) {
      return "修改工序";
    } else if ("C".equals(changeType)) {
      return "失效工序";
    }
    return "其它调整";
  }
  
  /**
   * Renders one result row from the keys ecochangebillno, changetype, changeqtynumerator, stockno,
   * stockseq and materialmasterid, one field per line. changetype must be present and non-null
   * because toString is called on it.
   */
  public static String getResltDatas(Map<String, Object> dataMap) {
    StringBuilder sb = new StringBuilder();
    sb.append("变更单号：").append(dataMap.get("ecochangebillno")).append(SPLITCHAR);
    sb.append("变动类型：").append(getChangeTypeName(dataMap.get("changetype").toString())).append(SPLITCHAR);
    sb.append("变动分子：").append(dataMap.get("changeqtynumerator")).append(SPLITCHAR);
    sb.append("组件清单号：").append(dataMap.get("stockno")).append(SPLITCHAR);
    sb.append("组件序号：").append(dataMap.get("stockseq")).append(SPLITCHAR);
    // The material id is passed through as an Object, so getMaterialNumberById's rules apply: null
    // gives a message, and a non-Long value fails the cast.
    Object  materialId = dataMap.get("materialmasterid");
    sb.append("变更物料编码：").append(getMaterialNumberById(materialId)).append(SPLITCHAR);
    return sb.toString();
  }
  
  /**
   * Builds the key used to look up a pending component-list change bill in xstockMap. A lookup
   * finds a bill only if the map's keys were built from the same five parts in the same order.
   */
  private static String genXStockKeyString(String queryType,
      String stockId, String orderType, String bomentryId, String materialId) {
    return getUnionString(queryType,stockId,orderType,bomentryId,materialId);
  }
  
  /**
   * Routing counterpart with four parts, passed straight to PlatformUtils.getUnionString. Lookups
   * in xTechMap depend on the same part order.
   */
  private static String genXTechKeyString(String queryType,
      String techId, String orderType, String routeEntryId) {
    return PlatformUtils.getUnionString(queryType,techId,orderType,routeEntryId);
  }
  
  public static String getUnionString (Object obj1, Object obj2,Object obj3,Object obj4, Object obj5) {
    // Joins the first four values with PlatformUtils.getUnionString, then joins that result with
    // the fifth, so five parts form one nested key.
    return PlatformUtils.getUnionString(PlatformUtils.getUnionString(obj1,obj2,obj3,obj4),obj5);
  }
  
  /**
   * 生成日志3-1：对BOM分录执行失效操作
   * 
   * @param sf
   * @param stockDataMap
   * @param bomentry
   * @param ecoBomEntry
   * @param isDisabledValue
   * @param xstockMap
   */
  public static void genLogs31(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry
      , DynamicObject ecoBomEntry,int isDisabledValue, Map<String, String> xstockMap) {
    // isDisabledValue selects the note written. 0 adds nothing; 1 means demand quantity ≤ issued
    // quantity; 2 means the list numerator is 0; 3 means a pending change bill exists. Any other
    // value also adds nothing.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("对BOM分录执行失效操作：分录ID：").append(bomentry.getLong("entryid")).append(SPLITCHAR);
    sf.append("BOM分录物料信息：").append(getMftBomEntryStr(bomentry)).append(SPLITCHAR);
    sf.append("本次待失效的组件清单信息：").append(getStockDatas(stockDataMap)).append(SPLITCHAR);
    if (isDisabledValue != 0) {
      if (isDisabledValue==1) {
        sf.append("该组件在组件清单中已经失效(原因：需求数量<=实发数量 )，本次不执行失效操作。").append(SPLITCHAR);
      } else if (isDisabledValue==2) {
        sf.append("该组件在组件清单中已经失效(原因：组件清单的分子=0 )，本次不执行失效操作。").append(SPLITCHAR);
      } else if (isDisabledValue==3){
        // The key parts are taken with String.valueOf, so a missing map value becomes the text
        // "null" inside the key. The query type is B and the BOM-entry part is left empty.
        String stockEntryId = String.valueOf(stockDataMap.get("stockentry"));
        String orderType = String.valueOf(stockDataMap.get("ordertype"));
        String materialId = String.valueOf(stockDataMap.get("stockentry.materielmasterid"));
        String xStockString = genXStockKeyString("B",stockEntryId,orderType,"",materialId);
        // xstockMap must be non-null for code 3. If no bill is found for the key, "null" is
        // printed between the 【】 brackets.
        String xChangeBillNo = xstockMap.get(xStockString);
        sf.append("该组件在组件清单中已经失效（原因：存在未审核的组件清单变更单【")
        .append(xChangeBillNo).append("】），本次不执行失效操作。").append(SPLITCHAR);
      }
    }
  }
  
  /**
   * 生成日志3-2：失效操作(原因：跳层件新增), 查询下层组件清单数据。
   * 
   * @param sf 
   * @param stockDataMap
   */
  public static void genLogs32(StringBuilder sf, Map<String, Object> stockDataMap) {
    // Marks a jump-level component being invalidated, which also invalidates its child rows. The
    // parent sequence, entry id and material code are read from the same row keys that
    // getStockDatas uses.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    Object seq = stockDataMap.get("stockentry.seq");
    Object parentStockEntryId = stockDataMap.get("stockentry");
    sf.append("组件清单号").append(stockDataMap.get("billno"));
    sf.append("失效的组件物料为跳层件，将对其子层的组件同时执行失效操作。父组件序号为：").append(seq)
    .append("，父组件分录ID：").append(parentStockEntryId);

    sf.append("父物料编码").append(getMaterialNumberById(stockDataMap.get("stockentry.materielmasterid")))
    .append(SPLITCHAR);
  }
  
  /**
   * 生成日志3-3：依据组件清单号，父项组件分录ID,获取下层的组件清单数据情况。
   * 
   * @param sf
   * @param billno
   * @param orderType
   * @param pStockEntryId
   * @param nextStockDataList
   */
  public static void genLogs33(StringBuilder sf,String billno,String orderType,Long pStockEntryId,List<Map<String, Object>> nextStockDataList) {
    // A null child list counts as 0 found rows. The search rule is written out in the text so the
    // log can be checked against the data.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    int size = nextStockDataList==null?0:nextStockDataList.size();
    sf.append("依据组件清单号").append(billno)
    .append("，父组件分录ID：").append(pStockEntryId);
    sf.append("进行下层组件分录查找时的结果为").append(size)
    .append("条，查找方式为：同一组件清单内，父项组件分录ID(pstockentryid)等于")
    .append(pStockEntryId).append("的数据。").append(SPLITCHAR);
    if (size>0) {
      sf.append("子层数据如下：");
      // Children are numbered 1:, 2:, … with no separator between rows, and one SPLITCHAR follows
      // the whole list.
      for (int i=0;i<size;i++) {
        Map<String, Object> dataMap = nextStockDataList.get(i);
        sf.append(i+1).append(":").append(getStockDatas(dataMap));
      }
      sf.append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志3-4：当前组件分录的子层组件分录数据情况
   * 
   * @param sf
   * @param isDisabledValue
   * @param xstockMap
   * @param stockDataMap
   */
  public static void genLogs34(StringBuilder sf,int isDisabledValue,Map<String, String> xstockMap
      ,Map<String, Object> stockDataMap) {
    // Child-level counterpart of genLogs31 with the same isDisabledValue codes and the same key
    // building. It does not write the entry id or BOM description.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("子层组件清单：").append(getStockDatas(stockDataMap));
    if (isDisabledValue != 0) {
      if (isDisabledValue==1) {
        sf.append("已经失效（原因：需求数量<=实发数量 ），本次不执行失效操作。").append(SPLITCHAR);
      } else if (isDisabledValue==2) {
        sf.append("已经失效（原因：组件清单的分子=0 ），本次不执行失效操作。").append(SPLITCHAR);
      } else if (isDisabledValue==3){
        // The key is built exactly as in genLogs31, so both entries look up the same pending bill
        // for the same row.
        String stockEntryId = String.valueOf(stockDataMap.get("stockentry"));
        String orderType = String.valueOf(stockDataMap.get("ordertype"));
        String materialId = String.valueOf(stockDataMap.get("stockentry.materielmasterid"));
        String xStockString = genXStockKeyString("B",stockEntryId,orderType,"",materialId);
        String xChangeBillNo = xstockMap.get(xStockString);
        sf.append("已经失效（原因：存在未审核的组件清单变更单【")
        .append(xChangeBillNo).append("】），本次不执行失效操作。").append(SPLITCHAR);
      }
    }
  }
  
  /**
   * 生成日志35
   * 
   * @param sf
   * @param gridList
   */
  public static void genLogs35(StringBuilder sf, List<Map<String, Object>> gridList) {
    // Invalidation counterpart of genLogs9: it uses the same getResltDatas row format and also
    // requires a non-null gridList.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("本次失效变更后更产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);

    for (int i=0;i<gridList.size();i++) {
      Map<String, Object> dataMap = gridList.get(i);
      sf.append("序号：").append(i+1).append(" ").append(getResltDatas(dataMap)).append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志51 对BOM分录执行修改操作。
   * 
   * @param sf
   * @param bomEntryBefore
   * @param bomEntryAfter
   * @param childBom
   */
  public static void genLogs51(StringBuilder sf, DynamicObject bomEntryBefore, DynamicObject bomEntryAfter,
      DynamicObject childBom) {
    // Written when the material before and after a modification differ, so the modification is
    // carried out as an invalidation plus an addition. childBom must be non-null because its
    // number is read directly.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("对BOM分录执行修改操作:")
    .append("BOM编码：").append(childBom.getString("number")).append("，");
    sf.append("变更前物料与变更后物料不一致，分别进行失效与新增操作。").append(SPLITCHAR);
    // Both sides use getMaterialNumberByBomEntry, so feature-type entries show a prefixed feature
    // code instead of an error message.
    sf.append("修改前物料编码：").append(getMaterialNumberByBomEntry(bomEntryBefore)).append(SPLITCHAR);
    sf.append("修改后物料编码：").append(getMaterialNumberByBomEntry(bomEntryAfter)).append(SPLITCHAR);
    
  }
  
  /**
   * 生成日志52
   * 
   * @param sf
   * @param gridList
   */
  public static void genLogs52(StringBuilder sf, List<Map<String, Object>> gridList) {
    // Modification counterpart of genLogs9 and genLogs35, using the same row rendering.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("本次修改变更后产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);

    for (int i=0;i<gridList.size();i++) {
      Map<String, Object> dataMap = gridList.get(i);
      sf.append("序号：").append(i+1).append(" ").append(getResltDatas(dataMap)).append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志53
   * 
   * @param sf
   * @param stockDataMap
   */
  public static void genLogs53(StringBuilder sf, Map<String, Object> stockDataMap) {
    // Modify-path counterpart of genLogs32. It starts with a blank line and announces that the
    // jump-level parent's children will be modified too.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    Object seq = stockDataMap.get("stockentry.seq");
    Object parentStockEntryId = stockDataMap.get("stockentry");
    sf.append("组件清单号").append(stockDataMap.get("billno"));
    sf.append("本次修改的组件物料为跳层件，将对其子层的组件同时执行修改操作。父组件序号为：").append(seq)
    .append("，父组件分录ID：").append(parentStockEntryId);

    sf.append("父物料编码").append(getMaterialNumberById(stockDataMap.get("stockentry.materielmasterid")))
    .append(SPLITCHAR);
  }
  
  /**
   * 生成日志54
   * 
   * @param sf
   * @param billno
   * @param orderType
   * @param parentStockEntryId
   * @param parentMaterialId
   * @param nextStockDataList
   */
  public static void genLogs54(StringBuilder sf,String billno,String orderType,Long parentStockEntryId,Long parentMaterialId,List<Map<String, Object>> nextStockDataList) {
    // Like genLogs33, but the parent is shown by material code, looked up from parentMaterialId,
    // and the entry id appears only in the search rule.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    int size = nextStockDataList==null?0:nextStockDataList.size();
    String parentMaterialNumber = getMaterialNumberById(parentMaterialId);
    sf.append("依据组件清单号").append(billno)
    .append(",父项组件编码：").append(parentMaterialNumber);
    sf.append("进行下层组件分录查找时的结果为").append(size)
    .append("条，查找方式为：同一组件清单内，父项组件分录ID等于")
    .append(parentStockEntryId).append("的数据。").append(SPLITCHAR);

    if (size>0) {
      sf.append("子层数据如下：");
      for (int i=0;i<size;i++) {
        Map<String, Object> dataMap = nextStockDataList.get(i);
        sf.append(i+1).append(":").append(getStockDatas(dataMap));
      }
      sf.append(SPLITCHAR);
    }

  }
  
  /**
   * 生成日志55 配置BOM展开的参数及结果
   * 
   * @param sf
   * @param configeCodeId
   * @param productMaterialMasterId
   * @param transactionType
   * @param qty
   * @param routingId
   * @param bbdList
   * @param productOrgId 
   * @param expandBomDate 
   * @param otherRemark
   */
  public static void genLogs55(StringBuilder sf, 
      Long configeCodeId, Long productMaterialMasterId, 
      Long transactionType, BigDecimal qty, Long routingId,
      List<BomBaseData> bbdList, Long productOrgId,
      Date expandBomDate,String otherRemark) {
    // Configured-expansion log that begins with a caller-supplied location line. Unlike genLogs6,
    // it omits the lower-level material and puts a line break after the size, and it tests the
    // list with a direct null/size check.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("代码位置：").append(otherRemark).append(SPLITCHAR);
    sf.append("进行配置BOM展开：配置号").append(getConfiguredCodeNumberById(configeCodeId))
    .append(",工单产品物料").append(getMaterialNumberById(productMaterialMasterId))
    .append(",事务类型").append(getTransactionTypeNumberById(transactionType));
    sf.append(",产品数量").append(qty).append(",工艺路线号：").append(getRouteNumberById(routingId))
      .append(",生产组织：").append(getOrgNumberById(productOrgId)).append(SPLITCHAR);
    sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
    sf.append("配置BOM展开结果：bbdList.size=").append(bbdList==null?0:bbdList.size()).append(SPLITCHAR);
    sf.append("bbdList=");
    if (bbdList!=null && bbdList.size()>0) {
      int i=0;
      for (BomBaseData bd : bbdList) {
        i++;
        sf.append("序号：").append(i).append(":").append(getBBDDesc(bd)).append(SPLITCHAR);
      }
    }
  }
  
  
  /**
   * 生成日志56 制造BOM展开的参数及结果
   * 
   * @param sf
   * @param expandBomId
   * @param qty
   * @param transactionType
   * @param routingId
   * @param bbdList
   * @param expandBomDate 
   */
  public static void genLogs56(StringBuilder sf, Long expandBomId, BigDecimal qty,Long transactionType, Long routingId,
      List<BomBaseData> bbdList, Date expandBomDate) {
    // Matches genLogs7 except for punctuation, and it does not add a trailing blank line.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("进行制造BOM展开：制造BOMID").append(getBomNuber(expandBomId))
    .append("，事务类型").append(getTransactionTypeNumberById(transactionType));
    sf.append(",产品数量").append(qty).append(",工艺路线号：").append(getRouteNumberById(routingId))
      .append(SPLITCHAR);
    sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);

    sf.append("制造BOM展开结果：bbdList.size=").append(bbdList==null?0:bbdList.size());
    sf.append("bbdList=");
    if (bbdList!=null && bbdList.size()>0) {
      int i=0;
      for (BomBaseData bd : bbdList) {
        i++;
        sf.append("序号：").append(i).append(":").append(getBBDDesc(bd)).append(SPLITCHAR);
      }
    }
  }
  
  /**
   * Describes one expansion row: BOM entry id, numerator, jump flag as 是/否, component code and
   * parent code. The parent id is a material production-info id, resolved through
   * getMaterialNumberByMftId. Example: "BOM分录的ID=5,分子=2,跳层=否,组件编码=M1,父项物料编码=P1。".
   */
  public static String getBBDDesc(BomBaseData bbd) {
    StringBuilder sf = new StringBuilder();
    Long bomEntryId = bbd.getBomEntryId();
    Long materialMasterId = bbd.getMaterilID();
    Object fz = bbd.getQtynumerator();
    boolean isJumpLevel = bbd.getIsJump();
    Long pmaterialid = bbd.getPMaterialid();
    sf.append("BOM分录的ID=").append(bomEntryId).append(",")
    .append("分子=").append(fz).append(",")
    .append("跳层=").append(isJumpLevel?"是":"否").append(",")
    .append("组件编码=").append(getMaterialNumberById(materialMasterId)).append(",")
    .append("父项物料编码=").append(getMaterialNumberByMftId(pmaterialid)).append("。");
    return sf.toString();
  }
  
  /**
   * 生成日志91
   * 
   * @param sf
   * @param beforeSize
   * @param afterSize
   */
  public static void genLogs91(StringBuilder sf, int beforeSize, int afterSize) {
    // Logs the row counts before and after the final de-duplication, and the dimensions the
    // de-duplication compares.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("全部分析完成后，对数据进行去重操作，去重前数据条数：").append(beforeSize).append("，去重后数据条数：").append(afterSize).append(SPLITCHAR);
    sf.append("去重依据：同一组件清单、组件物料编码、变更单产品分录、BOM分录ID，工位、工作中心等维度数据。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志92
   * 
   * @param sf
   */
  public static void genLogs92(StringBuilder sf) {
    // Written when no approved matching dimension was found, so no order impact analysis runs.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("未找到审核可用的工程变更匹配维度数据，不进行影响订单业务分析。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志93
   * 
   * @param sf
   */
  public static void genLogs93(StringBuilder sf,DynamicObject filterObj,String stockEntityNumber,boolean isForward,
      QFilter addOtherFilter,QFilter editOtherFilter,
      Set<Long> queryDbBomIdSet, Set<Long> queryDbBomEntryIdSet,
      List<Map<String, Object>> addStockList,List<Map<String, Object>> editStockList) {
    // The dimension's number and name are concatenated with no separator. Null filters print as
    // "null" through append(Object). Both id sets must be non-null, while null result lists count
    // as 0.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("依据工程变更匹配维度").append(filterObj.getString("number")).append(filterObj.getString("name")).append("进行组件清单数据查询:").append(SPLITCHAR);
    sf.append("组件清单实体：").append(stockEntityNumber).append("，正向标识：").append(isForward?"是":"否").append("。").append(SPLITCHAR);
    sf.append("行标识为新增时的过滤条件：").append(addOtherFilter).append(SPLITCHAR);
    sf.append("行标识为修改/失效时的过滤条件：").append(editOtherFilter).append(SPLITCHAR);
    sf.append("依据BOM表头ID进行查询的数据情况：queryDbBomIdSet=").append(queryDbBomIdSet.toString())
      .append("，查询出来的组件清单的数据量=").append(addStockList==null?0:addStockList.size()).append("条")
    .append("。").append(SPLITCHAR);
    sf.append("依据BOM分录ID进行查询的数据情况：queryDbBomEntryIdSet=").append(queryDbBomEntryIdSet.toString())
      .append("，查询出来的组件清单的数据量=").append(editStockList==null?0:editStockList.size()).append("条")
    .append("。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志94
   * 
   * @param sf
   */
  public static void genLogs94(StringBuilder sf, DynamicObject filterObj,Map<String, Object> stockDataMap,DynamicObject ecoBomEntry) {
    // ecoBomEntry must have a non-null acttime. getEcoBomEntryStr already contains the row mode
    // and ends with SPLITCHAR, so the repeated 行标识 text starts on a new line.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getStockDatas(stockDataMap)).append("在依据匹配维度：").append(filterObj.getString("number"))
    .append(filterObj.getString("name")).append("不满足日期匹配条件，自动过滤掉。").append(SPLITCHAR);
    sf.append("其中").append(getEcoBomEntryStr(ecoBomEntry)).append("，行标识为【")
    .append(getEntryMode(ecoBomEntry.getString("entrymode"))).append("】，实施时间为：")
    .append(sdf.format(ecoBomEntry.getDate("acttime"))).append(SPLITCHAR);
  }
  
  /**
   * 生成日志95
   * 
   * @param sf
   */
  public static void genLogs95(StringBuilder sf, DynamicObject filterObj,Map<String, Object> stockDataMap,DynamicObject ecoBomEntry) {
    // Like genLogs94, but for a failed two-sided match, and without the implementation time.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getStockDatas(stockDataMap)).append("在依据匹配维度：").append(filterObj.getString("number"))
    .append(filterObj.getString("name")).append("进行双边匹配时无法满足匹配条件，自动过滤掉。").append(SPLITCHAR);
    sf.append("其中").append(getEcoBomEntryStr(ecoBomEntry)).append("，行标识为【")
    .append(getEntryMode(ecoBomEntry.getString("entrymode"))).append("】").append(SPLITCHAR);
  }
  
  /**
   * 生成日志96
   * 
   * @param sf
   */
  public static void genLogs96(StringBuilder sf, DynamicObject filterObj) {
    // Banner with no timestamp that opens the analysis of one matching dimension; genLogs97 writes
    // the matching closing banner.
    sf.append("-------------------------开始对数据源[").append(filterObj.getString("number")).append(filterObj.getString("name")).append("]进行日志分析-------------------------").append(SPLITCHAR);
  }
  
  /**
   * 生成日志97
   * 
   * @param sf
   */
  public static void genLogs97(StringBuilder sf, DynamicObject filterObj) {
    // Closing banner for one matching dimension. Like genLogs96, it has no timestamp.
    sf.append("-------------------------完成对数据源[").append(filterObj.getString("number")).append(filterObj.getString("name")).append("]的日志分析-------------------------").append(SPLITCHAR);
  }
  
  /**
   * 生成日志98
   * 
   * @param sf
   */
  public static void genLogs98(StringBuilder sf, DynamicObject filterObj,Map<String, Object> stockDataMap,DynamicObject ecoBomEntry) {
    // Logs a row filtered out because its stockentry.childbomid differs from the change bill's
    // BOM; the row's value is printed in parentheses.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getStockDatas(stockDataMap)).append("的childBomId(").append(stockDataMap.get("stockentry.childbomid")).append(")与变更单的BOM的ID不一致，自动过滤掉。").append(SPLITCHAR);
    sf.append("其中").append(getEcoBomEntryStr(ecoBomEntry)).append("，行标识为【")
    .append(getEntryMode(ecoBomEntry.getString("entrymode"))).append("】").append(SPLITCHAR);
  }
  
  /**
   * 生成日志0
   * 
   * @param sf
   */
  public static void genLogs0(StringBuilder sf) {
    // Timestamped opening banner for the whole analysis.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("-------------------------开始分析日志-------------------------").append(SPLITCHAR);
  }
  
  /**
   * 生成日志100
   * 
   * @param sf
   */
  public static void genLogs100(StringBuilder sf) {
    // Timestamped closing banner for the whole analysis.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("-------------------------日志全部分析完成-------------------------").append(SPLITCHAR);
  }
  
  /**
   * 生成日志101
   * 
   * @param sf
   * @param ecoRouteEntryMap
   * @param ecoRouteEntryIdSet
   * @param routeEntryIdSet
   * @param minActTime
   * @param maxActTime
   * @param hisMinDate
   */
  public static void genLogs101(StringBuilder sf, Map<Long, DynamicObject> ecoRouteEntryMap,
      Set<Long> ecoRouteEntryIdSet, Set<Long> routeEntryIdSet,
      Date minActTime, Date maxActTime, Date hisMinDate) {
    // Routing counterpart of genLogs1. It logs routing entry ids instead of BOM entry and
    // component ids, and applies the same null-date rule.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("传入参数：工程变更单的EcoRoute分录ID：").append(ecoRouteEntryIdSet.toString()).append(SPLITCHAR);
    sf.append("对应的工艺路线分录ID数据：").append(routeEntryIdSet.toString()).append(SPLITCHAR);
    sf.append("对应的最小实施时间：").append(minActTime==null? "":sdf.format(minActTime)).append(SPLITCHAR);
    sf.append("对应的最大实施时间：").append(maxActTime==null? "":sdf.format(maxActTime)).append(SPLITCHAR);
    sf.append("本次待分析的EcoRoute数据情况：").append(getEcoRouteEntryMaps(ecoRouteEntryMap))
        .append(SPLITCHAR);
  }
  
  /**
   * Same rendering rules as getEcoBomEntryMaps: null or empty gives 空, and each entry is followed
   * by an extra SPLITCHAR.
   */
  public static String getEcoRouteEntryMaps(Map<Long, DynamicObject> ecoRouteEntryMap) {
    String msgInfo = "";
    if (ecoRouteEntryMap == null || ecoRouteEntryMap.isEmpty()) {
      msgInfo = "空";
      return msgInfo;
    }
    
    StringBuilder sb = new StringBuilder();
    
    for (Map.Entry<Long, DynamicObject> entrys : ecoRouteEntryMap.entrySet()) {
      DynamicObject ecoRouteEntry = entrys.getValue();
      sb.append(getEcoRouteEntryStr(ecoRouteEntry)).append(SPLITCHAR);
    }
    
    return sb.toString();
  }
  
  /**
   * Apart from the change-bill number, every field is read straight from the entry (parent,
   * operationno, operationdesc). So this costs one lookup per entry, while the BOM version costs
   * two.
   */
  public static String getEcoRouteEntryStr(DynamicObject ecoRouteEntry) {
    StringBuilder sb = new StringBuilder();
    String entrymode = ecoRouteEntry.getString("entrymode");
    Long ecoRouteid = ecoRouteEntry.getLong("ecorouteid");
    sb.append("工程变更单号：");
    sb.append(getECNBillNoByEcoRouteId(ecoRouteid)).append(" ");
    sb.append(getEntryMode(entrymode)).append(" ");
    sb.append(" 工序序列：");
    sb.append(ecoRouteEntry.getString("parent")).append(" ");
    sb.append(" 工序号：");
    sb.append(ecoRouteEntry.getString("operationno")).append(" ");
    sb.append(" 工序说明：");
    sb.append(ecoRouteEntry.getString("operationdesc")).append(" ").append(SPLITCHAR);
    return sb.toString();
  }
  
  /**
   * Same single-id set wrapping as getECNBillNo, but through EcoRouteUtils. At least one bill must
   * come back.
   */
  private static String getECNBillNoByEcoRouteId(Long ecorouteid) {
    Set<Long> ecoRouteIdSet = new HashSet<Long>(16);
    ecoRouteIdSet.add(ecorouteid);
    DynamicObject[] ecoBillNo = EcoRouteUtils.getEcoChangeBillData(ecoRouteIdSet);
    return ecoBillNo[0].getString("billno");
  }
  
  /**
   * 生成日志102 按工艺路线表头Id过滤
   * 
   * @param sf
   * @param techDataList
   * @param qFilter
   * @param techEntityNumber
   */
  public static void genLogs102(StringBuilder sf, List<Map<String, Object>> techDataList, QFilter qFilter, String techEntityNumber) {
    // Routing counterpart of genLogs2. Only sfc_manftech, compared case-insensitively, is labelled
    // as production, and an empty result is replaced with 无.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("按工艺路线表头Id过滤工序计划的条件：").append(qFilter.toString()).append(SPLITCHAR);
    if ("sfc_manftech".equalsIgnoreCase(techEntityNumber)) {
      sf.append("查询的工序计划对象：生产工序计划 ").append(techEntityNumber).append(SPLITCHAR);
    } else {
      sf.append("查询的工序计划对象：委外工序计划 ").append(techEntityNumber).append(SPLITCHAR);
    }
    String techs = getTechDatas(techDataList);
    if (techs==null || "".equals(techs)) {
      techs = "无";
    }
    sf.append("查询到的工序计划数据：").append(techs).append(SPLITCHAR);
  }
  
  /**
   * Unlike getStockDatas, each operation-plan row is followed by SPLITCHAR, so rows appear on
   * separate lines. A null or empty list gives an empty string.
   */
  public static String getTechDatas(List<Map<String, Object>> techDataList) {
    
    if (techDataList == null || techDataList.isEmpty()) {
      return "";
    }
    
    StringBuilder sb = new StringBuilder();
    for (int i=0;i<techDataList.size();i++) {
      Map<String,Object> techs = techDataList.get(i);
      sb.append(getTechDatas(techs)).append(SPLITCHAR);
    }
    return sb.toString();
  }
  
  /**
   * Reads billno and the oprentryentity.seq, oprno and oprdescription keys. Missing keys print
   * "null", and the fields have no separators between them.
   */
  public static String getTechDatas(Map<String, Object> techs) {
    StringBuilder sb = new StringBuilder();
    sb.append("工序计划单号："). append(techs.get("billno"));
    sb.append("工序计划分录序号：").append(techs.get("oprentryentity.seq"));
    sb.append("工序号：").append(techs.get("oprentryentity.oprno"));
    sb.append("工序说明：").append(techs.get("oprentryentity.oprdescription"));
    return sb.toString();
  }
  
  /**
   * Operation-plan counterpart of getStockNo: the label and bill number followed by SPLITCHAR.
   */
  public static String getTechNo(Map<String, Object> techs) {
    StringBuilder sb = new StringBuilder();
    sb.append("工序计划单号："). append(techs.get("billno")).append(SPLITCHAR);
    return sb.toString();
  }
  
  /**
   * 生成日志103 按工艺路线分录Id过滤
   * 
   * @param sf
   * @param techDataList
   * @param qFilter
   * @param techEntityNumber
   */
  public static void genLogs103(StringBuilder sf, List<Map<String, Object>> techDataList, QFilter qFilter, String techEntityNumber) {
    // Counterpart of genLogs3 for the query by routing entry id. It uses the same blank lines
    // around the label and does not substitute 无 for an empty result.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("按工艺路线分录Id过滤工序计划的条件：").append(qFilter.toString()).append(SPLITCHAR);
    sf.append(SPLITCHAR);
    if ("sfc_manftech".equalsIgnoreCase(techEntityNumber)) {
      sf.append("查询的工序计划对象：生产工序计划 ").append(techEntityNumber).append(SPLITCHAR);
    } else {
      sf.append("查询的工序计划对象：委外工序计划 ").append(techEntityNumber).append(SPLITCHAR);
    }
    sf.append(SPLITCHAR);
    sf.append("查询到的工序计划数据：").append(getTechDatas(techDataList)).append(SPLITCHAR);
  }
  
  /**
   * 生成日志193 依据工程变更匹配维度进行工序计划数据匹配
   * 
   * @param sf
   * @param filterObj
   * @param techEntityNumber
   * @param isForward
   * @param addOtherFilter
   * @param editOtherFilter
   * @param queryDbRouteIdSet
   * @param queryDbRouteEntryIdSet
   * @param addTechList
   * @param editTechList
   */
  public static void genLogs193(StringBuilder sf, DynamicObject filterObj, String techEntityNumber,
      boolean isForward, QFilter addOtherFilter, QFilter editOtherFilter, Set<Long> queryDbRouteIdSet,
      Set<Long> queryDbRouteEntryIdSet, List<Map<String, Object>> addTechList, List<Map<String, Object>> editTechList) {
    // Routing counterpart of genLogs93, with the same rules: null filters print "null", null lists
    // count as 0, and the id sets must be non-null.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("依据工程变更匹配维度").append(filterObj.getString("number")).append(filterObj.getString("name")).append("进行工序计划数据查询:").append(SPLITCHAR);
    sf.append("工序计划实体：").append(techEntityNumber).append("，正向标识：").append(isForward?"是":"否").append("。").append(SPLITCHAR);
    sf.append("行标识为新增时的过滤条件：").append(addOtherFilter).append(SPLITCHAR);
    sf.append("行标识为修改/失效时的过滤条件：").append(editOtherFilter).append(SPLITCHAR);
    sf.append("依据工艺路线表头ID进行查询的数据情况：queryDbRouteIdSet=").append(queryDbRouteIdSet.toString())
      .append("，查询出来的工序计划的数据量=").append(addTechList==null?0:addTechList.size()).append("条")
    .append("。").append(SPLITCHAR);
    sf.append("依据工艺路线分录ID进行查询的数据情况：queryDbRouteEntryIdSet=").append(queryDbRouteEntryIdSet.toString())
      .append("，查询出来的工序计划的数据量=").append(editTechList==null?0:editTechList.size()).append("条")
    .append("。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志194
   * 
   * @param sf
   */
  public static void genLogs194(StringBuilder sf, DynamicObject filterObj,Map<String, Object> techData,DynamicObject ecoRouteEntry) {
    // Routing counterpart of genLogs94. ecoRouteEntry must have a non-null acttime, and
    // getEcoRouteEntryStr ends with SPLITCHAR.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getTechDatas(techData)).append("在依据匹配维度：").append(filterObj.getString("number"))
    .append(filterObj.getString("name")).append("不满足日期匹配条件，自动过滤掉。").append(SPLITCHAR);
    sf.append("其中").append(getEcoRouteEntryStr(ecoRouteEntry)).append("，行标识为【")
    .append(getEntryMode(ecoRouteEntry.getString("entrymode"))).append("】，实施时间为：")
    .append(sdf.format(ecoRouteEntry.getDate("acttime"))).append(SPLITCHAR);
  }
  
  /**
   * 生成日志195
   * 
   * @param sf
   */
  public static void genLogs195(StringBuilder sf, DynamicObject filterObj,Map<String, Object> techDataMap,DynamicObject ecoRouteEntry) {
    // Routing counterpart of genLogs95 for a failed two-sided match.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getTechDatas(techDataMap)).append("在依据匹配维度：").append(filterObj.getString("number"))
    .append(filterObj.getString("name")).append("进行双边匹配时无法满足匹配条件，自动过滤掉。").append(SPLITCHAR);
    sf.append("其中").append(getEcoRouteEntryStr(ecoRouteEntry)).append("，行标识为【")
    .append(getEntryMode(ecoRouteEntry.getString("entrymode"))).append("】").append(SPLITCHAR);
  }
  
  /**
   * 生成日志196
   * 
   * @param sf
   */
  public static void genLogs196(StringBuilder sf, DynamicObject filterObj,Map<String, Object> techData,DynamicObject ecoRouteEntry) {
    // Logs an operation-plan row filtered out because its operation entry is already released and
    // the change is a forward deletion or a reverse addition.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getTechDatas(techData)).append("在依据匹配维度：")
    .append(filterObj.getString("number")).append(filterObj.getString("name"))
    .append("进行匹配时，由于工序分录状态已下达，且本次为正向删除或反向新增，自动过滤掉。").append(SPLITCHAR);
  }
  
  /**
   * 生成日志198
   * 
   * @param sf
   * @param filterObj
   * @param techDataMap
   * @param ecoRouteEntry
   */
  public static void genLogs198(StringBuilder sf, DynamicObject filterObj, Map<String, Object> techDataMap,
      DynamicObject ecoRouteEntry) {
    // The compared route id is read from the processroute key and printed in parentheses.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append(getTechDatas(techDataMap)).append("的RouteId(").append(techDataMap.get("processroute"))
    .append(")与变更单的工艺路线的ID不一致，自动过滤掉。").append(SPLITCHAR);
    sf.append("其中").append(getEcoRouteEntryStr(ecoRouteEntry)).append("，行标识为【")
    .append(getEntryMode(ecoRouteEntry.getString("entrymode"))).append("】").append(SPLITCHAR);
  }
  
  /**
   * 生成日志104    对工艺路线分录执行新增操作
   * 
   * @param sf
   * @param techDataMap
   * @param routeEntry
   * @param isExistsData
   */
  public static void genLogs104(StringBuilder sf, Map<String, Object> techDataMap, DynamicObject routeEntry,
      boolean isExistsData) {
    // Routing counterpart of genLogs4. Operation number and description are read from the entry
    // with get, so null values print "null".
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("对工艺路线分录执行新增操作:分录ID：").append(routeEntry.getLong("entryid")).append(SPLITCHAR);
    sf.append("工艺路线分录工序号：").append(routeEntry.get("operationno"))
    .append(",工序说明：").append(routeEntry.get("operationdesc"))
    .append(SPLITCHAR);
    sf.append("本次执行参考的工序计划信息:").append(getTechDatas(techDataMap)).append(SPLITCHAR);
    if (isExistsData) {
      sf.append("该工艺路线的工序分录已存在于工序计划中,本次不执行新增操作!").append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志105
   * 
   * @param sf
   * @param routeEntry
   * @param xBillNo
   */
  public static void genLogs105(StringBuilder sf, DynamicObject routeEntry, String xBillNo) {
    // Written when a pending operation-plan change bill blocks adding the operation.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("工序分录：").append(getRouteEntryStr(routeEntry))
    .append("已存在工序计划变更单").append(xBillNo).append("数据，本次新增不执行。").append(SPLITCHAR);
  }

  /**
   * Produces "工艺路线编码:R1  工序号:10 工序说明:…". The route code comes from routeid through
   * getRouteNumberById and is blank for null or 0.
   */
  public static String getRouteEntryStr(DynamicObject routeEntry) {
    StringBuilder sb = new StringBuilder();
    Long routeid = routeEntry.getLong("routeid");
    sb.append("工艺路线编码:");
    sb.append(getRouteNumberById(routeid)).append(" ");
    sb.append(" 工序号:").append(routeEntry.get("operationno"));
    sb.append(" 工序说明:").append(routeEntry.get("operationdesc"));
    return sb.toString();
  }

  /**
   * 生成日志111
   * 
   * @param sf
   * @param planStartTime
   * @param routeEntry
   */
  public static void genLogs111(StringBuilder sf, Date planStartTime, DynamicObject routeEntry) {
    // Routing counterpart of genLogs11. planStartTime and both validity dates must be non-null
    // because each is formatted.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("获取本次新增变更的计划开工时间为：")
    .append(sdf.format(planStartTime)).append(SPLITCHAR);
    
    Date validDate = routeEntry.getDate("entryvaliddate");
    Date inValidDate = routeEntry.getDate("entryinvaliddate");
    sf.append("计划开始时间在工艺路线工序分录的生效时间 ").append(sdf.format(validDate))
    .append(" ~ ").append(sdf.format(inValidDate))
    .append(" 外,故不执行本次新增操作。")
    .append(getRouteEntryStr(routeEntry)).append(SPLITCHAR);
  }

  /**
   * 生成日志109
   * 
   * @param sf
   * @param gridList
   */
  public static void genLogs109(StringBuilder sf, List<Map<String, Object>> gridList) {
    // Routing counterpart of genLogs9. Rows are rendered by getRouteResltDatas, and gridList must
    // be non-null.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("本次新增变更后更产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);

    for (int i=0;i<gridList.size();i++) {
      Map<String, Object> dataMap = gridList.get(i);
      sf.append("序号：").append(i+1).append(" ").append(getRouteResltDatas(dataMap)).append(SPLITCHAR);
    }
  }

  /**
   * Reads the sfc-suffixed keys of a routing result row, one field per line. changetypesfc must be
   * present and non-null because toString is called on it.
   */
  public static String getRouteResltDatas(Map<String, Object> dataMap) {
    StringBuilder sb = new StringBuilder();
    sb.append("变更单号：").append(dataMap.get("ecochangebillnosfc")).append(SPLITCHAR);
    sb.append("变动类型：").append(getRouteChangeTypeName(dataMap.get("changetypesfc").toString())).append(SPLITCHAR);
    sb.append("工序计划单号：").append(dataMap.get("technosfc")).append(SPLITCHAR);
    sb.append("工序序列：").append(dataMap.get("afteroprparentsfc")).append(SPLITCHAR);
    sb.append("工序号：").append(dataMap.get("afteroprnosfc")).append(SPLITCHAR);
    sb.append("工序说明：").append(dataMap.get("afteropdescsfc")).append(SPLITCHAR);
    return sb.toString();
  }
  
  /**
   * 生成日志131
   * 
   * @param sf
   */
  public static void genLogs131(StringBuilder sf, Map<String, Object> techDataMap, DynamicObject routeEntry,
      int isDisabledValue, Map<String, String> xTechMap) {
    // isDisabledValue codes: 0 adds no note; 1 means the operation is already voided; 2 means a
    // pending change bill exists. Any other value also adds no note.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("对工艺路线分录执行失效操作：分录ID：").append(routeEntry.getLong("entryid")).append(SPLITCHAR);
    sf.append("工序信息：").append(getRouteEntryStr(routeEntry)).append(SPLITCHAR);
    sf.append("本次待失效的工序计划信息：").append(getTechDatas(techDataMap)).append(SPLITCHAR);
    if (isDisabledValue != 0) {
      if (isDisabledValue==1) {
        sf.append("该工序计划工序已经处于作废状态，本次不执行失效操作。").append(SPLITCHAR);
      } else if (isDisabledValue==2) {
        // The key uses query type B, the entry id and the order type taken with String.valueOf,
        // and an empty route-entry part. A missing bill for that key prints "null" between the
        // brackets.
        String techEntryId = String.valueOf(techDataMap.get("oprentryentity"));
        String orderType = String.valueOf(techDataMap.get("ordertype"));
        String xTechString = genXTechKeyString("B",techEntryId,orderType,"");
        String xChangeBillNo = xTechMap.get(xTechString);
        sf.append("该工序计划的工序已经失效（原因：存在未审核的工序计划变更单【")
        .append(xChangeBillNo).append("】），本次不执行失效操作。").append(SPLITCHAR);
      }
    }
  }
  
  /**
   * 生成日志135
   * 
   * @param sf
   * @param gridList
   */
  public static void genLogs135(StringBuilder sf, List<Map<String, Object>> gridList) {
    // Invalidation counterpart of genLogs109, using the same getRouteResltDatas row format.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("本次失效变更后更产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);

    for (int i=0;i<gridList.size();i++) {
      Map<String, Object> dataMap = gridList.get(i);
      sf.append("序号：").append(i+1).append(" ").append(getRouteResltDatas(dataMap)).append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志152
   * 
   * @param sf
   * @param gridList
   */
  public static void genLogs152(StringBuilder sf, List<Map<String, Object>> gridList) {
    // Modification counterpart of genLogs109 and genLogs135.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sf.append(SPLITCHAR);
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("本次修改变更后产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);

    for (int i=0;i<gridList.size();i++) {
      Map<String, Object> dataMap = gridList.get(i);
      sf.append("序号：").append(i+1).append(" ").append(getRouteResltDatas(dataMap)).append(SPLITCHAR);
    }
  }
  
  /**
   * 生成日志136
   * 
   * @param sf
   * @param techDataMap
   * @param routeEntry
   * @param xTechMap
   */
  public static void genLogs136(StringBuilder sf, Map<String, Object> techDataMap, DynamicObject routeEntry,
      Map<String, String> xTechMap) {
    // The pending change bill is looked up and logged without any condition, so callers use this
    // only on the skip path. xTechMap must be non-null.
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    sf.append(sdf.format(new Date(startTime))).append(" ");
    sf.append("对工艺路线分录执行修改操作：分录ID：").append(routeEntry.getLong("entryid")).append(SPLITCHAR);
    sf.append("工序信息：").append(getRouteEntryStr(routeEntry)).append(SPLITCHAR);
    sf.append("本次待修改的工序计划信息：").append(getTechDatas(techDataMap)).append(SPLITCHAR);
    String techEntryId = String.valueOf(techDataMap.get("oprentryentity"));
    String orderType = String.valueOf(techDataMap.get("ordertype"));
    String xTechString = genXTechKeyString("B",techEntryId,orderType,"");
    String xChangeBillNo = xTechMap.get(xTechString);
    sf.append("该工序计划的工序存在未审核的工序计划变更单【")
    .append(xChangeBillNo).append("】，本次不执行修改操作。").append(SPLITCHAR);
  }
}
