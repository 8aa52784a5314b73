/*
 * Checks the validation texts of CheckBOMUtils for step-quantity rows, fixed-quantity denominators
 * and whole component rows. Each failed rule adds one sentence that names the row number passed
 * in. Several failures therefore come back joined in one string, and an empty string means the row
 * passed.
 */
package kd.mmc.pdm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class CheckBOMUtilsTest {

    @Test
    void quantityRules() {
        DynamicObject step = new DynamicObject();
        step.set("entryqtytype", "C");
        // Type C with no step rows yields only the empty-steps message.
        assertEquals("第1行组件为阶梯用量，阶梯用量不能为空。", CheckBOMUtils.qtyEntryValidate(step, 1));
        DynamicObjectCollection steps = step.getDynamicObjectCollection("qtyentry");
        step(steps, 10, 5, 1); // start above end
        step(steps, 10, 0, 0); // open end is fine, zero denominator is not
        step(steps, 5, 10, 2);
        // Step rows are reported by their place in the step list; step 3 (5 to 10, denominator 2)
        // adds nothing.
        assertEquals("第2行组件阶梯用量第1行起始批量大于截止批量。第2行组件阶梯用量第2行分母不能为0。",
                CheckBOMUtils.qtyEntryValidate(step, 2));

        DynamicObject fixed = new DynamicObject();
        fixed.set("entryqtytype", "B");
        assertEquals("", CheckBOMUtils.qtyEntryValidate(fixed, 3)); // no denominator field: not checked
        fixed.set("entryqtydenominator", BigDecimal.ZERO);
        // Zero fails, and 0.5 then shows that fractional denominators are accepted.
        assertEquals("第3行组件用量分母不能为0。", CheckBOMUtils.qtyEntryValidate(fixed, 3));
        fixed.set("entryqtydenominator", new BigDecimal("0.5"));
        assertEquals("", CheckBOMUtils.qtyEntryValidate(fixed, 3));
    }

    /** A BOM component row: material first, then quantity, dates and (for version BOMs) the material version. */
    @Test
    void componentRowRules() {
        DynamicObject entry = new DynamicObject();
        entry.set("entryqtydenominator", BigDecimal.ZERO);
        // The zero denominator would also fail here, but without a material only the code message
        // is returned, so the other checks are skipped.
        assertEquals("第4行组件编码不能为空。", CheckBOMUtils.checkEntry(entry, true, 4, null));

        DynamicObject material = new DynamicObject();
        material.set("isenablematerialversion", true);
        entry.set("entrymaterial", material);
        entry.set("entryvaliddate", new Date(2000));
        entry.set("entryinvaliddate", new Date(1000));
        // With a material set, all three failures are reported in this order: denominator, dates,
        // version.
        assertEquals("第4行组件用量分母不能为0。第4行组件生效日期不能晚于失效日期。第4行组件启用了物料版本，版本不能为空。",
                CheckBOMUtils.checkEntry(entry, true, 4, null));
        entry.set("entryqtydenominator", BigDecimal.ONE);
        entry.set("entryinvaliddate", new Date(2000)); // same day is allowed
        // With the second argument false the version check is skipped; with true it passes once
        // any version object is set.
        assertEquals("", CheckBOMUtils.checkEntry(entry, false, 4, null));
        entry.set("entryversion", new DynamicObject());
        assertEquals("", CheckBOMUtils.checkEntry(entry, true, 4, null));
    }

    /**
     * Appends one step row with its start batch, end batch and denominator.
     */
    private static void step(DynamicObjectCollection steps, int start, int end, int denominator) {
        DynamicObject row = steps.addNew();
        row.set("qtyentrybatchstartqty", BigDecimal.valueOf(start));
        row.set("qtyentrybatchendqty", BigDecimal.valueOf(end));
        row.set("qtyentryqtydenominator", BigDecimal.valueOf(denominator));
    }
}
