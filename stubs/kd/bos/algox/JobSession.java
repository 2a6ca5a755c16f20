/** Stand-in for the Kingdee Cosmic platform: a job session; its DataSetX work runs at once, in memory. */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.impl.MemDataSet;

public class JobSession {
    public DataSetX fromInput(DataSetInput input) {
        return new DataSetXImpl(input.getDataSet());
    }

    public DataSetX fromInput(OrmInput input) {
        return new DataSetXImpl(input.load());
    }

    /** Work is done when each DataSetX operation is called, so there is nothing left to run. */
    public void commit(long timeout, TimeUnit unit) {
    }

    /** The DataSet written by {@code output(DataSetOutput)} with this id. */
    public DataSet readDataSet(String id) {
        return DataSetOutput.take(id);
    }

    static MemDataSet mem(DataSet ds) {
        return new MemDataSet(ds.getRowMeta(), new java.util.ArrayList<Object[]>(MemDataSet.rowsOf(ds)));
    }
}
