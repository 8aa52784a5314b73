package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.Set;

/**
 * 手工评估完成后的扩展插件：由参数 ECNEstimateEndExecPlugin 配置类名，评估完成的组件清单变更分录id传入
 */
public abstract class AbstractEstimateEndExtPlugin {

    /** 返回执行结果说明 */
    public abstract String exec(Set<Long> ecoBomEntryIdSet);
}
