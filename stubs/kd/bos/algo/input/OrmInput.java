/** Stand-in for the Kingdee Cosmic platform: an entity query as the input of a job session. */
package kd.bos.algo.input;

import java.lang.reflect.InvocationTargetException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;

public class OrmInput {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final Object[] filters;

    /** {@code filters} is a QFilter[] (typed Object[] so that the DataSet engine stands alone). */
    public OrmInput(String algoKey, String entityName, String selectFields, Object[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** Runs the query through QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null). */
    public DataSet load() {
        try {
            Class<?> helper = Class.forName("kd.bos.servicehelper.QueryServiceHelper");
            return (DataSet) helper.getMethod("queryDataSet", String.class, String.class, String.class, filters.getClass(), String.class)
                    .invoke(null, algoKey, entityName, selectFields, filters, null);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new AlgoException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new AlgoException("OrmInput: cannot query " + entityName + ": " + e);
        }
    }
}
