/*
 * Shared base for per-organization initializers: a subclass constructor calls init to fix the
 * organization, the init number and name, and the target entity, and the later queries read those
 * fields. checkData and checkIsExistsData report whether the org exists and whether data with that
 * number is already present, and execInitData and execSqlData return an empty string on success by
 * default. execCopyPreset is the common body for business-object initializers: it copies a
 * root-organization preset found by name onto this org's record, then saves, submits and audits it
 * and clears the base-data cache. execSqlFieldData runs classpath SQL scripts and keeps a running
 * statement count.
 */
package kd.mmc.pdm.business.init.impl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.bom.init.InitConsts;

/**
 * 初始化实现的基类：组织、初始化编码与名称、目标实体，以及预置数据的复制、保存与脚本执行
 */
public abstract class AbstractInitBaseImpl {

    private static final Log log = LogFactory.getLog(AbstractInitBaseImpl.class);

    protected static final String KEY_APP = "mmc-pdm-business";

    /** 控制策略：私有 */
    private static final String CTRL_PRIVATE = "7";

    /** 初始化脚本在类路径上的目录 */
    private static final String SQL_PATH = "initsql/";

    private Long orgId;

    private String initBaseNumber;

    private String initBaseName;

    private String entityNumber;

    /**
     * Must run in the subclass constructor before any other method, because the queries filter on
     * initBaseNumber and orgId and load entityNumber; with a null entityNumber the first query has
     * no entity to target.
     */
    protected void init(Long orgId, String initBaseNumber, String initBaseName, String entityNumber) {
        this.orgId = orgId;
        this.initBaseNumber = initBaseNumber;
        this.initBaseName = initBaseName;
        this.entityNumber = entityNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getInitBaseNumber() {
        return initBaseNumber;
    }

    public String getInitBaseName() {
        return initBaseName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject getOrg() {
        // A null id gives a null org without a lookup, and checkData then reports the org as
        // missing.
        return orgId == null ? null : OrgQueryHelper.getDataCacheByID(orgId);
    }

    public String getOrgName(Long id) {
        DynamicObject org = id == null ? null : OrgQueryHelper.getDataCacheByID(id);
        // When the org can't be found, the id itself is shown instead of a name, so a null id is
        // shown as the text "null".
        return org == null ? String.valueOf(id) : org.getString("name");
    }

    /** 校验初始化的前提，返回空串表示通过 */
    public String checkData() {
        // The error message carries the raw org id, because no name can be loaded for an org that
        // doesn't exist.
        if (getOrg() == null) {
            return String.format(ResManager.loadKDString("组织[%1$s]不存在，不允许进行初始化设置。", "AbstractInitBaseImpl_01",
                    KEY_APP), orgId);
        }
        return "";
    }

    /** 按业务对象生成初始化数据，返回空串表示成功 */
    public String execInitData() {
        return "";
    }

    /** 按脚本生成初始化数据，返回空串表示成功 */
    public String execSqlData() {
        return "";
    }

    /** 是否已经存在本次初始化会覆盖的数据：默认为本组织下已有该初始化编码的数据 */
    public boolean checkIsExistsData() {
        // Uses the same number and createorg filter as getDynamicObject, so true means
        // execCopyPreset would update an existing record instead of creating a new one.
        QFilter filter = new QFilter("number", "=", initBaseNumber);
        filter.and(new QFilter("createorg", "=", orgId));
        return QueryServiceHelper.exists(entityNumber, new QFilter[] {filter});
    }

    /** 实体在组织下的控制策略，未设置时取实体的默认控制策略 */
    public String getDefaultCt(String entity, String org) {
        String ctrl = BaseDataServiceHelper.getBdCtrlStrgy(entity, org);
        // Falls back to the entity's default strategy when the org has none set, and to the
        // literal "5" when the entity has no default strategy object either.
        if (StringUtils.isEmpty(ctrl)) {
            DynamicObject def = BaseDataServiceHelper.getDefaultCtrlStrtgy(entity);
            ctrl = def == null ? "5" : def.getString("defaultctrlstrategy");
        }
        return ctrl;
    }

    public boolean isPrivateCtrl(String ctrl) {
        return CTRL_PRIVATE.equals(ctrl);
    }

    /** 本组织下该编码的已有数据，没有则新建 */
    public DynamicObject getDynamicObject(String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("createorg", "=", orgId));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter[] {filter});
        // A record that isn't found yields a new, unsaved object, so callers get a non-null object
        // either way and saving it inserts a new row.
        return obj == null ? BusinessDataServiceHelper.newDynamicObject(entityNumber) : obj;
    }

