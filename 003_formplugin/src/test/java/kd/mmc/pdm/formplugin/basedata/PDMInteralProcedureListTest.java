/*
 * Drives the internal procedure list through the console host: initdata seeds seven rows, and a
 * preset row cannot be deleted.
 */
package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

class PDMInteralProcedureListTest {

    @Test
    void seedsPresetsAndGuardsThem() {
        Console c = new Console("basedata/interalprocedure.json");
        c.exec("open pdm_internalprocedure_list");
        String out = c.exec("op initdata");
        assertTrue(out.contains("list pdm_internalprocedure: 7 row(s)"), out);
        assertTrue(out.contains("number=130, name=完工"), out);
        out = c.exec("select x 0");
        out = c.exec("op delete");
        // Deleting preset 110 is refused and the count stays at seven; deleting row 1 removes
        // Paint and leaves six.
        assertTrue(out.contains("编码110为预置数据，不允许操作。") && out.contains("7 row(s)"), out);
        c.exec("select x 1");
        out = c.exec("op delete");
        assertTrue(out.contains("6 row(s)"), out);
        assertFalse(out.contains("name=Paint"), out);
    }
}
