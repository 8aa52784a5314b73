package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 20: the requirement filter takes its objects from the change object and turns the returned condition into text. */
class EcoRequireFilterTest {

    @Test
    void conditionIsBuiltAndSaved() {
        Console c = new Console("ecoplatform/requirefilter.json");
        c.exec("open pdm_ecorequirefilter 81");
        assertTrue(c.exec("click filterrule").contains("请先填写工程变更业务对象"));
        String out = c.exec("set changeobject A");
        assertTrue(out.contains("objectentity=pom_mftstock, srcobjectentity=pdm_ecobom_entryf7"), out);
        assertTrue(c.exec("click filterrule").contains("params {filter=null, number=pom_mftstock"));
        c.exec("return {\"filter\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billstatus\\\",\\\"compareType\\\":\\\"=\\\","
                + "\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}],\\\"logic\\\":\\\"1\\\"},{\\\"fieldName\\\":\\\"qty\\\","
                + "\\\"compareType\\\":\\\">\\\",\\\"value\\\":[{\\\"value\\\":5}]}]}\",\"number\":\"pom_mftstock\"}");
        c.exec("op save");
        c.exec("close");
        out = c.exec("open pdm_ecorequirefilter 81");
        assertTrue(out.contains("filterrule=billstatus = 'C' 或者 qty > 5"), out);
        // change object B: the source fields are the ECO route's operation rows
        c.exec("set changeobject B");
        c.exec("addrow matchentry");
        assertTrue(c.exec("click srcfieldnumber").contains("\"id\":\"operationno\""));
    }
}
