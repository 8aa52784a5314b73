package kd.mmc.pdm.formplugin.chararule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/**
 * Job 27: a characteristic rule's value is picked in the selector; a new rule's feature value is picked from the value list,
 * its formula auto-created from the conditions (a condition's feature picked by F7) and checked on save.
 */
class CharaRuleTest {
    @Test
    void selectAutoCreateAndSave() {
        Console c = new Console("chararule/chararule.json");
        c.exec("open pdm_chararule 41");
        c.exec("select valueentryentity 0");
        String out = c.exec("dblclick formulavalue 0 valueentryentity");
        assertTrue(out.contains("pkvalue=31, number=COLOR") && out.contains("pkvalue=32, number=SIZE") && !out.contains("OLD"), out);
        assertTrue(c.exec("search searchap SIZ").contains("control entryentity {backcolor #eff3fd=[1]}"));
        c.exec("select entryentity 0");
        out = c.exec("click btn_ok");
        assertTrue(out.contains("formulavalue=COLOR, formvalfeaturedef=31, formulacompare=+"), out);
        // a new rule: its feature value picked from the value list, its conditions typed row by row
        c.exec("open pdm_chararule");
        c.exec("click entryval");
        c.exec("select pdm_featuredefval_f7 1");
        assertTrue(c.exec("op returndata").contains("entryval=[B/Blue], charactdefinit=[Colour], entryvalid=[312]"));
        c.exec("set type '2'");
        for (String cmd : new String[] {"addrow entryentity", "set leftbracket ( 0", "set featureid 31 0", "set value R 0", "set link or 0",
                "addrow entryentity", "f7 featureid 1", "select bos_listf7 1", "op returndata", "set compare > 1", "set value 2 1"}) {
            c.exec(cmd);
        }
        out = c.exec("set rightbracket ) 1");
        assertTrue(out.contains("formula=( COLOR == 'R' or SIZE > 2 ),"), out);
        out = c.exec("op save");
        assertTrue(out.contains("formula=( COLOR == 'R' or SIZE > 2 );") && !out.contains("error"), out);
        c.exec("set leftbracket null 0");
        out = c.exec("op save");
        assertTrue(out.contains("error: 条件中括号不合法，请录入成对的括号。"), out);
        // an opening bracket that no row closes is refused as well
        c.exec("set leftbracket ( 0");
        c.exec("set rightbracket null 1");
        out = c.exec("op save");
        assertTrue(out.contains("error: 条件中括号不合法，请录入成对的括号。"), out);
    }
}
