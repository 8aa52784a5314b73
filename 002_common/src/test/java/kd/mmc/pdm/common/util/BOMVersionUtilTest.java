/*
 * Exercises BOMVersionUtil against the store loaded from common/bomversion.json. The store is
 * reloaded before each test and cleared after it, so versions made in one test do not leak into
 * the next. The tests cover choosing the next free version under a rule, whether a name is already
 * used, and date parsing in several patterns. They also cover batch creation of versions for an
 * ECN, including rollback when one material has none left. The rows helper builds product entry
 * rows that all point at one BOM of org 100.
 */
package kd.mmc.pdm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rule R1 has entries A (seq 1), B (seq 2), C (seq 3) stored out of order; M01 uses A, M03 uses all three, M02 uses X of R2. */
class BOMVersionUtilTest {

    @BeforeEach
    void load() {
        Store.load("common/bomversion.json");
    }

    @AfterEach
    void reset() {
        // createBomVersionByECN writes to the store, so without this reset the later
        // getAutoVersion results would depend on the order the tests run in.
        Store.reset();
    }

    @Test
    void nextVersionIsLowestSeqNotUsedByTheMaterialUnderTheRule() {
        // The arguments are org 100, material 11 (M01) and rule 1. M01 already uses A (seq 1), so
        // B (seq 2) is next, and 12 is the id of that B entry.
        assertEquals("B", BOMVersionUtil.getAutoVersion(100L, 11L, 1L));
        assertEquals(12L, BOMVersionUtil.getAutoVersionId(100L, 11L, 1L));
        assertEquals("A", BOMVersionUtil.getAutoVersion(100L, 12L, 1L)); // X under R2 does not count
        // M03 (13) uses A, B and C, so null is returned instead of an exception.
        assertNull(BOMVersionUtil.getAutoVersion(100L, 13L, 1L));
        // Arguments are rule, material and name: M01 uses A under rule 1, B is unused there, and A
        // is unused under rule 2.
        assertTrue(BOMVersionUtil.isQuoteVersion(1L, 11L, "A"));
        assertFalse(BOMVersionUtil.isQuoteVersion(1L, 11L, "B"));
        assertFalse(BOMVersionUtil.isQuoteVersion(2L, 11L, "A"));
        assertTrue(BOMVersionUtil.isQuoteVersion(null, 11L, "B")); // incomplete input counts as quoted
        assertTrue(BOMVersionUtil.isQuoteVersion(1L, 11L, " "));
    }

    @Test
    void dateTextInAnyListedPatternParsesToTheSameDay() throws ParseException {
        // Each date-only pattern must resolve to the same local midnight.
        long day = BOMVersionUtil.parseDate("2024-03-05").getTime();
        assertEquals(day, BOMVersionUtil.parseDate("2024/03/05").getTime());
        assertEquals(day, BOMVersionUtil.parseDate("20240305").getTime());
        // 37200000 ms is 10 h 20 min (10 × 3600000 + 20 × 60000), added to that midnight.
        assertEquals(day + 37200000L, BOMVersionUtil.parseDate("2024-03-05 10:20").getTime());
        assertNull(BOMVersionUtil.parseDate(null));
        // Only null gives null; text in an unlisted pattern raises ParseException.
        assertThrows(ParseException.class, () -> BOMVersionUtil.parseDate("05.03.2024"));
    }

    /** Batch creation by ECN: one version per material and ECN under the default rule; a failure deletes what the call made. */
    @Test
    void versionsCreatedByEcnAndRolledBackOnFailure() throws ParseException {
        DynamicObject m1 = BusinessDataServiceHelper.loadSingle(11L, "bd_material");
        DynamicObject m2 = BusinessDataServiceHelper.loadSingle(12L, "bd_material");
        DynamicObject m3 = BusinessDataServiceHelper.loadSingle(13L, "bd_material");
        // M01 appears twice and the M02 row is given a version below, so the call should make
        // exactly one version.
        DynamicObjectCollection rows = rows(m1, m1, m2);
        rows.get(2).set("pentrynewversion", new DynamicObject()); // already has a new version: skipped
        // An empty string means success; failures come back as message text, not as exceptions.
        assertEquals("", BOMVersionUtil.createBomVersionByECN(Arrays.asList(0, 1, 2), rows, "ECN-1"));
        DynamicObjectCollection made = QueryServiceHelper.query("bd_bomversion_new", "material,name,number,invaliddate,status",
                new QFilter[] {new QFilter("ecnbillno", "=", "ECN-1")});
        assertEquals(1, made.size());
        DynamicObject v = made.get(0);
        assertEquals(11L, v.getLong("material"));
        assertEquals("B", v.getString("name"));
        // The number joins material, rule and version name with hyphens; the version is created in
        // status C with invalid date 2999-12-31.
        assertEquals("M01-R1-B", v.getString("number"));
        assertEquals("C", v.getString("status"));
        assertEquals(BOMVersionUtil.parseDate("2999-12-31"), v.getDate("invaliddate"));
        // M01 now holds A and B, so C becomes its next free version.
        assertEquals("C", BOMVersionUtil.getAutoVersion(100L, 11L, 1L));

        // M02 gets A first, then M03 has no free version: the error is returned and M02's new version is deleted
        assertEquals("无可用版本号，不允许创建BOM版本。",
                BOMVersionUtil.createBomVersionByECN(Arrays.asList(0, 1), rows(m2, m3), "ECN-2"));
        // The rollback is checked two ways: no next version is found for M02 by ECN-2, and A is
        // free again for M02.
        assertNull(BOMVersionUtil.getNextVersionByECN(null, m2, "ECN-2"));
        assertEquals("A", BOMVersionUtil.getAutoVersion(100L, 12L, 1L));
        // With a null first argument the call must throw KDBizException instead of returning text.
        assertThrows(KDBizException.class, () -> BOMVersionUtil.autoCreateBOMVersion(null, m1, null, null, null, "E"));
    }

    /**
     * All rows share one BOM object whose createorg is org 100, which matches the org passed to
     * getAutoVersion above.
     */
    private static DynamicObjectCollection rows(DynamicObject... materials) {
        DynamicObject bom = new DynamicObject();
        bom.set("createorg", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        // The collection comes from a throwaway parent, so rows are built without loading any
        // stored bill.
        DynamicObjectCollection rows = new DynamicObject().getDynamicObjectCollection("pentryentity");
        for (DynamicObject m : materials) {
            DynamicObject row = rows.addNew();
            row.set("proentrymaterialid", m);
            row.set("pentrybom", bom);
        }
        return rows;
    }
}
