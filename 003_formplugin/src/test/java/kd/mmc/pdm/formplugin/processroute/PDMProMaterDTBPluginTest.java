/*
 * Exercises the process material distribution bill through a Console. BOM and route F7 picks fill
 * the unallocated material rows and the operation rows. The distribut setting decides which
 * material rows are offered. alldistribut moves selected material rows onto a selected operation,
 * and alldeldistribut takes them back. The second test opens saved bill 1 and switches the setting
 * from A to B.
 */
package kd.mmc.pdm.formplugin.processroute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

class PDMProMaterDTBPluginTest {

    @Test
    void distributesInOrderAndTakesBack() {
        Console c = new Console("processroute/promaterdtb.json");
        // a new bill (status A): picking the BOM (phantom parts left out) and then the route fills its rows
        c.exec("open pdm_promaterdtb");
        c.exec("set createorg 100");
        assertTrue(c.exec("f7 bom").contains("list pdm_mftbom: 1 row(s)"));
        c.exec("select bos_listf7 0");
        c.exec("op returndata");
        c.exec("f7 processroute");
        c.exec("select bos_listf7 0");
        String out = c.exec("op returndata");
        assertTrue(out.contains("entry notallocatentry: 3 row(s)") && out.contains("entry workprocedure: 2 row(s)")
                && out.contains("operationnum=OP-ASM"), out);
        out = c.exec("set distribut A");
        // In order: the jump-level kit and its washer, 2 x 3 = 6 per pump.
        assertTrue(out.contains("entry notallocatentry: 4 row(s)") && out.contains("nallocatmater=W500")
                && out.contains("nallocatqty=6"), out);
        out = c.exec("op alldistribut");
        // With no operation selected, alldistribut refuses to run.
        assertTrue(out.contains("请选择一道工序。"), out);
        c.exec("select workprocedure 0");
        c.exec("select notallocatentry 0 1");
        // Two material rows are distributed against operation OP-CUT, giving two distributed rows,
        // with C200 at quantity 4.
        out = c.exec("op alldistribut");
        assertTrue(out.contains("执行成功：2条。") && out.contains("entry dtbmaterentry: 2 row(s)"), out);
        assertTrue(out.contains("dtballocatmater=C200") && out.contains("dtballocatqty=4")
                && out.contains("dtballocatoperationnum=OP-CUT"), out);
        c.exec("select dtbmaterentry 0");
        out = c.exec("op alldeldistribut");
        // Taking back the distributed row returns it to the unallocated entry with quantity 2 over
        // denominator 1 and fixed scrap 1.
        assertTrue(out.contains("entry dtbmaterentry: 1 row(s)") && out.contains("nallocatqty=2, nallocatqtydeno=1,")
                && out.contains("nallocatfixscrap=1"), out);
    }

    @Test
    void byKindLeavesOutJumpLevelRows() {
        Console c = new Console("processroute/promaterdtb.json");
        c.exec("open pdm_promaterdtb 1");
        c.exec("set distribut A");
        // Switching from A to B drops the K400 row again, leaving three unallocated rows.
        String out = c.exec("set distribut B");
        assertTrue(out.contains("entry notallocatentry: 3 row(s)") && !out.contains("nallocatmater=K400"), out);
    }
}
