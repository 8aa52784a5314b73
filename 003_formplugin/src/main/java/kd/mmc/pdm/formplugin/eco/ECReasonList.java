package kd.mmc.pdm.formplugin.eco;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 工程变更单
 */
public class ECReasonList extends AbstractListPlugin {
}
