/*
 * Large text editor plugin that, once the form's data is created, fills textareafield with the
 * msgString custom parameter passed by the opening form.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.designer.property.LargeTextEditPlugin;
import kd.bos.form.FormShowParameter;

public class PdmEcoLogDetialPlugin extends LargeTextEditPlugin {

	/**
	 * 此事件在界面数据被创建之后调用。
	 *
	 * @param e
	 *            事件参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 取出上一个界面所传递过来的参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String msgString = (String) formShowParameter.getCustomParam("msgString");
		
		// A null or empty message leaves the field at its default value.
		if(null != msgString && !"".equals(msgString))
		{		
			this.getModel().setValue("textareafield", msgString);
		}
	}
}
