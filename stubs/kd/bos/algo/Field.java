/** Stand-in for the Kingdee Cosmic platform: a named, typed DataSet column. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** Fields are equal when their names are (case-insensitively). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Field && name.equalsIgnoreCase(((Field) o).name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
