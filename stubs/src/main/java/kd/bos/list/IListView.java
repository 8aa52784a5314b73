// Stand-in for the host platform's list view: the listed bill form and the selected rows.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();

    void refresh();
}
