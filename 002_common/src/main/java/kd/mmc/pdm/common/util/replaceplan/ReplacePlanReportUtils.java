/*
 * Supplies the fixed column list that the replace-plan usage report takes from the replacement
 * material entry.
 */
package kd.mmc.pdm.common.util.replaceplan;

import java.util.Arrays;
import java.util.List;

/**
 * 替代方案使用情况报表的工具。
 */
public class ReplacePlanReportUtils {

    /** 报表中取自替代物料分录（repmaterentry）的列。 */
    public static List<String> getRepmaterentryFields() {
        // Arrays.asList returns a fixed-size list, so adding or removing columns throws; a new
        // list is made on each call.
        return Arrays.asList("repmaterentryid", "repmaterentryseq", "reppriority", "repmaterial", "repmaternumber",
            "repmatername", "repmodelnum", "repauxpty", "repbomversion", "isrep", "repunit", "repqtytype", "repmole",
            "repdeno", "repeffectdate", "repinvaliddate", "repuseratio", "repfixscrap", "repscraprate");
    }
}
