package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 25: the item selector returns the chosen values; the configuration view shows configured components. */
class ProductConfigSelectorViewTest {
    @Test
    void selectorReturnsChoiceAndViewShowsComponents() {
        Console c = new Console("i10/proconfig.json");
        String out = c.exec("open pdm_itemselector list=[{\"id\":311,\"entryvalue\":\"R\",\"entryvaluename\":\"Red\",\"checkboxvalue\":true},"
                + "{\"id\":312,\"entryvalue\":\"B\",\"entryvaluename\":\"Blue\",\"checkboxvalue\":false},"
                + "{\"id\":313,\"entryvalue\":\"G\",\"entryvaluename\":\"Green\",\"checkboxvalue\":false}]");
        assertTrue(out.contains("featuretreeentryentity: 3 row(s)"), out);
        c.exec("select featuretreeentryentity 0 2");
        out = c.exec("click btnok");
        assertTrue(out.contains("returning {numbers=[R/Red, G/Green], rows=[true, false, true]}"), out);
        out = c.exec("open pdm_pconfigpreview previewtype=1 decs=[{\"id\":\"1\",\"pid\":\"0\",\"entryqty\":\"2\",\"entrymaterial\":{\"masterid\":13}},"
                + "{\"id\":\"2\",\"pid\":\"0\",\"entryqty\":\"1\",\"entrymaterial\":{\"masterid\":14}}]");
        assertTrue(out.contains("entryunit=PCS, entrymaterial=W-10, seq=1, pid=0, entryqty=2"), out);
        assertTrue(out.contains("entrymaterial=S-20, seq=2, pid=0, entryqty=1") && out.contains("tabpageap1 {visible=false}"), out);
    }
}
