/*
 * Maps a feature-rule entry name to the field that holds its feature value, and derives the
 * value-id field from it.
 */
package kd.mmc.pdm.common.util.chararul;

/**
 * 特征规则各分录的特征值字段：条件分录entryentity为value，前置preentryentity为prevalue，
 * 约束constrainentryentity为convalue，公式valueentryentity为formulavalue；值id字段为其后加id。
 */
public class CharaRuleUtils {

    public static String getEntryValueField(String entryEntity) {
        // A null entry name throws NullPointerException, as a switch on a null String does.
        switch (entryEntity) {
            case "preentryentity":
                return "prevalue";
            case "constrainentryentity":
                return "convalue";
            case "valueentryentity":
                return "formulavalue";
            default:
                return "value";
        }
    }

    public static String getEntryValueIDField(String entryEntity) {
        // For example, "constrainentryentity" gives "convalueid".
        return getEntryValueField(entryEntity) + "id";
    }
}
