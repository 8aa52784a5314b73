/*
 * Creates one effect order bill from selected difference rows, then builds downstream change bills
 * grouped by order and links each bill row to its downstream bill. It can also delete both again.
 * Calls run in order: addData first, then genNextBillData, which reads the bill list that addData
 * returns and needs its billno. deleteNextBillData relies on the subentryentityafter links that
 * genNextBillData writes. All three methods persist at once through SaveServiceHelper or
 * DeleteServiceHelper.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 生效单（pdm_ecoeffectorderbill）：记下所选的差异行，按订单生成下游变更单（组件清单变更A，工序计划变更B）
 */
public class AddEffectOrderBillBusiness {

    private static final String BILL = "pdm_ecoeffectorderbill";

    /** 一张生效单，差异行为分录（行的各值原样记下）；返回保存后的生效单 */
    public List<Object> addData(List<Map<String, Object>> listData, String changeType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("changetype", changeType);
        bill.set("billstatus", "C");
        // The organization and the creator come from the current request context.
        bill.set("org", RequestContext.get().getOrgId());
        bill.set("creator", RequestContext.get().getCurrUserId());
        for (Map<String, Object> data : listData) {
            // Each map becomes one entry row, and its keys are used as field names. The source
            // row's seq is stored in srcseq rather than in the entry's own seq.
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            // a grid row cached as JSON gives its dates back as numbers: the bill keeps them as dates
            data.forEach((k, v) -> row.set("seq".equals(k) ? "srcseq" : k,
                k.startsWith("acttime") ? PlatformUtils.getDateValue(data, k) : v));
        }
        // The first save assigns the primary key that the bill number is built from, which is why
        // the bill is saved twice. For example, id 1001 gives EO-1001.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        bill.set("billno", "EO-" + bill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // A one-element list is the shape that genNextBillData and deleteNextBillData take.
        List<Object> result = new ArrayList<>(1);
        result.add(bill);
        return result;
    }

    /**
     * 按订单（stockid）生成下游变更单：A 为组件清单变更单（生产 pom_xmftstock、委外 om_xmftstock），B 为工序计划变更单
     * （sfc_xmanftech）；生效单分录的 subentryentityafter 记下游单。返回 "xbills"（下游单）与 "errormsg"。
     */
    public Map<String, Object> genNextBillData(List<Object> resultList, String changeType) {
        // Keys are the target entity plus the order id, so all rows of one order share one
        // downstream bill. Insertion order is kept for the result.
        Map<String, DynamicObject> xMap = new LinkedHashMap<>(16);
        for (Object o : resultList) {
            DynamicObject bill = (DynamicObject) o;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Type B always gives sfc_manftech. Any other type gives pom_mftstock for order
                // type P and om_mftstock otherwise. For example, type A with order type P yields
                // the target entity pom_xmftstock.
                String stockEntity = "B".equals(changeType) ? "sfc_manftech"
                    : "P".equals(row.getString("ordertype")) ? "pom_mftstock" : "om_mftstock";
                String entity = stockEntity.replace("_", "_x");
                // An example key is pom_xmftstock123, meaning the entity name followed by stockid
                // 123.
                DynamicObject x = xMap.computeIfAbsent(entity + row.getLong("stockid"), k -> {
                    DynamicObject nb = BusinessDataServiceHelper.newDynamicObject(entity);
                    nb.set("billstatus", "A");
                    nb.set("stockentity", stockEntity);
                    nb.set("stockid", row.getLong("stockid"));
                    nb.set("stockno", row.getString("stockno"));
                    nb.set("srcbillno", bill.getString("billno"));
                    // The bill is saved at once so its primary key exists for the bill number and
                    // the link rows. For example, stockno MO1 with id 77 gives X-MO1-77. The
                    // number and entries are persisted by the final save loop.
                    SaveServiceHelper.save(new DynamicObject[] {nb});
                    nb.set("billno", "X-" + row.getString("stockno") + "-" + nb.getPkValue());
                    return nb;
                });
                DynamicObject xe = x.getDynamicObjectCollection("entryentity").addNew();
                // Only these fields are copied from the effect row into the downstream entry.
                for (String k : new String[] {"stockentryid", "material", "changetype", "oldqty", "newqty",
                    "oprentryidsfc", "operationsfc", "changetypesfc"}) {
                    xe.set(k, row.get(k));
                }
                // Each effect row records the entity, id and number of its downstream bill.
                // deleteNextBillData later follows these links.
                DynamicObject after = row.getDynamicObjectCollection("subentryentityafter").addNew();
                after.set("nextbillentityname", entity);
                after.set("nextbillid", x.getPkValue());
                after.set("nextbillno", x.getString("billno"));
            }
            // Saving here persists the link rows just added to this effect bill.
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        // This second save of each downstream bill writes its entries and its billno.
        for (DynamicObject x : xMap.values()) {
            SaveServiceHelper.save(new DynamicObject[] {x});
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("xbills", new ArrayList<>(xMap.values()));
        // errormsg is always empty here.
        map.put("errormsg", "");
        return map;
    }

    /** 撤销：删除生效单生成的下游单和生效单 */
    public void deleteNextBillData(List<Object> resultList) {
        for (Object o : resultList) {
            DynamicObject bill = (DynamicObject) o;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject after : row.getDynamicObjectCollection("subentryentityafter")) {
                    // Each downstream bill is deleted by the entity name and id recorded in a link
                    // row.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(after.getString("nextbillentityname")),
                        new Object[] {after.get("nextbillid")});
                }
            }
            // The effect bill itself is deleted last, after its downstream bills.
            DeleteServiceHelper.delete(bill.getDataEntityType(), new Object[] {bill.getPkValue()});
        }
    }
}
