/*
 * Collapses one group of cost-report rows into a single material-type subtotal row. Descriptive
 * fields such as period, material, currency, level and material type come from the first row of
 * the group. Per-unit quantity, period quantity and amount, and the matching cumulative fields are
 * summed across every row. Period and cumulative prices are then derived as amount over quantity,
 * and unit amounts either reuse those prices or divide by the first row's headqty, depending on
 * level.
 */
package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description 物料分类小计行function,aggregate
 */
public class MaterialTypeFunction extends ReduceGroupFunction {

    /**
     * Layout of both the incoming rows and the emitted subtotal row; field positions are looked up
     * by name on every access.
     */
    private RowMeta rowMeta;

    public MaterialTypeFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> resultList = new ArrayList<>();
        BigDecimal headQty = BigDecimal.ZERO;// 生产数量
        BigDecimal perTotalQty = BigDecimal.ZERO;
        BigDecimal periodTotalQty = BigDecimal.ZERO;
        BigDecimal periodTotalAmt = BigDecimal.ZERO;
        BigDecimal yearPerQty = BigDecimal.ZERO;
        BigDecimal yearTotalQty = BigDecimal.ZERO;
        BigDecimal yearTotalAmt = BigDecimal.ZERO;
        long periodId = 0;
        long material = 0;
        String productName = "";
        String productModelNum = "";
        String elementName = "";
        String subElementName = "";
        long baseUnit = 0;
        long currency = 0;
        int level = 0;
        String materialType = "";
        boolean isFirst = true;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Only the first row supplies the descriptive fields and headqty, so differing values
            // on later rows of the same group never reach the subtotal.
            if (isFirst) {
                periodId = row.getLong(rowMeta.getFieldIndex("period"));
                material = row.getLong(rowMeta.getFieldIndex("material"));
                currency = row.getLong(rowMeta.getFieldIndex("currency"));
                productName = row.getString(rowMeta.getFieldIndex("productname"));
                productModelNum = row.getString(rowMeta.getFieldIndex("productmodelnum"));
                baseUnit = row.getLong(rowMeta.getFieldIndex("baseunit"));
                elementName = row.getString(rowMeta.getFieldIndex("elementname"));
                subElementName = row.getString(rowMeta.getFieldIndex("subelementname"));
                level = row.getInteger(rowMeta.getFieldIndex("level"));
                materialType = row.getString(rowMeta.getFieldIndex("entrymaterialtype"));
                headQty = row.getBigDecimal(rowMeta.getFieldIndex("headqty"));
                isFirst = false;
            }

            BigDecimal perQty = row.getBigDecimal(rowMeta.getFieldIndex("perqty"));
            perTotalQty = perTotalQty.add(perQty);

            BigDecimal qty = row.getBigDecimal(rowMeta.getFieldIndex("qty"));
            // Null counts as zero here and in the amount and cumulative quantity and amount sums
            // below.
            periodTotalQty = periodTotalQty.add(isNullOrZero(qty) ? BigDecimal.ZERO : qty);

            BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
            periodTotalAmt = periodTotalAmt.add(isNullOrZero(amount) ? BigDecimal.ZERO : amount);

            BigDecimal sumPerQty = row.getBigDecimal(rowMeta.getFieldIndex("sumperqty"));
            yearPerQty = yearPerQty.add(sumPerQty);

            BigDecimal sumQty = row.getBigDecimal(rowMeta.getFieldIndex("sumqty"));
            yearTotalQty = yearTotalQty.add(isNullOrZero(sumQty) ? BigDecimal.ZERO : sumQty);

