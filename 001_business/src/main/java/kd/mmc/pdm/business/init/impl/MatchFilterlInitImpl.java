/*
 * Creates or updates two system-default filter records in pdm_ecorequirefilter under the root
 * organization, one for component-list changes (A) and one for operation-plan changes (B), and
 * saves both in a single call. The existence check is overridden to look only for any
 * system-default record, and failures are returned as "error:" strings.
 */
package kd.mmc.pdm.business.init.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.init.InitConsts;

/**
 * 工程变更匹配维度初始化：生成系统默认的工程变更下游需求过滤条件（组件清单变更、工序计划变更各一条）
 */
public class MatchFilterlInitImpl extends AbstractInitBaseImpl {

    private static final Log log = LogFactory.getLog(MatchFilterlInitImpl.class);

    private static final String ENTITY = "pdm_ecorequirefilter";

    public static MatchFilterlInitImpl getInstance(Long org) {
        return new MatchFilterlInitImpl(org);
    }

    public MatchFilterlInitImpl(Long orgId) {
        // The init name is left empty because execSqlData sets each record's name itself; the
        // number is kept for the base class.
        init(orgId, "ecorequirefilter_init", "", ENTITY);
    }

    @Override
    public String execSqlData() {
        try {
            // 编码、名称、变更对象（A：组件清单，B：工序计划）
            String[][] presets = {
                {"ecorequirefilter_bom_S", ResManager.loadKDString("组件清单变更匹配维度", "MatchFilterlInitImpl_01", KEY_APP), "A"},
                {"ecorequirefilter_route_S", ResManager.loadKDString("工序计划变更匹配维度", "MatchFilterlInitImpl_02", KEY_APP), "B"}};
            // Each preset row holds number, name and change object, and yields one object in the
            // same position of objs.
            DynamicObject[] objs = new DynamicObject[presets.length];
            for (int i = 0; i < presets.length; i++) {
                QFilter filter = new QFilter("number", "=", presets[i][0]);
                // Looked up by number alone, not by org, so a rerun updates the existing defaults
                // instead of adding copies.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {filter});
                objs[i] = obj == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : obj;
                objs[i].set("number", presets[i][0]);
                objs[i].set("name", presets[i][1]);
                objs[i].set("changeobject", presets[i][2]);
                // Both records are owned by the root organization, whichever organization runs the
                // initializer.
                objs[i].set("createorg", InitConsts.ROOTORGID);
                objs[i].set("isforward", true);
                // 正向：实施时间小于等于计划开工时间/需求时间
                objs[i].set("datematchadd", "A".equals(presets[i][2]) ? "A" : null);
                objs[i].set("datematchedit", "A".equals(presets[i][2]) ? "A" : null);
                objs[i].set("datematchbysfc", "B".equals(presets[i][2]) ? "A" : null);
                objs[i].set("sysdefault", true);
                objs[i].set("status", "C");
                objs[i].set("enable", "1");
                // Records the running user and the current time as the last modification.
                objs[i].set("modifier", RequestContext.get().getCurrUserId());
                objs[i].set("modifytime", new Date());
            }
            // Both records go to the database in one save call.
            SaveServiceHelper.save(objs);
            clearCache(ENTITY);
            return "";
        } catch (Exception e) {
            // The exception is logged and turned into an "error:" message, so a caller sees
            // failure as a non-empty return.
            log.error(e);
            return "error:" + e.getMessage();
        }
    }

    @Override
    public boolean checkIsExistsData() {
        // Any system-default record counts as existing, whatever its org or number, unlike the
        // base check by number and org.
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("sysdefault", "=", Boolean.TRUE)});
    }
}
