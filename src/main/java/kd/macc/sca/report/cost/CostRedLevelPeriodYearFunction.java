/*
 * Maps each row in place to fill its cumulative columns from its own qty and amount. sumqty and
 * sumamt copy those values, sumprice is amount over quantity, and sumperqty and sumunitamt are per
 * unit of headqty. Level 0 rows instead get a usage of one and a unit cost equal to their price.
 */
package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CostRedLevelPeriodYearFunction extends MapFunction {
	private static final long serialVersionUID = 4078799106560892878L;
	private RowMeta srcMeta;
	
	
	public CostRedLevelPeriodYearFunction(RowMeta rowMeta) {
		this.srcMeta = rowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	@Override
	public RowX map(RowX row) {
		Integer level = row.getInteger(getSourceRowMeta().getFieldIndex("level"));
		BigDecimal sumQty = row.getBigDecimal(srcMeta.getFieldIndex("qty"));
		BigDecimal sumAmt = row.getBigDecimal(srcMeta.getFieldIndex("amount"));
		BigDecimal headQty = row.getBigDecimal(srcMeta.getFieldIndex("headqty"));
		
		boolean isSumQtyZero = isNullOrZero(sumQty);
		boolean isHeadQtyZero = isNullOrZero(headQty);
		
		
		// Rounded half-up to 10 decimals. A null or zero quantity or amount gives 0 instead of
		// dividing. For example, amount 100 over qty 8 gives 12.5.
		BigDecimal sumPrice = isSumQtyZero || isNullOrZero(sumAmt) ? BigDecimal.ZERO : sumAmt.divide(sumQty, 10,RoundingMode.HALF_UP);
		BigDecimal sumPerQty;
		BigDecimal sumUnitAmt;
		// A level 0 row is the product itself, so its usage is fixed at 1 and its unit cost is its
		// own price.
		if(level.intValue() == 0) {
			sumPerQty = BigDecimal.ONE;
			sumUnitAmt = sumPrice;
		} else {
			// A child row's usage is quantity per head unit; for example, qty 6 with headqty 3
			// gives 2. Its unit cost is amount per head unit, and either value is 0 when headqty
			// is null or zero.
			sumPerQty = isHeadQtyZero ? BigDecimal.ZERO : ((sumQty == null) ? BigDecimal.ZERO : sumQty.divide(headQty, 10,RoundingMode.HALF_UP));
			
			sumUnitAmt = isHeadQtyZero || isNullOrZero(sumAmt) ? BigDecimal.ZERO : sumAmt.divide(headQty, 10,RoundingMode.HALF_UP);
		}
		
		row.set(srcMeta.getFieldIndex("sumperqty"), sumPerQty);
		row.set(srcMeta.getFieldIndex("sumqty"),sumQty);
		row.set(srcMeta.getFieldIndex("sumamt"),sumAmt);
		row.set(srcMeta.getFieldIndex("sumprice"), sumPrice);
		row.set(srcMeta.getFieldIndex("sumunitamt"), sumUnitAmt);
		// Returns the same row object, now updated, instead of a new row.
		return row;
	}

	
	private boolean isNullOrZero(BigDecimal value) {
		return value == null || value.compareTo(BigDecimal.ZERO) == 0;
	}
}
