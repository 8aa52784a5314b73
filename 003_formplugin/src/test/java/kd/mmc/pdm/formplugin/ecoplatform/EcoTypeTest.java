/*
 * Scripts the ECO type list and edit forms through a Console. Running setdefault on a selected
 * list row either refuses the row by its status or asks for confirmation. Answering yes moves
 * isdefault from ET-01 to ET-02.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 21: ECO types are set as default from the list (disabled types refused) and edited. */
class EcoTypeTest {

    @Test
    void setDefaultAndEdit() {
        Console c = new Console("ecoplatform/ecotype.json");
        c.exec("open pdm_ecotype_list");
        // List row 2 holds a type whose status is not usable, so setdefault refuses it.
        c.exec("select billlistap 2");
        assertTrue(c.exec("op setdefault").contains("使用状态不等于可用"));
        c.exec("select billlistap 1");
        assertTrue(c.exec("op setdefault").contains("已设置默认的变更类型“ET-01”"));
        String out = c.exec("answer yes");
        assertTrue(out.contains("number=ET-01, name=Normal, statustype=A, isdefault=false")
                && out.contains("number=ET-02, name=Estimated, statustype=B, isdefault=true"), out);
        c.exec("close");
        c.exec("open pdm_ecotype 2");
        // Setting statustype to A on type 2 is expected to disable estimatestatusday.
        assertTrue(c.exec("set statustype A").contains("estimatestatusday {enable=false}"));
    }
}
