// Stand-in for the host platform's report filter: the values of the report form's filter fields, and head filters.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final DynamicObject values = new DynamicObject();
    private final Map<String, Object> raw = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String key, Object value) {
        raw.put(key, value);
        values.set(key, value);
    }

    public boolean containProp(String key) {
        return raw.containsKey(key);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public boolean getBoolean(String key) {
        return values.getBoolean(key);
    }

    public int getInt(String key) {
        return values.getInt(key);
    }

    public BigDecimal getBigDecimal(String key) {
        return values.getBigDecimal(key);
    }

    public Date getDate(String key) {
        return values.getDate(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return values.getDynamicObject(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
