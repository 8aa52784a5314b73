package kd.mmc.pdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Opens the ECO BOM template form (PDMBomTplEdit) through the console host on a record of its own data file. */
class EcoBomTplFormTest {
    @Test
    void opensRecordWithEntryRows() {
        String out = new Console("eco/ecobom-form.json").exec("open pdm_ecobom 21");
        assertTrue(out.contains("form pdm_ecobom [bill]"), out);
        assertTrue(out.contains("material=M-31, number=ECOBOM-0001"), out);
        assertTrue(out.contains("entry entry: 2 row(s)"), out);
        assertTrue(out.contains("[0] id=211, entrymaterial=M-32, seq=1, entryqty=1"), out);
        assertTrue(out.contains("[1] id=212, entrymaterial=M-33, seq=2, entryqty=2.5"), out);
    }
}
