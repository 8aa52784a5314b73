/*
 * Initializes calculation plan configuration (mrp_calplanconfig) for an organization by copying a
 * root-organization preset, picked by the init number, into the org as private audited data.
 */
package kd.mmc.pdm.business.init.impl;

import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * 计算方案配置初始化：把根组织下的预置计算方案复制为本组织的私有数据
 */
public class CalPlanConfigInitImpl extends AbstractInitBaseImpl {

    public static CalPlanConfigInitImpl getInstance(Long org, String initBaseNumber, String initBaseName) {
        return new CalPlanConfigInitImpl(org, initBaseNumber, initBaseName);
    }

    public CalPlanConfigInitImpl(Long orgId, String initBaseNumber, String initBaseName) {
        init(orgId, initBaseNumber, initBaseName, "mrp_calplanconfig");
    }

    @Override
    public String execInitData() {
        // 评估用评估的预置配置，其余用影响范围的预置配置
        boolean isEstimate = "ecoestimate_init".equalsIgnoreCase(getInitBaseNumber());
        // Only "ecoestimate_init", compared ignoring case, selects the estimate preset; every
        // other number, null included, selects the effect-range preset.
        return execCopyPreset(isEstimate ? InitDataUtils.getYsCalPlanConfigEstimateName()
                : InitDataUtils.getYsCalPlanConfigEffectRangeName());
    }
}
