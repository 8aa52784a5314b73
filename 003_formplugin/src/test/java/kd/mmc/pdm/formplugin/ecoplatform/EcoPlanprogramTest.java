/*
 * Drives the plan program form through a Console script: bill 61 saves with no pentryentity rows
 * until a register value is set on its row 0, which makes the next save fail. Bill 62 then saves
 * and prints its rows.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 22: a plan program is saved; a supply source missing from the demand rows stops the save. */
class EcoPlanprogramTest {

    @Test
    void saveChecksSupplySources() {
        Console c = new Console("ecoplatform/planprogram.json");
        c.exec("open pdm_planprogram_eco 61");
        String out = c.exec("op save");
        assertTrue(out.contains("operation save done") && out.contains("pentryentity: 0 row(s)"), out);
        // The command sets register 53 on row 0, and the following save is expected to return the
        // source refusal message.
        c.exec("set resourceregister 53 0");
        assertTrue(c.exec("op save").contains("适配需求数据源[DS-SO]在需求参数分录的数据源中不存在"));
        c.exec("close");
        // Bill 61 is closed before bill 62 opens, so the save output shows only bill 62's rows:
        // one with DS-SO and demand type A, another with type C.
        c.exec("open pdm_planprogram_eco 62");
        out = c.exec("op save");
        assertTrue(out.contains("[0] id=641, resourceregister=DS-SO, seq=1, entrydemandtype=A")
                && out.contains("entrydemandtype=C"), out);
    }
}
