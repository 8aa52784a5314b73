package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;
import kd.mmc.pdm.formplugin.mftbom.bomsearch.BomSearchJobTest;

/** Jobs 3 and 4 on bomsearch/bomsearch.json (BOMs as in BomSearchJobTest). */
class BomBatchSearchJobTest {

    /** Job 3: P-100 ×2 and P-200 ×6 imported from an .xlsx, summed per component and query line; a row without quantity is refused. */
    @Test
    void batchForwardSearch() {
        Console c = new Console("bomsearch/bomsearch.json");
        for (String s : new String[] {"open pdm_bombatch_forward", "set searchdate 2026-06-01", "set showtype B", "set levelcount 5",
                "op importexcelentry", "upload fileimport bomsearch/batch.xlsx", "click imbtnok"}) {
            c.exec(s);
        }
        String out = c.exec("query");
        assertTrue(out.contains("report rows: 5"), out);
        BomSearchJobTest.assertRow(out, 1, "commonused=4", "entryversion=203", "entrymaterialId=13");
        BomSearchJobTest.assertRow(out, 3, "commonused=144", "entrymaterialId=15");
        BomSearchJobTest.assertRow(out, 4, "commonused=3", "entrymaterialId=14");
        c.exec("addrow queryentry");
        c.exec("set querymaterial 13 2");
        assertTrue(c.exec("query").contains("tip: 请填写第“3”行分录的需求数量。"));
        c.exec("set querymaterial 17 2");
        c.exec("set queryconfigurecode 301 2");
        c.exec("set queryqty 10 2");
        out = c.exec("query"); // P-700 has no BOM for its configuration code: expanded from its product configuration
        assertTrue(out.contains("report rows: 7"), out);
        BomSearchJobTest.assertRow(out, 4, "commonused=3", "rootmaterialid=12", "rootconfigcode=0");
        BomSearchJobTest.assertRow(out, 6, "commonused=30", "rootconfigcode=301", "entrymaterialId=14", "rootmaterialid=17");
        // a row that finds no BOM: its message shows on the report (show type B sums the others)
        for (String s : new String[] {"set querymaterial 15 2", "set queryconfigurecode null 2", "set queryqty 1 2"}) {
            c.exec(s);
        }
        assertTrue(c.exec("query").contains("message: 第“3”行分录物料“P-500”。根据cacheId获取的dataSet为空。"));
    }

    /** Job 4: the parents of 10 P-400, of 72 P-500 and of 48 L-4 (floor lamp L-5 through both arm L-2 and base L-3), typed in. */
    @Test
    void batchBackwardSearch() {
        Console c = new Console("bomsearch/bomsearch.json");
        for (String s : new String[] {"open pdm_bombatch_back", "set searchdate 2026-06-01", "set showtype A", "set levelcount 5",
                "addrow queryentry", "set querymaterial 14 0", "set queryqty 10 0", "addrow queryentry", "set querymaterial 15 1",
                "set queryqty 72 1", "addrow queryentry", "set querymaterial 44 2", "set queryqty 48 2"}) {
            c.exec(s);
        }
        String out = c.exec("query");
        assertTrue(out.contains("report rows: 12"), out);
        BomSearchJobTest.assertRow(out, 0, "commonused=20", "materialname=12", "entrymaterialname=14");
        BomSearchJobTest.assertRow(out, 3, "commonused=2", "materialname=13", "entrymaterialname=15");
        BomSearchJobTest.assertRow(out, 4, "commonused=1", "materialname=11", "entrymaterialname=13");
        BomSearchJobTest.assertRow(out, 8, "commonused=6", "materialname=45", "entrymaterialname=42");
        BomSearchJobTest.assertRow(out, 11, "commonused=8", "materialname=45", "entrymaterialname=43");
    }
}
