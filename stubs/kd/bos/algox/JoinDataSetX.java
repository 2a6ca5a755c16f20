/** Stand-in for the Kingdee Cosmic platform: a join of DataSetX under construction. */
package kd.bos.algox;

public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields, String[] rightFields);
}
