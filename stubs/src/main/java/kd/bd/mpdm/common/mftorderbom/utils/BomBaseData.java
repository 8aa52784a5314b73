// Stand-in for the BOM application's expanded BOM row: entry id, component, numerator, jump level and parent.
package kd.bd.mpdm.common.mftorderbom.utils;

public class BomBaseData {
    private Long bomEntryId;
    private Long materilID;
    private Object qtynumerator;
    private boolean isJump;
    private Long pMaterialid;

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public Long getMaterilID() {
        return materilID;
    }

    public Object getQtynumerator() {
        return qtynumerator;
    }

    public boolean getIsJump() {
        return isJump;
    }

    public Long getPMaterialid() {
        return pMaterialid;
    }
}
