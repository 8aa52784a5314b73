package kd.mmc.pdm.formplugin.eco;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 版本升级
 */
public class ECNVersionList extends AbstractListPlugin {
}
