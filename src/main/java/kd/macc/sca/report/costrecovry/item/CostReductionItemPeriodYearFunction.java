/*
 * Map step that turns one row of summed year-to-date quantities and amounts into the cumulative
 * columns sumperqty, sumqty, sumamt, sumprice and sumunitamt. It writes them into the same row and
 * keeps the incoming row meta as the result meta. Level-0 rows are treated as the product itself,
 * while deeper levels are scaled by the header quantity.
 */
package kd.macc.sca.report.costrecovry.item;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CostReductionItemPeriodYearFunction extends MapFunction {

    private static final long serialVersionUID = 4078799106560892878L;

    private static final Log logger = LogFactory.getLog(CostReductionItemPeriodYearFunction.class);

    private RowMeta srcMeta;

    private CostReductionItemParam args;

    public CostReductionItemPeriodYearFunction(RowMeta rowMeta, CostReductionItemParam args) {
        this.srcMeta = rowMeta;
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    @Override
    public RowX map(RowX row) {
        Integer level = row.getInteger(this.getSourceRowMeta().getFieldIndex("level"));
        BigDecimal sumPerQty = row.getBigDecimal(srcMeta.getFieldIndex("perqty"));
        BigDecimal sumQty = row.getBigDecimal(srcMeta.getFieldIndex("qty"));
        BigDecimal sumAmt = row.getBigDecimal(srcMeta.getFieldIndex("amount"));
        BigDecimal headQty = row.getBigDecimal(srcMeta.getFieldIndex("headqty"));
        // qty and headqty must be non-null, since compareTo is called on them directly.
        boolean isSumQtyZero = sumQty.compareTo(BigDecimal.ZERO) == 0;
        boolean isHeadQtyZero = headQty.compareTo(BigDecimal.ZERO) == 0;
        // Price is amount over quantity at 10 decimals, rounded half-up, and zero for zero
        // quantity: amount 150 and qty 4 give 37.5.
        BigDecimal sumPrice = isSumQtyZero ? BigDecimal.ZERO : sumAmt.divide(sumQty, 10, BigDecimal.ROUND_HALF_UP);
        BigDecimal sumUnitAmt;
        if (level == 0) {
            sumPerQty = BigDecimal.ONE;
            sumUnitAmt = sumPrice;
        } else {
            // Below level 0 both ratios divide by headqty, so qty 6, amount 90 and headqty 3 give
            // per-quantity 2 and unit amount 30; a zero headqty yields zero for both.
            sumPerQty = isHeadQtyZero ? BigDecimal.ZERO : sumQty.divide(headQty, 10, BigDecimal.ROUND_HALF_UP);
            sumUnitAmt = isHeadQtyZero ? BigDecimal.ZERO : sumAmt.divide(headQty, 10, BigDecimal.ROUND_HALF_UP);
        }
        row.set(srcMeta.getFieldIndex("sumperqty"), sumPerQty);
        row.set(srcMeta.getFieldIndex("sumqty"), sumQty);
        row.set(srcMeta.getFieldIndex("sumamt"), sumAmt);
        row.set(srcMeta.getFieldIndex("sumprice"), sumPrice);
        row.set(srcMeta.getFieldIndex("sumunitamt"), sumUnitAmt);
        return row;
    }
}
