/*
 * Drives a form that shows the downstream impact of engineering-change entries and lets the user
 * push those changes into component lists (change type A) or process plans (change type B).
 * initialize copies the show parameters (entry ids, parent entry ids, cop entry ids, org and
 * change type) into the page cache, and nearly every later step reads them back from there. On new
 * data it starts a background range calculation through the msplan runtime service and caches the
 * returned id as the log id; the progress bar then polls that log until its status leaves D and
 * refilters the range bill list by it. Selecting the order or process tab builds a difference
 * grid, caches it as JSON, locks its rows and fills an entry grid. The change operations validate
 * the selection, ask for confirmation and re-invoke themselves with an afterconfirm flag so
 * afterDoOperation creates and audits the downstream bills; locks are released whenever the grid
 * cache is reset and before the form closes.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEffectOrderBillBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EstimateUtils;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 *
 * 更改计划列表插件
 *
 */
public class EcoBomEffectOrderPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener,
    ProgresssListener {

    /**
     * Used only by the two change handlers, to record an exception from downstream bill generation
     * just before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(EcoBomEffectOrderPlugin.class);
    /**
     * Prefix for page-cache keys that mark a tab page as loaded; it is joined directly to the tab
     * key, giving for example pgcache_tabpage_effectorder.
     */
    private static final String PGCACHE_CHAR = "pgcache_";

    /**
     * Tab page keys: the range tab is loaded by afterCreateNewData, the order and process tabs
     * lazily the first time tabSelected sees them, and both of those tabs are also shown or hidden
     * by change type.
     */
    private static final String TABPAGE_EFFECTRANGE = "tabpage_effectrange";
    private static final String TABPAGE_EFFECTORDER = "tabpage_effectorder";
    private static final String TABPAGE_EFFECTMANFTECH = "tabpage_effectmaftech";
    /**
     * Key of the bill list holding range results; queryEffectRangeData filters it by calculation
     * log id and hyperLinkClick opens the result record behind a billno link.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Model field choosing which rows of the range list are shown; afterCreateNewData forces it to
     * B and disables it when the cached change type is B, and propertyChanged reuses its value as
     * a change type for tab visibility.
     */
    private static final String PROP_GETDATATYPE = "getdatatype";

    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Hooks tab selection, hyperlink clicks on the range bill list and progress polling to this
     * plugin; the tab and progress bar are null-checked, while the bill list is dereferenced
     * directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        BillList effectRangeBillListAp = this.getControl(BILLLISTAP);
        effectRangeBillListAp.addHyperClickListener(this);

        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * Returns true unless the page cache holds "true" in any letter case for this tab, so a
     * missing key means the tab has not been loaded yet on this page.
     */
    private boolean isFirstLoadTab(String tabPageKey) {
        String cacheValue = this.getView().getPageCache().get(PGCACHE_CHAR + tabPageKey);
        return cacheValue == null || !"true".equalsIgnoreCase(cacheValue);
    }

    /**
     * Once set, tabSelected and loadEffectRangeData skip the tab for the rest of the page's life;
     * nothing in this class clears the flag.
     */
    private void setFirstLoadTab(String tabPageKey) {
        this.getView().getPageCache().put(PGCACHE_CHAR + tabPageKey, "true");
    }

    /**
     * JSON array text of the change entry ids received as entrys; getQueryEcoBomEntryIdSet parses
     * it back into a set of longs.
     */
    private String getCacheEntrys() {
        return this.getPageCache().get("pc_ecoBomEntryIdSet");
    }

    private void setCacheEntrys(String entrys) {
        this.getPageCache().put("pc_ecoBomEntryIdSet", entrys);
    }

    /**
     * JSON array text of the parent entry ids received as pentrys; it feeds only the range
     * calculation through getQueryEcnPEntryIdSet.
     */
    private String getPCacheEntrys() {
        return this.getPageCache().get("pc_ecnPEntryIdSet");
    }

    private void setPCacheEntrys(String pentrys) {
        this.getPageCache().put("pc_ecnPEntryIdSet", pentrys);
    }

    /**
     * Org id is kept as text because the page cache stores strings; getCacheOrgId parses it back
     * with Long.parseLong, which throws NumberFormatException when the key is missing or not
     * numeric.
     */
    private void setCacheOrgId(String orgIds) {
        this.getPageCache().put("pc_orgid", orgIds);
    }

    private Long getCacheOrgId() {
        String orgIds = this.getPageCache().get("pc_orgid");
        return Long.parseLong(orgIds);
    }

    /**
     * 设置变更类型
     *
     * @param changeType
     */
    private void setCacheChangeType(String changeType) {
        // Read by tab visibility, the lock calls, the parent-query flag sent to the range
        // calculation and closedCallBack; isBomChange treats A as the component-list case and
        // every other value as the process-plan case.
        this.getPageCache().put("pc_changetype", changeType);
    }

    /**
     * 获取缓存变更类型
     *
     * @return
     */
    private String getCacheChangeType() {
        return this.getPageCache().get("pc_changetype");
    }


    /**
     * JSON array text of the entry ids received as copentrys; loadEffectRangeData runs the range
     * calculation when either this set or the main entry set is non-empty.
     */
    private void setPCacheCopEntrys(String copentrys) {
        this.getPageCache().put("pc_ecoBomCopEntryIdSet", copentrys);
    }

    private String getCacheCopEntrys() {
        return this.getPageCache().get("pc_ecoBomCopEntryIdSet");
    }

    /**
     * 设置锁
     */
    private void setCacheLockMaps(Map<String, Set<Long>> successIdMaps) {
        // A null or empty map is stored as an empty string rather than serialized, and
        // getCacheLockMaps turns that empty string back into a new empty map, so clearing locks
        // twice passes an empty map the second time.
        String lockMaps = "";
        if (successIdMaps != null && !successIdMaps.isEmpty()) {
            lockMaps = SerializationUtils.serializeToBase64(successIdMaps);
        }

        this.getPageCache().put("pc_lockmaps", lockMaps);
    }

    /**
     * 判断是否可以生成下游计划数据
     *
     * @return
     */
    private boolean isCanEffectOrder() {
        // Only the main entry id set is checked, so cop entries or parent entries alone never make
        // the order or process tab visible.
        Set<Long> ids = getQueryEcoBomEntryIdSet();
        return !PlatformUtils.isNullSet(ids);
    }

    /**
     * Inverse of setCacheLockMaps: Base64 text is deserialized back into the map of locked ids
     * handed to OrderMutexLockUtils.clearAllLocks; empty text gives a new empty map.
     */
    private Map<String, Set<Long>> getCacheLockMaps() {
        String lockMaps = this.getPageCache().get("pc_lockmaps");
        if (StringUtils.isEmpty(lockMaps)) {
            return new HashMap<String, Set<Long>>(16);
        }

        return (Map<String, Set<Long>>)SerializationUtils.deSerializeFromBase64(lockMaps);
    }

    /**
     * 设置当前日志的id
     *
     * @param logIds
     */
    private void setCacheLogId(String logIds) {
        // Holds the id returned by startEffectRangeData; onProgress, openlog, refreshresult and
        // the data-type change all read it through getCacheLogId.
        this.getPageCache().put("pc_logid", logIds);
    }

    /**
     * 获取当前操作日志的id
     *
     * @return
     */
    private Long getCacheLogId() {
        // Returns 0 when nothing is cached, and callers test the result with
        // PlatformUtils.isNullLong to mean no calculation has been started yet.
        String logIds = this.getPageCache().get("pc_logid");
        if (StringUtils.isEmpty(logIds)) {
            return 0L;
        }
        return Long.parseLong(logIds);
    }

    /**
     * 处理自定义参数
     */
    private void setCacheData() {
        // When custom parameters exist, each of the five keys is cast or dereferenced directly, so
        // a map lacking any of them throws; the arrays are stored as JSON text for the string-only
        // page cache.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            this.setCacheEntrys(((JSONArray)params.get("entrys")).toJSONString());
            this.setPCacheEntrys(((JSONArray)params.get("pentrys")).toJSONString());
            this.setCacheOrgId(params.get("orgid").toString());
            this.setCacheChangeType(params.get("changetype").toString());
            this.setPCacheCopEntrys(((JSONArray)params.get("copentrys")).toJSONString());
        }
    }

    /**
     * 获取缓存中的主键数据
     *
     * @return
     */
    private Set<Long> getQueryEcoBomEntryIdSet() {
        // Empty or missing cache text yields a new empty set instead of calling the parser, so
        // callers can test emptiness without a null check.
        String entrys = this.getCacheEntrys();
        if (StringUtils.isEmpty(entrys)) {
            return new HashSet<Long>(16);
        }

        return PlatformUtils.ParseStringToLongSet(entrys);
    }

    /**
     * Same parsing as getQueryEcoBomEntryIdSet, applied to the cop entry ids kept under
     * pc_ecoBomCopEntryIdSet.
     */
    private Set<Long> getQueryEcoBomCopEntryIdSet() {
        String entrys = this.getCacheCopEntrys();
        if (StringUtils.isEmpty(entrys)) {
            return new HashSet<Long>(16);
        }

        return PlatformUtils.ParseStringToLongSet(entrys);
    }

    /**
     * Same parsing for the parent entry ids kept under pc_ecnPEntryIdSet; these are only forwarded
     * to the distributed cache for the range calculation.
     */
    private Set<Long> getQueryEcnPEntryIdSet() {
        String pentrys = this.getPCacheEntrys();
        if (StringUtils.isEmpty(pentrys)) {
            return new HashSet<Long>(16);
        }

        return PlatformUtils.ParseStringToLongSet(pentrys);
    }

    @Override
    public void initialize() {
        // Runs before afterCreateNewData, which reads the cached change type and entry ids that
        // setCacheData stores here.
        super.initialize();
        setCacheData();

    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        if (event == null) {
            return;
        }

        String tabPageKey = event.getTabKey();
        if (MMCUtils.isEmptyString(tabPageKey)) {
            return;
        }

        // Each tab page loads at most once per page; the range tab has no branch below because
        // afterCreateNewData already loads it through loadEffectRangeData.
        if (!this.isFirstLoadTab(tabPageKey)) {
            return;
        }

        // Order tab queries component differences (type A), process tab queries process-plan
        // differences (type B); any other key only gets marked as loaded.
        if (tabPageKey.equalsIgnoreCase(TABPAGE_EFFECTORDER)) {
            this.getMftStockData();
        } else if (tabPageKey.equalsIgnoreCase(TABPAGE_EFFECTMANFTECH)) {
            this.getManftechData();
        }

        // The tab is marked loaded even when the load stopped early with a tip about missing entry
        // ids, so reselecting the same tab does not retry.
        this.setFirstLoadTab(tabPageKey);

    }

    /**
     * 进行影响范围计算
     *
     * @return
     */
    public Long startEffectRangeData(Set<Long> ecoBomEntryIdSet, Set<Long> ecoBomCopEntryIdSet,
        Set<Long> ecnPEntryIdSet) {
        // Needs an enabled estimate scheme of type B with status C whose demand-org entry matches
        // the cached org; without one it shows a tip naming that org and returns 0, which
        // loadEffectRangeData treats as not started.
        Long planProgramId = getPlanprogramId();
        if (PlatformUtils.isNullLong(planProgramId)) {
            Long orgId = getCacheOrgId();
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("依据变更组织“%1$s”未找到审核可用的影响范围方案。",
                    "EcoBomEffectOrderPlugin_0", "mmc-pdm-formplugin"), org.getString("name")));
            return 0L;
        }

        // initRuntime returns an id that writeLog immediately loads from mrp_caculate_log and
        // fills with scheme, org and run details.
        Long logid =
            (Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "initRuntime",
                new Object[] {"mrp_caculate_log"});

        DynamicObject log = writeLog(logid, planProgramId);

        // The org copied from the scheme into the log by writeLog is the one passed to startCalc
        // as the calculating org.
        DynamicObject org = log.getDynamicObject("createorg");

        String title = ResManager.loadKDString("工程变更影响范围", "EcoBomEffectOrderPlugin_1", "mmc-pdm-formplugin");

        // The id sets go into the distributed cache before startCalc is called, under keys derived
        // from the same log id that startCalc receives.
        cacheRedisBomEntryIdSet(ecoBomEntryIdSet, ecoBomCopEntryIdSet, ecnPEntryIdSet, logid);

        // The id that startCalc returns, not the logid created above, is what this method returns
        // and what loadEffectRangeData caches and polls as the log id.
        Long evntid = (Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
            "startCalc", new Object[] {logid, null, org.getLong("id"), org.getString("name"),
                "pdm_ecoeffectrange_exec", title, "mrp_caculate_log"});

        return evntid;

    }

    private void cacheRedisBomEntryIdSet(Set<Long> ecoBomEntryIdSet, Set<Long> ecoBomCopEntryIdSet,
        Set<Long> ecnPEntryIdSet, Long logid) {
        // Four values go under keys built from the log id: main entry ids, parent entry ids, a
        // flag that is "true" only when the cached change type is B, and cop entry ids, each as
        // Set.toString text such as [101, 102].
        DistributeSessionlessCache redisCache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-ecoestimate");
        String keyStringA = EstimateUtils.genRedisEcoBomEntryIdKey(logid);
        String keyStringB = EstimateUtils.genRedisEcnPEntryIdKey(logid);
        String keyStringC = EstimateUtils.genRedisIsParentQueryKey(logid);
        String keyStringD = EstimateUtils.genRedisEcoBomCopEntryIdKey(logid);

        String valueA = ecoBomEntryIdSet.toString();
        String valueB = ecnPEntryIdSet.toString();
        String valueC = "B".equals(getCacheChangeType()) ? "true" : "false";
        String valueD = ecoBomCopEntryIdSet.toString();

        int redisTimeLong = EstimateUtils.getRedisTimeLong();

        // Byte mode stores every value through PlatformUtils.encode, otherwise the raw strings;
        // both branches use the same expiry from EstimateUtils.getRedisTimeLong.
        if (EstimateUtils.getRedisByteMode()) {
            redisCache.put(keyStringA, PlatformUtils.encode(valueA), redisTimeLong);
            redisCache.put(keyStringB, PlatformUtils.encode(valueB), redisTimeLong);
            redisCache.put(keyStringC, PlatformUtils.encode(valueC), redisTimeLong);
            redisCache.put(keyStringD, PlatformUtils.encode(valueD), redisTimeLong);
        } else {
            redisCache.put(keyStringA, valueA, redisTimeLong);
            redisCache.put(keyStringB, valueB, redisTimeLong);
            redisCache.put(keyStringC, valueC, redisTimeLong);
            redisCache.put(keyStringD, valueD, redisTimeLong);
        }
    }

    /**
     * 执行相关差异数据
     *
     * @param ecoEntryIdSet
     * @param changeType
     */
    public void queryDiffData(Set<Long> ecoEntryIdSet, String changeType) {
        // taskNum is a threshold read from PDM parameters: with taskNum 50, a set of 50 or more
        // ids opens the modal progress form and 49 or fewer are queried inline on this request.
        int taskNum =  PdmParamSetHelper.getIntParamValue("ecoPlatFormEffectOrder_taskNum");

        // Resetting the cache first also releases any locks held by the previous grid of this
        // change type, and the cached grid stays empty until new data arrives.
        this.setCacheGridList(null, changeType);

        if (ecoEntryIdSet.size() >= taskNum) {
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("formId", "pdm_effectorderprogress");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            CloseCallBack closeCallBack = new CloseCallBack(this, "pdm_effectorderprogress");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The progress form receives the ids, their count, a blank operate key and the change
            // type; closedCallBack later rebuilds the grid from whatever grid JSON this page's
            // cache then holds.
            showParameter.setCustomParam("entrys", ecoEntryIdSet);
            showParameter.setCustomParam("rowSize", ecoEntryIdSet.size());
            showParameter.setCustomParam("operateKey", "");
            showParameter.setCustomParam("changeType", changeType);
            this.getView().showForm(showParameter);
        } else {
            // A change type other than A or B leaves gridList null, which caches an empty string
            // and only empties the entry grid.
            List<Map<String, Object>> gridList = null;
            if ("A".equals(changeType)) {
                gridList = this.queryDataByEcoBomEntryId(ecoEntryIdSet, false);
            } else if ("B".equals(changeType)) {
                gridList = this.queryDataByEcoRouteEntryId(ecoEntryIdSet, false);
            }
            this.setCacheGridList(gridList, changeType);
            // TRUE makes initEntryEntity lock the rows it shows; the lock map is cached so the
            // next reset or close can release it.
            this.initEntryEntity(gridList, Boolean.TRUE, changeType);
        }
    }

    /**
     * Takes the first matching scheme when several qualify and returns 0 when none does; the
     * cached org id must be present and numeric.
     */
    public Long getPlanprogramId() {
        Long orgId = getCacheOrgId();
        QFilter qFilter = new QFilter("orgentryentity.entrydemandorg", "=", orgId);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("estimatetype", "=", "B"));
        DynamicObjectCollection coll =
            QueryServiceHelper.query("pdm_planprogram_eco", "id", new QFilter[] {qFilter});
        if (coll == null || coll.isEmpty()) {
            return 0L;
        }
        return coll.get(0).getLong("id");
    }

    /**
     * Fills the log from the scheme (its create org as both create and use org, id, name, number),
     * sets status C, enabled, run type ER, the current user and the current time as plan and start
     * date, then updates the record in place.
     */
    private DynamicObject writeLog(Long logId, Long planProgramId) {
        String title = ResManager.loadKDString("工程变更影响范围", "EcoBomEffectOrderPlugin_1", "mmc-pdm-formplugin");
        DynamicObject schedulingScheme =
            BusinessDataServiceHelper.loadSingleFromCache(planProgramId, "pdm_planprogram_eco");
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingleFromCache(logId, "mrp_caculate_log");
        DynamicObject org = schedulingScheme.getDynamicObject("createorg");
        Date currentDate = new Date();
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", "pdm_planprogram_eco");
        caculateLog.set("plandate", currentDate);
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", currentDate);
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", "pdm_ecoeffectrange_exec");
        caculateLog.set("runtype", "ER");
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        // After the framework creates data, the range list is first emptied by querying with log
        // id 0, then the view is shaped by the cached change type before the range calculation
        // starts.
        super.afterCreateNewData(e);
        // 清空数据
        this.queryEffectRangeData(0L, "");

        String changeType = this.getCacheChangeType();

        // For type B the data-type selector is fixed at B and disabled, so the range list cannot
        // be switched to another type on this form.
        if ("B".equals(changeType)) {
            this.getModel().setValue(PROP_GETDATATYPE, "B");
            this.getView().updateView(PROP_GETDATATYPE);
            this.getView().setEnable(Boolean.FALSE, new String[] {PROP_GETDATATYPE});
        }

        // Both tab visibilities depend on the change type and on the main entry id set being
        // non-empty, so at most one of the order and process tabs is shown.
        this.setEffectOrderTagVisible(changeType);
        this.setEffectManftechTagVisible(changeType);

        this.loadEffectRangeData();
    }

    /**
     * Process-plan tab is shown only for change type B with at least one cached main entry id; any
     * other type hides it.
     */
    public void setEffectManftechTagVisible(String changeType) {
        boolean isVisible = "B".equals(changeType) && this.isCanEffectOrder();
        this.getView().setVisible(isVisible, new String[] {TABPAGE_EFFECTMANFTECH});
    }

    /**
     * Order tab is shown only for change type A with at least one cached main entry id.
     */
    public void setEffectOrderTagVisible(String changeType) {
        boolean isVisible = "A".equals(changeType) && this.isCanEffectOrder();
        this.getView().setVisible(isVisible, new String[] {TABPAGE_EFFECTORDER});
    }

    public void loadEffectRangeData() {
        // Guarded by the first-load flag so the range calculation is started at most once per
        // page.
        if (!this.isFirstLoadTab(TABPAGE_EFFECTRANGE)) {
            return;
        }
        Set<Long> ecoBomEntryIdSet = getQueryEcoBomEntryIdSet();
        Set<Long> ecoBomCopEntryIdSet=getQueryEcoBomCopEntryIdSet();
        // The calculation proceeds when either the main or the cop entry set has ids; only when
        // both are empty does it stop with a tip.
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet) && PlatformUtils.isNullSet(ecoBomCopEntryIdSet)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。", "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin"));
            return;
        }

        Set<Long> ecnPEntryIdSet = getQueryEcnPEntryIdSet();

        // Returns 0 when no estimate scheme was found, in which case startEffectRangeData has
        // already shown its own tip.
        Long logId = this.startEffectRangeData(ecoBomEntryIdSet,ecoBomCopEntryIdSet, ecnPEntryIdSet);

        IFormView fv = this.getView();

        if (PlatformUtils.isNullLong(logId)) {
            // With nothing running, the status images, percentage, progress bar and step labels
            // are hidden; the tab is not flagged as loaded in this case.
            fv.setVisible(Boolean.FALSE,
                new String[] {"image_fail", "image_success", "calculatepro", "progressbarap", "stepname", "labelap1"});
            return;
        }

        fv.setVisible(Boolean.TRUE,
            new String[] {"image_fail", "image_success", "calculatepro", "progressbarap", "stepname", "labelap1"});

        // 记录ID
        this.setCacheLogId(String.valueOf(logId));

        // The bar starts at 1 percent before start so it is not empty while polling begins;
        // onProgress then replaces the value with the percentage read from the log.
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            // 初始进度设为1后启动进度条
            progressBar.setPercent(1);

            progressBar.start();
        }

        // Flag is set only after a run has actually started, so the early returns above leave the
        // range tab unflagged.
        this.setFirstLoadTab(TABPAGE_EFFECTRANGE);
    }

    /**
     * 查询影响范围数据
     */
    public void queryEffectRangeData(Long logId, String getDataType) {
        // The log condition goes to both setFilter and the FilterParameter, while the data-type
        // condition is added only to the FilterParameter's filter.
        BillList billList = this.getControl(BILLLISTAP);

        // Clearing the list's cached page rows for this page id makes refreshData re-query instead
        // of serving rows from an earlier filter.
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), BILLLISTAP);
        QFilter qFilter = null;
        // 日志Id为0时，清除列表数据
        if (PlatformUtils.isNullLong(logId)) {
            billList.setFilter(new QFilter("id", "=", 0L));
            qFilter = new QFilter("id", "=", 0L);
        } else {
            billList.setFilter(new QFilter("ecocallog.id", "=", logId));
            qFilter = new QFilter("ecocallog.id", "=", logId);
        }

        // Empty data type lists every row of the log; a value such as B adds getdatatype = B to
        // the filter parameter.
        if (!StringUtils.isEmpty(getDataType)) {
            qFilter = qFilter.and(new QFilter(PROP_GETDATATYPE, "=", getDataType));
        }
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);
        billList.setFilterParameter(filterParameter);
        billList.refreshData();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 此处是为了禁用此监听事件
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        // Only the first entry of the change set is read, so old and new values always come from
        // the first changed row.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();

        // Toggling isshowchild redraws the component grid from the cached JSON without taking
        // locks again; the type is fixed to A because only the component grid hides continued
        // rows.
        if ("isshowchild".equals(name)) {
            if (Objects.equals(oldValue, newValue)) {
                return;
            }

            this.initEntryEntity(this.getCacheGridList(), Boolean.FALSE, "A");
        }

        if (PROP_GETDATATYPE.equals(name)) {
            // 那种查看类型
            if (Objects.equals(oldValue, newValue)) {
                return;
            }

            // The new data-type value is reused directly as a change type, so choosing B shows the
            // process tab and hides the order tab, and A does the reverse.
            String changeType = (String)newValue;

            // 隐藏或者显示TAB
            this.setEffectOrderTagVisible(changeType);
            this.setEffectManftechTagVisible(changeType);

            // Before any calculation has started only tab visibility changes; afterwards the range
            // list is refiltered by the new type.
            Long logId = this.getCacheLogId();
            if (PlatformUtils.isNullLong(logId)) {
                return;
            }

            // 按类型刷新影响范围数据
            this.queryEffectRangeData(logId, changeType);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Hides the group number column when PlatformUtils reports grouping disabled; the grid
        // data is not changed.
        super.afterBindData(e);
        // 未启用分组号的时候隐藏
        if (PlatformUtils.isDisableGroupNo()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"entrygroupno"});
        }

    }

    /*
     * 工单采用物料变更
     */
    private void getMftStockData() {
        // Empty main entry ids show a tip and stop; otherwise the component differences are
        // queried, inline or through the progress form depending on set size.
        Set<Long> ecoBomEntryIdSet = getQueryEcoBomEntryIdSet();
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。", "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin"));
            return;
        }

        this.queryDiffData(ecoBomEntryIdSet, "A");
    }

    /*
     * 工序计划变更
     */
    private void getManftechData() {
        // Uses the same cached main entry id set as the order tab; only the change type B passed
        // to queryDiffData differs.
        Set<Long> ecoRouteEntryIdSet = getQueryEcoBomEntryIdSet();
        if (PlatformUtils.isNullSet(ecoRouteEntryIdSet)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。", "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin"));
            return;
        }

        this.queryDiffData(ecoRouteEntryIdSet, "B");
    }

    /**
     * 通过BOM分录ID进行查询
     *
     * @param ecoBomEntryIdSet
     * @param isQueryRefData 是否查询替代数据
     * @return
     */
    private List<Map<String, Object>> queryDataByEcoBomEntryId(Set<Long> ecoBomEntryIdSet, boolean isQueryRefData) {
        // getEffectAllData expands the entries into three id sets keyed ecoBillIdSet,
        // childBomIdSet and allEcoBomEntryIdSet; genDiffStockData turns them into grid rows, one
        // map per row keyed by entry field names. Substitute data is not queried here.
        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        Map<String, Set<Long>> allData = business.getEffectAllData(ecoBomEntryIdSet, isQueryRefData, true);

        // 获取最终的变更单Id
        Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");

        // 获取最终的变更单对应的所有成品
        Set<Long> allChildBomIdSet = allData.get("childBomIdSet");

        // 获取最终的变更单的所有分录Id
        Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");

        return business.genDiffStockData(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, null);

    }

    /**
     * 通过MftTech分录ID查询权
     *
     * @param ecoRouteEntryIdSet
     * @param isQueryRefData 是否查询替代数据
     * @return
     */
    private List<Map<String, Object>> queryDataByEcoRouteEntryId(Set<Long> ecoRouteEntryIdSet, boolean isQueryRefData) {
        // Same flow for process plans: the expansion yields ecoBillIdSet, routeIdSet and
        // allEcoRouteEntryIdSet, and genDiffManuftechData builds the rows for entryentitysfc.
        GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
        Map<String, Set<Long>> allData = business.getEffectAllData(ecoRouteEntryIdSet, isQueryRefData, true);

        // 获取最终的变更单Id
        Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");

        // 获取最终的变更单对应的所有工艺路线
        Set<Long> allRouteIdSet = allData.get("routeIdSet");

        // 获取最终的变更单的所有分录Id
        Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");

        return business.genDiffManuftechData(allRouteIdSet, allEcoBillIdSet, allEcoRouteEntryIdSet, null);

    }

    /**
     * 设置数据缓存
     *
     * @param gridList
     */
    private void setCacheGridList(List<Map<String, Object>> gridList, String changeType) {

        // Releases the previous grid's locks before replacing it, since initEntryEntity takes
        // fresh locks for the new rows; this is why every reload goes through here first.
        this.clearAllLocks(changeType);

        // Null or empty lists are stored as empty text, which getCacheGridList reads back as a new
        // empty list.
        if (PlatformUtils.isNullList(gridList)) {
            this.getPageCache().put("pc_gridlistjsonstring", "");
            return;
        }

        String jsonString = JSONArray.toJSONString(gridList);
        this.getPageCache().put("pc_gridlistjsonstring", jsonString);

    }

    /**
     * 获取缓存数据
     *
     * @return
     */
    private List<Map<String, Object>> getCacheGridList() {
        // Returns a fresh empty list when nothing is cached, so callers may loop or test size
        // without a null check; otherwise the fastjson-parsed maps are returned.
        String jsonString = this.getPageCache().get("pc_gridlistjsonstring");
        if (StringUtils.isEmpty(jsonString)) {
            return new ArrayList<Map<String, Object>>(16);
        }

        return (List)JSONArray.parseArray(jsonString);
    }

    /**
     * 获取查询过滤条件
     *
     * @return
     */
    private QFilter getQueryFilter() {
        return null;
    }

    /**
     * 是否连续的行
     *
     * @param dataMap
     * @return
     */
    private boolean isContinueRow(Map<String, Object> dataMap) {
        // A row continues another when parentstockentryid is a Long other than 0; a missing value,
        // 0 or any other type counts as a top-level row. For example 0L gives false and 42L gives
        // true.
        Object parentStockEntryId = dataMap.get("parentstockentryid");
        if (parentStockEntryId instanceof Long) {
            return !((Long)parentStockEntryId).equals(0L);
        }
        return Boolean.FALSE;
    }

    /**
     * 获取分录名称
     *
     * @param changeType
     * @return
     */
    private String getEntryEntityName(String changeType) {
        // A maps to entryentity; every other value, including null, maps to entryentitysfc.
        return this.isBomChange(changeType) ? "entryentity" : "entryentitysfc";
    }

    /**
     * 是否BOM组件变更
     *
     * @param changeType
     * @return
     */
    private boolean isBomChange(String changeType) {
        return "A".equals(changeType);
    }

    /**
     * 初始化分录
     *
     * @param gridList
     * @param isAddLock
     */
    private void initEntryEntity(List<Map<String, Object>> gridList, boolean isAddLock, String changeType) {

        // Existing rows are always deleted first, so a null or empty list leaves an empty grid and
        // takes no locks.
        String entryEntityName = this.getEntryEntityName(changeType);
        this.getModel().deleteEntryData(entryEntityName);
        EntryGrid entryEntity = this.getControl(entryEntityName);
        AbstractFormDataModel model = (AbstractFormDataModel)entryEntity.getModel();

        if (PlatformUtils.isNullList(gridList)) {
            return;
        }

        boolean isBomChange = this.isBomChange(changeType);

        // 是否需要进行锁定
        if (isAddLock) {
            // Locks are requested for the whole list, hidden continued rows included; rows that
            // could not be locked come back as text shown in a tip, and loading continues
            // regardless.
            String lockMsg = this.addAllLocks(gridList, changeType);
            if (!StringUtils.isEmpty(lockMsg)) {

                if (isBomChange) {
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("组件清单已锁定：%1$s。", "EcoBomEffectOrderPlugin_3", "mmc-pdm-formplugin"), lockMsg));
                } else {
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("工序计划被锁定：%1$s", "EcoBomEffectOrderPlugin_21", "mmc-pdm-formplugin"), lockMsg));
                }
            }
        }

        // Column order comes from the first row's key set and is reused for every row; a key
        // missing from a later row is filled with null, and keys that only later rows have are
        // dropped.
        Map<String, Object> dataMap = gridList.get(0);

        int fieldSize = dataMap.size();
        String[] fieldArray = new String[fieldSize];

        // 获取第一行数据的字段值
        int seq = 0;
        for (Map.Entry<String, Object> maps : dataMap.entrySet()) {
            String field = maps.getKey();
            fieldArray[seq] = field;
            seq++;
        }

        // 是否连续合并展示
        boolean isShowChild = this.getModel().getDataEntity().getBoolean("isshowchild");

        TableValueSetter vs = new TableValueSetter(fieldArray);

        model.beginInit();
        for (int i = 0; i < gridList.size(); i++) {
            dataMap = gridList.get(i);
            // Only component grids hide continued rows; process-plan grids always show every row.
            // With isshowchild off, a row whose parentstockentryid is 42 is skipped and one with 0
            // is kept.
            if (isBomChange && !isShowChild && this.isContinueRow(dataMap)) {
                continue;
            }

            // Each pass builds exactly one value array in field order and adds it to the setter,
            // so the inner list never holds more than one row.
            List<Object[]> listValues = new ArrayList<Object[]>(16);
            List<Object> listValue = new ArrayList<Object>(fieldSize);
            for (int j = 0; j < fieldSize; j++) {
                String field = fieldArray[j];
                Object value = dataMap.get(field);
                listValue.add(value);
            }

            listValues.add(listValue.toArray());

            if (!listValues.isEmpty()) {
                for (Object[] value : listValues) {
                    vs.addRow(value);
                }
            }

        }

        // All collected rows are created in one batch between beginInit and endInit, then
        // updateView sends the refreshed grid to the client.
        model.batchCreateNewEntryRow(entryEntityName, vs);
        model.endInit();
        this.getView().updateView(entryEntityName);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();

        // Both change operations pass through here twice: the first pass validates, shows a
        // confirmation and always cancels; confirmCallBack re-invokes the operation with
        // afterconfirm set, which returns at once so afterDoOperation does the work.
        if ("changeop".equalsIgnoreCase(operateKey) || "changeopsfc".equalsIgnoreCase(operateKey)) {
            boolean isBomChange = "changeop".equalsIgnoreCase(operateKey);

            RefObject<String> afterConfirm = new RefObject<String>();
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }

            // null means a selected row failed a check and a tip is already shown; an empty set
            // means no rows were selected.
            Set<Long> keyValues = isBomChange ? this.getKeyValues() : this.getKeyValuesSfc();
            if (keyValues == null) {
                e.setCancel(true);
                return;
            }

            if (keyValues.isEmpty()) {
                String msg = ResManager.loadKDString("请选择需要变更的数据。", "EcoBomEffectOrderPlugin_4", "mmc-pdm-formplugin");
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            // Checks run against the whole cached grid rather than only the visible rows, so
            // hidden continued rows also take part.
            List<Map<String, Object>> allData = this.getCacheGridList();

            if (isBomChange) {
                // Only component changes get the conflict checks in checkData; process-plan
                // selections go straight to the confirmation.
                boolean chkMsg = this.checkData(e, allData);
                if (!chkMsg) {
                    e.setCancel(true);
                    return;
                }
            }

            if (isBomChange) {
                this.dealEntryData(keyValues, e, allData);
            } else {
                this.dealEntryDataSfc(keyValues, e, allData);
            }

        } else if ("querywithlog".equalsIgnoreCase(operateKey) || "querywithlogsfc".equalsIgnoreCase(operateKey)) {
            // Builds a text trace of the difference analysis and shows it in a modal detail form;
            // querywithlog analyses type A and querywithlogsfc type B.
            Set<Long> ecoEntryIdSet = getQueryEcoBomEntryIdSet();
            if (PlatformUtils.isNullSet(ecoEntryIdSet)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("传入参数未解析出工程变更分录ID集合数据。", "EcoBomEffectOrderPlugin_2", "mmc-pdm-formplugin"));
                e.setCancel(true);
                return;
            }

            String logs = this.queryLogs(ecoEntryIdSet, "querywithlog".equalsIgnoreCase(operateKey) ? "A" : "B");

            // Empty text from queryLogs also covers the case where queryLogs already warned that
            // no change data was found, so both tips can appear.
            if (logs == null || "".equals(logs)) {
                String msg =
                    ResManager.loadKDString("日志分析数据缺失。", "EcoBomEffectOrderPlugin_6", "mmc-pdm-formplugin");
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pdm_ecologdetial");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("msgString", logs);
            showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));

            this.getView().showForm(showParameter);
        } else if ("openlog".equalsIgnoreCase(operateKey)) {
            // Opens the calculation log read-only on a new main tab; forward ER matches the run
            // type that writeLog stored.
            Long logId = this.getCacheLogId();
            if (PlatformUtils.isNullLong(logId)) {
                e.setCancel(true);
                return;
            }

            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("pdm_ecocal_log");
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setPkId(logId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("id", logId);
            formShowParameter.setCustomParam("forward", "ER");
            formShowParameter.setCaption(
                ResManager.loadKDString("工程变更影响范围", "EcoBomEffectOrderPlugin_1", "mmc-pdm-formplugin"));
            this.getView().showForm(formShowParameter);
        } else if ("refreshresult".equalsIgnoreCase(operateKey)) {
            // Re-queries the range list for the cached log with the current data-type selection;
            // nothing happens before a calculation has started.
            Long logId = this.getCacheLogId();
            if (PlatformUtils.isNullLong(logId)) {
                e.setCancel(true);
                return;
            }

            this.queryEffectRangeData(logId, this.getDataType());
        }
    }

    /**
     * Mirrors the two grid queries but calls the WithLog variants, which return text; an empty
     * expanded entry set shows a tip and returns empty text.
     */
    private String queryLogs(Set<Long> ecoEntryIdSet, String changeType) {
        if (this.isBomChange(changeType)) {

            GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
            Map<String, Set<Long>> allData = business.getEffectAllData(ecoEntryIdSet, false, true);

            // 获取最终的变更单Id
            Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");

            // 获取最终的变更单对应的所有成品
            Set<Long> allChildBomIdSet = allData.get("childBomIdSet");

            // 获取最终的变更单的所有分录Id
            Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");
            if (PlatformUtils.isNullSet(allEcoBomEntryIdSet)) {
                String msg =
                    ResManager.loadKDString("没有找到符合条件的工程变更数据。", "EcoBomEffectOrderPlugin_5", "mmc-pdm-formplugin");
                this.getView().showTipNotification(msg);
                return "";
            }

            return business.genDiffStockDataWithLog(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, "");

        } else {

            GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
            Map<String, Set<Long>> allData = business.getEffectAllData(ecoEntryIdSet, false, true);

            // 获取最终的变更单Id
            Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");

            // 获取最终的变更单对应的所有工艺路线
            Set<Long> routeIdSet = allData.get("routeIdSet");

            // 获取最终的变更单的所有分录Id
            Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");
            if (PlatformUtils.isNullSet(allEcoRouteEntryIdSet)) {
                String msg =
                    ResManager.loadKDString("没有找到符合条件的工程变更数据。", "EcoBomEffectOrderPlugin_5", "mmc-pdm-formplugin");
                this.getView().showTipNotification(msg);
                return "";
            }

            return business.genDiffManuftechDataWithLog(routeIdSet, allEcoBillIdSet, allEcoRouteEntryIdSet, "");

        }
    }

    /**
     * Current value of the data-type selector, used when refreshing the range list.
     */
    private String getDataType() {
        return (String)this.getModel().getValue(PROP_GETDATATYPE);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only the afterconfirm pass reaches this point, because beforeDoOperation cancels the
        // first pass of both change operations in every branch.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("changeop".equalsIgnoreCase(operateKey)) {
            this.toMftStockChange();
        } else if ("changeopsfc".equalsIgnoreCase(operateKey)) {
            this.toManftechChange();
        }
    }

    /**
     * Material number for tip messages; an unknown id gives empty text instead of failing.
     */
    private String getMaterialNumber(Long materialId) {
        DynamicObject material =
            BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
        return material == null ? "" : material.getString("number");
    }

    /**
     * Enforces the batching rules for component changes before confirmation; any failure shows one
     * tip, cancels the operation and returns false, and true means every selected batch passed.
     */
    private boolean checkData(BeforeDoOperationEventArgs evt, List<Map<String, Object>> allData) {

        // Reads the selection again; getKeyValues has already shown its own tip when it returns
        // null.
        Set<Long> keyValues = this.getKeyValues();
        if (keyValues == null) {
            evt.setCancel(true);
            return false;
        }
        if (keyValues.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择需要执行的工单数据。", "EcoBomEffectOrderPlugin_7", "mmc-pdm-formplugin"));
            evt.setCancel(true);
            return false;
        }
        // stockEntryMap records which batch first claimed each order entry; mutexParentChildMap
        // collects, per order type, order and material, the batches that change that material.
        Map<String, Long> stockEntryMap = new HashMap<String, Long>(16);
        Map<String, Set<Long>> mutexParentChildMap = new HashMap<String, Set<Long>>(16);

        int gridCount = allData.size();
        // First pass: every row of a selected batch adds its batch under order type, order and
        // material; a row with ordertype T, stockid 5 and material 77 in batch 9 adds 9 under
        // T_5_77.
        for (int row = 0; row < gridCount; row++) {

            Map<String, Object> dynamicObject = allData.get(row);
            Long sameBatchId = PlatformUtils.getLongValue(dynamicObject, "samebatchid");

            if (keyValues.contains(sameBatchId)) {
                String orderType = PlatformUtils.getStringValue(dynamicObject, "ordertype");
                Long stockId = PlatformUtils.getLongValue(dynamicObject, "stockid");
                Long materialMftId = PlatformUtils.getLongValue(dynamicObject, "material");

                String keyString = orderType + "_" + stockId + "_" + materialMftId;

                Set<Long> sameBatchIdSet = mutexParentChildMap.get(keyString);
                if (sameBatchIdSet == null) {
                    sameBatchIdSet = new HashSet<Long>(16);
                }
                sameBatchIdSet.add(sameBatchId);

                mutexParentChildMap.put(keyString, sameBatchIdSet);
            }
        }

        // Second pass, per selected batch: each of its rows is checked against entries claimed by
        // other batches, against locks and against parent/child conflicts, and its implementation
        // time is collected.
        for (Long sameBatchId : keyValues) {

            Set<Long> actimeSet = new HashSet<Long>(16);
            int seq = 0;
            for (int row = 0; row < gridCount; row++) {
                Map<String, Object> dynamicObject = allData.get(row);

                if (!sameBatchId.equals(PlatformUtils.getLongValue(dynamicObject, "samebatchid"))) {
                    continue;
                }

                Date actTime = PlatformUtils.getDateValue(dynamicObject, "acttime");
                actimeSet.add(actTime.getTime());

                seq = PlatformUtils.getIntValue(dynamicObject, "seq");
                String orderType = PlatformUtils.getStringValue(dynamicObject, "ordertype");
                boolean isAddMaterial =
                    "C".equals(PlatformUtils.getStringValue(dynamicObject, "changetype"));
                Long stockId = PlatformUtils.getLongValue(dynamicObject, "stockid");
                Long bomentryId = PlatformUtils.getLongValue(dynamicObject, "bomentryid");
                Long parentmaterial = PlatformUtils.getLongValue(dynamicObject, "parentmaterial");
                Long stockEntryId = PlatformUtils.getLongValue(dynamicObject, "stockentryid");
                Long bomWorkStationId = PlatformUtils.getLongValue(dynamicObject, "bomworkstation");
                Long materialId = PlatformUtils.getLongValue(dynamicObject, "materialmasterid");

                // Rows whose changetype is C are keyed by BOM entry, material master and work
                // station (null as 0); all others by their order entry, so the keys look like
                // T_5_300 and T_5_40_77_0.
                String keyString = orderType + "_" + stockId;

                if (!isAddMaterial) {
                    keyString += "_" + stockEntryId;
                } else {
                    keyString += "_" + bomentryId + "_" + materialId + "_"
                        + (bomWorkStationId == null ? 0L : bomWorkStationId);
                }

                // 判断当前缓存里是否存在相同的数据标识，并且标识对应的samebatchid是否一致
                if (stockEntryMap.containsKey(keyString) && !sameBatchId.equals(stockEntryMap.get(keyString))) {
                    // Raised when another selected batch already claimed the same key, for example
                    // batches 9 and 12 both touching T_5_300.
                    this.getView().showTipNotification(
                        String.format(
                            ResManager.loadKDString(
                                "组件清单“%1$s”的分录物料“%2$s”对应的数据存在多次变更，请分批选择处理。",
                                "EcoBomEffectOrderPlugin_8", "mmc-pdm-formplugin"),
                            PlatformUtils.getStringValue(dynamicObject, "stockno"), this.getMaterialNumber(materialId)));

                    evt.setCancel(true);
                    return false;
                }

                // 是否被锁定
                if (PlatformUtils.getBooleanValue(dynamicObject, "islock")) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("组件清单“%1$s”已被锁定，不允许进行变更。", "EcoBomEffectOrderPlugin_9",
                            "mmc-pdm-formplugin"), PlatformUtils.getStringValue(dynamicObject, "stockno")));
                    evt.setCancel(true);
                    return false;
                }

                // The claim is recorded only after the duplicate and lock checks pass, so a later
                // row of another batch with the same key fails.
                stockEntryMap.put(keyString, sameBatchId);

                // 检测互斥的任务：同一工单中父物料与子物料的数据不允许在同一批次中处理
                keyString = orderType + "_" + stockId + "_" + parentmaterial;

                // Parent/child conflict: this row's parent material was collected in the first
                // pass as a changed material of the same order, but only under other batches. If
                // batch 9 changes material 77 of order 5 and a row of batch 12 has parent 77,
                // batch 12 fails.
                Set<Long> sameBatchIdSet = mutexParentChildMap.get(keyString);
                if (sameBatchIdSet != null && !sameBatchIdSet.isEmpty() && !sameBatchIdSet.contains(sameBatchId)) {
                    this.getView().showTipNotification(
                        String.format(
                            ResManager.loadKDString(
                                "组件清单“%1$s”的分录物料“%2$s”与前面所选的数据存在上下层级关系，请分批选择处理。",
                                "EcoBomEffectOrderPlugin_28", "mmc-pdm-formplugin"),
                            PlatformUtils.getStringValue(dynamicObject, "stockno"), this.getMaterialNumber(materialId)));

                    evt.setCancel(true);
                    return false;
                }
            }

            // 变更实施时间一致性
            if (actimeSet.size() > 1) {
                // All rows of one batch must share one implementation time; the reported seq is
                // that of the last row of the batch, not necessarily the one that differs.
                this.getView()
                    .showTipNotification(
                        String.format(
                            ResManager.loadKDString("第 %s 行分录对应的工程变更实施时间与其它行不一致，不允许变更。",
                                "EcoBomEffectOrderPlugin_10", "mmc-pdm-formplugin"), seq));
                evt.setCancel(true);

                return false;
            }
        }
        return true;
    }

    /**
     * Maps selected grid rows to their samebatchid, so several rows of one batch give one id;
     * returns null after a tip naming the 1-based row on the first row whose batch is 0, that is
     * locked, or whose change bill status is not C.
     */
    private Set<Long> getKeyValues() {
        Set<Long> keyValues = new HashSet<Long>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        // 主键集合
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Long sameBatchId = dynamicObject.getLong("samebatchid");
            if (PlatformUtils.isNullLong(sameBatchId)) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%s行程序数据异常，存在sameBatchId为0的情况，请联系管理员进行分析处理。",
                        "EcoBomEffectOrderPlugin_11", "mmc-pdm-formplugin"),
                    row + 1));
                return null;
            }

            // 判断是否被锁定
            if (dynamicObject.getBoolean("islock")) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%1$s行组件清单“%2$s”已被锁定，不允许进行操作。", "EcoBomEffectOrderPlugin_12",
                        "mmc-pdm-formplugin"),
                    row + 1, dynamicObject.get("stockno")));
                return null;
            }

            if (!this.isAuditStatus(dynamicObject.getString("ecochangebillstatus"))) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%1$s行组件清单[%2$s]对应的工程变更单据状态不是已审核，不允许进行变更操作。",
                        "EcoBomEffectOrderPlugin_27", "mmc-pdm-formplugin"),
                    row + 1, dynamicObject.get("stockno")));
                return null;
            }

            keyValues.add(sameBatchId);
        }
        return keyValues;
    }

    /**
     * Collects techentryidsfc of the selected process rows; returns null after a tip on the first
     * locked row or row whose change bill status is not C. Unlike getKeyValues it has no check for
     * a zero id.
     */
    private Set<Long> getKeyValuesSfc() {
        Set<Long> keyValues = new HashSet<Long>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentitysfc");

        EntryGrid entryGrid = this.getControl("entryentitysfc");
        int[] rows = entryGrid.getSelectRows();

        // 主键集合
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Long sfcManftechEntryId = dynamicObject.getLong("techentryidsfc");
            if (dynamicObject.getBoolean("islocksfc")) {
                this.getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("第%1$s行工序计划[%2$s]已被锁定，不允许进行变更操作。",
                            "EcoBomEffectOrderPlugin_23", "mmc-pdm-formplugin"), row + 1,
                            dynamicObject.get("technosfc")));
                return null;
            }

            if (!this.isAuditStatus(dynamicObject.getString("ecochangebillstatussfc"))) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%1$s行工序计划[%2$s]对应的工程变更单据状态不是已审核，不允许进行变更操作。",
                        "EcoBomEffectOrderPlugin_26", "mmc-pdm-formplugin"),
                    row + 1, dynamicObject.get("technosfc")));
                return null;
            }
            keyValues.add(sfcManftechEntryId);
        }

        return keyValues;
    }

    /**
     * 判断单据是否已审核
     *
     * @param status
     * @return
     */
    private boolean isAuditStatus(String status) {
        // Only status C counts as audited; null or any other value is rejected.
        return "C".equals(status);
    }

    /**
     * Pairs each selected row's group number with its ecopentyrid through getUnionString, so the
     * same group number under different parent entries stays distinct; rows without a group number
     * add nothing.
     */
    private Set<String> getGroupNoKeyValues() {
        Set<String> keyValues = new HashSet<String>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        // 收集所选行的分组号
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            String groupNo = dynamicObject.getString("entrygroupno");
            if (!PlatformUtils.isNullString(groupNo)) {
                Long ecoPEntryId = dynamicObject.getLong("ecopentyrid");
                keyValues.add(PlatformUtils.getUnionString(ecoPEntryId, groupNo));
            }
        }
        return keyValues;
    }

    /**
     * Reference numbers are collected alone, without a parent entry, so matching later spans the
     * whole grid.
     */
    private Set<String> getRefNoKeyValues() {
        Set<String> keyValues = new HashSet<String>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        // 收集所选行的关联号
        for (int row : rows) {
            DynamicObject dynamicObject = entryEntity.get(row);
            String refNo = dynamicObject.getString("entryrefno");
            if (!PlatformUtils.isNullString(refNo)) {
                keyValues.add(refNo);
            }
        }

        return keyValues;
    }

    /**
     * 执行
     *
     * @param keyValues
     * @param e
     * @param allData
     */
    private void dealEntryData(Set<Long> keyValues, BeforeDoOperationEventArgs e,
        List<Map<String, Object>> allData) {
        // Counts the rows toMftStockChange would send, using the same selection rules, so the
        // confirmation quotes that number before anything is written.
        int count = 0;
        Set<String> groupNoSet = this.getGroupNoKeyValues();
        Set<String> refNoSet = this.getRefNoKeyValues();

        Set<Integer> execIdSet = new HashSet<Integer>(16);

        // A row is taken when its batch is selected, or when its parent entry and group number
        // pair or its reference number matches a selected row; execIdSet counts each row index
        // once across batches. One selected batch of 2 rows whose group also covers 3 rows of the
        // same parent entry gives 5.
        for (Long sameBatchId : keyValues) {
            // 修改过的只修改一次
            for (int i = 0; i < allData.size(); i++) {

                Map<String, Object> dataMap = allData.get(i);
                if (((Long)dataMap.get("samebatchid")).equals(sameBatchId)) {
                    if (execIdSet.add(i)) {
                        count++;
                    }
                } else {
                    if (!groupNoSet.isEmpty()) {
                        String groupNo =
                            dataMap.get("entrygroupno") == null ? "" : dataMap.get("entrygroupno").toString();
                        if (!PlatformUtils.isNullString(groupNo)) {
                            Long ecoPEntryId =
                                dataMap.get("ecopentyrid") == null ? 0L
                                    : Long.parseLong(dataMap.get("ecopentyrid").toString());

                            // 如果存在组销或BOM的情况需要把其它的记录一并勾选执行
                            if (groupNoSet.contains(PlatformUtils.getUnionString(ecoPEntryId, groupNo))) {
                                if (execIdSet.add(i)) {
                                    count++;
                                }
                                // A group match skips the reference-number test, which could not
                                // add the row again anyway.
                                continue;
                            }
                        }
                    }

                    if (!refNoSet.isEmpty()) {
                        String refNo = dataMap.get("entryrefno") == null ? "" : dataMap.get("entryrefno").toString();
                        if (PlatformUtils.isNullString(refNo)) {
                            continue;
                        }

                        // 如果存在组销或BOM的情况需要把其它的记录一并勾选执行
                        if (!refNoSet.contains(refNo)) {
                            continue;
                        }

                        if (execIdSet.add(i)) {
                            count++;
                        }
                    }
                }
            }

        }

        StringBuilder errMsg = new StringBuilder();
        errMsg.append(String.format(ResManager.loadKDString(
            "本次将生成“%1$s”条组件清单变更单分录数据，包括跳层件子项、关联数据和成组数据。是否确认执行操作？",
            "EcoBomEffectOrderPlugin_13", "mmc-pdm-formplugin"), count));

        ConfirmCallBackListener listener = new ConfirmCallBackListener("toMftStockChange", this);
        this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);

        // Always cancelled here; the real change runs only after the user confirms and the
        // operation is re-invoked.
        e.setCancel(true);
    }

    /**
     * The confirmation count is simply the number of selected rows in the process grid; the cached
     * grid passed in is not consulted.
     */
    private void dealEntryDataSfc(Set<Long> keyValues, BeforeDoOperationEventArgs e,
        List<Map<String, Object>> allData) {

        EntryGrid entryGrid = this.getControl("entryentitysfc");
        int[] rows = entryGrid.getSelectRows();

        StringBuilder errMsg = new StringBuilder();
        errMsg.append(String.format(ResManager.loadKDString("本次共将生成[%1$s]条工序计划变更单分录数据，您确定要执行操作吗？",
            "EcoBomEffectOrderPlugin_24", "mmc-pdm-formplugin"), rows.length));

        ConfirmCallBackListener listener = new ConfirmCallBackListener("toManftechChange", this);
        this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
        e.setCancel(true);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Maps the callback id back to its operation and, only on Yes, re-invokes it with
        // afterconfirm set so beforeDoOperation lets it through; No or an unknown callback id does
        // nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        String changeOp = "toMftStockChange".equals(callBackId) ? "changeop"
            : ("toManftechChange".equals(callBackId) ? "changeopsfc" : "");

        if (!StringUtils.isEmpty(changeOp)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(changeOp, operateOption);
            }
        }
    }

    /**
     * Reloads the component grid after a change: differences are re-queried, the cache reset
     * (releasing locks) and fresh locks taken.
     */
    private void refreshDataA() {
        this.getMftStockData();
    }

    /**
     * Same reload for the process-plan grid with change type B.
     */
    private void refreshDataB() {
        this.getManftechData();
    }

    /**
     * 组件清单变更处理
     */
    private void toMftStockChange() {
        // Recomputes the selection from the current grid, applying the same expansion as
        // dealEntryData, instead of reusing anything saved when the confirmation was shown.
        Set<Long> keyValues = this.getKeyValues();
        if (keyValues == null) {
            return;
        }
        List<Map<String, Object>> allData = getCacheGridList();

        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(128);

        Set<String> groupNoSet = this.getGroupNoKeyValues();
        Set<String> refNoSet = this.getRefNoKeyValues();

        Set<Integer> execIdSet = new HashSet<Integer>(16);

        for (Long sameBatchId : keyValues) {

            for (int i = 0; i < allData.size(); i++) {

                Map<String, Object> dataMap = allData.get(i);
                if (((Long)dataMap.get("samebatchid")).equals(sameBatchId)) {
                    if (execIdSet.add(i)) {
                        listData.add(dataMap);
                    }
                } else {
                    if (!groupNoSet.isEmpty()) {
                        String groupNo =
                            dataMap.get("entrygroupno") == null ? "" : dataMap.get("entrygroupno").toString();
                        if (!PlatformUtils.isNullString(groupNo)) {
                            Long ecoPEntryId =
                                dataMap.get("ecopentyrid") == null ? 0L
                                    : Long.parseLong(dataMap.get("ecopentyrid").toString());

                            // 如果存在组销或BOM的情况需要把其它的记录一并勾选执行
                            if (groupNoSet.contains(PlatformUtils.getUnionString(ecoPEntryId, groupNo))) {
                                if (execIdSet.add(i)) {
                                    listData.add(dataMap);
                                }
                                continue;
                            }
                        }
                    }

                    if (!refNoSet.isEmpty()) {
                        String refNo = dataMap.get("entryrefno") == null ? "" : dataMap.get("entryrefno").toString();
                        if (PlatformUtils.isNullString(refNo)) {
                            continue;
                        }

                        // 如果存在组销或BOM的情况需要把其它的记录一并勾选执行
                        if (!refNoSet.contains(refNo)) {
                            continue;
                        }

                        if (execIdSet.add(i)) {
                            listData.add(dataMap);
                        }
                    }
                }
            }

        }
        String changeType = "A";

        if (!listData.isEmpty()) {

            // addData builds change entries from the collected rows; a null or empty result ends
            // the method without any message.
            AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
            List<Object> resultList = addBusiness.addData(listData, changeType);
            if (resultList == null || resultList.isEmpty()) {
                return;
            }

            String errorString = "";

            try {
                // genNextBillData builds the downstream bills and auditInTransaction runs
                // submitAndAuditXStock on the result map; a non-empty errormsg in that map is
                // shown as a tip instead of the success message.
                Map<String, Object> resultMap = addBusiness.genNextBillData(resultList, changeType);
                GetEcoEffectOrderBusiness.auditInTransaction(GetEcoEffectOrderBusiness.getInstance()::submitAndAuditXStock, resultMap);

                errorString = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();
            } catch (Exception e) {
                // On any exception the records from addData are removed through deleteNextBillData
                // and the exception is rethrown to the caller.
                log.error(e);
                addBusiness.deleteNextBillData(resultList);
                throw e;
            }
            if (StringUtils.isEmpty(errorString)) {
                this.getView().showSuccessNotification(ResManager
                    .loadKDString("下游组件数据更新成功。", "EcoBomEffectOrderPlugin_14", "mmc-pdm-formplugin"));
            } else {
                this.getView().showTipNotification(errorString);
            }
            // The grid is reloaded after success and after an errormsg alike, but not when addData
            // returned nothing.
            this.refreshDataA();

        }
    }

    /**
     * 工序计划变更处理
     */
    private void toManftechChange() {
        // Sends every cached row whose techentryidsfc equals a selected id; no group or reference
        // expansion applies to process plans.
        Set<Long> keyValues = this.getKeyValuesSfc();
        if (keyValues == null) {
            return;
        }
        List<Map<String, Object>> allData = getCacheGridList();

        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(128);

        for (Long sfcManftechEntryId : keyValues) {

            for (int i = 0; i < allData.size(); i++) {
                Map<String, Object> dataMap = allData.get(i);
                if (((Long)dataMap.get("techentryidsfc")).equals(sfcManftechEntryId)) {
                    listData.add(dataMap);
                }
            }
        }

        String changeType = "B";
        if (!listData.isEmpty()) {
            AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
            List<Object> resultList = addBusiness.addData(listData, changeType);
            if (resultList == null || resultList.isEmpty()) {
                return;
            }

            String errorString = "";

            try {
                Map<String, Object> resultMap = addBusiness.genNextBillData(resultList, changeType);

                // Uses the auditInTransaction helper of the order business with the process-plan
                // business's submitAndAuditXTech.
                GetEcoEffectOrderBusiness.auditInTransaction(GetEcoEffectManuftechBusiness.getInstance()::submitAndAuditXTech, resultMap);

                errorString = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();
            } catch (Exception e) {
                log.error(e);
                addBusiness.deleteNextBillData(resultList);
                throw e;
            }
            if (StringUtils.isEmpty(errorString)) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("更新下游工序计划数据成功。", "EcoBomEffectOrderPlugin_25", "mmc-pdm-formplugin"));
            } else {
                this.getView().showTipNotification(errorString);
            }
            this.refreshDataB();

        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only clicks on billno open anything; a focus key that is not a Long opens the result
        // form with pk 0.
        if (e == null || e.getFieldName() == null) {
            return;
        }

        String fieldName = e.getFieldName();

        if ("billno".equals(fieldName)) {
            BillList billList = (BillList)e.getSource();

            // 行的id
            Object focusRowPkId = billList.getFocusRowPkId();
            Long pkId = 0L;
            if (focusRowPkId instanceof Long) {
                pkId = (Long)focusRowPkId;
            }

            // 打开影响范围结果界面
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pdm_ecoeffectrange_result");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(pkId);
            showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecoeffectrange_result"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Reads the log header with its step entries sorted by step sequence; each row overwrites
     * status, progress and step name, so the last, highest-sequence step wins. With no rows the
     * defaults D, 0 and the start message remain. It then updates the labels, images, bar percent
     * and color, and returns the status and integer percent.
     */
    @SuppressWarnings("resource")
    public Map<String, Object> queryLogStatusAndSetValue(IFormView fv, Long id) {
        // 日志表中获取
        String fieldSelctProperties =
            "id,calculatestatus,calculatepro,entryentity.entrystepseq entrystepseq ,entryentity.entrystepname entrystepname ";

        QFilter[] qfilter = new QFilter[] {new QFilter("id", "=", id)};

        String maxStepName =
            ResManager.loadKDString("开始计算，请稍候。", "EcoBomEffectOrderPlugin_15", "mmc-pdm-formplugin");
        String status = "D"; // 默认计算初始化
        BigDecimal calculatepro = BigDecimal.ZERO; // 默认计算进度为0

        try (DataSet ds = QueryServiceHelper.queryDataSet(EcoBomEffectOrderPlugin.class.getName() + "_queryLogStatusAndSetValue",
            "mrp_caculate_log", fieldSelctProperties, qfilter, "entryentity.entrystepseq");) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                status = arow.getString("calculatestatus"); // 获取状态
                calculatepro = arow.getBigDecimal("calculatepro"); // 获取进度
                maxStepName = arow.getString("entrystepname"); // 获取步骤
            }
        }

        // Success image by default; statuses B and C switch to the fail image and red, A only
        // replaces the step name with its end message, and D keeps the latest step name.
        fv.setVisible(Boolean.FALSE, new String[] {"image_fail"});
        fv.setVisible(Boolean.TRUE, new String[] {"image_success"});

        Label lab = this.getControl("stepname");

        String color = "#1BA854";

        if ("A".equals(status)) // 计算正常结束
        {
            maxStepName =
                ResManager.loadKDString("正常结束", "EcoBomEffectOrderPlugin_16", "mmc-pdm-formplugin");
        } else if ("B".equals(status)) // 计算异常终止
        {
            maxStepName =
                ResManager.loadKDString("异常终止", "EcoBomEffectOrderPlugin_17", "mmc-pdm-formplugin");
            fv.setVisible(Boolean.TRUE, new String[] {"image_fail"});
            fv.setVisible(Boolean.FALSE, new String[] {"image_success"});

            // 终止状态显示为红色
            color = "rgba(255,0,0,0.7)";
        } else if ("C".equals(status)) // 手工终止
        {
            maxStepName =
                ResManager.loadKDString("手工终止", "EcoBomEffectOrderPlugin_18", "mmc-pdm-formplugin");
            fv.setVisible(Boolean.TRUE, new String[] {"image_fail"});
            fv.setVisible(Boolean.FALSE, new String[] {"image_success"});

            // 终止状态显示为红色
            color = "rgba(255,0,0,0.7)";
        }
        lab.setText(maxStepName);

        this.getModel().setValue("calculatepro", calculatepro);

        // 进度条
        fv.updateView("calculatepro");
        ProgressBar progressBar = fv.getControl("progressbarap");
        // intValue truncates the decimal progress, so 37.8 shows as 37 percent.
        int newPercent = calculatepro.intValue();
        progressBar.setPercent(newPercent);

        HashMap<String, Object> fieldMap = new HashMap<String, Object>();
        fieldMap.put("fc", color);
        fv.updateControlMetadata("progressbarap", fieldMap);
        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        resultMap.put("calculatestatus", status);
        resultMap.put("newPercent", newPercent);
        return resultMap;
    }

    /**
     * 根据Id更新数据
     *
     * @param fv
     * @param id
     * @return
     */
    public int updateData(IFormView fv, Long id) {

        // Any status other than D counts as finished: the bar stops and the range list is
        // refiltered with the current data type. The returned percent goes back to the progress
        // event.
        Map<String, Object> dynamicObject = this.queryLogStatusAndSetValue(fv, id);
        String status = dynamicObject.get("calculatestatus").toString();

        // 结束的时候，刷新日志分录信息
        if (!"D".equalsIgnoreCase(status)) {
            ProgressBar progressBar = fv.getControl("progressbarap");
            progressBar.stop();

            queryEffectRangeData(id, this.getDataType());
        }

        return Integer.parseInt(dynamicObject.get("newPercent").toString());
    }

    /**
     * 进度事件
     *
     * @see kd.bos.form.control.events.ProgresssListener#onProgress(kd.bos.form.control.events.ProgressEvent)
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Polled by the progress bar while it runs; the percent read from the cached log becomes
        // the bar's progress.
        Long logId = this.getCacheLogId();
        progressEvent.setProgress(this.updateData(this.getView(), logId));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // After the modal progress form closes, an opexception message in this page's cache takes
        // precedence; otherwise the grid cached by now is re-cached, releasing older locks, and
        // shown with new locks using the cached change type. An empty grid shows a tip and clears
        // the entry grid.
        super.closedCallBack(e);
        String actionId = e.getActionId();

        if ("pdm_effectorderprogress".equalsIgnoreCase(actionId)) {
            String opexception = this.getView().getPageCache().get("opexception");
            if (!StringUtils.isEmpty(opexception)) {
                this.getView().showTipNotification(opexception);
            } else {
                List<Map<String, Object>> gridList = this.getCacheGridList();
                if (PlatformUtils.isNullList(gridList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有找到存在差异的组件数据。",
                        "EcoBomEffectOrderPlugin_19", "mmc-pdm-formplugin"));
                }
                String changeType = this.getCacheChangeType();
                this.setCacheGridList(gridList, changeType);
                this.initEntryEntity(gridList, Boolean.TRUE, changeType);
            }
        }
    }

    /**
     * 添加所有锁
     *
     * @param allData
     * @return
     */
    private String addAllLocks(List<Map<String, Object>> allData, String billType) {
        // The map OrderMutexLockUtils fills is cached as it is, so clearAllLocks can later hand
        // the same map back; the returned text lists what could not be locked.
        Map<String, Set<Long>> successIdMaps = new HashMap<String, Set<Long>>(16);
        String lockErrorMsg = OrderMutexLockUtils.addAllLocks(allData, successIdMaps, billType);
        this.setCacheLockMaps(successIdMaps);
        return lockErrorMsg;
    }

    /**
     * 清空所有的锁
     */
    private void clearAllLocks(String billType) {
        // Releases whatever the cached lock map holds, then stores empty text so a second call
        // passes an empty map.
        Map<String, Set<Long>> stockMap = this.getCacheLockMaps();
        OrderMutexLockUtils.clearAllLocks(stockMap, billType);
        this.setCacheLockMaps(null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing the form releases the locks of the current grid so the rows do not stay locked
        // after the page is gone.
        super.beforeClosed(e);

        String changeType = this.getCacheChangeType();
        this.clearAllLocks(changeType);
    }
}
