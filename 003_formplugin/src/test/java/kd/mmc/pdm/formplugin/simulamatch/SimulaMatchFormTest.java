/*
 * Drives the simulated-match form through a console. Matching refuses to run without an org. A
 * match for material 11 opens the result form with its matched components and super BOM. The
 * simula flag adds billtype A to the result. Org 200 has no audited BOM for the material, so it
 * only shows a tip.
 */
package kd.mmc.pdm.formplugin.simulamatch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

class SimulaMatchFormTest {

    @Test
    void matchesTheValidAndPreferredComponents() {
        Console c = new Console("simulamatch/simulamatch.json");
        c.exec("open pdm_simulamatch");
        c.exec("set materiel 11");
        assertTrue(c.exec("click btnmatch").contains("选配参数错误：组织不能为空。"));
        c.exec("set org 100");
        c.exec("set datetime 2024-06-01");
        String out = c.exec("click btnmatch");
        assertTrue(out.contains("opened form pdm_simulamatchresult") && out.contains("matched=BOLT,ENG-A,ENG-B, bomnumber=SBOM-CAR"), out);
        // Closing the result form returns to the match form, so the next click runs again with the
        // changed settings.
        c.exec("close");
        c.exec("set simula true");
        out = c.exec("click btnmatch");
        assertTrue(out.contains("billtype=A, matched=BOLT,ENG-A,"), out);
        c.exec("close");
        c.exec("set org 200");
        out = c.exec("click btnmatch");
        // When the material has no audited BOM in the org, no form opens at all; only the tip is
        // shown.
        assertTrue(!out.contains("opened form") && out.contains("tip: 物料在该组织下没有已审核的BOM。"), out);
    }
}
