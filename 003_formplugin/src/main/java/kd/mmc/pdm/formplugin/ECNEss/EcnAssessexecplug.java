/*
 * Form plugin that registers as a progress listener; its onProgress override takes no action on
 * any progress event it receives.
 */
package kd.mmc.pdm.formplugin.ECNEss;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EcnAssessexecplug extends AbstractFormPlugin implements ProgresssListener
{
 
	@Override
	public void onProgress(ProgressEvent arg0)
	{
	    

	}
}
