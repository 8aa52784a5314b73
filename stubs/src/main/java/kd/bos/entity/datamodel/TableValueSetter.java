// Stand-in for the host platform's batch of entry rows: fields and row values, or values by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /**
     * The values are ignored in this stub, so they fill no rows; the platform's addField puts them
     * into the new field's rows.
     */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public void set(String field, Object value, int row) {
        cells.computeIfAbsent(row, k -> new LinkedHashMap<>()).put(field, value);
    }

    public int getCount() {
        int n = rows.size();
        for (Integer r : cells.keySet()) {
            n = Math.max(n, r + 1);
        }
        return n;
    }

    /** The values of one row, by field. */
    public Map<String, Object> getRow(int row) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (row < rows.size()) {
            Object[] vs = rows.get(row);
            for (int i = 0; i < fields.size() && i < vs.length; i++) {
                m.put(fields.get(i), vs[i]);
            }
        }
        if (cells.containsKey(row)) {
            m.putAll(cells.get(row));
        }
        return m;
    }
}
