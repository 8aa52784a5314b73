/*
 * Checks that a feature rule formula built from condition rows has the expected text and is
 * accepted by the formula evaluator. The helper row adds one condition row and attaches a feature
 * object only when a feature number is given, so a row without a feature can be tested too.
 */
package kd.mmc.pdm.business.proconfig.charaRule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

class CharaRuleAutoCreateBusinessTest {

    /** Rows without a feature are skipped; a row's link joins it to the next row (and by default); text values are quoted. */
    @Test
    void formulaBuiltFromConditionRowsReadsBackInTheEvaluator() {
        DynamicObjectCollection rows = new DynamicObject().getDynamicObjectCollection("entryentity");
        // The second row has no feature and is skipped, so its "or" link is lost. The SIZE row has
        // no link and joins NUM with "and". The NUM row has no compare and comes out as "==".
        row(rows, "COLOR", "(", "==", "R", null, "or");
        row(rows, null, null, "==", "X", null, "or");
        row(rows, "SIZE", null, ">", "2", ")", null);
        row(rows, "NUM", null, null, "-1.5", "", "and");
        String formula = CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(rows);
        // The text value R is quoted, while 2 and -1.5 stay bare.
        assertEquals("( COLOR == 'R' or SIZE > 2 ) and NUM == -1.5", formula);
        Map<String, List<Object>> values = Map.of("COLOR", Arrays.asList("B"), "SIZE", Arrays.asList("3"),
                "NUM", Arrays.asList("-1.50"));
        // The values are COLOR B, SIZE 3 and NUM -1.50. COLOR == 'R' fails but SIZE > 2 holds, so
        // the bracket is true, and -1.50 equals -1.5 by value, so the result is true.
        assertEquals(true, PDMFormulaRunBusiness.getInstance().runFormula("1", Collections.singleton(formula), values));
        // An empty row set gives an empty formula.
        assertEquals("", CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(new DynamicObjectCollection()));
    }

    private static void row(DynamicObjectCollection rows, String feature, String left, String compare, String value,
            String right, String link) {
        DynamicObject row = rows.addNew();
        if (feature != null) {
            DynamicObject f = new DynamicObject();
            f.set("number", feature);
            row.set("featureid", f);
        }
        row.set("leftbracket", left);
        row.set("compare", compare);
        row.set("value", value);
        row.set("rightbracket", right);
        row.set("link", link);
    }
}
