/** Stand-in for the Kingdee Cosmic platform: a mutable row of a DataSetX. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.Conv;

public class RowX implements Serializable {
    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return Conv.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Conv.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Conv.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Conv.toBigDecimal(values[index]);
    }

    Object[] values(int size) {
        return Arrays.copyOf(values, size);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
