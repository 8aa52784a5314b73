/*
 * Runs one row of a batch BOM search by handing each accepted parameter map to the shared
 * BomBatchSearchImpl instance, which executes it.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask;

import java.util.Map;
import java.util.function.Consumer;

import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;

/**
 * 批量BOM查询的分布式任务事件：每个事件是一行的查询参数，结果由 BomBatchSearchImpl 写入缓存。
 */
public class BomBatchSearchTaskEvent implements Consumer<Map<String, Object>> {

    @Override
    public void accept(Map<String, Object> params) {
        BomBatchSearchImpl.getInstance().exec(params);
    }
}
