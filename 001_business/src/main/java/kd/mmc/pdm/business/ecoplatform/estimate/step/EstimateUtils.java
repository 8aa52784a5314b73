/*
 * Builds the cache keys under which the range page hands entry ids and run range to the estimate
 * steps, all through getCacheString so they share the ecoestimate_<logId>_ prefix, and reads the
 * two cache parameters.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 工程变更评估运算的缓存键与缓存参数
 */
public class EstimateUtils {

    /** 缓存保存时长的默认值：一天（秒） */
    private static final int DEF_REDIS_TIME = 24 * 60 * 60;

    public static String genRedisEcoBomEntryIdKey(Long logId) {
        // E.g. log 1001 gives ecoestimate_1001_ecobomentryids.
        return EcoEstimateBaseStep.getCacheString(logId, "ecobomentryids");
    }

    public static String genRedisEcoBomCopEntryIdKey(Long logId) {
        return EcoEstimateBaseStep.getCacheString(logId, "ecobomcopentryids");
    }

    public static String genRedisEcnPEntryIdKey(Long logId) {
        return EcoEstimateBaseStep.getCacheString(logId, "ecnpentryids");
    }

    public static String genRedisIsParentQueryKey(Long logId) {
        // EcoEffectRangeGetRequireData treats the text "true" under this key as a routing-change
        // query.
        return EcoEstimateBaseStep.getCacheString(logId, "isparentquery");
    }

    /** 评估运算的运行范围类型：A 全部，B 按变更单号，C 按关联实施号 */
    public static String genRedisExecTypeKey(Long logId) {
        return EcoEstimateBaseStep.getCacheString(logId, "exectype");
    }

    /** 评估运算的运行范围值：变更单号或关联实施号 */
    public static String genRedisExecRangeKey(Long logId) {
        return EcoEstimateBaseStep.getCacheString(logId, "execrange");
    }

    /** 缓存保存时长（秒），取参数 ECNEstimateRedisTime，未设置时为一天 */
    public static int getRedisTimeLong() {
        int time = PdmParamSetHelper.getIntParamValue("ECNEstimateRedisTime");
        // A value of 0 or below falls back to 86400 seconds; 3600 is used as is.
        return time > 0 ? time : DEF_REDIS_TIME;
    }

    /** 缓存值是否按字节保存，取参数 ECNEstimateRedisByteMode */
    public static boolean getRedisByteMode() {
        return PdmParamSetHelper.getBooleanParamValue("ECNEstimateRedisByteMode");
    }
}
