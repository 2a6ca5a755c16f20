/*
 * Turns each group into one subtotal line built from the group's first row. Period and cumulative
 * quantities and amounts are summed across all rows with null read as zero, and currency comes
 * from the last row seen. The kept row then gets a localized subtotal label in its level field and
 * line type "1", and has its material, element and per-unit fields blanked or zeroed before it is
 * passed to the collector.
 */
package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 小计求和行（合计）
 */
public class SumRowFunction extends GroupReduceFunction {
    /**
     * Layout used for field positions when writing the subtotal and reported as the result layout;
     * input values are read through the source layout instead.
     */
    private RowMeta rowMeta;

    public SumRowFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> targetRows = new ArrayList<>();
        BigDecimal periodTotalQty = BigDecimal.ZERO;
        BigDecimal periodTotalAmt = BigDecimal.ZERO;
        BigDecimal yearTotalQty = BigDecimal.ZERO;
        BigDecimal yearTotalAmt = BigDecimal.ZERO;
        Long currency = 0L;
        for (RowX rowX : iterable) {

            // Holds at most one row: only the first row is kept, and it is reused in place as the
            // subtotal line.
            if (targetRows.size() < 1) {
                targetRows.add(rowX);
            }

            // Overwritten on every row, so the subtotal carries the currency of the last row in
            // the group.
            currency = rowX.getLong(getSourceRowMeta().getFieldIndex("currency"));
            // 本期数量求和
            BigDecimal qty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("qty"));
            periodTotalQty = periodTotalQty.add(qty == null ? BigDecimal.ZERO : qty);

            // 本期金额求和
            BigDecimal amount = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("amount"));
            periodTotalAmt = periodTotalAmt.add(amount == null ? BigDecimal.ZERO : amount);

            // 累计数量求和
            BigDecimal sumQty = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("sumqty"));
            yearTotalQty = yearTotalQty.add(sumQty == null ? BigDecimal.ZERO : sumQty);

            // 累计金额求和
            BigDecimal sumAmt = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("sumamt"));
            yearTotalAmt = yearTotalAmt.add(sumAmt == null ? BigDecimal.ZERO : sumAmt);
        }
        // Only the four totals and currency survive; identifiers, names, per-unit quantities,
        // prices and unit amounts are cleared so the first row's detail values do not show. For
        // example, rows with qty 2 and 3 and amount 10 and 20 give qty 5 and amount 30.
        for (RowX row : targetRows) {
            // The level column is given a text label here, not a level number.
            row.set(rowMeta.getFieldIndex("level"),
                    ResManager.loadKDString("小计", "SumRowFunction_0", "macc-sca-report", new Object[0]));
            row.set(rowMeta.getFieldIndex("linetype"), "1");
            row.set(rowMeta.getFieldIndex("currency"), currency);
            row.set(rowMeta.getFieldIndex("qty"), periodTotalQty);
            row.set(rowMeta.getFieldIndex("amount"), periodTotalAmt);
            row.set(rowMeta.getFieldIndex("sumqty"), yearTotalQty);
            row.set(rowMeta.getFieldIndex("sumamt"), yearTotalAmt);
            row.set(rowMeta.getFieldIndex("elementname"), "");
            row.set(rowMeta.getFieldIndex("subelementname"), "");
            row.set(rowMeta.getFieldIndex("entrymaterialtype"), "");
            row.set(rowMeta.getFieldIndex("material"), 0L);
            row.set(rowMeta.getFieldIndex("productname"), "");
            row.set(rowMeta.getFieldIndex("productmodelnum"), "");
            row.set(rowMeta.getFieldIndex("materialver"), 0L);
            row.set(rowMeta.getFieldIndex("submaterial"), 0L);
            row.set(rowMeta.getFieldIndex("submaterialname"), "");
            row.set(rowMeta.getFieldIndex("subbaseunit"), 0L);
            row.set(rowMeta.getFieldIndex("subelement"), 0L);
            row.set(rowMeta.getFieldIndex("baseunit"), 0L);
            row.set(rowMeta.getFieldIndex("element"), 0L);
            row.set(rowMeta.getFieldIndex("headqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("perqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("curprice"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("curunitamt"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("transinperqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("transinprice"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("transinunitamt"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("purperqty"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("purprice"), BigDecimal.ZERO);
            row.set(rowMeta.getFieldIndex("purunitamt"), BigDecimal.ZERO);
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
