/** Stand-in for the Kingdee Cosmic platform: DataSetX over the in-memory DataSet engine. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.output.DataSetOutput;

class DataSetXImpl implements DataSetX {
    final MemDataSet ds;

    DataSetXImpl(DataSet ds) {
        this.ds = JobSession.mem(ds);
    }

    public RowMeta getRowMeta() {
        return ds.getRowMeta();
    }

    public DataSetX filter(String expr) {
        return new DataSetXImpl(ds.filter(expr));
    }

    public DataSetX select(String... fields) {
        return new DataSetXImpl(ds.select(fields));
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        return new DataSetXImpl(ds.addFields(fields, values));
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupX(ds, fields, new ArrayList<String>());
    }

    public JoinDataSetX leftJoin(final DataSetX right) {
        return new JoinDataSetX() {
            private final kd.bos.algo.JoinDataSet join = ds.join(((DataSetXImpl) right).ds, JoinType.LEFT);

            public JoinDataSetX on(String leftField, String rightField) {
                join.on(leftField, rightField);
                return this;
            }

            public DataSetX select(String[] leftFields, String[] rightFields) {
                return new DataSetXImpl(join.select(leftFields, rightFields).finish());
            }
        };
    }

    public DataSetX union(DataSetX... others) {
        DataSet[] sets = new DataSet[others.length];
        for (int i = 0; i < others.length; i++) {
            sets[i] = ((DataSetXImpl) others[i]).ds;
        }
        return new DataSetXImpl(ds.union(sets));
    }

    public DataSetX map(MapFunction function) {
        function.sourceRowMeta = getRowMeta();
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] r : ds.rows()) {
            out.add(function.map(new RowX(r.clone())).values(meta.getFieldCount()));
        }
        return new DataSetXImpl(new MemDataSet(meta, out));
    }

    public void output(DataSetOutput output) {
        output.write(ds.copy());
    }

    /** The grouped DataSetX: the group fields followed by the sums asked so far. */
    static final class GroupX extends DataSetXImpl implements GroupbyDataSetX {
        private final MemDataSet src;
        private final String[] keys;
        private final List<String> sums;

        GroupX(MemDataSet src, String[] keys, List<String> sums) {
            super(finish(src, keys, sums));
            this.src = src;
            this.keys = keys;
            this.sums = sums;
        }

        private static DataSet finish(MemDataSet src, String[] keys, List<String> sums) {
            kd.bos.algo.GroupbyDataSet g = src.groupBy(keys);
            for (String s : sums) {
                g.sum(s);
            }
            return g.finish();
        }

        public GroupbyDataSetX sum(String field) {
            List<String> more = new ArrayList<String>(sums);
            more.add(field);
            return new GroupX(src, keys, more);
        }

        public DataSetX reduceGroup(GroupReduceFunction function) {
            function.sourceRowMeta = src.getRowMeta();
            final RowMeta meta = function.getResultRowMeta();
            final List<Object[]> out = new ArrayList<Object[]>();
            for (List<Object[]> g : src.groups(keys)) {
                List<RowX> rows = new ArrayList<RowX>();
                for (Object[] r : g) {
                    rows.add(new RowX(r.clone()));
                }
                function.reduce(rows, new Collector() {
                    public void collect(RowX row) {
                        out.add(row.values(meta.getFieldCount()));
                    }
                });
            }
            return new DataSetXImpl(new MemDataSet(meta, out));
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(getRowMeta().getFieldNames()) + " x " + ds.rows().size();
    }
}
