// Stand-in for the manufacturing application's route edit plug-in: adds process rows and mirrors them in its display grid.
package kd.mmc.fmm.formplugin.processroute;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class FMMProcessRountEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /** The display grid; its field "row3" holds the row of the process entry that a display row shows. */
    protected static final String SHOW_ENTRY = "processentry1";
    protected static final String PROCESS_ENTRY = "processentry";

    /** Display-grid field to process-entry field. */
    public Map<String, String> genShowFieldMap() {
        Map<String, String> map = new HashMap<>();
        map.put("operationno3", "operationno");
        map.put("entryvaliddate3", "entryvaliddate");
        return map;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = getControl(SHOW_ENTRY);
        if (grid != null) {
            grid.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showData(getModel(), 0);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        showPageTagDataExt(evt.getRow(), getCurrentTag(), getModel(), getView());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (PROCESS_ENTRY.equals(e.getEntryProp().getName())) {
            showData(getModel(), 0);
        }
    }

    /** Adds a process row of mode A (new): appended, or inserted at the display grid's focused row. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("donothing_addnew".equals(key) || "donothing_insert".equals(key)) {
            EntryGrid grid = getControl(SHOW_ENTRY);
            int focus = grid == null ? -1 : grid.getEntryState().getFocusRow();
            IDataModel dm = getModel();
            // display row i shows process row i (showData builds them in order)
            int row = "donothing_insert".equals(key) && focus >= 0 ? dm.insertEntryRow(PROCESS_ENTRY, focus)
                    : dm.createNewEntryRow(PROCESS_ENTRY);
            dm.getEntryRowEntity(PROCESS_ENTRY, row).set("entrymode", "A");
            showData(dm, row);
        }
    }

    /** An edit in the display grid goes to the process row it shows, so that the next rebuild keeps it. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = genShowFieldMap().get(e.getProperty().getName());
        for (ChangeData c : field == null ? new ChangeData[0] : e.getChangeSet()) {
            if (c.getRowIndex() >= 0) {
                int row = (Integer) getModel().getValue("row3", c.getRowIndex());
                getModel().getEntryRowEntity(PROCESS_ENTRY, row).set(field, c.getNewValue());
            }
        }
    }

    /** Rebuilds the display grid from the process entry, then shows the detail tab of row idx. */
    public void showData(IDataModel dm, int idx) {
        DynamicObjectCollection rows = dm.getEntryEntity(PROCESS_ENTRY);
        Map<String, String> fields = genShowFieldMap();
        dm.deleteEntryData(SHOW_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // set on the display row itself: these fields are the display grid's, not the process entry's
            DynamicObject row = dm.getEntryRowEntity(SHOW_ENTRY, dm.createNewEntryRow(SHOW_ENTRY));
            row.set("row3", i);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                row.set(f.getKey(), rows.get(i).get(f.getValue()));
            }
        }
        getView().updateView(SHOW_ENTRY);
        showPageTagDataExt(idx < rows.size() ? idx : -1, getCurrentTag(), dm, getView());
    }

    /** Shows the data of the display row idx (-1: none) on the given tab; subclasses add to it. */
    public void showPageTagDataExt(int idx, String currentTag, IDataModel model, IFormView view) {
    }

    public void setEnableChildTag(boolean enable, String tag, IDataModel model, IFormView view) {
        view.setEnable(enable, tag);
    }

    private String getCurrentTag() {
        String tag = getPageCache().get("currenttag");
        return tag == null ? "detailpage" : tag;
    }
}
