/*
 * Builds the report rows for each selected period with year-to-date figures attached. Source rows
 * get their period year by joining bd_period, are kept only for the selected years and are reduced
 * per period, material and version by CostReductionItemFunction. For each selected period,
 * same-year rows up to it are summed per detail key, turned into cumulative columns by
 * CostReductionItemPeriodYearFunction and left-joined onto that period's rows. The per-period
 * results are unioned into one data set.
 */
package kd.macc.sca.report.costrecovry.item;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

import org.apache.commons.lang.StringUtils;

public class HandleFinalRow implements IDataXTransform {

    /**
     * Base output columns; the shown key columns from the parameter are appended unless already
     * listed.
     */
    private static final String selectFields = "period,periodyear,material,materialver,currency,level,element,subelementname,subelement,submaterial,subbaseunit,headqty,headtotalamt,perqty,qty,curprice,curunitamt,amount";


    /**
     * Supplies the current job used to load the period table.
     */
    private ReportDataCtx ctx;


    private CostReductionItemParam costReductionItemParam;

    public HandleFinalRow(CostReductionItemParam costReductionItemParam,ReportDataCtx ctx){
        this.ctx=ctx;
        this.costReductionItemParam=costReductionItemParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        List<String> selectFieldsList = Arrays.asList(selectFields.split(","));
        StringBuilder mainSelectFields = new StringBuilder();
        mainSelectFields.append(selectFields);
        Set<String> showKeyCols = costReductionItemParam.getShowKeyCols();
        for(String keyCol : showKeyCols) {
            // 不能重复添加
            if (!selectFieldsList.contains(keyCol)) {
                mainSelectFields.append(",").append(keyCol);
            }
        }

        DataSetX allPeriodData = null;
        // Final output columns, later joined with the five year-to-date columns.
        String[] selectFieldsArr = mainSelectFields.toString().split(",");
        DynamicObjectCollection periods = costReductionItemParam.getMulPeriod();
        Set<Integer> periodYears = new HashSet<Integer>(16);
        // Each selected period's fbasedataid holds the period's id and periodyear; the set drops
        // duplicate years.
        periods.forEach(s -> periodYears.add(s.getDynamicObject("fbasedataid").getInt("periodyear")));
        // 当查询多期间时, 需要关联期间表查出每一行期间对应的年度信息
        QFilter periodYearFilter = new QFilter("periodyear", "in", periodYears);
        // Loads id and periodyear of every period in those years.
        OrmInput ormInput = new OrmInput("HandleFinalRow", "bd_period", "id,periodyear", periodYearFilter.toArray());
        DataSetX periodYear = ctx.getCurrentJob().fromInput(ormInput);
        // Left join on period id appends periodyear to every source row.
        srcData = srcData.leftJoin(periodYear)
                .on("period", "id")
                .select(srcData.getRowMeta().getFieldNames(), new String[]{"periodyear"});


        // Keeps only rows in the selected years, which are joined with commas into the in list.
        DataSetX selectPeriodData = srcData.filter("periodyear in(" + StringUtils.join(periodYears, ",") + ")");

        // The year-to-date steps below sum sumperqty, sumqty, sumprice, sumunitamt and sumamt, so
        // CostReductionItemFunction must output them.
        selectPeriodData = selectPeriodData.groupBy(new String[] {"period", "material", "materialver"})
                .reduceGroup(new CostReductionItemFunction(costReductionItemParam));



        // 计算每一期间关联年度的累计本年指标
        for (DynamicObject period : periods) {
            DataSetX periodData = selectPeriodData.filter("period = " + period.getDynamicObject("fbasedataid").getLong("id"));
            //存当前期间
            DataSetX yearData = selectPeriodData.filter("period <= " + period.getDynamicObject("fbasedataid").getLong("id") + " and periodyear = " + period.getDynamicObject("fbasedataid").getInt("periodyear"))
                    .addFields(new Field[] {new Field("currentperiod", DataType.LongType)}, new Object[]{period.getDynamicObject("fbasedataid").getLong("id")});
            // 按当前期间汇总本年数据
            yearData = yearData.groupBy(new String[] {"material", "materialver","currency", "level", "element", "subelement", "submaterial", "subbaseunit", "currentperiod"})
                    .sum("headqty").sum("perqty").sum("qty").sum("amount")
                    .sum("sumperqty").sum("sumqty").sum("sumprice").sum("sumunitamt").sum("sumamt");
            // 当前期间关联的累计本年数据
            yearData = yearData.map(new CostReductionItemPeriodYearFunction(yearData.getRowMeta(), costReductionItemParam));



            // Joins on currentperiod and every detail key; period rows with no year-to-date match
            // get null in the five added columns.
            periodData = periodData.leftJoin(yearData)
                    .on("period", "currentperiod")
                    .on("material", "material")
                    .on("materialver", "materialver")
                    .on("currency", "currency")
                    .on("level", "level")
                    .on("element", "element")
                    .on("subelement", "subelement")
                    .on("submaterial", "submaterial")
                    .on("subbaseunit", "subbaseunit")
                    .select(selectFieldsArr, new String[]{"sumperqty","sumqty","sumprice","sumunitamt","sumamt"});

            // Identity map that passes each row and its meta through unchanged.
            periodData = periodData.map(new MapFunction() {
                @Override
                public RowX map(RowX rowX) {
                    return rowX;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }
            });
            // The first period's rows start the result and later periods are unioned on; an empty
            // period collection returns null.
            if(allPeriodData == null){
                allPeriodData = periodData;
            }else {
                allPeriodData = union(allPeriodData, periodData);
            }
        }


        return allPeriodData;
    }

    /**
     * Selects the second set's columns in the first set's order before the union.
     */
    private static DataSetX union(DataSetX dataSet1, DataSetX dataSet2){
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1 = dataSet1.union(dataSet2);
        return dataSet1;
    }
}
