// Stand-in for the BOM application's replace-update helpers: BOM entry rows by entry id, from the store.
package kd.bd.mpdm.common.bombasedata;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplaceUpdateBomUtils {
    public static DynamicObjectCollection queryBomEntryById(Set<Long> entryIds) {
        return QueryServiceHelper.query("pdm_mftbom", "id as bomid,entry.id as entryid,entry.seq as entryseq,"
                + "entry.entrymaterialid as entrymaterialid,entry.entryinvaliddate as entryinvaliddate,"
                + "entry.entryisjumplevel as entryisjumplevel,entry.entryreplaceplan as entryreplaceplan",
                new QFilter[] {new QFilter("entry.id", "in", entryIds)});
    }
}
