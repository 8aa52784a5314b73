/*
 * Inherits the base date-range check unchanged. getInstance returns a new instance on every call.
 */
package kd.mmc.pdm.business.ecoplatform;

/**
 * 联副产品变更行实施时间的校验，规则同组件清单变更行
 */
public class ActTimeCopValidataBusiness extends ActTimeValidataBusiness {

    public static ActTimeCopValidataBusiness getInstance() {
        return new ActTimeCopValidataBusiness();
    }
}
