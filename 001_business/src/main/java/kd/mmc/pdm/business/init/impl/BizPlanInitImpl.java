/*
 * Initializes business plan configuration (mrp_bizplanconfig) for an organization by copying one
 * of two root-organization presets, chosen from the init number, into the org as private audited
 * data.
 */
package kd.mmc.pdm.business.init.impl;

import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * 业务方案配置初始化：把根组织下的预置业务方案配置复制为本组织的私有数据
 */
public class BizPlanInitImpl extends AbstractInitBaseImpl {

    public static BizPlanInitImpl getInstance(Long org, String initBaseNumber, String initBaseName) {
        return new BizPlanInitImpl(org, initBaseNumber, initBaseName);
    }

    public BizPlanInitImpl(Long orgId, String initBaseNumber, String initBaseName) {
        init(orgId, initBaseNumber, initBaseName, "mrp_bizplanconfig");
    }

    @Override
    public String execInitData() {
        // 评估用评估的预置配置，其余用影响范围的预置配置
        boolean isEstimate = "eco_eatimate_bizset_init".equalsIgnoreCase(getInitBaseNumber());
        // The number is compared ignoring case; any other number, including null, selects the
        // effect-range preset.
        return execCopyPreset(isEstimate ? InitDataUtils.getYsBizPlanEstimateName()
                : InitDataUtils.getYsBizPlanEffectRangeName());
    }
}
