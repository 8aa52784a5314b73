// Stand-in for the host platform's cached DataSet: rows kept under an id, read by page.
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {
    String getCacheId();

    RowMeta getRowMeta();

    void close();

    int getRowCount();

    List<Row> getList(int fromIndex, int size);

    DataSet toDataSet(Algo algo, boolean keep);
}
