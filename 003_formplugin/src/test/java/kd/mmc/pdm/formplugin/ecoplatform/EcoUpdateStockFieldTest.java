package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 23: the stock-field update form keeps preset rows, deletes others and saves the edited rows. */
class EcoUpdateStockFieldTest {

    @Test
    void presetRowsStayAndRowsSave() {
        Console c = new Console("ecoplatform/stockfield.json");
        c.exec("open pdm_ecoupdatestockfield 71");
        c.exec("select entryentity 0");
        assertTrue(c.exec("op deleteentry").contains("系统预置的数据，不允许删除"));
        c.exec("addrow entryentity");
        c.exec("set fieldnumber 'unit' 2");
        c.exec("addrow entryentity");
        // a row the user adds is no preset and deletes
        c.exec("select entryentity 1 3");
        assertTrue(c.exec("op deleteentry").contains("entryentity: 2 row(s)"));
        c.exec("op save");
        c.exec("close");
        String out = c.exec("open pdm_ecoupdatestockfield 71");
        assertTrue(out.contains("entryentity: 2 row(s)") && out.contains("fieldnumber=qty")
                && out.contains("fieldnumber=unit") && !out.contains("fieldnumber=remark"), out);
    }
}
