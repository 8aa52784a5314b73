/*
 * List plugin that inherits all its behavior from AbstractListPlugin and adds no overrides.
 */
package kd.mmc.pdm.formplugin.ECNEss;

import kd.bos.list.plugin.AbstractListPlugin;

public class EcnAssessexecList extends AbstractListPlugin
{
}
