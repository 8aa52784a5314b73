/*
 * Sets the file name of exported entry data to a localized title for the affected-scope component
 * list, then passes the event on to the interface's default handling.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

/**
 * 
 * @see <b>Description 影响范围-组件清单 引出数据插件。 </b>
 *
 */
public class EffectOrderEntryEntityExportPlugin implements IExportEntryPlugin {
	
	@Override
	public void afterExportEntry(AfterExportEntryEvent e) {
		String cacheValue = ResManager.loadKDString("引出数据_影响范围-组件清单变更", "EffectOrderEntryEntityExportPlugin_01", "mmc-pdm-formplugin", new Object[0]);
		e.setFileName(cacheValue);
		IExportEntryPlugin.super.afterExportEntry(e);
	}

}
