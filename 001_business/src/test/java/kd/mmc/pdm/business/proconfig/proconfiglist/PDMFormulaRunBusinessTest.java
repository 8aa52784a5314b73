package kd.mmc.pdm.business.proconfig.proconfiglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Selected values: COLOR R and G (two values), SIZE 10, A 1, B 0. */
class PDMFormulaRunBusinessTest {

    private static final Map<String, List<Object>> VALUES = Map.of("COLOR", Arrays.asList("R", "G"),
            "SIZE", Collections.singletonList("10"), "A", Collections.singletonList("1"), "B", Collections.singletonList(0));

    private static Object run(String... formulas) {
        return PDMFormulaRunBusiness.getInstance().runFormula("1", new LinkedHashSet<>(Arrays.asList(formulas)), VALUES);
    }

    @Test
    void andBindsTighterThanOrAndBracketsRegroup() {
        assertEquals(true, run("A == 1 or B == 2 and SIZE == 3"));
        assertEquals(false, run("( A == 1 or B == 2 ) and SIZE == 3"));
        assertEquals(true, run("(A==1||B==2)&&!(SIZE<10)"));
        assertEquals(false, run("not ( A = 1 )"));
    }

    @Test
    void numbersCompareByValueAndTextByCharacters() {
        assertEquals(true, run("SIZE > 9")); // as text "10" would sort before "9"
        assertEquals(true, run("SIZE == 10.0"));
        assertEquals(true, run("B >= -1"));
        assertEquals(true, run("COLOR < 'S'"));
        assertEquals(false, run("COLOR == 'r'"));
    }

    /** A feature with several values passes "==" if any value matches; "!=" only if none does; a missing feature matches nothing. */
    @Test
    void multiValueAndMissingFeatures() {
        assertEquals(true, run("COLOR == \"G\""));
        assertEquals(false, run("COLOR != 'R'"));
        assertEquals(true, run("COLOR <> 'B'"));
        assertEquals(false, run("WIDTH == 'R'"));
        assertEquals(true, run("WIDTH != 'R'"));
    }

    /** Every formula of the set must hold; a formula that cannot be read, or another formula type, gives no answer (null). */
    @Test
    void formulaSetsAndUnreadableFormulas() {
        assertEquals(true, run("A == 1", " "));
        assertEquals(false, run("A == 1", "B == 1"));
        assertEquals(true, PDMFormulaRunBusiness.getInstance().runFormula("1", null, VALUES));
        assertNull(PDMFormulaRunBusiness.getInstance().runFormula("2", Collections.singleton("A == 1"), VALUES));
        for (String bad : new String[] {"A ==", "( A == 1", "A == 1 )", "A ~ 1", "A == 1 B == 1", "A > == 1"}) {
            assertNull(run(bad), bad);
        }
    }
}
