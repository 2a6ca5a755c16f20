/** Stand-in for the Kingdee Cosmic platform: a grouping under construction. */
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet avg(String field);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunction function);
}
