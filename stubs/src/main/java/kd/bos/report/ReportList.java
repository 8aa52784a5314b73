// Stand-in for the host platform's report list control: the rows and columns of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
    /** The report's rows, as a report model gives them. */
    public static class ReportModel {
        private final DynamicObjectCollection rows = new DynamicObjectCollection();

        public DynamicObject getRowData(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }

        public DynamicObjectCollection getRows() {
            return rows;
        }
    }

    private final ReportModel reportModel = new ReportModel();
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public ReportModel getReportModel() {
        return reportModel;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
