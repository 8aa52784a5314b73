// Stand-in for the planning application's report query base: the report's rows are those of doQuery.
package kd.mpscmm.msplan.reportext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        return doQuery(param, selectedObj);
    }

    /** The report's own query; subclasses give it. */
    public DataSet doQuery(ReportQueryParam param, Object selectedObj) throws Throwable {
        return null;
    }
}
