/*
 * Builds a cost-recovery report from sca_costrecovry records for the selected periods, with
 * figures for products and for the sub-materials under them. For each period it produces
 * product-level rows from header figures, detail rows from entry figures, a subtotal per period
 * and currency, and a grand total per currency. Each row carries current, transfer-in and purchase
 * figures, plus year-to-date figures from re-querying every period of the same year up to that
 * period. Product-level rows are the divisor for the per-unit ratios of detail and material-group
 * rows. query sets the three layout flags through initBooleanValue before queryDataSet reads them.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The framework calls query; every helper reads the report filter again through getQueryParam
 * rather than through a shared field.
 */
public class CostReductionItemQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Set from the onlysumrow option; when true the result is reduced to the grand-total rows,
     * overriding the other layout choices.
     */
    private boolean onlysumrow= false;
    /**
     * When true, per-material detail rows are replaced by rows rolled up per material group via
     * doAsMaterialGroup.
     */
    private boolean onlymaterialtype= false;
    /**
     * When true, grand-total rows come before the other rows instead of after them.
     */
    private boolean topsumrow= false;
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // Must run first, because queryDataSet reads the layout flags from fields, not from the
        // filter.
        initBooleanValue();

        return queryDataSet();
    }

    /**
     * Drops rows whose current quantity and amount and year-to-date quantity and price are all
     * zero. Transfer-in and purchase columns join the zero test only when their view option is on.
     * With an option off, a row that is zero in current and year-to-date figures is dropped even
     * if it has values in that option's columns.
     */
    private DataSet excludeZeroRows(DataSet dataSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("!(");
        sb.append("curqty==0 and curamt==0 and sumqty==0 and sumprice==0 ");
        if ( (getQueryParam().getFilter()).getBoolean("viewtransincost")) {
            sb.append("and transinqty==0 and transinamt==0 ");
        }
        if ( (getQueryParam().getFilter()).getBoolean("viewpurcost")) {
            sb.append("and purqty==0 and puramt==0 ");
        }
        sb.append(")");
        return dataSet.filter(sb.toString());
    }

    private void initBooleanValue() {
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        this.onlysumrow = filter.getBoolean("onlysumrow");
        this.onlymaterialtype = filter.getBoolean("onlymaterialtype");
        this.topsumrow = filter.getBoolean("topsumrow");

    }


    private DataSet queryDataSet() {
        // A fresh list of base filters that is extended in place below, so the order of additions
        // matters.
        List<QFilter> filters = getRptQFilter();

        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        // This period restriction reaches only the current-period queries; the year-to-date
        // helpers call getRptQFilter anew and add their own period filters.
        if (!CadEmptyUtils.isEmpty(mulperiod)) {
            Set<Long> collect = mulperiod.stream().map(dyn -> (Long)dyn.getPkValue()).collect(Collectors.toSet());
            filters.add(new QFilter("period", "in", collect ) );
        }

        // Product-level rows are built first, because the detail and material-group steps divide
        // by their quantities.
        DataSet dsByPeriodAndPrd =dealDsByGroupByPeriodAndPrd(filters);
        dsByPeriodAndPrd = excludeZeroRows(dsByPeriodAndPrd );

        // The level filter is added only after the product-level query, so it restricts only the
        // detail entry query.
        filters.add(new QFilter("entryentity.level", ">", 0) );
        DataSet  normalDataRow = getNormalDataRow(filters, dsByPeriodAndPrd);
        normalDataRow = excludeZeroRows(normalDataRow );


        // Subtotals come from product-level rows only; detail rows do not feed them.
        DataSet dsByPeriod= dealDsByGroupByPeriodFromPrd(dsByPeriodAndPrd);
        // The grand total is derived from the subtotals.
        DataSet sumAllDs = dealDsBySumAllFromLitSum(dsByPeriod);

        // Product, detail and subtotal rows are merged and sorted. The grand total is attached
        // afterwards, so its position can follow topsumrow.
        DataSet halfUnion = ((dsByPeriodAndPrd.union(normalDataRow )).union(dsByPeriod))
                .orderBy(getOrderbyField().split(",",-1));

        DataSet result=null;

        // 按物料大类分组
        if (onlymaterialtype ){
            // In material-group mode, the rolled-up group rows take the place of the per-material
            // detail rows in the merge.
            DataSet matGroupDs = doAsMaterialGroup(normalDataRow,dsByPeriodAndPrd);
            DataSet matHalfDs = ( (dsByPeriodAndPrd.union(matGroupDs )).union( dsByPeriod ) )
                    .orderBy(getOrderbyField().split(",",-1));
            if(topsumrow){
                result = sumAllDs.union(matHalfDs);
            }else {
                result = matHalfDs.union(sumAllDs );
            }
            // onlysumrow is checked last, so it overrides the placement chosen by topsumrow.
            if (onlysumrow ){
                result = sumAllDs;
            }
        }else {
            if(topsumrow){
                result = sumAllDs.union(halfUnion);
            }else {
                result = halfUnion.union(sumAllDs );
            }
            // Same override as in the material-group branch.
            if (onlysumrow ){
                result = sumAllDs;
            }
        }

        return result ;
    }

    /**
     * Builds product-level rows for the selected periods from header figures, attaches
     * year-to-date figures, and adds rows for products that have only year-to-date figures in a
     * period.
     */
    private DataSet dealDsByGroupByPeriodAndPrd(List<QFilter> filters) {
        // Header fields are read together with entry-level filters, so header values can repeat
        // once per entry. The entry code columns are padded with nulls to match the layouts used
        // later.
        DataSet srcDs = QueryServiceHelper.queryDataSet("CostReductionItemQueryPlugin.getNormalDataRow", "sca_costrecovry",
                getPrdClassString(), filters.toArray(new QFilter[0]), null)
                .orderBy(new String[]{"prdname"})
                .addNullField(new String[]{"elementcode" , "subelementcode", "entrymaterialtypecode" ,"materialname"});
        // Grouping on every selected column without aggregates keeps one row per distinct
        // combination, which removes the repeats.
        DataSet dataSet = srcDs.groupBy(getPrdGroupByString().split(",",-1) ).finish();

        // Summing over the grouping without org, manuorg and costaccount adds up one product's
        // figures across organizations and cost accounts. Prices are amount over quantity, or zero
        // when quantity is zero: curqty 200 and curamt 5000 give curprice and curunitamt 25.
        // perqty is 1, and the transfer-in and purchase ratio columns are 1 unless both their
        // quantity and amount are zero.
        DataSet perLineDs = dataSet.select(getPrdGroupByString())
                .groupBy(getPrdGroupByStringSum().split(",",-1))
                .sum("curqty").sum("curamt")
                .sum("transinqty").sum("transinamt")
                .sum("purqty").sum("puramt")
                .finish()
                .select("entryperiod,l_entryperiod,periodname, periodyear,periodnumber,baseunit, entrycurrency, productnum, materialver, auxprop," +
                        "elementcode, element,subelementcode, subelement, entrymaterialtypecode,entrymaterialtype, material,materialname, submaterialver, submaterialauxprop,materialbaseunit," +
                        "1 as perqty, curqty, case when curqty=0 then 0 else curamt/curqty end as curprice, case when curqty=0 then 0 else curamt/curqty end as curunitamt," +
                        " curamt,case when transinamt =0 and transinqty=0 then 0 else 1 end transinperqty,transinqty,case when transinqty = 0 then 0 else transinamt/transinqty end transinprice," +
                        "case when transinqty = 0 then 0 else transinamt/transinqty end transinunitamt," +
                        "transinamt," +
                        "case when puramt =0 and purqty=0 then 0 else 1 end purperqty,purqty,case when purqty = 0 then 0 else puramt/purqty end purprice," +
                        "case when purqty = 0 then 0 else puramt/purqty end purunitamt," +
                        "puramt"
                      );
        // Year-to-date product rows, one set per selected period; null when no period is selected.
        DataSet normal = getPrdClassNormalSumRow();

        // The left join keeps every current row and attaches the year-to-date figures of the same
        // year, period number, product, version, property, material, element and sub-element. Rows
        // without a match keep null sums.
        DataSet normalJoin = perLineDs.join(normal, JoinType.LEFT)
                .on("periodyear","periodyear").on("periodnumber","periodnumber")
                .on("productnum","productnum").on("materialver","materialver").on("auxprop","auxprop")
                .on("material","material").on("submaterialver","submaterialver")
                .on("element","element").on("subelement","subelement")
                .select(perLineDs.getRowMeta().getFieldNames(),
                        new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty","sumprice"})
                .finish();
        DataSet finalOtherDs = null;


        if (normal != null) {
            // The reverse left join, filtered on a null l_entryperiod, picks year-to-date rows
            // that have no current row in that period. Products whose only activity in the year
            // was earlier therefore still appear.
            DataSet SumPartDs = normal.join(perLineDs, JoinType.LEFT)
                    .on("periodyear", "periodyear").on("periodnumber", "periodnumber")
                    .on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop")
                    .on("material", "material").on("submaterialver", "submaterialver")
                    .on("element", "element").on("subelement", "subelement")
                    .select(normal.getRowMeta().getFieldNames(),
                            new String[]{"l_entryperiod", "curqty", "curamt", "curunitamt",
                                    "perqty", "curprice",
                                    "transinqty", "transinamt", "transinunitamt" ,"transinperqty","transinprice",
                                    "purqty", "puramt", "purunitamt" ,
                                    "purperqty","purprice"})
                    .finish()
                    .filter("l_entryperiod is null")
                    // 只保留期间名称中包含年份的汇总行
                    .filter("contains(periodname,cast(periodyear as String))");
            // These rows carry only year-to-date values, with current columns left null. Rows
            // whose year-to-date values are all zero are dropped.
            DataSet otherDs = SumPartDs
                    .addNullField(new String[]{"elementcode" , "subelementcode", "entrymaterialtypecode" ,"materialname"})
                    .select(getRptPageBaseLineCurString()
                            +", sumqty, sumamt, sumunitamt, sumperqty, sumprice")
                    .filter(" !(sumqty==0 and sumamt==0 and sumunitamt==0  and sumprice==0)");

            // With no current product row there is no anchor for the period range, so all
            // year-to-date rows are returned with null current columns.
            if (perLineDs.copy().isEmpty()){
                return normal.copy().addNullField(new String[]{"l_entryperiod","curqty", "curamt", "curunitamt",
                        "perqty", "curprice",
                        "transinqty", "transinamt", "transinunitamt" ,"transinperqty","transinprice",
                        "purqty", "puramt", "purunitamt" ,
                        "purperqty","purprice"}).select(getRptPageBaseLineString());
            }
            // Latest year among the current rows. Grouping with no keys yields one row, and the
            // loop keeps its value.
            DataSet maxYearDs = perLineDs.copy().groupBy(null)
                    .max("periodyear").finish().select("periodyear");
            String periodyear = "";
            while(maxYearDs.hasNext()){
                Row next = maxYearDs.next();
                periodyear = next.getString("periodyear");
            }
            // Earliest period number with current data in that year. For example, current data in
            // periods 3 and 5 keeps only year-to-date-only rows whose period number is 3 or more.
            DataSet periodNoDs = perLineDs.copy().filter("periodyear ="+periodyear).groupBy(new String[]{"periodyear"})
                    .min("periodnumber").finish().select("periodnumber");
            Integer periodNo = 0;
            while (periodNoDs.hasNext()){
                Row next = periodNoDs.next();
                periodNo = next.getInteger("periodnumber");
            }
            finalOtherDs = otherDs.filter("periodnumber >= "+periodNo);
        }

        // Current rows with their year-to-date figures are followed by the year-to-date-only rows,
        // ordered by period name and product.
        return normalJoin.union(finalOtherDs).orderBy(new String[]{"periodname", "productnum"});
    }

    /**
     * For each selected period, sums product header figures over every period of the same year up
     * to it, giving a year-to-date quantity and amount stamped with that period's id, name and
     * number. Returns null when no period is selected.
     */
    private DataSet getPrdClassNormalSumRow() {
        List<QFilter> filters = getRptQFilter() ;
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection mulperiod = filterInfo.getDynamicObjectCollection("mulperiod");
        DataSet mulSumDs =null;
        for (int i = 0; i < mulperiod.size(); i++) {
            // Copying per period keeps one period's filter out of the next query.
            List<QFilter> queryFilters = new ArrayList<>(filters);

            DynamicObject periodDyn = mulperiod.get(i);
            QFilter periodFilter = getPeriodFilter(periodDyn);
            queryFilters.add(periodFilter);
            DataSet srcDs = QueryServiceHelper.queryDataSet("CostReductionItemQueryPlugin.getPrdClassNormalSumRow", "sca_costrecovry",
                    getPrdClassString(), queryFilters.toArray(new QFilter[0]), null)
                    .addNullField(new String[]{"elementcode" , "subelementcode", "entrymaterialtypecode" ,"materialname"});

            // Distinct rows remove the header repeats, then rows with no current figures are
            // dropped before summing.
            DataSet dataSet = srcDs.orderBy(new String[]{"prdname"})
                    .groupBy(getPrdGroupByString().split(",",-1) ).finish()
                    .select(getPrdGroupByString())
                    .filter("!(curqty==0 and curprice==0 and curunitamt==0 and curamt==0)");


            int periodnumber = periodDyn.getInt("periodnumber");
            String periodName = periodDyn.getString("name");
            long id = periodDyn.getLong("id");
            // The period columns are left out of the grouping, so all year-to-date periods fall
            // into one row: periods 1 to 3 with quantities 10, 20 and 30 give sumqty 60. sumprice
            // and sumunitamt are sumamt over sumqty, or zero when sumqty is zero, and sumperqty is
            // 1.
            DataSet oneGroupDs = dataSet.groupBy(new String[]{
                    "productnum", "baseunit", "materialver", "periodyear", "material", "materialname", "submaterialver", "submaterialauxprop", "auxprop",
                    "materialbaseunit", "elementcode", "element", "subelementcode", "subelement", "entrycurrency", "entrymaterialtypecode", "entrymaterialtype"})
                              .sum("curqty", "sumqty").sum("curamt", "sumamt").finish()
                              .select(id + " as entryperiod,'"+periodName+"' as periodname,periodyear,"+periodnumber+" as periodnumber,"
                      +"entrycurrency,productnum,baseunit,materialver,auxprop,elementcode,element,subelementcode,subelement,entrymaterialtypecode,entrymaterialtype"
                              +",material,materialname,submaterialver,submaterialauxprop,materialbaseunit," +
                                      "1 as sumperqty,sumqty," +
                                      "case when sumqty = 0 then 0 else sumamt/sumqty end sumprice," +
                                      "case when sumqty = 0 then 0 else sumamt/sumqty end sumunitamt,sumamt");
            // Per-period results are stacked by union, starting from the first period's rows.
            if ( mulSumDs==null){
                mulSumDs=oneGroupDs;
            }else {
                mulSumDs = mulSumDs.union(oneGroupDs );
            }
        }
        return mulSumDs;
    }


    /**
     * Builds the grand-total row per currency from the period subtotals. Current, transfer-in and
     * purchase figures are summed over all periods. Year-to-date figures are taken only from the
     * latest period of each year, because adding the year-to-date values of several periods of one
     * year would count the early periods more than once.
     */
    private DataSet dealDsBySumAllFromLitSum(DataSet dataSet) {
        String strSum = ResManager.loadKDString("合计", "CostReductionItemQueryPlugin_8", "macc-sca-report", new Object[0]);
        // Dimension columns are nulled and the ratio columns stay null in total rows. The
        // localized total label becomes the period name, which the join at the end uses.
        DataSet ds = dataSet.groupBy(getSumAllField().split(",",-1))
                .sum("curqty")
                .sum("curamt")
                .sum("transinqty")
                .sum("transinamt")
                .sum("purqty")
                .sum("puramt")
                .finish()
                .select(getSumAllField()
                        +",'"+strSum+"' as periodname,"
                        +"curqty,curamt,transinqty,transinamt,purqty,puramt")
                .addNullField(new String[]{"entryperiod","periodyear","productnum", "materialver", "auxprop",
                        "element","subelement","entrymaterialtype","material","submaterialver",
                        "submaterialauxprop","l_entryperiod","periodnumber", "baseunit","materialbaseunit"})
                .addNullField(new String[]{"perqty","curprice","curunitamt","sumperqty","sumprice",
                        "sumunitamt",
                        "transinperqty",
                        "transinprice",
                        "transinunitamt",
                        "purperqty",
                        "purprice",
                        "purunitamt"})
                .select("entryperiod,l_entryperiod,periodname, periodyear,periodnumber," +
                        "baseunit, entrycurrency,  productnum,materialver, auxprop, element, subelement, " +
                        "entrymaterialtype, material, submaterialver, submaterialauxprop,materialbaseunit," +
                        " perqty, curqty, curprice, curunitamt, curamt," +
                        "transinperqty,transinqty,transinprice,transinunitamt,transinamt," +
                        "purperqty,purqty,purprice,purunitamt,puramt,"
                        + " sumunitamt, sumperqty, sumprice");

        // Scans a copy to collect period keys and years without consuming the rows that the
        // filters below read. Each key is the year digits followed by the period number: a
        // four-digit year YYYY and period 7 give the integer YYYY7. The first four digits are cut
        // back out as the year.
        Iterator<Row> iterator = dataSet.copy().iterator();
        TreeSet<Integer> treeSet =new TreeSet<>();
        Set<String> yearSet =new HashSet<>();
        while (iterator.hasNext()){
            Row row = iterator.next();
            String periodyear = row.getString("periodyear");
            String periodnumber = row.getString("periodnumber");
            treeSet.add(Integer.valueOf(periodyear+periodnumber));
            yearSet.add(periodyear);
        }
        // With no subtotal rows, an empty result with the same columns is returned through a
        // condition that is never true.
        if (treeSet.size()==0){
            return dataSet.filter("1 >2");
        }
        DataSet filterDs =null;
        // Single year: the year-to-date figures of its latest period already cover the whole year.
        if (yearSet.size()==1 ){
            String  maxPeriod = String.valueOf(treeSet.last());
            String  year = maxPeriod.substring(0, 4);
            String  periodnumber = maxPeriod.substring(4);
            filterDs  = dataSet
                    .filter("periodyear ="+year+" and periodnumber="+periodnumber)
                    .select("'"+strSum+"' as periodname,sumqty,sumamt");
        }else {
            // Several years: the period of the greatest key supplies its year, and every other
            // year contributes its own latest period. The year-to-date figures of those periods
            // are added together.
            String  maxPeriod = String.valueOf(treeSet.last());
            String  year = maxPeriod.substring(0, 4);
            String  periodnumber = maxPeriod.substring(4);

            // A second scan collects keys of every year other than the one just chosen.
            iterator = dataSet.copy().iterator();
            TreeSet<Integer> subtreeSet =new TreeSet<>();
            while (iterator.hasNext()){
                Row row = iterator.next();
                String subperiodyear = row.getString("periodyear");
                String subperiodnumber = row.getString("periodnumber");
                if (!subperiodyear.equals(year)){
                    subtreeSet.add(Integer.valueOf(subperiodyear+subperiodnumber));
                }
            }
            StringBuilder subFilter = new StringBuilder();
            for (String subyear : yearSet) {
                if (!subyear.equals(year)) {
                    // The greatest key whose digits start with this year gives that year's latest
                    // period; its period number is what follows the four year digits.
                    String submaxPeriod = String.valueOf(subtreeSet.stream().filter(p -> String.valueOf(p).startsWith(subyear)).max(Integer::compare).get());
                    String subperiodnumber = submaxPeriod.substring(4);
                    subFilter.append(" or (periodyear =").append(subyear).append(" and periodnumber=").append(subperiodnumber).append(")");
                }
            }
            // Sums the matched subtotal rows: latest periods of two years with sumqty 120 and 80
            // give 200.
            filterDs = dataSet.filter(
                            "(periodyear ="+year+" and periodnumber="+periodnumber+")"
                            +subFilter).groupBy(null)
                    .sum("sumqty")
                    .sum("sumamt")
                    .finish()
                    .select("'"+strSum+"' as periodname,sumqty,sumamt");
        }

        // Every total row and the year-to-date row carry the same label as period name, so the
        // inner join on it attaches sumqty and sumamt to each currency row.
        return ds.join(filterDs, JoinType.INNER)
                .on("periodname", "periodname")
                .select(ds.getRowMeta().getFieldNames(),
                        new String[]{ "sumqty", "sumamt"})
                .finish()
                .addNullField(new String[]{"elementcode" , "subelementcode", "entrymaterialtypecode", "materialname"})
                .select(getRptPageBaseLineString());
    }

    /**
     * Grand totals are split by currency only.
     */
    private String getSumAllField() {
        return "entrycurrency";
    }

    /**
     * Builds one subtotal per period and currency from product-level rows, labelled with a
     * localized subtotal name. Year-to-date sums can be added here because every row in a group
     * belongs to one period.
     */
    private DataSet dealDsByGroupByPeriodFromPrd(DataSet dataSet) {
        String strSum = ResManager.loadKDString("小计", "CostReductionItemQueryPlugin_9", "macc-sca-report", new Object[0]);
        String groupByField = getGroupByPeriodFieldnew();
        String[] split = groupByField.split(",",-1);
        DataSet ds = dataSet.groupBy(split)
                .sum("curqty")
                .sum("curamt")
                .sum("transinqty")
                .sum("transinamt")
                .sum("purqty")
                .sum("puramt")
                .sum("sumqty")
                .sum("sumamt")
                .finish()
                .select(getGroupByPeriodFieldnew()
                        +",'"+strSum+"' as periodname,"
                        +"curqty,curamt,sumqty,sumamt,transinqty,transinamt,purqty,puramt");
        // Columns that have no value in a subtotal are filled with nulls so the row matches the
        // layout used in the unions.
        DataSet resDs = ds.addNullField(new String[]{"productnum", "materialver", "auxprop",
                "element", "subelement", "entrymaterialtype",
                "material", "submaterialver", "submaterialauxprop",
                "l_entryperiod", "baseunit", "materialbaseunit"})
                .addNullField(new String[]{"perqty", "curprice", "sumperqty", "curunitamt", "sumunitamt",
                        "sumprice",
                        "transinperqty",
                        "transinprice",
                        "transinunitamt",
                        "purperqty",
                        "purprice",
                        "purunitamt"})
                .addNullField(new String[]{"elementcode" , "subelementcode", "entrymaterialtypecode" ,"materialname"});

        return resDs.select(getRptPageBaseLineString());
    }

    /**
     * periodyear and periodnumber are kept in the subtotal, because the grand total reads them to
     * find each year's latest period.
     */
    private String getGroupByPeriodFieldnew() {
        return "entryperiod,entrycurrency,periodyear,periodnumber";
    }

    private String getOrderbyField(){
        return "entryperiod,periodname,productnum";
    }

    /**
     * Rolls detail rows up to material group within each period, product, version, property,
     * element and sub-element, and recomputes ratios against the product-level rows. A group with
     * quantity 50 and amount 1000, under a product row with quantity 200, gives perqty 0.25,
     * curprice 20 and curunitamt 5.
     */
    private DataSet doAsMaterialGroup(DataSet dataSet, DataSet prdDs) {

        String groupByField = getGroupByField();
        String[] split = groupByField.split(",",-1);
        DataSet ds = dataSet.groupBy(split)
                .sum("curqty")
                .sum("curamt")
                .sum("transinqty")
                .sum("transinamt")
                .sum("purqty")
                .sum("puramt")
                .sum("sumqty")
                .sum("sumamt")
                .finish()
                .select(getGroupByField()
                        +",curqty,curamt,case when curqty=0 then 0 else curamt/curqty end as curprice, " +
                        "transinqty,transinamt,case when transinqty=0 then 0 else transinamt/transinqty end as transinprice, " +
                        "purqty,puramt,case when purqty=0 then 0 else puramt/purqty end as purprice, " +
                        " sumqty,sumamt,case when sumqty=0 then 0 else sumamt/sumqty end as sumprice");
        // Product rows are matched on period name, product, version and property. Material and
        // unit columns become null because one group covers several materials.
        DataSet midDs = ds.join(prdDs).on("periodname", "periodname")
                .on("productnum","productnum").on("materialver","materialver").on("auxprop","auxprop")
                .select(ds.getRowMeta().getFieldNames(),
                        new String[]{"curqty as prdcurqty"
                                ,"curamt as prdcuramt"
                                ,"transinqty as prdtransinqty"
                                ,"transinamt as prdtransinamt"
                                ,"purqty as prdpurqty"
                                ,"puramt as prdpuramt"
                                ,"sumqty as prdsumqty"
                                ,"sumamt as prdsumamt"
                                })
                .finish()
                .addNullField(new String[]{  "material", "submaterialver", "submaterialauxprop" , "l_entryperiod",
                        "periodnumber", "baseunit","materialbaseunit","materialname"})
                .select(getPrdGroupByStringSum()
                        +",curqty,curprice,curamt"
                        +",sumqty,sumprice,sumamt"
                        + ",case when prdcurqty=0 then 0 else curqty/prdcurqty end as perqty" +
                        ",transinqty,transinamt"
                        +",transinprice"
                        + ",case when prdtransinqty=0 then 0 else transinqty/prdtransinqty end as transinperqty" +
                        ", case when prdtransinqty=0 then 0 else transinamt/prdtransinqty end as transinunitamt" +
                        ",purqty,puramt"
                        +",purprice"
                        + ",case when prdpurqty=0 then 0 else purqty/prdpurqty end as purperqty" +
                        ", case when prdpurqty=0 then 0 else puramt/prdpurqty end as purunitamt" +
                        ",case when prdsumqty=0 then 0 else sumqty/prdsumqty end as sumperqty" +
                        ", case when prdcurqty=0 then 0 else curamt/prdcurqty end as curunitamt" +
                        ",case when prdsumqty=0 then 0 else sumamt/prdsumqty end as sumunitamt" );

        return midDs.select(getRptPageBaseLineString())
                .orderBy(new String[]{"entryperiod", "elementcode", "subelementcode", "entrymaterialtypecode"});
    }

    /**
     * Turns each filled report filter into a QFilter; empty selections add nothing. Organizations,
     * cost accounts, production and storage organizations and products match header fields;
     * materials, material groups and the group standard match the entry sub-material. A new list
     * is returned on every call, so callers may append to it.
     */
    private List<QFilter> getRptQFilter() {
        List<QFilter> list = new ArrayList<>();

        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection orgCol = filterInfo.getDynamicObjectCollection("org");
        if(!CadEmptyUtils.isEmpty( orgCol )){
            Set<Long> orgSet = orgCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            list.add(new QFilter("org","in",orgSet));
        }
        DynamicObjectCollection costaccountCol = filterInfo.getDynamicObjectCollection("costaccount");
        if(!CadEmptyUtils.isEmpty( costaccountCol )){
            Set<Long> costaccountSet = costaccountCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            list.add(new QFilter("costaccount","in",costaccountSet));
        }

        DynamicObjectCollection prodorgCol = filterInfo.getDynamicObjectCollection("prdorg");
        if(!CadEmptyUtils.isEmpty( prodorgCol )){
            Set<Long> prodorgSet = prodorgCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            list.add(new QFilter("manuorg","in",prodorgSet));
        }
        DynamicObjectCollection storageorgunitCol = filterInfo.getDynamicObjectCollection("storageorgunit");
        if(!CadEmptyUtils.isEmpty( storageorgunitCol )){
            Set<Long> storgSet = storageorgunitCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            list.add(new QFilter("storageorgunit","in",storgSet));
        }

        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        if (!CadEmptyUtils.isEmpty(mulproduct)){
            Set<Long> collect = mulproduct.stream().map(dyn->(Long)dyn.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("material","in",collect ) );
        }

        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        if (!CadEmptyUtils.isEmpty(mulmaterial)){
            Set<Long> collect = mulmaterial.stream().map(dyn->(Long)dyn.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("entryentity.submaterial","in",collect ) );
        }

        DynamicObjectCollection mulmaterialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
        if (!CadEmptyUtils.isEmpty(mulmaterialtype)){
            Set<Long> collect = mulmaterialtype.stream().map(dyn->(Long)dyn.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("entryentity.submaterial.group","in",collect ) );
        }
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        if (materialgrpstd != null){
            list.add(new QFilter("entryentity.submaterial.group.standard","=",materialgrpstd.getPkValue() ) );
        }

        DynamicObject currency = filterInfo.getDynamicObject("currency");
        if (currency != null){
            list.add(new QFilter("currency","=",currency.getLong("id")) );
        }

        // This filter is always present, so only entries flagged as leaves are read.
        list.add(new QFilter("entryentity.isleaf","=",true) );

        return list;
    }

    /**
     * Builds per-material detail rows for the selected periods, each with ratios against its
     * product-level row and with year-to-date figures attached. Rows for materials that have only
     * year-to-date figures in a period are added.
     */
    private DataSet getNormalDataRow(List<QFilter> filters, DataSet prdDs) {
        DataSet srcDs = QueryServiceHelper.queryDataSet("CostReductionItemQueryPlugin.getNormalDataRow", "sca_costrecovry",
                getNormRowString(), filters.toArray(new QFilter[0]), null);
        // Sums entries of the same material within a period and product. l_entryperiod copies
        // entryperiod to mark rows that have current data; the later reverse join tests it for
        // null.
        DataSet  DsAfterGroupBy = srcDs.groupBy(getRptPageBaseGroupString().split(",",-1) )
                .sum("curqty").sum("curamt")
                .sum("transinqty").sum("transinamt")
                .sum("purqty").sum("puramt")
                .finish()
                .select(getRptPageBaseGroupString()
                        +",entryperiod as l_entryperiod,curqty,curamt,transinqty,transinamt,purqty,puramt")
                .orderBy(new String[]{"elementcode", "subelementcode", "entrymaterialtypecode","materialname"});

        // Joining on period, product, version and property brings in the product's own quantities.
        // Product quantity 200 with material quantity 600 and amount 3000 gives perqty 3, curprice
        // 5 and curunitamt 15.
        DataSet midDs = DsAfterGroupBy.join(prdDs).on("entryperiod","entryperiod")
                .on("productnum","productnum").on("materialver","materialver").on("auxprop","auxprop")
                .select(DsAfterGroupBy.getRowMeta().getFieldNames(),
                        new String[]{"curqty as prdqty"
                                ,"curamt as prdamt"
                                ,"transinqty as prdtransinqty"
                                ,"purqty as prdpurqty"})
                .finish()
                .select(getPrdGroupByStringSum()
                        +",curqty,curamt" +
                        ",case when prdqty = 0 then 0 else curqty/prdqty end perqty" +
                        ",case when curqty = 0 then 0 else curamt/curqty end curprice" +
                        ",case when prdqty = 0 then 0 else curamt/prdqty end curunitamt" +
                        ",case when prdtransinqty=0 then 0 else transinqty/prdtransinqty end transinperqty,transinqty" +
                        ",case when transinqty = 0 then 0 else transinamt/transinqty end transinprice" +
                        ",case when prdtransinqty = 0 then 0 else transinamt/prdtransinqty end transinunitamt" +
                        ",transinamt" +
                        ",case when prdpurqty=0 then 0 else purqty/prdpurqty end purperqty,purqty" +
                        ",case when purqty = 0 then 0 else puramt/purqty end purprice" +
                        ",case when prdpurqty = 0 then 0 else puramt/prdpurqty end purunitamt" +
                        ",puramt");

        // Rows whose current, transfer-in and purchase figures are all zero are dropped.
        DataSet perLineDs = midDs.select(getRptPageBaseLineCurString())
                .filter("!(curqty==0 and curprice==0 and curunitamt==0 and curamt==0 " +
                        "and transinqty==0 and transinamt==0 and purqty==0 and puramt==0)");
        DataSet normal = getNormalSumRow(prdDs);
        // With no selected period, the year-to-date columns are added as nulls instead.
        if(normal == null){
            return perLineDs.addNullField(new String[]{"sumqty","sumamt","sumunitamt","sumperqty","sumprice"})
                    .orderBy(new String[]{"periodname"});
        }

        // Current detail rows get the year-to-date figures of the matching period, product,
        // material, element and sub-element; unmatched rows keep null sums.
        DataSet normalJoin = perLineDs.join(normal, JoinType.LEFT)
                .on("periodyear","periodyear").on("periodnumber","periodnumber")
                .on("productnum","productnum").on("materialver","materialver").on("auxprop","auxprop")
                .on("material","material").on("submaterialver","submaterialver")
                .on("element","element").on("subelement","subelement")
                .select(perLineDs.getRowMeta().getFieldNames(),
                        new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty", "sumprice"})
                .finish();

        // Year-to-date rows without a current row. Unlike the product-level case, these are not
        // limited by period name or period number.
        DataSet SumPartDs = normal.join(perLineDs, JoinType.LEFT)
                .on("periodyear","periodyear").on("periodnumber","periodnumber")
                .on("productnum","productnum").on("materialver","materialver").on("auxprop","auxprop")
                .on("material","material").on("submaterialver","submaterialver")
                .on("element","element").on("subelement","subelement")
                .select(normal.getRowMeta().getFieldNames(),
                        new String[]{"l_entryperiod","curqty", "curamt", "curunitamt",
                                "perqty", "curprice",
                                "transinqty", "transinamt", "transinunitamt" ,"transinperqty","transinprice",
                                "purqty", "puramt", "purunitamt" ,
                                "purperqty","purprice"})
                .finish()
                .filter("l_entryperiod is null");
        DataSet otherDs = SumPartDs.select(getRptPageBaseLineCurString()
                +", sumqty, sumamt, sumunitamt, sumperqty, sumprice")
                   .filter(" !(sumqty==0 and sumamt==0 and sumunitamt==0  and sumprice==0)");

        // Ordered by period name and then by element, sub-element, material group code and
        // material name.
        return normalJoin.union(otherDs).orderBy(
                new String[]{"periodname", "elementcode", "subelementcode", "entrymaterialtypecode","materialname"});
    }



    /**
     * Dimension columns of a detail row, used both as grouping keys and in the selection after
     * summing.
     */
    private String getRptPageBaseGroupString() {
        return "entryperiod,periodname, periodyear," +
                "periodnumber,baseunit, entrycurrency, productnum, materialver, auxprop," +
                "elementcode, element, subelementcode,subelement," +
                "entrymaterialtypecode, entrymaterialtype, material," +
                "materialname, submaterialver, submaterialauxprop,materialbaseunit";
    }


    /**
     * The page columns without the year-to-date ones, which are appended separately where needed.
     */
    private String getRptPageBaseLineCurString(){

        return "entryperiod,l_entryperiod,periodname, periodyear, " +
                "periodnumber,baseunit, entrycurrency, productnum, materialver, " +
                "auxprop,elementcode, element,subelementcode, subelement, " +
                "entrymaterialtypecode,entrymaterialtype, material," +
                "materialname, submaterialver, submaterialauxprop,materialbaseunit," +
                " perqty, curqty, curprice, curunitamt," +
                " curamt," +
                "transinperqty,transinqty,transinprice,transinunitamt,transinamt," +
                "purperqty,purqty,purprice,purunitamt,puramt";
    }

    /**
     * Column layout of the report rows. Subtotal, total and material-group rows are projected to
     * it so their columns line up with the other rows in the unions.
     */
    private String getRptPageBaseLineString(){

        return "entryperiod,l_entryperiod,periodname, periodyear,periodnumber," +
                "baseunit, entrycurrency,  productnum,materialver, auxprop, " +
                "elementcode,element,subelementcode, subelement," +
                "entrymaterialtypecode, entrymaterialtype, material," +
                "materialname, submaterialver, submaterialauxprop,materialbaseunit," +
                " perqty, curqty, curprice, curunitamt," +
                " curamt," +
                "transinperqty,transinqty,transinprice,transinunitamt,transinamt," +
                "purperqty,purqty,purprice,purunitamt,puramt, sumqty, sumamt, sumunitamt, sumperqty, sumprice";
    }




    /**
     * All product-level columns, including org, manuorg, costaccount and the measures; grouping on
     * the full list removes duplicate rows.
     */
    private String getPrdGroupByString(){
        return "org,manuorg,costaccount,entryperiod,l_entryperiod,periodname, periodyear,periodnumber,baseunit, " +
                "entrycurrency, productnum, materialver, auxprop,elementcode, element,subelementcode, subelement, " +
                "entrymaterialtypecode,entrymaterialtype, material," +
                "materialname, submaterialver, submaterialauxprop,materialbaseunit," +
                " perqty, curqty, curprice, curunitamt, curamt," +
                "transinperqty,transinqty,transinprice,transinunitamt,transinamt," +
                "purperqty,purqty,purprice,purunitamt,puramt";
    }

    /**
     * Dimension columns without org, manuorg and costaccount; summing over them merges one
     * product's figures across organizations and cost accounts.
     */
    private String getPrdGroupByStringSum(){
        return "entryperiod,l_entryperiod,periodname, periodyear,periodnumber," +
                "baseunit, entrycurrency, productnum, materialver, auxprop," +
                "elementcode, element,subelementcode, subelement, " +
                "entrymaterialtypecode,entrymaterialtype, material," +
                "materialname, submaterialver, submaterialauxprop,materialbaseunit";
    }

    /**
     * For each selected period, sums the figures of entries with level above zero over every
     * period of the same year up to it. It stamps the selected period's id, name and number and
     * computes ratios against the product's year-to-date quantity. Returns null when no period is
     * selected.
     */
    private DataSet getNormalSumRow(DataSet prdDs) {

        List<QFilter> filters = getRptQFilter();
        filters.add(new QFilter("entryentity.level", ">", 0) );
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection mulperiod = filterInfo.getDynamicObjectCollection("mulperiod");
        DataSet mulSumDs =null;
        for (int i = 0; i < mulperiod.size(); i++) {
            List<QFilter> queryFilters = new ArrayList<>(filters);
            DynamicObject periodDyn = mulperiod.get(i);
            QFilter periodFilter = getPeriodFilter(periodDyn);
            queryFilters.add(periodFilter);
            DataSet dataSet = QueryServiceHelper.queryDataSet("CostReductionItemQueryPlugin.getNormalSumRow", "sca_costrecovry",
                    getNormRowSumString(), queryFilters.toArray(new QFilter[0]), null);
            int periodnumber = periodDyn.getInt("periodnumber");
            String periodName = periodDyn.getString("name");
            long id = periodDyn.getLong("id");
            // The period is left out of the grouping, so the year-to-date periods merge into one
            // row per material.
            DataSet oneGroupDs = dataSet.groupBy(new String[]{
                            "productnum", "baseunit", "materialver", "periodyear", "material", "materialname"
                            , "submaterialver", "submaterialauxprop", "auxprop", "materialbaseunit"
                            , "elementcode", "element", "subelementcode", "subelement", "entrycurrency", "entrymaterialtypecode", "entrymaterialtype"})
                    .sum("sumqty").sum("sumamt").finish()
                    .select(id+" as entryperiod,'"+periodName+"' as periodname,periodyear," +
                            periodnumber+" as periodnumber,entrycurrency,productnum,baseunit,materialver,auxprop"
                            +",elementcode,element,subelementcode,subelement,entrymaterialtypecode,entrymaterialtype"
                            +",material,materialname,submaterialver,submaterialauxprop,materialbaseunit,sumqty,sumamt");

            // Product rows are matched by period name. Material sumqty 900 against product sumqty
            // 300 gives sumperqty 3; sumamt 4500 then gives sumprice 5 and sumunitamt 15.
            DataSet midDs = oneGroupDs.join(prdDs).on("periodname", "periodname")
                    .on("productnum", "productnum").on("materialver", "materialver").on("auxprop", "auxprop")
                    .select(oneGroupDs.getRowMeta().getFieldNames(),
                            new String[]{"sumqty as prdqty"
                                    , "sumamt as prdamt"})
                    .finish()
                    .select(getRptPageBaseGroupString()
                            + ",sumqty,sumamt" +
                            ",case when prdqty = 0 then 0 else sumqty/prdqty end sumperqty" +
                            ",case when sumqty = 0 then 0 else sumamt/sumqty end sumprice" +
                            ",case when prdqty = 0 then 0 else sumamt/prdqty end sumunitamt")

                    .orderBy(new String[]{"elementcode", "subelementcode", "entrymaterialtypecode","materialname"});

            if (mulSumDs== null ){
                mulSumDs= midDs;
            }else {
                mulSumDs = mulSumDs.union(midDs);
            }
        }
        return mulSumDs;
    }

    /**
     * Finds the periods of the selected period's year whose end date is not after its own, within
     * the period type that StartCostHelper returns for the app number and the first chosen
     * organization and cost account. At least one organization and one cost account must be
     * selected. Returns null when no period matches.
     */
    private QFilter getPeriodFilter(DynamicObject periodDyn) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
        DynamicObjectCollection org = filterInfo.getDynamicObjectCollection("org");
        QFilter  period =StartCostHelper
                .getPeriodTypeFilter( filterInfo.getString("appnum")
                        , Long.valueOf(String.valueOf(org.get(0).getPkValue()))
                        , Long.valueOf(String.valueOf(costaccount.get(0).getPkValue())));
        period.and(new QFilter("periodyear","=" , periodDyn.getInt("periodyear")) );
        period.and(new QFilter("enddate","<="  , periodDyn.getDate("enddate")));
        DataSet periods = QueryServiceHelper.queryDataSet("CostReductionItemQueryPlugin.getPeriodFilter",
                "bd_period", "number,id", period.toArray(), null);

        HashSet<Long> set = new HashSet<>();
        while (periods.hasNext()){
            Row next = periods.next();
            set.add(next.getLong("id"));
        }
        if (set.size()>0){
            return new QFilter("period","in",set );
        }
        return null;
    }

    /**
     * Entry-level columns: header period, currency and product, with the entry's element,
     * sub-element, sub-material and its group, and the entry's current, transfer-in and purchase
     * figures.
     */
    private String  getNormRowString(){
        return "period as entryperiod," +
                "period.name as periodname," +
                "period.periodyear as periodyear," +
                "period.periodnumber as periodnumber," +
                "currency as entrycurrency," +
                "material as productnum," +
                "material.baseunit as baseunit," +
                "materialver as materialver," +
                "auxprop," +

                "entryentity.element.number as elementcode," +
                "entryentity.element.name as element," +
                "entryentity.subelement.number as subelementcode," +
                "entryentity.subelement.name as subelement," +

                "entryentity.submaterial.group as entrymaterialtype," +
                "entryentity.submaterial.group.number as entrymaterialtypecode," +

                "entryentity.submaterial as material," +
                "entryentity.submaterial.name as materialname," +
                "entryentity.submaterial.baseunit as materialbaseunit," +
                "entryentity.submaterialver as submaterialver ," +
                "entryentity.submaterialauxprop as submaterialauxprop ," +

                "entryentity.qty as curqty," +
                "entryentity.amount as curamt," +

                "entryentity.transinqty transinqty," +
                "entryentity.transinamount transinamt," +

                "entryentity.purqty purqty," +
                "entryentity.puramount puramt";
    }



    /**
     * Material-group grouping keys; the material columns are left out so that materials of one
     * group merge.
     */
    private String getGroupByField() {
        return "entryperiod,periodname, periodyear," +
                " entrycurrency, productnum, materialver, auxprop," +
                "elementcode, element, subelementcode, subelement," +
                "entrymaterialtypecode, entrymaterialtype";
    }


    /**
     * Year-to-date entry columns. sumperqty, sumprice and sumunitamt are zero here and are
     * recomputed after grouping in getNormalSumRow.
     */
    private String  getNormRowSumString(){
        return "period as entryperiod," +
                "period.periodnumber as periodnumber," +
                "period.periodyear as periodyear," +
                "currency as entrycurrency," +
                "material as productnum," +
                "material.baseunit as baseunit," +
                "materialver as materialver," +
                "auxprop," +

                "entryentity.element.number as elementcode," +
                "entryentity.element.name as element," +
                "entryentity.subelement.number as subelementcode," +
                "entryentity.subelement.name as subelement," +

                "entryentity.submaterial.group as entrymaterialtype," +
                "entryentity.submaterial.group.number as entrymaterialtypecode," +

                "entryentity.submaterial as material," +
                "entryentity.submaterial.name as materialname," +
                "entryentity.submaterial.baseunit as materialbaseunit," +
                "entryentity.submaterialver as submaterialver ," +
                "entryentity.submaterialauxprop as submaterialauxprop ," +

                "0 as sumperqty,entryentity.qty as sumqty,0 as sumprice,0 as sumunitamt" +
                ",entryentity.amount as sumamt";
    }

    /**
     * Product-level columns read from the header. Element and sub-element hold localized constant
     * labels, and the material group is the product's group. Header quantities and amounts fill
     * the current, transfer-in and purchase columns, and the ratio columns are zero until computed
     * later.
     */
    private String getPrdClassString(){
        String mat = ResManager.loadKDString("物料", "CostReductionItemQueryPlugin_10", "macc-sca-report", new Object[0]);
        String pro = ResManager.loadKDString("产品级", "CostReductionItemQueryPlugin_11", "macc-sca-report", new Object[0]);
        // 产品级行：产品本身作为物料列出

        return "org," +
                "manuorg," +
                "costaccount," +
                "period as entryperiod," +
                "period as l_entryperiod," +
                "period.name as periodname," +
                "period.periodyear as periodyear," +
                "period.periodnumber as periodnumber," +
                "currency as entrycurrency," +
                "material as productnum," +
                "material.name as prdname," +
                "material.baseunit as baseunit," +
                "materialver as materialver," +
                "auxprop," +
                "'"+mat+"' as element," +
                "'"+pro+"' as subelement," +
                "material.group as entrymaterialtype," +
                "material as material," +
                "material.baseunit as materialbaseunit," +
                "materialver as submaterialver ," +
                "auxprop as submaterialauxprop ," +
                "headqty as curqty,0 as perqty," +
                "0 as  curprice," +
                "0 as  curunitamt," +
                "headamount as curamt," +
                "headtransinqty as transinqty,0 as transinperqty," +
                "0 as  transinprice," +
                "0 as  transinunitamt," +
                "headtransinamt as transinamt," +
                "headpurqty as purqty,0 as purperqty," +
                "0 as  purprice," +
                "0 as  purunitamt," +
                "headpuramt as puramt" ;
    }


}
