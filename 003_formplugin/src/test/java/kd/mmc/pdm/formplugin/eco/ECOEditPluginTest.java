package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job 11: an ECO bill with BOM or route change entries made in its child page is saved, submitted and audited. */
class ECOEditPluginTest {

    @Test
    void bomChangeEntriesAreSavedWithTheBill() {
        Console c = new Console("eco/eco.json");
        for (String cmd : new String[] {"open pdm_bom_eco", "set org 100", "set changetype A", "set billno ECO-1",
                "addrow pentry", "select pentry 0", "f7 pentrybom 0", "select bos_listf7 0 1", "op returndata",
                "page pdm_ecobom", "addrow entry", "set entrymode A 0", "set entrymaterial 24 0", "addrow entry",
                "set entrymode C 1", "set entrybomentryid 5011 1", "set entrymaterial 22 1", "set entryqtynumerator 7.0 1",
                "addrow entry",
                "set entrymode D 2", "set entrybomentryid 5012 2", "page pdm_bom_eco", "select pentry 1", "page pdm_ecobom",
                "addrow entry", "set entrymode A 0", "set entrymaterial 23 0", "page pdm_bom_eco", "select pentry 0"}) {
            c.exec(cmd);
        }
        // switching back shows the first product's ECO BOM, header and rows, from the bill's cache
        String child = c.exec("page pdm_ecobom");
        assertTrue(child.contains("productno=1") && child.contains("number=BOM-P1") && child.contains("entry entry: 3 row(s)"), child);
        c.exec("page pdm_bom_eco");
        // two BOMs picked at once give two products; a new bill is in status A: switching products keeps the first
        // one's rows, and it closes once saved
        String pk = c.exec("op save").replaceAll("(?s).*pdm_bom_eco \\[bill\\] page \\S+ pk (\\d+).*", "$1");
        assertTrue(c.exec("close").contains("closed form pdm_bom_eco"));
        // saved, the new bill holds its default status A, so the list shows it in that status
        assertTrue(c.exec("open pdm_bom_eco_list").contains("id=" + pk + ", billstatus=A"));
        c.exec("open pdm_bom_eco " + pk);
        c.exec("op submit");
        String out = c.exec("op audit");
        assertTrue(out.contains("billstatus=C"), out);
        assertTrue(out.contains("pentrybom=BOM-P1"), out);
        DynamicObjectCollection rows = ecoBom(out, 0).getDynamicObjectCollection("entry");
        assertEquals(3, rows.size());
        assertEquals("A", rows.get(0).getString("entrymode"));
        // setSubMaterial fills the master material and the entry sequence from the component row.
        assertEquals(14L, rows.get(0).getDynamicObject("entrymaterialid").getPkValue());
        assertEquals(3, rows.get(2).getInt("entryseq"));
        assertEquals(5011L, rows.get(1).getLong("entrybomentryid"));
        assertEquals(13L, ecoBom(out, 1).getDynamicObjectCollection("entry").get(0).getDynamicObject("entrymaterialid").getPkValue());
        // the audit carried the changes out: row 5011 changed, 5012 deleted, C3 added; BOM-P3 gets C2
        assertTrue(out.contains("pentryexecstatus=B"), out);
        assertEquals("C1 7, C3 0", bomRows(501L));
        assertEquals("C2 0", bomRows(503L));
    }

