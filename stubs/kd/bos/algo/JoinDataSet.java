/** Stand-in for the Kingdee Cosmic platform: a join under construction. */
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] fields);

    DataSet finish();
}
