// Stand-in for the host platform's grouping step of a DataSet: aggregates, then finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    DataSet finish();
}
