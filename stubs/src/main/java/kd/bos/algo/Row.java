// Stand-in for the host platform's DataSet row: values by column index or name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(String f) {
        Object v = get(f);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    default Long getLong(String f) {
        Object v = get(f);
        return v == null || "".equals(v) ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    default Integer getInteger(String f) {
        Long v = getLong(f);
        return v == null ? null : v.intValue();
    }

    default BigDecimal getBigDecimal(String f) {
        Object v = get(f);
        return v == null || "".equals(v) ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    default Boolean getBoolean(String f) {
        Object v = get(f);
        return v == null ? null : v instanceof Boolean ? (Boolean) v
                : v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v) || "true".equalsIgnoreCase(v.toString());
    }

    default Date getDate(String f) {
        return kd.bos.host.Store.toDate(get(f));
    }
}