            BigDecimal sumAmt = row.getBigDecimal(rowMeta.getFieldIndex("sumamt"));
            yearTotalAmt = yearTotalAmt.add(isNullOrZero(sumAmt) ? BigDecimal.ZERO : sumAmt);
        }
        // Price is total amount over total quantity at scale 10, rounded half up, e.g. amount 150
        // over quantity 3 gives 50.0000000000; a zero or null total quantity yields zero instead
        // of dividing.
        BigDecimal price = isNullOrZero(periodTotalQty) ? BigDecimal.ZERO
                : periodTotalAmt.divide(periodTotalQty, 10, BigDecimal.ROUND_HALF_UP);
        BigDecimal sumPrice = isNullOrZero(yearTotalQty) ? BigDecimal.ZERO
                : yearTotalAmt.divide(yearTotalQty, 10, BigDecimal.ROUND_HALF_UP);
        BigDecimal unitAmt;
        BigDecimal sumUnitAmt;
        // Level 0 takes the unit amount straight from the price; other levels spread the summed
        // amount over the first row's headqty, e.g. amount 150 with headqty 10 gives
        // 15.0000000000, or zero when headqty is zero or null.
        if (level == 0) {
            unitAmt = price;
            sumUnitAmt = sumPrice;
        } else {
            unitAmt = isNullOrZero(headQty) ? BigDecimal.ZERO : periodTotalAmt.divide(headQty, 10, BigDecimal.ROUND_HALF_UP);
            sumUnitAmt = isNullOrZero(headQty) ? BigDecimal.ZERO : yearTotalAmt.divide(headQty, 10, BigDecimal.ROUND_HALF_UP);
        }
        // Fields not assigned below stay null in the output row.
        Object[] totalCountRowData = new Object[rowMeta.getFields().length];
        totalCountRowData[rowMeta.getFieldIndex("period")] = periodId;
        totalCountRowData[rowMeta.getFieldIndex("material")] = material;
        totalCountRowData[rowMeta.getFieldIndex("currency")] = currency;
        totalCountRowData[rowMeta.getFieldIndex("productname")] = productName;
        totalCountRowData[rowMeta.getFieldIndex("productmodelnum")] = productModelNum;
        totalCountRowData[rowMeta.getFieldIndex("baseunit")] = baseUnit;
        totalCountRowData[rowMeta.getFieldIndex("elementname")] = elementName;
        totalCountRowData[rowMeta.getFieldIndex("subelementname")] = subElementName;
        totalCountRowData[rowMeta.getFieldIndex("level")] = level;
        // Line type "0" and isTop 0 mark this as a material-type subtotal, apart from the "1"
        // subtotal and "2" total lines built by the other functions here.
        totalCountRowData[rowMeta.getFieldIndex("linetype")] = "0";
        totalCountRowData[rowMeta.getFieldIndex("isTop")] = 0;
        totalCountRowData[rowMeta.getFieldIndex("entrymaterialtype")] = materialType;
        // 本期数据
        totalCountRowData[rowMeta.getFieldIndex("perqty")] = perTotalQty;
        totalCountRowData[rowMeta.getFieldIndex("qty")] = periodTotalQty;
        totalCountRowData[rowMeta.getFieldIndex("curprice")] = price;
        totalCountRowData[rowMeta.getFieldIndex("curunitamt")] = unitAmt;
        totalCountRowData[rowMeta.getFieldIndex("amount")] = periodTotalAmt;
        // 累计数据
        totalCountRowData[rowMeta.getFieldIndex("sumperqty")] = yearPerQty;
        totalCountRowData[rowMeta.getFieldIndex("sumqty")] = yearTotalQty;
        totalCountRowData[rowMeta.getFieldIndex("sumprice")] = sumPrice;
        totalCountRowData[rowMeta.getFieldIndex("sumunitamt")] = sumUnitAmt;
        totalCountRowData[rowMeta.getFieldIndex("sumamt")] = yearTotalAmt;

        resultList.add(totalCountRowData);
        return resultList.iterator();
    }

    /**
     * Uses compareTo rather than equals, so zero at any scale, such as 0.00, counts as zero.
     */
    private boolean isNullOrZero(BigDecimal value) {
        if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports the layout it was built with, so the subtotal row has exactly the columns of the
     * input rows.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
