/*
 * Blanks repeated group columns in report rows so that each group's values show only on its first
 * row.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 报表行处理
 */
public class ReportUtils {

    /**
     * 相邻行的分组字段值都相同时，清空后一行的清空字段，只在每组首行显示
     */
    public static void clearFileNameValue(String[] groupFields, DynamicObjectCollection rowData, String[] clearFields) {
        // null before the first row, so the first row is never cleared.
        List<Object> previous = null;
        for (DynamicObject row : rowData) {
            List<Object> current = new ArrayList<>(groupFields.length);
            for (String field : groupFields) {
                Object value = row.containsProperty(field) ? row.get(field) : null;
                // Base-data values are compared by primary key, so two loaded copies of one record
                // count as equal. A field missing from the row counts as null.
                current.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // Each row is compared only with the row just before it, so rows must be sorted by the
            // group fields. For example, groups A, A, B, A clear only the second row.
            if (Objects.equals(previous, current)) {
                for (String field : clearFields) {
                    if (row.containsProperty(field)) {
                        row.set(field, null);
                    }
                }
            }
            // current was read before the clearing, so clearing a group field does not change what
            // the next row is compared with.
            previous = current;
        }
    }
}
