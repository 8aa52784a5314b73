/*
 * Holds one component change row's implementation time, the row's valid and invalid dates, its ids
 * and the owning change bill's id, number and status. Fields are set once in the constructor and
 * never reassigned. ActTimeValidataBusiness reads the three dates, and subclasses add row-specific
 * data.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

/**
 * 组件清单变更行的实施时间及其校验所需的数据
 */
public class ActTimeBean {

    /**
     * This is the time under check. When it is null, checkValidData passes the row without looking
     * at either date.
     */
    private final Date actTime;
    /**
     * This is the lower bound for actTime. Null means there is no lower bound.
     */
    private final Date entryValidDate;
    /**
     * This is the upper bound for actTime. Null means there is no upper bound.
     */
    private final Date entryInValidDate;
    private final Long entryId;
    private final Long entryAfterId;
    private final Long ecoBillId;
    private final String ecoBillNumber;
    private final String entryMode;
    private final String billStatus;
    /**
     * This is null for process rows, because ActTimeRouteBean passes null here.
     */
    private final Long materialId;

    public ActTimeBean(Date actTime, Date entryValidDate, Date entryInValidDate, Long entryId, Long entryAfterId,
        Long ecoBillId, String ecoBillNumber, String entryMode, String billStatus, Long materialId) {
        this.actTime = actTime;
        this.entryValidDate = entryValidDate;
        this.entryInValidDate = entryInValidDate;
        this.entryId = entryId;
        this.entryAfterId = entryAfterId;
        this.ecoBillId = ecoBillId;
        this.ecoBillNumber = ecoBillNumber;
        this.entryMode = entryMode;
        this.billStatus = billStatus;
        this.materialId = materialId;
    }

    public Date getActTime() {
        return actTime;
    }

    public Date getEntryValidDate() {
        return entryValidDate;
    }

    public Date getEntryInValidDate() {
        return entryInValidDate;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getEntryAfterId() {
        return entryAfterId;
    }

    public Long getEcoBillId() {
        return ecoBillId;
    }

    public String getEcoBillNumber() {
        return ecoBillNumber;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public Long getMaterialId() {
        return materialId;
    }
}
