/*
 * Shows or hides the "refno" and "ecobillno" fields to match the "exectype" value, once when the
 * form's data is bound and again whenever "exectype" changes. An empty value is handled as "A".
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EcoExecRunRangePlugin extends AbstractFormPlugin{
	
private static final Log log= LogFactory.getLog(EcoExecRunRangePlugin.class);
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A null "exectype" becomes "A", so a new form opens with both fields hidden.
		String exectype=getModel().getValue("exectype")==null?"A":getModel().getValue("exectype").toString();
		setRangeTypeVisiable(exectype);
	}
	
	/*
	 * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key=e.getProperty().getName();
		if("exectype".equals(key)){
			// Only the first entry of the change set is read, so the new value of its row drives
			// visibility.
			ChangeData cd=e.getChangeSet()[0];
			Object obj=cd.getNewValue();
			setRangeTypeVisiable(obj==null?"A":obj.toString());
		}
	}
	
	
	/**
	 * Maps "A" to hiding both fields, "B" to showing only "ecobillno" and "C" to showing only
	 * "refno". Any other value leaves visibility as it was.
	 */
	public void setRangeTypeVisiable(String value){
		if("A".equals(value)){
			this.getView().setVisible(Boolean.FALSE, new String[]{"refno","ecobillno"});
		}else if("B".equals(value)){
			this.getView().setVisible(Boolean.FALSE, new String[]{"refno"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"ecobillno"});
		}else if("C".equals(value)){
			this.getView().setVisible(Boolean.FALSE, new String[]{"ecobillno"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"refno"});
		}
	}

}
