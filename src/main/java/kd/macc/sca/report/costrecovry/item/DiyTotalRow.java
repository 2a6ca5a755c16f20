/*
 * Final data step that adds a total row built from all subtotal rows, can keep only subtotal and
 * total rows, and sorts by isTop, period, linetype and level.
 */
package kd.macc.sca.report.costrecovry.item;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class DiyTotalRow implements IDataTransform {

    private CostReductionItemParam costReductionItemParam;

    public DiyTotalRow(CostReductionItemParam costReductionItemParam) {
        this.costReductionItemParam = costReductionItemParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // Every row starts with isTop "0"; the final sort uses it to place rows with a different
        // value first or last.
        srcData = srcData.addField("0","isTop").orderBy(new String[]{"period ASC", "level ASC"});
        // The filter compares elementname with a localized subtotal label; with no groupBy, all
        // matching rows go to a single reduceGroup call.
        DataSet totalRow = srcData.filter(ResManager.loadKDString("elementname = '小计'", "DiyTotalRow_3",
                "macc-sca-report", new Object[0]))
                .reduceGroup(new AddTotalRowFunction(srcData.getRowMeta()));
        totalRow = totalRow.select(srcData.getRowMeta().getFieldNames());
        srcData = srcData.union(totalRow);
        //只显示汇总行
        if(costReductionItemParam.getOnlySumRow()){
            srcData = srcData.filter(ResManager.loadKDString("elementname = '小计' or elementname = '合计'", "DiyTotalRow_5",
                    "macc-sca-report", new Object[0]));
        }
        //汇总行放在前面
        if(costReductionItemParam.getTopSumRow()){
            // Descending isTop puts rows whose value sorts above "0" first, while the ascending
            // branch puts them last.
            srcData = srcData.orderBy(new String[]{"isTop DESC", "period ASC", "linetype ASC", "level ASC"});
        }else{
            srcData = srcData.orderBy(new String[]{"isTop ASC", "period ASC", "linetype ASC", "level ASC"});
        }
        return srcData;
    }
}
