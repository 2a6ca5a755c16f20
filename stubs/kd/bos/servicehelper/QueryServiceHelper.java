/** Stand-in for the Kingdee Cosmic platform: flat queries over the entity store (see kd.bos.orm.impl.EntityQuery). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        // Rows come from the local entity store through EntityQuery, not from the database that
        // the platform helper queries.
        EntityQuery.Result r = EntityQuery.query(entityName, selectFields, filters, orderBys, top);
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names.get(i), r.types.get(i));
        }
        return Algo.create(algoKey).createDataSet(r.rows, new RowMeta(fields));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** Rows as plain DynamicObjects whose properties are the select aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        EntityQuery.Result r = EntityQuery.query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Object[] values : r.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                o.set(r.names.get(i), values[i]);
            }
            rows.add(o);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The distinct header ids that pass the filters; limit -1 means all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        Set<Object> ids = new LinkedHashSet<Object>();
        // Every matching row is read before the limit applies, and ids keep their first-seen order
        // with duplicates dropped. For example, ids 7, 7, 9 with limit 1 give [7].
        for (Object[] row : EntityQuery.query(entityName, "id", filters, orderBys, -1).rows) {
            if (limit < 0 || ids.size() < limit) {
                ids.add(row[0]);
            }
        }
        return new ArrayList<Object>(ids);
    }
}
