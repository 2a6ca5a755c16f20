/*
 * Collapses each group of report rows into a single total row that uses the same field layout as
 * its input. The reduce pass sums the period, transfer-in and purchase quantities and amounts
 * across the group. For the year-to-date quantity and amount it keeps the largest value instead of
 * a sum. It then writes a fixed caption, flags and placeholder keys into the row. The one RowMeta
 * given to the constructor both resolves input fields by name and serves as the result layout, so
 * the total row has the same columns as the rows it summarizes.
 */
package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

public class AddTotalRowFunction extends ReduceGroupFunction {
	/**
	 * Resolves every field name read or written below and is also returned as the result layout.
	 */
	private RowMeta rowMeta;
	
	public AddTotalRowFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public Iterator<Object[]> reduce(Iterator<Row> iterator) {
		List<Object[]> resultList = new ArrayList<Object[]>();
		
		// 合计数量
		BigDecimal periodTotalQty = BigDecimal.ZERO;
		// 合计金额
		BigDecimal periodTotalAmt = BigDecimal.ZERO;
		
		//合计总调入成本数
		BigDecimal transinTotalQty = BigDecimal.ZERO;
		//合计总调入成本
		BigDecimal transinTotalAmt = BigDecimal.ZERO;
		
		//合计外采成本数
		BigDecimal purTotalQty = BigDecimal.ZERO;
		//合计外采成本
		BigDecimal purTotalAmt = BigDecimal.ZERO;
		
		//累计年成本数
		BigDecimal maxYearTotalQty = BigDecimal.ZERO;
		//累计年成本
		BigDecimal maxYearTotalAmt = BigDecimal.ZERO;
		
		// Taken from the first row only. If the group is empty the loop never runs, and one total
		// row is still produced with currency 0 and every sum zero.
		Long currency = 0L;
		boolean isFirst = true;
		while(iterator.hasNext()) {
			Row row = iterator.next();
			if(isFirst) {
				isFirst = false;
				currency=row.getLong(rowMeta.getFieldIndex("currency"));
			}
			BigDecimal qty = row.getBigDecimal(rowMeta.getFieldIndex("qty"));
			periodTotalQty = periodTotalQty.add(qty);
			BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
			periodTotalAmt = periodTotalAmt.add(amount);
			
			BigDecimal transinQty = row.getBigDecimal(rowMeta.getFieldIndex("transinqty"));
			// A null transfer-in or purchase figure counts as zero, so a missing value adds
			// nothing instead of stopping the sum.
			transinTotalQty = transinTotalQty.add(isNullOrZero(transinQty) ? BigDecimal.ZERO : transinQty);
			
			BigDecimal transinAmt = row.getBigDecimal(rowMeta.getFieldIndex("transinamount"));
			transinTotalAmt = transinTotalAmt.add(isNullOrZero(transinAmt) ? BigDecimal.ZERO : transinAmt);
			

			BigDecimal purQty = row.getBigDecimal(rowMeta.getFieldIndex("purqty"));
			purTotalQty = purTotalQty.add(isNullOrZero(purQty) ? BigDecimal.ZERO : purQty);
			
			
			BigDecimal purAmt = row.getBigDecimal(rowMeta.getFieldIndex("puramount"));
			purTotalAmt = purTotalAmt.add(isNullOrZero(purAmt) ? BigDecimal.ZERO : purAmt);
			
			BigDecimal sumQty = row.getBigDecimal(rowMeta.getFieldIndex("sumqty"));
			// Year-to-date figures are already cumulative, so the largest one is kept instead of a
			// sum. For example, sumqty values 10, 30 and 25 give 30. Because the start is zero, a
			// value at or below zero never replaces it.
			if(sumQty != null && sumQty.compareTo(maxYearTotalQty)>0) {
				maxYearTotalQty = sumQty;
			}
			
			BigDecimal sumAmt = row.getBigDecimal(rowMeta.getFieldIndex("sumamt"));
			if(sumAmt != null && sumAmt.compareTo(maxYearTotalAmt)>0) {
				maxYearTotalAmt = sumAmt;
			}
		}
		// Sized to the full layout; any field not assigned below stays null.
		Object[] totalCountRowData = new Object[rowMeta.getFields().length];
		// Period and baseunit get 0 as placeholder keys. Level holds the localized caption, and
		// linetype "2" with isTop 1 are the flag values that set this row apart from the grouped
		// input rows.
		totalCountRowData[rowMeta.getFieldIndex("period")] = 0L;
		totalCountRowData[rowMeta.getFieldIndex("level")] = ResManager.loadKDString("总计", "AddTotalRowFunction_0",
				"macc-sca-report", new Object[0]);
		totalCountRowData[rowMeta.getFieldIndex("linetype")] = "2";
		totalCountRowData[rowMeta.getFieldIndex("isTop")] = 1;
		totalCountRowData[rowMeta.getFieldIndex("currency")] = currency;
		totalCountRowData[rowMeta.getFieldIndex("baseunit")] = 0L;
		totalCountRowData[rowMeta.getFieldIndex("qty")] = periodTotalQty;
		totalCountRowData[rowMeta.getFieldIndex("amount")] = periodTotalAmt;
		
		totalCountRowData[rowMeta.getFieldIndex("qty")] = periodTotalQty;
		totalCountRowData[rowMeta.getFieldIndex("amount")] = periodTotalAmt;
		
		totalCountRowData[rowMeta.getFieldIndex("transinqty")] = transinTotalQty;
		totalCountRowData[rowMeta.getFieldIndex("transinamount")] = transinTotalAmt;
		
		totalCountRowData[rowMeta.getFieldIndex("purqty")] = purTotalQty;
		totalCountRowData[rowMeta.getFieldIndex("puramount")] = purTotalAmt;
		
		totalCountRowData[rowMeta.getFieldIndex("sumqty")] = maxYearTotalQty;
		totalCountRowData[rowMeta.getFieldIndex("sumamt")] = maxYearTotalAmt;
		
		resultList.add(totalCountRowData);
		
		// Always exactly one row per group.
		return resultList.iterator();
	}
	
	private boolean isNullOrZero(BigDecimal value) {
		// Uses compareTo, so a zero with a different scale, such as 0.00, also counts as zero.
		return value == null || value.compareTo(BigDecimal.ZERO) == 0;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		// Same meta used to read the input, so input and output share column positions.
		return rowMeta;
	}

}