    /** 根组织下同编码的预置数据作为默认值，只填补未设置的表头字段 */
    public DynamicObject buildDefault(String entity, DynamicObject obj) {
        QFilter filter = new QFilter("number", "=", initBaseNumber);
        filter.and(new QFilter("createorg", "=", InitConsts.ROOTORGID));
        DynamicObject preset = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {filter});
        // Nothing is copied when there is no preset or when obj is the preset itself (same primary
        // key), so the root preset is never filled from itself.
        if (preset == null || preset.getPkValue().equals(obj.getPkValue())) {
            return obj;
        }
        for (IDataEntityProperty p : preset.getDataEntityType().getProperties()) {
            Object value = preset.get(p.getName());
            // Skips the id and every entry collection, and fills only fields that are still null
            // on obj, so values already set on obj win over the preset.
            if (!"id".equals(p.getName()) && !(value instanceof DynamicObjectCollection) && obj.get(p.getName()) == null) {
                obj.set(p.getName(), value);
            }
        }
        return obj;
    }

    /** 根组织下按名称查找预置模板（不含初始化生成的数据），复制为本组织的私有数据 */
    protected String execCopyPreset(String presetName) {
        try {
            QFilter filter = new QFilter("name", "=", presetName);
            filter.and(new QFilter("createorg", "=", InitConsts.ROOTORGID));
            // Excluding initBaseNumber keeps the lookup off a record that an earlier run of this
            // initializer created under the root org, so only the real template is copied.
            filter.and(new QFilter("number", "!=", initBaseNumber));
            DynamicObject preset = BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter[] {filter});
            if (preset == null) {
                return String.format(ResManager.loadKDString("在组织[%1$s]下无法找到名称为[%2$s]的预置数据。", "AbstractInitBaseImpl_02",
                        KEY_APP), getOrgName(InitConsts.ROOTORGID), presetName);
            }
            // Reusing this org's record with the init number makes a rerun overwrite it instead of
            // creating a duplicate.
            DynamicObject obj = getDynamicObject(initBaseNumber);
            // Every property except id is copied, so obj keeps its own primary key while taking
            // the template's content; the fields set next then replace the template's identity,
            // owner and status.
            EcoCommonHelper.putAllProperties(preset, obj, Collections.singleton("id"));
            obj.set("number", initBaseNumber);
            obj.set("name", initBaseName);
            obj.set("createorg", getOrg());
            // Use org equals create org, and the private strategy keeps the copy limited to this
            // organization.
            obj.set("org", obj.get("createorg"));
            obj.set("ctrlstrategy", CTRL_PRIVATE);
            obj.set("enable", "1");
            obj.set("status", "A");
            // Passing true runs submit and audit after save, so the copied data ends up audited,
            // not just saved.
            saveDataByOperator(obj, true);
            // Refreshes the base-data cache for this org's records so readers see the new or
            // changed record.
            clearCache();
            return "";
        } catch (Exception e) {
            // Any failure, including the KDBizException raised by checkResult, comes back as an
            // "error:" string instead of being thrown, so callers treat a non-empty result as
            // failure.
            log.error(e);
            return "error:" + e.getMessage();
        }
    }

    /** 按保存操作保存，需要时再提交、审核 */
    public void saveDataByOperator(DynamicObject obj, boolean isAudit) {
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, new DynamicObject[] {obj},
                OperateOption.create());
        // checkResult throws on failure, so a failed save stops before submit and audit are
        // attempted.
        checkResult(result);
        if (isAudit) {
            // Submit and audit are run by the object's primary key, one after the other, each
            // checked before the next.
            Object[] ids = new Object[] {obj.getPkValue()};
            checkResult(OperationServiceHelper.executeOperate("submit", entityNumber, ids, OperateOption.create()));
            checkResult(OperationServiceHelper.executeOperate("audit", entityNumber, ids, OperateOption.create()));
        }
    }

    private void checkResult(OperationResult result) {
        // Prefers the detailed message built by PlatformUtils and falls back to the result's own
        // message; a null result counts as success and throws nothing.
        String msg = PlatformUtils.getErrorMsg(result);
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(StringUtils.isEmpty(msg) ? result.getMessage() : msg);
        }
    }

    public void clearCache() {
        clearCache(entityNumber);
    }

    /** 清除本组织该实体数据的基础数据缓存 */
    public void clearCache(String entity) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        // Loads only the ids of every record of the entity created by this org and clears the
        // cache for each one.
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter})) {
            BaseDataServiceHelper.clearCache(obj);
        }
    }

    public DBRoute getScmDBRoute() {
        return new DBRoute("scm");
    }

    /**
     * 执行类路径 initsql/&lt;fileName&gt;.sql 里的初始化语句，返回累计执行的语句序号。没有该脚本时抛出异常。
     * isSplit 为 true 时按行尾的分号拆成多条语句，否则整个文件作为一条语句（大文本更新语句中可能含分号）。
     */
    public int execSqlFieldData(DBRoute dbRoute, String fileName, int sqlLoop, boolean isSplit) throws Exception {
        String text;
        // For fileName "bom_init" the resource read is initsql/bom_init.sql; try-with-resources
        // closes the stream even when reading fails.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(SQL_PATH + fileName + ".sql")) {
            if (in == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("初始化脚本文件[%1$s]不存在。",
                        "AbstractInitBaseImpl_03", KEY_APP), fileName));
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The split happens only at a semicolon followed by optional whitespace and then a line
        // break or the end of the text, so "a;\r\nb;" gives "a" and "b", while a semicolon inside
        // a line stays in its statement.
        String[] sqls = isSplit ? text.split(";\\s*(\\r?\\n|$)") : new String[] {text};
        for (String sql : sqls) {
            // Blank pieces, such as what is left after a final semicolon, are neither executed nor
            // counted; with sqlLoop 3 and two statements in the file the method returns 5, so
            // callers can pass the previous count on to the next file.
            if (!sql.trim().isEmpty()) {
                sqlLoop++;
                DB.execute(dbRoute, sql.trim(), new Object[0]);
            }
        }
        return sqlLoop;
    }
}
