/*
 * After binding, hides the parent view's loading indicator when this form is opened inside a
 * pdm_bom_eco form.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IFormView;

public class PDMBomTplEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = getView().getParentView();
        if(null != formView && formView.getEntityId().equals("pdm_bom_eco")){
            formView.hideLoading();
        }
    }
}
