/*
 * Keeps the enabled state of the estimated status day field in step with the status type, both
 * when the form is first bound and when statustype changes, through the shared setDayEnable
 * helper. After binding it also checks a platform-wide switch from PlatformUtils. When the switch
 * is on, the group key type field is hidden and set to C if it is empty. Otherwise the control
 * strategy is set to 5.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 
 * @see <b>Description 研发协同平台变更类型界面插件。 </b>
 */
public class EcoTypeEditPlugin extends AbstractFormPlugin {

	
	/**
	 * AfterBindData
	 * {@link AbstractFormPlugin#afterBindData(java.util.EventObject)}
	 */
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null status type is read as A, so a record with no status type starts with the day
        // field disabled.
        String exectype=getModel().getValue("statustype")==null?"A":getModel().getValue("statustype").toString();
        setDayEnable(exectype);
        if (PlatformUtils.isDisableGroupNo()) {
        	getView().setVisible(Boolean.FALSE, "groupkeytype");
        	Object groupkeytype = getModel().getValue("groupkeytype");
        	if (groupkeytype == null || "".equals(groupkeytype)) {
        		getModel().setValue("groupkeytype", "C");
        	}
        }else {
        	getModel().setValue("ctrlstrategy","5");
        }
    }
	
	/**
	 * PropertyChanged
	 * {@link AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)}
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change of the set is read. An empty new statustype value is treated as "A".
        ChangeData cd = e.getChangeSet()[0];
        Object obj = cd.getNewValue();
        if ("statustype".equals(key)) {
            setDayEnable(obj == null ? "A" : obj.toString());
        }else if("adjustacttime".equals(key)) {
        }
        
    }
    
    /**
     * Only B enables estimatestatusday and only A disables it; any other value leaves the field's
     * current enabled state as it was.
     */
    public void setDayEnable(String value) {
        if("B".equals(value)) {
        	getView().setEnable(Boolean.TRUE, "estimatestatusday");
        }else if("A".equals(value)) {
        	getView().setEnable(Boolean.FALSE, "estimatestatusday");
        }
    }
    
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    
}
