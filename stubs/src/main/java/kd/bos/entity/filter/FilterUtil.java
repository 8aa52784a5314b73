// Stand-in for the host platform's filter helpers: the base data filter for the org of the model's data.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class FilterUtil {
    /** The records of the entity that the "org" of the model's data may use; none without an org. */
    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String entity, BasedataProp prop,
            String appId, String permItem) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject data = model.getDataEntity();
        DynamicObject org = data != null && data.getDataEntityType().getProperty("org") != null
                ? data.getDynamicObject("org") : null;
        if (org != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, org.getLong("id")));
        }
        return filters;
    }
}
