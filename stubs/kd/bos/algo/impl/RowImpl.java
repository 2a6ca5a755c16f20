/** Stand-in for the Kingdee Cosmic platform: a DataSet row over an array of values. */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowImpl implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return Conv.toStr(get(index));
    }

    public String getString(String field) {
        return Conv.toStr(get(field));
    }

    public Long getLong(int index) {
        return Conv.toLong(get(index));
    }

    public Long getLong(String field) {
        return Conv.toLong(get(field));
    }

    public Integer getInteger(int index) {
        return Conv.toInteger(get(index));
    }

    public Integer getInteger(String field) {
        return Conv.toInteger(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Conv.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return Conv.toBigDecimal(get(field));
    }

    public Boolean getBoolean(int index) {
        return Conv.toBoolean(get(index));
    }

    public Boolean getBoolean(String field) {
        return Conv.toBoolean(get(field));
    }

    public Date getDate(int index) {
        return Conv.toDate(get(index));
    }

    public Date getDate(String field) {
        return Conv.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
