/*
 * Assigns maintenance people to tool requirement card entries, from the card and from the list.
 * Assigning with nothing selected, or confirming with no person, is refused. Confirming fills
 * muluser on the selected entries only. Entries that already have people ask before being
 * reassigned. Unassign clears the users of the cards picked in the list.
 */
package kd.mmc.pdm.formplugin.workcard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

class ToolRequireCardTest {

    @Test
    void assignsAndUnassignsPeopleFromTheCardAndTheList() {
        Console c = new Console("workcard/toolcard.json");
        c.exec("open pdm_toolrequirecard 1");
        assertTrue(c.exec("op assign").contains("请选择需要执行的工卡。"));
        c.exec("select entryentity 0");
        c.exec("op assign");
        assertTrue(c.exec("click btnok").contains("维护人员不能为空。"));
        c.exec("set maintenanceperson 11,12");
        String out = c.exec("click btnok");
        // Only the selected row 0 takes both people; row 1 still shows u11, which it already had.
        assertTrue(out.contains("[0] id=101, moduser=admin, muluser=[u11, u12]") && out.contains("[1] id=102, muluser=[u11], seq=2"), out);
        c.exec("select entryentity 0 1");
        assertTrue(c.exec("op assign").contains("TC-001：已分配，是否重新分配？"));
        c.exec("answer yes");
        c.exec("set maintenanceperson 12");
        out = c.exec("click btnok");
        // Reassigning replaces the people rather than adding to them, so both rows end with only
        // u12.
        assertTrue(out.contains("id=101, moduser=admin, muluser=[u12]") && out.contains("id=102, moduser=admin, muluser=[u12]"), out);
        c.exec("close");
        c.exec("open pdm_toolrequirecard_list");
        c.exec("select list 2");
        c.exec("op assign");
        c.exec("set maintenanceperson 11");
        out = c.exec("click btnok");
        // Assigning from the list touches only card 2's entry; card 1's entry 102 keeps u12.
        assertTrue(out.contains("(id=2, billno=TC-002, source=A) id=201, moduser=admin, muluser=[u11]")
                && out.contains("id=102, moduser=admin, muluser=[u12]"), out);
        c.exec("select list 1 2");
        out = c.exec("op unassign");
        // Both cards' entries now show no muluser between moduser and seq.
        assertTrue(out.contains("id=201, moduser=admin, seq=1") && out.contains("id=102, moduser=admin, seq=2"), out);
    }
}
