package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * BOM versions of material 11 on search day 2024-01-10: 201 (from 01-03), 202 (from 01-08), 203 disabled, 204 not
 * audited, 206 ended on 01-10; material 12 has 205, effective from 01-10; material 13 has 200, effective from 01-10.
 */
class BomSearchBusinessTest {
    private static final Date DAY = Store.toDate("2024-01-10");
    private static final Set<Long> ALL = Set.of(201L, 202L, 203L, 204L, 205L, 206L);

    @BeforeEach
    void load() {
        Store.load("business/bomversions.json");
    }

    @AfterEach
    void reset() {
        Store.reset();
    }

    @Test
    void effectiveVersionsOnTheSearchDay() {
        assertEquals(Set.of(201L, 202L, 205L), BOMVersionFilterBusiness.getIsEnableVersionIdSet(ALL, DAY));
        assertTrue(BOMVersionFilterBusiness.isVerEnable(205L, DAY, "")); // effective from that day
        assertFalse(BOMVersionFilterBusiness.isVerEnable(206L, DAY, "")); // ended that day
        Map<Long, List<Long>> byMaterial = BOMVersionFilterBusiness.getNewBomVersionIdList(ALL, DAY);
        assertEquals(Map.of(11L, Arrays.asList(202L, 201L), 12L, Arrays.asList(205L)), byMaterial);
        // the row-set form leaves unaudited/disabled versions out and takes the effective day in
        Map<Long, Boolean> rows = BOMVersionFilterBusiness.isVerEnable(rows("entryversion", 201L, 205L, 203L, 0L), DAY, "");
        assertEquals(Map.of(201L, true, 205L, true), rows);
    }

    /** Among a material's versions, the one whose effective date lies closest before the search day. */
    @Test
    void latestVersionOfAMaterial() {
        List<Map<String, Object>> data = rows("bomVer", 201L, 202L, 203L, 204L, 206L, 0L);
        assertEquals(202L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(data, DAY, ""));
        assertEquals(201L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(data, DAY, "", Set.of(201L)));
        assertEquals(203L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(data, DAY, "", Set.of(201L, 203L)));
        assertEquals(0L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows("bomVer", 0L), DAY, ""));
        // 200, effective on the search day itself (gap 0), is read before 201 and stays chosen
        assertEquals(200L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows("bomVer", 200L, 201L), DAY, ""));
        assertEquals(200L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows("bomVer", 200L, 201L), DAY, "", Set.of(200L, 201L)));
        List<Map<String, Object>> kept = BOMVersionFilterBusiness.versionFilter(data, 202L, DAY, "");
        assertEquals(1, kept.size());
        assertEquals(202L, kept.get(0).get("bomVer"));
    }

    /** Unit rules are keyed from-to (material-unit for multi-units); zero denominators and non-fixed conversions are left out. */
    @Test
    void unitConversionRules() {
        BomUnitConvertBusiness b = new BomUnitConvertBusiness();
        Map<String, DynamicObject> rules = b.getAllCommonConvertRule();
        assertEquals(Set.of("5-9", "9-5"), rules.keySet());
        assertEquals(new BigDecimal("0.3333333333"), b.convert(rules.get("5-9"), BigDecimal.TEN));
        assertEquals(0, new BigDecimal("3").compareTo(b.convert(rules.get("9-5"), BigDecimal.TEN)));
        assertEquals(BigDecimal.TEN, b.convert(null, BigDecimal.TEN));
        Map<String, DynamicObject> multi = b.getMultiTypeUnit(Set.of(7L, 8L));
        assertEquals(Set.of("100-7"), multi.keySet());
        assertEquals(0, new BigDecimal(12).compareTo(b.convert(multi.get("100-7"), null)));
        assertTrue(b.getMultiTypeUnit(Set.of()).isEmpty());
    }

    private static List<Map<String, Object>> rows(String field, Long... ids) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> row = new HashMap<>();
            row.put(field, id);
            rows.add(row);
        }
        return rows;
    }
}
