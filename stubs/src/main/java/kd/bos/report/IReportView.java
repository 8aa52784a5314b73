// Stand-in for the host platform's report view: a form view that queries and shows report rows.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    void refresh();
}
