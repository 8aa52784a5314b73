// Stand-in for the host platform's show parameter of a base data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private Long useOrgId;

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
