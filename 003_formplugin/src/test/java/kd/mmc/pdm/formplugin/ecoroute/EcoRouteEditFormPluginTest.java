/*
 * Walks the ECO route edit form through a Console. editop_entry opens a list of route operations,
 * and the returned selection becomes processentry change rows. disableop_entry lists only the
 * operations left for disabling. donothing_delete and donothing_addnew remove and add processentry
 * rows. Bill 2 shows that editop_entry is cancelled when the ECO route has no route ID.
 */
package kd.mmc.pdm.formplugin.ecoroute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

class EcoRouteEditFormPluginTest {

    @Test
    void takesRouteOperationsAsChangesAndDisables() {
        Console c = new Console("ecoroute/ecoroute.json");
        c.exec("open pdm_ecoroute 1");
        c.exec("op editop_entry");
        c.exec("select list 0 2");
        String out = c.exec("op returndata");
        assertTrue(out.contains("entry processentry: 4 row(s)"), out);
        // Cut comes back in mode B with its new id equal to its old id 301. Paint comes back in
        // mode C with new id 0.
        assertTrue(out.contains("operationdesc=Cut, entrymode=B, oldprocessentryid=301, newprocessentryid=301")
                && out.contains("operationdesc=Paint, entrymode=C, oldprocessentryid=303, newprocessentryid=0"), out);
        out = c.exec("op disableop_entry");
        assertTrue(out.contains("list pdm_route_processentry: 1 row(s)") && out.contains("operationdesc=Weld"), out);
        c.exec("select list 0");
        out = c.exec("op returndata");
        // Weld, taken from the disable list, arrives in mode E and keeps old id 302.
        assertTrue(out.contains("operationdesc=Weld, entrymode=E, oldprocessentryid=302"), out);
        c.exec("select processentry1 0");
        out = c.exec("op donothing_delete");
        assertTrue(out.contains("entry processentry: 3 row(s)") && !out.contains("operationdesc=Cut"), out);
        out = c.exec("op donothing_addnew");
        // The added row gets operation number 40 and mode A.
        assertTrue(out.contains("entry processentry: 4 row(s)") && out.contains("operationno=40, entrymode=A"), out);
        c.exec("open pdm_ecoroute 2");
        out = c.exec("op editop_entry");
        assertTrue(out.contains("工程变更工艺路线不存在对应的工艺路线ID。") && out.contains("cancelled"), out);
    }
}
