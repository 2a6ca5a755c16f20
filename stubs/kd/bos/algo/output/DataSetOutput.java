/** Stand-in for the Kingdee Cosmic platform: where a DataSetX writes its rows; read back by id from the session. */
package kd.bos.algo.output;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private static final Map<String, DataSet> WRITTEN = new ConcurrentHashMap<String, DataSet>();
    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }

    public void write(DataSet dataSet) {
        WRITTEN.put(id, dataSet);
    }

    /** The DataSet written under the id (once). */
    public static DataSet take(String id) {
        DataSet ds = WRITTEN.remove(id);
        if (ds == null) {
            throw new AlgoException("No DataSet was output under id " + id);
        }
        return ds;
    }
}
