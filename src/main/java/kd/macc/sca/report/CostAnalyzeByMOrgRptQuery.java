/*
 * Builds a comparison report from cost recovery records (sca_costrecovry), putting a current
 * organization's cost figures beside a compare organization's in one row. query reads the filter
 * flags into a map through init, and queryDataSet fetches level-0 product rows and, when
 * requested, sub-material detail rows for each side. It full-joins the two sides into one column
 * shape, where the compare values carry a "1" suffix, then unions per-period total rows and grand
 * total rows. dealResultDataSet finally computes the difference columns, rounds quantities and
 * drops all-zero rows. init must run before any getQFilter call, because it fills the thread-local
 * material id set that getCommonQFilter reads.
 */
package kd.macc.sca.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @ClassName: CostAnalyzeByMOrgRptQuery
 * @Description: 成本差异分析（生产组织）报表
 */
public class CostAnalyzeByMOrgRptQuery extends AbstractReportListDataPlugin {

    /**
     * Material ids allowed by the material type or material group filter, held per request thread.
     * init clears it and may set it, and getCommonQFilter reads it only when no explicit
     * sub-material list was chosen. A null value means no restriction.
     */
    private final static ThreadLocal<Set<Long>> materialInGroupIdSet = new ThreadLocal<>();

    /**
     * Quantity columns: dealResultDataSet rounds these to the material's unit precision and uses
     * them in its all-zero test.
     */
    private final static List<String> QTYS =
            Collections.unmodifiableList(Arrays.asList
                    ("curqty", "curqty1", "cursumqty", "cursumqty1"));

