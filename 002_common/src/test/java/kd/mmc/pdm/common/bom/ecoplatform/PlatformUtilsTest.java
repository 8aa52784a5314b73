/*
 * Checks static helpers of PlatformUtils used on the ECO platform. These cover parsing an id-list
 * text into a Long set and deciding whether old and new values differ. They also cover joining and
 * splitting a key made of an entry id and a group number, and quoting exported text that would
 * start a spreadsheet formula. Each test feeds literals and compares results, with no setup or
 * shared state.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PlatformUtilsTest {

    @Test
    void idListTextParsesInBracketQuotedAndPlainForms() {
        // Brackets, quotes, surrounding spaces and a trailing comma are expected to be ignored,
        // while a non-numeric item must raise NumberFormatException.
        assertEquals(Set.of(1L, 2L), PlatformUtils.ParseStringToLongSet("[1, 2]"));
        assertEquals(Set.of(3L, 4L), PlatformUtils.ParseStringToLongSet(" \"3\",4 ,"));
        assertTrue(PlatformUtils.ParseStringToLongSet(" ").isEmpty());
        assertTrue(PlatformUtils.ParseStringToLongSet("[]").isEmpty());
        assertThrows(NumberFormatException.class, () -> PlatformUtils.ParseStringToLongSet("[1, x]"));
    }

    /** Null, blank and false read as "no value" when old and new ECO values are compared. */
    @Test
    void diffRulesTreatMissingValuesAlike() {
        // Strings are compared after trimming and with case counted, so null equals blank but "A"
        // differs from "a".
        assertFalse(PlatformUtils.isDiffString(null, "  "));
        assertFalse(PlatformUtils.isDiffString(" A", "A "));
        assertTrue(PlatformUtils.isDiffString("A", "a"));
        // A null Boolean matches false but not true.
        assertFalse(PlatformUtils.isDiffBoolean(null, false));
        assertTrue(PlatformUtils.isDiffBoolean(null, true));
        assertFalse(PlatformUtils.isDiffDate(null, null));
        assertTrue(PlatformUtils.isDiffDate(null, new Date(0)));
        // Dates are expected to match by millisecond value even when one is a java.sql.Timestamp.
        assertFalse(PlatformUtils.isDiffDate(new Date(5), new java.sql.Timestamp(5)));
        DynamicObject a = new DynamicObject();
        a.set("id", 7L);
        DynamicObject b = new DynamicObject();
        b.set("id", "7");
        // Objects are compared by id, so a Long 7 and a String "7" are expected to match.
        assertFalse(PlatformUtils.isDiffDynamicObject(a, b));
        assertTrue(PlatformUtils.isDiffDynamicObject(a, null));
    }

    @Test
    void unionKeySplitsBackIntoEntryIdAndGroupNo() {
        // The group number "G_2" itself holds an underscore, so splitting must happen at the first
        // underscore only; a key with no underscore gives the id and an empty group.
        String key = PlatformUtils.getUnionString(1001L, "G_2");
        assertEquals("1001_G_2", key);
        assertEquals(1001L, PlatformUtils.getEcoBomId(key));
        assertEquals("G_2", PlatformUtils.getGroupNo(key));
        assertEquals(1002L, PlatformUtils.getEcoBomId("1002"));
        assertEquals("", PlatformUtils.getGroupNo("1002"));
    }

    @Test
    void exportedTextStartingLikeAFormulaIsQuotedButNegativeNumbersAreNot() {
        // A leading =, @ or - gets a single quote in front, but a negative number keeps its minus
        // sign and an = inside the text is left alone.
        assertEquals("'=SUM(A1)", PlatformUtils.excelCSVChar("=SUM(A1)"));
        assertEquals("'@x", PlatformUtils.excelCSVChar("@x"));
        assertEquals("'-x", PlatformUtils.excelCSVChar("-x"));
        assertEquals("-1.5", PlatformUtils.excelCSVChar("-1.5"));
        assertEquals("A=1", PlatformUtils.excelCSVChar("A=1"));
    }
}
