/** Stand-in for the Kingdee Cosmic platform: a data entity as a map of property values. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.impl.Conv;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** A property value; a dotted name is looked up whole first, then walked through referenced objects. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    /** The value of the property at this index (a multi-basedata line: 0 pkid, 1 fbasedataid_id, 2 fbasedataid). */
    public Object get(int index) {
        // Counts properties in the order they were first set, so a line must be filled in that
        // order; the platform indexes by the properties of the object's type instead.
        return new java.util.ArrayList<Object>(values.values()).get(index);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    private Object scalar(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public long getLong(String name) {
        Long v = Conv.toLong(scalar(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Conv.toInteger(scalar(name));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Conv.toBoolean(scalar(name)));
    }

    public String getString(String name) {
        return Conv.toStr(scalar(name));
    }

    public Date getDate(String name) {
        return Conv.toDate(scalar(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The collection of the property; an absent one is created empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
