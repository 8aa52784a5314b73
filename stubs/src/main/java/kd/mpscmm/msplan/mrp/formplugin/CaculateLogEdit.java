// Stand-in for the planning application's calculation log form: refreshes status and progress from the stored log.
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CaculateLogEdit extends AbstractBillPlugIn implements ProgresssListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl("progressbarap");
        if (bar != null) {
            bar.addProgressListener(this);
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        e.setProgress(updateData(getView()));
    }

    /** Reads the log again from the store into the form; returns its progress in percent. */
    public int updateData(IFormView fv) {
        DynamicObject data = fv.getModel().getDataEntity();
        DynamicObject log = BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
        if (log == null) {
            return 0;
        }
        fv.getModel().setValue("calculatestatus", log.get("calculatestatus"));
        fv.getModel().setValue("calculatepro", log.get("calculatepro"));
        fv.updateView();
        return "D".equals(log.getString("calculatestatus")) ? log.getBigDecimal("calculatepro").intValue() : 100;
    }
}
