// Stand-in for the host platform's grouping step of a DataSet: aggregates, then finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
