/*
 * Turns a product configuration list into a manufacturing BOM record (pdm_mftbom) and saves it.
 * The BOM type comes from the configuration plan's BOM expansion settings, the header is copied
 * from the configuration list, and the component rows are the direct children of the list's root
 * rows. If no type with usage C exists, a business exception stops creation before anything is
 * built or saved.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;

/**
 * 产品配置清单生成订单BOM：产品为母件、配置号为BOM配置号，配置清单第一层组件为BOM组件。
 */
public class ProductConfigureOrderBomBusiness {

    /** 配置清单组件行带到订单BOM组件的字段 */
    private static final String[] ENTRY_FIELDS = {"entryunit", "entryversion", "entryauxproperty", "entryqtytype",
        "entryqtynumerator", "entryqtydenominator", "entryqty", "entrytype", "entryfixscrap", "entryscraprate", "entryvaliddate",
        "entryinvaliddate"};

    private ProductConfigureOrderBomBusiness() {
    }

    /**
     * BOM类型取配置方案BOM展开设置中用途“配置”（C）优先级最高的类型。
     *
     * @param config 产品配置清单
     * @return 已审核的订单BOM
     */
    public static DynamicObject createOrderBom(DynamicObject config) {
        DynamicObject plan = config.getDynamicObject("productconfigplan");
        Map<String, TreeMap<Integer, Object>> expandMap = BOMExpandConfigBusiness
                .getBomExpandConfigByConfigPlan(plan == null ? 0L : plan.getLong("id"));
        TreeMap<Integer, Object> orderBomTypes = expandMap.get("C");
        if (orderBomTypes == null || orderBomTypes.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("产品配置清单“%s”的配置方案没有用途为配置的BOM类型，不能生成订单BOM。",
                    "ProductConfigureOrderBomBusiness_0", "mmc-pdm-business"), config.getString("number")));
        }
        DynamicObject org = config.getDynamicObject("createorg");
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        // The number comes from the coding rule for pdm_mftbom under the creating org; an empty
        // org id is passed when the list has no org.
        bom.set("number", CodeRuleServiceHelper.getNumber("pdm_mftbom", bom, org == null ? "" : String.valueOf(org.getPkValue())));
        bom.set("createorg", org);
        bom.set("materialid", config.get("materielno"));
        bom.set("version", config.get("materielversion"));
        bom.set("configuredcode", config.get("masterconfigcode"));
        // firstEntry of the TreeMap is the lowest integer key, which is taken as the highest
        // priority. Keys 1 and 3, for example, give the type stored under 1.
        bom.set("type", orderBomTypes.firstEntry().getValue());
        bom.set("status", "C");
        bom.set("enable", "1");
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        DynamicObjectCollection rows = config.getDynamicObjectCollection("treeentryentity");
        // Roots are rows with pid 0. Only their direct children become components, and deeper
        // levels are not carried into the BOM. Each root rescans all rows, so the cost grows with
        // roots times rows.
        for (DynamicObject root : rows) {
            if (root.getLong("pid") != 0L) {
                continue;
            }
            for (DynamicObject row : rows) {
                if (row.getLong("pid") == root.getLong("id")) {
                    DynamicObject entry = entries.addNew();
                    // The material field is renamed from entrymaterial to entrymaterialid; the
                    // ENTRY_FIELDS fields copy under the same name.
                    entry.set("entrymaterialid", row.get("entrymaterial"));
                    for (String field : ENTRY_FIELDS) {
                        entry.set(field, row.get(field));
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return bom;
    }
}
