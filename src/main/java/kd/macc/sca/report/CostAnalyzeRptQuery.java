/*
 * Builds the cost analysis report by comparing actual product costs from cost-recovery bills with
 * standard costs from costing results. query reads the filter into a parameter map through init.
 * queryDataSet then combines expanded BOM standard-cost rows, per-element detail rows and
 * product-level rows for five period slices, plus a total row, depending on the only-sum-row and
 * only-material-type switches. dealResultDataSet rounds quantities to unit precision, turns year
 * totals into per-product averages and drops all-zero rows. init must run first, because it fills
 * the thread-local material-group set that getQFilters reads.
 */
package kd.macc.sca.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 成本分析表
 */
public class CostAnalyzeRptQuery extends AbstractReportListDataPlugin {

    private final static Log logger = LogFactory.getLog(CostAnalyzeRptQuery.class);
    /**
     * Period slice codes passed to getPeriodFilter. getProductDataRow and
     * getOutlayCostsNormalDataRow each query once per code, adding that slice's filter to a shared
     * filter list and removing it again before the next slice.
     */
    private final static String CUR_PERIOD = "0";//当期
    private final static String PRE_PERIOD = "1";//上期
    private final static String PRE_YEAR = "2";//去年同期
    private final static String ALL_PERIOD = "3";//本年累计
    private final static String PRE_ALL_PERIOD = "4";//上年累计
    /**
     * Output column names for the current period, in the order quantity, price, unit amount. The
     * period query methods alias their three computed columns with these names, and choose the
     * matching pair of sum columns by checking element 0 only.
     */
    private static String[] curPeriod = new String[]{"curqty", "curprice", "curunitamt",};
    /**
     * Same quantity, price, unit-amount order as curPeriod, for the previous period. Element 0
     * selects presumqty and presumamt as the raw total columns.
     */
    private static String[] prePeriod = new String[]{"preqty", "preprice", "preunitamt"};
    /**
     * Same order for the same period of the previous year. Element 0 selects preyearsumqty and
     * preyearsumamt as the raw total columns.
     */
    private static String[] preYearSamePeriod = new String[]{"preyearqty", "preyearprice", "preyearunitamt"};
    // 数量字段
    private static List<String> QTYS = Collections.unmodifiableList(Arrays.asList(new String[]{
            "stdqty", "curqty", "preqty", "presumqty", "preyearqty", "preyearsumqty", "curyearavgqty",
            "cursumqty", "curyearsumqty", "preyearallavgqty", "preyearallsumqty"
    }));
    /**
     * Columns that dealResultDataSet does not copy as-is. Quantities that are also in QTYS are
     * rounded to the material's unit precision. The year-average columns, including the two
     * average unit amounts that are not in QTYS, are divided by the product's yearly quantity on
     * detail rows.
     */
    private static List<String> qtyAndAmts = Collections.unmodifiableList(Arrays.asList(new String[]{
            "stdqty", "curqty", "preqty", "presumqty", "preyearqty", "preyearsumqty", "curyearavgqty",
            "cursumqty", "curyearsumqty", "curyearavgunitamt", "preyearallavgqty", "preyearallavgunitamt", "preyearallsumqty"
    }));
    // 金额字段
    private static List<String> AMTS = Collections.unmodifiableList(Arrays.asList(new String[]{
            "curprice", "cursumamt", "preprice", "presumamt", "preyearprice",
            "preyearsumamt", "curyearavgprice", "curyearsumamt", "stdprice", "preyearallsumamt", "preyearallavgprice"
    }));
    /**
     * Grouping keys used by getOutlayCostsNormalDataRow. They merge the left-joined and
     * right-joined halves into one row per entry key before prices are recomputed from the summed
     * totals.
     */
    private static String[] groupStr = new String[]{"id", "settleorg", "entrycostaccount", "entryprodorg", "productnum", "materialver", "auxprop", "level", "element", "subelement", "material", "submaterialver", "submaterialauxprop", "entrymaterialtype", "entrycurrency", "treepath", "datatype", "istop"};
    /**
     * The only columns that dealResourceDataSet rewrites on each standard-cost row. Every other
     * column is copied unchanged.
     */
    private static String[] fields = new String[]{"level", "path", "root"};
    // 缓存物料分类下的物料id
    private static ThreadLocal<Set<Long>> materialInGroupIdSet = new ThreadLocal<>();

