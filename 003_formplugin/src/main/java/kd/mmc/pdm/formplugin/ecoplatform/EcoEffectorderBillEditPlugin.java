/*
 * After each data bind, hides the entrygroupno field whenever PlatformUtils.isDisableGroupNo()
 * returns true, and otherwise leaves its visibility unchanged.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 按配置隐藏分组号字段的界面插件
 */
public class EcoEffectorderBillEditPlugin  extends AbstractFormPlugin {
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (PlatformUtils.isDisableGroupNo()) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"entrygroupno"});
        }
    }
}
