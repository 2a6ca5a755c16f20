/** Stand-in for the Kingdee Cosmic platform: the column list of a DataSet. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<String, Integer>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of the field (case-insensitive); throws when there is no such field. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwOnMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase());
        if (i == null) {
            if (throwOnMissing) {
                throw new AlgoException("Field " + name + " not found in " + java.util.Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
