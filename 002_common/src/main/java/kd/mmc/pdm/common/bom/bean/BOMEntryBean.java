/*
 * Holds one BOM entry with its dates. Creating an entry appends it to its BOM's list, and
 * BOMExplosion.filter reads the id and the two date pairs to decide whether the entry is in effect
 * on a given day.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.Date;

/**
 * BOM分录：子项、版本、生效失效日期和ECN生效失效日期；创建时加入所属BOM。
 */
public class BOMEntryBean {

    private final long id;
    private long materialid;
    private long materialaux;
    private long bomvison;
    /**
     * A null valid or invalid date leaves that side of the range open in BOMExplosion.filter, and
     * both bound days count as inside.
     */
    private Date validdate;
    private Date invaliddate;
    /**
     * The ECN range must also contain the day for the entry to be kept, and its null ends are open
     * in the same way.
     */
    private Date ecnValiddate;
    private Date ecnInvaliddate;
    private long ecnid;
    private String ecnVison;
    private long seq;

    public BOMEntryBean(BOMBean bom, long id) {
        this.id = id;
        // The entry registers itself with the given BOM, so a null BOM throws
        // NullPointerException, and creating the same id twice leaves two entries in the list.
        bom.getEntries().add(this);
    }

    public long getId() {
        return id;
    }

    public void setMaterialid(long materialid) {
        this.materialid = materialid;
    }

    public void setMaterialaux(long materialaux) {
        this.materialaux = materialaux;
    }

    public void setBomvison(long bomvison) {
        this.bomvison = bomvison;
    }

    public Date getValiddate() {
        return validdate;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    public Date getEcn_validdate() {
        return ecnValiddate;
    }

    public void setEcn_validdate(Date ecnValiddate) {
        this.ecnValiddate = ecnValiddate;
    }

    public Date getEcn_invaliddate() {
        return ecnInvaliddate;
    }

    public void setEcn_invaliddate(Date ecnInvaliddate) {
        this.ecnInvaliddate = ecnInvaliddate;
    }

    public void setEcnid(long ecnid) {
        this.ecnid = ecnid;
    }

    public void setEcn_vison(String ecnVison) {
        this.ecnVison = ecnVison;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
