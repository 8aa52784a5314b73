// Stand-in for the BOM application's expanded BOM row: entry id, component, numerator, jump level and parent.
package kd.bd.mpdm.common.mftorderbom.utils;

public class BomBaseData {
    private final Long bomEntryId;
    private final Long materilID;
    private final Object qtynumerator;
    private final boolean isJump;
    private final Long pMaterialid;

    public BomBaseData(Long bomEntryId, Long materilID, Object qtynumerator, boolean isJump, Long pMaterialid) {
        this.bomEntryId = bomEntryId;
        this.materilID = materilID;
        this.qtynumerator = qtynumerator;
        this.isJump = isJump;
        this.pMaterialid = pMaterialid;
    }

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
