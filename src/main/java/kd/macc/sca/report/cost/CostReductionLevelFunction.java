/*
 * Processes each group of cost breakdown rows and fills in price, per-unit usage and unit cost for
 * three parallel views: current cost, transfer-in cost and purchase cost. Each row's price divides
 * its own amount by its own quantity. For child rows, usage and unit cost divide by the head
 * figure of the matching view, while level 0 rows get a usage of one and a unit cost equal to
 * their price. Head figures come from the last row read. When no level 0 row arrived, a copy of
 * the first row is turned into a synthetic level 0 row built from those head figures. All rows,
 * including any synthetic one, are emitted with the source layout.
 */
package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class CostReductionLevelFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 2232400386910032900L;

	@Override
	public RowMeta getResultRowMeta() {
		return getSourceRowMeta();
	}
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Rows are buffered because whether to add a synthetic level 0 row is known only after the
		// whole group has been read.
		List<RowX> targetRows = new ArrayList<>();
		BigDecimal headQty = BigDecimal.ZERO;
		BigDecimal headTotalAmt = BigDecimal.ZERO;
		BigDecimal headTransinQty = BigDecimal.ZERO;
        BigDecimal headTransinAmt = BigDecimal.ZERO;
        BigDecimal headPurQty = BigDecimal.ZERO;
        BigDecimal headPurAmt = BigDecimal.ZERO;
		//计算当前物料各层子件的单价、单位用量和单位成本；0层行的单位用量记为1
		//若没有0层行，则补一行模拟0层行
		Long material = 0L;
		boolean isZeroLevel = false;
		
		for (RowX row : iterable) {
			Integer level = row.getInteger(getSourceRowMeta().getFieldIndex("level"));
			// Overwritten on every row, so the last row's material becomes the synthetic row's
			// submaterial.
			material = row.getLong(getSourceRowMeta().getFieldIndex("material"));
			
			BigDecimal curAmt = row.getBigDecimal(getSourceRowMeta().getFieldIndex("amount"));
			BigDecimal curQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("qty"));
			BigDecimal transinQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("transinqty"));
			BigDecimal transinAmount = row.getBigDecimal(getSourceRowMeta().getFieldIndex("transinamount"));
			BigDecimal purQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("purqty"));
			BigDecimal purAmount = row.getBigDecimal(getSourceRowMeta().getFieldIndex("puramount"));
			// Head figures are read from every row, but only the last row's values remain after
			// the loop and feed the synthetic row.
			headQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headqty"));
			headTotalAmt = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headtotalamt"));
			headTransinQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headtransinqty"));
			headTransinAmt = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headtransinamt"));
			headPurQty = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headpurqty"));
			headPurAmt = row.getBigDecimal(getSourceRowMeta().getFieldIndex("headpuramt"));
			
			boolean isCurQtyZero = isNullOrZero(curQty) ? true : false;
			boolean isTransinQtyZero = isNullOrZero(transinQty) ? true : false;
			boolean isPurQtyZero = isNullOrZero(purQty) ? true : false;
			
			boolean isHeadQtyZero = isNullOrZero(headQty) ? true : false;
			boolean isHeadTransinQtyZero = isNullOrZero(headTransinQty) ? true : false;
			boolean isHeadPurQtyZero = isNullOrZero(headPurQty) ? true : false;
			
			// Own price per view, rounded half-up to 10 decimals. For example, amount 50 over qty
			// 4 gives 12.5. A null or zero quantity or amount gives 0.
			BigDecimal curPrice = isCurQtyZero || isNullOrZero(curAmt) ? BigDecimal.ZERO : curAmt.divide(curQty, 10,RoundingMode.HALF_UP);
            BigDecimal transinPrice = isTransinQtyZero || isNullOrZero(transinAmount) ? BigDecimal.ZERO : transinAmount.divide(transinQty, 10,RoundingMode.HALF_UP);
            BigDecimal purPrice = isPurQtyZero || isNullOrZero(purAmount) ? BigDecimal.ZERO : purAmount.divide(purQty, 10,RoundingMode.HALF_UP);
			
            BigDecimal perQty, transinPerQty, purPerQty, curUnitAmt, transinUnitAmt, purUnitAmt;
			// Usage is 1 unless the head quantity and head amount of that view are both null or
			// zero. For example, headqty 0 with headtotalamt 20 still gives 1.
			if(level.intValue() == 0) {
                isZeroLevel = true;
                perQty = isHeadQtyZero && isNullOrZero(headTotalAmt) ? BigDecimal.ZERO
                    : BigDecimal.ONE;
                transinPerQty = isHeadTransinQtyZero && isNullOrZero(headTransinAmt) ? BigDecimal.ZERO
                    : BigDecimal.ONE;
                purPerQty = isHeadPurQtyZero && isNullOrZero(headPurAmt) ? BigDecimal.ZERO
                    : BigDecimal.ONE;
                
				curUnitAmt = curPrice;
                transinUnitAmt = transinPrice;
                purUnitAmt = purPrice;
			
				// Level 0 rows get the localized material and product-level captions in place of
				// their element names.
				row.set(getSourceRowMeta().getFieldIndex("elementname"),ResManager.loadKDString("物料",
						"CostReductionLevelFunction_0", "macc-sca-report", new Object[0]));
				row.set(getSourceRowMeta().getFieldIndex("subelementname"),ResManager.loadKDString("产品级",
						"CostReductionLevelFunction_1", "macc-sca-report", new Object[0]));
				
			} else {
                // Usage is quantity over head quantity; for example, qty 6 with headqty 2 gives 3.
                // Unit cost is amount over head quantity, so amount 30 with headqty 2 gives 15.
                // Each is 0 if either operand is null or zero.
                perQty = isHeadQtyZero || isCurQtyZero ? BigDecimal.ZERO
                    : curQty.divide(headQty, 10, RoundingMode.HALF_UP);
                transinPerQty = isHeadTransinQtyZero || isTransinQtyZero ? BigDecimal.ZERO
                    : transinQty.divide(headTransinQty, 10, RoundingMode.HALF_UP);
                purPerQty = isHeadPurQtyZero || isPurQtyZero ? BigDecimal.ZERO
                    : purQty.divide(headPurQty, 10, RoundingMode.HALF_UP);
                
                curUnitAmt = isHeadQtyZero || isNullOrZero(curAmt) ? BigDecimal.ZERO
                    : curAmt.divide(headQty, 10, RoundingMode.HALF_UP);
                transinUnitAmt = isHeadTransinQtyZero || isNullOrZero(transinAmount) ? BigDecimal.ZERO
                    : transinAmount.divide(headTransinQty, 10, RoundingMode.HALF_UP);
                purUnitAmt = isHeadPurQtyZero || isNullOrZero(purAmount) ? BigDecimal.ZERO
                    : purAmount.divide(headPurQty, 10, RoundingMode.HALF_UP);
			}
			
			// All nine computed values are written back into the same row object before it is
			// buffered.
			row.set(getSourceRowMeta().getFieldIndex("perqty"), perQty);
			
			row.set(getSourceRowMeta().getFieldIndex("curprice"), curPrice);
			row.set(getSourceRowMeta().getFieldIndex("curunitamt"), curUnitAmt);
			
			row.set(getSourceRowMeta().getFieldIndex("transinperqty"), transinPerQty);
            row.set(getSourceRowMeta().getFieldIndex("transinprice"), transinPrice);
            row.set(getSourceRowMeta().getFieldIndex("transinunitamt"), transinUnitAmt);
			
			row.set(getSourceRowMeta().getFieldIndex("purperqty"), purPerQty);
			row.set(getSourceRowMeta().getFieldIndex("purprice"), purPrice);
			row.set(getSourceRowMeta().getFieldIndex("purunitamt"), purUnitAmt);
			
			targetRows.add(row);
		}
		
		// An empty group emits nothing and gets no synthetic row.
		if(!isZeroLevel && targetRows.size()>0) {
			//添加模拟0层行
			RowX zeroRow = new RowX(getSourceRowMeta().getFieldCount());
            for (int i = 0; i < getSourceRowMeta().getFieldCount(); i++) {
                zeroRow.set(i, targetRows.get(0).get(i)); 
            }
			zeroRow.set(getSourceRowMeta().getFieldIndex("level"), "0");
			// Points submaterial at the group's material so the synthetic row stands for the
			// product itself.
			zeroRow.set(getSourceRowMeta().getFieldIndex("submaterial"), material);
			
			// Uses the same usage rule as a real level 0 row, applied to the head figures.
			zeroRow.set(getSourceRowMeta().getFieldIndex("perqty"),
                isNullOrZero(headQty) && isNullOrZero(headTotalAmt) ? BigDecimal.ZERO
                    : BigDecimal.ONE);
			zeroRow.set(getSourceRowMeta().getFieldIndex("qty"), headQty);
			zeroRow.set(getSourceRowMeta().getFieldIndex("amount"), headTotalAmt);
			
			// For example, headtotalamt 200 over headqty 40 gives 5. The unit cost equals this
			// price because the usage is 1.
			BigDecimal curPrice = isNullOrZero(headQty) ? BigDecimal.ZERO
					: headTotalAmt.divide(headQty, 10,RoundingMode.HALF_UP);
			zeroRow.set(getSourceRowMeta().getFieldIndex("curprice"), curPrice);
			zeroRow.set(getSourceRowMeta().getFieldIndex("curunitamt"), curPrice);
			
			zeroRow.set(getSourceRowMeta().getFieldIndex("transinperqty"),
				isNullOrZero(headTransinQty) && isNullOrZero(headTransinAmt) ? BigDecimal.ZERO
                    : BigDecimal.ONE);
			zeroRow.set(getSourceRowMeta().getFieldIndex("transinqty"), headTransinQty);
			zeroRow.set(getSourceRowMeta().getFieldIndex("transinamount"), headTransinAmt);
			
		    BigDecimal transinPrice = isNullOrZero(headTransinQty) ? BigDecimal.ZERO
                : headTransinAmt.divide(headTransinQty, 10,RoundingMode.HALF_UP);
            zeroRow.set(getSourceRowMeta().getFieldIndex("transinprice"), transinPrice);
            zeroRow.set(getSourceRowMeta().getFieldIndex("transinunitamt"), transinPrice);
            
            zeroRow.set(getSourceRowMeta().getFieldIndex("purperqty"),
                isNullOrZero(headPurQty) && isNullOrZero(headPurAmt) ? BigDecimal.ZERO
                    : BigDecimal.ONE);
            zeroRow.set(getSourceRowMeta().getFieldIndex("purqty"), headPurQty);
            zeroRow.set(getSourceRowMeta().getFieldIndex("puramount"), headPurAmt);
            
          //采购成本单价
            BigDecimal purPrice = isNullOrZero(headPurQty) ? BigDecimal.ZERO
                : headPurAmt.divide(headPurQty, 10,RoundingMode.HALF_UP);
            zeroRow.set(getSourceRowMeta().getFieldIndex("purprice"), purPrice);
            zeroRow.set(getSourceRowMeta().getFieldIndex("purunitamt"), purPrice);

			zeroRow.set(getSourceRowMeta().getFieldIndex("elementname"),ResManager.loadKDString("物料",
				"CostReductionLevelFunction_0", "macc-sca-report", new Object[0]));
			zeroRow.set(getSourceRowMeta().getFieldIndex("subelementname"),ResManager.loadKDString("产品级",
				"CostReductionLevelFunction_1", "macc-sca-report", new Object[0]));
			
			// Appended after the real rows, so it is collected last.
			targetRows.add(zeroRow);
		}
		// Rows are emitted in the order read, followed by any synthetic row.
		for(RowX row : targetRows) {
			collector.collect(row);
		}
	}
	
	private boolean isNullOrZero(BigDecimal value) {
		// Null counts as zero, and compareTo treats 0.00 as zero regardless of scale.
		return value == null || value.compareTo(BigDecimal.ZERO) == 0;
	}

}
