/** Stand-in for the Kingdee Cosmic platform: lenient value conversions and comparisons of the DataSet engine. */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public final class Conv {
    private Conv() {
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(hasTime((Date) v) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new AlgoException("Cannot convert '" + s + "' to a date");
        }
    }

    private static boolean hasTime(Date d) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(d);
        return c.get(java.util.Calendar.HOUR_OF_DAY) + c.get(java.util.Calendar.MINUTE) + c.get(java.util.Calendar.SECOND) > 0;
    }

    /** Converts a value to the Java class of a column type (Any keeps the value). */
    public static Object to(DataType type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        switch (type.getName()) {
            case "String":
                return toStr(v);
            case "Long":
                return toLong(v);
            case "Integer":
                return toInteger(v);
            case "BigDecimal":
                return toBigDecimal(v);
            case "Double":
                return toBigDecimal(v).doubleValue();
            case "Boolean":
                return toBoolean(v);
            case "Date":
            case "Timestamp":
                return toDate(v);
            default:
                return v;
        }
    }

    /** Converts a value to a column's type when both are numeric, leaves other values alone. */
    public static Object fit(DataType type, Object v) {
        return v instanceof Number && type != null && type.isNumber() ? to(type, v) : v;
    }

    public static DataType typeOf(Object v) {
        if (v == null) {
            return DataType.AnyType;
        }
        if (v instanceof String) {
            return DataType.StringType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        }
        return v instanceof Date ? DataType.DateType : DataType.AnyType;
    }

    /** The wider of two numeric types (Integer < Long < BigDecimal); the first known type otherwise. */
    public static DataType wider(DataType a, DataType b) {
        if (a == null || a == DataType.AnyType) {
            return b;
        }
        if (b == null || b == DataType.AnyType || a.equals(b) || !a.isNumber() || !b.isNumber()) {
            return a;
        }
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType || a == DataType.DoubleType || b == DataType.DoubleType) {
            return DataType.BigDecimalType;
        }
        return DataType.LongType;
    }

    /** Key form of a value: numbers compare by value (1 == 1L == 1.00). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Orders values; null comes first; numbers by value; a number and a numeric string by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numOrNull(a);
            BigDecimal y = numOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }

    private static BigDecimal numOrNull(Object v) {
        try {
            return v instanceof Boolean ? null : toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
