// Stand-in for the host platform's DataSet builder: rows appended to a row layout.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            int k = row.getRowMeta().getFieldIndex(meta.getField(i).getName(), false);
            values[i] = k < 0 ? null : row.get(k);
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new AbstractDataSet(meta, rows);
    }
}
