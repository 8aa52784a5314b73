/*
 * Creates or updates a product configuration list (pdm_productconfigure) from the
 * option-configuration page. save loads the existing list when option carries ids and returns it
 * untouched when dataChanged is "false". Otherwise it copies the header, makes sure a
 * configuration code exists, and rebuilds either the component tree or the characteristic rows
 * depending on configtype before saving. Each rebuild clears its entry collection first, so it
 * fully replaces the previous rows of that kind and leaves rows of the other kind as they were.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;

/**
 * 产品配置清单保存：由选配页面的数据及保存参数新增或更新产品配置清单，没有配置号时生成配置号。
 */
public class ProductConfigureSaveBusiness {

    private static final String ENTITY = "pdm_productconfigure";

    /** 选配页面带到配置清单的表头字段 */
    private static final String[] HEAD_FIELDS = {"productconfigplan", "materielno", "createorg", "prodorgid", "superbom",
        "materielversion", "srcentity", "srcid", "srcentryentity", "srcentryid", "simula", "datetime"};

    /** 组件行保存的字段 */
    private static final String[] TREE_FIELDS = {"entryseq", "entrymaterial", "entryunit", "entryversion", "entryauxproperty",
        "entryqtytype", "entryqtynumerator", "entryqtydenominator", "entryqty", "entrytype", "entryfixscrap",
        "entryscraprate", "entryvaliddate", "entryinvaliddate", "superbomentryid"};

    private ProductConfigureSaveBusiness() {
    }

