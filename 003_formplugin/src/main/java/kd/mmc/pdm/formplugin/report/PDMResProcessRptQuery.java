package kd.mmc.pdm.formplugin.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 资源工艺关系
 * 
 *
 */
public class PDMResProcessRptQuery extends AbstractReportListDataPlugin {


	/**
	 * No data set is produced for any query parameters.
	 */
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		return null;
	}
}
