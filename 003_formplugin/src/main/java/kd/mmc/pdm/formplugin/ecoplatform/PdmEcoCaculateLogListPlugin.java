/*
 * List plugin for ECO calculation logs. A click on the number column opens that row's
 * pdm_ecocal_log form in view mode on a new main tab. Clicks on any other column keep the default
 * list behaviour.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PdmEcoCaculateLogListPlugin extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(PdmEcoCaculateLogListPlugin.class);
	
	 @Override
	 public void billListHyperLinkClick(HyperLinkClickArgs e) {
	        super.billListHyperLinkClick(e);
	        // Events without a field name are left entirely to the default handling.
	        if (e == null || e.getFieldName() == null) {
	            return;
	        } else {
	            String fieldName = e.getFieldName();
	            if ("number".equals(fieldName)) {
	                // Cancelling stops the list's own hyperlink action, so only the form opened
	                // below appears.
	                e.setCancel(true);
	                BillListHyperLinkClickEvent event= (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
	                ListSelectedRow currentRow=event.getCurrentRow();
	                Long pkId = (Long)currentRow.getPrimaryKeyValue();
	                BillShowParameter showParameter = new BillShowParameter();
	                showParameter.setFormId("pdm_ecocal_log");
	                // The row's primary key identifies which log record the form loads.
	                showParameter.setPkId(currentRow.getPrimaryKeyValue());
	                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	                showParameter.setStatus(OperationStatus.VIEW );//设置打开界面的状态
	                this.getView().showForm(showParameter);
	            
	            }
	        }
	    }

}
