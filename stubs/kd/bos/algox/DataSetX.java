/** Stand-in for the Kingdee Cosmic platform: a DataSet of a job session (AlgoX). */
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {
    RowMeta getRowMeta();

    DataSetX filter(String expr);

    DataSetX select(String... fields);

    DataSetX addFields(Field[] fields, Object[] values);

    GroupbyDataSetX groupBy(String[] fields);

    JoinDataSetX leftJoin(DataSetX right);

    DataSetX union(DataSetX... others);

    DataSetX map(MapFunction function);

    void output(DataSetOutput output);
}
