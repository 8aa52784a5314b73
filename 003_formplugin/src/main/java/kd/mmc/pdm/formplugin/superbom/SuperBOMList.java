package kd.mmc.pdm.formplugin.superbom;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 物料清单列表
 */

public class SuperBOMList extends AbstractListPlugin {
}
