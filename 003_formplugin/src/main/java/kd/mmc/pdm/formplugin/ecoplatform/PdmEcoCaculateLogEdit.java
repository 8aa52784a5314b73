/*
 * Form plugin for an ECO calculation log that extends the MRP calculation log form. On each status
 * refresh it opens the estimate result list once calculatestatus is A, but only if the form was
 * opened with the custom parameter forward set to eco. It also lets the user jump from the log to
 * its distributed tasks. The toolbar item and the button both route into viewTask, which reads the
 * task ids stored for this log id and opens the batch task log list filtered to them.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mrp.formplugin.CaculateLogEdit;

public class PdmEcoCaculateLogEdit extends CaculateLogEdit implements ProgresssListener {
	private static final String BARVIEWTASK = "bar_viewtask";
	private static final String BTNVIEWTASK = "btnviewtask";
	/**
	 * Route for the plain SQL lookup of task ids in T_PDM_ESTIMATELOGTASK.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");

	/**
	 * 刷新运算状态，运算完成（状态A）时打开估算结果列表。
	 *
	 * @param fv
	 *            当前表单视图对象
	 */
	@Override
	public int updateData(IFormView fv) {
		// The parent refresh runs first, so calculatestatus read below reflects the latest state.
		// Its return value is passed through unchanged.
		int i = super.updateData(fv);

		String status = (String) fv.getModel().getValue("calculatestatus");

		if ("A".equals(status)) {
			this.showResultForm(this.getModel().getDataEntity().getLong("id"));
		}

		return i;
	}

	private void showResultForm(Long id) {
		String forward = (String) this.getView().getFormShowParameter().getCustomParam("forward");

		// Any other forward value, or none, opens nothing. The result list is filtered by
		// ecocallog equal to this log's id.
		if ("eco".equals(forward)) {
			String destFormId = "pdm_ecoestimate_result";		
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId(destFormId);
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("ecocallog", "=", id));
			listShowParameter.setCustomParam("istmctracebillop", "yes");
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the button needs registering here; the bar item reaches viewTask through itemClick.
		this.addClickListeners(new String[] { BTNVIEWTASK });
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		this.viewTask(key);
	}

	private void viewTask(String key) {

		// Keys other than the two view-task controls are ignored, which lets itemClick and click
		// forward every event here.
		if (BARVIEWTASK.equals(key) || BTNVIEWTASK.equals(key)) {
			Long logId = (Long) this.getModel().getValue("id");

			if (!PlatformUtils.isNullLong(logId)) {
				StringBuilder sb = new StringBuilder();
				sb.append(" select ");
				sb.append(" FTASKID ");
				sb.append(" from T_PDM_ESTIMATELOGTASK  ");
				sb.append(" where FLOGID = ? ");
				// Collecting into a set collapses duplicate task ids for the log before they go
				// into the in filter.
				Set<String> taskIdset = new HashSet<>(16);

				// try-with-resources closes the DataSet once all FTASKID values are read.
				try (DataSet ds = DB.queryDataSet(PdmEcoCaculateLogEdit.class.getName() + "_gettaskId", PdmEcoCaculateLogEdit.scmDBRoute, sb.toString(),
						new Object[] { logId });) {
					for (Row row : ds) {
						taskIdset.add(row.getString("FTASKID"));
					}
				}

				// No task rows for the log gives a tip instead of opening an empty list.
				if (taskIdset.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("未找到相应的分布式运算任务，无法查看。",
							"PdmEcoCaculateLogEdit_1", "mmc-pdm-formplugin", new Object[0]));

				} else {

					ListShowParameter listShowParameter = new ListShowParameter();
					listShowParameter.setBillFormId("msplan_batchtask_log");
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					ListFilterParameter listFilter = new ListFilterParameter();
					QFilter qFilter = new QFilter("jobid", "in", taskIdset);
					listFilter.setFilter(qFilter);
					listShowParameter.setListFilterParameter(listFilter);
					this.getView().showForm(listShowParameter);
				}
			} else {
				// A log id that PlatformUtils.isNullLong treats as empty means the record is not
				// saved, so there is no log id to query by.
				this.getView().showTipNotification(
						ResManager.loadKDString("运算日志未保存，无法查看。", "PdmEcoCaculateLogEdit_0",
								"mmc-pdm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only events whose source is a Control carry a key to test.
		if (evt.getSource() instanceof Control) {
			this.viewTask(((Control) evt.getSource()).getKey());
		}
	}
}
