// Stand-in for the host platform's report event ReportExportInitializeEvent.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

public class ReportExportInitializeEvent extends EventObject {
    private List<MergeColumnRule> mergeColumnRules;

    public ReportExportInitializeEvent(Object source) {
        super(source);
    }

    /**
     * Stored only; this stub has no getter for the rules.
     */
    public void setMergeColumnRules(List<MergeColumnRule> rules) {
        mergeColumnRules = rules;
    }
}
