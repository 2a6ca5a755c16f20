/*
 * Treats null, zero numbers, whitespace-only text, empty collections, maps and arrays as empty.
 */
package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空：null、数值 0、空白字符串、空集合、空 Map、空数组都算空
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof BigDecimal) {
            // Uses signum, so 0.00 counts as empty, which equals(BigDecimal.ZERO) would reject.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Other numbers are compared as double, so 0L, 0 and -0.0 are all empty.
            return ((Number) obj).doubleValue() == 0;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object, including a non-empty array, is not empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
