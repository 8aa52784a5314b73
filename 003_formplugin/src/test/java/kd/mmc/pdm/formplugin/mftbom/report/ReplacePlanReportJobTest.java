/*
 * Checks the replace plan report for org 100 and its copy into BOMs. Each report row shows a plan
 * and its bomuser count. addbomdata refuses a plan that is not audited. For an audited plan it
 * opens a pdm_mftbom list, and the BOMs returned from that list get the plan written into their
 * entries. A second report query then sees the count rise.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.formplugin.mftbom.bomsearch.BomSearchJobTest;

/** Job 9 on bomsearch/bomsearch.json: plan RP-001 (audited) replaces P-400; RP-002 is not audited. */
class ReplacePlanReportJobTest {

    @Test
    void replacePlanReportAndCopy() {
        Console c = new Console("bomsearch/bomsearch.json");
        String out = BomSearchJobTest.query(c, "pdm_replaceplanrep", "orgf 100");
        BomSearchJobTest.assertRow(out, 0, "number=RP-001", "maternumber=P-400", "repmaterentryid=5021", "bomuser=0");
        c.exec("select reportlistap 1");
        assertTrue(c.exec("op addbomdata").contains("tip: 替代方案[RP-002]不是已审核状态，不允许。"));
        c.exec("select reportlistap 0");
        // Audited RP-001 opens a BOM list with two rows.
        assertTrue(c.exec("op addbomdata").contains("list pdm_mftbom: 2 row(s)"));
        c.exec("select billlistap 0 1");
        // Returning both BOMs is refused by a row check on the P-400 component entry.
        assertTrue(c.exec("op returndata").contains("第[3]行分录组件[P-400]失效日期小于当前时间"));
        c.exec("select reportlistap 0");
        // The list is opened again before returning only the second BOM, which succeeds with run
        // status C.
        c.exec("op addbomdata");
        c.exec("select billlistap 1");
        assertTrue(c.exec("op returndata").contains("runstatus=C, optype=addbomdata"));
        // Reads the stored entry 1021 straight through QueryServiceHelper to confirm that it now
        // refers to plan 501.
        assertEquals(501L, QueryServiceHelper.queryOne("pdm_mftbom", "entry.entryreplaceplan p",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("entry.id", "=", 1021L)}).getLong("p"));
        out = BomSearchJobTest.query(c, "pdm_replaceplanrep", "orgf 100"); // RP-001 is now used in BOM-200
        BomSearchJobTest.assertRow(out, 0, "number=RP-001", "bomuser=1");
        BomSearchJobTest.assertRow(out, 1, "number=RP-002", "bomuser=0");
    }
}
