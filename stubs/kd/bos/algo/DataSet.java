/** Stand-in for the Kingdee Cosmic platform: a one-pass stream of rows with relational operations. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** True when no row is left; does not use up the DataSet. */
    boolean isEmpty();

    /** A fresh DataSet over the remaining rows; this one stays readable. */
    DataSet copy();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet select(String fields);

    DataSet select(String... fields);

    DataSet addField(String expr, String alias);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    DataSet executeSql(String sql);

    DataSet reduceGroup(ReduceGroupFunction function);

    int count(String field, boolean distinct);

    Iterator<Row> iterator();

    void close();
}
