package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job 11: an ECO bill with BOM change entries made in its child page is saved, submitted and audited. */
class ECOEditPluginTest {

    @Test
    void bomChangeEntriesAreSavedWithTheBill() {
        Console c = new Console("eco/eco.json");
        for (String cmd : new String[] {"open pdm_bom_eco", "set billstatus A", "set org 100", "set changetype A",
                "set billno ECO-1", "addrow pentry", "select pentry 0", "set pentrybom 501 0", "page pdm_ecobom",
                "set productno 1", "addrow entry", "set entrymode A 0", "set entrymaterial 24 0", "addrow entry",
                "set entrymode C 1", "set entrybomentryid 5011 1", "set entrymaterial 22 1", "addrow entry",
                "set entrymode D 2", "set entrybomentryid 5012 2", "page pdm_bom_eco", "op save", "op submit"}) {
            c.exec(cmd);
        }
        String out = c.exec("op audit");
        assertTrue(out.contains("billstatus=C"), out);
        assertTrue(out.contains("pentrybom=BOM-P1"), out);
        DynamicObjectCollection rows = ecoBom(out).getDynamicObjectCollection("entry");
        assertEquals(3, rows.size());
        assertEquals("A", rows.get(0).getString("entrymode"));
        // setSubMaterial fills the master material and the entry sequence from the component row.
        assertEquals(14L, rows.get(0).getDynamicObject("entrymaterialid").getPkValue());
        assertEquals(3, rows.get(2).getInt("entryseq"));
        assertEquals(5011L, rows.get(1).getLong("entrybomentryid"));
    }

    private static DynamicObject ecoBom(String out) {
        String id = out.replaceAll("(?s).*ecobomid=(\\d+).*", "$1");
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "pdm_ecobom");
    }
}
