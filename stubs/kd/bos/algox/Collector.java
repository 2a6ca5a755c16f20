/** Stand-in for the Kingdee Cosmic platform: receives the rows a GroupReduceFunction gives. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
