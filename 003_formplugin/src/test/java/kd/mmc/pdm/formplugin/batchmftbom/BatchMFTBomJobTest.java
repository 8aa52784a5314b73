package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 10: BOMs 001-003 chosen by range, component C1 changed; BOM003 has no C1 and is refused. Update type B
 * builds an ECN, any other type saves the BOMs themselves; each run leaves a log whose detail form shows it.
 */
class BatchMFTBomJobTest {
    private static final String REFUSED = "BOM“BOM003”在生效时间“2024-06-01 00:00:00”点，不存在需要替代的组件“C1”，请检查辅助属性、版本、配置号是否一致。";

    private Console console;

    /** Opens the range form for BOMs 001-003 and one change row on C1, runs it and returns the result message. */
    private String run(String updateType, String changeType, String... rowFields) {
        console = new Console("batchmftbom/batchmftbom.json");
        for (String cmd : new String[] {"open pdm_batchmftbom", "set multype 11", "set updatetype " + updateType,
                "set changetypegroup " + changeType, "set effectivedate 2024-06-01~00:00:00", "click bom_query",
                "select billlistap 0 1 2"}) {
            console.exec(cmd);
        }
        // a new row's invalid date has its default, so adding one tips nothing
        String added = console.exec("addrow entry");
        assertTrue(!added.contains("tip:"), added);
        console.exec("set entrymaterialid 202 0");
        for (String f : rowFields) {
            console.exec("set " + f + " 0");
        }
        assertTrue(console.exec("tab tab_entry tabpage_entrycontrol").contains("flex_entrycontrol {visible=true}"));
        for (String f : new String[] {"entryownertype bos_org", "entryissuemode A", "entryisbackflush A", "entryqtydenominator 1.0"}) {
            console.exec("set " + f + " 0");
        }
        assertTrue(console.exec("click btn_change").contains("确认是否变更?"));
        return console.exec("answer yes");
    }

    /** Each row of the query as its values joined by "/". */
    private static List<String> rows(String entity, String fields) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, fields, null)) {
            List<String> v = new ArrayList<>();
            for (String f : fields.split(",")) {
                v.add(String.valueOf(r.get(f)));
            }
            out.add(String.join("/", v));
        }
        return out;
    }

    /** The log list (one row per BOM of a run) and the detail form opened from a row's content link. */
    private String[] log(int row) {
        return new String[] {console.exec("open pdm_batchmftbomlog"), console.exec("click showcontent " + row)};
    }

    @Test
    void ecnModifyBuildsOneEcoBomPerAcceptedBom() {
        String out = run("B", "B", "entryqtynumerator 5.0");
        assertTrue(out.contains("变更已完成，成功2条，失败1条。") && out.contains("BOM003：" + REFUSED), out);
        // one ECN, one change entry per accepted BOM; each ECO BOM expires the old row (B) and adds the changed one (C)
        assertEquals(1, rows("pdm_bom_eco", "billno").size());
        assertEquals(List.of("BOM001", "BOM002"), rows("pdm_bom_eco", "pentry.pentrybom.number").stream().sorted().toList());
        assertEquals(List.of("1001/B/C1/1", "1001/C/C1/5.0", "1002/B/C1/2", "1002/C/C1/5.0"),
                rows("pdm_ecobom", "bomid,entry.entrymode,entry.entrymaterialid.number,entry.entryqtynumerator"));
        // the BOMs themselves wait for the ECN, which submits and audits
        assertEquals("BOM001/1", rows("pdm_mftbom", "number,entry.entryqtynumerator").get(0));
        console.exec("open pdm_bom_eco " + rows("pdm_bom_eco", "id").get(0));
        assertTrue(console.exec("op submit").contains("billstatus=B"));
        assertTrue(console.exec("op audit").contains("pentryexecstatus=B"));
        // the audit carried the ECN out: each accepted BOM's C1 takes the new numerator
        assertEquals(List.of("BOM001/C1/5.0", "BOM002/C1/5.0", "BOM002/C2/4", "BOM003/C2/3"),
                rows("pdm_mftbom", "number,entry.entrymaterialid.number,entry.entryqtynumerator"));
        String[] log = log(2);
        assertTrue(log[0].contains("list pdm_batchmftbomlog: 3 row(s)") && log[0].contains("changestatus=A, bomnum=BOM001")
                && log[0].contains("changestatus=A, bomnum=BOM002")
                && log[0].contains("changestatus=B, bomnum=BOM003, bommaterialnumber=P1, bomauxpropertyid=0, exeresult=" + REFUSED), log[0]);
        assertTrue(log[1].contains("opened form pdm_batchlogdetail") && log[1].contains("[修改组件]")
                && log[1].contains("组件：C1（Bolt）；entryqtynumerator：5.0；entryqtydenominator：1.0"), log[1]);
        console.exec("close");
        out = console.exec("click bomnum 2");
        assertTrue(out.contains("opened form pdm_mftbom") && out.contains("number=BOM003"), out);
    }

    @Test
    void featureTypeRangeAloneLimitsTheBoms() {
        console = new Console("batchmftbom/batchmftbom.json");
        for (String cmd : new String[] {"open pdm_batchmftbom", "set multype 11", "set featuretypefrom 601"}) {
            console.exec(cmd);
        }
        // no BOM has a row of feature type FT1, so the range lists none
        String out = console.exec("click bom_query");
        assertTrue(out.contains("opened form pdm_batchmftbomrange") && out.contains("billlistap {rows=[]}"), out);
    }

    @Test
    void ecnReplacementExpiresOldComponentAndAddsNew() {
        String out = run("B", "C", "new_entrymaterialid 203", "entryqtynumerator 3.0");
        assertTrue(out.contains("变更已完成，成功2条，失败1条。") && out.contains(REFUSED), out);
        assertEquals(List.of("1001/E/C1/1", "1001/A/C2/3.0", "1002/E/C1/2", "1002/A/C2/3.0"),
                rows("pdm_ecobom", "bomid,entry.entrymode,entry.entrymaterialid.number,entry.entryqtynumerator"));
        assertTrue(log(0)[1].contains("旧组件：C1（Bolt）；新组件：C2（Nut）"));
    }

    @Test
    void directChangeSavesTheBoms() {
        String out = run("A", "B", "entryqtynumerator 5.0");
        assertTrue(out.contains("变更已完成，成功2条，失败1条。") && out.contains("BOM003：修改失败，第1行组件编码[C1]在BOM中不存在。"), out);
        assertEquals(List.of(), rows("pdm_bom_eco", "billno"));
        assertEquals(List.of("BOM001/C1/5.0", "BOM002/C1/5.0", "BOM002/C2/4", "BOM003/C2/3"),
                rows("pdm_mftbom", "number,entry.entrymaterialid.number,entry.entryqtynumerator"));
        String[] log = log(0);
        assertTrue(log[0].contains("changestatus=A, bomnum=BOM001, bommaterialid=301, bommaterialnumber=P1, bomauxpropertyid=0, exeresult=变更成功")
                && log[0].contains("changestatus=B, bomnum=BOM003, bommaterialid=301, bommaterialnumber=P1, bomauxpropertyid=0, exeresult=BOM003：修改失败"), log[0]);
        assertTrue(log[1].contains("[修改组件]"), log[1]);
    }
}
