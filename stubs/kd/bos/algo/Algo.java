/** Stand-in for the Kingdee Cosmic platform: factory for in-memory DataSets. */
package kd.bos.algo;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.impl.MemDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return MemDataSet.of(rowMeta, rows);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return MemDataSet.of(rowMeta, rows.iterator());
    }
}
