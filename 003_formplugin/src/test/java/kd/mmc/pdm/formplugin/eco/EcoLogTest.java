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
        // material, unit and operation show as references
        assertTrue(out.contains("baseunitshow=PCS, entrymaterialidshow=C1, operationshow=OP-10,") && out.contains("tranqtyshow=2 -> 5")
                && out.contains("groupkeyshow=否 -> 是") && out.contains("estimatestatusshow=未评估 -> 评估完成"), out);
    }

    @Test
    void logDetailShowsTheTextItIsOpenedWith() {
        Console c = new Console("eco/eco.json");
        c.exec("open pdm_ecoestimate_result_list");
        // the estimate result list opens the log detail with the row's update result as msgString
        String out = c.exec("click updateecoresultmsg 0");
        assertTrue(out.contains("opened form pdm_ecologdetial") && out.contains("textareafield=BOM-P1: entryqty 2 -> 5"), out);
        c.exec("close");
        // a row without a result opens the detail with the text left empty
        out = c.exec("click updateecoresultmsg 1");
        assertTrue(out.contains("opened form pdm_ecologdetial") && !out.contains("textareafield"), out);
    }
}