    /**
     * Entry point of the report. Order matters here: init fills params and the thread-local group
     * set, queryDataSet assembles and unions the rows and fills the "product" set, the rows are
     * regrouped by material group and sorted, dealResultDataSet filters and rescales them, and the
     * final select formats the display columns.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //获取过滤条件
        Map<String, Object> params = new HashMap(16);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //初始化参数
        init(filterInfo, params);
        //必填字段
        if (params.containsKey("notQuery")) {
            // When the filter carries the notQuery marker, an empty data set with a single
            // entryperiod column is returned and no data is read.
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(),
                    new RowMeta(new Field[]{new Field("entryperiod", DataType.StringType)}));
        }
        //组装底层数据
        DataSet resultDataSet = queryDataSet(filterInfo, params);
        // These flags come from init. Boolean flags are stored from getBoolean, and isShowProdOrg
        // is always set to TRUE or FALSE, so unboxing them below does not meet null.
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        Boolean isShowProdOrg = (Boolean) params.get("isShowProdOrg");
        // An empty result is returned as a new empty data set with the same row meta, so the grid
        // still gets its columns.
        if (resultDataSet.isEmpty()) {
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), resultDataSet.getRowMeta());
        }
        // In only-material-type mode, queryDataSet has already mapped materials to groups and
        // sorted the rows, so regrouping and sorting happen only in the other modes.
        if (!onlyMaterialType) {
            resultDataSet = dealMaterialGroup(resultDataSet);
            //只显示合计行和统计一层列材料时的排序
            if (onlySumRow) {
                // "istop asc" puts product and detail rows (istop 1) before the total row (istop
                // 2). Adding entryprodorg to the sort keeps the rows of each production
                // organization together when that column is shown.
                if (isShowProdOrg) {
                    resultDataSet = resultDataSet.orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "entryprodorg", "productnum"});
                } else {
                    resultDataSet = resultDataSet.orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "productnum"});
                }
            } else {
                //如果显示生产组织，排序规则需要添加生产组织。
                if (isShowProdOrg) {
                    // Full detail sort. Within a product, treepath and then datatype order the BOM
                    // lines, so child paths follow their parent path text.
                    resultDataSet = resultDataSet.orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "entryprodorg", "productnum", "materialver", "auxprop", "treepath", "datatype", "level"});
                } else {
                    resultDataSet = resultDataSet.orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "productnum", "materialver", "auxprop", "treepath", "datatype", "level"});
                }
            }
        }

        // Products that appear only at level 0 of the standard cost. dealResultDataSet skips every
        // row of these products.
        Set<Long> product = (Set<Long>) params.get("product");
        DataSet dataSet = dealResultDataSet(resultDataSet, product);
        // Zero quantities are cast to an empty string so they show blank. Average prices are
        // derived from the average unit amount and the average quantity, with a zero guard. For
        // example, curyearavgunitamt 12.5 and curyearavgqty 2.5 give curyearavgprice 5, while
        // curyearavgqty 0 gives 0. stdprice follows the same rule from stdunitamt and stdqty.
        String selectFields = "id,settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop,level,element,subelement,material," +
                "submaterialver,submaterialauxprop,entrymaterialtype," +
                "case when curqty = 0 then '' else cast(curqty as String) end curqty,curprice,curunitamt,case when cursumqty = 0 then '' else cast(cursumqty as String) end cursumqty,cursumamt," +
                "entrycurrency,treepath,datatype," +
                "case when preqty = 0 then '' else cast(preqty as String) end preqty,case when presumqty = 0 then '' else cast(presumqty as String) end presumqty," +
                "preprice,preunitamt,presumamt," +
                "case when preyearqty = 0 then '' else cast(preyearqty as String) end preyearqty,case when preyearsumqty = 0 then '' else cast(preyearsumqty as String) end preyearsumqty," +
                "preyearprice,preyearunitamt,preyearsumamt," +
                "case when curyearavgqty = 0 then '' else cast(curyearavgqty as String) end curyearavgqty,case when curyearsumqty = 0 then '' else cast(curyearsumqty as String) end curyearsumqty," +
                "case when curyearavgqty = 0 then 0 else curyearavgunitamt/curyearavgqty end curyearavgprice," +
                "curyearavgunitamt,curyearsumamt," +
                "case when preyearallavgqty = 0 then '' else cast(preyearallavgqty as String) end preyearallavgqty,case when preyearallsumqty = 0 then '' else cast(preyearallsumqty as String) end preyearallsumqty," +
                "case when preyearallavgqty = 0 then 0 else preyearallavgunitamt/preyearallavgqty end preyearallavgprice," +
                "preyearallavgunitamt,preyearallsumamt," +
                "istop," +
                "case when stdqty = 0 then '' else cast(stdqty as String) end stdqty,case when stdqty = 0 then 0 else stdunitamt/stdqty end stdprice,stdunitamt";
        return dataSet.select(selectFields);
    }

    /**
     * 处理材料分类
     */
    private DataSet dealMaterialGroup(DataSet resultDs) {
        // Reads the filter again from the report's query parameter, since this method is also
        // called from queryDataSet and showWithMaterialType without the map.
        FilterInfo filterInfo = getQueryParam().getFilter();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // Regrouping is applied only when a material group standard is chosen and it is not this
        // single excluded id. The same test in init decides whether the thread-local material set
        // is filled.
        if (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L) {
            DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
            List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
            fieldNames.remove("entrymaterialtype");
            fieldNames.add("case when materialgroup is null then entrymaterialtype else materialgroup end as entrymaterialtype");
            // The left join keeps every report row and adds materialgroup. The second select
            // replaces entrymaterialtype with that group, or keeps the original type when the
            // material has no group in the chosen standard.
            return resultDs.leftJoin(materialDataSet).on("material", "material").select(resultDs.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish().select(fieldNames.toArray(new String[0]));
        }
        return resultDs;
    }

    /**
     * 组装需要展现的数据，包括合计行和按材料类型显示
     */
    private DataSet queryDataSet(FilterInfo filterInfo, Map<String, Object> params) {
        // Same flags as in query. They pick which row kinds are unioned and how the result is
        // ordered.
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        Boolean isShowProdOrg = (Boolean) params.get("isShowProdOrg");
        // Standard-cost rows from the expanded BOM. Level-0 rows feed getProductDataRow and deeper
        // rows feed getNormalDataRow, so this set is computed once and filtered twice.
        DataSet standardCostDataRow = this.getStandardCostDataRow(filterInfo, params);
        // 费用、材料月算
        DataSet outlayCostsDataRow = this.getOutlayCostsNormalDataRow(filterInfo);
        // 费用、材料月算+标准成本
        DataSet normalDataRow = this.getNormalDataRow(standardCostDataRow, outlayCostsDataRow);
        // Filled by getProductDataRow with standard-only products, then stored in params so that
        // query can pass it to dealResultDataSet.
        Set<Long> product = new HashSet<>(10);
        // 存在费用行时的产品级
        DataSet productDataRow = this.getProductDataRow(standardCostDataRow, filterInfo, product);
        params.put("product", product);
        // The total row is built only from product-level rows. Summing detail rows as well would
        // count the same cost twice, once at product level and once per element.
        DataSet totalDataRow = this.getTotalDataRow(productDataRow);
        //BOM-标准成本-费用月算-材料月算(含产品级) union 产品级 union 汇总
        String groupQtyAndPrice = "id,settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop,level,element,subelement,material,submaterialver,submaterialauxprop,entrymaterialtype,entrycurrency,treepath,datatype,istop,curqty,curprice,curunitamt,cursumqty,cursumamt,preqty,preprice,preunitamt,presumqty,presumamt,preyearqty,preyearprice,preyearunitamt,preyearsumqty,preyearsumamt,curyearavgqty,curyearavgprice,curyearavgunitamt,curyearsumqty,curyearsumamt,curyearqty,curyearunitamt,preyearallavgqty,preyearallavgprice,preyearallavgunitamt,preyearallsumqty,preyearallsumamt,stdqty,stdprice,stdunitamt";
        if (onlySumRow) {
            // Only-sum-row mode shows only product rows and the total, with no element or material
            // detail.
            return DataSetUtils.union(productDataRow, totalDataRow).groupBy(groupQtyAndPrice.split(",")).finish().orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "productnum", "treepath", "datatype"});
        } else if (onlyMaterialType) {
            // Detail rows are collapsed to one row per material type and path. Product rows are
            // regrouped separately, so their entrymaterialtype also shows the group.
            DataSet materialType = this.showWithMaterialType(normalDataRow);
            productDataRow = this.dealMaterialGroup(productDataRow);
            // The select sets material, submaterialver and submaterialauxprop to 0 on every
            // unioned row. This lets product rows and type rows with the same keys merge in the
            // following groupBy.
            DataSet dataSet = DataSetUtils.union(DataSetUtils.union(materialType, productDataRow), totalDataRow).select("id,settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop,level,element,subelement,0 material,0 submaterialver,0 submaterialauxprop,entrymaterialtype,curqty,curprice,curunitamt,cursumqty,cursumamt,entrycurrency,treepath,datatype,preqty,preprice,preunitamt,presumqty,presumamt,preyearqty,preyearprice,preyearunitamt,preyearsumqty,preyearsumamt,curyearavgqty,curyearavgprice,curyearavgunitamt,curyearsumqty,curyearsumamt,preyearallavgqty,preyearallavgprice,preyearallavgunitamt,preyearallsumqty,preyearallsumamt,istop,curyearqty,curyearunitamt,stdqty,stdprice,stdunitamt");
            DataSet result = dataSet.groupBy(groupQtyAndPrice.split(",")).finish();
            if (isShowProdOrg) {
                return result.orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "entryprodorg", "productnum", "treepath", "datatype"});
            }
            return result.orderBy(new String[]{"istop asc", "settleorg", "entrycostaccount", "productnum", "treepath", "datatype"});
        }
        // Default mode: detail rows, product rows and the total, with duplicates removed. query
        // sorts this result afterwards.
        return DataSetUtils.union(DataSetUtils.union(normalDataRow, productDataRow), totalDataRow).groupBy(groupQtyAndPrice.split(",")).finish();
    }

    /**
     * 只显示材料类型时需要进一步把数据汇总
     */
    private DataSet showWithMaterialType(DataSet normalDataRow) {
        // 处理材料分类
        DataSet normalDataSet = this.dealMaterialGroup(normalDataRow);
        // Copy used only to build the material-to-type map, because iterating a data set consumes
        // it and normalDataSet is iterated again below.
        DataSet matsDataSet = normalDataSet.copy();
        int len = normalDataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);
        //材料对应的材料类型
        Map<String, String> matAndTypes = new HashMap<>(16);
        // A first pass records each material's type, which may already be a group after
        // dealMaterialGroup. Path nodes can then be replaced by types in the second pass.
        while (matsDataSet.hasNext()) {
            Row row = matsDataSet.next();
            if (row == null) {
                continue;
            }
            // Rows without a material are not recorded, so their path nodes become "0" below.
            if (!CadEmptyUtils.isEmpty(row.getLong("material"))) {
                matAndTypes.put(row.getString("material"), row.getString("entrymaterialtype"));
            }
        }
        while (normalDataSet.hasNext()) {
            Row row = normalDataSet.next();
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                // Each '@' segment of the path is replaced by its material's type, or by "0" when
                // the segment is not a known material id. The resource check reads the original
                // second-to-last segment before replacement.
                if ("treepath".equals(normalDataSet.getRowMeta().getField(i).getName()) && row.getString("treepath") != null) {
                    String treePath = row.getString("treepath");
                    String[] split = treePath.split("@");
                    int end = split.length;
                    boolean isResource = false;
                    // A second-to-last segment of "0" marks a resource line, and its last segment
                    // is then dropped. For example, "101@0@205" with 101 typed T1 becomes
                    // "T1@0@T2" and is then cut to "T1@0".
                    if (end >= 2 && "0".equals(split[end - 2])) {
                        isResource = true;
                    }
                    for (int j = 0; j < split.length; j++) {
                        if (matAndTypes.containsKey(split[j])) {
                            split[j] = matAndTypes.get(split[j]);
                        } else {
                            split[j] = "0";
                        }
                    }
                    // StringUtils.join with an end index is exclusive at the end, so end keeps all
                    // segments and end - 1 drops the last one.
                    String newPath = StringUtils.join(split, "@", 0, end);
                    if (isResource) {
                        newPath = StringUtils.join(split, "@", 0, end - 1);
                    }
                    dataRow[i] = newPath;
                } else {
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        // New data set with the rewritten paths and the same row meta, so the groupBy below can
        // merge lines of different materials that share a type and a path shape.
        DataSet dataSet = Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), normalDataSet.getRowMeta());
        // Groups by type instead of material and sums every quantity and amount. Prices are not
        // summed but recomputed from the summed totals: 30 over 3 and 50 over 5 give curprice 80 /
        // 8 = 10. The id and material columns are set to 0 because they no longer identify a
        // single line.
        return dataSet.groupBy(new String[]{"settleorg", "entrycostaccount", "entryprodorg", "productnum", "materialver", "auxprop", "level", "element", "subelement", "entrymaterialtype", "entrycurrency", "treepath", "datatype", "istop"}).sum("stdqty").sum("stdunitamt").sum("curqty").sum("curunitamt").sum("cursumqty").sum("cursumamt").sum("preqty").sum("preunitamt").sum("presumqty").sum("presumamt").sum("preyearqty").sum("preyearunitamt").sum("preyearsumqty").sum("preyearsumamt").sum("curyearqty").sum("curyearunitamt").sum("curyearavgqty").sum("curyearavgunitamt").sum("curyearsumqty").sum("curyearsumamt").sum("preyearallavgqty").sum("preyearallavgunitamt").sum("preyearallsumqty").sum("preyearallsumamt").finish().select("0 id,settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop,level,element,subelement,0 material,0 submaterialver,0 submaterialauxprop," +
                "entrymaterialtype,curqty," +
                "case when cursumqty=0 then 0 else cursumamt/cursumqty end curprice," +
                "curunitamt,cursumqty,cursumamt," +
                "entrycurrency," +
                "treepath," +
                "datatype,preqty," +
                "case when presumqty=0 then 0 else presumamt/presumqty end preprice," +
                "preunitamt,presumqty,presumamt,preyearqty," +
                "case when preyearsumqty=0 then 0 else preyearsumamt/preyearsumqty end preyearprice," +
                "preyearunitamt,preyearsumqty,preyearsumamt,curyearavgqty," +
                "case when curyearavgqty=0 then 0 else curyearavgunitamt/curyearavgqty end curyearavgprice," +
                "curyearavgunitamt,curyearsumqty,curyearsumamt," +
                "preyearallavgqty," +
                "case when preyearallavgqty=0 then 0 else preyearallavgunitamt/preyearallavgqty end preyearallavgprice," +
                "preyearallavgunitamt,preyearallsumqty,preyearallsumamt,istop," +
                "curyearqty,curyearunitamt,stdqty," +
                "case when stdqty=0 then 0 else stdunitamt/stdqty end stdprice,stdunitamt");
    }

    /**
     * 处理组装好的需要展现的数据，删除数量均为0，金额为是0的行；通过汇总行，设置生产组织上期数量、本年数量的汇总结果
     *
     * @param resultDataSet 数据集
     * @param product       只存在于标准成本中的产品
     */
    private DataSet dealResultDataSet(DataSet resultDataSet, Set<Long> product) {
        // Rows that survive are collected here and turned into a new data set with the same row
        // meta at the end.
        List<Object[]> dataList = new ArrayList(10);
        RowMeta rowMeta = resultDataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        int len = resultDataSet.getRowMeta().getFields().length;
        Map<String, BigDecimal> productAndQty = new HashMap<>(16);
        Map<String, BigDecimal> preProductAndQty = new HashMap<>(16);
        //直接获取物料的精度，物料汇总为0直接利用精度判断是否为0，防止出现本年累计 不为0，直接除输出 0.000 的情况
        Map<Long, Integer> matAndPrecision = getMatAndPrecision(resultDataSet.copy(), productAndQty, preProductAndQty);
        // Tracks whether any kept-candidate row has a product. When none has, the method returns
        // an empty data set instead of only the total row.
        boolean isHasProduct = false;
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null) {
                continue;
            }
            //只存在于标准成本中的产品不展示
            if (product.contains(row.getLong("productnum"))) {
                continue;
            }
            // A row stays zero until a non-zero amount column or a non-zero rounded quantity is
            // seen. Rows still zero at the end are dropped.
            boolean isZero = true;
            if (!isHasProduct && !CadEmptyUtils.isEmpty(row.getLong("productnum"))) {
                isHasProduct = true;
            }
            Object[] obj = new Object[len];
            for (int i = 0; i < len; i++) {
                // Columns outside qtyAndAmts are copied as-is. Among them, only the AMTS columns
                // can mark the row as non-zero.
                if (!qtyAndAmts.contains(fieldNames[i])) {
                    obj[i] = row.get(i);
                    if (AMTS.contains(fieldNames[i]) && obj[i] != null && BigDecimal.ZERO.compareTo((BigDecimal) obj[i]) != 0) {
                        isZero = false;
                    }
                } else {
                    // Rows with a material use that material's base-unit precision from the map,
                    // and rows without a material use a scale of 10.
                    int precision = !CadEmptyUtils.isEmpty(row.getLong("material")) ? matAndPrecision.get(row.getLong("material")) : 10;
                    if (QTYS.contains(fieldNames[i]) && row.getBigDecimal(i) != null) {
                        // Rounds half up to the unit precision. With precision 2, a quantity of
                        // 0.004 becomes 0.00, which leaves the row counted as zero.
                        obj[i] = row.getBigDecimal(i).setScale(precision, BigDecimal.ROUND_HALF_UP);
                        if (BigDecimal.ZERO.compareTo((BigDecimal) obj[i]) != 0) {
                            isZero = false;
                        }
                    }
                    /**
                     * 数量计算完以后，取精度导致数量很小时，数量为0时导致单位为 0.00,需要重新处理单位
                     * 保持单位在数量为0时不生成
                     */
                    String productKey = row.getLong("entryprodorg") + "@" + row.getLong("productnum");
                    // The product's year-to-date quantity comes from its level-0 row via
                    // getMatAndPrecision. When it is missing or zero, 1 is used, so the division
                    // leaves the value unchanged.
                    BigDecimal productQty = productAndQty.get(productKey) != null && productAndQty.get(productKey).compareTo(BigDecimal.ZERO) != 0 ? productAndQty.get(productKey) : BigDecimal.ONE;
                    // Detail rows store the year-total entry quantity in curyearavgqty, and
                    // dividing it by the product's yearly output gives a per-unit figure: 30 over
                    // 12 gives 2.5. This overwrites the value rounded just above. Product (level
                    // "0") and total rows are excluded, since their values are already per unit.
                    if ("curyearavgqty".equals(fieldNames[i]) && !"0".equals(row.getString("level")) && !ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]).equals(row.getString("level"))) {
                        obj[i] = row.getBigDecimal(i) == null ? row.getBigDecimal(i) : row.getBigDecimal(i).divide(productQty, precision, BigDecimal.ROUND_HALF_UP);
                    }
                    if ("curyearavgunitamt".equals(fieldNames[i]) && !"0".equals(row.getString("level")) && !ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]).equals(row.getString("level"))) {
                        // Same division for the average unit amount, kept at scale 23 so that the
                        // price computed later in query loses little precision.
                        obj[i] = row.getBigDecimal(i) == null ? row.getBigDecimal(i) : row.getBigDecimal(i).divide(productQty, 23, BigDecimal.ROUND_HALF_UP);
                    }
                    // On product and total rows, the average unit amount is copied unchanged,
                    // since it is not in QTYS and would otherwise stay null.
                    if ("curyearavgunitamt".equals(fieldNames[i]) && ("0".equals(row.getString("level")) || ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]).equals(row.getString("level")))) {
                        obj[i] = row.get(i);
                    }
                    // Previous-year counterpart of productQty, taken from the level-0
                    // preyearallsumqty, with the same fallback to 1.
                    BigDecimal preProductQty = preProductAndQty.get(productKey) != null && preProductAndQty.get(productKey).compareTo(BigDecimal.ZERO) != 0 ? preProductAndQty.get(productKey) : BigDecimal.ONE;
                    // Divides the previous-year total quantity and unit amount of detail rows by
                    // the product's previous-year output, in the same way as the current-year
                    // columns above.
                    if ("preyearallavgqty".equals(fieldNames[i]) && !"0".equals(row.getString("level")) && !ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]).equals(row.getString("level"))) {
                        obj[i] = row.getBigDecimal(i) == null ? row.getBigDecimal(i) : row.getBigDecimal(i).divide(preProductQty, precision, BigDecimal.ROUND_HALF_UP);
                    }
                    if ("preyearallavgunitamt".equals(fieldNames[i]) && !"0".equals(row.getString("level")) && !ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]).equals(row.getString("level"))) {
                        obj[i] = row.getBigDecimal(i) == null ? row.getBigDecimal(i) : row.getBigDecimal(i).divide(preProductQty, 23, BigDecimal.ROUND_HALF_UP);
                    }
                    // Product and total rows keep their previous-year average unit amount
                    // unchanged.
                    if ("preyearallavgunitamt".equals(fieldNames[i]) && ("0".equals(row.getString("level")) || ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]).equals(row.getString("level")))) {
                        obj[i] = row.get(i);
                    }
                }
            }
            // A row is kept only if at least one amount or one rounded quantity is non-zero.
            if (!isZero) {
                dataList.add(obj);
            }
        }
        logger.info("成本分析表查询-总行数={},product={},ishasProduct={}", dataList.size(), product, String.valueOf(isHasProduct));
        // Without any product row, an empty data set with the original row meta is returned, which
        // also drops the total row.
        if (!isHasProduct) {
            return Algo.create("macc.sca.rpt").createDataSet(new ArrayList().iterator(), rowMeta);
        }
        return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * 获取材料及其精度,顺便处理生产组织上期数量、本年数量
     *
     * @param resultDataSet    数据集
     * @param productAndQty    本年累计数量
     * @param preProductAndQty 上年累计数量
     */
    private Map<Long, Integer> getMatAndPrecision(DataSet resultDataSet, Map<String, BigDecimal> productAndQty, Map<String, BigDecimal> preProductAndQty) {
        // Material ids of all rows, used to look up each material's base-unit precision in one
        // query.
        Set<Long> matIds = new HashSet<>(10);
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null) {
                continue;
            }
            matIds.add(row.getLong("material"));
            // 第一层中每条产品级的行都存着生产组织的数量信息，这里按生产组织和产品取出来存入productAndQty中，以方便后续的除法使用
            if ("0".equals(row.getString("level")) && !CadEmptyUtils.isEmpty(row.getLong("productnum"))) {
                String productKey = row.getLong("entryprodorg") + "@" + row.getLong("productnum");
                // The first value seen for a key is kept, and later duplicates do not replace it.
                if (productAndQty.get(productKey) == null) {
                    productAndQty.put(productKey, row.getBigDecimal("curyearsumqty"));
                }
                if (preProductAndQty.get(productKey) == null) {
                    preProductAndQty.put(productKey, row.getBigDecimal("preyearallsumqty"));
                }
            }
        }
        QFilter matFilter = new QFilter("masterid", "in", matIds);
        // Materials are matched on masterid and mapped to their base unit. The inner join below
        // drops materials whose unit is not found, and those materials have no precision entry.
        DataSet materialDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_material", "masterid as materialid,baseunit as unitid,baseunit.name as unit", new QFilter[]{matFilter}, null);
        // All measure units are read with no filter, and the join restricts them to the units in
        // use.
        DataSet unitDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_measureunits", "id as unitid,precision", null, null);
        DataSet dataSet = materialDataSet.join(unitDataSet, JoinType.INNER).on("unitid", "unitid").select(new String[]{"materialid", "precision"}).finish();
        Map<Long, Integer> matAndPrecision = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // When a material appears more than once, the first precision read is kept.
            if (row == null || matAndPrecision.get(row.getLong("materialid")) != null) {
                continue;
            }
            matAndPrecision.put(row.getLong("materialid"), row.getInteger("precision"));
        }
        return matAndPrecision;
    }

    /**
     * 获取过滤条件，并放入参数中
     *
     * @param filterInfo 过滤条件
     * @param params     参数
     */
    private void init(FilterInfo filterInfo, Map<String, Object> params) {
        // The period, currency, org and costaccount filter objects are read without null checks,
        // so the filter must supply them before query runs.
        params.put("onlysumrow", filterInfo.getBoolean("onlysumrow"));
        params.put("onlymaterialtype", filterInfo.getBoolean("onlymaterialtype"));
        params.put("period", filterInfo.getDynamicObject("period").getLong("id"));
        params.put("currency", filterInfo.getDynamicObject("currency").getLong("id"));
        params.put("settleorg", filterInfo.getDynamicObject("org").getLong("id"));
        params.put("entrycostaccount", filterInfo.getDynamicObject("costaccount").getLong("id"));
        // A chosen production organization switches on the production-organization column and
        // sorting. Without one, entryprodorg is 0, and getStandardCostDataRow and getCostType
        // branch on whether that value is empty.
        DynamicObject prodorg = filterInfo.getDynamicObject("prodorg");
        params.put("isShowProdOrg", Boolean.FALSE);
        if (prodorg != null) {
            params.put("isShowProdOrg", Boolean.TRUE);
            params.put("entryprodorg", prodorg.getLong("id"));
        } else {
            params.put("entryprodorg", 0L);
        }
        // Only the presence of the property is checked, not its value.
        if (filterInfo.containProp("notQuery")) {
            params.put("notQuery", "true");
        }
        // 将过滤条件的材料分类放进缓存中
        materialInGroupIdSet.remove();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        if (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L) {
            // The material ids of the chosen group standard are cached so that getQFilters can add
            // them to every cost-recovery query of this request.
            Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(null, false, materialgrpstd, true);
            materialInGroupIdSet.set(materialIds);
        }
    }

    /**
     * 获取合计行
     *
     * @param zeroLevel 第0层 即产品级的信息
     */
    private DataSet getTotalDataRow(DataSet zeroLevel) {
        // The localized total label is written into the level column. dealResultDataSet compares
        // level with the same resource string to treat this row like a product row.
        String strSum = ResManager.loadKDString("合计", "CostAnalyzeRptQuery_0", "macc-sca-report", new Object[0]);
        //标准成本合计，计算合计行时不能累加产品级和材料，否则会翻倍。
        DataSet total = zeroLevel.copy().groupBy(new String[]{"settleorg", "entrycostaccount", "productnum", "materialver", "auxprop", "entrycurrency"}).sum("stdunitamt").sum("curunitamt").sum("preunitamt").sum("preyearunitamt").sum("curyearavgunitamt").sum("cursumamt").sum("curyearsumamt").sum("presumamt").sum("preyearsumamt").sum("preyearallavgunitamt").sum("preyearallsumamt").finish();
        total = total.groupBy(new String[]{"settleorg", "entrycostaccount", "entrycurrency"}).sum("stdunitamt").sum("curunitamt").sum("preunitamt").sum("preyearunitamt").sum("curyearavgunitamt").sum("cursumamt").sum("curyearsumamt").sum("presumamt").sum("preyearsumamt").sum("preyearallavgunitamt").sum("preyearallsumamt").finish();
        // Quantities and prices are set to 0, because a total over different products has no
        // meaningful quantity. datatype -2 and istop 2 make the row sort after all product rows.
        total = total.select(new String[]{"0 as id", "settleorg", "entrycostaccount", "0 as entryprodorg",
                "0 as productnum", "0 as materialver", "0 as auxprop",
                "'" + strSum + "' as level",
                "'' as element", "'' as subelement", "0 as material", "0 as submaterialver", "0 as submaterialauxprop", "0 as entrymaterialtype", "0 as curqty",
                "0 as curprice", "curunitamt", "0 as cursumqty", "cursumamt",
                "entrycurrency", "'' as treepath", "'-2' as datatype",
                "0 as preqty", "0 as preprice", "preunitamt", "0 as presumqty", "presumamt",
                "0 as preyearqty", "0 as preyearprice", "preyearunitamt", "0 as preyearsumqty", "preyearsumamt",
                "0 as curyearavgqty", "0 as curyearavgprice", "curyearavgunitamt", "0 as curyearsumqty", "curyearsumamt",
                "2 as istop",
                "0 as preyearallavgqty", "0 as preyearallavgprice", "preyearallavgunitamt", "0 as preyearallsumqty", "preyearallsumamt",
                "0 as curyearunitamt", "0 as curyearqty",
                "0 as stdqty","0 as stdprice","stdunitamt"
        });
        return total;
    }

    /**
     * 获取产品级行：费用、材料月算表-本期 成本-费用月算
     *
     * @param standardCostDataRow 标准成本核算数据
     * @param filterInfo          过滤条件
     * @param product             只存在于标准成本中的产品
     */
    private DataSet getProductDataRow(DataSet standardCostDataRow, FilterInfo filterInfo, Set<Long> product) {
        // Base filters shared by all five slices. Each slice adds its period filter and removes it
        // again before the next slice, so no period conditions pile up in the list.
        List<QFilter> qFilters = this.getQFilters(filterInfo);
        QFilter periodFilter = this.getPeriodFilter(CUR_PERIOD);
        qFilters.add(periodFilter);
        // Current, previous and same-period-last-year product rows. Each one holds a per-product
        // quantity of 1, the price and unit amount as amount per head quantity, and the raw
        // totals.
        DataSet curProductDataSet = getProductDataRowByPeriod(qFilters, curPeriod);
        qFilters.remove(periodFilter);
        periodFilter = this.getPeriodFilter(PRE_PERIOD);
        qFilters.add(periodFilter);
        DataSet preProductDataSet = getProductDataRowByPeriod(qFilters, prePeriod);
        qFilters.remove(periodFilter);
        periodFilter = this.getPeriodFilter(PRE_YEAR);
        qFilters.add(periodFilter);
        DataSet preYearProductDataSet = getProductDataRowByPeriod(qFilters, preYearSamePeriod);
        qFilters.remove(periodFilter);
        // 本年累计
        periodFilter = this.getPeriodFilter(ALL_PERIOD);
        qFilters.add(periodFilter);
        // The year-to-date rows are the left side of the next joins, so a product with no output
        // this year does not appear through this chain, except when the swap below takes place.
        DataSet curYearProductDataSet = getProductDataRowByCurYear(qFilters);
        qFilters.remove(periodFilter);

        // 上年累计
        periodFilter = this.getPeriodFilter(PRE_ALL_PERIOD);
        qFilters.add(periodFilter);
        DataSet preYearAllProductDataSet = getProductDataRowByPreYear(qFilters);
        // The current period is attached to the year-to-date rows. The join keys include level and
        // treepath, which are '0' and '' on every product row.
        DataSet curPerioAndCurYearDataSet = curYearProductDataSet.join(curProductDataSet, JoinType.LEFT).on("settleorg", "settleorg").on("entrycostaccount", "entrycostaccount").on("entryprodorg", "entryprodorg").on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop").on("level", "level").on("treepath", "treepath").select(curYearProductDataSet.getRowMeta().getFieldNames(), new String[]{"curqty", "curprice", "curunitamt", "cursumqty", "cursumamt", "case when curyearavgqty = 0 then 0 else curyearavgunitamt/curyearavgqty end curyearavgprice"}).finish();
        DataSet curAndPrePerioAndCurYearDataSet = curPerioAndCurYearDataSet.join(preProductDataSet, JoinType.LEFT).on("settleorg", "settleorg").on("entrycostaccount", "entrycostaccount").on("entryprodorg", "entryprodorg").on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop").on("level", "level").on("treepath", "treepath").select(curPerioAndCurYearDataSet.getRowMeta().getFieldNames(), new String[]{"preqty", "preprice", "preunitamt", "presumqty", "presumamt"}).finish();
        DataSet cppy = curAndPrePerioAndCurYearDataSet.copy();
        DataSet prey = preYearProductDataSet.copy();
        // The larger side becomes the base of the join. When the combined current rows are empty
        // or fewer than last year's same-period rows, the last-year rows are used as the left
        // side, and the current columns are pulled in from the other side instead.
        boolean isNotCpdEmpty = !cppy.isEmpty() && cppy.count("id", false) >= prey.count("id", false);
        DataSet curAndPreYearPerioAndCurYearDataSet = (isNotCpdEmpty ? curAndPrePerioAndCurYearDataSet : preYearProductDataSet).join(isNotCpdEmpty ? preYearProductDataSet : curAndPrePerioAndCurYearDataSet, JoinType.LEFT).on("settleorg", "settleorg").on("entrycostaccount", "entrycostaccount").on("entryprodorg", "entryprodorg").on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop").on("level", "level").on("treepath", "treepath").select(isNotCpdEmpty ? curAndPrePerioAndCurYearDataSet.getRowMeta().getFieldNames() : preYearProductDataSet.getRowMeta().getFieldNames(), isNotCpdEmpty ? new String[]{"preyearqty", "preyearprice", "preyearunitamt", "preyearsumqty", "preyearsumamt"} : new String[]{"curqty", "curprice", "curunitamt", "cursumqty", "cursumamt", "preqty", "preprice", "preunitamt", "presumqty", "presumamt", "curyearqty", "curyearunitamt", "curyearavgqty", "curyearsumqty", "curyearsumamt", "case when curyearavgqty = 0 then 0 else curyearavgunitamt/curyearavgqty end curyearavgprice", "curyearavgunitamt"}).finish();
        // Constant marker "1" on the left side. After the right join below, rows whose unpre is
        // null exist only in the previous-year totals.
        curAndPreYearPerioAndCurYearDataSet = curAndPreYearPerioAndCurYearDataSet.addField("1", "unpre");
        // Attaches the previous-year totals. The join keys omit settleorg and entrycostaccount,
        // since the base filters already limit the query to the chosen organization and account.
        DataSet dataSetYearLeft = curAndPreYearPerioAndCurYearDataSet.join(preYearAllProductDataSet, JoinType.LEFT).on("entryprodorg", "entryprodorg").on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop").on("level", "level").on("treepath", "treepath").select(curAndPreYearPerioAndCurYearDataSet.getRowMeta().getFieldNames(), new String[]{"preyearallavgqty", "preyearallsumqty", "case when preyearallavgqty = 0 then 0 else preyearallavgunitamt/preyearallavgqty end preyearallavgprice", "preyearallavgunitamt", "preyearallsumamt"}).finish();
        // The right join with a filter on "unpre is null" keeps only the previous-year products
        // that have no matching current row. The union then adds them so that they are not lost.
        DataSet dataSetYearRight = curAndPreYearPerioAndCurYearDataSet.join(preYearAllProductDataSet, JoinType.RIGHT).on("entryprodorg", "entryprodorg").on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop").on("level", "level").on("treepath", "treepath").select(new String[]{"unpre"}, (String[]) ArrayUtils.addAll(preYearAllProductDataSet.getRowMeta().getFieldNames(), new String[]{"case when preyearallavgqty = 0 then 0 else preyearallavgunitamt/preyearallavgqty end preyearallavgprice"})).finish().filter("unpre is null");
        DataSet dataSet = DataSetUtils.union(dataSetYearLeft, dataSetYearRight);
        String selectFields = "id,settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop,level,element,subelement,material,submaterialver,submaterialauxprop,entrymaterialtype,curqty,curprice,curunitamt,cursumqty,cursumamt,entrycurrency,treepath,datatype,preqty,preprice,preunitamt,presumqty,presumamt,preyearqty,preyearprice,preyearunitamt,preyearsumqty,preyearsumamt,curyearavgqty,curyearavgprice,curyearavgunitamt,curyearsumqty,curyearsumamt,istop,curyearqty,curyearunitamt,preyearallavgqty,preyearallavgprice,preyearallavgunitamt,preyearallsumqty,preyearallsumamt";
        dataSet = dataSet.select(selectFields);
        // Attaches the standard cost of each product from the level-0 BOM rows, matching the
        // product to the BOM root and its own version and auxiliary property.
        DataSet productDataSet = dataSet.join(standardCostDataRow.filter("level1 = '0'"), JoinType.LEFT).on("productnum", "root").on("material", "submaterial1").on("submaterialver", "submatvers1").on("submaterialauxprop", "subauxproperty1").select(dataSet.getRowMeta().getFieldNames(), new String[]{"stdqty", "stdprice", "stdunitamt"}).finish();
        // The right join with a filter on "id is null" finds level-0 standard rows that have no
        // actual product row. Their root product ids go into the product set, and
        // dealResultDataSet later hides those products.
        DataSet stdProductDataSet = dataSet.join(standardCostDataRow.filter("level1 = '0'"), JoinType.RIGHT).on("productnum", "root").on("material", "submaterial1").on("submaterialver", "submatvers1").on("submaterialauxprop", "subauxproperty1").select(new String[]{"id1", "settleorg1", "entrycostaccount1", "entryprodorg1", "material1", "matvers1", "auxproperty1", "element1", "subelement1", "submaterial1", "submatvers1", "subauxproperty1", "stdqty", "stdprice", "stdunitamt", "level1", "root", "path", "entrycurrency1", "entrymaterialtype1", "datatype1"}, dataSet.getRowMeta().getFieldNames()).finish();
        stdProductDataSet = stdProductDataSet.filter("id is null");
        while (stdProductDataSet.hasNext()) {
            Row row = stdProductDataSet.next();
            if (row == null) {
                continue;
            }
            product.add(row.getLong("root"));
        }

        // 防止标准成本合计列 出现翻倍的情况
        return productDataSet.groupBy(productDataSet.getRowMeta().getFieldNames()).finish();
    }

    /**
     * 获取价内和月算费用行：费用、材料月算表-本期 成本-费用月算
     *
     * @param filterInfo 过滤条件
     */
    private DataSet getOutlayCostsNormalDataRow(FilterInfo filterInfo) {
        // Base filters from the report filter, including the thread-local material group
        // restriction on entry sub-materials.
        List<QFilter> qFilters = this.getQFilters(filterInfo);
        // 只取层级大于0的分录
        qFilters.add(new QFilter("entryentity.level", ">", 0));
        QFilter periodFilter = this.getPeriodFilter(CUR_PERIOD);
        // 期别
        qFilters.add(periodFilter);
        // One query per period slice, each returning per-unit quantity, price and unit amount plus
        // raw totals for every cost entry.
        DataSet curPeriodDataSet = getNormalDataSetByPeriods(qFilters, curPeriod, CUR_PERIOD);
        qFilters.remove(periodFilter);
        periodFilter = this.getPeriodFilter(PRE_PERIOD);
        qFilters.add(periodFilter);
        DataSet prePeriodDataSet = getNormalDataSetByPeriods(qFilters, prePeriod, PRE_PERIOD);
        qFilters.remove(periodFilter);
        periodFilter = this.getPeriodFilter(PRE_YEAR);
        qFilters.add(periodFilter);
        DataSet preYearPeriodDataSet = getNormalDataSetByPeriods(qFilters, preYearSamePeriod, PRE_YEAR);
        qFilters.remove(periodFilter);

        periodFilter = this.getPeriodFilter(ALL_PERIOD);
        qFilters.add(periodFilter);
        // Year-to-date and previous-year entries are summed per entry key. The average columns
        // still hold totals here, and dealResultDataSet divides them by the product output.
        DataSet curYearDataSet = getNormalDataSetByCurYear(qFilters);
        qFilters.remove(periodFilter);

        periodFilter = this.getPeriodFilter(PRE_ALL_PERIOD);
        qFilters.add(periodFilter);
        DataSet preYearDataSet = getNormalDataSetByPreYear(qFilters);

        // Each slice is joined to the year-to-date rows on the full entry key (product, version,
        // material, element, level and path), so every element line gets its columns for each
        // period.
        DataSet curPerioAndCurYearDataSet = curYearDataSet.join(curPeriodDataSet, JoinType.LEFT).on("entryprodorg", "entryprodorg").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("material", "material")
                .on("submaterialver", "submaterialver").on("submaterialauxprop", "submaterialauxprop")
                .on("element", "element").on("subelement", "subelement").on("level", "level").on("treepath", "treepath")
                .select(curYearDataSet.getRowMeta().getFieldNames(), new String[]{"curqty", "curprice", "curunitamt", "cursumqty", "cursumamt", "case when curyearavgqty = 0 then 0 else curyearavgunitamt/curyearavgqty end curyearavgprice"}).finish();
        DataSet curAndPrePerioAndCurYearDataSet = curPerioAndCurYearDataSet.join(prePeriodDataSet, JoinType.LEFT).on("entryprodorg", "entryprodorg").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("material", "material")
                .on("submaterialver", "submaterialver").on("submaterialauxprop", "submaterialauxprop")
                .on("element", "element").on("subelement", "subelement").on("level", "level").on("treepath", "treepath")
                .select(curPerioAndCurYearDataSet.getRowMeta().getFieldNames(), new String[]{"preqty", "preprice", "preunitamt", "presumqty", "presumamt"}).finish();
        DataSet cppy = curAndPrePerioAndCurYearDataSet.copy();
        DataSet prey = preYearPeriodDataSet.copy();
        // The same base-swap rule as in getProductDataRow. When the combined current data is empty
        // or smaller, the last-year same-period rows become the left side.
        boolean isNotEmpty = !cppy.isEmpty() && cppy.count("id", false) >= prey.count("id", false);
        DataSet curAndPreYearPerioAndCurYearDataSet = (isNotEmpty ? curAndPrePerioAndCurYearDataSet : preYearPeriodDataSet)
                .join(isNotEmpty ? preYearPeriodDataSet : curAndPrePerioAndCurYearDataSet, JoinType.LEFT).on("entryprodorg", "entryprodorg").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("material", "material")
                .on("submaterialver", "submaterialver").on("submaterialauxprop", "submaterialauxprop")
                .on("element", "element").on("subelement", "subelement").on("level", "level").on("treepath", "treepath")
                .select(isNotEmpty ? curAndPrePerioAndCurYearDataSet.getRowMeta().getFieldNames() : preYearPeriodDataSet.getRowMeta().getFieldNames(), isNotEmpty ?
                        new String[]{"preyearqty", "preyearprice", "preyearunitamt", "preyearsumqty", "preyearsumamt"} :
                        new String[]{"curqty", "curprice", "curunitamt", "cursumqty", "cursumamt", "curyearsumqty", "curyearsumamt", "preqty", "preprice", "preunitamt", "presumqty", "presumamt", "curyearqty", "curyearunitamt", "curyearavgqty","case when curyearavgqty = 0 then 0 else curyearavgunitamt/curyearavgqty end curyearavgprice", "curyearavgunitamt"}).finish();

        // Marker column used to spot previous-year-only entries after the right join, in the same
        // way as on the product level.
        curAndPreYearPerioAndCurYearDataSet = curAndPreYearPerioAndCurYearDataSet.addField("1", "unpre");
        DataSet dataSetYearLeft = curAndPreYearPerioAndCurYearDataSet.join(preYearDataSet, JoinType.LEFT).on("entryprodorg", "entryprodorg").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("material", "material")
                .on("submaterialver", "submaterialver").on("submaterialauxprop", "submaterialauxprop")
                .on("element", "element").on("subelement", "subelement").on("level", "level").on("treepath", "treepath")
                .select(curAndPreYearPerioAndCurYearDataSet.getRowMeta().getFieldNames(), new String[]{"preyearallavgqty", "preyearallsumqty", "case when preyearallavgqty = 0 then 0 else preyearallavgunitamt/preyearallavgqty end preyearallavgprice", "preyearallavgunitamt", "preyearallsumamt"}).finish();
        DataSet dataSetYearRight = curAndPreYearPerioAndCurYearDataSet.join(preYearDataSet, JoinType.RIGHT).on("entryprodorg", "entryprodorg").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("material", "material")
                .on("submaterialver", "submaterialver").on("submaterialauxprop", "submaterialauxprop")
                .on("element", "element").on("subelement", "subelement").on("level", "level").on("treepath", "treepath")
                .select(new String[]{"unpre"}, (String[]) ArrayUtils.addAll(preYearDataSet.getRowMeta().getFieldNames(), new String[]{"case when preyearallavgqty = 0 then 0 else preyearallavgunitamt/preyearallavgqty end preyearallavgprice"})).finish().filter("unpre is null");

        // The union holds the matched rows and the previous-year-only rows. The grouping below
        // merges them by groupStr.
        DataSet dataSet = DataSetUtils.union(dataSetYearLeft, dataSetYearRight);
        // Prices are recomputed from the summed totals instead of being summed: an amount of 90
        // over a quantity of 30 gives a price of 3.
        String selectFields = "id,settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop,level,element,subelement,material,submaterialver,submaterialauxprop,entrymaterialtype," +
                "curqty,case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice,curunitamt,cursumqty,cursumamt," +
                "curyearqty,curyearunitamt," +
                "entrycurrency,treepath,datatype," +
                "preqty,case when presumqty = 0 then 0 else presumamt/presumqty end preprice,preunitamt,presumqty,presumamt," +
                "preyearqty,case when preyearsumqty = 0 then 0 else preyearsumamt/preyearsumqty end preyearprice,preyearunitamt,preyearsumqty,preyearsumamt," +
                "curyearavgqty,curyearavgprice,curyearavgunitamt,curyearsumqty,curyearsumamt," +
                "preyearallavgqty,preyearallavgprice,preyearallavgunitamt,preyearallsumqty,preyearallsumamt," +
                "istop";
        return dataSet.groupBy(groupStr).sum("curqty").sum("curunitamt").sum("cursumqty")
                .sum("cursumamt").sum("preqty").sum("preunitamt").sum("presumqty")
                .sum("presumamt").sum("preyearqty").sum("preyearunitamt").sum("preyearsumqty")
                .sum("preyearsumamt").sum("curyearavgqty").sum("curyearavgprice").sum("curyearavgunitamt")
                .sum("curyearsumqty").sum("curyearsumamt").sum("curyearqty").sum("curyearunitamt")
                .sum("preyearallavgqty").sum("preyearallavgprice").sum("preyearallavgunitamt")
                .sum("preyearallsumqty").sum("preyearallsumamt").finish().select(selectFields);
    }

    /**
     * Detail rows take their standard quantity, price and unit amount from the BOM rows at level 1
     * and deeper, matched on the full key, including datatype, level and path.
     */
    private DataSet getNormalDataRow(DataSet standardCostDataRow, DataSet outlayCostsDataRow) {
        DataSet normalDataRow = outlayCostsDataRow.join(standardCostDataRow.filter("level1 <> '0'"), JoinType.LEFT)
                .on("productnum", "root").on("materialver", "matvers1").on("auxprop", "auxproperty1")
                .on("material", "submaterial1").on("submaterialver", "submatvers1")
                .on("submaterialauxprop", "subauxproperty1").on("element", "element1")
                .on("subelement", "subelement1").on("datatype", "datatype1")
                .on("level", "level1").on("treepath", "path")
                .select(outlayCostsDataRow.getRowMeta().getFieldNames(), new String[]{"stdqty", "stdprice", "stdunitamt"}).finish();

        // The right join with a filter on "id is null" below keeps the standard-cost lines that
        // have no actual entry, so the report shows them with zero actual figures.
        DataSet stdNormalDataRow = outlayCostsDataRow.join(standardCostDataRow.filter("level1 <> '0'"), JoinType.RIGHT)
                .on("productnum", "root").on("materialver", "matvers1").on("auxprop", "auxproperty1")
                .on("material", "submaterial1").on("submaterialver", "submatvers1")
                .on("submaterialauxprop", "subauxproperty1").on("element", "element1")
                .on("subelement", "subelement1").on("datatype", "datatype1")
                .on("level", "level1").on("treepath", "path")
                .select(new String[]{"id1", "settleorg1", "entrycostaccount1", "entryprodorg1", "material1", "matvers1", "auxproperty1", "element1",
                                "subelement1", "submaterial1", "submatvers1", "subauxproperty1", "stdqty", "stdprice", "stdunitamt", "level1", "root", "path",
                                "entrycurrency1", "entrymaterialtype1", "datatype1"},
                        outlayCostsDataRow.getRowMeta().getFieldNames()).finish();
        // Standard-only lines are renamed to report columns with every actual quantity and amount
        // set to 0 and istop 1, so they sort and group like actual detail rows.
        String selectFields = "0 as id,settleorg1 as settleorg,entrycostaccount1 as entrycostaccount,entryprodorg1 as entryprodorg,root as productnum,matvers1 as materialver,auxproperty1 as auxprop," +
                "level1 as level,element1 as element,subelement1 as subelement,submaterial1 as material,submatvers1 as submaterialver,subauxproperty1 as submaterialauxprop," +
                "entrymaterialtype1 as entrymaterialtype,0 as curqty,0 as curprice,0 as curunitamt,0 as cursumqty,0 as cursumamt," +
                "entrycurrency1 as entrycurrency,path as treepath,datatype1 as datatype," +
                "0 as preqty,0 as preprice,0 as preunitamt,0 as presumqty,0 as presumamt," +
                "0 as preyearqty,0 as preyearprice,0 as preyearunitamt,0 as preyearsumqty,0 as preyearsumamt," +
                "0 as curyearavgqty,0 as curyearavgprice,0 as curyearavgunitamt,0 as curyearsumqty,0 as curyearsumamt," +
                "1 as istop,0 as curyearqty,0 as curyearunitamt," +
                "0 as preyearallavgqty,0 as preyearallavgprice,0 as preyearallavgunitamt,0 as preyearallsumqty,0 as preyearallsumamt,stdqty,stdprice,stdunitamt";
        // The groupBy on all fields removes duplicate standard-only lines before the union.
        stdNormalDataRow = stdNormalDataRow.filter("id is null").select(selectFields).groupBy(normalDataRow.getRowMeta().getFieldNames()).finish();
        // 标准成本中的资源数据
        normalDataRow = normalDataRow.union(stdNormalDataRow);
        return normalDataRow;
    }

    /**
     * 获取价内、月算费用数据(父级)：以期别为标识
     * 价内单位金额=总金额/总数量
     *
     * @param filters
     * @param fieldPeriods 期别
     * @param periodType   期别类型，当月、上月、去年同期
     */
    private DataSet getNormalDataSetByPeriods(List<QFilter> filters, String[] fieldPeriods, String periodType) {
        // The pair of raw total column names is chosen from the first element of fieldPeriods. Any
        // other array leaves both names empty.
        String[] fields = {"", ""};
        if (fieldPeriods[0].equals("curqty")) {
            fields[0] = "cursumqty";
            fields[1] = "cursumamt";
        } else if (fieldPeriods[0].equals("preqty")) {
            fields[0] = "presumqty";
            fields[1] = "presumamt";
        } else if (fieldPeriods[0].equals("preyearqty")) {
            fields[0] = "preyearsumqty";
            fields[1] = "preyearsumamt";
        }
        // Entries whose element name equals this localized label get datatype '4'. All other
        // elements get '5'.
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        //　获取财务组织、核算组织、生产组织、物料、辅助属性  维度下产量
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getNormalDataSetByPeriods", "sca_costrecovry", "0 as id, org as settleorg," +
                "costaccount as entrycostaccount,manuorg as entryprodorg,material as productnum," +
                "materialver as materialver,auxprop,concat('',entryentity.level) as level,entryentity.element.name as element,entryentity.subelement.name as subelement," +
                "entryentity.submaterial as material,entryentity.submaterialver as submaterialver,entryentity.submaterialauxprop as submaterialauxprop,entryentity.submaterial.group as entrymaterialtype ," +
                "headqty,entryentity.amount amount,entryentity.qty qty," +
                "currency as entrycurrency,entryentity.treepath as treepath," +
                "case when entryentity.element.name = '" + mat + "' then '4' else '5' end datatype," +
                "1 as istop", filters.toArray(new QFilter[0]), null);
        //  计算每个产品的真实产量
        DataSet productqty = dataSet.groupBy(("settleorg,entrycostaccount,entryprodorg,productnum," +
                "materialver,auxprop,headqty").split(",")).finish()
                .groupBy("settleorg,entrycostaccount,entryprodorg,productnum,materialver,auxprop".split(","))
                .sum("headqty").finish();
        // 分录中的 element，subelement的合并
        dataSet = dataSet.groupBy(("id, settleorg,entrycostaccount,entryprodorg," +
                "productnum,materialver,auxprop,level," +
                "element,subelement,material,submaterialver," +
                "submaterialauxprop,entrymaterialtype," +
                "entrycurrency,treepath,datatype,istop").split(",")).sum("qty").sum("amount").finish();
        // 真实产量 来计算费用的单位金额
        dataSet = dataSet.join(productqty, JoinType.LEFT).on("settleorg", "settleorg").on("entrycostaccount", "entrycostaccount").on("entryprodorg", "entryprodorg").on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop").select(dataSet.getRowMeta().getFieldNames(), new String[]{"headqty"}).finish();

        // Per-unit quantity is quantity over output and price is amount over quantity, each with a
        // zero guard. Quantity 30, amount 90 and output 15 give a quantity of 2, a price of 3 and
        // a unit amount of 6.
        dataSet = dataSet.select("id, settleorg," +
                "entrycostaccount,entryprodorg," +
                "productnum,materialver," +
                "auxprop,level," +
                "element,subelement," +
                "material,submaterialver," +
                "submaterialauxprop,entrymaterialtype," +
                "case when headqty = 0 then 0 else qty/headqty end " + fieldPeriods[0] + "," +
                "case when qty = 0  then 0 else amount/qty end " + fieldPeriods[1] + "," +
                "case when headqty = 0 then 0 else amount/headqty end " +
                fieldPeriods[2] + "," +
                "qty as " + fields[0] + "," +
                "amount as " + fields[1] + "," +
                "entrycurrency,treepath," +
                "datatype,istop");
        return dataSet;
    }

    /**
     * 获取父类数据(本年累计)
     */
    private DataSet getNormalDataSetByCurYear(List<QFilter> filters) {
        // Localized material label used to mark material entries with datatype '4' and other
        // entries with '5'.
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        DataSet totalSum = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getCurYearTotalAvg", "sca_costrecovry", "0 as id ,org as settleorg," +
                "costaccount as entrycostaccount,manuorg as entryprodorg,material as productnum," +
                "materialver as materialver,auxprop,entryentity.element.name as element,entryentity.treepath as treepath,concat('',entryentity.level) as level," +
                "entryentity.submaterial.group as entrymaterialtype,entryentity.subelement.name as subelement," +
                "entryentity.submaterial as material,entryentity.submaterialver as submaterialver,entryentity.submaterialauxprop as submaterialauxprop," +
                "case when headqty = 0 then 0 else entryentity.qty/headqty end curyearqty,case when headqty = 0 then 0 else entryentity.amount/headqty end curyearunitamt,entryentity.qty as curyearsumqty," +
                "currency as entrycurrency,entryentity.amount as curyearsumamt," +
                "case when entryentity.element.name = '" + mat + "' then '4' else '5' end datatype," +
                "1 as istop", filters.toArray(new QFilter[0]), null);
        // Sums per entry key. The second sum of curyearsumqty and curyearsumamt under the average
        // names keeps the raw year totals, and dealResultDataSet divides them by the product's
        // yearly output.
        totalSum = totalSum.groupBy(new String[]{"id", "level", "entrymaterialtype", "settleorg", "entrycostaccount",
                "entryprodorg", "productnum", "materialver", "auxprop", "material", "submaterialver",
                "submaterialauxprop", "element", "subelement", "entrycurrency", "treepath", "datatype", "istop"})
                .sum("curyearsumqty").sum("curyearsumamt").sum("curyearqty").sum("curyearunitamt").sum("curyearsumqty", "curyearavgqty")
                .sum("curyearsumamt", "curyearavgunitamt").finish();
        return totalSum;
    }

    /**
     * 获取父类数据(上年累计)
     */
    private DataSet getNormalDataSetByPreYear(List<QFilter> filters) {
        // Previous-year counterpart of getNormalDataSetByCurYear. It differs only in the query
        // name and the preyearall column names.
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        DataSet totalSum = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getPreYearTotalAvg", "sca_costrecovry", "0 as id ,org as settleorg," +
                "costaccount as entrycostaccount,manuorg as entryprodorg,material as productnum," +
                "materialver as materialver,auxprop,entryentity.element.name as element,entryentity.treepath as treepath,concat('',entryentity.level) as level," +
                "entryentity.submaterial.group as entrymaterialtype,entryentity.subelement.name as subelement," +
                "entryentity.submaterial as material,entryentity.submaterialver as submaterialver,entryentity.submaterialauxprop as submaterialauxprop," +
                "case when headqty = 0 then 0 else entryentity.qty/headqty end preyearallqty,case when headqty = 0 then 0 else entryentity.amount/headqty end preyearallunitamt,entryentity.qty as preyearallsumqty," +
                "currency as entrycurrency,entryentity.amount as preyearallsumamt," +
                "case when entryentity.element.name = '" + mat + "' then '4' else '5' end datatype," +
                "1 as istop", filters.toArray(new QFilter[0]), null);
        // preyearallavgqty and preyearallavgunitamt keep the raw previous-year totals, which
        // dealResultDataSet divides by the product's previous-year output.
        totalSum = totalSum.groupBy(new String[]{"id", "level", "entrymaterialtype", "settleorg", "entrycostaccount",
                "entryprodorg", "productnum", "materialver", "auxprop", "material", "submaterialver",
                "submaterialauxprop", "element", "subelement", "entrycurrency", "treepath", "datatype", "istop"})
                .sum("preyearallsumqty").sum("preyearallsumamt").sum("preyearallqty").sum("preyearallunitamt").sum("preyearallsumqty", "preyearallavgqty")
                .sum("preyearallsumamt", "preyearallavgunitamt").finish();
        return totalSum;
    }

    /**
     * 获取产品级的数据：本期、上期、去年同期 ，包括费用、材料的汇总
     */
    private DataSet getProductDataRowByPeriod(List<QFilter> filters, String[] fieldPeriods) {
        // The same choice of raw total column names as in getNormalDataSetByPeriods.
        String[] fields = {"", ""};
        if (fieldPeriods[0].equals("curqty")) {
            fields[0] = "cursumqty";
            fields[1] = "cursumamt";
        } else if (fieldPeriods[0].equals("preqty")) {
            fields[0] = "presumqty";
            fields[1] = "presumamt";
        } else if (fieldPeriods[0].equals("preyearqty")) {
            fields[0] = "preyearsumqty";
            fields[1] = "preyearsumamt";
        }
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        // Product rows carry level '0', the material label as element and the product-level label
        // as sub-element. The product itself is placed in the material columns so that these rows
        // join the level-0 standard-cost rows.
        String pro = ResManager.loadKDString("产品级", "CostAnalyzeRptQuery_8", "macc-sca-report", new Object[0]);
        DataSet curSum = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getProductDataRowByPeriod", "sca_costrecovry", "0 as id,org as settleorg," +
                "costaccount as entrycostaccount,manuorg as entryprodorg," +
                "material as productnum,materialver as materialver," +
                "auxprop,'0' as level,'" + mat + "' as element," +
                "'" + pro + "' as subelement,material as material," +
                "materialver as submaterialver,auxprop as submaterialauxprop," +
                "material.group as entrymaterialtype,headqty,headamount," +
                "currency as entrycurrency,'' as treepath,'1' as datatype,1 as istop", filters.toArray(new QFilter[0]), null);
        // Sums head quantity and amount across the bills of the product in the period.
        curSum = curSum.groupBy(("id,settleorg,entrycostaccount,entryprodorg," +
                "productnum,materialver,auxprop,level,element,subelement," +
                "material,submaterialver,submaterialauxprop," +
                "entrymaterialtype,entrycurrency,treepath,datatype,istop").split(",")).sum("headqty").sum("headamount").finish();
        curSum = curSum.select("id,settleorg," +
                "entrycostaccount,entryprodorg," +
                "productnum,materialver," +
                "auxprop,level," +
                "element,subelement," +
                "material,submaterialver," +
                "submaterialauxprop,entrymaterialtype," +
                "case when headqty = 0 then 0 else headqty/headqty end " + fieldPeriods[0] + "," +
                "case when headqty = 0 then 0 else headamount/headqty end " + fieldPeriods[1] + "," +
                "case when headqty = 0 then 0 else headamount/headqty end " +
                fieldPeriods[2] + "," +
                "headqty as " + fields[0] + "," +
                "headamount as " + fields[1] + "," +
                "entrycurrency,treepath," +
                "datatype,istop");
        // Grouping by every output column with no aggregates removes duplicate rows.
        return curSum.groupBy(new String[]{"id", "settleorg", "entrycostaccount", "entryprodorg",
                "productnum", "materialver", "auxprop",
                "level", "element", "subelement",
                "material", "submaterialver", "submaterialauxprop",
                "entrymaterialtype", fieldPeriods[0], fieldPeriods[1],
                fieldPeriods[2], fields[0], fields[1], "entrycurrency", "treepath",
                "datatype", "istop"}
        ).finish();
    }

    /**
     * 获取本年累计产品级的数据
     */
    private DataSet getProductDataRowByCurYear(List<QFilter> filters) {
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        String pro = ResManager.loadKDString("产品级", "CostAnalyzeRptQuery_8", "macc-sca-report", new Object[0]);
        DataSet totalSum = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getProductDataRowByCurYear", "sca_costrecovry", "0 as id,id as billid,org as settleorg," +
                        "costaccount as entrycostaccount,manuorg as entryprodorg,material.group as entrymaterialtype,'0' as level,'" + mat + "' as element, " +
                        "'" + pro + "' as subelement, material as productnum,materialver as materialver,auxprop,material as material," +
                        "materialver as submaterialver,auxprop as submaterialauxprop,case when headqty = 0 then 0 else headqty/headqty end curyearqty,case when headqty = 0 then 0 else headamount/headqty end curyearunitamt,headamount as curyearsumamt," +
                        "headqty as curyearsumqty,currency as entrycurrency,'' as treepath,'1' as datatype,1 as istop",
                filters.toArray(new QFilter[0]), null);
        // Includes billid and the per-bill values, so repeated rows of the same bill collapse to
        // one before they are summed across bills.
        totalSum = totalSum.groupBy(new String[]{"id", "billid", "level", "entrymaterialtype"
                , "settleorg", "entrycostaccount", "entryprodorg",
                "productnum", "materialver", "auxprop", "curyearqty",
                "curyearunitamt", "curyearsumamt", "curyearsumqty",
                "material","submaterialver","submaterialauxprop",
                "element", "subelement", "entrycurrency",
                "treepath", "datatype", "istop"}).finish();
        // 防止出现0除的情况
        totalSum = totalSum.filter("curyearsumqty != 0 and curyearsumqty is not null");
        // Sums across bills per product. Bills of 10 and 30 units costing 200 and 900 give a
        // quantity of 40 and an amount of 1100.
        totalSum = totalSum.groupBy(new String[]{"id", "level", "entrymaterialtype",
                "settleorg", "entrycostaccount", "entryprodorg",
                "productnum", "materialver", "auxprop", "material", "submaterialver",
                "submaterialauxprop", "element", "subelement",
                "entrycurrency", "treepath", "datatype", "istop"}).sum("curyearsumqty")
                .sum("curyearsumamt").sum("curyearqty").sum("curyearunitamt").finish();
        // The average quantity is the total quantity over itself, so 1, and the average unit
        // amount is the amount over the quantity: 1100 / 40 = 27.5. The zero-quantity filter above
        // prevents division by zero.
        totalSum = totalSum.select(totalSum.getRowMeta().getFieldNames()).addField("curyearsumqty/curyearsumqty", "curyearavgqty")
                .addField("curyearsumamt/curyearsumqty", "curyearavgunitamt");
        return totalSum;
    }

    /**
     * 获取上年累计产品级的数据,只用于计算平均单位金额
     */
    private DataSet getProductDataRowByPreYear(List<QFilter> filters) {
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        String pro = ResManager.loadKDString("产品级", "CostAnalyzeRptQuery_8", "macc-sca-report", new Object[0]);
        DataSet totalSum = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getProductDataRowByCurYear", "sca_costrecovry", "0 as id,id as billid,org as settleorg," +
                        "costaccount as entrycostaccount,manuorg as entryprodorg,material.group as entrymaterialtype,'0' as level,'" + mat + "' as element, " +
                        "'" + pro + "' as subelement, material as productnum,materialver as materialver,auxprop,material as material," +
                        "materialver as submaterialver,auxprop as submaterialauxprop,case when headqty = 0 then 0 else headqty/headqty end preyearallqty,case when headqty = 0 then 0 else headamount/headqty end preyearallunitamt,headamount as preyearallsumamt," +
                        "headqty as preyearallsumqty,currency as entrycurrency,'' as treepath,'1' as datatype,1 as istop",
                filters.toArray(new QFilter[0]), null);
        // Per-bill dedupe followed by a sum across bills, as in getProductDataRowByCurYear, for
        // the previous year's periods.
        totalSum = totalSum.groupBy(new String[]{"id", "billid", "level", "entrymaterialtype"
                , "settleorg", "entrycostaccount", "entryprodorg",
                "productnum", "materialver", "auxprop", "preyearallqty",
                "preyearallunitamt", "preyearallsumamt", "preyearallsumqty",
                "material","submaterialver","submaterialauxprop",
                "element", "subelement", "entrycurrency",
                "treepath", "datatype", "istop"}).finish();
        // 防止出现0除的情况
        totalSum = totalSum.filter("preyearallsumqty != 0 and preyearallsumqty is not null");
        totalSum = totalSum.groupBy(new String[]{"id", "level", "entrymaterialtype",
                "settleorg", "entrycostaccount", "entryprodorg",
                "productnum", "materialver", "auxprop", "material", "submaterialver",
                "submaterialauxprop", "element", "subelement",
                "entrycurrency", "treepath", "datatype", "istop"}).sum("preyearallsumqty")
                .sum("preyearallsumamt").sum("preyearallqty").sum("preyearallunitamt").finish();
        // The average quantity is set to 1 directly and the average unit amount is the total
        // amount over the total quantity. The filter above excludes zero quantities.
        totalSum = totalSum.select(totalSum.getRowMeta().getFieldNames()).addField("1", "preyearallavgqty")
                .addField("preyearallsumamt/preyearallsumqty", "preyearallavgunitamt");
        return totalSum;
    }

    /**
     * 获取标准成本核算数据
     *
     * @param filterInfo 过滤条件
     */
    private DataSet getStandardCostDataRow(FilterInfo filterInfo, Map<String, Object> params) {
        // Organization, account, production organization and currency are written as constant
        // columns on every standard-cost row, so they can match the actual rows.
        Long settleOrg = (Long) params.get("settleorg");
        Long entryCostAccount = (Long) params.get("entrycostaccount");
        Long entryProdOrg = (Long) params.get("entryprodorg");
        Long currency = (Long) params.get("currency");
        // The selected products are the BOM roots. The collection is streamed without a null
        // check, so a product selection is expected in the filter.
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        Set<Long> materialIds = mulproduct.stream().map(dynamicObject -> (Long) dynamicObject.getPkValue()).collect(Collectors.toSet());
        List<Node> list = new ArrayList<>();
        // Level-0 rows are the products' own costing results with a BOM rate of 1. The select
        // copies each product into the sub-material columns so that the product becomes the first
        // node under "root".
        DataSet dataSet = this.getLevelDataSet(materialIds, 0, entryProdOrg).select(new String[]{"id", "material", "matvers", "auxproperty", "material as submaterial", "matvers as submatvers", "auxproperty as subauxproperty", "bomrate", "calcqty", "level", "path"});
        RowMeta rowMeta = dataSet.getRowMeta();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String parentKey = "root";
            // Node ids have the form material@version@auxiliary property, and the same form is
            // used as the parent key of their children in getMaterialSet.
            String key = "" + row.getLong("material") + "@" + row.getLong("matvers") + "@" + row.getLong("auxproperty");
            Node node = new Node(key, parentKey, row.getBigDecimal("bomrate"), this.parseRow(row, rowMeta));
            // Node.equals compares parent and id, so the same product is added once per parent.
            if (!list.contains(node)) {
                list.add(node);
            }
        }
        // Expands the tree level by level, starting at level 1, until no level returns new
        // sub-materials.
        list = this.getLevelData(materialIds, 1, list, entryProdOrg);
        List<Node> resultList = new LinkedList<>();
        // Orders the nodes depth-first from "root" and multiplies BOM rates along each path. The
        // cloned nodes carry a path such as root-A-B.
        this.sortList(list, "root", BigDecimal.ONE, resultList, "root");
        List data = resultList.stream().map(node -> {
            return node.getData();
        }).collect(Collectors.toList());
        // The data set is built with the row meta of the level-0 query. This works only because
        // each node's data array follows that same column layout.
        DataSet bomStructure = Algo.create("macc.sca.rpt").createDataSet(data.iterator(), rowMeta);
        DataSet calResultDataSet = this.getEffectResultDataSet(entryProdOrg);
        // Attaches each node's own cost lines (element, quantity, price, amount, datatype) by
        // matching the node's sub-material to the material of a costing result.
        DataSet allDataSet = bomStructure.leftJoin(calResultDataSet).on("submaterial", "material").on("submatvers", "matvers").on("subauxproperty", "auxproperty").select(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum", "bom", "element", "subelement", "qty", "price", "amount", "datatype", "dataresource", "0 entrycurrency", "material effmaterial", "matvers effmatvers", "auxproperty effauxproperty", "submaterial effsubmaterial", "submatvers effsubmatvers", "subauxproperty effsubauxproperty",
                "entrymaterialtype", "subelementtype"}).finish();
        // Keeps only nodes that have a costing result with a BOM.
        DataSet selfCalcDataSet = allDataSet.filter("bom != null");
        // Datatype '1' lines are kept only at level 1, and lines of other datatypes at every
        // level. The union joins the two parts back together.
        DataSet zeroDataSet = selfCalcDataSet.filter("level = '1' and datatype = '1'");
        DataSet normalDataSet = selfCalcDataSet.filter("datatype != '1'");
        selfCalcDataSet = zeroDataSet.union(normalDataSet);
        Object[] bomFieldNames = bomStructure.getRowMeta().getFieldNames();
        // Scales by the cumulative BOM rate: a rate of 2 × 3 = 6 with a quantity of 0.5 and a
        // price of 4 gives a quantity of 3 and an amount of 12.
        String[] calcFieldNames = (String[]) ArrayUtils.addAll(bomFieldNames, new String[]{"modelnum", "bom", "element", "subelement", "bomrate*qty as qty", "price", "qty*bomrate*price amount", "datatype", "dataresource", "effmaterial", "effmatvers", "effauxproperty", "effsubmaterial", "effsubmatvers", "effsubauxproperty", "entrymaterialtype", "subelementtype"});
        // Arrays.toString without its brackets yields a comma-separated field list for select.
        selfCalcDataSet = selfCalcDataSet.select(Arrays.toString(calcFieldNames).replace("[", "").replace("]", ""));
        // Root placeholder of 0. dealResourceDataSet replaces it with the top product id taken
        // from the path.
        DataSet calcDataSet = selfCalcDataSet.addField("0L", "root");
        // 调整资源行的层级、路径，并填入根产品
        DataSet resultDataSet = this.dealResourceDataSet(calcDataSet, filterInfo);
        String mat = ResManager.loadKDString("物料", "CostAnalyzeRptQuery_7", "macc-sca-report", new Object[0]);
        // datatype为2的 变为 5
        String selectFields = "1 as id1," + settleOrg + " as settleorg1," + entryCostAccount + " as entrycostaccount1," + entryProdOrg + " as entryprodorg1,effmaterial as material1,effmatvers as matvers1,effauxproperty as auxproperty1,element as element1,case when element='" + mat + "' then element else subelement end subelement1,effsubmaterial as submaterial1,effsubmatvers as submatvers1," +
                "effsubauxproperty as subauxproperty1,qty as stdqty,price as stdprice,amount as stdunitamt,level as level1,root,path," + currency + " as entrycurrency1,entrymaterialtype as entrymaterialtype1,case when datatype='2' then '5' else datatype end datatype1";
        // Identical lines reached through different branches are merged by summing the standard
        // quantity and unit amount.
        return resultDataSet.select(selectFields).groupBy(new String[]{"id1", "settleorg1", "entrycostaccount1", "entryprodorg1", "material1", "matvers1", "auxproperty1", "element1",
                "subelement1", "submaterial1", "submatvers1", "subauxproperty1", "stdprice",
                "level1", "root", "path", "entrycurrency1", "entrymaterialtype1", "datatype1"
        }).sum("stdqty").sum("stdunitamt").finish();
    }

    /**
     * 把有效数据集中自制资源的数据 改成 上一层级的物料id
     */
    private DataSet dealResourceDataSet(DataSet dataSet, FilterInfo filterInfo) {
        // Rows are rebuilt one by one because the level, path and root columns depend on each
        // other and on other columns.
        List<Object[]> dataList = new ArrayList(10);
        RowMeta rowMeta = dataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        int len = dataSet.getRowMeta().getFields().length;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Object[] obj = new Object[len];
            String pathValue = "";//资源的路径
            String levelValue = "";//资源的层级
            for (int i = 0; i < len; i++) {
                if (!Arrays.asList(fields).contains(fieldNames[i])) {
                    obj[i] = row.get(i);
                } else {
                    // 把datatype为1（资源）的行，层级调整到上一级（资源的上级为0），路径调整到上一级（资源的上级都是主物料）
                    if ("level".equals(fieldNames[i])) {
                        // Datatype '1' rows at level '1' move up to level '0', the level of their
                        // parent product.
                        String level = "1".equals(row.getString("datatype")) && "1".equals(row.getString("level")) ? "0" : row.get(i) + "";
                        obj[i] = level;
                        levelValue = level;
                    }
                    if ("path".equals(fieldNames[i])) {
                        String path = row.getString("path");
                        // The path is converted to '@' form without "root" and "0" segments. The
                        // trailing '@' is removed, and the sub-material id is appended when the
                        // sub-element type is "001", otherwise "0".
                        String newPath = changePath(path);
                        newPath = newPath.substring(0, newPath.lastIndexOf("@"));
                        if ("001".equals(row.getString("subelementtype"))) {
                            newPath = newPath + "@" + row.getString("effsubmaterial");
                        } else {
                            newPath = newPath + "@0";
                        }
                        obj[i] = newPath;
                        pathValue = newPath;
                    }
                    if ("root".equals(fieldNames[i])) {
                        String path = row.getString("path");
                        // The top product is the first segment after "root" in the dash path:
                        // "root-101@0@0-205@7@0" gives 101.
                        String str = path.split("-")[1];
                        obj[i] = Long.parseLong(str.split("@")[0]);
                    }
                }
            }
            /*
             层级不为0的行，按调整后路径的节点数重新设置层级，
             使资源下的子节点层级和路径一致
             */
            for (int i = 0; i < len; i++) {
                // This runs after the first loop because level comes before path in the row
                // layout, so the new path is known only at this point. Rows whose level is not "0"
                // get a level equal to the number of '@' in the new path: "101@205@7@0" gives 3.
                if ("level".equals(fieldNames[i]) && !"".equals(pathValue) && !"0".equals(levelValue)) {
                    int sum = pathValue.split("@").length - 1;
                    obj[i] = "" + sum;
                }

            }
            dataList.add(obj);
        }
        return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * Turns "root-101@0@0-205@7@0" into "101@205@7@" by removing "root" and every "0" segment. The
     * result keeps a trailing '@', which the caller removes.
     */
    private String changePath(String path) {
        String[] splits = path.split("-");
        StringBuilder temPath = new StringBuilder();
        for (int i = 0; i < splits.length; i++) {
            if (!"root".equals(splits[i])) {
                temPath.append(splits[i]);
                temPath.append("@");
            }
        }
        String[] temPath1 = temPath.toString().split("@");
        StringBuilder newPath = new StringBuilder();
        for (int j = 0; j < temPath1.length; j++) {
            if (!"0".equals(temPath1[j])) {//去掉子节点路径上含有"0"的数据
                newPath.append(temPath1[j]);
                newPath.append("@");
            }
        }
        return newPath.toString();
    }

    private DataSet getLevelDataSet(Set<Long> materials, int level, Long entryProdOrg) {
        // Filters by the cost type and, when materials are given, by those materials with entry
        // datatype '4'. The material set passed in is the set of parents for the level requested.
        List<QFilter> stdPriceQFilters = this.getStdPriceQFilters(materials, entryProdOrg);
        String entityName = "cad_calceffectiveresult";
        FilterInfo filterInfo = getQueryParam().getFilter();
        // At level 0 the rate is quantity over itself, so 1. Deeper levels use the entry quantity.
        // The level literal is level + 1, so a value of 0 gives '1'.
        String fields = "id,material,matvers,auxproperty,entryentity.submaterial as submaterial,entryentity.submatvers as submatvers,entryentity.subauxproperty as subauxproperty,"
                + (level == 0 ? "entryentity.qty/entryentity.qty bomrate," : "entryentity.qty bomrate,")
                + (level == 0 ? "entryentity.qty/entryentity.qty calcqty," : "entryentity.qty calcqty,")
                + this.getLevelStr(level) + " level,'' path";
        // The simulation app reads simulation results, which have no effective date. Other apps
        // also select effectdate.
        if ("aca".equals(filterInfo.getString("appnum"))) {
            entityName = "cad_calcsimulationresult";
        } else {
            fields = fields + ",effectdate";
        }
        DataSet calcEffectDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.report.CostAnalyzeRptQuery#getLevelDataSet", entityName, fields, stdPriceQFilters.toArray(new QFilter[0]), null);
        // When a query period is chosen, only the rows with the latest effective date for each
        // material, version and auxiliary property are kept.
        if (Boolean.TRUE.equals(this.isQueryPeriod())) {
            String queryPeriodGroups = "material,matvers,auxproperty";
            String queryPeriodFields = queryPeriodGroups + ",effectdate";
            DataSet calcQueryPeriodDataSet = calcEffectDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            calcEffectDataSet = calcEffectDataSet.join(calcQueryPeriodDataSet, JoinType.INNER).on("material", "material").on("matvers", "matvers").on("auxproperty", "auxproperty").on("effectdate", "effectdate").select(calcEffectDataSet.getRowMeta().getFieldNames(), (String[]) null).finish();
        }
        // Removes effectdate again, so the columns end with bomrate, calcqty, level and path. This
        // is the layout that Node.setBomrate and Node.setPath rely on.
        if (!"aca".equals(filterInfo.getString("appnum"))) {
            calcEffectDataSet = calcEffectDataSet.removeFields(new String[]{"effectdate"});
        }
        return calcEffectDataSet;
    }

    /**
     * 获取有效数据集
     */
    private DataSet getEffectResultDataSet(Long entryProdOrg) {
        // With no materials given, the filter admits entry datatypes '1', '2' and '4' across all
        // materials of the cost type.
        List<QFilter> stdPriceQFilters = this.getStdPriceQFilters(null, entryProdOrg);
        String entityName = "cad_calceffectiveresult";
        FilterInfo filterInfo = getQueryParam().getFilter();
        // Entries without a sub-material (id 0) are attributed to the result's own material,
        // version and auxiliary property. This lets resource and expense lines match their parent
        // node.
        String selfFields = "material,matvers,auxproperty,material.modelnum modelnum,bom," +
                "material.group as materialtype,entryentity.submaterial.group as entrymaterialtype," +
                "case when entryentity.submaterial=0 then material else entryentity.submaterial end submaterial," +
                "case when entryentity.submaterial=0 then matvers else entryentity.submatvers end submatvers," +
                "case when entryentity.submaterial=0 then auxproperty else entryentity.subauxproperty end subauxproperty," +
                "entryentity.element.name as element,entryentity.subelement.name as subelement," +
                "entryentity.qty qty,entryentity.price price ,entryentity.stdprice as amount," +
                "entryentity.datatype as datatype,'0' as dataresource,entryentity.subelement.type subelementtype";
        if ("aca".equals(filterInfo.getString("appnum"))) {
            entityName = "cad_calcsimulationresult";
        } else {
            selfFields = selfFields + ",effectdate";
        }
        DataSet effectResult = QueryServiceHelper.queryDataSet("calcDataQuery", entityName, selfFields, stdPriceQFilters.toArray(new QFilter[0]), null);
        // The same latest-effective-date rule as in getLevelDataSet.
        if (Boolean.TRUE.equals(this.isQueryPeriod())) {
            String queryPeriodGroups = "material,matvers,auxproperty";
            String queryPeriodFields = queryPeriodGroups + ",effectdate";
            DataSet queryPeriodDataSet = effectResult.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            effectResult = effectResult.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("matvers", "matvers").on("auxproperty", "auxproperty").on("effectdate", "effectdate").select(effectResult.getRowMeta().getFieldNames(), (String[]) null).finish();
        }
        if (!"aca".equals(filterInfo.getString("appnum"))) {
            effectResult = effectResult.removeFields(new String[]{"effectdate"});
        }
        // Sums amount and quantity per line, so that repeated entries of the same element and
        // sub-material merge.
        effectResult = effectResult.groupBy(new String[]{"bom",
                "element", "subelement", "material", "matvers", "auxproperty",
                "submaterial", "submatvers", "subauxproperty", "modelnum",
                "datatype", "dataresource", "materialtype",
                "entrymaterialtype", "subelementtype"
        }).sum("amount").sum("qty")
                .finish();
        // Price is the summed amount over the summed quantity, or 0 without quantity. The entry
        // material type falls back to the material's own group when it is missing.
        return effectResult.select(new String[]{"bom", "element",
                "subelement", "material", "matvers", "auxproperty",
                "submaterial", "submatvers", "subauxproperty",
                "modelnum", "datatype", "dataresource", "amount",
                "qty","case when qty!= 0 then amount/qty else 0 end price","materialtype",
                "case when entrymaterialtype is null then materialtype else entrymaterialtype end entrymaterialtype", "subelementtype"
        });
    }

    /**
     * Recursive step: it reads one BOM level for the given parents, adds their children to list,
     * and recurses with those children until a level has none.
     */
    private List<Node> getLevelData(Set<Long> materials, int level, List<Node> list, Long entryProdOrg) {
        DataSet dataSet = this.getLevelDataSet(materials, level, entryProdOrg);
        // Fills list as a side effect and returns the sub-materials that become the parents of the
        // next level.
        Set<Long> subMaterials = this.getMaterialSet(list, dataSet);
        if (subMaterials.size() > 0) {
            ++level;
            list = this.getLevelData(subMaterials, level, list, entryProdOrg);
        }

        return list;
    }

    private Set<Long> getMaterialSet(List<Node> list, DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Set<Long> subMaterials = new HashSet(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            subMaterials.add(row.getLong("submaterial"));
            // The parent key is the row's material triple and the child key is its sub-material
            // triple, so nodes link through matching material@version@auxiliary property strings.
            String parentKey = "" + row.getLong("material") + "@" + row.getLong("matvers") + "@" + row.getLong("auxproperty");
            String key = "" + row.getLong("submaterial") + "@" + row.getLong("submatvers") + "@" + row.getLong("subauxproperty");
            BigDecimal bomrate = row.getBigDecimal("bomrate");
            Node node = new Node(key, parentKey, bomrate, this.parseRow(row, rowMeta));
            if (!list.contains(node)) {
                list.add(node);
            }
        }
        return subMaterials;
    }

    /**
     * 对 父子结构的list 进行排序，使其按照从上往下，从左往右的顺序排列node，添加有效数量字段
     */
    public void sortList(List<Node> list, String id, BigDecimal qty, List<Node> resultList, String parentPath) {
        // Depth-first walk from the given parent id. Each child is cloned so that the same node
        // can appear under several parent paths with its own path and rate.
        for (Node node : list) {
            if (!node.getPid().equals(id)) {
                continue;
            }
            String path = parentPath + "-" + node.getId();
            Node clone = node.clone();
            clone.setPath(path);
            // The rate multiplies down the tree: root to A (1), A to B (2) and B to C (3) gives C
            // a cumulative rate of 6.
            BigDecimal multiply = clone.getBomrate().multiply(qty);
            clone.setBomrate(multiply);
            boolean has = false;
            // A path already in resultList is not added twice, but its subtree is still walked.
            for (Node rNode : resultList) {
                if (path.equals(rNode.getPath())) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                resultList.add(clone);
            }
            this.sortList(list, clone.getId(), multiply, resultList, path);
        }
    }

    /**
     * 获取标准成本核算的qFilter
     */
    private List<QFilter> getStdPriceQFilters(Set<Long> matIds, Long entryProdOrg) {
        FilterInfo filterInfo = getQueryParam().getFilter();
        List<QFilter> qFilterList = new ArrayList(10);
        // The sca app derives the cost type from the organization mapping and fails with a
        // localized message when none is found. Other apps take the cost type from the filter
        // directly.
        if ("sca".equals(filterInfo.getString("appnum"))) {
            DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
            DynamicObject org = filterInfo.getDynamicObject("org");
            DynamicObject costType = this.getCostType(org == null ? 0L : org.getLong("id"), costaccount == null ? 0L : costaccount.getLong("id"), entryProdOrg);
            if (costType == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织未维护成本类型与组织对应表，请维护后再查询", "CostAnalyzeRptQuery_6", "macc-sca-report", new Object[0]));
            }

            qFilterList.add(new QFilter("costtype", "=", costType.getLong("costtype.id")));
        } else {
            DynamicObject costType = filterInfo.getDynamicObject("costtype");
            if (costType == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织未维护成本类型与组织对应表，请维护后再查询", "CostAnalyzeRptQuery_6", "macc-sca-report", new Object[0]));
            }

            qFilterList.add(new QFilter("costtype", "=", costType.getLong("id")));
        }

        // Per-material queries for BOM expansion use entry datatype '4' only. The full result
        // query also takes datatypes '1' and '2'.
        if (matIds != null) {
            qFilterList.add(new QFilter("material", "in", matIds));
            qFilterList.add(new QFilter("entryentity.datatype", "=", "4"));
        } else {
            qFilterList.add(new QFilter("entryentity.datatype", "in", new String[]{"1", "2", "4"}));
        }

        qFilterList.add(new QFilter("ismaindata", "=", 1L));
        if ("sca".equals(filterInfo.getString("appnum"))) {
            Date queryDate = filterInfo.getDate("querydate");
            DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
            Long queryPeriodId = 0L;
            if (queryPeriod != null) {
                queryPeriodId = queryPeriod.getLong("id");
            }

            // A query date selects results valid on that date: effective on or before it and
            // expiring after it. A query period is used only when no date is given.
            if (queryDate != null) {
                qFilterList.add(new QFilter("effectdate", "<=", queryDate));
                qFilterList.add(new QFilter("expdate", ">", queryDate));
            } else if (queryPeriodId != null && queryPeriodId != 0L) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryPeriodId);
                if (periodtime != null) {
                    qFilterList = CostUpdateHelper.getPeriodQFilter(qFilterList, periodtime);
                }
            }
        }

        return qFilterList;
    }

    /**
     * The return value of isEnableMulFactory is not used.
     */
    private DynamicObject getCostType(Long org, Long costAccount, Long entryProdOrg) {
        CostAccountHelper.isEnableMulFactory(costAccount);
        QFilter qFilter = new QFilter("costaccount", "=", costAccount);
        // Without a production organization, the mapping is looked up by calculation organization.
        // Otherwise it is looked up by the storage organizations that getAllToOrg returns for the
        // production organization.
        if (CadEmptyUtils.isEmpty(entryProdOrg)) {
            qFilter.and(new QFilter("calorg", "=", org));
        } else {
            qFilter.and(new QFilter("storageorgunit", "in", OrgUnitServiceHelper.getAllToOrg("04", "05", entryProdOrg, true)));
        }

        // Only mappings valid at the current time are considered.
        QFilter timeFilter = new QFilter("effectdate", "<=", TimeServiceHelper.now());
        timeFilter.and("invaliddate", ">", TimeServiceHelper.now());
        qFilter.and(timeFilter);
        return BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costtypeorg", "costtype", qFilter.toArray());
    }

    /**
     * 根据过滤条件，获取需要筛选的条件 核算组织、成本核算、生产组织、产品、材料分类
     *
     * @param filterInfo 过滤条件
     */
    private List<QFilter> getQFilters(FilterInfo filterInfo) {
        // Every condition is optional. A missing org, account, production organization or product
        // selection simply adds no condition.
        List<QFilter> qFilterList = new ArrayList<>(10);
        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org != null) {
            qFilterList.add(new QFilter("org", "=", (Long) org.getPkValue()));
        }
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount != null) {
            qFilterList.add(new QFilter("costaccount", "=", (Long) costaccount.getPkValue()));
        }
        DynamicObject prodorg = filterInfo.getDynamicObject("prodorg");
        if (prodorg != null) {
            qFilterList.add(new QFilter("manuorg", "=", (Long) prodorg.getPkValue()));
        }
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        if (mulproduct != null && mulproduct.size() > 0) {
            Set<Long> collect = mulproduct.stream().map(dynamicObject -> (Long) dynamicObject.getPkValue()).collect(Collectors.toSet());
            qFilterList.add(new QFilter("material", "in", collect));
        }
        // Set by init only when a material group standard applies. Every caller of getQFilters is
        // then limited to entries of those materials.
        if (materialInGroupIdSet.get() != null) {
            qFilterList.add(new QFilter("entryentity.submaterial", "in", materialInGroupIdSet.get()));
        }
        return qFilterList;
    }

    /**
     * 获取期别的filter
     *
     * @param gainType 当月，上期，去年同期，本年累计（当月期别），上年累计
     */
    private QFilter getPeriodFilter(String gainType) {
        FilterInfo filterInfo = getQueryParam().getFilter();
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject period = filterInfo.getDynamicObject("period");
        // The current period filters by the selected period id directly. Every other slice
        // resolves a set of period ids through bd_period.
        if (CUR_PERIOD.equals(gainType)) {
            return new QFilter("period", "=", (Long) period.getPkValue());
        }
        // Starts from the period type of the organization and account, then narrows it for each
        // slice.
        QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("sca", Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costaccount.getPkValue())));
        int periodyear = period.getInt("periodyear");
        int periodnumber = period.getInt("periodnumber");
        if (PRE_PERIOD.equals(gainType)) {
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod((Long) period.getPkValue());
            // Without a previous period the id -1 is used, which gives an empty result for that
            // slice.
            periodFilter.and(new QFilter("id", "=", previousPeriod == null ? -1L : previousPeriod.getLong("id")));
        }
        if (PRE_YEAR.equals(gainType)) {
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1 < 0 ? -1 : periodyear - 1));
            periodFilter.and(new QFilter("periodnumber", "=", periodnumber));
        }
        if (ALL_PERIOD.equals(gainType)) {
            // Year to date includes periods 1 to the selected period number: period 3 gives {1, 2,
            // 3} of the same year.
            List<Integer> periodnums = new ArrayList<>(10);
            for (int i = 1; i <= periodnumber; ++i) {
                periodnums.add(i);
            }
            periodFilter.and(new QFilter("periodyear", "=", periodyear));
            periodFilter.and(new QFilter("periodnumber", "in", periodnums));
        }
        // The previous year covers every period of periodyear - 1 within the period type.
        if (PRE_ALL_PERIOD.equals(gainType)) {
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1));
        }
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        HashSet<Long> set = new HashSet();
        periods.forEach(p -> set.add(p.getLong("id")));
        // The final filter is on the period ids found. When none are found, the set is empty.
        periodFilter = new QFilter("period", "in", set);
        return periodFilter;
    }

    /**
     * Returns a quoted literal one higher than the index: 0 gives '1'.
     */
    private String getLevelStr(int level) {
        ++level;
        String levelStr = "" + level;
        return "'" + levelStr + "'";
    }

    /**
     * Copies the row's values in row-meta order, giving node data the same layout as the query's
     * columns.
     */
    private Object[] parseRow(Row row, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        Object[] rowData = new Object[fields.length];
        for (int j = 0; j < fields.length; ++j) {
            String name = fields[j].getName();
            Object val = row.get(name);
            rowData[j] = val;
        }

        return rowData;
    }

    /**
     * BOM tree node. id and pid are material@version@auxiliary property keys, with "root" as the
     * pid of top products. data is the row in query column order, and path and bomrate are also
     * written into it.
     */
    public static class Node implements Cloneable {
        private String id;
        private String pid;
        private BigDecimal bomrate;
        private String path;
        private Object[] data;

        public Node(String id, String pid, BigDecimal bomrate, Object[] data) {
            this.id = id;
            this.pid = pid;
            this.data = data;
            this.bomrate = bomrate;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPid() {
            return this.pid;
        }

        /**
         * Mirrors the path into the last data slot, which is the path column of the level query.
         */
        public void setPath(String path) {
            this.path = path;
            if (this.data != null) {
                this.data[this.data.length - 1] = path;
            }

        }

        public String getPath() {
            return this.path;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public Object[] getData() {
            return this.data;
        }

        public BigDecimal getBomrate() {
            return this.bomrate;
        }

        /**
         * Mirrors the rate into the fourth-from-last data slot, which is the bomrate column before
         * calcqty, level and path.
         */
        public void setBomrate(BigDecimal bomrate) {
            this.bomrate = bomrate;
            if (this.data != null) {
                this.data[this.data.length - 4] = bomrate;
            }

        }

        public String toString() {
            return "[ pid=" + this.pid + ", id= " + this.id + "]";
        }

        /**
         * Two nodes are equal when their parent and id strings concatenate to the same text.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else {
                return ("" + this.getPid() + this.getId()).equals("" + ((Node) obj).getPid() + ((Node) obj).getId());
            }
        }

        public Node clone() {
            Node node = null;

            try {
                node = (Node) super.clone();
            } catch (CloneNotSupportedException e) {
                CostAnalyzeRptQuery.logger.info(e.getMessage());
            }

            if (node != null) {
                // The data array is copied so that setPath and setBomrate on a clone leave the
                // original node's row unchanged.
                node.data = this.data.clone();
            }

            return node;
        }
    }

    /**
     * TRUE only when no query date is given and a query period with a non-zero id is chosen. This
     * switches on the latest-effective-date filtering.
     */
    private Boolean isQueryPeriod() {
        FilterInfo filterInfo = getQueryParam().getFilter();
        Date queryDate = filterInfo.getDate("querydate");
        if (queryDate != null) {
            return Boolean.FALSE;
        } else {
            DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
            if (queryPeriod == null) {
                return Boolean.FALSE;
            } else {
                Long queryPeriodId = queryPeriod.getLong("id");
                if (queryPeriodId != 0L) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        }
    }

}
