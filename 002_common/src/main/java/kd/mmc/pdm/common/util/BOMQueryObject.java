/*
 * A mutable holder for one BOM component that computes nothing; callers set and read its fields.
 * Its numeric fields start at neutral values, so an object that is never filled still reads as own
 * ratio 1/1, accumulated ratio 0/1 and zero scrap. Tree position and source are kept only as ids
 * and a String path field, and step quantities are kept as a list of StepEntryObj rows like those
 * queryStepEntry builds.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.mmc.pdm.common.objectbeen.StepEntryObj;

/**
 * One BOM component waiting to be distributed to a process route operation: material, ratio, the
 * ratio times its parents' (qtymole / qtydeno), scrap, dates, and its place in the BOM tree.
 */
public class BOMQueryObject {
    private Long mater;
    private String materattr;
    private Long unit;
    /**
     * Any String is accepted here, and nothing ties it to a known usage-type code.
     */
    private String usagetype;
    /**
     * The own ratio defaults to 1/1, so an unset component counts as one unit.
     */
    private BigDecimal mole = BigDecimal.ONE;
    private BigDecimal deno = BigDecimal.ONE;
    /**
     * Unlike the own ratio, the accumulated ratio starts at 0/1, which is zero, so a caller that
     * never sets qtymole gets a quantity of 0 rather than 1.
     */
    private BigDecimal qtymole = BigDecimal.ZERO;
    private BigDecimal qtydeno = BigDecimal.ONE;
    private Long parentmater;
    private String parentmaterattr;
    /**
     * The fixed scrap and the scrap rate both default to zero, so unset scrap adds nothing.
     */
    private BigDecimal fixscrap = BigDecimal.ZERO;
    private BigDecimal scraprate = BigDecimal.ZERO;
    private String remark;
    /**
     * The ids are boxed Long values that default to null, not 0, so callers must check for null
     * before unboxing them.
     */
    private Long bomversion;
    private Long auxpty;
    private Long parententryId;
    private Long entryId;
    private Long bomId;
    private Long bomEntryId;
    /**
     * Dates default to null, and no check between validdate and invaliddate happens here, unlike
     * CheckBOMUtils.checkValidDate for entry rows.
     */
    private Date validdate;
    private Date invaliddate;
    /**
     * jumplevel and replace are primitives that default to false, while replacePlanId stays null
     * unless set.
     */
    private boolean jumplevel;
    private boolean replace;
    private Long replacePlanId;
    /**
     * Held as a String rather than a Long, unlike the other ids.
     */
    private String longId;
    /**
     * Defaults to null, not an empty list, and the setter stores the given list itself.
     */
    private List<StepEntryObj> qtyentry;

    public Long getMater() {
        return mater;
    }

    public void setMater(Long mater) {
        this.mater = mater;
    }

    public String getMaterattr() {
        return materattr;
    }

    public void setMaterattr(String materattr) {
        this.materattr = materattr;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public String getUsagetype() {
        return usagetype;
    }

    public void setUsagetype(String usagetype) {
        this.usagetype = usagetype;
    }

    public BigDecimal getMole() {
        return mole;
    }

    public void setMole(BigDecimal mole) {
        this.mole = mole;
    }

    public BigDecimal getDeno() {
        return deno;
    }

    public void setDeno(BigDecimal deno) {
        this.deno = deno;
    }

    public BigDecimal getQtymole() {
        return qtymole;
    }

    public void setQtymole(BigDecimal qtymole) {
        this.qtymole = qtymole;
    }

    public BigDecimal getQtydeno() {
        return qtydeno;
    }

    public void setQtydeno(BigDecimal qtydeno) {
        this.qtydeno = qtydeno;
    }

    public Long getParentmater() {
        return parentmater;
    }

    public void setParentmater(Long parentmater) {
        this.parentmater = parentmater;
    }

    public String getParentmaterattr() {
        return parentmaterattr;
    }

    public void setParentmaterattr(String parentmaterattr) {
        this.parentmaterattr = parentmaterattr;
    }

    public BigDecimal getFixscrap() {
        return fixscrap;
    }

    public void setFixscrap(BigDecimal fixscrap) {
        this.fixscrap = fixscrap;
    }

    public BigDecimal getScraprate() {
        return scraprate;
    }

    public void setScraprate(BigDecimal scraprate) {
        this.scraprate = scraprate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getBomversion() {
        return bomversion;
    }

    public void setBomversion(Long bomversion) {
        this.bomversion = bomversion;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public Long getParententryId() {
        return parententryId;
    }

    public void setParententryId(Long parententryId) {
        this.parententryId = parententryId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getBomId() {
        return bomId;
    }

    public void setBomId(Long bomId) {
        this.bomId = bomId;
    }

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public void setBomEntryId(Long bomEntryId) {
        this.bomEntryId = bomEntryId;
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

    public boolean isJumplevel() {
        return jumplevel;
    }

    public void setJumplevel(boolean jumplevel) {
        this.jumplevel = jumplevel;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public Long getReplacePlanId() {
        return replacePlanId;
    }

    public void setReplacePlanId(Long replacePlanId) {
        this.replacePlanId = replacePlanId;
    }

    public String getLongId() {
        return longId;
    }

    public void setLongId(String longId) {
        this.longId = longId;
    }

    public List<StepEntryObj> getQtyentry() {
        return qtyentry;
    }

    public void setQtyentry(List<StepEntryObj> qtyentry) {
        this.qtyentry = qtyentry;
    }
}
