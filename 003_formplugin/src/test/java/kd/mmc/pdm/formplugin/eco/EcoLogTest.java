package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 14: the ECO change log and the ECO log show what the change recorded. */
class EcoLogTest {

    @Test
    void logsShowOldAndNewValues() {
        Console c = new Console("eco/eco.json");
        String out = c.exec("open pdm_ecochangelog 7001");
        assertTrue(out.contains("changedesc=2-->5") && out.contains("changedesc=-->B"), out);
        out = c.exec("open pdm_ecolog 7101");
        // only entry 90023 has a before and an after record, so one display row
        assertTrue(out.contains("entry entryentityshow: 1 row(s)"), out);
        assertTrue(out.contains("tranqtyshow=2 -> 5") && out.contains("groupkeyshow=否 -> 是")
                && out.contains("estimatestatusshow=未评估 -> 评估完成"), out);
    }
}
