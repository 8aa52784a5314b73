/*
 * Reuses the base date-range check and overrides only the row description, so each failure message
 * ends with the operation number.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工艺路线变更行实施时间的校验，规则同组件清单变更行，提示中带工序号
 */
public class ActTimeRouteValidataBusiness extends ActTimeValidataBusiness {

    public static ActTimeRouteValidataBusiness getInstance() {
        return new ActTimeRouteValidataBusiness();
    }

    @Override
    protected String getRowDesc(ActTimeBean bean) {
        // This is called only when a check fails. It casts to ActTimeRouteBean, so passing any
        // other ActTimeBean type throws ClassCastException.
        return String.format(ResManager.loadKDString("（工序号：%1$s）", "ActTimeRouteValidataBusiness_01", KEY_APP),
            ((ActTimeRouteBean) bean).getOperationNo());
    }
}
