/*
 * Intercepts hyperlink clicks in the change-effect order bill list and, for the nextbillno column,
 * opens the downstream bill in view mode instead of the default link action. It takes the
 * sub-entry primary key of the clicked row and queries pdm_ecoeffectorderbill for the matching
 * subentryentityafter row's entity name and bill id. It then shows that bill in a new main tab.
 * Clicks on any other field fall through to the default behaviour.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更影响单据列表：点击下游单据编号时打开对应单据
 */
public class EcoEffectOrderBillListPlugin extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(EcoEffectOrderBillListPlugin.class);

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		// A null event or a click without a field name is ignored.
		if (e == null || null == e.getFieldName()) {
			return;
		}
		String fieldName = e.getFieldName();
		if ("nextbillno".equals(fieldName)) {
			// Cancelling suppresses the list's default hyperlink handling for this column.
			e.setCancel(true);
			// 获取当前行数据
			BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
			ListSelectedRow currentRow = event.getCurrentRow();
			// The sub-entry key identifies the exact subentryentityafter row clicked, not the
			// parent bill.
			Long pkId = (Long)currentRow.getSubEntryPrimaryKeyValue();
			QFilter qfilter = new QFilter("entryentity.subentryentityafter.id", "=", pkId);
			// Aliases let the row values be read by the short names nextbillentityname and
			// nextbillid.
			String selectProperties =
				"entryentity.subentryentityafter.nextbillentityname nextbillentityname,entryentity.subentryentityafter.nextbillid nextbillid";
			DataSet ds = QueryServiceHelper.queryDataSet(EcoEffectOrderBillListPlugin.class.getName(),
				"pdm_ecoeffectorderbill", selectProperties, new QFilter[] {qfilter}, "");
			try {
				while (ds.hasNext()) {
					Row arow = ds.next();
					Long nextbillid = arow.getLong("nextbillid");
					String nextbillentityname = arow.getString("nextbillentityname");
					// Rows without a downstream bill id open nothing; each row with an id opens
					// its own tab.
					if (!PlatformUtils.isNullLong(nextbillid)) {
						BillShowParameter showParameter = new BillShowParameter();
						showParameter.setFormId(nextbillentityname);
						showParameter.setPkId(nextbillid);
						showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						// Opened read-only, so the downstream bill cannot be edited from this
						// link.
						showParameter.setStatus(OperationStatus.VIEW);
						this.getView().showForm(showParameter);
					}
				}
			} finally {
				// Closing in finally releases the DataSet even if opening a form throws.
				if (ds != null) {
					ds.close();
				}
			}
		}
		return;
	}
}