    @Test
    void routeChangeEntriesAreSavedWithTheBill() {
        Console c = new Console("eco/eco.json");
        for (String cmd : new String[] {"open pdm_bom_eco", "set org 100", "set changetype B", "set billno ECO-R1",
                "addrow pentry", "select pentry 0", "set pentryvaliddate 2024-03-01 0", "set pentryroute 601 0"}) {
            c.exec(cmd);
        }
        // changing the change object with product rows asks first; No keeps the route change
        assertTrue(c.exec("set changetype A").contains("confirm: 修改“变更对象”，会自动删除此行的组件信息数据，确定修改？"));
        assertTrue(c.exec("answer no").contains("changetype=B"));
        // the restored type leaves the form listening: a second change asks again
        assertTrue(c.exec("set changetype A").contains("confirm: 修改“变更对象”"));
        assertTrue(c.exec("answer no").contains("changetype=B"));
        // operation 10 changed to 15 (a B/C pair), operation 20 disabled (E), picked in the child route page
        for (String cmd : new String[] {"page pdm_ecoroute", "op editop_entry", "select pdm_route_processentry 0",
                "op returndata", "set operationno3 15 1", "op disableop_entry", "select pdm_route_processentry 0",
                "op returndata",
                "page pdm_bom_eco", "op save", "op submit"}) {
            c.exec(cmd);
        }
        String out = c.exec("op audit");
        assertTrue(out.contains("billstatus=C") && out.contains("proentrymaterialid=P1") && out.contains("pentryoldrtversion=V1")
                && out.contains("pentryroutename=Route1"), out);
        String id = out.replaceAll("(?s).*ecorouteid=(\\d+).*", "$1");
        DynamicObject route = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "pdm_ecoroute");
        assertEquals(601L, route.getLong("routeid"));
        DynamicObjectCollection rows = route.getDynamicObjectCollection("processentry");
        assertEquals("B C E", rows.stream().map(r -> r.getString("entrymode")).collect(Collectors.joining(" ")));
        assertEquals("6011 6011 6012", rows.stream().map(r -> r.getString("oldprocessentryid")).collect(Collectors.joining(" ")));
        assertEquals(0L, rows.get(1).getLong("newprocessentryid"));
        // the audit carried them out on RT-P1: operation 10 became 15, operation 20 ends at the change date
        assertTrue(out.contains("pentryexecstatus=B"), out);
        DynamicObjectCollection ops = BusinessDataServiceHelper.loadSingle(601L, "pdm_route").getDynamicObjectCollection("processentry");
        assertEquals("15 20", ops.stream().map(r -> r.getString("operationno")).collect(Collectors.joining(" ")));
        assertEquals(null, ops.get(0).getDate("entryinvaliddate"));
        assertEquals("2024-03-01", new SimpleDateFormat("yyyy-MM-dd").format(ops.get(1).getDate("entryinvaliddate")));
    }

    @Test
    void secondSaveDeletesTheEcoRouteOfAReplacedRow() {
        Console c = new Console("eco/eco.json");
        String[] pick = {"addrow pentry", "select pentry 0", "set pentryvaliddate 2024-03-01 0", "set pentryroute 601 0",
                "page pdm_ecoroute", "op disableop_entry", "select pdm_route_processentry 0", "op returndata",
                "page pdm_bom_eco", "op save"};
        for (String cmd : new String[] {"open pdm_bom_eco", "set org 100", "set changetype B", "set billno ECO-R2"}) {
            c.exec(cmd);
        }
        for (String cmd : pick) {
            c.exec(cmd);
        }
        String first = ecoRouteIds();
        // the only row is deleted and picked again: its stored ECO route goes with it on the second save
        c.exec("select pentry 0");
        c.exec("op deleteentry");
        for (String cmd : pick) {
            c.exec(cmd);
        }
        String second = ecoRouteIds();
        assertEquals(1, second.split(",").length, second);
        assertTrue(!second.equals(first), first);
    }

    private static String ecoRouteIds() {
        return QueryServiceHelper.query("pdm_ecoroute", "id", null).stream().map(r -> r.getString("id"))
                .collect(Collectors.joining(","));
    }

    /** The BOM's rows as "material numerator". */
    private static String bomRows(long bomId) {
        return BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom").getDynamicObjectCollection("entry").stream()
                .map(r -> r.getDynamicObject("entrymaterial").getString("number") + " "
                        + r.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(", "));
    }

    private static DynamicObject ecoBom(String out, int row) {
        String id = out.replaceAll("(?s).*\\[" + row + "\\] [^\\n]*?ecobomid=(\\d+).*", "$1");
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "pdm_ecobom");
    }
}
