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
    private String usagetype;
    private BigDecimal mole = BigDecimal.ONE;
    private BigDecimal deno = BigDecimal.ONE;
    private BigDecimal qtymole = BigDecimal.ZERO;
    private BigDecimal qtydeno = BigDecimal.ONE;
    private Long parentmater;
    private String parentmaterattr;
    private BigDecimal fixscrap = BigDecimal.ZERO;
    private BigDecimal scraprate = BigDecimal.ZERO;
    private String remark;
    private Long bomversion;
    private Long auxpty;
    private Long parententryId;
    private Long entryId;
    private Long bomId;
    private Long bomEntryId;
    private Date validdate;
    private Date invaliddate;
    private boolean jumplevel;
    private boolean replace;
    private Long replacePlanId;
    private String longId;
    private List<StepEntryObj> qtyentry;

    public Long getMater() { return mater; }
    public void setMater(Long v) { mater = v; }
    public String getMaterattr() { return materattr; }
    public void setMaterattr(String v) { materattr = v; }
    public Long getUnit() { return unit; }
    public void setUnit(Long v) { unit = v; }
    public String getUsagetype() { return usagetype; }
    public void setUsagetype(String v) { usagetype = v; }
    public BigDecimal getMole() { return mole; }
    public void setMole(BigDecimal v) { mole = v; }
    public BigDecimal getDeno() { return deno; }
    public void setDeno(BigDecimal v) { deno = v; }
    public BigDecimal getQtymole() { return qtymole; }
    public void setQtymole(BigDecimal v) { qtymole = v; }
    public BigDecimal getQtydeno() { return qtydeno; }
    public void setQtydeno(BigDecimal v) { qtydeno = v; }
    public Long getParentmater() { return parentmater; }
    public void setParentmater(Long v) { parentmater = v; }
    public String getParentmaterattr() { return parentmaterattr; }
    public void setParentmaterattr(String v) { parentmaterattr = v; }
    public BigDecimal getFixscrap() { return fixscrap; }
    public void setFixscrap(BigDecimal v) { fixscrap = v; }
    public BigDecimal getScraprate() { return scraprate; }
    public void setScraprate(BigDecimal v) { scraprate = v; }
    public String getRemark() { return remark; }
    public void setRemark(String v) { remark = v; }
    public Long getBomversion() { return bomversion; }
    public void setBomversion(Long v) { bomversion = v; }
    public Long getAuxpty() { return auxpty; }
    public void setAuxpty(Long v) { auxpty = v; }
    public Long getParententryId() { return parententryId; }
    public void setParententryId(Long v) { parententryId = v; }
    public Long getEntryId() { return entryId; }
    public void setEntryId(Long v) { entryId = v; }
    public Long getBomId() { return bomId; }
    public void setBomId(Long v) { bomId = v; }
    public Long getBomEntryId() { return bomEntryId; }
    public void setBomEntryId(Long v) { bomEntryId = v; }
    public Date getValiddate() { return validdate; }
    public void setValiddate(Date v) { validdate = v; }
    public Date getInvaliddate() { return invaliddate; }
    public void setInvaliddate(Date v) { invaliddate = v; }
    public boolean isJumplevel() { return jumplevel; }
    public void setJumplevel(boolean v) { jumplevel = v; }
    public boolean isReplace() { return replace; }
    public void setReplace(boolean v) { replace = v; }
    public Long getReplacePlanId() { return replacePlanId; }
    public void setReplacePlanId(Long v) { replacePlanId = v; }
    public String getLongId() { return longId; }
    public void setLongId(String v) { longId = v; }
    public List<StepEntryObj> getQtyentry() { return qtyentry; }
    public void setQtyentry(List<StepEntryObj> v) { qtyentry = v; }
}
