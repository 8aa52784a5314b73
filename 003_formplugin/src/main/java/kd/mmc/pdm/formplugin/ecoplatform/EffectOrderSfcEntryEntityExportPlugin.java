/*
 * Export hook for an entry grid. After the framework builds the export, it replaces the file name
 * with a localized text loaded from the mmc-pdm-formplugin resources.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

public class EffectOrderSfcEntryEntityExportPlugin implements IExportEntryPlugin {

	@Override
	public void afterExportEntry(AfterExportEntryEvent e) {
		String cacheValue = ResManager.loadKDString("引出数据_影响范围-工序计划变更",
				"EffectOrderSfcEntryEntityExportPlugin_01", "mmc-pdm-formplugin", new Object[0]);
		e.setFileName(cacheValue);
		IExportEntryPlugin.super.afterExportEntry(e);
	}

}