    /**
     * @param page 选配页面的数据
     * @param option ids 已保存的配置清单，dataChanged，configtype（"1" 或无为组件选配），featureRows，selectTreeList
     * @return 保存后的产品配置清单
     */
    public static DynamicObject save(DynamicObject page, OperateOption option) {
        // ids holds a single id here, and Long.valueOf throws on a non-numeric value.
        DynamicObject config = option.containsVariable("ids")
                ? BusinessDataServiceHelper.loadSingle(Long.valueOf(option.getVariableValue("ids")), ENTITY) : null;
        // Only the literal "false" skips the save. A missing dataChanged or any other value goes
        // on, and a newly created list is always saved.
        if (config != null && "false".equals(option.getVariableValue("dataChanged"))) {
            return config;
        }
        DynamicObject org = page.getDynamicObject("createorg");
        String orgId = org == null ? "" : String.valueOf(org.getPkValue());
        // A new list gets a number from the coding rule for the page's creating org and status A;
        // an existing list keeps its number and status.
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            config.set("number", CodeRuleServiceHelper.getNumber(ENTITY, config, orgId));
            config.set("status", "A");
        }
        // Header fields are overwritten on every save, with null page values as well.
        for (String field : HEAD_FIELDS) {
            config.set(field, page.get(field));
        }
        // An existing configuration code is never replaced. Otherwise the page's code is used, and
        // only when that is null too is a new bd_configuredcode record created.
        if (config.get("masterconfigcode") == null) {
            config.set("masterconfigcode", page.get("masterconfigcode") != null ? page.get("masterconfigcode") : newConfigCode(page, orgId));
        }
        String configType = option.containsVariable("configtype") ? option.getVariableValue("configtype") : "1";
        if ("1".equals(configType)) {
            setComponents(config, page, option.getVariableValue("selectTreeList"));
        } else {
            setFeatures(config, page, option.getVariableValue("featureRows"));
        }
        SaveServiceHelper.save(new DynamicObject[] {config});
        return config;
    }

    /**
     * The code record is saved here, before the configuration list that references it is saved.
     */
    private static DynamicObject newConfigCode(DynamicObject page, String orgId) {
        DynamicObject code = BusinessDataServiceHelper.newDynamicObject("bd_configuredcode");
        code.set("number", CodeRuleServiceHelper.getNumber("bd_configuredcode", code, orgId));
        code.set("material", page.get("materielno"));
        code.set("status", "C");
        code.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {code});
        return code;
    }

    /**
     * 保存勾选且行号在 selectTreeList 中、上级也已保存的组件行，加产品本身为根行（pid 0）。
     */
    private static void setComponents(DynamicObject config, DynamicObject page, String selectTreeList) {
        // selectTreeList is a comma-separated list of page row seq values, such as "1,3,4". The
        // parts are not trimmed, so "1, 3" does not match seq 3.
        Set<String> seqs = new HashSet<>(Arrays.asList(selectTreeList == null ? new String[0] : selectTreeList.split(",")));
        DynamicObjectCollection rows = config.getDynamicObjectCollection("treeentryentity");
        rows.clear();
        ORM orm = ORM.create();
        DynamicObject root = rows.addNew();
        // Ids are generated up front so child rows can refer to them through pid before anything
        // is saved.
        root.set("id", orm.genLongId(ENTITY));
        root.set("pid", 0L);
        root.set("entryseq", "1");
        root.set("entrymaterial", page.get("materielno"));
        root.set("entryqtynumerator", 1);
        root.set("entryqtydenominator", 1);
        root.set("checkbox", true);
        // 页面上第一层组件的上级是超级BOM
        Map<Long, Long> savedIds = new HashMap<>(16);
        // The super BOM id maps to the root, so page rows whose pid is the super BOM attach to the
        // root row.
        savedIds.put(page.getLong("superbom"), root.getLong("id"));
        // Page rows are processed in order, so a parent must come before its children. A row whose
        // parent is not saved is skipped: the parent came later, was unchecked or was not in
        // selectTreeList. Its whole subtree is dropped with it.
        for (DynamicObject pageRow : page.getDynamicObjectCollection("treeentryentity")) {
            Long pid = savedIds.get(pageRow.getLong("pid"));
            if (pid == null || !pageRow.getBoolean("checkbox") || !seqs.contains(String.valueOf(pageRow.get("seq")))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            for (String field : TREE_FIELDS) {
                row.set(field, pageRow.get(field));
            }
            row.set("id", orm.genLongId(ENTITY));
            row.set("pid", pid);
            row.set("checkbox", true);
            // Maps the page row id to the new row id so the page's children resolve to the saved
            // parent.
            savedIds.put(pageRow.getLong("id"), row.getLong("id"));
        }
    }

    /**
     * 每个特征的已选值各一行，特征只写在其第一行；值状态取自页面上同一特征同一值的行。
     */
    private static void setFeatures(DynamicObject config, DynamicObject page, String featureRows) {
        // The key is featurenumberid|featurevalue. For duplicate keys, the configprocess of the
        // later page row wins.
        Map<String, Object> processes = new HashMap<>(16);
        for (DynamicObject pageRow : page.getDynamicObjectCollection("entryentity")) {
            processes.put(pageRow.getString("featurenumberid") + "|" + pageRow.getString("featurevalue"), pageRow.get("configprocess"));
        }
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (ProdConfigureFeatureDefAndValObj def : JSON.parseArray(featureRows, ProdConfigureFeatureDefAndValObj.class)) {
            boolean first = true;
            for (FeatureValueObj value : def.getFeatureValues()) {
                // Values that are not chosen are skipped, so a characteristic without a chosen
                // value adds no row.
                if (!value.getFeatureValueChoose()) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                // featureid is set only on the characteristic's first row. Later rows carry it
                // through featurenumberid alone, which
                // ProConfigPreConditionBusiness.getSelectFeatureAndVal maps back to a number
                // through the rows that do have featureid.
                row.set("featureid", first ? Long.valueOf(def.getFeatureDefId()) : null);
                row.set("featurenumberid", def.getFeatureDefId());
                row.set("featurevalueid", value.getFeatureValueId());
                row.set("featurevalue", value.getFeatureValue());
                row.set("featurevaluename", value.getFeatureValueName());
                // Uses the same key format as the processes map built above.
                row.set("configprocess", processes.get(def.getFeatureDefId() + "|" + value.getFeatureValue()));
                first = false;
            }
        }
    }
}
