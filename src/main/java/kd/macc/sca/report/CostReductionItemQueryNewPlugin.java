/*
 * Builds a cost-reduction item report from cost recovery documents: product-level rows, leaf
 * component rows, per-period subtotals and an overall total, each with current-period,
 * year-to-date, transferred-in and purchase figures. `query` is the entry point; it calls `init`
 * to read the filter, then `queryData` assembles the rows through the `get*Row` helpers. Each
 * helper builds its database filters from `getQFilter` and the selected periods. A thread-local
 * set of material ids filled in `init` narrows the component filter. `query` then rounds
 * quantities to each material's unit precision, drops all-zero rows, and turns zero quantities
 * into blank strings.
 */
package kd.macc.sca.report;

import java.math.BigDecimal;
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
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The fields `productOrder`, `istop` and `datatype` drive the final sort. `productOrder` is 0 for
 * product and detail rows, 1 for subtotals and 2 for totals. `istop` is 1 for most rows; totals
 * get 2, or -1 when they are shown on top. `datatype` is '1' for product rows, '0' for detail
 * rows, '-1' for subtotals and '-2' for totals.
 */
public class CostReductionItemQueryNewPlugin extends AbstractReportListDataPlugin {
    /**
     * Holds the component material ids allowed by the chosen material types or grouping standard,
     * per thread. `init` clears it and may fill it; `getQFilter` reads it. So `init` must run
     * before any filter is built in the same query.
     */
    private static ThreadLocal<Set<Long>> materialInGroupIdSet = new ThreadLocal<>();
    /**
     * These quantity columns are rounded in `query` to the base unit precision of the row's
     * material, or to 10 places. They are then shown as blank text when they equal zero.
     */
    private static List<String> QTYS = Collections.unmodifiableList(Arrays.asList("perqty", "curqty", "sumqty", "sumperqty", "transinqty", "transinperqty", "purqty", "purperqty"));
    /**
     * Amount and price columns that are not rounded here. They only count toward deciding whether
     * a row is entirely zero and should be dropped.
     */
    private static List<String> AMTS = Collections.unmodifiableList(Arrays.asList("curprice", "curamt", "sumamt", "sumprice", "transinamt", "transinprice", "puramt", "purprice"));

