/*
 * Starts an engineering change estimate run from a form and hands the user over to the run's log.
 * When the form is new, afterCreateNewData fills the scheduling org from the user's permitted
 * orgs, and afterBindData fills in a default scheme for that org. On the "exec" operation, the
 * code locks the chosen scheme with a mutex and asks the mpscmm/msplan runtime service for a log
 * id. It then fills that log record, caches the run settings under the id, starts the calculation,
 * closes itself and opens the log form. A background task waits while the run's status is "D",
 * then releases the mutex. The schedulingSchemeId field links the lock to its release, so
 * addDataMutex must run before either release path.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EstimateUtils;

/**
 * @Description 工程变更评估执行
 */
public class EcoEstimateExecPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(EcoEstimateExecPlugin.class);
    private static final String SCHEDULING_ORG = "scheduling_org";
    private static final String PDM_ECOESTIMATE_EXEC = "pdm_ecoestimate_exec";
    private static final String CACULATE_LOG = "mrp_caculate_log";
    private static final String PLANGRAMENTITY = "pdm_planprogram_eco";
    /**
     * Set by addDataMutex when the lock is taken, and read by release, including from the
     * background polling task started in showLogForm.
     */
    private String schedulingSchemeId = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as click listener for the calculate button and for the billnos
        // control.
        Button runitem = this.getControl("btncalc");
        runitem.addClickListener(this);
        this.addClickListeners("billnos");
    }


	/**
	 * @Description 获取生产视图下的控制单元组织
	 */
	public static Set<Long> getOrgIdsByProductView() {
		// A set is used, so an org listed in several matching structure rows appears once; with no
		// matching rows the result is empty.
		Set<Long> idSet = new HashSet<>();
		String selectProperties = "org,isctrlunit";
		// Keeps only rows of view 4 that are also control units; the two filters are ANDed by the
		// query.
		QFilter viewfilter = new QFilter("view", "=", 4L);
		QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
		// The try-with-resources block closes the DataSet even when reading a row throws.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("getOrgIdsByProductView", "bos_org_structure", selectProperties, new QFilter[] { viewfilter, ctrlfilter }, null)){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long id=row.getLong("org");
				idSet.add(id);
			}
		}
		return idSet;
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        DynamicObject program = (DynamicObject) this.getModel().getValue("scheduling_scheme");
        // Acts only when an org is set and no scheme is chosen yet, so a scheme the user already
        // picked is never replaced.
        if (org!=null&&program == null) {
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("estimatetype", "=", "A"));
            // Adds the base-data sharing filter for the selected org, so only schemes that org may
            // use are candidates, besides the status C, enable 1 and type A conditions.
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter(PLANGRAMENTITY, org.getLong("id")));
            Map<Object, DynamicObject> masp = BusinessDataServiceHelper.loadFromCache(PLANGRAMENTITY,
                    new QFilter[]{qFilter});
            if (masp != null&&!masp.isEmpty()) {
                // When several schemes match, the first entry the map iterates over becomes the
                // default.
                program = (DynamicObject)masp.entrySet().iterator().next().getValue();
                if (program != null) {
                    this.getModel().setValue("scheduling_scheme", program);
                    this.getView().updateView("scheduling_scheme");
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long userId = RequestContext.get().getCurrUserId();
        // Asks which orgs the current user may use for this entity in the pdm app under the given
        // permission item.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                BizAppServiceHelp.getAppIdByAppNumber("pdm"), PDM_ECOESTIMATE_EXEC, "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        Set<Long> productViewOrgIds = getOrgIdsByProductView();
        long orgid = RequestContext.get().getOrgId();
        // If the user has specific permitted orgs, the choice is made among them. Otherwise the
        // current org is used only if the user has all-org permission and it is a control unit of
        // view 4. If neither holds, the org field stays empty.
        if (!orgIds.isEmpty()) {
            setOrgByPermission(orgid, orgIds, productViewOrgIds);
        } else if (result.hasAllOrgPerm() && productViewOrgIds.contains(orgid)) {
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        }
    }

    /**
     * Requires a non-empty orgIds, since the fallback reads its first element. Example: with
     * current org 100, permitted [200, 100] and view orgs {200}, org 100 is permitted but not in
     * the view set, so 200 is chosen. The fallback org is not checked against productViewOrgIds.
     */
    public void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> productViewOrgIds) {
        if (orgIds.contains(orgid) && productViewOrgIds.contains(orgid)) {
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        } else {
            this.getModel().setValue(SCHEDULING_ORG, orgIds.get(0));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("scheduling_org".equals(key)) {
            // The scheme was chosen under a base-data filter for the old org, so it is cleared
            // whenever the org changes.
            this.getModel().setValue("scheduling_scheme", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        if ("exec".equals(key)) {
            if (!validate(e)) {
                return;
            }
            // The loading mask is hidden in the finally block, so it is removed even when
            // preparation throws.
            getView().showLoading(new LocaleString(
                    ResManager.loadKDString("计算准备中，请稍等。", "EcoEstimateExecPlugin_0", "mmc-pdm-formplugin", new Object[0])));
            try {
                beforeCalculate(e);
            } finally {
                getView().hideLoading();
            }
        }
    }

    private boolean validate(BeforeDoOperationEventArgs e) {
        return true;
    }

    private void beforeCalculate(BeforeDoOperationEventArgs e) {
        // When the scheme is already locked, an error is shown and no runtime is created.
        if (!addDataMutex()) {
            return;
        }
        try {
            // The runtime service creates the calculation log record and returns its id; writeLog
            // and execSchedulingScheme both key on that id.
            Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                    "IMRPCalcRuntimeService", "initRuntime", new Object[]{"mrp_caculate_log"});
            writeLog(logid);
            execSchedulingScheme(logid);
        }catch (Exception exception){
            // Any failure after the lock is taken releases it here before rethrowing. On success
            // the lock is kept until doRelease finishes after the run.
            release();
            throw exception;
        }
    }

    private boolean addDataMutex() {
        StringBuilder errMsg = new StringBuilder();
        // Needs a selected scheme; its primary key is both the mutex key and the value later
        // handed to release.
        DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue("scheduling_scheme");
        schedulingSchemeId = schedulingScheme.getPkValue().toString();
        // The lock is held per scheme id under the "releasemutex" operation key, so two runs on
        // the same scheme cannot overlap.
        if (!MutexHelper.require(PLANGRAMENTITY, String.valueOf(schedulingSchemeId), "releasemutex", true,
                errMsg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "EcoEstimateExecPlugin_4",
                    "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void execSchedulingScheme(long ctxId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        String title = ResManager.loadKDString("工程变更评估", "EcoEstimateExecPlugin_5", "mmc-pdm-formplugin", new Object[0]);
        // The returned id is used as the log form's primary key and as the id doRelease polls.
        Long evntid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IMRPCalcRuntimeService", "startCalc", new Object[]{ctxId, (Object) null, org.getLong("id"),
                        org.getString("name"), getView().getFormShowParameter().getFormId(), title, "mrp_caculate_log"});
        showLogForm(evntid);
    }

    private DynamicObject writeLog(Long ctxId) {
        // The cache entries are written before the log is saved and before startCalc runs, so they
        // already exist when the calculation reads them.
        putAlgoCacheId(ctxId);
        putRunRange(ctxId);
        String title = ResManager.loadKDString("工程变更评估", "EcoEstimateExecPlugin_5", "mmc-pdm-formplugin", new Object[0]);
        DynamicObject schedulingScheme = (DynamicObject) this.getModel().getValue("scheduling_scheme");
        // Loads the record that initRuntime created for this id and fills it from the form's org,
        // scheme and plan date before saving.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mrp_caculate_log");
        DynamicObject org = (DynamicObject) this.getModel().getValue(SCHEDULING_ORG);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        caculateLog.set("plangram", Long.valueOf(schedulingScheme.getLong("id")));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", PLANGRAMENTITY);
        caculateLog.set("plandate", this.getModel().getValue("plandate"));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "ECO");
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    private void putAlgoCacheId(Long ctxId) {
        FormShowParameter param = this.getView().getFormShowParameter();
        String algoCacheId = (String) param.getCustomParam("algoCacheId");
        // The algo cache id is cached only when the opener passed one as a custom parameter.
        if (StringUtils.isNotEmpty(algoCacheId)) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("mrp_caculate_log");
            // Stored in the "mrp_caculate_log" cache under the runtime id as key, with
            // "algoCacheId" as the field.
            cache.put(ctxId.toString(), "algoCacheId", algoCacheId);
        }
    }

    /**
     * The run range (exectype B by ECO bill number, C by reference number) is cached under the runtime id, where the
     * steps read it, as the effect range form caches its entry ids.
     */
    private void putRunRange(Long ctxId) {
        String execType = (String) this.getModel().getValue("exectype");
        // Example: exectype "B" with ecobillno "X" caches "X" as the range, and exectype "C"
        // caches refno. Any other type caches an empty string.
        Object range = "B".equals(execType) ? this.getModel().getValue("ecobillno")
                : "C".equals(execType) ? this.getModel().getValue("refno") : null;
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc-pdm-ecoestimate");
        // A null exectype is cached as the text "null" by String.valueOf.
        cache.put(EstimateUtils.genRedisExecTypeKey(ctxId), String.valueOf(execType), EstimateUtils.getRedisTimeLong());
        cache.put(EstimateUtils.genRedisExecRangeKey(ctxId), range == null ? "" : range.toString(), EstimateUtils.getRedisTimeLong());
    }

    private void showLogForm(Long id) {
        // The exec form closes before the log form opens as a new main tab in edit mode.
        this.getView().close();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pdm_ecocal_log");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("forward","eco");
        formShowParameter.setCaption(this.getView().getFormShowParameter().getFormName());
        getView().showForm(formShowParameter);
        // Runs once on a pool thread so that waiting for the run does not block the UI request.
        ThreadPools.executeOnce(EcoEstimateExecPlugin.class.getSimpleName(), () -> doRelease(id));
    }

    private void doRelease(Long id) {
        // Polls every 3 seconds while the status is "D". After 10001 waits, about 8.3 hours, it
        // stops waiting and releases anyway. Any other status, including "" for a missing log,
        // releases at once.
        String status = this.getCalcStatus(id);
        int i = 0;
        while ("D".equals(status)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
            status = this.getCalcStatus(id);
            if (i > 10000) {
                break;
            }
        }
        release();
    }

    private void release() {
        MutexHelper.release("pdm_planprogram_eco", "releasemutex", String.valueOf(schedulingSchemeId));
    }

    private String getCalcStatus(Long id) {
        // Returns "" when no log row matches the id, which ends the polling loop in doRelease.
        String status = "";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(CACULATE_LOG, "calculatestatus", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("calculatestatus");
        }
        return status;
    }

}
