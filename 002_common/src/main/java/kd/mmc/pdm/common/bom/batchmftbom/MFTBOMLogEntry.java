/*
 * Mutable holder for one log line of a batch BOM change. It is filled through its setters and read
 * back through its getters, and it makes no checks of its own.
 */
package kd.mmc.pdm.common.bom.batchmftbom;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * 批量修改BOM日志的一行：BOM、主物料、辅助属性、变更结果（A成功、B失败）与执行信息。
 */
public class MFTBOMLogEntry {

    private Long bomid;
    private String bomnum;
    private Long bommaterialid;
    private String bommaterialnumber;
    private OrmLocaleValue bommatername;
    private Long bomauxpropertyid;
    /**
     * Holds whatever code the caller sets; nothing in this class limits it to A or B.
     */
    private String changestatus;
    /**
     * Stores the caller's builder itself rather than a copy, so text appended to that builder
     * after setExeresult still shows in later getExeresult calls.
     */
    private StringBuilder exeresult;

    public Long getBomid() {
        return bomid;
    }

    public void setBomid(Long bomid) {
        this.bomid = bomid;
    }

    public String getBomnum() {
        return bomnum;
    }

    public void setBomnum(String bomnum) {
        this.bomnum = bomnum;
    }

    public Long getBommaterialid() {
        return bommaterialid;
    }

    public void setBommaterialid(Long bommaterialid) {
        this.bommaterialid = bommaterialid;
    }

    public String getBommaterialnumber() {
        return bommaterialnumber;
    }

    public void setBommaterialnumber(String bommaterialnumber) {
        this.bommaterialnumber = bommaterialnumber;
    }

    public OrmLocaleValue getBommatername() {
        return bommatername;
    }

    public void setBommatername(OrmLocaleValue bommatername) {
        this.bommatername = bommatername;
    }

    public Long getBomauxpropertyid() {
        return bomauxpropertyid;
    }

    public void setBomauxpropertyid(Long bomauxpropertyid) {
        this.bomauxpropertyid = bomauxpropertyid;
    }

    public String getChangestatus() {
        return changestatus;
    }

    public void setChangestatus(String changestatus) {
        this.changestatus = changestatus;
    }

    public String getExeresult() {
        // Returns the builder's text as it stands at the time of the call, or null when no builder
        // was set.
        return exeresult == null ? null : exeresult.toString();
    }

    public void setExeresult(StringBuilder exeresult) {
        this.exeresult = exeresult;
    }
}
