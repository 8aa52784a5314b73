/*
 * Holds the data for a process row's implementation-time check. It adds the operation number and
 * process sequence, and the material id is always null.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

/**
 * 工艺路线变更行（工序）的实施时间及其校验所需的数据
 */
public class ActTimeRouteBean extends ActTimeBean {

    /**
     * ActTimeRouteValidataBusiness.getRowDesc appends this to validation messages.
     */
    private final String operationNo;
    private final String processSeq;

    public ActTimeRouteBean(Date actTime, Date entryValidDate, Date entryInValidDate, Long entryId, Long entryAfterId,
        Long ecoBillId, String ecoBillNumber, String entryMode, String billStatus, String operationNo,
        String processSeq) {
        // The material id is passed as null, so getMaterialId on a route bean returns null.
        super(actTime, entryValidDate, entryInValidDate, entryId, entryAfterId, ecoBillId, ecoBillNumber, entryMode,
            billStatus, null);
        this.operationNo = operationNo;
        this.processSeq = processSeq;
    }

    public String getOperationNo() {
        return operationNo;
    }

    public String getProcessSeq() {
        return processSeq;
    }
}
