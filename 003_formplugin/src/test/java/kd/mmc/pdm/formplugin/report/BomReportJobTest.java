package kd.mmc.pdm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;
import kd.mmc.pdm.formplugin.mftbom.bomsearch.BomSearchJobTest;

/**
 * Jobs 5, 6 and 8 on bomsearch/bomsearch.json: BOM one is P-100 version V1, BOM two is P-600 (same P-300 without version); routes RT-100, RT-600.
 * CST-80 has only its configuration CFG-80 (ARM-20, 4 SCR-40, SHD-90 version V-SHD; ARM-20 uses 2 SCR-40); LMP-12's BOM differs in 2 SHD-90.
 */
class BomReportJobTest {

    private static String compare(Console c, String showtype) {
        return BomSearchJobTest.query(c, "pdm_bomcompare", "org 100", "org1 100", "material 11", "bomversion 201", "material1 16",
                "expandconfig 1637711947497568256", "expandconfig1 1637711947497568256", "searchdate 2026-06-01",
                "showtype " + showtype, "levelcount 3", "demandcount 1", "demandcount1 1");
    }

    /** Job 5: both BOMs exploded over every level and totalled per component; no search date is refused. */
    @Test
    void bomSearchReport() {
        Console c = new Console("bomsearch/bomsearch.json");
        String out = compare(c, "B");
        assertTrue(out.contains("report rows: 5"), out);
        BomSearchJobTest.assertRow(out, 2, "entrymaterialId=14", "commonusedleft=1, commonusedright=0.5", "qtydiffer=0.5");
        BomSearchJobTest.assertRow(out, 3, "entrymaterialId=15", "commonusedleft=72,", "qtydiffer=72");
        c.exec("set searchdate null");
        assertTrue(c.exec("query").contains("查询日期不能为空。"));
        // A configuration against a BOM: one row per component with unit, material attribute and version on both sides.
        out = BomSearchJobTest.query(c, "pdm_bomcompare", "org 100", "org1 100", "material 81", "configcode 303", "material1 82",
                "expandconfig 1637711947497568256", "expandconfig1 1637711947497568256", "searchdate 2026-06-01",
                "showtype B", "levelcount 3", "demandcount 1", "demandcount1 1");
        assertTrue(out.contains("report rows: 3"), out);
        BomSearchJobTest.assertRow(out, 1, "entrymaterialId=84", "entrymaterialattr=10040", "entryunit=31", "commonusedleft=6, commonusedright=6");
        BomSearchJobTest.assertRow(out, 2, "entrymaterialId=85", "entryversion=205", "commonusedleft=1, commonusedright=2");
        c.exec("set showtype A");
        out = c.exec("query");
        assertTrue(out.contains("report rows: 3"), out);
        BomSearchJobTest.assertRow(out, 1, "entrymaterialId=84", "commonusedleft=4, commonusedright=4");
        // A batch-quantity line takes its tier from each side's own demand: 1 PIN-87 per kit below 5 kits, 3 from 5 on.
        out = BomSearchJobTest.query(c, "pdm_bomcompare", "org 100", "org1 100", "material 86", "material1 86",
                "expandconfig 1637711947497568256", "expandconfig1 1637711947497568256", "searchdate 2026-06-01",
                "showtype A", "levelcount 3", "demandcount 1", "demandcount1 10");
        BomSearchJobTest.assertRow(out, 0, "entrymaterialId=87", "commonusedleft=1, commonusedright=30");
    }

    /** Job 6: first level compared; once BOM version is left out of the compare fields, P-300 pairs up. */
    @Test
    void bomCompareWithFieldSettings() {
        Console c = new Console("bomsearch/bomsearch.json");
        String out = compare(c, "A");
        assertTrue(out.contains("report rows: 3"), out);
        BomSearchJobTest.assertRow(out, 0, "entrymaterialId=12", "commonusedleft=2, commonusedright=1", "qtydiffer=1");
        BomSearchJobTest.assertRow(out, 1, "entrymaterialId=13", "entryversion=203", "commonusedleft=2, productMaterialId=11,");
        c.exec("click fieldsetshow");
        c.exec("set entryversion false");
        c.exec("op sure");
        out = c.exec("query");
        assertTrue(out.contains("report rows: 2") && out.contains("\"BOM版本\":false"), out);
        BomSearchJobTest.assertRow(out, 1, "entrymaterialId=13", "commonusedleft=2, commonusedright=2", "qtydiffer=0");
        for (String cmd : new String[] {"click fieldsetshow", "set entryversion true", "op sure"}) {
            c.exec(cmd); // the setting is kept for the user: compare versions again
        }
    }

    /** Job 8: one row per operation of routes RT-100 and RT-600, with its work centre and that centre's resources; a route opens from its link. */
    @Test
    void resourceProcessReport() {
        Console c = new Console("bomsearch/bomsearch.json");
        String out = BomSearchJobTest.query(c, "pdm_resprocessrpt");
        assertTrue(out.contains("report rows: 3"), out);
        BomSearchJobTest.assertRow(out, 0, "routenumber=RT-100", "operationno=0010", "workcenter=601", "resources=R-LATHE,R-SAW");
        BomSearchJobTest.assertRow(out, 2, "routenumber=RT-600", "workcenter=602", "resources=R-BENCH");
        out = c.exec("click routenumber 2");
        assertTrue(out.contains("opened form pdm_route") && out.contains("number=RT-600"), out);
    }
}
