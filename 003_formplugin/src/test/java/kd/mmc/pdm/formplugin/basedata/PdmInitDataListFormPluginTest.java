package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Console;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job 29: the init-data list writes the preset records of every init item, and a second run overwrites them. */
class PdmInitDataListFormPluginTest {

    private static DynamicObjectCollection query(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[0]);
    }

    @Test
    void initDataTwice() {
        Console c = new Console("initdata/initdata.json");
        c.exec("open pdm_initdata");
        assertTrue(c.exec("op getinititemdata").contains("5 row(s)"));
        c.exec("select list 0 1 2 3 4");
        // Nothing exists yet: item01's scripts write the resource models that item04 builds its plans from.
        assertTrue(c.exec("op initdata").contains("success: 初始化成功。"));

        assertEquals(5, query("pdm_initdata", "id").size());
        for (Object status : query("pdm_initdata", "initstatus").stream().map(d -> d.get("initstatus")).toArray()) {
            assertEquals("B", status);
        }
        // item02/03: private copies of the preset configurations, with the preset entries
        DynamicObjectCollection biz = QueryServiceHelper.query("mrp_bizplanconfig", "number,entryentity.algo algo",
                new QFilter[] {new QFilter("number", "=", "eco_eatimate_bizset_init")});
        assertEquals(2, biz.size());
        assertEquals("ecoestimate_getrequire_S", biz.get(0).getString("algo"));
        assertEquals(4, query("mrp_calplanconfig", "id").size());
        // item04: two audited plan programs from item01's rows, the effect-range one with its three ECO demand sources
        DynamicObjectCollection plans = QueryServiceHelper.query("pdm_planprogram_eco",
                "number,status,entryentity.entrydemandtype demandtype,entryentity.entrydemandsrc src",
                new QFilter[] {new QFilter("number", "=", "effectrange_programplan_init")});
        assertEquals(3, plans.size());
        assertEquals("C", plans.get(0).getString("status"));
        assertEquals("pdm_eco", plans.get(0).getString("src"));
        assertEquals(1, plans.stream().filter(p -> "B".equals(p.getString("demandtype"))).count());
        // the estimate plan's supply rows: the stock bills the large-text scripts set
        assertEquals(2, QueryServiceHelper.query("pdm_planprogram_eco", "scentryentity.entrysupplyres src",
                new QFilter[] {new QFilter("scentryentity.entrysupplyres", "like", "%mftstock")}).size());
        // item05: the two system default match dimensions
        assertEquals(2, QueryServiceHelper.query("pdm_ecorequirefilter", "id",
                new QFilter[] {new QFilter("sysdefault", "=", Boolean.TRUE)}).size());
        // item01: the given SQL stamped the modifier on the preset rows
        try (DataSet ds = DB.queryDataSet("t", new DBRoute("scm"),
                "select FMODIFIERID from T_MRP_BFTRANSFER where FNUMBER = ?", new Object[] {"er_s_r_S"})) {
            assertEquals(1L, ds.next().getLong("FMODIFIERID"));
        }

        // Second run: the items are already done, so the plug-in warns, and the run overwrites without duplicates.
        c.exec("select list 0 1 2 3 4");
        assertTrue(c.exec("op initdata").contains("检查项点[评估方案初始化]已经进行了初始化"));
        assertTrue(c.exec("answer yes").contains("success: 初始化成功。"));
        assertEquals(2, query("pdm_planprogram_eco", "id").size());
        assertEquals(4, query("mrp_bizplanconfig", "id").size());
        assertEquals(2, query("pdm_ecorequirefilter", "id").size());
        assertEquals(14, query("mrp_resource_dataconfig", "id").size());
    }
}