    /**
     * Amount columns: dealResultDataSet only tests these for non-zero values and leaves their
     * scale unchanged.
     */
    private final static List<String> AMTS =
            Collections.unmodifiableList(Arrays.asList("curprice", "curprice1",
                    "curunitamt", "curunitamt1", "cursumamt", "cursumamt1"));
    /**
     * Column list and order shared by every partial data set, so that unions line up by position.
     * Several methods also group by all of these names with no aggregate, which projects to
     * exactly these columns and merges identical rows.
     */
    private static String resultFields =
            "entryperiod,productnum,auxprop,level,element,subelement,entrymaterialtype,material,"
                    + "submaterialauxprop,curqty,curprice,curunitamt,"
                    + "cursumqty,cursumamt,curqty1,curprice1,curunitamt1,"
                    + "cursumqty1,cursumamt1,sumheadqty,sumheadamount,sumheadqty1,"
                    + "sumheadamount1,entrycurrency,treepath,istop,datatype,"
                    + "qtydif,unitamtdif,unitamtdifrate,unitamtdifratio,affectdif";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        // Flags are read once in init and then passed to queryDataSet, so both methods see the
        // same values.
        Map<String, Object> params = new HashMap<>(16);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //处理常用参数
        init(filterInfo, params);
        // Returns an empty one-column data set without querying anything when the filter carries
        // the notQuery property.
        if (params.containsKey("notQuery")) {
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(),
                    new RowMeta(new Field[]{new Field("entryperiod", DataType.StringType)}));
        }
        //根据条件得到对应的数据集
        DataSet dataSet = queryDataSet(filterInfo, params);
        // Returns an empty data set with the same columns, which skips material group handling and
        // post-processing.
        if (dataSet.isEmpty()) {
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), dataSet.getRowMeta());
        }
        //处理物料组
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        // The level entry holds the displaylevel filter, where 0 means only product rows are
        // shown.
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        int level = (Integer) params.get("level");
        Boolean sumByPeriod = (Boolean) params.get("sumbyperiod");
        // When onlymaterialtype is set and detail rows are shown, queryDataSet has already applied
        // the material group and the sort in its own branch, so both are skipped here.
        if (!onlyMaterialType) {
            dataSet = dealMaterialGroup(dataSet);
            //只看汇总 || 物料层
            if (onlySumRow || level == 0) {
                // Product and period-total rows have istop 1, and grand total rows have istop 2,
                // so grand totals sort last. Within a period, datatype '0' for detail rows sorts
                // before '1' for that period's total row.
                dataSet = dataSet.orderBy(new String[]{"istop", "entryperiod", "datatype", "productnum"});
            } else {
                if (sumByPeriod) {
                    // When rows are summed by period, entryperiod is a constant 0, so it is left
                    // out of the sort and rows group by product, then tree path, then level.
                    dataSet = dataSet.orderBy(new String[]{"istop", "datatype", "productnum", "auxprop", "treepath", "level"});
                } else {
                    dataSet = dataSet.orderBy(new String[]{"istop", "entryperiod", "datatype", "productnum", "auxprop", "treepath", "level"});
                }
            }
        }

        //精度处理
        int pricePrecision = (Integer) params.get("priceprecision");
        // priceprecision is the scale used for the ratio divisions. The select that follows turns
        // zero quantities and differences into empty strings so they show blank. It also appends
        // '%' to the three percentage columns, which dealResultDataSet has already multiplied by
        // 100.
        DataSet resultDataSet = dealResultDataSet(dataSet, pricePrecision);

        //处理小数
        resultDataSet = resultDataSet.select("entryperiod,productnum,auxprop,level,element,subelement,"
                + "entrymaterialtype,material,submaterialauxprop,"
                + "case when curqty = 0 then '' else cast(curqty as String) end curqty,"
                + "cursumqty,curprice,curunitamt,cursumamt,"
                + "case when curqty1 = 0 then '' else cast(curqty1 as String) end curqty1,"
                + "cursumqty1,curprice1,curunitamt1,cursumamt1,"
                + "entrycurrency,treepath,istop,"
                + "case when qtydif = 0 then '' else cast(qtydif as String) end qtydif,"
                + "case when unitamtdif = 0 then '' else cast(unitamtdif as String) end unitamtdif,"
                + "cast(unitamtdifrate as String)+'%' as unitamtdifrate,"
                + "cast(unitamtdifratio as String)+'%' as unitamtdifratio,"
                + "cast(affectdif as String)+'%' as affectdif");
        return resultDataSet;
    }

    /**
     * 处理物料组条件
     */
    private DataSet dealMaterialGroup(DataSet resultDs) {
        // Replaces entrymaterialtype with the material's group under the chosen grouping standard.
        // Rows whose material has no group keep their original type, because the join is a left
        // join.
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // No standard chosen, or the standard with this fixed id, leaves the data set unchanged.
        if (materialgrpstd == null || materialgrpstd.getLong("id") == 730148448254487552L) {
            return resultDs;
        }
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        // Removing entrymaterialtype and re-adding it as a case expression moves that column to
        // the end. Callers that union this result reselect columns by name, for example through
        // resultFields or another data set's field names.
        fieldNames.remove("entrymaterialtype");
        fieldNames.add("case when materialgroup is null then entrymaterialtype else materialgroup end as entrymaterialtype");
        // Left join on material keeps every result row and adds materialgroup. The outer select
        // then drops materialgroup again after folding it into entrymaterialtype.
        return resultDs.leftJoin(materialDataSet).on("material", "material")
                .select(resultDs.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish()
                .select(fieldNames.toArray(new String[0]));
    }

    /**
     * 根据条件查询默认维度部分的数据
     *
     * @param filterInfo
     * @param params
     * @return
     */
    private DataSet queryDataSet(FilterInfo filterInfo, Map<String, Object> params) {
        // Assembles the unformatted report rows. Product rows, their period totals and grand
        // totals are always included. Sub-material detail rows are added only when not onlysumrow
        // and displaylevel is non-zero, arranged by material type, summed across periods, or left
        // as they are.
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        int level = (Integer) params.get("level");
        Boolean sumByPeriod = (Boolean) params.get("sumbyperiod");
        //获取当前组织和对比组织的查询条件
        List<QFilter> qFilterList = this.getQFilter(filterInfo, Boolean.FALSE);
        // The compare side gets its own filter list, so the level filters added below go into each
        // list separately.
        List<QFilter> compQFilterList = this.getQFilter(filterInfo, Boolean.TRUE);
        //查询成品层数据集
        DataSet mainProductDataSet = this.getProductDataSet(qFilterList, Boolean.FALSE);
        // The same query for the compare side, whose value columns carry the "1" suffix so the two
        // sides can be joined.
        DataSet mainCompProductDataSet = this.getProductDataSet(compQFilterList, Boolean.TRUE);
        //合并当前组织与对比组织的数据
        DataSet productDataSet = this.combineProdAndCompareProdDataSet(mainProductDataSet, mainCompProductDataSet);
        //成品（台）+期间可以拿到相加的数，最上层加一层合计
        DataSet periodSumDataSet = this.getPeriodSumDataSet(productDataSet);
        //成品（台）+币别  总计
        DataSet totalSumDataSet = this.getTotalSumDataSet(periodSumDataSet);

        //明细层会展示，只看汇总层不展示
        if (!onlySumRow && level != 0) {
            // Inside this branch displaylevel is the same non-zero value as level, and it caps the
            // entry levels fetched.
            int displaylevel = filterInfo.getInt("displaylevel");
            //不选展示层就是全量，不为零时限制最大层级
            if (displaylevel != 0) {
                // One QFilter instance is added to both lists. It is only read by the queries, so
                // sharing it is harmless.
                QFilter levelFilter = new QFilter("entryentity.level", "<=", displaylevel);
                qFilterList.add(levelFilter);
                compQFilterList.add(levelFilter);
            }
            //只取子物料明细层
            qFilterList.add(new QFilter("entryentity.level", ">", 0));
            // Current-side sub-material rows, grouped and converted to per-unit values.
            DataSet normalProdDataSet = this.getNormalDataSet(qFilterList, Boolean.FALSE);
            // The compare list receives the same level > 0 condition separately.
            compQFilterList.add(new QFilter("entryentity.level", ">", 0));
            DataSet normalCompProdDataSet = this.getNormalDataSet(compQFilterList, Boolean.TRUE);

            // Full-joins the detail rows of both sides in the same way as the product rows.
            DataSet normalDataSet = combineProdAndCompareProdDataSet(normalProdDataSet, normalCompProdDataSet);
            //按物料类型分组,
            if (onlyMaterialType) {
                // Detail rows whose tree paths are rewritten to material types and aggregated per
                // type. Product rows are then projected to this data set's column order so the
                // union matches by position.
                DataSet materialType = showWithMaterialType(normalDataSet);
                //物料组合逻辑
                productDataSet = dealMaterialGroup(productDataSet);
                //物料类型维度和成品维度汇总
                return materialType.union(productDataSet.select(materialType.getRowMeta().getFieldNames()))
                        .union(periodSumDataSet)
                        .union(totalSumDataSet).orderBy(new String[]{"istop", "entryperiod", "datatype", "productnum", "treepath", "level"});
            } else if (sumByPeriod) {
                // Product and detail rows are combined first, so that getSumDataSetByPeriod can
                // sum each across all periods in one pass.
                DataSet resultDataSet = productDataSet.union(normalDataSet);
                //选择按期间汇总，期间 + 合计
                DataSet sumDataSetByPeriod = getSumDataSetByPeriod(resultDataSet);
                //总计只按0层数据汇总
                totalSumDataSet = getTotalSumDataSet(sumDataSetByPeriod.copy().filter("level == '0'"));
                // The grand total is built only from level '0' rows, so sub-material amounts are
                // not added on top of the product amounts that already include them.
                return sumDataSetByPeriod.union(totalSumDataSet);
            }
            //最初的结果集（成品+期间+成品+币别）+期间 + 合计
            return productDataSet.union(normalDataSet).union(periodSumDataSet).union(totalSumDataSet);
        }
        //汇总最初的结果集（成品+期间+成品+币别）+期间 + 合计
        return productDataSet.union(periodSumDataSet).union(totalSumDataSet);
    }

    /***
     * 成品+期间 + 合计，列汇总
     * @param productDataSet
     * @return
     */
    private DataSet getSumDataSetByPeriod(DataSet productDataSet) {
        // Collapses all periods into one row per product and sub-material key, setting entryperiod
        // to 0. Per-unit values are then recomputed from the summed totals rather than added. For
        // example, with cursumqty 10 and 30 and sumheadqty 5 and 15, curqty becomes 40 / 20 = 2.
        // The difference columns are zero-valued numerics that dealResultDataSet fills later.
        DataSet total = productDataSet.copy()
                .groupBy(new String[]{"productnum", "auxprop", "submaterialauxprop", "element", "subelement","entrycurrency","material", "entrymaterialtype","level","treepath","istop","datatype"})
                .sum("curqty")
                .sum("curunitamt")
                .sum("curqty1")
                .sum("curunitamt1")
                .sum("cursumqty")
                .sum("cursumamt")
                .sum("cursumqty1")
                .sum("cursumamt1")
                .sum("sumheadqty")
                .sum("sumheadqty1")
                .sum("sumheadamount")
                .sum("sumheadamount1").finish()
                .select(new String[]{"0 as entryperiod", "0 as entryprodorg", "productnum", "auxprop", "submaterialauxprop",
                        "level", "element", "subelement", "material",
                        "entrymaterialtype", "case when sumheadqty = 0 then 0 else cursumqty/sumheadqty end curqty",
                        "case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice",
                        "case when sumheadqty = 0 then 0 else cursumamt/sumheadqty end curunitamt",
                        "cursumqty", "cursumamt", "case when sumheadqty1 = 0 then 0 else cursumqty1/sumheadqty1 end curqty1",
                        "case when cursumqty1 = 0 then 0 else cursumamt1/cursumqty1 end curprice1",
                        "case when sumheadqty1 = 0 then 0 else cursumamt1/sumheadqty1 end curunitamt1",
                        "cursumqty1", "cursumamt1", "sumheadqty", "sumheadamount", "sumheadqty1",
                        "sumheadamount1", "entrycurrency", "treepath", "istop",
                        "datatype", "curunitamt-curunitamt as qtydif",
                        "curunitamt-curunitamt as unitamtdif",
                        "curunitamt-curunitamt as unitamtdifrate",
                        "curunitamt-curunitamt as unitamtdifratio",
                        "curunitamt-curunitamt as affectdif"});
        // The grouping with no aggregate drops the temporary entryprodorg column, which
        // resultFields does not contain, and merges duplicate rows.
        return total.groupBy(resultFields.split(",")).finish();
    }

    /**
     * 每期成品合计行
     *
     * @param zeroLevel 最初的结果集（成品+期间+成品+币别）
     * @return
     */
    private DataSet getPeriodSumDataSet(DataSet zeroLevel) {
        // Localized total label. dealResultDataSet compares the level column against this same
        // loaded text to recognize total rows.
        String sum = ResManager.loadKDString("合计", "CostAnalyzeByMOrgRptQuery_1", "macc-sca-report", new Object[0]);
        // One total row per period and currency, built only from the level-0 product rows passed
        // in. curunitamt here is the sum of the products' unit amounts. Key columns are set to 0
        // or empty, and istop 1 with datatype '1' places the row after that period's detail rows.
        DataSet total = zeroLevel.copy().groupBy((new String[]{"entryperiod", "entrycurrency"})).sum("cursumqty")
                .sum("cursumqty1").sum("curunitamt").sum("curunitamt1").sum("cursumamt").sum("cursumamt1")
                .finish().select((new String[]{"entryperiod", "0 as entryprodorg", "0 as productnum", "0 as auxprop",
                        "'" + sum + "' as level", "'' as element", "'' as subelement",
                        "0 as material", "0 as submaterialauxprop", "0 as entrymaterialtype", "0 as curqty", "0 as curprice",
                        "curunitamt", "cursumqty", "cursumamt", "0 as curqty1", "0 as curprice1",
                        "curunitamt1", "cursumqty1", "cursumamt1", "0 as sumheadqty", "0 as sumheadamount", "0 as sumheadqty1",
                        "0 as sumheadamount1", "entrycurrency", "'' as treepath", "1 as istop",
                        "'1' as datatype", "curunitamt-curunitamt as qtydif", "curunitamt-curunitamt as unitamtdif",
                        "curunitamt-curunitamt as unitamtdifrate", "curunitamt-curunitamt as unitamtdifratio",
                        "curunitamt-curunitamt as affectdif"}));
        // Projects to resultFields so the row shape matches the other parts of the union.
        return total.groupBy(resultFields.split(",")).finish();
    }

    /**
     * 最大的合计行
     *
     * @param zeroLevel 最初的结果集（成品+期间+成品+币别）
     * @return
     */
    private DataSet getTotalSumDataSet(DataSet zeroLevel) {
        // Uses the same localized label as the period totals, so dealResultDataSet treats both
        // kinds of total row alike.
        String sum = ResManager.loadKDString("合计", "CostAnalyzeByMOrgRptQuery_1", "macc-sca-report", new Object[0]);
        // One row per currency, summed from the period total rows it receives, or from level-0
        // rows in the sum-by-period path. entryperiod is 0, and istop 2 with datatype '2' sorts
        // these rows after everything else.
        DataSet total = zeroLevel.copy().groupBy((new String[]{"entrycurrency"})).sum("cursumqty")
                .sum("cursumqty1").sum("curunitamt").sum("curunitamt1").sum("cursumamt").sum("cursumamt1")
                .finish().select((new String[]{"0 as entryperiod", "0 as entryprodorg", "0 as productnum", "0 as auxprop",
                        "'" + sum + "' as level", "'' as element", "'' as subelement",
                        "0 as material", "0 as submaterialauxprop", "0 as entrymaterialtype", "0 as curqty", "0 as curprice",
                        "curunitamt", "cursumqty", "cursumamt", "0 as curqty1", "0 as curprice1",
                        "curunitamt1", "cursumqty1", "cursumamt1", "0 as sumheadqty", "0 as sumheadamount", "0 as sumheadqty1",
                        "0 as sumheadamount1", "entrycurrency", "'' as treepath", "2 as istop",
                        "'2' as datatype", "curunitamt-curunitamt as qtydif", "curunitamt-curunitamt as unitamtdif",
                        "curunitamt-curunitamt as unitamtdifrate", "curunitamt-curunitamt as unitamtdifratio",
                        "curunitamt-curunitamt as affectdif"}));
        // Projects to resultFields so the row shape matches the other parts of the union.
        return total.groupBy(resultFields.split(",")).finish();
    }

    /**
     * Emulates a full outer join between the current and compare sides on all key columns,
     * including material versions. A key matched on both sides produces the same row in the left
     * and the right join, and the final grouping merges those two copies into one. A key found on
     * only one side keeps null values for the other side's columns.
     */
    private DataSet combineProdAndCompareProdDataSet(DataSet productDataSet, DataSet compProductDataSet) {
        // Left join: every current-side row, plus compare values where a matching row exists.
        DataSet dataSet1 = productDataSet.join(compProductDataSet, JoinType.LEFT)
                .on("entryperiod", "entryperiod").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop")
                .on("element", "element").on("subelement", "subelement")
                .on("material", "material").on("submaterialver", "submaterialver")
                .on("submaterialauxprop", "submaterialauxprop").on("entrymaterialtype", "entrymaterialtype")
                .on("level", "level").on("treepath", "treepath")
                .on("istop", "istop").on("datatype", "datatype")
                .select(productDataSet.getRowMeta().getFieldNames(),
                        new String[]{"curqty1", "curprice1", "curunitamt1", "cursumqty1",
                                "cursumamt1", "sumheadqty1", "sumheadamount1",
                                "curunitamt-curunitamt as qtydif",
                                "curunitamt-curunitamt as unitamtdif",
                                "curunitamt-curunitamt as unitamtdifrate",
                                "curunitamt-curunitamt as unitamtdifratio",
                                "curunitamt-curunitamt as affectdif"})
                .finish();
        // Right join: every compare-side row, plus current values where a matching row exists.
        // Keys here come from the compare side's fields.
        DataSet dataSet2 = productDataSet.join(compProductDataSet, JoinType.RIGHT)
                .on("entryperiod", "entryperiod").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop")
                .on("element", "element").on("subelement", "subelement")
                .on("material", "material").on("submaterialver", "submaterialver")
                .on("submaterialauxprop", "submaterialauxprop").on("entrymaterialtype", "entrymaterialtype")
                .on("level", "level").on("treepath", "treepath")
                .on("istop", "istop").on("datatype", "datatype")
                .select(new String[]{"curqty", "curprice", "curunitamt", "cursumqty",
                                "cursumamt", "sumheadqty", "sumheadamount",
                                "curunitamt-curunitamt as qtydif",
                                "curunitamt-curunitamt as unitamtdif",
                                "curunitamt-curunitamt as unitamtdifrate",
                                "curunitamt-curunitamt as unitamtdifratio",
                                "curunitamt-curunitamt as affectdif"},
                        compProductDataSet.getRowMeta().getFieldNames())
                .finish();
        // Both parts are projected to resultFields before the union so their columns line up by
        // position. The grouping with no aggregate then merges identical rows.
        return dataSet1.select(resultFields)
                .union(dataSet2.select(resultFields))
                .groupBy(resultFields.split(",")).finish();
    }

    /**
     * 处理结果集，如只看汇总时合计为零不展示,返回结果精度处理
     *
     * @param resultDataSet
     * @param pricePrecision
     * @return
     */
    private DataSet dealResultDataSet(DataSet resultDataSet, int pricePrecision) {
        // Walks the combined rows once and builds a new in-memory data set with the same row meta.
        // Difference columns are filled in, quantities are rounded, and hidden or all-zero rows
        // are dropped.
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = resultDataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        // Row values are copied by position, so this field count and fieldNames describe the data
        // set passed in, which may have entrymaterialtype last.
        int len = resultDataSet.getRowMeta().getFields().length;
        //product对应的合计行本位币单价
        Map<String, BigDecimal> productAndUnitAmt = new HashMap<>(16);
        //合计本位币单价为零的product
        Map<Long, List<Long>> noUnitAmtForProduct = new HashMap<>(16);
        // Iterates a copy because reading a DataSet consumes it. This call also fills both maps,
        // which the main loop below needs.
        Map<Long, Integer> matAndPrecision = this.getMatAndPrecision(resultDataSet.copy(), productAndUnitAmt, noUnitAmtForProduct);
        String sum = ResManager.loadKDString("合计", "CostAnalyzeByMOrgRptQuery_1", "macc-sca-report", new Object[0]);

        // Rows are consumed exactly once here, after the copy has been scanned.
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null) {
                continue;
            }
            Long productNum = row.getLong("productnum");
            //合计本位币单价为0的不展示（只看汇总用的）
            List<Long> noUnitAmtProductList = noUnitAmtForProduct.get(row.getLong("entryperiod"));
            // Total rows, recognized by the localized label in level, are also hidden when both
            // unit amounts are empty.
            if ((noUnitAmtProductList != null && noUnitAmtProductList.contains(productNum))
                    || (sum.equals(row.getString("level")) && CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt"))
                          && CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt1")))) {
                continue;
            }

            //计算差异数据回写
            String key = String.valueOf(productNum);
            // Builds the same period-plus-product key as getMatAndPrecision, for example period
            // 101 and product 205 give "101205". Rows without a period use the product alone.
            if (row.getString("entryperiod") != null) {
                key = row.getString("entryperiod") + key;
            }
            BigDecimal curqty = row.getBigDecimal("curqty") == null ? BigDecimal.ZERO : row.getBigDecimal("curqty");
            BigDecimal curqty1 = row.getBigDecimal("curqty1") == null ? BigDecimal.ZERO : row.getBigDecimal("curqty1");
            BigDecimal curunitamt = row.getBigDecimal("curunitamt") == null ? BigDecimal.ZERO : row.getBigDecimal("curunitamt");
            BigDecimal curunitamt1 = row.getBigDecimal("curunitamt1") == null ? BigDecimal.ZERO : row.getBigDecimal("curunitamt1");
            // The base for the ratios is the product's level-0 unit amount in this period. If that
            // is missing or zero, the row's own unit amount is used instead.
            BigDecimal productUnitAmt = productAndUnitAmt.get(key) == null || productAndUnitAmt.get(key).compareTo(BigDecimal.ZERO) == 0
                    ? curunitamt : productAndUnitAmt.get(key);
            // Differences are always current minus compare, with null values treated as 0.
            BigDecimal qtydif = curqty.subtract(curqty1);
            BigDecimal unitamtdif = curunitamt.subtract(curunitamt1);
            // A zero base becomes 1, so the divisions below never divide by zero.
            productUnitAmt = productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt;
            // Example with curunitamt 12, curunitamt1 10, base 40 and price precision 4:
            // unitamtdifrate = 2 / 40 = 0.0500 and unitamtdifratio = 12 / 40 = 0.3000.
            BigDecimal unitamtdifrate = unitamtdif.divide(productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt, pricePrecision, RoundingMode.HALF_UP);
            BigDecimal unitamtdifratio = curunitamt.divide(productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt, pricePrecision, RoundingMode.HALF_UP);
            // Continuing the example, affectdif = 0.0500 × 0.3000 = 0.0150. After the ×100 scaling
            // below, the three columns read 5.00, 30.00 and 1.50.
            BigDecimal affectdif = unitamtdifrate.multiply(unitamtdifratio);
            //物料计量单位精度，取不到时默认10
            int precision = (CadEmptyUtils.isEmpty(row.getLong("material")) ||
                    matAndPrecision.get(row.getLong("material")) == null) ? 10 : matAndPrecision.get(row.getLong("material"));

            Object[] obj = new Object[len];
            // Stays true only if every quantity and amount column is null or zero. Such rows are
            // not added to the output.
            boolean isZero = true;
            for (int i = 0; i < len; i++) {
                obj[i] = row.get(i);
                // Quantities are rescaled to the material's unit precision, which defaults to 10
                // when the material is empty or has no known precision. The rounded value is what
                // the zero test uses.
                if (QTYS.contains(fieldNames[i]) && row.getBigDecimal(i) != null) {
                    obj[i] = row.getBigDecimal(i).setScale(precision, RoundingMode.HALF_UP);
                    if (BigDecimal.ZERO.compareTo((BigDecimal) obj[i]) != 0) {
                        isZero = false;
                    }
                }else {
                    // Amounts keep their scale and only affect the zero test.
                    if (AMTS.contains(fieldNames[i]) && row.getBigDecimal(i) != null
                            && BigDecimal.ZERO.compareTo(row.getBigDecimal(i)) != 0) {
                        isZero = false;
                    }
                    if ("qtydif".equals(fieldNames[i])) {
                        // The quantity difference is stored as a plain string, so no exponent
                        // notation appears, rounded like the quantities.
                        obj[i] = qtydif.setScale(precision, RoundingMode.HALF_UP).toPlainString();
                    }
                    if ("unitamtdif".equals(fieldNames[i])) {
                        obj[i] = unitamtdif;
                    }
                    if ("unitamtdifrate".equals(fieldNames[i])) {
                        // Ratios are turned into percentages with two decimals, and query later
                        // appends '%'.
                        obj[i] = unitamtdifrate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                    }
                    if ("unitamtdifratio".equals(fieldNames[i])) {
                        obj[i] = unitamtdifratio.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                    }
                    if ("affectdif".equals(fieldNames[i])) {
                        obj[i] = affectdif.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                    }
                }
            }
            if (!isZero) {
                // Only rows with at least one non-zero quantity or amount are kept.
                dataList.add(obj);
            }
        }
        // The original row meta is reused, so the column order and names are unchanged.
        return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * 取子物料明细数据,因为已分期间，期间在group之前
     *
     * @param qFilterList
     * @return
     */
    private DataSet getNormalDataSet(List<QFilter> qFilterList, Boolean isCompareProdOrg) {
        // Reads sub-material entry rows. When isCompareProdOrg is set, the value columns get the
        // "1" suffix so both sides can be joined without a name clash. Grouping sums the entry
        // quantities and amounts, and also the header quantities of every record in the group.
        // Per-unit values are then derived: with entry qty 20, amount 100 and head qty 10, curqty
        // = 2, curprice = 5 and curunitamt = 10. Any zero divisor yields 0.
        String curqty = "curqty";
        String curprice = "curprice";
        String curunitamt = "curunitamt";
        String cursumqty = "cursumqty";
        String cursumamt = "cursumamt";
        String sumheadqty = "sumheadqty";
        String sumheadamount = "sumheadamount";
        if (isCompareProdOrg) {
            curqty = "curqty1";
            curprice = "curprice1";
            curunitamt = "curunitamt1";
            cursumqty = "cursumqty1";
            cursumamt = "cursumamt1";
            sumheadqty = "sumheadqty1";
            sumheadamount = "sumheadamount1";
        }
        // The level number is turned into a string with concat so it matches the '0' literal used
        // for product rows and the "0" comparisons in getMatAndPrecision.
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getNormalDataSet",
                "sca_costrecovry",
                "id,period as entryperiod,manuorg as entryprodorg,material as productnum,materialver "
                        + "as materialver,auxprop,concat('',entryentity.level) as level,entryentity.element.name as element,"
                        + "entryentity.subelement.name as subelement,entryentity.submaterial as material,"
                        + "entryentity.submaterialver as submaterialver,entryentity.submaterialauxprop as submaterialauxprop,"
                        + "entryentity.submaterial.group as entrymaterialtype,"
                        + "headqty as " + sumheadqty + ",headamount as " + sumheadamount + ","
                        + "entryentity.qty as " + cursumqty + ",entryentity.amount as " + cursumamt + ","
                        + "currency as entrycurrency,entryentity.treepath as treepath,1 as istop,'0' as datatype", qFilterList.toArray(new QFilter[0]), null);

        String selectFields = "entryperiod,productnum,materialver,auxprop,level,element,subelement,material,"
                + "submaterialver,submaterialauxprop,case when " + sumheadqty + " = 0 then 0 else "
                + cursumqty + "/" + sumheadqty + " end " + curqty + ",case when "
                + cursumqty + " = 0 then 0 else " + cursumamt + "/" + cursumqty + " end " + curprice + "," +
                "case when " + sumheadqty + " = 0 then 0 else "
                + cursumamt + "/" + sumheadqty + " end " + curunitamt + ","
                + cursumqty + "," + cursumamt + "," + sumheadqty + "," + sumheadamount + ",entrymaterialtype,"
                + "entrycurrency,treepath,istop,datatype";
        // All descriptive columns, including material versions, form the group key. The version
        // columns are needed for the join in combineProdAndCompareProdDataSet.
        return dataSet.groupBy(new String[]{"entryperiod","productnum", "materialver","auxprop", "level", "element",
                "subelement", "material", "submaterialver","submaterialauxprop","entrymaterialtype",
                "entrycurrency", "treepath", "istop","datatype"})
                .sum(cursumqty).sum(cursumamt).sum(sumheadqty).sum(sumheadamount)
                .finish().select(selectFields);
    }

    /***
     * 成品查询
     * @param qFilterList
     * @param isCompareProdOrg
     * @return
     */
    private DataSet getProductDataSet(List<QFilter> qFilterList, Boolean isCompareProdOrg) {
        // Reads one level-0 row per record header, with the suffixed value names on the compare
        // side. Head quantity and amount serve both as the row totals and as the header totals.
        // For example, head qty 50 and amount 1000 give curqty 1, curprice 20 and curunitamt 20.
        // The product is repeated as the material, and its version and aux property are repeated
        // as the sub-material ones.
        String curqty = "curqty";
        String curprice = "curprice";
        String curunitamt = "curunitamt";
        String cursumqty = "cursumqty";
        String cursumamt = "cursumamt";
        String sumheadqty = "sumheadqty";
        String sumheadamount = "sumheadamount";
        if (isCompareProdOrg) {
            curqty = "curqty1";
            curprice = "curprice1";
            curunitamt = "curunitamt1";
            cursumqty = "cursumqty1";
            cursumamt = "cursumamt1";
            sumheadqty = "sumheadqty1";
            sumheadamount = "sumheadamount1";
        }
        // Localized texts shown in the element and subelement columns of product rows.
        String mat = ResManager.loadKDString("物料", "CostAnalyzeByMOrgRptQuery_3", "macc-sca-report", new Object[0]);
        String pro = ResManager.loadKDString("产品级", "CostAnalyzeByMOrgRptQuery_4", "macc-sca-report", new Object[0]);
        // istop 1 and datatype '0' mark these as detail rows for the sorting in query, with an
        // empty treepath.
        DataSet curSum = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeByMOrgRptQuery#getProductDataSet",
                "sca_costrecovry",
                "id,period as entryperiod,manuorg as entryprodorg,material as productnum,materialver as "
                        + "materialver,auxprop,'0' as level,'" + mat + "' as element,'" + pro + "' as subelement,"
                        + "material as material,materialver as submaterialver,auxprop as submaterialauxprop,"
                        + "material.group as entrymaterialtype,headqty as " + sumheadqty + ","
                        + "headamount as " + sumheadamount + ",headqty as " + cursumqty + "," + "headamount as " + cursumamt + ","
                        + "currency as entrycurrency,'' as treepath,1 as istop,'0' as datatype", qFilterList.toArray(new QFilter[0]), null);

        //根据期间分组,计算成品综合存货单位成本
        String selectFields = "entryperiod,productnum,materialver,auxprop,level,element,subelement,material,submaterialver,submaterialauxprop,"
                + "case when " + sumheadqty + " = 0 then 0 else " + cursumqty + "/" + sumheadqty
                + " end " + curqty + "," + "case when " + cursumqty + " = 0 then 0 else "
                + cursumamt + "/" + cursumqty + " end " + curprice + "," +
                "case when " + sumheadqty + " = 0 then 0 else "
                + cursumamt + "/" + sumheadqty + " end " + curunitamt + ","
                + cursumqty + "," + cursumamt + "," + sumheadqty + "," + sumheadamount + ",entrymaterialtype,entrycurrency,treepath,istop,datatype";
        // Records for the same key in the same period are summed before the per-unit values are
        // computed.
        return curSum.groupBy(new String[]{"entryperiod","productnum","materialver", "auxprop", "level", "element", "subelement",
                        "material", "submaterialver", "submaterialauxprop", "entrymaterialtype", "entrycurrency",
                        "treepath", "istop","datatype"})
                .sum(cursumqty).sum(cursumamt).sum(sumheadqty).sum(sumheadamount).finish().select(selectFields);

    }

    /**
     * 取最底层子物料的精度
     *
     * @param resultDataSet
     * @param noUnitAmtForProduct
     * @return
     */
    private Map<Long, Integer> getMatAndPrecision(DataSet resultDataSet, Map<String, BigDecimal> productAndUnitAmt, Map<Long, List<Long>> noUnitAmtForProduct) {
        // Makes one pass that fills the two caller-owned maps and collects material ids, then
        // looks up the base unit precision for each material id.
        Set<Long> matIds = new HashSet<>(10);
        while (resultDataSet.hasNext()) {
            Row dr = resultDataSet.next();
            if (dr == null) {
                continue;
            }
            // Every row's material is collected, including total rows whose material is 0.
            matIds.add(dr.getLong("material"));
            //合计本位币单价空或者为0的不展示
            if ("0".equals(dr.getString("level"))
                    && CadEmptyUtils.isEmpty(dr.getBigDecimal("curunitamt"))
                    && CadEmptyUtils.isEmpty(dr.getBigDecimal("curunitamt1"))) {
                // Level-0 rows with both unit amounts empty are listed per period, so that
                // dealResultDataSet hides every row of that product in that period. These rows
                // skip the unit amount map.
                List<Long> productList = noUnitAmtForProduct.computeIfAbsent(dr.getLong("entryperiod"), k -> new ArrayList<>());
                productList.add(dr.getLong("productnum"));
                continue;
            }
            if ("0".equals(dr.getString("level")) && !CadEmptyUtils.isEmpty(dr.getLong("productnum"))) {
                if (dr.getString("entryperiod") != null) {
                    // Stores the product's unit amount under the period-plus-product key. Another
                    // level-0 row for the same key overwrites the earlier value.
                    productAndUnitAmt.put(dr.getString("entryperiod") + dr.getString("productnum"), dr.getBigDecimal("curunitamt"));
                } else {
                    productAndUnitAmt.put(dr.getString("productnum"), dr.getBigDecimal("curunitamt"));
                }
            }
        }
        // The report's material ids are matched against masterid to find each material's base
        // unit.
        QFilter matFilter = new QFilter("masterid", "in", matIds);
        DataSet materialDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_material",
                "masterid as materialid,baseunit as unitid,baseunit.name as unit",
                new QFilter[]{matFilter}, null);
        // The measure unit query has no filter. The inner join below keeps only units that are
        // actually used.
        DataSet unitDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt",
                "bd_measureunits", "id as unitid,precision", null, null);
        // Materials whose base unit has no match get no entry, and dealResultDataSet then uses a
        // precision of 10 for them.
        DataSet dataSet = materialDataSet.join(unitDataSet, JoinType.INNER).on("unitid", "unitid")
                .select(new String[]{"materialid", "precision"}).finish();
        Map<Long, Integer> matAndPrecision = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row dr = dataSet.next();
            if (dr == null) {
                continue;
            }
            // The first precision found for a material is kept, and later duplicates are ignored.
            if (matAndPrecision.get(dr.getLong("materialid")) == null) {
                matAndPrecision.put(dr.getLong("materialid"), dr.getInteger("precision"));
            }
        }
        return matAndPrecision;
    }

    /**
     * 显现物料类型
     *
     * @param normalDataRow
     * @return
     */
    private DataSet showWithMaterialType(DataSet normalDataRow) {
        //将需要处理的最底层放入综合的dataset中
        DataSet normalDataSet = this.dealMaterialGroup(normalDataRow);
        // First applies the material group, then reads the copy once to map material id strings to
        // their type or group. Next, each material id in a row's tree path is replaced by that
        // type, and ids not in the map are replaced by "0". Finally the rows are aggregated, so
        // sub-materials of one type under the same path become one row.
        DataSet matsDataSet = normalDataSet.copy();
        int len = normalDataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        //物料对应物料类型
        Map<String, String> matAndTypes = new HashMap<>(16);
        while (matsDataSet.hasNext()) {
            Row dr = matsDataSet.next();
            if (dr != null && !CadEmptyUtils.isEmpty(dr.getLong("material"))) {
                // When a material appears on several rows, the last row read supplies its type.
                matAndTypes.put(dr.getString("material"), dr.getString("entrymaterialtype"));
            }
        }
        this.getQueryParam().getFilter().getString("appnum");
        //循环迭代处理物料类型和层特定显示
        while (normalDataSet.hasNext()) {
            Row dr = normalDataSet.next();
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("treepath".equals(normalDataSet.getRowMeta().getField(i).getName()) && dr.getString("treepath") != null) {
                    //转换物料为物料类型
                    String treePath = dr.getString("treepath");
                    // Tree path segments are separated by '@'.
                    String[] split = treePath.split("@");
                    int end = split.length;
                    boolean isResource = false;
                    // A second-last segment of "0" marks the last segment as a resource under a
                    // resource node, and that last segment is dropped after conversion.
                    if (end >= 2 && "0".equals(split[end - 2])) {
                        isResource = true;
                    }
                    // Example: path "11@0@22", where 11 maps to type T1, 22 maps to T2 and "0" is
                    // absent from the map, becomes "T1@0@T2". Because the second-last segment was
                    // "0", the final path is "T1@0".
                    for (int j = 0; j < split.length; j++) {
                        if (matAndTypes.containsKey(split[j])) {
                            split[j] = matAndTypes.get(split[j]);
                        } else {
                            split[j] = "0";
                        }
                    }
                    String newPath = StringUtils.join(split, "@", 0, end);
                    //倒数第二层为资源时（次倒数层内容为0且≥2层是属于资源层下的内容），去掉最后一层
                    if (isResource) {
                        newPath = StringUtils.join(split, "@", 0, end - 1);
                    }
                    dataRow[i] = newPath;
                } else {
                    // Every column other than treepath is copied unchanged by position.
                    dataRow[i] = dr.get(i);
                }
            }
            dataList.add(dataRow);
        }
        //groupby 为物料类型
        DataSet dataSet = Algo.create("macc.sca.rpt").createDataSet
                        (dataList.iterator(), normalDataSet.getRowMeta())
                .groupBy(new String[]{"entryperiod", "productnum", "auxprop", "level",
                        "element", "subelement", "entrymaterialtype","entrycurrency",
                        "treepath", "istop","datatype"})
                .sum("curqty").sum("curunitamt").sum("curqty1").sum("curunitamt1")
                .sum("cursumqty").sum("cursumamt").sum("cursumqty1").sum("cursumamt1")
                .max("sumheadqty").max("sumheadqty1").max("sumheadamount").max("sumheadamount1")
                .finish().select((new String[]{"entryperiod", "productnum", "auxprop",
                        "level", "element", "subelement", "0 as material", "0 as submaterialauxprop",
                        "entrymaterialtype", "case when sumheadqty = 0 then 0 else cursumqty/sumheadqty end curqty",
                        "case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice",
                        "case when sumheadqty = 0 then 0 else cursumamt/sumheadqty end curunitamt",
                        "cursumqty", "cursumamt", "case when sumheadqty1 = 0 then 0 else cursumqty1/sumheadqty1 end curqty1",
                        "case when cursumqty1 = 0 then 0 else cursumamt1/cursumqty1 end curprice1",
                        "case when sumheadqty1 = 0 then 0 else cursumamt1/sumheadqty1 end curunitamt1",
                        "cursumqty1", "cursumamt1", "sumheadqty", "sumheadamount", "sumheadqty1",
                        "sumheadamount1", "entrycurrency", "treepath", "istop",
                        "datatype", "curunitamt-curunitamt as qtydif",
                        "curunitamt-curunitamt as unitamtdif",
                        "curunitamt-curunitamt as unitamtdifrate",
                        "curunitamt-curunitamt as unitamtdifratio",
                        "curunitamt-curunitamt as affectdif"}));
        // Before this reselect, the rows were grouped by type-level keys. Quantities and amounts
        // were summed, but head quantities and amounts were taken as the maximum, because rows of
        // one product share one header and summing would multiply it. Per-unit values were then
        // recomputed from those totals. The reselect restores the resultFields column order.
        return dataSet.select(resultFields);
    }

    /**
     * 获取查询条件：公共条件加当前或对比组织的条件
     *
     * @param filterInfo
     * @return
     */
    private List<QFilter> getQFilter(FilterInfo filterInfo, Boolean isCompareProdOrg) {
        // Each call builds a fresh list, so the level filters that queryDataSet adds to one side
        // never reach the other side.
        List<QFilter> filterList = getCommonQFilter(filterInfo);
        //当前组织或对比组织特有的部分
        if (isCompareProdOrg) {
            filterList.addAll(getCompareProdOrgDataQFilter(filterInfo));
        } else {
            filterList.addAll(getProdOrgDataQFilter(filterInfo));
        }
        return filterList;
    }

    /**
     * 获取当前组织、成本账簿、生产组织的过滤条件
     *
     * @param filterInfo
     * @return
     */
    private List<QFilter> getProdOrgDataQFilter(FilterInfo filterInfo) {
        // A filter field left empty adds no condition, so that dimension is not restricted.
        List<QFilter> qFilterList = new ArrayList<>(10);
        // Header organization of the current side.
        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org != null) {
            qFilterList.add(new QFilter("org", "=", (Long) org.getPkValue()));
        }
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount != null) {
            qFilterList.add(new QFilter("costaccount", "=", (Long) costaccount.getPkValue()));
        }
        // The production organization filter applies to the manuorg field.
        DynamicObject prodorg = filterInfo.getDynamicObject("prodorg");
        if (prodorg != null) {
            qFilterList.add(new QFilter("manuorg", "=", (Long) prodorg.getPkValue()));
        }
        return qFilterList;
    }

    /**
     * 获取对比组织、成本账簿、生产组织的过滤条件
     *
     * @param filterInfo
     * @return
     */
    private List<QFilter> getCompareProdOrgDataQFilter(FilterInfo filterInfo) {
        // The compare side uses the same three record fields as the current side, filled from the
        // compare filter fields.
        List<QFilter> qFilterList = new ArrayList<>(10);
        DynamicObject compareOrg = filterInfo.getDynamicObject("compareorg");
        if (compareOrg != null) {
            qFilterList.add(new QFilter("org", "=", (Long) compareOrg.getPkValue()));
        }
        DynamicObject compareCostAccount = filterInfo.getDynamicObject("comparecostaccount");
        if (compareCostAccount != null) {
            qFilterList.add(new QFilter("costaccount", "=", (Long) compareCostAccount.getPkValue()));
        }
        DynamicObject compareProdOrg = filterInfo.getDynamicObject("compareprodorg");
        if (compareProdOrg != null) {
            qFilterList.add(new QFilter("manuorg", "=", (Long) compareProdOrg.getPkValue()));
        }
        return qFilterList;
    }

    /**
     * 获取单据的根条件
     *
     * @param filterInfo
     * @return
     */
    private List<QFilter> getCommonQFilter(FilterInfo filterInfo) {
        // Conditions shared by both sides: the period range and the product and sub-material
        // restrictions.
        List<QFilter> qFilterList = new ArrayList<>(10);
        DynamicObject startperiod = filterInfo.getDynamicObject("startperiod");
        if (startperiod != null) {
            // Periods are compared by primary key value, from the start period up to the end
            // period inclusive.
            qFilterList.add(new QFilter("period", ">=", (Long) startperiod.getPkValue()));
        }
        DynamicObject endperiod = filterInfo.getDynamicObject("endperiod");
        if (endperiod != null) {
            qFilterList.add(new QFilter("period", "<=", (Long) endperiod.getPkValue()));
        }
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        if (mulproduct != null && mulproduct.size() > 0) {
            Set<Long> collect = mulproduct.stream().map(item -> (Long) item.getPkValue())
                    .collect(Collectors.toSet());
            // The product list restricts the record header's material.
            qFilterList.add(new QFilter("material", "in", collect));
        }
        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        if (mulmaterial != null && mulmaterial.size() > 0) {
            Set<Long> collect = mulmaterial.stream().map(item -> (Long) item.getPkValue())
                    .collect(Collectors.toSet());
            // An explicit sub-material list takes precedence over the material type or group ids
            // in the thread-local set.
            qFilterList.add(new QFilter("entryentity.submaterial", "in", collect));
        } else if (null != materialInGroupIdSet.get()) {
            qFilterList.add(new QFilter("entryentity.submaterial", "in", materialInGroupIdSet.get()));
        }
        return qFilterList;
    }

    /**
     * Copies the filter flags into params and resets the thread-local material set for this call.
     * The currency filter must be present, because its priceprecision is read directly.
     */
    private void init(FilterInfo filterInfo, Map<String, Object> params) {
        params.put("onlysumrow", filterInfo.getBoolean("onlysumrow"));
        params.put("onlymaterialtype", filterInfo.getBoolean("onlymaterialtype"));
        params.put("sumbyperiod", filterInfo.getBoolean("sumbyperiod"));
        params.put("priceprecision", filterInfo.getDynamicObject("currency").getInt("priceprecision"));
        // The same displaylevel value is read again in queryDataSet for the level filter.
        params.put("level", filterInfo.getInt("displaylevel"));
        if (filterInfo.containProp("notQuery")) {
            params.put("notQuery", "true");
        }
        // Clears any set left on this thread by an earlier call, so stale ids cannot restrict this
        // query.
        materialInGroupIdSet.remove();
        //物料类型和物料组二选一
        DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // A material type collection, even an empty one, or a grouping standard other than the
        // fixed id triggers the lookup. Material type and material group are meant to be chosen
        // one at a time.
        if (materialtype != null || (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L)) {
            // The resulting ids are stored for getCommonQFilter, which reads them when it builds
            // the sub-material condition.
            Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialtype, false, materialgrpstd, true);
            materialInGroupIdSet.set(materialIds);
        }
    }
}
