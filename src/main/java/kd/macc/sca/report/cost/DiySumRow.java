/*
 * Adds a linetype column holding "0" to every row. It then builds one summary row per period from
 * the level '0' rows with SumRowFunction and appends those rows to the data set.
 */
package kd.macc.sca.report.cost;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 *
 * 添加合计行自定义实现类
 *
 */
public class DiySumRow implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.addFields(new Field[]{new Field("linetype", DataType.StringType)}, new Object[]{"0"});

        // 对期间分组后添加期间的汇总行
        DataSetX periodSrcData = srcData.filter("level = '0'").groupBy(new String[]{"period"}).reduceGroup(new SumRowFunction(srcData.getRowMeta()));
        // 将两个数据集合并
        srcData = union(srcData, periodSrcData);

        return srcData;

    }

    private static DataSetX union(DataSetX dataSet1, DataSetX dataSet2) {

        // 使两个数据集字段元数据相同
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        // The select gives dataSet2 exactly dataSet1's field list, so both sides of the union
        // share the same columns.
        dataSet1 = dataSet1.union(dataSet2);

        return dataSet1;
    }
}
