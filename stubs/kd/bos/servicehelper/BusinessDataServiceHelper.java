/** Stand-in for the Kingdee Cosmic platform: loads full DynamicObjects (references, entries) from the entity store. */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * All properties are loaded whatever the select list says. A reference becomes a DynamicObject of its inline values
 * (its type name is "_entity" when given, else the property key); an entry becomes a DynamicObjectCollection. When a
 * filter or the order touches an entry, that entry holds only the matching lines, in the order asked.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<EntityQuery.Loaded> loaded = EntityQuery.load(entityName, filters, orderBy);
        DynamicObject[] result = new DynamicObject[loaded.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = build(loaded.get(i).record, entityName, "", loaded.get(i).lines, 0);
        }
        return result;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Map<String, Object> record = EntityStore.get().record(entityName, pk);
        return record == null ? null : build(record, entityName, "", Collections.<String, List<Map<String, Object>>>emptyMap(), 0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        // No cache is kept here, so each call reads the entity store again, whereas the platform
        // serves repeated calls from its cache.
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The objects found for the pks, keyed by pk (pks not found are left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        // Each pk is looked up in the entity store one by one, with no cache consulted, unlike the
        // platform's cached lookup.
        Map<Object, DynamicObject> result = new LinkedHashMap<Object, DynamicObject>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, entityName);
            if (o != null) {
                result.put(o.getPkValue(), o);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject build(Map<String, Object> record, String type, String prefix,
            Map<String, List<Map<String, Object>>> only, int depth) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(type));
        Object ref = record.get("_entity");
        Map<String, Object> full = ref == null || depth > 3 ? null : EntityStore.get().record(ref.toString(), record.get("id"));
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (full != null) {
            values.putAll(full);
        }
        values.putAll(record);
        values.remove("_entity");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                Object name = ((Map<String, Object>) v).get("_entity");
                v = build((Map<String, Object>) v, name == null ? e.getKey() : name.toString(), "",
                        Collections.<String, List<Map<String, Object>>>emptyMap(), depth + 1);
            } else if (v instanceof List) {
                String path = prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey();
                DynamicObjectCollection lines = new DynamicObjectCollection(new DynamicObjectType(e.getKey()));
                List<Object> all = (List<Object>) v;
                for (Object line : only.containsKey(path) ? only.get(path) : all) {
                    if (line instanceof Map && all.stream().anyMatch(x -> x == line)) {
                        lines.add(build((Map<String, Object>) line, e.getKey(), path, only, depth));
                    }
                }
                v = lines;
            }
            o.set(e.getKey(), v);
        }
        return o;
    }
}
