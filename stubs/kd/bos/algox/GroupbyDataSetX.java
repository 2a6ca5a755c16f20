/** Stand-in for the Kingdee Cosmic platform: a grouping of a DataSetX; it is itself the grouped DataSetX. */
package kd.bos.algox;

public interface GroupbyDataSetX extends DataSetX {
    GroupbyDataSetX sum(String field);

    DataSetX reduceGroup(GroupReduceFunction function);
}
