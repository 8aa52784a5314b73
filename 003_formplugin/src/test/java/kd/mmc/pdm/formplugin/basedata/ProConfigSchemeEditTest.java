package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 28: a configuration scheme takes its features from a feature type, checks typed values, and clears for a plain material. */
class ProConfigSchemeEditTest {
    @Test
    void featureValuesCheckedAndMaterialClears() {
        Console c = new Console("basedata/scheme.json");
        c.exec("open pdm_proconfigscheme 51");
        String out = c.exec("set featuretype 61 0");
        assertTrue(out.contains("subentryentity: 3 row(s)") && out.contains("[2] featureid=CODE"), out);
        out = c.exec("set featurevalue B 0");
        assertTrue(out.contains("featurevalue=B, featurevalueid=312, featurevaluename=Blue"), out);
        // a value outside the feature's value list goes back to the accepted one
        out = c.exec("set featurevalue X 0");
        assertTrue(out.contains("featurevalue=B, featurevalueid=312, featurevaluename=Blue"), out);
        c.exec("select subentryentity 1");
        assertTrue(c.exec("set featurevalue 2.25 1").contains("featurevalue=2.3"));
        c.exec("select subentryentity 2");
        c.exec("set featurevalue ABC 2");
        out = c.exec("set featurevalue ABCD 2");
        assertTrue(out.contains("tip: 字符长度不能超过设定长度3。") && out.contains("featurenumberid=33, featurevalue=ABC\n"), out);
        out = c.exec("set configtype '1'");
        assertTrue(out.contains("isdealresult=true") && out.contains("subentryentity: 0 row(s)") && out.contains("bomopentype {mustinput=true}"), out);
        out = c.exec("set masterid 12");
        assertTrue(out.contains("masterid=P-200") && !out.contains("configtype=") && out.contains("flexpanelap {visible=false}"), out);
    }
}
