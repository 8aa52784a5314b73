package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Opens the internal procedure and route replacement forms on records of their data file. */
class PDMBasedataFormsTest {
    @Test
    void opensRecords() {
        Console c = new Console("basedata/interalprocedure.json");
        String out = c.exec("open pdm_internalprocedure 2");
        assertTrue(out.contains("form pdm_internalprocedure [base] page") && out.contains("createorg=M01, number=900, name=Paint"), out);
        out = c.exec("open pdm_processroutereplace 7");
        assertTrue(out.contains("pk 7") && out.contains("id=7, createorg=M01, number=PRR-1, name=Weld by laser"), out);
    }
}
