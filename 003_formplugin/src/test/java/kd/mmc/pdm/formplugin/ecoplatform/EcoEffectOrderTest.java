package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EcoEffectOrderTest {
    private static final String OPEN = "open pdm_ecoeffectrange entrys=[5000000001,5000000002,5000000003] pentrys=[311]"
        + " orgid=100 changetype=A copentrys=[]";

    /** Job 17: diff rows for the open orders, change bills generated, submitted and audited into the component lists. */
    @Test
    void effectOrdersChangeOpenOrders() {
        Console c = new Console("ecoplatform/effectorder.json");
        c.exec(OPEN);
        String grid = c.exec("tab tabap tabpage_effectorder");
        assertTrue(grid.contains("entry entryentity: 4 row(s)"), grid);
        assertTrue(!grid.contains("MO-003"), grid);
        // the deleted phantom C2 of MO-001 takes its child C4 along; the child row shows with isshowchild only
        String all = c.exec("set isshowchild true");
        assertTrue(all.contains("entry entryentity: 5 row(s)") && all.contains("parentstockentryid=4120000001, parentmaterial=13, material=15"), all);
        c.exec("set isshowchild false");
        assertTrue(c.exec("op changeop").contains("请选择需要变更的数据"));
        c.exec("select entryentity 0 1");
        assertTrue(c.exec("op changeop").contains("“3”条"));
        String done = c.exec("answer yes");
        assertTrue(done.contains("下游组件数据更新成功") && done.contains("entry entryentity: 1 row(s)"), done);
        DynamicObject mo1 = BusinessDataServiceHelper.loadSingle(41L, "pom_mftstock");
        assertEquals(3, mo1.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("qty").intValue());
        assertEquals(4, mo1.getDynamicObjectCollection("stockentry").size());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(42L, "pom_mftstock").getDynamicObjectCollection("stockentry").size());
        // the list shows the bill's "after" sub-entry rows; the link opens the change bill of that row's order
        String list = c.exec("open pdm_ecoeffectorderbill_list");
        assertTrue(list.contains("3 row(s)") && list.contains("acttime=2024-03-01"), list);
        String next = c.exec("click nextbillno 2");
        assertTrue(next.contains("opened form pom_xmftstock") && next.contains("stockno=MO-002"), next);
    }

    /** Job 17, route side: the progress form's task diffs the open process plans; the change adds and removes their operations. */
    @Test
    void effectOrdersChangeProcessPlans() {
        Console c = openRouteRange();
        assertTrue(c.exec("tab tabap tabpage_effectmaftech").contains("opened form pdm_effectorderprogress"));
        String grid = c.exec("tick");
        // MT-002 has the added operation and lacks the removed one; MT-003 is closed
        assertTrue(grid.contains("entry entryentitysfc: 2 row(s)") && !grid.contains("MT-002") && !grid.contains("MT-003"), grid);
        assertTrue(grid.contains("operationsfc=52") && grid.contains("oprentryidsfc=6000000451") && grid.contains("changetypesfc=B"), grid);
        c.exec("select entryentitysfc 0 1");
        assertTrue(c.exec("op changeopsfc").contains("[2]条工序计划变更单分录"));
        assertTrue(c.exec("answer yes").contains("更新下游工序计划数据成功"));
        assertTrue(c.exec("tick").contains("entry entryentitysfc: 0 row(s)"));
        DynamicObjectCollection ops = BusinessDataServiceHelper.loadSingle(45L, "sfc_manftech").getDynamicObjectCollection("oprentry");
        assertEquals(1, ops.size());
        assertEquals(52L, ops.get(0).getDynamicObject("operation").getLong("id"));
        assertTrue(c.exec("open pdm_ecoeffectorderbill_list").contains("acttimesfc=2024-03-05"));
    }

    /** Job 17: a confirmed exit closes the progress form. */
    @Test
    void progressFormClosesOnConfirmedExit() {
        Console c = openRouteRange();
        c.exec("tab tabap tabpage_effectmaftech");
        assertTrue(c.exec("close").contains("退出将终止当前任务"));
        assertTrue(c.exec("answer yes").contains("closed form pdm_effectorderprogress"));
    }

    /** The effect range of the route change, with the order task split into two tasks. */
    private static Console openRouteRange() {
        Console c = new Console("ecoplatform/effectorder.json");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("pdm_paramset");
        param.set("number", "ecoPlatFormEffectOrder_taskNum");
        param.set("value", "2");
        SaveServiceHelper.save(new DynamicObject[] {param});
        c.exec("open pdm_ecoeffectrange entrys=[5000000004,5000000005] pentrys=[321] orgid=100 changetype=B copentrys=[]");
        return c;
    }

    /** Job 17: the entry grids export under the names their export plug-ins give. */
    @Test
    void entryGridsExportUnderPluginNames() throws Exception {
        Console c = new Console("ecoplatform/effectorder.json");
        c.exec(OPEN);
        c.exec("tab tabap tabpage_effectorder");
        TempFileCacheDownloadable.Content f = exported(c.exec("op exportentry"));
        assertEquals("引出数据_影响范围-组件清单变更.xlsx", f.getName());
        try (XSSFWorkbook wb = new XSSFWorkbook(f.getInputStream())) {
            assertEquals(5, wb.getSheetAt(0).getPhysicalNumberOfRows());
        }
        assertEquals("引出数据_影响范围-工序计划变更.xlsx", exported(c.exec("op exportentrysfc")).getName());
    }

    /** The file whose download link the output names (asserts that it names one). */
    static TempFileCacheDownloadable.Content exported(String out) {
        Matcher m = Pattern.compile("id=(\\w+)&").matcher(out);
        assertTrue(m.find(), out);
        return ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache()).get("tempfile", m.group(1));
    }

    /** Job 19: the effect range run goes through its steps; results listed, the calculation log shows the run. */
    @Test
    void effectRangeRunAndLog() {
        Console c = new Console("ecoplatform/effectorder.json");
        c.exec(OPEN);
        String out = c.exec("tick");
        assertTrue(out.contains("正常结束") && out.contains("rows=[") && !out.contains("rows=[]"), out);
        String log = c.exec("op openlog");
        assertTrue(log.contains("需求“5”条") && log.contains("供应“2”条") && log.contains("供需匹配结果共2条"), log);
        // a route change asks for the product's process plan MT-001 (both operations differ there), co-products for its component lists
        c.exec("open pdm_ecoeffectrange entrys=[5000000004,5000000005] pentrys=[321] orgid=100 changetype=B copentrys=[]");
        // the list shows the results of the form's data type (B here, C after the co-product run)
        out = c.exec("tick");
        assertTrue(out.contains("getdatatype=B") && Pattern.compile("billlistap \\{rows=\\[\\d+, \\d+]").matcher(out).find(), out);
        c.exec("open pdm_ecoeffectrange entrys=[] pentrys=[311] orgid=100 changetype=A copentrys=[5000000006]");
        c.exec("tick");
        out = c.exec("set getdatatype C");
        assertTrue(Pattern.compile("billlistap \\{rows=\\[\\d+, \\d+]").matcher(out).find(), out);
        // the estimate run: its scheme (estimate type A) is preset; the run range shows the field of its type
        c = new Console("ecoplatform/effectorder.json");
        String exec = c.exec("open pdm_ecoestimate_exec");
        assertTrue(exec.contains("scheduling_scheme=PP-2") && exec.contains("ecobillno {visible=false}"), exec);
        assertTrue(c.exec("set exectype B").contains("ecobillno {visible=true}"));
        // the run for ECO-001 takes its component and co-product entries, not the entry of ECO-003
        c.exec("set ecobillno ECO-001");
        log = c.exec("op exec");
        assertTrue(log.contains("calculatestatus=A") && log.contains("需求“7”条") && log.contains("供需匹配结果共2条"), log);
        String list = c.exec("tick");
        assertTrue(list.contains("pdm_ecoestimate_result: 7 row(s)") && list.contains("caculatelog=CACULATE_LOG-000001, planprogram=PP-2"), list);
        String result = c.exec("click billno 1");
        assertTrue(result.contains("material=C3") && result.contains("requirebillno=PO-2, requirebillid=82, requireqty=1"), result);
        assertTrue(c.exec("set supplybillno XX").contains("supplybillno=MO-001"));
        // the row's supply bill type (bos_billtype PO-STD of form pm_purorder) opens that bill
        assertTrue(result.contains("requirebilltype=PO-STD"), result);
        String po = c.exec("click requirebillno 0 entryentity");
        assertTrue(po.contains("opened form pm_purorder") && po.contains("pk 82"), po);
        c.exec("close");
        // the header's component list MO-001 opens through its bill type (MO-STD of form pom_mftstock)
        String mo = c.exec("click supplybillno");
        assertTrue(mo.contains("opened form pom_mftstock") && mo.contains("pk 41"), mo);
        c.exec("close");
        c.exec("close");
        c.exec("close");
        assertTrue(c.exec("item bar_viewtask").contains("未找到相应的分布式运算任务"));
        assertTrue(c.exec("click btnviewtask").contains("未找到相应的分布式运算任务"));
    }

    /** Job 18: nothing to export before the run; after it, the selected results are written to the workbook. */
    @Test
    void effectRangeExportWritesWorkbook() throws Exception {
        Console c = new Console("ecoplatform/effectorder.json");
        c.exec(OPEN);
        assertTrue(c.exec("op listexport").contains("暂无数据可以引出"));
        c.exec("tick");
        c.exec("select billlistap 0 1");
        assertTrue(c.exec("op listexport").contains("引出2张单据"));
        c.exec("answer yes");
        try (XSSFWorkbook wb = new XSSFWorkbook(exported(c.exec("tick exprogressbar")).getInputStream())) {
            Sheet sheet = wb.getSheetAt(0);
            StringBuilder all = new StringBuilder();
            sheet.forEach(r -> { r.forEach(cell -> all.append(cell).append('|')); all.append('\n'); });
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            // the requirement of MO-001 for each changed material, met by the purchase order of that material
            // the changed C1 asks for its new quantity 3; run number, unit, attribute, change type and supply status filled
            assertTrue(all.toString().contains("CACULATE_LOG-000001|Range plan|C1|Wheel||Piece|外购件|Org1|3|2024-03-01 00:00:00|MO-001|变更后|Normal|1.0|PO-1"), all.toString());
            assertTrue(all.toString().contains("C3|Bell||Piece|外购件|Org1|1|2024-03-01 00:00:00|MO-001|新增|Normal|1.0|PO-2"), all.toString());
            assertTrue(all.toString().contains("Standard purchase|||||||已审核|"), all.toString());
        }
    }
}
