package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 25: configure a product; the rule formulas hide, show and filter features and values, a chosen value brings out its related feature. */
class ProductConfigsEditTest {
    @Test
    void configureAppliesRulesAndRelations() {
        Console c = new Console("productconfig/configure.json");
        assertTrue(c.exec("open pdm_productconfig material=12 org=100 datetime=2024-01-31~08:00:00").contains("cancelled: 物料“Bolt”须为配置件"));
        String out = c.exec("open pdm_productconfig material=11 org=100 datetime=2024-01-31~08:00:00");
        // TRIM's rule ( COLOR == 'R' or SIZE > 2 ) fails on the default colour B.
        assertTrue(out.contains("entryentity: 2 row(s)") && out.contains("featurevalue=B") && !out.contains("TRIM"), out);
        c.exec("select entryentity 0");
        c.exec("click featurevalue");
        out = c.exec("return {\"datas\":[{\"entryvalue\":\"R\",\"entryvaluename\":\"Red\",\"entryid\":311}]}");
        assertTrue(out.contains("[1] featureid=TRIM") && out.contains("[2] featureid=LAMP, seq=3, featurevalueid=351, featurenumberid=35, featurevalue=Y"), out);
        c.exec("select entryentity 1");
        out = c.exec("click featurevalue");
        assertTrue(out.contains("\"entryvalue\":\"L\"") && !out.contains("\"entryvalue\":\"S\""), out);
        c.exec("close");
        c.exec("set featurevalue 3 3");
        c.exec("select entryentity 1");
        assertTrue(c.exec("click featurevalue").contains("\"entryvalue\":\"S\""));
        c.exec("close");
        // The save sends the scheme's configuration type and each feature with its chosen values, and gets back the configuration code.
        out = c.exec("op donothing_savefeaturelist");
        String code = out.replaceAll("(?s).*sent \\{configcode=(\\d+), .*", "$1");
        assertTrue(out.contains("configtype=2, dataChanged=true") && out.contains("masterconfigcode=CONFIGUREDCODE-000001")
                && out.contains("\"featureValue\":\"R\",\"featureValueChoose\":true") && out.contains("\"featureValue\":\"B\",\"featureValueChoose\":false")
                && out.contains("\"featureDefNumber\":\"LAMP\"") && out.contains("\"featureValue\":\"3\",\"featureValueChoose\":true"), out);
        c.exec("select entryentity 0");
        c.exec("click featurevalue");
        out = c.exec("return {\"datas\":[{\"entryvalue\":\"B\",\"entryvaluename\":\"Blue\",\"entryid\":312}]}");
        // Blue drops the lamp it brought out; TRIM stays since SIZE 3 > 2.
        assertTrue(out.contains("featurevalue=B") && out.contains("TRIM") && !out.contains("LAMP"), out);
        c.exec("set featurevalue null 2");
        assertFalse(c.exec("show").contains("TRIM"));
        // Opened again by its code, the configuration brings back the saved values.
        c.exec("close");
        out = c.exec("open pdm_productconfig material=11 org=100 datetime=2024-01-31~08:00:00 configcode=" + code);
        assertTrue(out.contains("featurevalueid=311, featurenumberid=31, featurevalue=R") && out.contains("featurenumberid=32, featurevalue=3"), out);
    }

    @Test
    void keepsExactComponentUsage() {
        Console c = new Console("productconfig/configure.json");
        // A quantity-controlled component at 1/3 lies within its range 0.2 to 0.5: it loads and saves as 1/3.
        String out = c.exec("open pdm_productconfig material=15 org=100 datetime=2024-01-31~08:00:00");
        assertTrue(out.contains("entrymaterial=B-30") && out.contains("entryqtynumerator=1, entryqtydenominator=3"), out);
        out = c.exec("op donothing_savelist");
        assertTrue(out.contains("operation donothing_savelist done") && out.contains("masterconfigcode=CONFIGUREDCODE-000001"), out);
    }
}
