// Stand-in for the host platform's list filter: the filters and order of a shown list.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
    private String orderBy;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
