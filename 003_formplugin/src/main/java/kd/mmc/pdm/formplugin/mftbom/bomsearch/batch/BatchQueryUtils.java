/*
 * Defines a one-hour batch compute time constant and reads the batch consumer queue name from a
 * PDM parameter.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class BatchQueryUtils {
	public static final long BATCHCOMPUTE_TIMELONG = 3600000L;//1小时
    public static String getBatchConsumerQueue() { 
        return PdmParamSetHelper.getStringParamValue("configBomExpand_ConsumerQueue");
    }
}
