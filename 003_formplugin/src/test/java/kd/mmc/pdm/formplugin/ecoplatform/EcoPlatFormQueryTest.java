package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs 15 and 16: the ECO platform lists the change entries of the org's ECO bills, and exports them. */
class EcoPlatFormQueryTest {

    @Test
    void queryListsBomAndRouteEntries() {
        Console c = new Console("ecoplatform/platform.json");
        assertTrue(c.exec("open pdm_eco_changeplatform").contains("请先录入变更对象"));
        c.exec("set changetype_filter 'A,B'");
        String out = c.exec("query");
        // ECO-004 belongs to org 200; the after row (mode C) is joined to its before row
        assertTrue(out.contains("entryentitys: 4 row(s)") && !out.contains("ECO-004"), out);
        assertTrue(out.contains("ecoentryid=30011") && out.contains("operationno=0010"), out);
        assertTrue(out.contains("beforematerial=M-33, aftermaterial=M-34") && out.contains("ecoentryafterid=20013"), out);
        assertTrue(out.contains("remainderqty=6") && out.contains("progress=40"), out);
    }

    @Test
    void exportAllWritesTheQueriedRows() throws Exception {
        Console c = new Console("ecoplatform/platform.json");
        c.exec("open pdm_eco_changeplatform");
        assertTrue(c.exec("op exportall").contains("请先进行查询后再执行全部引出操作"));
        c.exec("set changetype_filter 'A'");
        c.exec("query");
        assertTrue(c.exec("op exportall").contains("确认导出“3”条数据"));
        c.exec("answer yes");
        try (XSSFWorkbook wb = new XSSFWorkbook(EcoEffectOrderTest.exported(c.exec("tick exprogressbar")).getInputStream())) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            StringBuilder all = new StringBuilder();
            sheet.forEach(r -> r.forEach(cell -> all.append(cell).append('|')));
            assertTrue(all.toString().contains("ECO-002") && all.toString().contains("ECO-001") && !all.toString().contains("ECO-003"), all.toString());
            // every grid column, reference and quantity columns too
            assertTrue(Pattern.compile("\\|beforematerial\\|.*\\|parentmaterial\\|.*\\|useqty\\|progress\\|remainderqty\\|").matcher(all).find()
                    && all.toString().contains("|Bearing|") && all.toString().contains("|4|40|6|"), all.toString());
            // text, combo, date and fraction columns as well, each with its control class in the metadata
            assertTrue(Stream.of("billstatus", "changetype", "entryrefno", "createtime", "entryqtynumerator")
                    .allMatch(k -> all.toString().contains("|" + k + "|")) && all.toString().contains("|R1|"), all.toString());
        }
        // the grid's own export, renamed by EcoBomPlatEntryEntityExportPlugin
        assertTrue(c.exec("tick exprogressbar").contains("closed form pdm_effectrange_export"));
        assertEquals("引出数据_工程变更控制平台.xlsx", EcoEffectOrderTest.exported(c.exec("op exportentry")).getName());
    }
    @Test
    void rowOperationsChangeTheStore() {
        Console c = new Console("ecoplatform/platform.json");
        c.exec("open pdm_eco_changeplatform");
        c.exec("set changetype_filter 'A,B'");
        c.exec("query");
        c.exec("select entryentitys 2");
        assertTrue(c.exec("op deleteeco").contains("第“3”行单据“ECO-001”不是暂存状态"));
        c.exec("select entryentitys 1");
        String out = c.exec("op submiteco");
        assertTrue(out.contains("提交成功") && out.contains("billstatus=B, entrymode=E"), out);
        assertTrue(c.exec("op handestimateend").contains("“ECO-002”不是审核状态"));
        c.exec("select entryentitys 2 3");
        out = c.exec("op handestimateend");
        assertTrue(out.contains("手工评估已成功完成"), out);
        // the refreshed grid reads the entry rows that the plug-in updated through the view pdm_ecobom_entryf7
        assertTrue(Pattern.compile("ecoentryid=20011,[^\\n]*estimatestatus=C").matcher(out).find()
                && Pattern.compile("ecoentryid=20012,[^\\n]*estimatestatus=C").matcher(out).find()
                && Pattern.compile("ecoentryid=20021,[^\\n]*estimatestatus=A").matcher(out).find(), out);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(2001L, "pdm_ecobom").getDynamicObjectCollection("entry").get(1).getString("estimatestatus"));
        out = c.exec("click changedetails 2 entryentitys");
        assertTrue(out.contains("list pdm_ecochangelog: 1 row(s)") && out.contains("bomecoid=1001, ecobomentryid=20011"), out);
    }

    /** Answering No to the implementation time question keeps the new change type on the row and its product entry's rows. */
    @Test
    void ecoTypeChangeKeptWithoutTimeUpdate() {
        Console c = new Console("ecoplatform/platform.json");
        c.exec("open pdm_eco_changeplatform");
        c.exec("set changetype_filter 'A,B'");
        c.exec("query");
        c.exec("set ecotype 2 2");
        assertTrue(c.exec("set ecotype 3 2").contains("是否将组件实施时间更新为产品信息生效时间"));
        String out = c.exec("answer no");
        assertTrue(Pattern.compile("ecotype=ET-03, seq=3,[^\\n]*\\n[^\\n]*ecotype=ET-03, seq=4,").matcher(out).find(), out);
    }

    /** Job 15 with an ECO type that updates orders: the save's key check runs in a rolled-back transaction, then the order changes are made. */
    @Test
    void saveGeneratesOrderChanges() {
        Console c = new Console("ecoplatform/autoorder.json");
        c.exec("open pdm_eco_changeplatform");
        c.exec("set changetype_filter 'A,B'");
        c.exec("query");
        for (int row : new int[] {0, 2, 3}) {
            c.exec("set acttime 2026-02-01 " + row);
        }
        c.exec("select entryentitys 0 2 3");
        assertTrue(c.exec("op updatebomdata").contains("更新数据成功"));
        String out = c.exec("open pom_mftstock 41");
        assertTrue(out.contains("stockentry: 2 row(s)") && out.contains("material=M-32") && out.contains("material=M-34") && !out.contains("M-33"), out);
    }
}
