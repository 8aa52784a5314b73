// Stand-in for the host platform's rule of merged report columns on export.
package kd.bos.report.events;

import java.util.List;

public class MergeColumnRule {
    private final List<String> groupColumns;
    private final List<String> mergeColumns;

    public MergeColumnRule(List<String> groupColumns, List<String> mergeColumns) {
        this.groupColumns = groupColumns;
        this.mergeColumns = mergeColumns;
    }
}
