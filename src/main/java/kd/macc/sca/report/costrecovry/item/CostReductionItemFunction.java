/*
 * Fills in derived cost figures for each row of a group and makes sure the group holds a level-0
 * parent row. For every row, price is amount over quantity; non-zero levels also get per-unit
 * quantity and unit amount measured against the row's headqty. Level-0 rows get per-unit quantity
 * 1 and localized material and product-level labels. If no level-0 row arrived, one is built from
 * a copy of the first row, using the head quantity, head total amount and material of the last
 * row, and is emitted after all the others.
 */
package kd.macc.sca.report.costrecovry.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 计算单耗、单价、单位金额，确保每组都有零级母件数据
 */
public class CostReductionItemFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 2232400386910032900L;

    public CostReductionItemFunction(CostReductionItemParam args) {
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output keeps the input layout, since rows are updated in place and the synthesized row
        // copies every source field.
        return getSourceRowMeta();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> targetRows = new ArrayList<>();
        // Overwritten by each row, so after the loop these hold the last row's values, which the
        // synthesized level-0 row relies on.
        BigDecimal headQty = BigDecimal.ZERO;
        BigDecimal headTotalAmt = BigDecimal.ZERO;
        Long material = 0L;
        boolean isZeroLevel = false;
        String materialName = ResManager.loadKDString("物料", "CostReductionItemFunction_0", "macc-sca-report", new Object[0]);
        String productName = ResManager.loadKDString("产品级", "CostReductionItemFunction_1", "macc-sca-report", new Object[0]);
        for (RowX row : iterable) {
            Integer level = row.getInteger(getSourceRowMeta().getFieldIndex("level"));
            material = row.getLong(getSourceRowMeta().getFieldIndex("material"));
            BigDecimal curAmt = row.getBigDecimal(getSourceRowMeta().getFieldIndex("amount"));
            BigDecimal curQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("qty"));
            headQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headqty"));
            headTotalAmt = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headtotalamt"));

            boolean isCurQtyZero = isNullOrZero(curQty);
            boolean isHeadQtyZero = isNullOrZero(headQty);
            boolean isHeadTotalAmtZero = isNullOrZero(headTotalAmt);

            // Scale 10, rounded half up, e.g. amount 200 over qty 40 gives price 5; a zero or null
            // quantity gives price 0.
            BigDecimal curPrice = isCurQtyZero ? BigDecimal.ZERO : curAmt.divide(curQty, 10, BigDecimal.ROUND_HALF_UP);
            BigDecimal perQty;
            BigDecimal curUnitAmt;
            if (level.intValue() == 0) {
                isZeroLevel = true;
                // Per-unit quantity is 1 unless both headqty and headtotalamt are zero or null, in
                // which case it is 0.
                perQty = isHeadQtyZero && isHeadTotalAmtZero ? BigDecimal.ZERO : BigDecimal.ONE;
                curUnitAmt = curPrice;
                row.set(getSourceRowMeta().getFieldIndex("elementname"), materialName);
                row.set(getSourceRowMeta().getFieldIndex("subelementname"), productName);
            } else {
                // Both are measured against headqty: with headqty 20, qty 40 and amount 200 give
                // perqty 2 and unit amount 10; a zero or null headqty makes both zero.
                perQty = isHeadQtyZero ? BigDecimal.ZERO : (isCurQtyZero ? BigDecimal.ZERO : curQty.divide(headQty, 10, BigDecimal.ROUND_HALF_UP));
                curUnitAmt = isHeadQtyZero ? BigDecimal.ZERO : curAmt.divide(headQty, 10, BigDecimal.ROUND_HALF_UP);
            }
            row.set(getSourceRowMeta().getFieldIndex("perqty"), perQty);
            row.set(getSourceRowMeta().getFieldIndex("curprice"), curPrice);
            row.set(getSourceRowMeta().getFieldIndex("curunitamt"), curUnitAmt);
            targetRows.add(row);
        }

        // Skipped for an empty group, so nothing is emitted then.
        if (!isZeroLevel && !targetRows.isEmpty()) {//没有零级母件数据
            RowX zeroRow = new RowX(getSourceRowMeta().getFieldCount());
            for (int i = 0; i < getSourceRowMeta().getFieldCount(); i++) {
                // Copying every field first keeps all of the first row's other columns; the fields
                // set next override the copy.
                zeroRow.set(i, targetRows.get(0).get(i));
            }
            zeroRow.set(getSourceRowMeta().getFieldIndex("level"), 0);
            zeroRow.set(getSourceRowMeta().getFieldIndex("submaterial"), material);
            zeroRow.set(getSourceRowMeta().getFieldIndex("perqty"), (isNullOrZero(headQty) && isNullOrZero(headTotalAmt)) ? BigDecimal.ZERO : BigDecimal.ONE);
            zeroRow.set(getSourceRowMeta().getFieldIndex("qty"), headQty);
            zeroRow.set(getSourceRowMeta().getFieldIndex("amount"), headTotalAmt);
            // For example, headtotalamt 500 over headqty 20 gives 25, used as both price and unit
            // amount.
            BigDecimal curPrice = isNullOrZero(headQty) ? BigDecimal.ZERO : headTotalAmt.divide(headQty, 10, BigDecimal.ROUND_HALF_UP);
            zeroRow.set(getSourceRowMeta().getFieldIndex("curprice"), curPrice);
            zeroRow.set(getSourceRowMeta().getFieldIndex("curunitamt"), curPrice);
            zeroRow.set(getSourceRowMeta().getFieldIndex("elementname"), materialName);
            zeroRow.set(getSourceRowMeta().getFieldIndex("subelementname"), productName);
            targetRows.add(zeroRow);
        }
        for (RowX rowX : targetRows) {
            collector.collect(rowX);
        }
    }

    /**
     * compareTo treats zero at any scale, such as 0.00, as zero.
     */
    private boolean isNullOrZero(BigDecimal value) {
        if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }
}
