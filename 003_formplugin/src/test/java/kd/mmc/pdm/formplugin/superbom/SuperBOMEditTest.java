/*
 * Edits a super BOM through a console. The component lookup leaves out configured and option-class
 * materials. A quantity is turned into a numerator by dividing it by the denominator. Switching an
 * entry's type clears its material. On the option-control tab, a minimum above the maximum blocks
 * moving to the next entry, and the option settings survive a save and reopen.
 */
package kd.mmc.pdm.formplugin.superbom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

class SuperBOMEditTest {

    @Test
    void editsOptionClassEntriesAndSaves() {
        Console c = new Console("superbom/superbom.json");
        String list = c.exec("open pdm_superbom_list");
        assertTrue(list.contains("list pdm_mftbom: 1 row(s)") && list.contains("material=CAR, number=SBOM-CAR"), list);
        c.exec("open pdm_superbom 1");
        // a configured header material: its configured and option-class components stay out of the lookup
        String f7 = c.exec("f7 entrymaterial 0");
        assertTrue(f7.contains("filtered by [configproperties not in ('3','2')]") && f7.contains("list bd_materialmftinfo: 2 row(s)"), f7);
        c.exec("close");
        c.exec("set entryqtydenominator 3 0");
        // With the denominator set to 3 first, a quantity of 10 gives 10 / 3 = 3.33…, which is
        // stored as 3.4.
        String out = c.exec("set entryqty 10 0");
        assertTrue(out.contains("entryqtydenominator=3, entryqtynumerator=3.4"), out); // kg: 1 place, rounded up
        // Switching row 0 to type B drops its material, which the check on BOLT's absence shows.
        out = c.exec("set entrytype B 0");
        assertTrue(out.contains("[0] id=101, seq=1, entrytype=B") && !out.contains("entrymaterial=BOLT"), out);
        c.exec("set entryqty 10 1");
        out = c.exec("set entrymaterial 13 1");
        assertTrue(out.contains("[1] id=102, entryunit=kg, entrymaterial=BOLT"), out);
        c.exec("select entry 1");
        c.exec("tab tab_entry tabpage_matchctlentry");
        // Turning on quantity control starts both the minimum and the maximum at 10, the row's
        // quantity.
        out = c.exec("set qtyopt_optctl true");
        assertTrue(out.contains("qtyopt=true, minqtyopt=10, maxqtyopt=10"), out);
        c.exec("set minqtyopt_optctl 12");
        // A minimum of 12 against a maximum of 10 cancels the move to the next entry, and the
        // message names the second component row.
        out = c.exec("op nextentry");
        assertTrue(out.contains("组件第2行,选配控制“最小数量”大于“最大数量”。") && out.contains("cancelled"), out);
        c.exec("set minqtyopt_optctl 5");
        c.exec("set opt_optctl true");
        c.exec("set preferopt_optctl true");
        c.exec("op save");
        // Reopening shows what was saved: row 0 keeps the numerator 3.4 without preference, and
        // row 1 keeps its option control with minimum 5 and maximum 10.
        out = c.exec("open pdm_superbom 1");
        assertTrue(out.contains("entryqtynumerator=3.4, preferopt=false")
                && out.contains("opt=true, qtyopt=true, minqtyopt=5, maxqtyopt=10, preferopt=true"), out);
    }
}
