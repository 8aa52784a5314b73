/*
 * Filled field by field by PDMProMaterDTHelper.queryStepEntry and held in BOMQueryObject's
 * qtyentry list. It does no arithmetic itself, so whoever fills it must keep qtyMole and qtyDeno
 * consistent with mole and deno.
 */
package kd.mmc.pdm.common.objectbeen;

import java.math.BigDecimal;

/**
 * One step-quantity row of a BOM component: batch range, ratio, the ratio times the parent's, scrap.
 */
public class StepEntryObj {
    private BigDecimal batchStartQty;
    private BigDecimal batchEndQty;
    private BigDecimal fixScrap;
    /**
     * A boxed Boolean that reads FALSE until it is set, although setStepFix(null) can still store
     * null.
     */
    private Boolean stepFix = Boolean.FALSE;
    private BigDecimal mole;
    /**
     * queryStepEntry never stores zero here, because it replaces a zero denominator with 1 before
     * setting it.
     */
    private BigDecimal deno;
    private BigDecimal qtyMole;
    /**
     * Set to the row denominator times the caller's denominator; for example, 3 times 5 gives 15.
     */
    private BigDecimal qtyDeno;
    private BigDecimal scrapRate;

    public BigDecimal getBatchStartQty() {
        return batchStartQty;
    }

    public void setBatchStartQty(BigDecimal batchStartQty) {
        this.batchStartQty = batchStartQty;
    }

    public BigDecimal getBatchEndQty() {
        return batchEndQty;
    }

    public void setBatchEndQty(BigDecimal batchEndQty) {
        this.batchEndQty = batchEndQty;
    }

    public BigDecimal getFixScrap() {
        return fixScrap;
    }

    public void setFixScrap(BigDecimal fixScrap) {
        this.fixScrap = fixScrap;
    }

    public Boolean getStepFix() {
        return stepFix;
    }

    public void setStepFix(Boolean stepFix) {
        this.stepFix = stepFix;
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

    public BigDecimal getQtyMole() {
        return qtyMole;
    }

    public void setQtyMole(BigDecimal qtyMole) {
        this.qtyMole = qtyMole;
    }

    public BigDecimal getQtyDeno() {
        return qtyDeno;
    }

    public void setQtyDeno(BigDecimal qtyDeno) {
        this.qtyDeno = qtyDeno;
    }

    public BigDecimal getScrapRate() {
        return scrapRate;
    }

    public void setScrapRate(BigDecimal scrapRate) {
        this.scrapRate = scrapRate;
    }
}
