/*
 * Stops the list form from opening when the license group "PRO_MMC_PC" is not licensed. In that
 * case it sets a cancel message in which that code is replaced by a localized product name.
 */
package kd.mmc.pdm.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseFeatureCheckPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_PC");
        if (!checkResult.getHasLicense()) {
            //没有产品选配授权，不让打开表单
            e.setCancel(!checkResult.getHasLicense());
            //弹出对话框提示信息
            String msg = checkResult.getMsg();
            // A null or empty message still cancels the open, just with no message set.
            if (StringUtils.isNotEmpty(msg)) {
                String resMsg = msg.replace("PRO_MMC_PC", ResManager.loadKDString("产品选配", "LicenseFeatureCheckPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                e.setCancelMessage(resMsg);
            }
        }
    }
}
