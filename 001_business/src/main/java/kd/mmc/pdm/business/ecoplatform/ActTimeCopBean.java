/*
 * Carries exactly the base fields for co-product and by-product change rows, so
 * ActTimeCopValidataBusiness applies the same date-range check to it as to component rows.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

/**
 * 联副产品变更行的实施时间及其校验所需的数据
 */
public class ActTimeCopBean extends ActTimeBean {

    public ActTimeCopBean(Date actTime, Date entryValidDate, Date entryInValidDate, Long entryId, Long entryAfterId,
        Long ecoBillId, String ecoBillNumber, String entryMode, String billStatus, Long materialId) {
        super(actTime, entryValidDate, entryInValidDate, entryId, entryAfterId, ecoBillId, ecoBillNumber, entryMode,
            billStatus, materialId);
    }
}
