// Stand-in for the manufacturing application's BOM cost sync: no cost application runs here, so the sync is logged.
package kd.mmc.fmm.business.bom;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BomSyncCostUtils {
    private static final Log LOG = LogFactory.getLog(BomSyncCostUtils.class);

    public static void syncCost(DynamicObject[] boms) {
        LOG.info("cost sync of BOMs " + Arrays.stream(boms).map(b -> b.getString("number")).collect(Collectors.joining(",")));
    }
}
