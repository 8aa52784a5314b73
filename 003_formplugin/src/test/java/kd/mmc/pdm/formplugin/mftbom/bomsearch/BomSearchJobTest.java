package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/**
 * Jobs 1, 2 and 7 on bomsearch/bomsearch.json: P-100 (version V1) uses 2 P-200 and 2 P-300 (version V3, 36 P-500);
 * P-200 uses 1/2 P-400; P-600 uses 1 P-200 and 2 P-300; P-700 has only a product configuration.
 * Lamps: L-1 uses 1 L-2 (arm) and 1 L-3 (base), L-5 uses 2 L-2 and 1 L-3; L-2 uses 4 L-4 (screw), L-3 uses 6 L-4.
 */
public class BomSearchJobTest {

    /** Opens the form, sets each "field value" and returns what the query printed. */
    public static String query(Console c, String form, String... sets) {
        c.exec("open " + form);
        for (String s : sets) {
            c.exec("set " + s);
        }
        return c.exec("query");
    }

    /** The printed report row i. */
    public static String row(String out, int i) {
        String rows = out.substring(out.indexOf("report rows:"));
        for (String line : rows.split("\n")) {
            if (line.startsWith("    [" + i + "] ")) {
                return line;
            }
        }
        return "";
    }

    public static void assertRow(String out, int i, String... parts) {
        for (String p : parts) {
            assertTrue(row(out, i).contains(p), row(out, i) + " lacks " + p);
        }
    }

    /** Job 1: 10 P-100 expand level by level, without the expired entry and the old P-300 version; tree too. */
    @Test
    void forwardSearch() {
        Console c = new Console("bomsearch/bomsearch.json");
        String[] filter = {"materialno 11", "bomversion 201", "searchdate 2026-06-01", "showtype A", "demandcount 10", "levelcount 5"};
        String list = query(c, "pdm_bomforwardsearch", filter);
        assertTrue(list.contains("report rows: 4"), list);
        assertRow(list, 0, "entrymaterialId=12", "entryunit=31", "commonused=20, pcommonused=10", "level=1,");
        assertRow(list, 1, "materialId=12", "entrymaterialId=14", "commonused=10, pcommonused=20", "level=--2");
        assertRow(list, 2, "entrymaterialId=13", "entryversion=203", "commonused=20");
        assertRow(list, 3, "bomVer=203", "entrymaterialId=15", "commonused=720");
        String tree = query(c, "pdm_bomforwardsearch_tree", filter);
        c.exec("set showtree true");
        tree = c.exec("query");
        assertRow(tree, 0, "id=11-201-10-0, parentid=root");
        assertRow(tree, 4, "id=15-0-720-4, parentid=13-203-20-2, text=P-500[Spoke]");
        c.exec("set searchdate 2015-06-01");
        assertTrue(c.exec("query").contains("report rows: 1"));
        c.exec("set demandcount 0");
        assertTrue(c.exec("query").contains("tip: \u8bf7\u586b\u5199\u9700\u6c42\u6570\u91cf\u3002"));
    }

    /** Job 2: every parent of 10 P-400, level by level, the top parents only, and as a tree. */
    @Test
    void backwardSearch() {
        Console c = new Console("bomsearch/bomsearch.json");
        String[] filter = {"materialno 14", "searchdate 2026-06-01", "showtype A", "demandcount 10", "levelcount 5"};
        String list = query(c, "pdm_bombacksearch", filter);
        assertTrue(list.contains("report rows: 3"), list);
        assertRow(list, 0, "materialId=12", "entrymaterialId=14", "commonused=20, pcommonused=10");
        assertRow(list, 1, "materialId=11", "commonused=10, pcommonused=20", "level=--2");
        assertRow(list, 2, "materialId=16", "commonused=20");
        c.exec("set showtype C");
        String top = c.exec("query");
        assertRow(top, 0, "materialId=11", "commonused=10");
        assertRow(top, 1, "materialId=16", "commonused=20");
        c.exec("set materialno 44");
        c.exec("set demandcount 48");
        top = c.exec("query"); // lamp and floor lamp each use arm and base, both of which use screws: sums over every path
        assertRow(top, 0, "materialId=41", "commonused=20");
        assertRow(top, 1, "materialId=45", "commonused=14");
        String tree = query(c, "pdm_bombacksearch_tree", filter);
        assertTrue(tree.contains("report rows: 4") && row(tree, 3).contains("text=P-600[Kid bike]"), tree);
        c.exec("set levelcount 31");
        assertTrue(c.exec("query").contains("tip: \u663e\u793a\u5c42\u6570\u5fc5\u987b\u57281-30\u8303\u56f4\u5185\u3002"));
    }

    /** Job 7: a configuration code without a BOM is expanded from its product configuration (checked rows only, down to the level limit). */
    @Test
    void bomFromProductConfiguration() {
        Console c = new Console("bomsearch/bomsearch.json");
        String list = query(c, "pdm_bomforwardsearch", "materialno 17", "configcode 301", "searchdate 2026-06-01",
                "showtype A", "demandcount 10", "levelcount 5");
        assertTrue(list.contains("report rows: 2"), list);
        assertRow(list, 0, "number=PC-001", "materialId=17", "entrymaterialId=12", "commonused=10");
        assertRow(list, 1, "materialId=12", "entrymaterialId=14", "commonused=30");
        c.exec("set levelcount 1");
        assertTrue(c.exec("query").contains("report rows: 1"));
        c.exec("set configcode 302");
        assertTrue(c.exec("query").contains("配置号没有产品配置清单。"));
    }
}
