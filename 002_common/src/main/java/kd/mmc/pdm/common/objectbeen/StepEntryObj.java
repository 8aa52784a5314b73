package kd.mmc.pdm.common.objectbeen;

import java.math.BigDecimal;

/**
 * One step-quantity row of a BOM component: batch range, ratio, the ratio times the parent's, scrap.
 */
public class StepEntryObj {
    private BigDecimal batchStartQty;
    private BigDecimal batchEndQty;
    private BigDecimal fixScrap;
    private Boolean stepFix = Boolean.FALSE;
    private BigDecimal mole;
    private BigDecimal deno;
    private BigDecimal qtyMole;
    private BigDecimal qtyDeno;
    private BigDecimal scrapRate;

    public BigDecimal getBatchStartQty() { return batchStartQty; }
    public void setBatchStartQty(BigDecimal v) { batchStartQty = v; }
    public BigDecimal getBatchEndQty() { return batchEndQty; }
    public void setBatchEndQty(BigDecimal v) { batchEndQty = v; }
    public BigDecimal getFixScrap() { return fixScrap; }
    public void setFixScrap(BigDecimal v) { fixScrap = v; }
    public Boolean getStepFix() { return stepFix; }
    public void setStepFix(Boolean v) { stepFix = v; }
    public BigDecimal getMole() { return mole; }
    public void setMole(BigDecimal v) { mole = v; }
    public BigDecimal getDeno() { return deno; }
    public void setDeno(BigDecimal v) { deno = v; }
    public BigDecimal getQtyMole() { return qtyMole; }
    public void setQtyMole(BigDecimal v) { qtyMole = v; }
    public BigDecimal getQtyDeno() { return qtyDeno; }
    public void setQtyDeno(BigDecimal v) { qtyDeno = v; }
    public BigDecimal getScrapRate() { return scrapRate; }
    public void setScrapRate(BigDecimal v) { scrapRate = v; }
}
