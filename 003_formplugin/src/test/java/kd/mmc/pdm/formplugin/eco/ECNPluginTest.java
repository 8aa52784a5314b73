package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job 13: auditing an ECN runs its component changes on the BOM; a failing bill shows the summary. */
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
    }
}
