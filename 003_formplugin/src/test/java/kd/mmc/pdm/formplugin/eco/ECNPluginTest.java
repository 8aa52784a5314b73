package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.opplugin.ecn.ECNBaseValidatorPlugin;

/** Job 13: auditing an ECN runs its component changes on the BOM; a failing bill shows the summary, a failing ECO bill is not audited. */
class ECNPluginTest {

    @Test
    void auditChangesTheBom() {
        Console c = new Console("eco/eco.json");
        c.exec("open pdm_eco 9001");
        c.exec("op save");
        c.exec("op submit");
        String out = c.exec("op audit");
        assertTrue(out.contains("pentryexecstatus=B"), out);
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(501L, "pdm_mftbom").getDynamicObjectCollection("entry");
        // row 5011 changed to usage 5, row 5012 deleted, material C3 added with 3/2
        assertEquals(2, rows.size());
        DynamicObject changed = rows.get(0);
        assertEquals(5011L, changed.getPkValue());
        assertEquals(0, new BigDecimal("5").compareTo(changed.getBigDecimal("entryqty")));
        assertEquals("C3", rows.get(1).getDynamicObject("entrymaterial").getString("number"));
        assertEquals(0, new BigDecimal("1.5").compareTo(rows.get(1).getBigDecimal("entryqty")));

        c.exec("open pdm_eco 9002");
        out = c.exec("op audit");
        assertTrue(out.contains("变更成功：0条，失败：1条。") && out.contains("BOM[BOM-P2]第1行变更的组件在BOM中不存在。"), out);

        // ECO-8's ECO BOM changes row 5012, which the audit above deleted: its audit stops with the message
        c.exec("open pdm_bom_eco 9201");
        out = c.exec("op audit");
        assertTrue(out.contains("operation failed: BOM[BOM-P1]第1行变更的组件在BOM中不存在。") && out.contains("billstatus=B"), out);
    }

    /** ECNBaseValidatorPlugin runs on the ECN audit but its validate() adds no error: its checks are for subclasses. */
    @Test
    void baseValidatorChecks() {
        Console c = new Console("eco/eco.json");
        c.exec("open pdm_eco 9002");
        assertTrue(c.exec("op audit").contains("operation audit done"));
        ECNBaseValidatorPlugin v = new ECNBaseValidatorPlugin();
        assertEquals("第1行产品分录的BOM编码BOM-P2不处于已审核可用状态，请先进行处理。\r\n",
                v.checkBomRtIsAuditStatus(BusinessDataServiceHelper.loadSingle(9002L, "pdm_eco")));
        assertEquals("", v.checkBomRtIsAuditStatus(BusinessDataServiceHelper.loadSingle(9001L, "pdm_eco")));
        // ECO-8 (submitted) changes BOM-P1: another BOM change bill on it is refused, ECO-8 itself is not
        DynamicObject eco8 = BusinessDataServiceHelper.loadSingle(9201L, "pdm_bom_eco");
        DynamicObject bom = eco8.getDynamicObjectCollection("pentry").get(0).getDynamicObject("pentrybom");
        assertEquals("", v.checkExistsEcnBill(eco8, bom));
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("pdm_bom_eco");
        other.set("id", 1L);
        other.set("changetype", "A");
        assertEquals("BOM编码BOM-P1在组织“Org1”下存在“未审核”状态的工程变更单“ECO-8”，请先处理。", v.checkExistsEcnBill(other, bom));
    }
}
