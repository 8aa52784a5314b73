/*
 * Holds a BOM header and its entry list. BOMEntryBean fills the list by adding itself when it is
 * created, and BOMExplosion reads it.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * BOM头：主键、编码、产品和版本，以及它的分录。
 */
public class BOMBean {

    private final long id;
    private String number;
    private String materialid;
    private long bomvison;
    /**
     * Created once and never replaced; getEntries hands out this live list, so any change a caller
     * makes lands on the bean itself.
     */
    private final List<BOMEntryBean> entries = new ArrayList<>();

    public BOMBean(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMaterialid(String materialid) {
        this.materialid = materialid;
    }

    public void setBomvison(long bomvison) {
        this.bomvison = bomvison;
    }

    public List<BOMEntryBean> getEntries() {
        return entries;
    }
}
