/*
 * Supplies the rows of the resource/process-route report, one row per operation of each process
 * route. The columns use the aliases processroute, routenumber, operationno, operationdesc and
 * workcenter, which the form plugin reads.
 */
package kd.mmc.pdm.formplugin.report;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.constants.RptQueryConst;

/**
 * 资源工艺关系
 * 
 *
 */
public class PDMResProcessRptQuery extends AbstractReportListDataPlugin {


	/**
	 * 每条工艺路线的每道工序一行，资源组为工序的工作中心；组织不为空时只查该组织的工艺路线。
	 */
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		DynamicObject org = queryParam.getFilter().getDynamicObject("org");
		QFilter[] filters = org == null ? null : new QFilter[] { new QFilter("createorg", "=", org.getLong("id")) };
		String fields = "id processroute,number routenumber,processentry.operationno operationno,processentry.operationdesc operationdesc"
				+ ",processentry.workcenter workcenter";
		// Rows are sorted by route number and then by operation number, so each route's operations
		// appear in sequence.
		return QueryServiceHelper.queryDataSet(getClass().getName(), RptQueryConst.PDM_PROCESSROUTE, fields, filters, null)
				.orderBy(new String[] { "routenumber", "operationno" });
	}
}
