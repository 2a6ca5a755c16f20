/*
 * Turns the unioned cost rows into rows for each selected period, each carrying year-to-date
 * completion figures. CostReductionLevelFunction first reduces rows per period, product and
 * version. For each period in CostRedLevelParam, that period's rows are then left-joined to sums
 * over the same year up to that period, computed by CostRedLevelPeriodYearFunction. The per-period
 * results are unioned, using a fixed field list extended by the user's grouping columns.
 */
package kd.macc.sca.report.cost;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class HandleFinalRow implements IDataXTransform {

    /**
     * These are the fixed output columns of each period row; the sum columns are added from the
     * year-to-date join.
     */
    private static final String selectFields = "period,periodyear,material,productname,productmodelnum,headtransinqty,headtransinamt,headpurqty,headpuramt,transinamount,transinqty,transinperqty,transinunitamt,transinprice,"
            + "puramount,purqty,purperqty,purunitamt,purprice,headtotalamt,baseunit,materialver,currency,level,element,elementname,subelementname,subelement,"
            + "entrymaterialtype,submaterial,submaterialname,subbaseunit,headqty,perqty,qty,curprice,curunitamt,amount";

    private CostRedLevelParam costRedLevelParam;


    public HandleFinalRow(CostRedLevelParam costRedLevelParam){
        this.costRedLevelParam = costRedLevelParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.groupBy(new String[]{"period", "material", "materialver"}).reduceGroup(new CostReductionLevelFunction());
        DataSetX allPeriodData = null,
                selectPeriodData,
                yearData;
        List<String> selectFieldsList = Arrays.asList(selectFields.split(","));
        StringBuilder mainSelectFields = new StringBuilder();
        mainSelectFields.append(selectFields);
        // 获取用户自定义字段（请查看当前查询方案）
        Set<String> showKeyCols = costRedLevelParam.getShowKeyCols();
        // Grouping columns not already in the fixed list are appended so that custom columns
        // survive the join's select.
        for(String keyCol : showKeyCols){
            if(!selectFieldsList.contains(keyCol)){
                mainSelectFields.append(",").append(keyCol);
            }
        }
        String[] selectFieldsArr = mainSelectFields.toString().split(",");
        List<DynamicObject> periods = costRedLevelParam.getPeriods();
        // Each pass builds the rows of one selected period, and the results are unioned in the
        // order of the period list.
        for (DynamicObject period : periods) {
            // 筛选出本期数据
            selectPeriodData = srcData.filter("period = " + period.getLong("id"));
            // 筛选出年度期间内期数据，后续用于计算年累计完工成本
            yearData = srcData.filter("period <= " + period.getLong("id") + " and periodyear = " + period.getInt("periodyear"))
                    .addFields(new Field[]{new Field("currentperiod", DataType.LongType)}, new Object[]{period.getLong("id")});
            // 对yearData分组计算年累计数据
            yearData = yearData.groupBy(new String[]{"material", "materialver", "currency", "level", "baseunit", "element", "subelement", "entrymaterialtype", "submaterial", "currentperiod"})
                    .sum("headqty")
                    .sum("perqty")
                    .sum("qty")
                    .sum("amount")
                    .sum("sumperqty")
                    .sum("sumqty")
                    .sum("sumprice")
                    .sum("sumunitamt")
                    .sum("sumamt");
            // 计算年累计数据
            yearData = yearData.map(new CostRedLevelPeriodYearFunction(yearData.getRowMeta()));
            // A left join keeps every current-period row, including rows with no matching year
            // data.
            selectPeriodData = selectPeriodData.leftJoin(yearData).on("period", "currentperiod")
                    .on("material", "material")
                    .on("materialver", "materialver")
                    .on("currency", "currency")
                    .on("level", "level")
                    .on("element", "element")
                    .on("subelement", "subelement")
                    .on("entrymaterialtype", "entrymaterialtype")
                    .on("submaterial", "submaterial")
                    .select(selectFieldsArr, new String[]{"sumperqty", "sumqty", "sumprice", "sumunitamt", "sumamt"});
            // 原样映射，保留关联后的字段元数据
            RowMeta sourceRowMeta = selectPeriodData.getRowMeta();
            // The identity map keeps the joined rows unchanged and declares the row metadata
            // captured just above.
            selectPeriodData = selectPeriodData.map(new MapFunction() {
                @Override
                public RowX map(RowX rowX) {
                    return rowX;
                }
                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }
            });
            // The first period seeds the result and later periods are unioned onto it; with an
            // empty period list the method returns null.
            if(allPeriodData == null){
                allPeriodData = selectPeriodData;
                continue;
            }
            allPeriodData = union(allPeriodData, selectPeriodData);
        }

        return allPeriodData;
    }

    private static DataSetX union(DataSetX dataSet1, DataSetX dataSet2) {

        // 使两个数据集字段元数据相同
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1 = dataSet1.union(dataSet2);

        return dataSet1;
    }
}
