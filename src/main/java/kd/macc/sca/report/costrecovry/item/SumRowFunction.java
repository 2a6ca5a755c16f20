/*
 * Collapses each group of rows into a single subtotal row. reduce keeps the group's first row and
 * sums the period quantity and amount and the cumulative quantity and amount over every row. It
 * then overwrites that first row with the totals, line type "1" and a localized subtotal label,
 * zeroes the detail, identity and price columns, and emits it. Source values are read through
 * getSourceRowMeta. Writes go through the RowMeta passed to the constructor, which
 * getResultRowMeta also returns as the output layout.
 */
package kd.macc.sca.report.costrecovry.item;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class SumRowFunction extends GroupReduceFunction {

    /**
     * Result layout whose field indexes are used for every write in reduce; it is also returned as
     * the result meta.
     */
    private RowMeta rowMeta;

    public SumRowFunction(RowMeta rowMeta, CostReductionItemParam costReductionItemParam) {
        this.rowMeta = rowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Holds at most one row, the group's first; an empty group leaves it empty, so nothing is
        // collected for that group.
        List<RowX> targetRows = Lists.newArrayList();
        BigDecimal periodTotalQty = BigDecimal.ZERO;
        BigDecimal periodTotalAmt = BigDecimal.ZERO;
        BigDecimal yearTotalQty = BigDecimal.ZERO;
        BigDecimal yearTotalAmt = BigDecimal.ZERO;
        // Every row adds to all four totals, including the kept first row; for example, quantities
        // 2 and 3 give a subtotal quantity of 5.
        for (RowX rowX : iterable) {
            //收集数据源分组中的第一行数据
            if (targetRows.size() < 1) {
                targetRows.add(rowX);
            }
            //合计 本期数量
            BigDecimal qty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("qty"));
            periodTotalQty = periodTotalQty.add(qty);
            //合计 本期金额
            BigDecimal amount = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("amount"));
            periodTotalAmt = periodTotalAmt.add(amount);
            //合计 累计产量（数量）
            BigDecimal sumQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("sumqty"));
            yearTotalQty = yearTotalQty.add(sumQty);
            //合计 累计产量（金额）
            BigDecimal sumAmt = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("sumamt"));
            yearTotalAmt = yearTotalAmt.add(sumAmt);
        }
        //赋给结果集，行类型：1
        for (RowX row : targetRows) {
            // The kept row is changed in place, so any column not set below keeps the first row's
            // value.
            row.set(rowMeta.getFieldIndex("linetype"), "1");
            row.set(rowMeta.getFieldIndex("qty"), periodTotalQty);
            row.set(rowMeta.getFieldIndex("amount"), periodTotalAmt);
            row.set(rowMeta.getFieldIndex("sumqty"), yearTotalQty);
            row.set(rowMeta.getFieldIndex("sumamt"), yearTotalAmt);
            row.set(rowMeta.getFieldIndex("elementname"), ResManager.loadKDString("小计", "SumRowFunction_0", "macc-sca-report"));
            row.set(rowMeta.getFieldIndex("subelementname"), "");
            // Identity columns are set to 0 and the per-unit and price columns below to zero, so
            // the subtotal carries only the summed figures.
            row.set(rowMeta.getFieldIndex("material"), 0L);
            row.set(rowMeta.getFieldIndex("subbaseunit"), 0L);
            row.set(rowMeta.getFieldIndex("materialver"), 0L);
            row.set(rowMeta.getFieldIndex("currency"), 0L);
            row.set(rowMeta.getFieldIndex("submaterial"), 0L);
            row.set(rowMeta.getFieldIndex("subelement"), 0L);
            row.set(rowMeta.getFieldIndex("element"), 0L);
            row.set(rowMeta.getFieldIndex("headqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("perqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("curprice"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("curunitamt"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("sumperqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("sumprice"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("sumunitamt"), BigDecimal.ZERO);
            collector.collect(row);
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
