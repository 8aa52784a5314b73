package kd.mmc.pdm.formplugin.eco;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工程变更单批量编辑插件
 */
public class PdmEcoBatchEditPlugin extends AbstractFormPlugin {
}
