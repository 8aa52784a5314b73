// Stand-in for the host platform's filter model: the saved filter schemes of a form.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public interface IFilterModel {
    void setFormId(String formId);

    List<FilterScheme> getSchemeList();
}
