package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 26: the product configuration list stays behind the licence check; the configuration form locks its number and generates an order BOM. */
class ProductConfigureListTest {
    @Test
    void listRefusedAndSubmitLocksNumber() {
        Console c = new Console("productconfig/proconfig-list.json");
        String out = c.exec("open pdm_productconfigure_list");
        assertTrue(out.contains("cancelled: No licence for feature group 产品选配."), out);
        out = c.exec("open pdm_productconfigure 71");
        assertTrue(out.contains("tabpageap {visible=false}") && out.contains("number {enable=true}"), out);
        out = c.exec("op submit");
        assertTrue(out.contains("status=B") && out.contains("number {enable=false}"), out);
        // An order BOM of the configured product and its first-level components carries the configuration code.
        assertTrue(c.exec("op savetobomorder").contains("success: 生成订单BOM“MFTBOM-000001”,执行成功。"));
        out = c.exec("open pdm_mftbomlist_f7");
        assertTrue(out.contains("configuredcode=CFG-1, createorg=O-1, materialid=P-100, number=MFTBOM-000001, status=C") && out.contains("entrymaterialid=W-10") && out.contains("entryqty=2"), out);
        assertTrue(c.exec("open pdm_productconfigure 72").contains("number {enable=false}"));
        c.exec("open pdm_productconfigure 71");
        out = c.exec("op unsubmit");
        assertTrue(out.contains("status=A") && out.contains("number {enable=true}"), out);
    }
}
