// Stand-in for the host platform's filter model: the saved filter schemes of a form, from store entity bos_filterscheme.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterModel implements IFilterModel {
    private String formId;

    @Override
    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Override
    public List<FilterScheme> getSchemeList() {
        List<FilterScheme> list = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_filterscheme", "formid,scheme,isdefault",
                new QFilter[] {new QFilter("formid", "=", formId)})) {
            list.add(new FilterScheme(formId, o.getString("scheme"), o.getBoolean("isdefault")));
        }
        return list;
    }
}
