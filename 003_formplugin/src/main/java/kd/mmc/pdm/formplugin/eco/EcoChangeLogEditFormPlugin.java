/*
 * When the change-log bill binds its data, fills each entryentity row's changedesc with its old
 * value and new value joined by "-->". It then clears the data-changed flag so the computed column
 * does not mark the bill as edited.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 工程变更变更单——变更内容
 */
public class EcoChangeLogEditFormPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initEntryEntity();
        // Without this, the values set in initEntryEntity would leave the model flagged as
        // changed.
        getModel().setDataChanged(false);
    }

    private void initEntryEntity() {
        DynamicObjectCollection entryentitys = getModel().getEntryEntity("entryentity");
        if (entryentitys.isEmpty()) {
            return;
        }
        IFormView view = this.getView();
        int size = entryentitys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entryentitys.get(i);
            String oldValue = entry.getString("oldvalue");
            String newValue = entry.getString("newvalue");
            // Nulls become empty text, so an old value of null and a new value of 5 give "-->5".
            String changeDesc = (oldValue == null ? "" : oldValue) + "-->" + (newValue == null ? "" : newValue);
            entry.set("changedesc", changeDesc);
            // Refreshes only that row's changedesc cell in the view.
            view.updateView("changedesc", i);
        }
    }
}
