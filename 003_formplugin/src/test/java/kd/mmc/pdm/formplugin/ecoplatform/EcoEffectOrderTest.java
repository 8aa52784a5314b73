package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EcoEffectOrderTest {
    private static final String OPEN = "open pdm_ecoeffectrange entrys=[5000000001,5000000002,5000000003] pentrys=[311]"
        + " orgid=100 changetype=A copentrys=[]";

    /** Job 17: diff rows for the open orders, change bills generated, submitted and audited into the component lists. */
    @Test
    void effectOrdersChangeOpenOrders() {
        Console c = new Console("i9/effectorder.json");
        c.exec(OPEN);
        String grid = c.exec("tab tabap tabpage_effectorder");
        assertTrue(grid.contains("entry entryentity: 4 row(s)"), grid);
        assertTrue(!grid.contains("MO-003"), grid);
        c.exec("select entryentity 0 1");
        assertTrue(c.exec("op changeop").contains("“3”条"));
        String done = c.exec("answer yes");
        assertTrue(done.contains("下游组件数据更新成功") && done.contains("entry entryentity: 1 row(s)"), done);
        DynamicObject mo1 = BusinessDataServiceHelper.loadSingle(41L, "pom_mftstock");
        assertEquals(3, mo1.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("qty").intValue());
        assertEquals(3, mo1.getDynamicObjectCollection("stockentry").size());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(42L, "pom_mftstock").getDynamicObjectCollection("stockentry").size());
        assertTrue(c.exec("open pdm_ecoeffectorderbill_list").contains("1 row(s)"));
    }

    /** Job 19: the effect range run goes through its steps; results listed, the calculation log shows the run. */
    @Test
    void effectRangeRunAndLog() {
        Console c = new Console("i9/effectorder.json");
        c.exec(OPEN);
        String out = c.exec("tick");
        assertTrue(out.contains("正常结束") && out.contains("rows=[") && !out.contains("rows=[]"), out);
        String log = c.exec("op openlog");
        assertTrue(log.contains("需求“4”条") && log.contains("供应“2”条") && log.contains("供需匹配结果共2条"), log);
    }
}
