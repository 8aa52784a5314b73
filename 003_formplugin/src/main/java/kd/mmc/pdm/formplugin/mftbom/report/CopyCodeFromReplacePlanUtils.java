/*
 * Validates a component replacement plan and the manufacturing BOM entries it matches, then starts
 * a bulk add or update of replacements on those entries and shows the run log. The form calls
 * checkSelectDataSize and checkReplacePlanData first, then getPPBomDataEntryIdSet, which returns
 * the matched entry ids and stores their grouping in the page cache. Later calls to validBomData,
 * addDataMutex and execUpdataOp re-check the chosen entries, lock the plan and read that cached
 * grouping back. If getPPBomDataEntryIdSet has not run in the same page, execUpdataOp stops with a
 * tip. After the run starts, a background poller watches the log status and releases the plan
 * lock.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.formplugin.bombasedata.ReplacePlanUpdateBomRunner;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class CopyCodeFromReplacePlanUtils {

    /**
     * Holds the JSON of the matched entry groups between the fill step and the execute step under
     * the key "bomEntryIdMaps".
     */
    private IPageCache pageCache;
    /**
     * Receives every tip and error notification and opens the log form; each check that fails
     * reports here before returning false.
     */
    private IFormView formView;

    public CopyCodeFromReplacePlanUtils(IPageCache pageCache, IFormView formView) {
        this.pageCache = pageCache;
        this.formView = formView;
    }

    /**
     * 校验选择的主组件行数据
     */
    public boolean checkSelectDataSize(Object[] pkIds) {
        // A null or empty array, or a first id that is null or the long zero, counts as no
        // selection.
        if (pkIds == null || pkIds.length < 1 || pkIds[0] == null || pkIds[0].equals(0L)) {
            formView.showTipNotification(ResManager.loadKDString("请选择一行组件替代方案数据。", "CopyCodeFromReplacePlanUtils_01", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        // 替代方案只允许选择一条数据
        if (pkIds != null && pkIds.length > 1) {
            formView.showTipNotification(ResManager.loadKDString("只允许选择一行组件替代方案数据。", "CopyCodeFromReplacePlanUtils_02", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验替代方案是否启用，明细行是否维护过替代物料,是否有替代物料是已经维护等数据
     */
    public boolean checkReplacePlanData(Long id) {
        // Loads only the fields listed by getReplacePlanSelectProperties, so any field read below
        // must also be added to that list.
        DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_replaceplan", getReplacePlanSelectProperties());

        // 1、该替代方案必须是启用状态
        boolean enable = "1".equals(replacePlan.getString("enable"));
        if (!enable) {
            formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]不是可用状态，不允许。", "CopyCodeFromReplacePlanUtils_03", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number")));
            return false;
        }

        // 2、该替代方案必须是已审核的数据
        boolean audit = "C".equals(replacePlan.getString("status"));
        if (!audit) {
            formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]不是已审核状态，不允许。", "CopyCodeFromReplacePlanUtils_04", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number")));
            return false;
        }

        DynamicObjectCollection coll1 = replacePlan.getDynamicObjectCollection("mainmaterentry");
        // 3、该替代方案组件页签必须维护有数据
        if (coll1 == null || coll1.isEmpty()) {
            formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]没有设置主物料分录数据。", "CopyCodeFromReplacePlanUtils_05", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number")));
            return false;
        }

        // 4、该替代方案替代页签必须维护有数据
        DynamicObjectCollection coll2 = replacePlan.getDynamicObjectCollection("repmaterentry");
        if (coll2 == null || coll2.isEmpty()) {
            formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]没有设置替代物料分录数据。", "CopyCodeFromReplacePlanUtils_06", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number")));
            return false;
        }

        boolean isReplace = false;
        // Gathers the material ids from both entry tabs for one batch lookup in
        // bd_materialmftinfo; the set drops an id that appears on both tabs.
        Set<Object> materialMftIdSet = new HashSet<>(16);
        // 5、该替代方案组件页签中必须有替代组件行
        for (int i = 0; i < coll1.size(); i++) {
            // One flagged row is enough, but the loop keeps going so that every row's material id
            // is still collected.
            if (coll1.get(i).getBoolean("isreplace")) {
                isReplace = true;
            }
            materialMftIdSet.add(coll1.get(i).getDynamicObject("material").getPkValue());
        }
        if (!isReplace) {
            formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]的主物料分录中没有设置[替代主料]勾选项。", "CopyCodeFromReplacePlanUtils_07", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number")));
            return false;
        }

        // 6、该替代方案替代页签中必须有替代行
        isReplace = false;
        for (int i = 0; i < coll2.size(); i++) {
            if (coll2.get(i).getBoolean("isrep")) {
                isReplace = true;
            }
            materialMftIdSet.add(coll2.get(i).getDynamicObject("repmaterial").getPkValue());
        }
        if (!isReplace) {
            formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]的替代物料分录中没有设置[替代主料]勾选项。", "CopyCodeFromReplacePlanUtils_08", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number")));
            return false;
        }

        // 7、校验替代方案中物料生产信息是否处于可用和已审核状态
        if (!materialMftIdSet.isEmpty() && !checkMaterialValidData(materialMftIdSet, replacePlan, formView)) {
            return false;
        }
        return true;
    }

    /**
     * 校验替代方案中的物料生产信息及物料是否处于已审核、可用状态
     */
    private static boolean checkMaterialValidData(Set<Object> materialMftIdSet, DynamicObject replacePlan, IFormView formView) {
        String sp = "id,status,enable,masterid.number,masterid.status,masterid.enable";
        // Loads all records in one cached query; the loop returns on the first failing record, so
        // only one message shows even if several fail.
        Map<Object, DynamicObject> mftMap = getDataBySelectProperties(materialMftIdSet, sp);
        for (Map.Entry<Object, DynamicObject> mfts : mftMap.entrySet()) {
            DynamicObject mft = mfts.getValue();
            DynamicObject material = mft.getDynamicObject("masterid");
            // The production-info record needs status "C" and enable "1"; the master material
            // reached through masterid is then checked the same way.
            if (!("C".equals(mft.getString("status")) && "1".equals(mft.getString("enable")))) {
                formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]的物料[%2$s]对应的物料生产信息不处于可用或审核状态。", "CopyCodeFromReplacePlanUtils_09", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number"), material.get("number")));
                return false;
            }
            if (!("C".equals(material.getString("status")) && "1".equals(material.getString("enable")))) {
                formView.showTipNotification(String.format(ResManager.loadKDString("替代方案[%1$s]的物料[%2$s]不处于可用或审核状态。", "CopyCodeFromReplacePlanUtils_10", "mmc-pdm-formplugin", new Object[0]), replacePlan.getString("number"), material.get("number")));
                return false;
            }
        }
        return true;
    }

    /**
     * 根据物料id的set集合及查询条件SelectProperties查询物料生产信息数据
     */
    public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> idSet, String sp) {
        // A null or empty set returns at once, so no query is built with an empty "in" list.
        if (idSet == null || idSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter qfilter = new QFilter("id", "in", idSet);
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", sp, new QFilter[]{qfilter});
    }

    /**
     * 获得查询替代方案的SelectProperties
     */
    private String getReplacePlanSelectProperties() {
        // Builds a comma list with dotted paths for entry fields, for example
        // "mainmaterentry.material", so the entry collections are filled on load.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append("number");
        sb.append(",").append("enable");
        sb.append(",").append("status");
        sb.append(",").append("createorg");
        sb.append(",").append("mainmaterentry").append(".").append("material");
        sb.append(",").append("mainmaterentry").append(".").append("isreplace");
        sb.append(",").append("repmaterentry").append(".").append("repmaterial");
        sb.append(",").append("repmaterentry").append(".").append("repauxpty");
        sb.append(",").append("repmaterentry").append(".").append("isrep");
        return sb.toString();
    }

    /**
     * Takes the matched entry ids grouped under string keys, caches the whole grouping, and
     * returns the flattened ids. For example, {"g1":[1,2],"g2":[3]} gives {1,2,3}. An empty result
     * returns before caching, so any grouping cached earlier stays in the page cache.
     */
    public Set<Long> getPPBomDataEntryIdSet(Long replacePlanId, boolean isAdd, Long bizOrgId) {
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        Map<String, Set<Long>> maps = impl.getEffectBomEntryIdSet(bizOrgId, replacePlanId, isAdd);
        if (maps == null || maps.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Long> allBomEntryIdSet = new HashSet<>(64);

        // 将匹配信息缓存起来中，用于操作时的二次校验
        setCacheBomEntryData(maps);

        for (Map.Entry<String, Set<Long>> groups : maps.entrySet()) {
            Set<Long> bomEntryIdSet = groups.getValue();
            // Null or empty groups add nothing to the flattened set but stay in the cached map.
            if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
                continue;
            }
            allBomEntryIdSet.addAll(bomEntryIdSet);
        }
        return allBomEntryIdSet;
    }

    /**
     * 将匹配信息缓存起来中，用于操作时的二次校验
     */
    private void setCacheBomEntryData(Map<String, Set<Long>> maps) {
        // fastjson writes each set as a JSON array, which is why getMapBySelectIdSet accepts list
        // values when it reads the cache back.
        String cacheJsonString = JSON.toJSONString(maps);
        pageCache.put("bomEntryIdMaps", cacheJsonString);
    }

    public String getOrgName(Long bizOrgId) {
        // 获取组织名称信息
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(bizOrgId, "bos_org", "name");
        // Only the name field is loaded, and it is returned as read.
        return org.getString("name");
    }

    /**
     * Gives the selector caption for the two bulk operations; any other key yields an empty
     * string.
     */
    public String getBomF7Caption(String operateKey) {
        if ("addbomdata".equals(operateKey)) {
            return ResManager.loadKDString("批量新增替代", "CopyCodeFromReplacePlanUtils_18", "mmc-pdm-formplugin", new Object[0]);
        }
        if ("updatebomdata".equals(operateKey)) {
            return ResManager.loadKDString("批量更新替代", "CopyCodeFromReplacePlanUtils_19", "mmc-pdm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * Collects every problem into one message and shows it once, so the user sees all rejected
     * entries together rather than only the first.
     */
    public boolean validBomData(Set<Long> bomentryIdSet, String opKey) {
        // 1、bom分录数据二次校验
        Set<Long> bomIdSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);
        // 根据分录id获取BOM分录信息
        Map<Long, DynamicObject> bomentryMap = new HashMap<>(16);
        // Entries are fetched by id; requested ids with no row are reported in the loop below.
        DynamicObjectCollection coll = ReplaceUpdateBomUtils.queryBomEntryById(bomentryIdSet);
        for (DynamicObject bomentry : coll) {
            Long bomentryId = bomentry.getLong("entryid");
            Long bomId = bomentry.getLong("bomid");
            bomIdSet.add(bomId);
            bomentryMap.put(bomentryId, bomentry);

            Long materialId = bomentry.getLong("entrymaterialid");
            materialIdSet.add(materialId);
        }

        Map<Long, String> bomNumberMap = new HashMap<>(16);
        StringBuilder errorSb = new StringBuilder();
        // A disabled BOM adds a message, but its entries are still checked one by one below.
        Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "number,enable,id", new QFilter[]{new QFilter("id", "in", bomIdSet)});
        for (Map.Entry<Object, DynamicObject> boms : bomMap.entrySet()) {
            DynamicObject bom = boms.getValue();
            bomNumberMap.put(bom.getLong("id"), bom.getString("number"));

            boolean bomIsEnable = "1".equals(bom.getString("enable"));
            if (!bomIsEnable) {
                errorSb.append(String.format(ResManager.loadKDString("BOM[%1$s]不处于可用状态，不允许进行替代操作。%2$s", "CopyCodeFromReplacePlanUtils_21", "mmc-pdm-formplugin", new Object[0]), bom.getString("number"), "\r\n"));
            }
        }
        // 2、逐一校验bom分录的组件是否为跳层件、失效日期、替代方案等数据
        Date currentDate = new Date();
        // 根据物料id获取物料编码
        Map<Long, String> materialMap = getMaterialNumberMap(materialIdSet);
        // Loops over the requested ids rather than the query result, so that deleted entries are
        // noticed.
        for (Long bomentryId : bomentryIdSet) {
            // 分录已不存在时记录错误
            DynamicObject bomentry = bomentryMap.get(bomentryId);
            if (bomentry == null) {
                errorSb.append(String.format(ResManager.loadKDString("BOM分录ID[%1$s]已经不存在于系统，可能已被删除，请退出重试。%2$s", "CopyCodeFromReplacePlanUtils_22", "mmc-pdm-formplugin", new Object[0]), bomentryId, "\r\n"));
                continue;
            }
            // BOM number and material number come from the lookups above and may be null in a
            // message if the row was not found.
            String bomNumber = bomNumberMap.get(bomentry.getLong("bomid"));
            int seq = bomentry.getInt("entryseq");
            Date entryinvaliddate = bomentry.getDate("entryinvaliddate");
            boolean isJumpLevel = bomentry.getBoolean("entryisjumplevel");
            Long replacePlanId = bomentry.getLong("entryreplaceplan");
            Long materialId = bomentry.getLong("entrymaterialid");
            String materialNumber = materialMap.get(materialId);
            // 跳层件不能让其进行替代
            if (isJumpLevel) {
                errorSb.append(String.format(ResManager.loadKDString("BOM[%1$s]的第[%2$s]行分录组件[%3$s]为跳层件，不允许进行替代操作。%4$s", "CopyCodeFromReplacePlanUtils_23", "mmc-pdm-formplugin", new Object[0]), bomNumber, seq, materialNumber, "\r\n"));
                continue;
            }
            // 校验失效日期是否已经失效
            if ("addbomdata".equalsIgnoreCase(opKey) && entryinvaliddate.compareTo(currentDate) < 0) {
                errorSb.append(String.format(ResManager.loadKDString("BOM[%1$s]的第[%2$s]行分录组件[%3$s]失效日期小于当前时间，不允许进行批量新增替代操作。%4$s", "CopyCodeFromReplacePlanUtils_24", "mmc-pdm-formplugin", new Object[0]), bomNumber, seq, materialNumber, "\r\n"));
                continue;
            }

            // 对于新增替代操作，如果原组件存在替代方案，不允许进行替代
            if (replacePlanId != null && !replacePlanId.equals(0L)) {
                if ("addbomdata".equalsIgnoreCase(opKey)) {
                    errorSb.append(String.format(ResManager.loadKDString("BOM[%1$s]的第[%2$s]行分录组件[%3$s]已存在替代方案，不允许进行批量新增替代操作。%4$s", "CopyCodeFromReplacePlanUtils_26", "mmc-pdm-formplugin", new Object[0]), bomNumber, seq, materialNumber, "\r\n"));
                }
                continue;
            }

            // 对于更新替代操作，如果原组件不存在替代方案，不允许进行替代
            if ("updatebomdata".equalsIgnoreCase(opKey)) {
                errorSb.append(String.format(ResManager.loadKDString("BOM[%1$s]的第[%2$s]行分录组件[%3$s]不存在替代方案，不允许进行批量更新替代操作。%4$s", "CopyCodeFromReplacePlanUtils_25", "mmc-pdm-formplugin", new Object[0]), bomNumber, seq, materialNumber, "\r\n"));
            }
        }

        // Any collected text fails the check, and the tip shows all lines joined by CRLF.
        if (errorSb.length() > 1) {
            formView.showTipNotification(errorSb.toString());
            return false;
        }
        return true;
    }

    private Map<Long, String> getMaterialNumberMap(Set<Long> materialIdSet) {
        // 查询物料信息
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_material", "id,number", new QFilter[]{new QFilter("id", "in", materialIdSet)});
        Map<Long, String> materialMap = new HashMap<>(16);
        for (DynamicObject bom : coll) {
            materialMap.put(bom.getLong("id"), bom.getString("number"));
        }
        return materialMap;
    }

    // 替代方案加锁，同一个替代方案不允许同时存在多个换件任务
    public boolean addDataMutex(Long pkId) {
        StringBuilder errMsg = new StringBuilder();
        // Takes a lock keyed by the entity "mpdm_replaceplan", the plan id and the operation
        // "releasemutex"; release uses the same entity and operation to free it.
        boolean gotMark = MutexHelper.require("mpdm_replaceplan", pkId, "releasemutex", true, errMsg);
        if (!gotMark) {
            formView.showErrorNotification(ResManager.loadKDString("该替代方案存在正在执行的数据，请稍候再执行。", "CopyCodeFromReplacePlanUtils_28", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Regroups the selection from the cache, writes an execution log, runs the update in the
     * background with that log id, then opens the log and starts the lock-release poller.
     */
    public boolean execUpdataOp(Set<Long> bomEntryIdSelectSet, Long replacePlanId, Long orgId, String opKey) {
        if (bomEntryIdSelectSet == null || bomEntryIdSelectSet.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("未选择任何BOM分录数据。", "CopyCodeFromReplacePlanUtils_12", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }

        // 所选BOM分录必须能在匹配缓存中找到对应的替代组，否则不允许执行替代功能
        Map<String, Set<Long>> bomentryIdMap = getMapBySelectIdSet(bomEntryIdSelectSet, opKey);
        if (bomentryIdMap == null || bomentryIdMap.isEmpty()) {
            return false;
        }

        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        // The log id is the only thing handed to the runner, so a null or zero id leaves nothing
        // to run.
        Long logId = impl.insertExecLogByOne(replacePlanId, bomentryIdMap, orgId, opKey);
        if (logId == null || logId.equals(0L)) {
            formView.showTipNotification(ResManager.loadKDString("未生成运算日志信息。", "CopyCodeFromReplacePlanUtils_13", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        // 放在runner中执行
        ThreadPools.executeOnceIncludeRequestContext("MMC-ReplacePlanUpdateBom-logId-" + logId, new ReplacePlanUpdateBomRunner(RequestContext.get(), logId));
        // On this path, the lock taken by addDataMutex is freed by the poller that showLogForm
        // starts.
        showLogForm(logId, replacePlanId);
        return true;

    }

    private void showLogForm(Long logId, Long replacePlanId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        // 设置弹出的form表单的id
        formShowParameter.setFormId("mpdm_replaceplan_log");
        // 以查看状态打开
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setPkId(logId);
        // 在主界面新页签中打开
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The log id is also passed as the custom parameter "id" alongside the primary key.
        formShowParameter.setCustomParam("id", logId);
        // 打开界面
        formView.showForm(formShowParameter);

        // Polls on a pool thread so the form request returns while the runner is still working.
        ThreadPools.executeOnce("MMC-ReplacePlanUpdateBom", () -> doRelease(logId, replacePlanId));
    }

    private void doRelease(Long logId, Long replacePlanId) {
        // Waits while the log status is "B", re-reading it every 3 seconds. Any other status,
        // including the empty string for a missing log row, ends the wait. The loop breaks once i
        // exceeds 10000, after 10001 sleeps, which is about 30003 seconds or roughly 8.3 hours,
        // and then releases the lock.
        String status = getCalcStatus(logId);
        int i = 0;
        // 循环校验是否完成了运算过程，完成后释放锁
        while ("B".equals(status)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // The exception is rethrown unchecked, which ends the task before release is
                // reached.
                throw new RuntimeException(e);
            }
            i++;
            status = getCalcStatus(logId);
            // 超过最大轮询次数后不再等待
            if (i > 10000) {
                break;
            }
        }
        // 释放锁
        release(replacePlanId);
    }

    public void release(Long pkID) {
        // Uses the same entity and operation key as addDataMutex, with the id passed as a string.
        MutexHelper.release("mpdm_replaceplan", "releasemutex", String.valueOf(pkID));
    }

    private String getCalcStatus(Long id) {
        String status = "";
        // Returns an empty string when no log row has this id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_replaceplan_log", "runstatus", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("runstatus");
        }
        return status;
    }

    private Map<String, Set<Long>> getMapBySelectIdSet(Set<Long> bomEntryIdSelectSet, String opKey) {
        // 使用填充界面时缓存的匹配信息
        Map<String, Set<Long>> cacheBomEntryIdMap = getCacheBomEntryData();
        if (cacheBomEntryIdMap.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("获取匹配的BOM分录缓存信息失败，请重新操作。", "CopyCodeFromReplacePlanUtils_14", "mmc-pdm-formplugin", new Object[0]));
            return Collections.emptyMap();
        }

        // 判断所选择的分录均在匹配到的bom分录中，否则不允许处理
        Map<String, Set<Long>> selectMap = new HashMap<>(16);
        // Every selected id must lie in some cached group. The first group that holds it is used
        // and the inner loop breaks, and each group is put into the result once.
        for (Long bomentryId : bomEntryIdSelectSet) {
            boolean isFind = false;
            for (Map.Entry<String, Set<Long>> groups : cacheBomEntryIdMap.entrySet()) {
                String replaceGroupNo = groups.getKey();
                Object bomEntryIdsObject = groups.getValue();
                if (bomEntryIdsObject == null) {
                    continue;
                }
                Set<Long> bomEntryIdSet = new HashSet<>(16);
                // After the JSON round trip a group can arrive as a list, so it is copied into a
                // HashSet before the contains test.
                if (bomEntryIdsObject instanceof ArrayList) {
                    bomEntryIdSet = new HashSet<Long>(groups.getValue());
                } else {
                    bomEntryIdSet = groups.getValue();
                }

                if (!bomEntryIdSet.contains(bomentryId)) {
                    continue;
                }
                isFind = true;
                if (!selectMap.containsKey(replaceGroupNo)) {
                    // 新增替代时要判断是否所有的组件均在此行群中，否则不允许执行
                    if ("addbomdata".equalsIgnoreCase(opKey)) {
                        // For add, the whole group must be selected. For example, group {11,12}
                        // with selection {11} gives {11}, whose size 1 is not 2, so the add is
                        // refused.
                        Set<Long> unionBomEntryIdSet = getUnionSet(bomEntryIdSet, bomEntryIdSelectSet);
                        if (unionBomEntryIdSet.size() != bomEntryIdSet.size()) {
                            formView.showTipNotification(ResManager.loadKDString("您所选择的数据无法与替代方案的主物料进行匹配（新增替代模式下，BOM分录所选择的组件与替代方案的主物料必须完全一致）。", "CopyCodeFromReplacePlanUtils_20", "mmc-pdm-formplugin", new Object[0]));
                            return Collections.emptyMap();
                        }
                    }
                    selectMap.put(replaceGroupNo, bomEntryIdSet);
                }
                break;
            }

            // One unmatched id cancels the whole operation with an empty map.
            if (!isFind) {
                formView.showTipNotification(String.format(ResManager.loadKDString("BOM分录ID[%1$s]无法在匹配缓存中找到对应的数据，请重新操作。", "CopyCodeFromReplacePlanUtils_15", "mmc-pdm-formplugin", new Object[0]), bomentryId));
                return Collections.emptyMap();
            }
        }
        return selectMap;
    }

    /**
     * 获得缓存在界面上的bom的单据体分录信息
     */
    private Map<String, Set<Long>> getCacheBomEntryData() {
        String cacheJsonString = pageCache.get("bomEntryIdMaps");
        // A missing or empty cache string yields an empty map, which the caller reports as a cache
        // failure.
        if (StringUtils.isEmpty(cacheJsonString)) {
            return Collections.emptyMap();
        }
        // The cast is unchecked; element types are whatever the JSON parser produces.
        return (Map<String, Set<Long>>) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
    }

    /**
     * Returns the elements of setA that are also in setB, built in a new set so that neither
     * argument changes.
     */
    private Set<Long> getUnionSet(Set<Long> setA, Set<Long> setB) {
        HashSet<Long> resSet = new HashSet<>(16);
        resSet.addAll(setA);
        resSet.retainAll(setB);
        return resSet;
    }
}
