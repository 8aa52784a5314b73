package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 12: ECOEdit checks the components of an ECN before save and computes their usage. */
class ECOEditTest {

    @Test
    void saveComputesUsageAndRejectsBadDates() {
        Console c = new Console("eco/eco.json");
        c.exec("open pdm_eco 9001");
        String out = c.exec("op save");
        // usage = numerator / denominator: 3/2 and 5/1
        assertTrue(out.contains("operation save done") && out.contains("entryqty=1.5") && out.contains("entryqty=5"), out);
        c.exec("open pdm_eco 9002");
        out = c.exec("op save");
        assertTrue(out.contains("第1行产品的第1行组件的“失效日期”应大于等于“生效日期”。"), out);
        assertTrue(out.contains("operation save cancelled"), out);
    }
}
