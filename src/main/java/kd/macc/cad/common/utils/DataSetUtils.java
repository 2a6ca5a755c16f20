/*
 * Unions two DataSets by field name rather than by position.
 */
package kd.macc.cad.common.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * DataSet 工具
 */
public class DataSetUtils {

    /**
     * 按字段名对齐后合并：第二个结果集按第一个的字段顺序取值，缺少的字段补空值
     */
    public static DataSet union(DataSet first, DataSet second) {
        String[] fieldNames = first.getRowMeta().getFieldNames();
        List<String> secondNames = Arrays.asList(second.getRowMeta().getFieldNames());
        // These are the fields of first that second lacks; fields only in second are dropped by
        // the select below.
        String[] missing = Arrays.stream(fieldNames).filter(name -> !secondNames.contains(name)).toArray(String[]::new);
        if (missing.length > 0) {
            second = second.addNullField(missing);
        }
        // select puts second's columns in first's order so the union lines up by name. For
        // example, first (a, b) and second (b, c) give second's rows as (a = null, b).
        return first.union(second.select(fieldNames));
    }
}
