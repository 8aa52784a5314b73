package kd.mmc.pdm.business.ecoplatform;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线变更（pdm_ecoroute）的工具方法
 */
public class EcoRouteUtils {

    /** 工艺路线变更所属的工程变更单（变更单的变更对象分录 pentry.ecorouteid 指向它） */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoRouteIdSet) {
        return EcoUtils.getEcoChangeBillData("pentry.ecorouteid", ecoRouteIdSet);
    }
}