    /**
     * Returns the report rows for the current filter. When the filter carries `notQuery`, it
     * returns an empty set with a single `entryperiod` column. Otherwise it fetches the rows and,
     * outside material-type mode, swaps in material groups and sorts. It then rounds every
     * quantity by the unit rules of the row's material and keeps only rows with at least one
     * non-zero quantity or amount. The final select renders zero quantities as empty strings.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // `init` fills this map with the three display flags. It adds `notQuery` only when the
        // filter defines that property.
        Map<String, Object> params = new HashMap<>(16);
        this.init(params);
        if (params.containsKey("notQuery")) {
            return Algo.create("dataset")
                    .createDataSet(new ArrayList<Object[]>(10).iterator(),
                            new RowMeta(new Field[]{new Field("entryperiod", DataType.StringType)}));
        }
        // An empty result keeps its column layout, so the report still gets the expected columns.
        DataSet dataSet = this.queryData(params);
        if (dataSet.isEmpty()) {
            return Algo.create("dataset").createDataSet(new ArrayList<Object[]>(10).iterator(), dataSet.getRowMeta());
        }
        // These values come straight from `FilterInfo.getBoolean` in `init`, so they are unboxed
        // here without a null check.
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");

        // Material-type mode already replaces types with groups and sorts inside `queryData`, so
        // this step is skipped there.
        if (!onlyMaterialType) {
            dataSet = dealMaterialGroup(dataSet);
            // "istop asc" comes first, so a top total (istop -1) leads and a bottom total (istop
            // 2) trails. `productOrder` then keeps product and detail rows ahead of subtotals (1)
            // and totals (2). With "datatype desc", the product row ('1') sorts ahead of its
            // detail rows ('0').
            if (onlySumRow) {
                dataSet = dataSet.orderBy(new String[]{"istop asc", "productOrder", "productnum", "entryperiod"});
            } else {
                dataSet = dataSet.orderBy(new String[]{"istop asc", "entryperiod", "productOrder", "productnum", "materialver", "auxprop", "datatype desc", "treepath"});
            }

        }
        // Reading rows consumes a DataSet. A copy is scanned for material ids so `dataSet` itself
        // can still be walked below.
        DataSet copy = dataSet.copy();
        Set<Long> extMaterials = new HashSet<>(16);
        while (copy.hasNext()) {
            Row row = copy.next();
            extMaterials.add(row.getLong("material"));
        }
        // Summary rows carry material 0, which matches no material and simply adds no precision
        // entry.
        QFilter idFilter = new QFilter("id", "in", extMaterials);

        DataSet materialDataSet = QueryServiceHelper.queryDataSet(
                "mm", "bd_material",
                "masterid as materialid,baseunit as unitid,baseunit.name as unit", idFilter.toArray(), null);

        // All measurement units are read without a filter. The inner join keeps only units that
        // some listed material uses as its base unit.
        DataSet unitDataSet = QueryServiceHelper.queryDataSet(
                "mm", "bd_measureunits",
                "id as unitid,precision,precisionaccount", null, null);

        DataSet matUnitDataSet = materialDataSet.join(unitDataSet, JoinType.INNER)
                .on("unitid", "unitid")
                .select(new String[]{"materialid", "precision", "precisionaccount"}).finish();

        // Maps a material master id to a pair: [decimal places, BigDecimal rounding mode] of its
        // base unit.
        Map<Long, List<Integer>> precisionMap = new HashMap<>(16);
        while (matUnitDataSet.hasNext()) {
            Row unitRow = matUnitDataSet.next();
            List<Integer> precisionList = new ArrayList<>(3);
            precisionList.add(unitRow.getInteger("precision"));
            // precisionaccount "2" truncates and "3" rounds away from zero; any other value rounds
            // half up. For example, precision 2 with "2" turns 1.239 into 1.23, while "3" gives
            // 1.24.
            int precisionacct = BigDecimal.ROUND_HALF_UP;
            if ("2".equals(unitRow.getString("precisionaccount"))) {
                precisionacct = BigDecimal.ROUND_DOWN;
            } else if ("3".equals(unitRow.getString("precisionaccount"))) {
                precisionacct = BigDecimal.ROUND_UP;
            }
            precisionList.add(precisionacct);
            precisionMap.put(unitRow.getLong("materialid"), precisionList);
        }
        // Rows are copied into arrays because the rounded quantities replace the raw values. The
        // kept rows are rebuilt into a new DataSet with the same `rowMeta`.
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] rowData = new Object[fields.length];
            // Stays true only while every quantity, after rounding, and every amount in AMTS is
            // zero or null. Such rows are dropped.
            boolean isZero = true;
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                // Null and zero quantities both become BigDecimal zero. They then leave `isZero`
                // unchanged.
                if (QTYS.contains(name)) {
                    String element = row.getString("element");
                    BigDecimal qty = row.getBigDecimal(i);
                    if (qty == null || BigDecimal.ZERO.compareTo(qty) == 0) {
                        rowData[i] = BigDecimal.ZERO;
                        continue;
                    }
                    Long material = row.getLong("material");
                    // Unit precision applies only to rows whose element is the localized material
                    // or material-expense label and whose material has a precision entry. A
                    // quantity can round to zero here, for example 0.004 at 2 places half up. The
                    // row then counts as zero for that column.
                    if ((ResManager.loadKDString("物料", "CostReductionItemQueryNewPlugin_0",
                            "macc-sca-report", new Object[0]).equals(element)
                            || ResManager.loadKDString("物料费用", "CostReductionItemQueryNewPlugin_1",
                            "macc-sca-report", new Object[0]).equals(element))
                            && precisionMap.get(material) != null) {
                        int precision = precisionMap.get(material).get(0);
                        int precisionacct = precisionMap.get(material).get(1);
                        rowData[i] = qty.setScale(precision, precisionacct);
                        if (BigDecimal.ZERO.compareTo((BigDecimal) rowData[i]) != 0) {
                            isZero = false;
                        }
                    } else {
                        // Other quantities, such as resource rows or materials without a unit
                        // entry, keep 10 decimal places, rounded half up.
                        rowData[i] = qty.setScale(10, BigDecimal.ROUND_HALF_UP);
                        if (BigDecimal.ZERO.compareTo((BigDecimal) rowData[i]) != 0) {
                            isZero = false;
                        }
                    }
                } else {
                    // Fields outside QTYS, including amounts, are copied unchanged. Amounts only
                    // affect whether the row is kept.
                    if (AMTS.contains(name)) {
                        BigDecimal amt = row.getBigDecimal(i);
                        if (amt != null && BigDecimal.ZERO.compareTo(amt) != 0) {
                            isZero = false;
                        }
                    }
                    rowData[i] = val;
                }
            }
            // A row survives if any single tracked column is non-zero. A row with only a non-zero
            // `curamt` is therefore kept even when all its quantities are zero.
            if (!isZero) {
                datasetlist.add(rowData);
            }
        }
        // Each quantity column is cast to text and replaced with '' when it equals zero, so zero
        // quantities show blank. Amounts, prices and unit amounts stay numeric. Any column not
        // listed here, such as `productOrder`, is dropped from the output.
        String selectFields = "id,entryperiod,periodyear,productnum,materialver,auxprop,"
                + "element,subelement,material,submaterialver,subauxprop,entrymaterialtype,materialbaseunit,"
                + "entrycurrency,treepath,case when perqty=0 then '' else cast(perqty as String) end perqty,"
                + "case when curqty=0 then '' else cast(curqty as String) end curqty,curprice,curunitamt,curamt,"
                + "datatype,case when sumqty=0 then '' else cast(sumqty as String) end sumqty,case when sumperqty=0 then '' else cast(sumperqty as String) end sumperqty,"
                + "sumamt,sumunitamt,sumprice,istop,"
                // 转入成本
                + "case when transinqty=0 then '' else cast(transinqty as String) end transinqty,"
                + "case when transinperqty=0 then '' else cast(transinperqty as String) end transinperqty,"
                + "transinamt,transinunitamt,"
                + "transinprice,"
                // 采购成本汇总
                + "case when purqty=0 then '' else cast(purqty as String) end purqty,"
                + "case when purperqty=0 then '' else cast(purperqty as String) end purperqty,"
                + "puramt,purunitamt,purprice";
        return Algo.create("mm").createDataSet(datasetlist.iterator(), rowMeta).select(selectFields);
    }

    /**
     *
     * 选了物料分组标准时，用物料所属分组替换物料类型
     */
    private DataSet dealMaterialGroup(DataSet resultDs) {

        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // The replacement applies only when a grouping standard is chosen and its id differs from
        // the one fixed id checked here. The same id is also skipped in `init`.
        if (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L) {
            DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
            // The output keeps the original column list and order. Only `entrymaterialtype` is
            // dropped and re-added at the end as a computed expression.
            List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
            fieldNames.remove("entrymaterialtype");
            fieldNames.add("case when materialgroup is null then entrymaterialtype else materialgroup end as entrymaterialtype");
            // This is a left join on `material`, so rows whose material is not classified under
            // the standard keep their original material type.
            return resultDs.leftJoin(materialDataSet)
                    .on("material", "material")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"materialgroup"})
                    .finish()
                    .select(fieldNames.toArray(new String[0]));
        }
        return resultDs;
    }

    /**
     * Assembles the four row kinds and unions them, or returns a reduced mix for the summary-only
     * and material-type modes. Every branch returns rows with the same columns, since `union`
     * lines columns up by position. The filter list is shared and grows as it goes. Product rows
     * are queried before the level filter is added, and detail rows after it.
     */
    private DataSet queryData(Map<String, Object> params) {
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        Boolean topSumRow = (Boolean) params.get("topsumrow");

        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        // Ids of the selected periods. Only documents posted in one of these periods feed the
        // current-period figures.
        Set<Long> collect = mulperiod.stream().map(item -> (Long) (item.getPkValue())).collect(Collectors.toSet());

        // `getQFilter` returns a new list, so the filters added below affect only this method's
        // queries.
        List<QFilter> filters = this.getQFilter();
        filters.add(new QFilter("period", "in", collect));

        // 产品行数据
        DataSet zeroLevel = getProductDataRow(filters);
        // `productOrder` 0 keeps product rows and detail rows together ahead of subtotal and total
        // rows when sorting.
        zeroLevel = zeroLevel.addField("0", "productOrder");

        // 普通行数据
        filters.add(new QFilter("entryentity.level", ">", 0));
        // The level filter is added only now, so product rows use header data. Detail rows are
        // limited to entries with level above 0.
        DataSet normalJoin = getNormalDataRow(filters);
        normalJoin = normalJoin.addField("0", "productOrder");


        // 小计行
        DataSet subtotal = getSubTotalDataRow(zeroLevel);
        // Subtotals and totals are both derived from the product rows, so they sum
        // finished-product header figures, not component entries.
        subtotal = subtotal.addField("1", "productOrder");

        // 合计行
        DataSet total = getTotalDataRow(zeroLevel, topSumRow);
        total = total.addField("2", "productOrder");

        // Summary-only mode returns just the subtotal and total rows, without product or detail
        // rows.
        if (onlySumRow) {
            return subtotal.union(total);
        }
        // Material-type mode rolls detail rows up by material type or group. It regroups the
        // product rows the same way and fixes the column order with an explicit select. Material
        // columns are forced to 0 because rows now stand for a type, not a single material.
        if (onlyMaterialType) {
            DataSet materialType = showWithMaterialTypeNew(normalJoin);
            materialType = materialType.addField("0", "productOrder");
            zeroLevel = dealMaterialGroup(zeroLevel);
            // `zeroLevel` is narrowed to the column order of `materialType` before the union.
            // Otherwise the positional union would misalign columns.
            return materialType.union(zeroLevel.select(materialType.getRowMeta().getFieldNames()))
                    .union(subtotal)
                    .union(total)
                    .select("id,entryperiod,periodyear,productnum,materialver,auxprop,element,subelement,0 material,0 submaterialver,0 subauxprop,"
                            + "entrymaterialtype,materialbaseunit,perqty,curqty,curprice,curunitamt,curamt,"
                            + "transinperqty,transinqty,transinprice,transinunitamt,transinamt,"
                            + "purperqty,purqty,purprice,purunitamt,puramt,"
                            + "entrycurrency,treepath,datatype,sumqty,sumamt,sumunitamt,sumperqty,sumprice,istop,productOrder")
                    .orderBy(new String[]{"istop asc", "entryperiod", "productOrder", "productnum", "materialver", "datatype desc", "treepath"});

        }
        // In the default mode all four row kinds are returned unsorted; `query` sorts them
        // afterwards.
        return normalJoin.union(zeroLevel)
                .union(subtotal)
                .union(total);
    }

    /**
     * 合计行
     */
    private DataSet getTotalDataRow(DataSet zeroLevel, Boolean topSumRow) {
        // istop 2 sorts the total after all other rows (istop 1). -1 moves it in front when
        // `topsumrow` is set.
        String istop = "2 as istop";
        if (topSumRow) {
            istop = "-1 as istop";
        }
        // The localized total label is placed in the `element` column of the total row.
        String sum = ResManager.loadKDString("合计", "CostReductionItemQueryNewPlugin_6", "macc-sca-report", new Object[0]);
        // First pass, per product, year and currency: current and transferred-in/purchase figures
        // are summed across the selected periods. Cumulative figures take the maximum instead.
        // Each period's year-to-date sum already includes the earlier periods, so summing them
        // would count them again. For non-negative cumulative values, the maximum is the latest
        // period's figure.
        DataSet total = zeroLevel.copy()
                .groupBy(new String[]{"periodyear", "productnum", "materialver", "auxprop", "entrycurrency"})
                .sum("curamt")
                .sum("curqty")
                .max("sumamt")
                .max("sumqty")
                // 转入成本
                .sum("transinqty")
                .sum("transinamt")
                // 采购成本
                .sum("purqty")
                .sum("puramt")
                .finish()
                .select("periodyear," +
                        "productnum,materialver,auxprop,entrycurrency,curamt,sumamt,curqty,sumqty,"
                        + "transinqty,transinamt,"
                        + "purqty,puramt");

        // Second pass: all products are added up per currency, giving one total row for each
        // currency. Every descriptive column is filled with 0 or an empty value.
        return total.groupBy(new String[]{"entrycurrency"})
                .sum("curamt")
                .sum("sumamt")
                .sum("curqty")
                .sum("sumqty")
                // 转入成本
                .sum("transinqty")
                .sum("transinamt")
                // 采购成本
                .sum("purqty")
                .sum("puramt")
                .finish().select(new String[]{"0 as id", "0 as entryperiod", "0 as periodyear", "0 as productnum", "0 as materialver", "0 as auxprop", "'" + sum + "' as element", "'' as subelement", "0 as material", "0 as submaterialver", "0 as subauxprop",
                "0 as entrymaterialtype", "0 as materialbaseunit", "0 as perqty", "curqty", "0 as curprice",
                "0 as curunitamt", "curamt", "0 as transinperqty",

                "transinqty", "0 as transinprice",
                "0 as transinunitamt", "transinamt", "0 as purperqty",

                "purqty", "0 as purprice",
                "0 as purunitamt", "puramt",

                "entrycurrency", "'' as treepath", "'-2' as datatype",
                "sumqty", "sumamt", "0 as sumunitamt", "0 as sumperqty", "0 as sumprice", istop});
    }

    /**
     * 小计行
     */
    private DataSet getSubTotalDataRow(DataSet zeroLevel) {
        // Subtotals are grouped by period, year and currency, so one subtotal row is produced per
        // selected period and currency. They are labelled with the localized subtotal text.
        String sum = ResManager.loadKDString("小计", "CostReductionItemQueryNewPlugin_7", "macc-sca-report", new Object[0]);
        // Current and cumulative amounts of all product rows in that period are summed. Per-unit
        // and price columns are set to 0 because they cannot be summed meaningfully.
        return zeroLevel.copy()
                .groupBy(new String[]{"entryperiod", "periodyear", "entrycurrency"})
                .sum("curamt")
                .sum("sumamt")
                .sum("curqty")
                .sum("sumqty")
                // 转入成本
                .sum("transinqty")
                .sum("transinamt")
                // 采购成本
                .sum("purqty")
                .sum("puramt")
                .finish()
                .select(new String[]{"0 as id", "entryperiod", "periodyear", "0 as productnum", "0 as materialver", "0 as auxprop", "'" + sum + "' as element", "'' as subelement", "0 as material", "0 as submaterialver", "0 as subauxprop",
                "0 as entrymaterialtype", "0 as materialbaseunit", "0 as perqty", "curqty", "0 as curprice",
                "0 as curunitamt", "curamt", "0 as transinperqty",

                "transinqty", "0 as transinprice",
                "0 as transinunitamt", "transinamt", "0 as purperqty",

                "purqty", "0 as purprice",
                "0 as purunitamt", "puramt",

                "entrycurrency", "'' as treepath", "'-1' as datatype",
                "sumqty", "sumamt", "0 as sumunitamt", "0 as sumperqty", "0 as sumprice", "1 as istop"});
    }

    /**
     * 获取成品数据
     */
    private DataSet getProductDataRow(List<QFilter> filters) {
        //成品
        DataSet curSum = QueryServiceHelper.queryDataSet("bb", "sca_costrecovry",
                "id,period as entryperiod,period.periodyear as periodyear," +
                        "material as productnum,materialver as materialver,auxprop," +
                        "material as material,materialver as submaterialver,auxprop as subauxprop," +
                        "material.group as entrymaterialtype,material.baseunit as materialbaseunit," +
                        "headqty as curqty,headamount as curamt,headtransinqty as transinqty," +
                        "headtransinamt as transinamt,headpurqty as purqty,headpuramt as puramt,currency as entrycurrency",
                filters.toArray(new QFilter[0]), null);
        // Grouping on every selected column, including `id`, collapses repeated header rows of one
        // document into one. Repeats can appear because the filters reach into the entry table
        // (leaf, component material). Without this step, header quantities would be counted once
        // per matching entry.
        curSum = curSum.groupBy(new String[]{"id", "entryperiod", "periodyear", "productnum", "materialver", "auxprop", "material", "submaterialver", "subauxprop", "entrymaterialtype", "materialbaseunit", "curqty", "curamt", "transinqty", "transinamt", "purqty", "puramt", "entrycurrency"})
                .finish();

        String mat = ResManager.loadKDString("物料", "CostReductionItemQueryNewPlugin_0",
                "macc-sca-report", new Object[0]);
        String pro = ResManager.loadKDString("产品级", "CostReductionItemQueryNewPlugin_8",
                "macc-sca-report", new Object[0]);
        // Sums the de-duplicated documents per product, version, auxiliary property, period and
        // currency. Several documents for the same product in one period become a single product
        // row.
        curSum = curSum.groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop", "material", "submaterialver", "subauxprop", "entrymaterialtype", "materialbaseunit", "entrycurrency"})
                .sum("curqty")
                .sum("curamt")
                // 转入成本
                .sum("transinqty")
                .sum("transinamt")
                // 采购成本
                .sum("purqty")
                .sum("puramt")
                .finish();
        // `perqty` is 1 for a product row unless both quantity and amount are zero. The price and
        // the unit amount are both amount ÷ quantity. For example, curamt 500 and curqty 100 give
        // curprice 5 and curunitamt 5. A zero quantity yields 0 instead of a division error. The
        // same pattern repeats for the transferred-in and purchase columns.
        curSum = curSum.select("0 as id,entryperiod,periodyear,productnum,materialver,auxprop," +
                "'" + mat + "' as element,"
                + "'" + pro + "' as subelement,"
                + "material,submaterialver,subauxprop," +
                "entrymaterialtype,materialbaseunit," +
                "case when curamt =0 and curqty=0 then 0 else 1 end perqty,curqty," +
                "case when curqty = 0 then 0 else curamt/curqty end curprice," +
                "case when curqty = 0 then 0 else curamt/curqty end curunitamt,curamt," +
                // 转入成本取数
                "case when transinamt =0 and transinqty=0 then 0 else 1 end transinperqty,transinqty," +
                "case when transinqty = 0 then 0 else transinamt/transinqty end transinprice," +
                "case when transinqty = 0 then 0 else transinamt/transinqty end transinunitamt,transinamt," +
                // 采购成本取数
                "case when puramt =0 and purqty=0 then 0 else 1 end purperqty,purqty," +
                "case when purqty = 0 then 0 else puramt/purqty end purprice," +
                "case when purqty = 0 then 0 else puramt/purqty end purunitamt,puramt," +
                "entrycurrency,'' as treepath,'1' as datatype");

        // One year-to-date data set is built for each selected period. Each covers all periods up
        // to and including that period within the same fiscal year.
        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        List<DataSet> sum = new ArrayList<>();
        DataSet totalSum = null;
        boolean firstflag = true;
        // The first period's set becomes the base of the union, and the rest are appended to
        // `sum`.
        for (DynamicObject period : mulperiod) {
            QFilter qfperiod = new QFilter("period", "<=", period.getLong("id"));
            qfperiod.and("period.periodyear", "=", period.getInt("periodyear"));
            DataSet perioddata = getProductPeriodSum(qfperiod, period.getLong("id"));
            if (firstflag) {
                totalSum = perioddata;
            } else {
                sum.add(perioddata);
            }
            firstflag = false;

        }
        // With no selected periods, no cumulative data exists, and the current-period rows are
        // returned unchanged.
        if (totalSum == null) {
            return curSum;
        }
        totalSum = sum.size() > 0 ? totalSum.union(sum.toArray(new DataSet[0])) : totalSum;
        // The left join attaches year-to-date columns to each current-period product row. It
        // matches on product, version, auxiliary property, year and period.
        DataSet zeroLevel = curSum.join(totalSum, JoinType.LEFT)
                .on("periodyear", "periodyear")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .on("entryperiod", "entryperiod")
                .select(curSum.getRowMeta().getFieldNames(),
                        new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty", "sumprice", "1 as istop"})
                .finish();
        // The right join is used to find year-to-date rows with no current-period row. These are
        // products with earlier activity in the year but nothing in the selected period.
        DataSet zerolevel1 = curSum.join(totalSum, JoinType.RIGHT)
                .on("periodyear", "periodyear")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .on("entryperiod", "entryperiod")
                .select(new String[]{"id as id1", "curqty", "curamt", "curunitamt", "perqty", "curprice", "transinperqty", "transinqty", "transinprice", "transinunitamt", "transinamt", "purperqty", "purqty", "purprice", "purunitamt", "puramt", "1 as istop"},
                        totalSum.getRowMeta().getFieldNames())
                .finish();

        // Only the unmatched rows (`id1` is null) are kept, then reshaped to the left-join column
        // list so that the positional union below lines up.
        zerolevel1 = zerolevel1.filter("id1 is null").select(zeroLevel.getRowMeta().getFieldNames());

        zeroLevel = zeroLevel.union(zerolevel1);
        //去除qty、amt均为0的行
        return excludeZeroRows(zeroLevel);
    }

    /**
     * Returns year-to-date product totals for one selected period. Every returned row carries that
     * period's id as `entryperiod` so it joins to the matching current-period rows.
     */
    private DataSet getProductPeriodSum(QFilter qfperiod, Long periodid) {
        // A fresh filter list is built, so the period conditions added here do not leak into the
        // caller's list.
        List<QFilter> filters2 = this.getQFilter();
        filters2.add(qfperiod);

        // This also restricts the data to periods of the cost account's period type in the
        // selected years, when any such period exists.
        QFilter periodFilter = this.getPeriodFilter();
        if (periodFilter != null) {
            filters2.add(periodFilter);
        }

        //总运行成本

        DataSet totalSumRow = QueryServiceHelper.queryDataSet("aa", "sca_costrecovry",
                "id,period as entryperiod,period.periodyear as periodyear," +
                        "material as productnum,materialver as materialver,auxprop"
                        + ResManager.loadKDString(",'物料' as element,'产品级' as subelement," +
                        "material as material,materialver as submaterialver,auxprop as subauxprop,"
                        + "material.group as entrymaterialtype,material.baseunit as materialbaseunit,"
                        + "headamount as sumamt,headqty as sumqty,1 as sumperqty,currency as entrycurrency,'' as treepath"
                , "CostReductionItemQueryNewPlugin_9", "macc-sca-report", new Object[0]),
                filters2.toArray(new QFilter[0]), null);

        // As in `getProductDataRow`, grouping on `id` and all selected columns keeps one row per
        // document before quantities are summed.
        totalSumRow = totalSumRow.groupBy(new String[]{"id", "entryperiod", "periodyear", "productnum", "materialver", "auxprop", "element", "subelement", "material", "submaterialver", "subauxprop", "entrymaterialtype", "materialbaseunit", "sumamt", "sumqty", "sumperqty", "entrycurrency", "treepath"})
                .finish();
        // Period is left out of the grouping, so the amounts of all periods up to the target
        // period are added together. `sumperqty` is the constant 1 on every row, so its average
        // stays 1.
        totalSumRow = totalSumRow.groupBy(new String[]{"periodyear", "productnum", "materialver", "auxprop", "element", "subelement", "material", "submaterialver", "subauxprop", "entrymaterialtype", "materialbaseunit", "entrycurrency", "treepath"})
                .sum("sumqty")
                .sum("sumamt")
                .avg("sumperqty")
                .finish();

        // Returns `sumunitamt` = `sumamt` ÷ `sumqty`, and `sumprice` = `sumamt` ÷ `sumqty` ÷
        // `sumperqty`; with `sumperqty` 1 the two are equal. For example, amount 1200 over
        // quantity 40 gives 30. `periodid` is written as a long literal, so it matches the type of
        // the period column in the join.
        return totalSumRow.select("1 id,periodyear,productnum,materialver,auxprop," +
                "element,subelement,material,submaterialver,subauxprop,"
                + "entrymaterialtype,materialbaseunit,sumqty,sumamt,sumperqty," +
                "case when sumqty =0 then 0 else sumamt/sumqty end sumunitamt," +
                "case when sumqty =0 or sumperqty = 0 then 0 else sumamt/sumqty/sumperqty end sumprice," +
                periodid + "L entryperiod,entrycurrency,treepath,'1' as datatype");
    }

    /**
     * 获取非成品数据
     */
    private DataSet getNormalDataRow(List<QFilter> filters) {
        //总运行成本
        DataSet dataSet = QueryServiceHelper.queryDataSet("aa", "sca_costrecovry",
                "id,period as entryperiod,period.periodyear as periodyear,material as productnum,materialver as materialver,auxprop,headqty,headtransinqty,headpurqty,entryentity.element.name as element,entryentity.subelement.name as subelement," +
                        "entryentity.submaterial as material,entryentity.submaterialver as submaterialver,entryentity.submaterialauxprop as subauxprop," +
                        "entryentity.submaterial.group as entrymaterialtype,entryentity.submaterial.baseunit as materialbaseunit," +
                        "entryentity.qty as curqty,entryentity.amount as curamt," +
                        "entryentity.transinqty transinqty,entryentity.transinamount transinamt," +
                        "entryentity.purqty purqty,entryentity.puramount puramt," +
                        "currency as entrycurrency,entryentity.treepath as treepath",
                filters.toArray(new QFilter[0]), null);

        //产品各月份产量
        DataSet productqty = dataSet.copy()
                .groupBy(new String[]{"id", "entryperiod", "periodyear", "productnum", "materialver", "auxprop", "headqty", "headtransinqty", "headpurqty"}).finish()
                .groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop"})
                .sum("headqty")
                .sum("headtransinqty")
                .sum("headpurqty")
                .finish();

        //获取 单机
        dataSet = dataSet.groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop", "element", "subelement", "material", "submaterialver", "subauxprop", "entrymaterialtype", "materialbaseunit", "entrycurrency", "treepath"})
                //数量、金额
                .sum("headqty")
                .sum("curqty")
                .sum("curamt")
                // 转入成本
                .sum("transinqty")
                .sum("transinamt")
                // 采购成本
                .sum("purqty")
                .sum("puramt")
                .finish();

        // The summed `headqty` would be multiplied by the number of entries in each group. It is
        // dropped and replaced with the per-document total taken from `productqty`.
        dataSet = dataSet.removeFields(new String[]{"headqty"});
        // Product output quantities for each period are attached by product, version, auxiliary
        // property and period. They become the divisors for the per-unit figures below.
        dataSet = dataSet.join(productqty, JoinType.LEFT)
                .on("entryperiod", "entryperiod")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"headqty", "headtransinqty", "headpurqty"})
                .finish();

        // Per-unit figures divide by product output, and prices divide by the component quantity.
        // For example, headqty 10, curqty 30 and curamt 600 give perqty 3, curprice 20 and
        // curunitamt 60. Each zero divisor yields 0.
        dataSet = dataSet.select("0 id,entryperiod,periodyear,productnum,materialver,auxprop," +
                "element,subelement,material,submaterialver,subauxprop," +
                "entrymaterialtype,materialbaseunit ,case when headqty = 0 then 0 else curqty/headqty end perqty,curqty,case when curqty = 0 then 0 else curamt/curqty end curprice," +
                "case when headqty = 0 then 0 else curamt/headqty end curunitamt,curamt,case when headtransinqty=0 then 0 else transinqty/headtransinqty end transinperqty,transinqty," +
                "case when transinqty = 0 then 0 else transinamt/transinqty end transinprice,case when headtransinqty = 0 then 0 else transinamt/headtransinqty end transinunitamt,transinamt," +
                "case when headpurqty=0 then 0 else purqty/headpurqty end purperqty,purqty," +
                "case when purqty = 0 then 0 else puramt/purqty end purprice," +
                "case when headpurqty = 0 then 0 else puramt/headpurqty end purunitamt,puramt," +
                "entrycurrency,treepath," +
                "'0' as datatype");

        // A null result means no periods were selected. Detail rows then get empty year-to-date
        // columns and `istop` 1.
        DataSet normal = getNormalSumRow();
        if (normal == null) {
            return dataSet.addNullField(new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty", "sumprice"}).addField("1", "istop");
        }

        // The left join adds year-to-date figures to each current detail row. It matches on
        // product, component, element, sub-element, period and tree path.
        DataSet normalJoin = dataSet.join(normal, JoinType.LEFT)
                .on("periodyear", "periodyear")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .on("material", "material")
                .on("submaterialver", "submaterialver")
                .on("subauxprop", "subauxprop")
                .on("element", "element")
                .on("subelement", "subelement")
                .on("periodyear", "periodyear")
                .on("entryperiod", "entryperiod")
                .on("treepath", "treepath")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty", "sumprice", "1 as istop"})
                .finish();
        // The right join picks up year-to-date detail rows that have no current-period row in the
        // same selected period.
        DataSet normalJoin1 = dataSet.join(normal, JoinType.RIGHT)
                .on("periodyear", "periodyear")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .on("material", "material")
                .on("submaterialver", "submaterialver")
                .on("subauxprop", "subauxprop")
                .on("element", "element")
                .on("subelement", "subelement")
                .on("periodyear", "periodyear")
                .on("entryperiod", "entryperiod")
                .on("treepath", "treepath")
                .select(new String[]{"id as id1", "curqty", "curamt", "curunitamt", "perqty", "curprice", "transinperqty", "transinqty", "transinprice", "transinunitamt", "transinamt", "purperqty", "purqty", "purprice", "purunitamt", "puramt", "1 as istop"},
                        normal.getRowMeta().getFieldNames())
                .finish();

        // Unmatched year-to-date rows are narrowed to the left-join layout so that the positional
        // union aligns their columns.
        normalJoin1 = normalJoin1.filter("id1 is null").select(normalJoin.getRowMeta().getFieldNames());

        normalJoin = normalJoin.union(normalJoin1);
        //去除qty、amt均为0的行
        return excludeZeroRows(normalJoin);
    }

    /**
     * 去除qty、amt均为0的行
     */
    private DataSet excludeZeroRows(DataSet dataSet) {
        // Builds a negated filter expression that drops rows whose current quantity, current
        // amount, cumulative quantity and cumulative price are all zero.
        StringBuilder sb = new StringBuilder();
        sb.append("!(");
        sb.append("curqty==0 and curamt==0 and sumqty==0 and sumprice==0 ");
        // Transferred-in and purchase columns join the condition only when their view flags are
        // set. For example, a row with only a transferred-in amount is dropped when
        // `viewtransincost` is off. It is kept when the flag is on.
        if (this.getQueryParam().getFilter().getBoolean("viewtransincost")) {
            sb.append("and transinqty==0 and transinamt==0 ");
        }
        if (this.getQueryParam().getFilter().getBoolean("viewpurcost")) {
            sb.append("and purqty==0 and puramt==0 ");
        }
        sb.append(")");
        return dataSet.filter(sb.toString());
    }

    /**
     * 按物料类型汇总，显示物料类型
     */
    private DataSet showWithMaterialTypeNew(DataSet normalJoin) {

        // Material types are replaced by group names first, so the tree paths below are rewritten
        // with the same type values that the rows are grouped by.
        normalJoin = dealMaterialGroup(normalJoin);


        RowMeta rowMeta = normalJoin.getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        // Maps each component material id, as text, to its material type or group. Tree path
        // segments are translated with this map.
        Map<String, String> matToType = new HashMap<>(16);
        DataSet matsDataSet = normalJoin.copy();
        while (matsDataSet.hasNext()) {
            Row row = matsDataSet.next();
            // Rows with an empty material cannot be mapped and are skipped.
            if (row == null || CadEmptyUtils.isEmpty(row.getLong("material"))) {
                continue;
            }
            matToType.put(row.getString("material"), row.getString("entrymaterialtype"));
        }
        this.getQueryParam().getFilter().getString("appnum");
        while (normalJoin.hasNext()) {
            Row row = normalJoin.next();
            Object[] rowData = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                // Each `@`-separated segment of the tree path is replaced by its material's type.
                // Segments with no known material become "0". If the second-to-last segment is
                // "0", the node counts as a resource and its last segment is cut. For example,
                // "101@202@0@303", with 101→G1 and 202→G2, becomes "G1@G2@0".
                if ("treepath".equals(name) && val != null) {
                    // 路径中的物料替换为物料类型，资源节点去掉末级
                    String val1 = (String) val;
                    String[] split = val1.split("@");
                    int len = split.length;
                    boolean isResource = false;
                    // This reads the original segment, before translation; at least two segments
                    // are needed for it.
                    if (len >= 2 && "0".equals(split[len - 2])) {
                        isResource = true;
                    }
                    for (int j = 0; j < len; j++) {
                        if (matToType.containsKey(split[j])) {
                            split[j] = matToType.get(split[j]);
                        } else {
                            split[j] = "0";
                        }
                    }
                    if (isResource) {
                        val = StringUtils.join(split, "@", 0, len - 1);
                    } else {
                        val = StringUtils.join(split, "@", 0, len);
                    }

                }
                rowData[i] = val;
            }
            dataList.add(rowData);
        }

        // The rewritten rows are rebuilt into a DataSet, so they can be grouped by type and the
        // new tree path.
        DataSet treepathDeal = Algo.create("macc.sca.treepath").createDataSet(dataList.iterator(), rowMeta);
        // Rows that now share a material type and tree path are merged, and their quantities and
        // amounts are added together. Prices are then recomputed from the summed amounts and
        // quantities, not added, for example 300+500 over 10+30 gives 20. Per-unit amounts and
        // per-unit quantities stay as sums, as does `sumunitamt`.
        return treepathDeal.groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop", "element", "subelement", "entrymaterialtype",
                "materialbaseunit", "entrycurrency", "treepath", "datatype", "istop"})
                .sum("perqty")
                .sum("curqty")
                .sum("curunitamt")
                .sum("curamt")
                .sum("sumqty")
                .sum("sumamt")
                .sum("sumunitamt")
                .sum("sumperqty")
                // 转入成本
                .sum("transinperqty")
                .sum("transinqty")
                .sum("transinprice")
                .sum("transinunitamt")
                .sum("transinamt")
                // 采购成本
                .sum("purperqty")
                .sum("purqty")
                .sum("purprice")
                .sum("purunitamt")
                .sum("puramt")
                .finish()
                .select("0 id,entryperiod,periodyear,productnum,materialver,auxprop,element,subelement,0 material,0 submaterialver,0 subauxprop,"
                        + "entrymaterialtype,materialbaseunit,perqty,curqty,case when curqty=0 then 0 else curamt/curqty end curprice,curunitamt,curamt,"
                        + "transinperqty,transinqty,case when transinqty=0 then 0 else transinamt/transinqty end transinprice,transinunitamt,transinamt,"
                        + "purperqty,purqty,case when purqty=0 then 0 else puramt/purqty end purprice,purunitamt,puramt,"
                        + "entrycurrency,treepath,datatype,sumqty,sumamt,sumunitamt,sumperqty,case when sumqty=0 then 0 else sumamt/sumqty end sumprice,istop");
    }

    /**
     * Returns the union of the year-to-date detail rows for every selected period. It returns null
     * when no period is selected.
     */
    private DataSet getNormalSumRow() {

        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        List<DataSet> sum = new ArrayList<>();
        DataSet result = null;
        boolean firstflag = true;
        // Each period gets its own year-to-date data set, limited to periods up to it within the
        // same fiscal year.
        for (DynamicObject period : mulperiod) {
            QFilter qfperiod = new QFilter("period", "<=", (period.getLong("id")));
            qfperiod.and("period.periodyear", "=", period.getInt("periodyear"));
            DataSet perioddata = getPeriodSum(qfperiod, period.getLong("id"));
            if (firstflag) {
                result = perioddata;
            } else {
                sum.add(perioddata);
            }
            firstflag = false;

        }
        // Only the first period's set is returned as is when it is the only one; otherwise all
        // sets are unioned.
        if (sum.size() > 0 && result != null) {
            return result.union(sum.toArray(new DataSet[0]));
        }
        return result;
    }

    /**
     * Returns year-to-date detail totals for one selected period, tagged with that period's id as
     * `entryperiod` so they join to its current-period rows.
     */
    private DataSet getPeriodSum(QFilter qfperiod, Long periodid) {
        List<QFilter> filters = this.getQFilter();
        // Only entries below the product level count here, matching the detail rows they are
        // joined to.
        filters.add(new QFilter("entryentity.level", ">", 0));
        filters.add(qfperiod);
        QFilter periodFilter = this.getPeriodFilter();
        if (periodFilter != null) {
            filters.add(periodFilter);
        }
        // Entry quantity and amount are read directly as the year-to-date `sumqty` and `sumamt`.
        // Period is left out of the selected columns, so the rows of every earlier period are
        // added together.
        DataSet dataSet = QueryServiceHelper.queryDataSet("dd", "sca_costrecovry",
                "id,period.periodyear as periodyear,material as productnum,materialver as materialver,auxprop,"
                        + "entryentity.element.name as element,entryentity.subelement.name as subelement," +
                        "entryentity.submaterial as material,entryentity.submaterialver as submaterialver," +
                        "entryentity.submaterialauxprop as subauxprop ,"
                        + "entryentity.submaterial.group as entrymaterialtype,entryentity.submaterial.baseunit as materialbaseunit,"
                        + "headqty,entryentity.qty as sumqty,entryentity.amount as sumamt,"
                        + "currency as entrycurrency,entryentity.treepath as treepath",
                filters.toArray(new QFilter[0]), null);

        //各月产量
        DataSet productQty = dataSet.copy()
                .groupBy(new String[]{"id", "productnum", "materialver", "auxprop", "headqty"}).finish()
                .groupBy(new String[]{"productnum", "materialver", "auxprop"})
                .sum("headqty")
                .finish();

        // Entries are grouped by product, component, element and tree path across all periods in
        // range. The summed `headqty` is inflated by the entry count and is replaced below.
        dataSet = dataSet.groupBy(new String[]{"productnum", "materialver", "periodyear", "material",
                "submaterialver", "subauxprop",
                "entrymaterialtype", "materialbaseunit", "auxprop", "element", "subelement", "entrycurrency", "treepath"})
                .sum("sumqty")
                .sum("sumamt")
                .sum("headqty")
                .finish();
        dataSet = dataSet.removeFields(new String[]{"headqty"});
        // Product output is matched only on product, version and auxiliary property. The divisor
        // is therefore the year-to-date output of that product across all documents in range.
        dataSet = dataSet.join(productQty, JoinType.LEFT)
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"headqty"})
                .finish();
        // Returns `sumperqty` = `sumqty` ÷ `headqty`, `sumprice` = `sumamt` ÷ `sumqty` and
        // `sumunitamt` = `sumamt` ÷ `headqty`. For example, `sumqty` 120, `sumamt` 2400 and
        // `headqty` 40 give 3, 20 and 60. Each zero divisor yields 0.
        return dataSet.select("1 id,productnum,materialver,entrymaterialtype,materialbaseunit,auxprop,element,subelement," +
                periodid + "L as entryperiod,material,submaterialver,subauxprop,periodyear,entrycurrency,treepath," +
                "case when headqty = 0 then 0 else sumqty/headqty end sumperqty," +
                "sumqty,case when sumqty = 0 then 0 else sumamt/sumqty end sumprice," +
                "case when headqty = 0 then 0 else sumamt/headqty end sumunitamt,sumamt,'0' as datatype");
    }

    /**
     * Returns a filter on the period ids that match the period type of the first selected cost
     * account and lie in any selected fiscal year. It returns null when no such period exists, and
     * callers then add nothing.
     */
    private QFilter getPeriodFilter() {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
        DynamicObjectCollection mulperiod = filterInfo.getDynamicObjectCollection("mulperiod");
        Set<Integer> collect = mulperiod.stream().map(item -> item.getInt("periodyear")).collect(Collectors.toSet());
        String appnum = filterInfo.getString("appnum");
        // Only the first cost account's period type is used, even when several accounts are
        // selected.
        QFilter period = StartCostHelper.getPeriodTypeFilter(appnum, (Long) costaccount.get(0).getPkValue());
        period.and(new QFilter("periodyear", "in", collect));
        // The matching period ids are read into a set, and that set becomes the `in` list of the
        // returned filter.
        DataSet periods = QueryServiceHelper.queryDataSet("aa", "bd_period", "id",
                period.toArray(), null);
        HashSet<Long> set = new HashSet<>();
        while (periods.hasNext()) {
            set.add(periods.next().getLong("id"));
        }

        if (set.size() > 0) {
            return new QFilter("period", "in", set);
        }
        return null;
    }

    /**
     * Copies the display flags into `params` and resets the thread-local material set. When
     * material types or a grouping standard other than the fixed id are chosen, it loads the
     * matching material ids.
     */
    private void init(Map<String, Object> params) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        // 只显示汇总行
        params.put("onlysumrow", filterInfo.getBoolean("onlysumrow"));
        // 显示物料类型
        params.put("onlymaterialtype", filterInfo.getBoolean("onlymaterialtype"));
        //合計顯示在頂
        params.put("topsumrow", filterInfo.getBoolean("topsumrow"));

        // Only the presence of the property is checked, not its value.
        if (filterInfo.containProp("notQuery")) {
            params.put("notQuery", "true");
        }
        // Clearing first means an earlier query on the same thread cannot leave a stale set
        // behind. This matters because the field is static and shared by all instances.
        materialInGroupIdSet.remove();

        DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // Either condition triggers the lookup, and the helper gets both the type list and the
        // standard. Any resulting set, even an empty one, later restricts the component materials.
        if (materialtype != null || (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L)) {
            Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialtype, false, materialgrpstd,
                    true);
            materialInGroupIdSet.set(materialIds);
        }
    }

    /**
     * Builds a new list of common filters from the report filter on each call: organisation, cost
     * account, production org, storage org, product, component material and leaf entries. Callers
     * may add to the returned list without affecting other callers.
     */
    private List<QFilter> getQFilter() {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        List<QFilter> list = new ArrayList<>();
        DynamicObjectCollection org = filterInfo.getDynamicObjectCollection("org");
        // A null selection adds no condition, so the data is then not limited by that dimension.
        if (org != null) {
            Set<Long> orgSet = org.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("org", "in", orgSet));
        }
        DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
        if (costaccount != null) {
            Set<Long> accSet = costaccount.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("costaccount", "in", accSet));
        }
        DynamicObjectCollection prodorg = filterInfo.getDynamicObjectCollection("prdorg");
        if (prodorg != null) {
            Set<Long> prodorgSet = prodorg.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("manuorg", "in", prodorgSet));
        }



        DynamicObjectCollection storageorgunitCol  = filterInfo.getDynamicObjectCollection("storageorgunit");
        // Storage orgs are read by their `id` property and skipped when the collection is empty.
        if (!CadEmptyUtils.isEmpty(storageorgunitCol)){
            Set<Long> storgSet = storageorgunitCol.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            list.add(new QFilter("storageorgunit", "in", storgSet));
        }

        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        // Products chosen in the filter restrict the document's header material.
        if (mulproduct != null && mulproduct.size() > 0) {
            Set<Long> collect = mulproduct.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("material", "in", collect));
        }

        // Explicitly chosen component materials take priority. The material-group set from `init`
        // is used only when none are chosen.
        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        if (mulmaterial != null && mulmaterial.size() > 0) {
            Set<Long> collect = mulmaterial.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("entryentity.submaterial", "in", collect));
        }else {
            if (materialInGroupIdSet.get() != null) {
                list.add(new QFilter("entryentity.submaterial", "in", materialInGroupIdSet.get()));
            }
        }

        // Only leaf entries are read, which keeps a parent node's amount from being counted again
        // through its children.
        list.add(new QFilter("entryentity.isleaf", "=", true));
        return list;
    }

}
