// Stand-in for the host platform's report filter panel: search runs the report's query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.IReportView;

public class ReportFilter extends Control {
    public void search() {
        ((IReportView) view).refresh();
    }

    public void setCollapse(boolean collapse) {
    }
}
