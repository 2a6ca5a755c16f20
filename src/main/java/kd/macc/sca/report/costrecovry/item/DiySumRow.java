/*
 * Adds one subtotal row per period: level-0 rows are grouped by period, reduced by SumRowFunction
 * and unioned back onto the detail rows.
 */
package kd.macc.sca.report.costrecovry.item;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class DiySumRow implements IDataXTransform {

    private CostReductionItemParam costReductionItemParam;

    public DiySumRow( CostReductionItemParam costReductionItemParam) {
        this.costReductionItemParam = costReductionItemParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Every incoming row gets linetype "0", a sort key that DiyTotalRow orders by.
        srcData = srcData.addFields(new Field[]{new Field("linetype", DataType.StringType)}, new Object[]{"0"});
        DataSetX periodSrcData = srcData.filter("level = 0")
                .groupBy(new String[]{"period"})
                .reduceGroup(new SumRowFunction(srcData.getRowMeta(),costReductionItemParam));

        // Reorders the subtotal columns to match the detail rows before the union.
        periodSrcData = periodSrcData.select(srcData.getRowMeta().getFieldNames());
        srcData = srcData.union(periodSrcData);
        return srcData;
    }
}
