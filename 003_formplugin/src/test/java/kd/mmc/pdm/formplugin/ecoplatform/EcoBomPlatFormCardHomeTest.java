package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 24: the home card counts the change entries that the default filter scheme selects, and opens the platform. */
class EcoBomPlatFormCardHomeTest {

    @Test
    void cardCountsAndOpensPlatform() {
        Console c = new Console("ecoplatform/card.json");
        // default scheme: org 100, saved bills (A) -> ECO-002 (one BOM entry) and ECO-003 (one route entry)
        assertTrue(c.exec("open pdm_ecobomplatform_card").contains("billcount {text=2}"));
        String out = c.exec("click billcount");
        assertTrue(out.contains("opened form pdm_eco_changeplatform") && out.contains("org_filter=[ORG-100]"), out);
    }
}
