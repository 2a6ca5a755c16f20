/*
 * Reduces a group of cost-reduction detail rows to one grand-total row. Period quantity and amount
 * are summed, while cumulative quantity and amount keep the largest value seen, starting from
 * zero. The result carries a localized total label in the element name, period 0, line type "2"
 * and isTop 1, and leaves every other field null.
 */
package kd.macc.sca.report.costrecovry.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * 成本还原表明细-添加合计行
 */
public class AddTotalRowFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1274486992033330176L;
    private RowMeta rowMeta;

    public AddTotalRowFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> resultList = new ArrayList<>();
        BigDecimal periodTotalQty = BigDecimal.ZERO;// 本期数量
        BigDecimal periodTotalAmt = BigDecimal.ZERO;// 本期金额
        BigDecimal yearTotalQty = BigDecimal.ZERO;// 累计数量
        BigDecimal yearTotalAmt = BigDecimal.ZERO;// 累计金额
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // 数量求和
            BigDecimal qty = row.getBigDecimal(rowMeta.getFieldIndex("qty"));
            periodTotalQty = periodTotalQty.add(qty);

            // 金额求和
            BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
            periodTotalAmt = periodTotalAmt.add(amount);

            //累计数量
            BigDecimal sumQty = row.getBigDecimal(rowMeta.getFieldIndex("sumqty"));
            // Takes the maximum rather than adding: cumulative values 5, 8 and 3 give 8, and if
            // every value is negative the result stays 0.
            yearTotalQty = yearTotalQty.max(sumQty);

            // 累计金额求和
            BigDecimal sumAmt = row.getBigDecimal(rowMeta.getFieldIndex("sumamt"));
            yearTotalAmt = yearTotalAmt.max(sumAmt);
        }
        Object[] totalCountRowData = new Object[rowMeta.getFields().length];
        totalCountRowData[rowMeta.getFieldIndex("period")] = 0L;//期间默认为0
        totalCountRowData[rowMeta.getFieldIndex("elementname")] = ResManager.loadKDString("合计", "AddTotalRowFunction_1", "macc-sca-report", new Object[0]);
        totalCountRowData[rowMeta.getFieldIndex("linetype")] = "2";//合计行类型默认为2
        // isTop 1 sets this row apart from the material-type subtotals, which carry isTop 0.
        totalCountRowData[rowMeta.getFieldIndex("isTop")] = 1;
        totalCountRowData[rowMeta.getFieldIndex("qty")] = periodTotalQty;
        totalCountRowData[rowMeta.getFieldIndex("amount")] = periodTotalAmt;
        totalCountRowData[rowMeta.getFieldIndex("sumqty")] = yearTotalQty;
        totalCountRowData[rowMeta.getFieldIndex("sumamt")] = yearTotalAmt;

        resultList.add(totalCountRowData);
        return resultList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
