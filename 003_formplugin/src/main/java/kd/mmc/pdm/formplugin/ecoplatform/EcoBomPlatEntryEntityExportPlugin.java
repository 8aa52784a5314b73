/*
 * Renames the file produced when entry data is exported. After the default handling runs, the file
 * name is replaced with a localized title for the engineering change control platform.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

/**
 * 引出数据自定义文件名
 */
public class EcoBomPlatEntryEntityExportPlugin implements IExportEntryPlugin {
	@Override
	public void afterExportEntry(AfterExportEntryEvent e) {
		IExportEntryPlugin.super.afterExportEntry(e);
		e.setFileName(ResManager.loadKDString("引出数据_工程变更控制平台",
				"EcoBomPlatEntryEntityExportPlugin_01", "mmc-pdm-formplugin", new Object[0]));
	}

}
