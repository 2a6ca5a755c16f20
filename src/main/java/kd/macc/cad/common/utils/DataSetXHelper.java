/*
 * Unions two DataSetX sets whose fields differ, filling the fields that the second set lacks with
 * type-based defaults before aligning it to the first set's order.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;

/**
 * DataSetX 工具
 */
public class DataSetXHelper {

    /**
     * 合并两个结果集：第二个缺少的字段补默认值（数值 0，布尔 false，其余空），再按第一个的字段顺序合并
     */
    public static DataSetX unionIfRowDiff(DataSetX dataSetX, DataSetX other) {
        List<String> otherNames = Arrays.asList(other.getRowMeta().getFieldNames());
        List<Field> missing = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        // Only the fields of dataSetX are checked; fields found only in other are dropped by the
        // select below.
        for (Field field : dataSetX.getRowMeta().getFields()) {
            if (!otherNames.contains(field.getName())) {
                missing.add(field);
                // The default comes from the field's own type, so the added column matches the
                // first set's type.
                values.add(getDefaultValue(field.getDataType()));
            }
        }
        if (!missing.isEmpty()) {
            // addFields pairs the fields and values by position, which the two lists above keep
            // aligned.
            other = other.addFields(missing.toArray(new Field[0]), values.toArray());
        }
        // For example, with first (qty decimal, flag boolean, name) and other (qty), other's rows
        // gain flag false and name null.
        return dataSetX.union(other.select(dataSetX.getRowMeta().getFieldNames()));
    }

    private static Object getDefaultValue(DataType dataType) {
        if (DataType.BigDecimalType.equals(dataType)) {
            return BigDecimal.ZERO;
        }
        if (DataType.LongType.equals(dataType)) {
            return 0L;
        }
        if (DataType.IntegerType.equals(dataType)) {
            return 0;
        }
        if (DataType.DoubleType.equals(dataType)) {
            return 0.0;
        }
        // Types not listed, such as strings and dates, get null.
        return DataType.BooleanType.equals(dataType) ? Boolean.FALSE : null;
    }
}
