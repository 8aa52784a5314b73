// Stand-in for the host platform's join step of a DataSet: keys with on(), columns with select(), then finish().
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] leftFields);

    DataSet finish();
}
