package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 25: the item selector returns the chosen values; the configuration view shows the configured components of the page. */
class ProductConfigSelectorViewTest {
    @Test
    void selectorReturnsChoiceAndViewShowsComponents() {
        Console c = new Console("productconfig/proconfig.json");
        String out = c.exec("open pdm_itemselector list=[{\"id\":311,\"entryvalue\":\"R\",\"entryvaluename\":\"Red\",\"checkboxvalue\":true},"
                + "{\"id\":312,\"entryvalue\":\"B\",\"entryvaluename\":\"Blue\",\"checkboxvalue\":false},"
                + "{\"id\":313,\"entryvalue\":\"G\",\"entryvaluename\":\"Green\",\"checkboxvalue\":false}]");
        assertTrue(out.contains("featuretreeentryentity: 3 row(s)"), out);
        c.exec("select featuretreeentryentity 0 2");
        out = c.exec("click btnok");
        assertTrue(out.contains("returning {numbers=[R/Red, G/Green], rows=[true, false, true]}"), out);
        // The preview of a component configuration (its BOM expand settings have no auxiliary BOM type) gets the page's rows.
        c.exec("open pdm_productconfig material=11 org=100 datetime=2024-01-31~08:00:00");
        out = c.exec("item configpreview");
        assertTrue(out.contains("entryunit=PCS, entrymaterial=W-10, seq=1, pid=61, entryqty=2"), out);
        assertTrue(out.contains("entrymaterial=S-20, seq=2, pid=61, entryqty=1") && out.contains("tabpageap1 {visible=false}"), out);
    }
}
