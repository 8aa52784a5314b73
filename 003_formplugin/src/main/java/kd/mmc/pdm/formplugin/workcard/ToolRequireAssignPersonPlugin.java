/*
 * Dialog plugin that handles the OK button of a person-picking form. On OK it reads the
 * multi-select "maintenanceperson" field and stops with an error if nothing is chosen. Otherwise
 * it joins the chosen people's ids with "@@", returns them to the parent under the same key and
 * closes. The parent's closedCallBack splits the string on the same separator.
 */
package kd.mmc.pdm.formplugin.workcard;

import com.google.common.base.Joiner;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ToolRequireAssignPersonPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		 this.addClickListeners("btnok");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	@Override
	public void click(EventObject evt) {
		
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		if("btnok".equals(key)) {
			DynamicObjectCollection mulwarehouse =  (DynamicObjectCollection) this.getModel().getValue("maintenanceperson");
			if(null==mulwarehouse || mulwarehouse.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("维护人员不能为空。", "ToolRequireAssignPersonPlugin_0", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			// Rows with no base-data object are dropped, and the Set removes duplicate ids; its
			// order is not kept, so ids 101 and 205 may come back as "205@@101".
			Set<Long> collect = mulwarehouse.stream().filter(x->x.getDynamicObject("fbasedataid")!=null).map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
			Joiner.on("@@").skipNulls().join(collect);
			Map<String, Object> hashMap = new HashMap<>();
			hashMap.put("maintenanceperson", Joiner.on("@@").skipNulls().join(collect));
	        this.getView().returnDataToParent(hashMap);
	        getView().close();
		}
		// super.click runs for every clicked control, after the OK handling.
		super.click(evt);
	}

}
