package kd.mmc.pdm.formplugin.batchmftbom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Form plugin that applies the change rows of the entry grid to the BOMs selected in the bill
 * list. For update type B the BOMs are grouped by BOM type; otherwise each BOM is changed
 * directly.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    /**
     * 替代指定bomId及分录信息
     */
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(8*4);

    /**
     * 替代料方案及分录信息
     */
    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(8*4);

    /**
     * 可变更的字段
     */
    private List<String> modifyField = new ArrayList<>();

    private Long changeOrg = -1L;
    private DynamicObject changeOrgDO = null;

    /**
     * 变更类型：A: 新增, B: 修改BOM行组件，C: 替换，D:失效，E:删除
     */
    private String changeTypeParam = "A";

    private boolean replacePlanFlag = false;

    private StringBuffer errorMsg = new StringBuffer();
    private StringBuffer errorEntry = new StringBuffer();
    private int successCount = 0;
    private int errorCount = 0;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only a confirm answered with something other than Cancel starts the change.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            // Counters and messages are reset for each confirmed run. changeBom resets them again
            // through initChangeParams.
            this.modifyField = getModifyField();
            this.errorMsg = new StringBuffer();
            this.errorEntry = new StringBuffer();
            this.successCount = 0;
            this.errorCount = 0;
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            if (entryPKValues == null || entryPKValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。",
                        "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }

            // Primary keys must be Long; any other key type fails this cast with a
            // ClassCastException.
            Long[] bomIds = new Long[entryPKValues.length];
            for (int i = 0; i < entryPKValues.length; i++) {
                bomIds[i] = (Long) entryPKValues[i];
            }

            // An empty component grid stops the run before any BOM is loaded or locked.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            if (entryEntity == null || entryEntity.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
                return;
            }

            logger.info("开始执行变更：");

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> param = formShowParameter.getCustomParams();
            String updateType = String.valueOf(param.get("updatetype"));
            // Update type B routes the change through per-type ECN handling. Every other value,
            // including a missing one, which reads as "null", edits the BOMs directly.
            if ("B".equals(updateType)) {
                successCount = branchBillHandle(bomIds, entryEntity, param, errorMsg);
                // Every selected id not counted as a success is a failure, including ids for which
                // no BOM was loaded.
                errorCount = bomIds.length - successCount;
            } else {
                changeBom(this.getModel(), bomIds, entryEntity);
            }
            logger.info("变更结束；");
            StringBuilder info = new StringBuilder();
            String msg = String.format(ResManager.loadKDString("变更已完成，成功%1$s条，失败%2$s条。",
                    "BatchMFTBomRangeEditPlugin_76", "mmc-pdm-formplugin", new Object[0]), successCount, errorCount);
            info.append(msg).append("\r\n");
            this.getView().showConfirm(info.toString(), errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default,
                    null, null, null);
            this.getModel().updateCache();
            EntryGrid qtyEntryGrid = getControl("qtyentry");
            if (qtyEntryGrid != null) {
                qtyEntryGrid.getModel().updateCache();
            }
        }
    }

    /**
     * 分单，按BOM类型进行单据拆分，返回成功条数
     */
    private int branchBillHandle(Long[] bomIds, DynamicObjectCollection entryEntity, Map<String, Object> param,
                                 StringBuffer errorMsg){
        int sucessTotal = 0;
        DynamicObject[] bomInfos = BusinessDataServiceHelper.load("pdm_mftbom",
                "id,number,type.id,type.number,type.purpose,type.configtype",
                new QFilter[]{new QFilter("id", "in", bomIds)});

        // When no BOM is loaded, the result is zero successes, and the caller then counts every
        // selected id as failed.
        if (bomInfos == null || bomInfos.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin", new Object[0]));
            return sucessTotal;
        }

        // typeMap keeps the first type object seen for each type id. bomToTypeMap keeps the BOM
        // ids of that type in load order.
        Map<Long, Object> typeMap = new HashMap<>(8);
        Map<Long, List<Object>> bomToTypeMap = new HashMap<>(8);
        for (int i = 0; i < bomInfos.length; i++) {
            DynamicObject bomInfo = bomInfos[i];
            long bomPkValue = bomInfo.getLong("id");
            long typePkValue = bomInfo.getLong("type.id");
            Object type = bomInfo.get("type");

            if (!typeMap.containsKey(typePkValue)) {
                typeMap.put(typePkValue, type);
            }

            List<Object> bomPkList = bomToTypeMap.getOrDefault(typePkValue, new ArrayList<>(16));
            bomPkList.add(bomPkValue);
            bomToTypeMap.put(typePkValue, bomPkList);
        }

        if (typeMap.isEmpty()) {
            return sucessTotal;
        }

        int success = 0;
        for (Map.Entry<Long, Object> entry : typeMap.entrySet()) {
            Long typePk = entry.getKey();
            Object typeObj = entry.getValue();

            List<Object> bomPkList = bomToTypeMap.get(typePk);
            if (bomPkList != null) {
                Long[] bomPks = bomPkList.toArray(new Long[bomPkList.size()]);
                Map<String, Object> branchParam = new HashMap<>(16);
                // Each group gets its own copy of the form parameters, so the typePK and typeObj
                // added here never reach param or another group's call.
                branchParam.putAll(param);
                branchParam.put("typePK", typePk);
                branchParam.put("typeObj", typeObj);

                // There is one call per BOM type. success is overwritten each time and only the
                // running total is kept. Example: BOMs 1 and 2 of type 10 and BOM 3 of type 20
                // give two calls, with [1, 2] and [3]; successes of 2 and 1 return 3.
                success = BatchBomToECNBusiness.getInstance().doEcnmodify(getModel(), bomPks, entryEntity,
                        branchParam, errorMsg);
                sucessTotal += success;
            }
        }
        return sucessTotal;
    }

    private List<String> getModifyField() {
        List<String> modifyField = new ArrayList<>(16);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        Object modifyObj = param.get("modifyFileds");
        // When the parameter is absent, an empty list is returned, never null.
        if (modifyObj != null) {
            modifyField = (List<String>) param.get("modifyFileds");
        }

        return modifyField;
    }

    private void changeBom(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys) {
        if (bomIds == null || changeEntrys == null) {
            return;
        }
        // Resets the maps and counters held in fields from any earlier run on this form, and
        // re-reads the org and replace-plan flag from the form parameters.
        initChangeParams();
        List<DynamicObject> handleBom = new ArrayList<>(8);
        List<DynamicObject> lockBomList = new ArrayList<>(8);// 已加互斥锁成功的bom，释放时用

        // 1. 查询BOM
        DynamicObjectCollection bomDOC = queryMFTBOM(bomIds);
        if (bomDOC == null || bomDOC.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin", new Object[0]));
            return;
        }
        List<MFTBOMLogEntry> logEntryList = new ArrayList<>();
        // Everything after the first lock is taken sits inside this try, so the finally block
        // releases every lock in lockBomList even when saving, logging or cost sync throws.
        try {
            StringBuilder syncCastbillNo = new StringBuilder();
            List<Object> syncCastBomId = new ArrayList<>(2);// 需要同步成本的BOM ID
            List<DynamicObject> syncCastBoms = new ArrayList<>(2);
            for (DynamicObject bomDO : bomDOC) {
                if (bomDO == null) {
                    continue;
                }

                String bomNumberStr = bomDO.getString("number");
                if (preCheckBomData(bomDO, bomNumberStr, logEntryList, lockBomList)) {
                    continue;
                }

                DynamicObject obj = new DynamicObject(getModel().getEntryEntity("entry").getDynamicObjectType());
                logger.info(String.format("BOM（%s）开始执行变更。", bomNumberStr));
                DynamicObject bomTypeDO = bomDO.getDynamicObject("type");
                // errorEntry is rebuilt for each BOM, so the log entry and errorMsg carry only
                // this BOM's row errors. The log gets a copy because the buffer is replaced for
                // the next BOM.
                this.errorEntry = new StringBuffer();
                // 记录本BOM已处理的行，供各变更处理共用
                Set<Integer> bomReplaceRowSet = new HashSet<>(1);
                // All change rows are applied to this BOM even after one fails. A single failure
                // makes the whole BOM a failure, so it is not added to handleBom and is not saved.
                if (execBatchBOMHandle(changeEntrys, bomDO, bomTypeDO, bomNumberStr, bomReplaceRowSet)){
                    logEntryList.add(writeLogEntry(bomDO, obj, new StringBuilder(errorEntry)));
                    handleBom.add(bomDO);
                    String bomStatus = MMCUtils.getDynamicObjectStringData(bomDO, "status");
                    if (StringUtils.equals(bomStatus, "C") && bomDO != null) {
                        // 已批准单据加入集合
                        syncCastBomId.add(bomDO.getPkValue());
                        syncCastBoms.add(bomDO);
                        syncCastbillNo.append(bomNumberStr);
                    }
                    this.successCount++;
                    logger.info(String.format("BOM（%s）组件变更处理完成。", bomNumberStr));
                } else {
                    // A failed BOM with no recorded row error is still counted, but it leaves no
                    // log entry and adds nothing to errorMsg.
                    if (!StringUtils.isBlank(this.errorEntry)) {
                        logEntryList.add(writeLogEntry(bomDO, obj, new StringBuilder(errorEntry)));
                        errorMsg.append(this.errorEntry.toString());
                    }
                    this.errorCount++;
                    logger.info(String.format("BOM（%s）组件变更处理失败。失败信息：%s", bomNumberStr,
                            errorEntry.toString()));
                }
            }

            if (!handleBom.isEmpty()) {
                // All handled BOMs are saved in one call after the loop. The cache for the change
                // org is refreshed only after that save.
                SaveServiceHelper.save(handleBom.toArray(new DynamicObject[handleBom.size()]));
                EcoUtils.refreshBaseDataCache("pdm_mftbom", changeOrg);
                logger.info(String.format("批量更新BOM成功。BOM信息：%s", handleBom.toArray()));
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
                // 待最终处理完成之后统一处理本次所有BOM的成本同步
                if (!syncCastBomId.isEmpty()) {
                    // Cost sync runs only after the save, and only for BOMs whose status was C
                    // when they were handled.
                    BomSyncCostUtils.syncCost(syncCastBoms.toArray(new DynamicObject[syncCastBoms.size()]));
                }
                loadBillListTap();
            } else {
                // Even when no BOM was changed, the failure entries collected so far are still
                // written to the change log.
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
            }
        } finally {
            // 释放互斥锁
            for (DynamicObject bom : lockBomList) {
                if (bom != null) {
                    Object pkValue = bom.getPkValue();
                    MutexHelper.release("pdm_mftbom", "modify", String.valueOf(pkValue));
                }
            }
            logger.info(String.format("释放BOM的互斥锁。BOM信息：%s", lockBomList == null ? "[]" : lockBomList.toArray()));
        }
    }

    private boolean execBatchBOMHandle(DynamicObjectCollection changeEntrys, DynamicObject bomDO, DynamicObject bomTypeDO, String bomNumberStr, Set<Integer> bomReplaceRowSet){
        boolean isAddEntry = true;
        // 替换类型处理时共用的新旧替代组记录
        Map<String, String> newAndOldReplaceG = new HashMap<>(4);
        // newAndOldReplaceG is shared by all replace (C) rows of this BOM, and bomReplaceRowSet by
        // the modify and replace rows, so later rows see the rows and groups that earlier rows
        // already used.
        for (DynamicObject changeEntry : changeEntrys) {
            StringBuilder logEntryErrorMsg = new StringBuilder();
            String changeType = changeEntry.getString("changetype");
            // 2.校验变更明细数据类型
            if (new BatchBomEditBusiness().checkBomMatMftInfo(bomTypeDO, changeEntry, changeType, logEntryErrorMsg, changeType)) {
                this.errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
                isAddEntry = false;
                continue;
            }
            // 3.按变更类型处理
            switch (changeType) {
                case "A":
                    if (!handleNewEntry(bomDO, changeEntry, logEntryErrorMsg)) {
                        isAddEntry = false;
                    }
                    break;
                case "B":
                    if (!handleModifyEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet)) {
                        isAddEntry = false;
                    }
                    break;
                case "C":
                    if (!handleReplaceEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet, newAndOldReplaceG)) {
                        isAddEntry = false;
                    }
                    break;
                case "D":
                    if (!handleInvalidEntry(bomDO, changeEntry, logEntryErrorMsg)) {
                        isAddEntry = false;
                    }
                    break;
                case "E":
                    BatchBomEditBusiness batchBomEditBusiness = new BatchBomEditBusiness();
                    if (!batchBomEditBusiness.handleDelEntry(bomDO, changeEntry, logEntryErrorMsg, modifyField, "E",
                            this.changeOrgDO)) {
                        isAddEntry = false;
                    }
                    // 保存当前使用该方案的bom信息、替代组信息
                    this.bomEntryRepalceMap.putAll(batchBomEditBusiness.getBomEntryRepalceMap());
                    // The replacement info from this delete handler is merged into the form-wide
                    // map. Entries from earlier BOMs of the same run are kept, and equal keys are
                    // overwritten.
                    break;
                case "F":
                case "G":
                case "H":
                    if (!new BatchBomEditBusiness().handleFeatureTypeEntry(
                            this.changeOrg,
                            bomDO,
                            changeEntry,
                            logEntryErrorMsg,
                            modifyField,
                            changeType,
                            this.changeOrgDO
                    )) {
                        isAddEntry = false;
                    }
                    break;
                // An unknown change type changes nothing and does not fail the BOM.
                default:
            }
            if(!StringUtils.isEmpty(logEntryErrorMsg)) {
                this.errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
            }
        }
        return isAddEntry;
    }

    /**
     * Returns true when the BOM must be skipped. The mutex is checked first, so a BOM that later
     * fails the source or type check is already in lockBomList and its lock is still released in
     * the finally block of changeBom.
     */
    private boolean preCheckBomData(DynamicObject bomDO, String bomNumberStr, List<MFTBOMLogEntry> logEntryList, List<DynamicObject> lockBomList) {
        // 1.校验互斥锁
        if (!checkBomMutex(bomNumberStr, bomDO, logEntryList, lockBomList)) {
            return true;
        }

        // 2.校验BOM来源
        if(checkBomSource(bomDO, bomNumberStr, logEntryList)){
            return true;
        }

        //3.校验BOM基类的配置类型，非特征选配不允许使用选项类
        if (new BatchBomEditBusiness().checkBomTypeEntryType(bomDO, this.changeTypeParam)) {
            writeBomTypeEntryTypeLog(bomDO, bomNumberStr, logEntryList);
            return true;
        }
        return false;
    }

    private void writeBomTypeEntryTypeLog(DynamicObject bomDO, String bomNumberStr, List<MFTBOMLogEntry> logEntryList){
        String sourceMsg = ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。", "BatchMFTBomRangeEditPlugin_19", "mmc-pdm-formplugin", new Object[0]);
        this.errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
        this.errorCount++;
        logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(sourceMsg)));
    }

    private boolean checkBomMutex(String bomNumberStr, DynamicObject bomDO, List<MFTBOMLogEntry> logEntryList, List<DynamicObject> lockBomList){
        StringBuilder errMsg = new StringBuilder();
        boolean require = false;
        if (bomDO != null) {
            // The lock uses the "modify" operation key, the same key used to release it in
            // changeBom. A null BOM counts as a failed lock.
            require = MutexHelper.require("pdm_mftbom", bomDO.getPkValue(), "modify", true, errMsg);
        }
        if (!require) {
            // A newline is added only when errorMsg already holds text, so the message never
            // starts with a blank line.
            if (!StringUtils.isEmpty(this.errorMsg)) {
                this.errorMsg.append("\n");
            }
            this.errorMsg.append(bomNumberStr).append("：").append(errMsg.toString());
            this.errorCount++;
            logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(errMsg.toString())));
            return false;
        }
        // Only BOMs whose lock was acquired are recorded, so the release loop never frees a lock
        // this run did not take.
        lockBomList.add(bomDO);
        return true;
    }

    private void initChangeParams(){
        this.bomEntryRepalceMap.clear();
        this.replacePlanBomEntryMap.clear();
        this.errorMsg = new StringBuffer();
        this.errorCount = 0;
        this.successCount = 0;
        this.changeOrg = getFormParamOrg();
        this.replacePlanFlag = getFromParamReplacePlan();
    }

    private boolean getFromParamReplacePlan() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        Object replacePlan = param.get("replacePlanFlag");
        // Only a real Boolean is honoured. Any other value, such as the string "true", gives
        // false.
        if (replacePlan instanceof Boolean) {
            return (Boolean) replacePlan;
        }
        return false;
    }

    private Long getFormParamOrg() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        // Without a changeOrg parameter, the previous value is kept (-1 on the first run) and
        // changeOrgDO is left unchanged.
        long changeOrgPk = this.changeOrg;
        if (param.get("changeOrg") != null) {
            // The parameter may arrive as a number or a string; both are parsed through their text
            // form.
            changeOrgPk = Long.parseLong(param.get("changeOrg").toString());
            this.changeOrgDO = BusinessDataServiceHelper.loadSingle(changeOrgPk, "bos_org", "id,number,name");
        }
        return changeOrgPk;
    }

    /**
     * 判断bom来源，产品选配生成的订单BOM记录错误并返回true
     */
    public boolean checkBomSource(DynamicObject bomDO, String bomNumberStr, List<MFTBOMLogEntry> logEntryList){
        boolean bomSourceFlag = false;//如果是false，说明BOM的来源不是"2"订单BOM，允许变更；true则不允许

        if(bomDO == null){
            return bomSourceFlag;
        }

        String dataSource = MMCUtils.getDynamicObjectStringData(bomDO, "datasource");
        // Data source "2" marks an order BOM generated by product configuration. Such a BOM may
        // not be changed here; it is counted as an error and logged.
        if(StringUtils.equals(dataSource,"2")){
            bomSourceFlag = true;
            String sourceMsg = ResManager.loadKDString("不允许变更产品选配生成的订单BOM。", "BatchMFTBomRangeEditPlugin_18", "mmc-pdm-formplugin", new Object[0]);
            this.errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
            this.errorCount++;
            logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(sourceMsg)));
        }

        return bomSourceFlag;
    }
}
