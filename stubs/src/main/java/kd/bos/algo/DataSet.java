// Stand-in for the host platform's DataSet: rows with a row layout, iterated once, transformed by SQL expressions.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet filter(String expression);

    DataSet select(String... fields);

    DataSet select(String fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet addNullField(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    DataSet orderBy(String[] fields);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet copy();

    boolean isEmpty();

    int count(String field, boolean distinct);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
