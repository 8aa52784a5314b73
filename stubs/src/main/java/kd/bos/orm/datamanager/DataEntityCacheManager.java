// Stand-in for the host platform's entity data cache: the store is read directly, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByFilterDt() {
    }
}
