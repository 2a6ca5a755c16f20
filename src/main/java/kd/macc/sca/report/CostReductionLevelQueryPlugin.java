/*
 * Builds a cost-reduction tracking report from cost recovery documents (sca_costrecovry) for the
 * periods chosen in the report filter. query reads the filter through init, then queryData builds
 * product rows, cost element rows, per-period subtotals and a grand total, pairing current-period
 * figures with year-to-date figures that the period-sum methods compute once per selected period.
 * The branches are unioned, so each one selects the same columns in the same order. query then
 * applies material group names, sorting, unit precision and hiding of all-zero rows. init must run
 * before getQFilter, because it fills the thread-local material set that getQFilter reads.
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class CostReductionLevelQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Material ids of the chosen material groups, written by init and read by getQFilter on the
     * same thread. The field is static and therefore shared by every instance, so init removes any
     * earlier value first; without that, a thread reused for a later query with no group filter
     * would still limit sub-materials to the previous set.
     */
    private static ThreadLocal<Set<Long>> materialInGroupIdSet = new ThreadLocal<Set<Long>>();

    /**
     * 数量字段，按计量单位精度处理并参与全零行判断
     ****/
    private static List<String> QTYS = Collections.unmodifiableList(Arrays.asList("perqty", "curqty", "sumqty", "sumperqty", "transinqty", "transinperqty", "purqty", "purperqty"));

    /**
     * 金额字段，参与全零行判断
     ****/
    private static List<String> AMTS = Collections.unmodifiableList(Arrays.asList("curprice", "curamt", "sumamt", "sumprice", "transinamt", "transinprice", "puramt", "purprice"));

    /**
     * Entry point of the report. The result keeps the sorted row order, shows quantity columns as
     * text, and adds a settleorg column when an org is selected.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        /**前置准备，主要是取值与清理缓存*/
        Map<String, Object> params = new HashMap<>(16);
        init(params);
        if(params.containsKey("notQuery")){
        	// When the filter carries notQuery, an empty set with a single entryperiod column is
        	// returned and nothing is queried.
        	return Algo.create("dataset").createDataSet(new ArrayList<Object[]>(10).iterator(), new RowMeta(new Field[]{new Field("entryperiod",DataType.StringType)}));
        }
        /**降本跟踪明细表*/
        DataSet dataSet = queryData(params);
        if (dataSet.isEmpty()) {
            // An empty result keeps the detail layout, so the report still gets every column
            // definition.
            return Algo.create("dataset").createDataSet(new ArrayList<Object[]>(10).iterator(), dataSet.getRowMeta());
        }

        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");

        // The material type view is already mapped to group names and sorted inside queryData, so
        // only the other views are handled here.
        if (!onlyMaterialType) {
            dataSet = dealMaterialGroup(dataSet);
            // Under "istop asc" the grand total sorts first when topsumrow gave it -1, or last
            // when it has 2; product rows, element rows and subtotals all carry 1. productOrder 0
            // keeps a period's product and element rows ahead of its subtotal (1), and "datatype
            // desc" puts a product row ('1') ahead of its element rows ('0'). In the tree view,
            // treepath and level then order the element rows along the cost tree.
            if (onlySumRow) {
                dataSet = dataSet.orderBy(new String[]{"istop asc", "productOrder", "productnum", "entryperiod"});
            } else if (0 == this.getQueryParam().getFilter().getInt("displaylevel")) {
                dataSet = dataSet.orderBy(new String[]{"istop asc", "entryperiod", "productOrder", "productnum", "materialver", "auxprop", "datatype desc"});
            } else {
                dataSet = dataSet.orderBy(new String[]{"istop asc", "entryperiod", "productOrder", "productnum", "materialver", "auxprop", "datatype desc", "treepath", "level"});
            }
        }

        // 按物料基本计量单位的精度处理数量，并隐藏全零行
        DataSet copy = dataSet.copy();
        Set<Long> extMaterials = new HashSet<>(16);
        while (copy.hasNext()) {
            Row row = copy.next();
            extMaterials.add(row.getLong("material"));
        }
        QFilter idFilter = new QFilter("id", "in", extMaterials);
        /**物料DataSet*/
        DataSet materialDataSet = QueryServiceHelper.queryDataSet("mm", "bd_material", "masterid as materialid,baseunit as unitid,baseunit.name as unit", idFilter.toArray(), null);
        /**计量单位DataSet*/
        DataSet unitDataSet = QueryServiceHelper.queryDataSet("mm", "bd_measureunits", "id as unitid,precision,precisionaccount", null, null);
        /** 物料unitid,物料数量精度、金额精度*/
        DataSet matUnitDataSet = materialDataSet.join(unitDataSet, JoinType.INNER).on("unitid", "unitid").select(new String[]{"materialid", "precision", "precisionaccount"}).finish();
        Map<Long, List<Integer>> precisionMap = new HashMap<>(16);
        while (matUnitDataSet.hasNext()) {
            Row unitRow = matUnitDataSet.next();
            List<Integer> precisionList = new ArrayList<>(3);
            precisionList.add(unitRow.getInteger("precision"));
            // The rounding mode comes from precisionaccount: "2" gives ROUND_DOWN, "3" gives
            // ROUND_UP, and any other value keeps ROUND_HALF_UP. Example at precision 2: 1.2351
            // becomes 1.23 rounding down, 1.24 rounding up, and 1.24 half up.
            int precisionacct = BigDecimal.ROUND_HALF_UP;
            if ("2".equals(unitRow.getString("precisionaccount"))) {//舍位
                precisionacct = BigDecimal.ROUND_DOWN;
            }
            if ("3".equals(unitRow.getString("precisionaccount"))) {//进位
                precisionacct = BigDecimal.ROUND_UP;
            }
            precisionList.add(precisionacct);
            precisionMap.put(unitRow.getLong("materialid"), precisionList);
        }
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Each row is copied into an array in rowMeta order. isZero stays true only while every
        // QTYS and AMTS column is null or zero, and such rows are not added to datasetlist, so
        // they disappear from the report.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] rowData = new Object[fields.length];
            boolean isZero = true;
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                if (QTYS.contains(name)) {
                    String element = row.getString("element");
                    // 数量为空或为0时不需要转换精度
                    BigDecimal qty = row.getBigDecimal(i);
                    if (qty != null && BigDecimal.ZERO.compareTo(qty) != 0) {
                        Long material = row.getLong("material");
                        // Only rows whose element equals the localized material or
                        // material-expense label use the unit precision. Other elements, and
                        // materials missing from precisionMap, are scaled to 10 decimals half up.
                        // A value that rounds to zero does not count as non-zero: 0.004 at
                        // precision 2 half up gives 0.00, so it leaves isZero unchanged.
                        if (ResManager.loadKDString("物料", "CostReductionLevelQueryPlugin_0", "macc-sca-report", new Object[0]).equals(element) || ResManager.loadKDString("物料费用", "CostReductionLevelQueryPlugin_9", "macc-sca-report", new Object[0]).equals(element)) {
                            if (precisionMap.get(material) == null) {
                                rowData[i] = qty.setScale(10, RoundingMode.HALF_UP);
                                if (BigDecimal.ZERO.compareTo((BigDecimal) rowData[i]) != 0) {
                                    isZero = false;
                                }
                            } else {
                                int precision = precisionMap.get(material).get(0);
                                int precisionacct = precisionMap.get(material).get(1);
                                rowData[i] = qty.setScale(precision, precisionacct);
                                if (BigDecimal.ZERO.compareTo((BigDecimal) rowData[i]) != 0) {
                                    isZero = false;
                                }
                            }
                        } else {
                            rowData[i] = qty.setScale(10, RoundingMode.HALF_UP);
                            if (BigDecimal.ZERO.compareTo((BigDecimal) rowData[i]) != 0) {
                                isZero = false;
                            }
                        }
                    } else {
                        // Null or zero quantities are stored as ZERO and never clear isZero.
                        rowData[i] = BigDecimal.ZERO;
                    }
                } else if (AMTS.contains(name)) {
                    BigDecimal amt = row.getBigDecimal(i);
                    if (amt != null && BigDecimal.ZERO.compareTo(amt) != 0) {
                        isZero = false;
                    }
                    rowData[i] = val;
                } else {
                    rowData[i] = val;
                }
            }
            if (!isZero) {
                datasetlist.add(rowData);
            }
        }
		// Each quantity column is turned into text, and a zero quantity becomes an empty string,
		// so zero quantities show as blank cells. productOrder is not in the list, so this
		// sort-only column is dropped here.
		String selectFields = "id,entryperiod,periodyear,productnum,materialver,auxprop,level,element,subelement,"
				+ "material,submaterialver,subauxprop,entrymaterialtype,entrycurrency,treepath," + "case when perqty=0 then '' else cast(perqty as String) end perqty,"
				+ "case when curqty=0 then '' else cast(curqty as String) end curqty,curprice,curunitamt,curamt," + "datatype,"
				+ "case when sumqty=0 then '' else cast(sumqty as String) end sumqty," + "case when sumperqty=0 then '' else cast(sumperqty as String) end sumperqty," + "sumamt,sumunitamt,sumprice,istop,"
				+ "case when transinqty=0 then '' else cast(transinqty as String) end transinqty," + "case when transinperqty=0 then '' else cast(transinperqty as String) end transinperqty,"
				+ "transinamt,transinunitamt,transinprice," + "case when purqty=0 then '' else cast(purqty as String) end purqty,"
				+ "case when purperqty=0 then '' else cast(purperqty as String) end purperqty,puramt,purunitamt,purprice";
		// The arrays were filled in dataSet's field order, so they line up with the reused
		// rowMeta.
		DataSet ds = Algo.create("mm").createDataSet(datasetlist.iterator(), rowMeta).select(selectFields);
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        List<Long> orgList = new ArrayList<>();
        DynamicObjectCollection org = filterInfo.getDynamicObjectCollection("org");
        if (org != null) {
            // settleorg is added as a constant column holding the first id of the set built from
            // the org filter; without an org filter the column is not added.
            orgList.addAll(org.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet()));
        }
        if (orgList.size() > 0) {
            ds = ds.addField(orgList.get(0) + "", "settleorg");
        }
        return ds;
    }

    /**
     * 按物料分组标准把物料类型替换为物料分组名称
     */
    private DataSet dealMaterialGroup(DataSet resultDs) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // Mapping runs only when a grouping standard is chosen and it is not the fixed id
        // 730148448254487552L, the same id showWithMaterialTypeNew falls back to when no standard
        // is chosen.
        if (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L) {
            /**物料分组DataSet*/
            DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
            // entrymaterialtype is removed from the list and appended again as a case expression,
            // so in the returned layout the column moves to the end. Materials with no group under
            // the standard keep their original type name through the left join. Callers that union
            // this result must realign it, as the material type branch of queryData does.
            List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
            fieldNames.remove("entrymaterialtype");
            fieldNames.add("case when materialgroupname is null then entrymaterialtype else materialgroupname end as entrymaterialtype");
            return resultDs.leftJoin(materialDataSet).on("material", "material").select(resultDs.getRowMeta().getFieldNames(), new String[]{"materialgroupname"}).finish()
                    .select(fieldNames.toArray(new String[0]));
        }
        return resultDs;
    }

    /**
     * 根据月份查询数据
     */
    private DataSet queryData(Map<String, Object> params) {
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        Boolean topSumRow = (Boolean) params.get("topsumrow");
        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        /**展示层级*/
        int displaylevel = this.getQueryParam().getFilter().getInt("displaylevel");
        /**期间范围*/
        Set<Long> collect = mulperiod.stream().map(a -> (Long) a.getPkValue()).collect(Collectors.toSet());

        // 基础数据准备
        /**根查询条件*/
        List<QFilter> filters = this.getQFilter();
        // This list is changed in place below; queryDataSet receives its own array from toArray,
        // so conditions added later do not reach queries that were already built.
        filters.add(new QFilter("period", "in", collect));
        // 产品级行
        DataSet zeroLevel = this.getProductDataRow(filters);
        // productOrder is 0 for product and element rows, 1 for subtotals and 2 for the grand
        // total; query and the material type branch sort on it.
        zeroLevel = zeroLevel.addField("0", "productOrder");
        if (displaylevel != 0) {
            // A non-zero displaylevel caps the tree depth; the condition level > 0 leaves out
            // product-level entries, which the product rows already cover.
            filters.add(new QFilter("entryentity.level", "<=", displaylevel));
        }
        filters.add(new QFilter("entryentity.level", ">", 0));
        DataSet normalJoin = this.getNormalDataRow(filters);
        normalJoin = normalJoin.addField("0", "productOrder");
        // 期间小计行
        DataSet subtotal = this.getSubTotalDataRow(zeroLevel);
        subtotal = subtotal.addField("1", "productOrder");
        // 总计行
        DataSet total = this.getTotalDataRow(zeroLevel, topSumRow);
        total = total.addField("2", "productOrder");
        if (onlySumRow) {
            return subtotal.union(total);
        }
        // Display level 0 shows product rows only, so normalJoin is built but not returned.
        if (0 == this.getQueryParam().getFilter().getInt("displaylevel")) {
            return zeroLevel.union(subtotal).union(total);
        } else if (onlyMaterialType) {
            DataSet materialType = showWithMaterialTypeNew(normalJoin);
            materialType = materialType.addField("0", "productOrder");
            zeroLevel = dealMaterialGroup(zeroLevel);
            return materialType.union(zeroLevel.select(materialType.getRowMeta().getFieldNames())).union(subtotal).union(total)
                    .select("id,entryperiod,periodyear,productnum,materialver,auxprop,level,element,subelement,"
                            + "0 material,0 submaterialver,0 subauxprop,entrymaterialtype,perqty,curqty,curprice,curunitamt,curamt,"
                            + "transinperqty,transinqty,transinprice,transinunitamt,transinamt," + "purperqty,purqty,purprice,purunitamt,puramt,entrycurrency,"
                            + "treepath,datatype,sumqty,sumamt,sumunitamt,sumperqty,sumprice,istop,productOrder")
                    .orderBy(new String[]{"istop asc", "entryperiod", "productOrder", "productnum", "materialver", "datatype desc", "treepath"});
        } else {
            // The default tree view returns element, product, subtotal and total rows together.
            return normalJoin.union(zeroLevel).union(subtotal).union(total);
        }
    }

    /**
     * 合计行
     */
    private DataSet getTotalDataRow(DataSet zeroLevel, Boolean topSumRow) {
        // With "istop asc" sorting, -1 puts the total row at the top and 2 puts it at the bottom.
        String istop = "2 as istop";
        if (topSumRow) {
            istop = "-1 as istop";
        }
        String strSum = ResManager.loadKDString("合计", "CostReductionLevelQueryPlugin_6", "macc-sca-report", new Object[0]);
        // The first grouping adds current figures per product but takes the largest cumulative
        // value, because each period's year-to-date figure already includes the earlier periods of
        // that year. Example: periods 1 and 2 with curamt 100 and 150 and sumamt 100 and 250 give
        // curamt 250 and sumamt 250, not 350.
        DataSet total = zeroLevel.copy().groupBy(new String[]{"periodyear", "productnum", "materialver", "auxprop", "entrycurrency"})
                .sum("curamt").sum("curqty").max("sumamt").max("sumqty").sum("transinqty").sum("transinamt").sum("purqty").sum("puramt")
                .finish()
                .select("periodyear,productnum,materialver,auxprop,entrycurrency,curamt,sumamt,curqty,sumqty,transinqty,transinamt,purqty,puramt");
        // The second grouping adds those per-product values by currency, so each currency gets its
        // own total row; datatype '-2' marks these rows.
        total = total.groupBy(new String[]{"entrycurrency"})
                .sum("curamt").sum("sumamt").sum("curqty").sum("sumqty").sum("transinqty").sum("transinamt").sum("purqty").sum("puramt").finish()
                .select(new String[]{"0 as id", "0 as entryperiod", "0 as periodyear", "0 as productnum", "0 as materialver",
                        "0 as auxprop", "'" + strSum + "' as level", "'' as element", "'' as subelement", "0 as material",
                        "0 as submaterialver", "0 as subauxprop", "'' as entrymaterialtype", "0 as perqty", "curqty", "0 as curprice",
                        "0 as curunitamt", "curamt", "0 as transinperqty", "transinqty", "0 as transinprice", "0 as transinunitamt", "transinamt",
                        "0 as purperqty", "purqty", "0 as purprice", "0 as purunitamt", "puramt", "entrycurrency", "'' as treepath",
                        "'-2' as datatype", "sumqty", "sumamt", "0 as sumunitamt", "0 as sumperqty", "0 as sumprice", istop});
        return total;
    }

    /**
     * 产品期间小计行
     */
    private DataSet getSubTotalDataRow(DataSet zeroLevel) {
        String strSum = ResManager.loadKDString("小计", "CostReductionLevelQueryPlugin_7", "macc-sca-report", new Object[0]);
        // Subtotals group product rows by period, year and currency; datatype '-1' marks them, and
        // istop 1 keeps them within their period when sorting.
        return zeroLevel.copy().groupBy(new String[]{"entryperiod", "periodyear", "entrycurrency"})
                .sum("curamt").sum("sumamt").sum("curqty").sum("sumqty").sum("transinqty").sum("transinamt").sum("purqty").sum("puramt")
                .finish()
                .select(new String[]{"0 as id", "entryperiod", "periodyear", "0 as productnum", "0 as materialver",
                        "0 as auxprop", "'" + strSum + "' as level", "'' as element", "'' as subelement", "0 as material",
                        "0 as submaterialver", "0 as subauxprop", "'' as entrymaterialtype", "0 as perqty", "curqty", "0 as curprice",
                        "0 as curunitamt", "curamt", "0 as transinperqty", "transinqty", "0 as transinprice", "0 as transinunitamt", "transinamt",
                        "0 as purperqty", "purqty", "0 as purprice", "0 as purunitamt", "puramt", "entrycurrency", "'' as treepath",
                        "'-1' as datatype", "sumqty", "sumamt", "0 as sumunitamt", "0 as sumperqty", "0 as sumprice", "1 as istop"});
    }

    /**
     * 产品级数据行，按期间取值
     */
    private DataSet getProductDataRow(List<QFilter> filters) {
        // 参数准备
        String mat = ResManager.loadKDString("物料", "CostReductionLevelQueryPlugin_0", "macc-sca-report", new Object[0]);
        // Product rows carry level '0', the localized material label as element, and this
        // localized label as subelement.
        String pro =ResManager.loadKDString("产品级", "CostReductionLevelQueryPlugin_8", "macc-sca-report", new Object[0]);
        // 当期产品级
        DataSet curSum = QueryServiceHelper.queryDataSet("bb", "sca_costrecovry",
                "id,period as entryperiod,period.periodyear as periodyear,"
                        + "material as productnum,materialver as materialver,auxprop," + "material as material,materialver as submaterialver,auxprop as subauxprop,"
                        + "material.group.name as entrymaterialtype,"
                        + "headqty as curqty,headamount as curamt,headtransinqty as transinqty," + "headtransinamt as transinamt,headpurqty as purqty,headpuramt as puramt,"
                        + "currency as entrycurrency",
                filters.toArray(new QFilter[0]), null);
        // Grouping on id together with all selected values collapses repeated rows of one document
        // to a single row, so each header quantity is added only once in the per-period sum below.
        curSum = curSum.groupBy(new String[]{"id", "entryperiod", "periodyear", "productnum", "materialver", "auxprop", "material", "submaterialver",
                "subauxprop", "entrymaterialtype", "curqty", "curamt", "transinqty", "transinamt", "purqty", "puramt", "entrycurrency"}).finish();
        // Per period and product, the header quantities and amounts of all matching documents are
        // added together.
        curSum = curSum.groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop", "material", "submaterialver",
                "subauxprop", "entrymaterialtype", "entrycurrency"}).sum("curqty").sum("curamt").sum("transinqty").sum("transinamt").sum("purqty").sum("puramt").finish();
        // perqty is 1 when the product has any quantity or amount, otherwise 0; prices and unit
        // amounts are amount divided by quantity, and 0 when the quantity is 0. Example: curqty
        // 200 and curamt 5000 give curprice 25, curunitamt 25 and perqty 1; datatype '1' marks
        // product rows.
        curSum = curSum.select("0 as id,entryperiod,periodyear,productnum,materialver,auxprop," + "'0' as level," + "'" + mat + "' as element," + "'" + pro
                        + "' as subelement,material,submaterialver,subauxprop,entrymaterialtype,"
                        + "case when curamt =0 and curqty=0 then 0 else 1 end perqty,curqty,"
                        + "case when curqty = 0 then 0 else curamt/curqty end curprice,"
                        + "case when curqty = 0 then 0 else curamt/curqty end curunitamt,curamt,"
                        + "case when transinamt =0 and transinqty=0 then 0 else 1 end transinperqty,transinqty,"
                        + "case when transinqty = 0 then 0 else transinamt/transinqty end transinprice,"
                        + "case when transinqty = 0 then 0 else transinamt/transinqty end transinunitamt,transinamt,"
                        + "case when puramt =0 and purqty=0 then 0 else 1 end purperqty,purqty,"
                        + "case when purqty = 0 then 0 else puramt/purqty end purprice,"
                        + "case when purqty = 0 then 0 else puramt/purqty end purunitamt,puramt,"
                        + "entrycurrency,'' as treepath,'1' as datatype");
        // 合计累计产品级数据
        // 期间
        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        // 同年期间只和小于当前期间
        List<DataSet> sum = new ArrayList<DataSet>();
        DataSet totalSum = null;
        boolean firstflag = true;
        // For each selected period, documents of the same year whose period id is not greater than
        // that period's id are summed; the first period's set is the base, and the rest are
        // unioned onto it.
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
        if (sum.size() > 0 && totalSum != null) {
            totalSum = totalSum.union(sum.toArray(new DataSet[0]));
        }
        // With no selected periods there are no cumulative rows, and only the current rows are
        // returned.
        if (totalSum == null) {
            return curSum;
        }
        // The left join attaches year-to-date columns to each current product row, matching on
        // year, product, version, auxiliary property and period.
        DataSet zeroLevel = curSum.join(totalSum, JoinType.LEFT).on("periodyear", "periodyear").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("entryperiod", "entryperiod").select(curSum.getRowMeta().getFieldNames(),
                        new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty", "sumprice", "1 as istop"}).finish();
        // The right join keeps every cumulative row, taking the current columns from curSum and
        // all other columns from totalSum.
        DataSet zerolevel1 = curSum.join(totalSum, JoinType.RIGHT).on("periodyear", "periodyear").on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop").on("entryperiod", "entryperiod")
                .select(new String[]{"id as id1", "curqty", "curamt", "curunitamt", "perqty", "curprice", "transinperqty", "transinqty",
                        "transinprice", "transinunitamt", "transinamt", "purperqty", "purqty", "purprice", "purunitamt", "puramt", "1 as istop"}, totalSum.getRowMeta().getFieldNames())
                .finish();
        // curSum ids are the constant 0, so a null id1 marks a cumulative row with no
        // current-period row. Those rows, with empty current columns, are added so that a product
        // with only earlier activity in the year still appears for the period.
        zerolevel1 = zerolevel1.filter("id1 is null").select(zeroLevel.getRowMeta().getFieldNames());
        zeroLevel = zeroLevel.union(zerolevel1);
        // Rows whose checked quantities and amounts are all zero are removed before the product
        // rows are reused for subtotals and totals.
        zeroLevel = excludeZeroRows(zeroLevel);
        return zeroLevel;// 产品级排除全零列
    }

    /**
     * 获取累计行产品级期间数据
     */
    private DataSet getProductPeriodSum(QFilter qfperiod, Long periodid) {
        // 基础数据准备
        List<QFilter> filters2 = this.getQFilter();
        // getQFilter returns a new list, so adding the period range here does not change the
        // caller's filters.
        filters2.add(qfperiod);

        // The range is further limited to periods of the cost account's period type in the
        // selected years; when no such period exists, no condition is added.
        QFilter periodFilter = getPeriodFilter();
        if (periodFilter != null) {
            filters2.add(periodFilter);
        }
        // 累计行产品级
        DataSet totalSumRow = QueryServiceHelper.queryDataSet("aa", "sca_costrecovry",
                "id,period as entryperiod,period.periodyear as periodyear,"
                        + "material as productnum,materialver as materialver,auxprop" + ResManager.loadKDString(",'0' as level,'物料' as element,'产品级' as subelement,"
                                + "material as material,materialver as submaterialver,auxprop as subauxprop,material.group.name as entrymaterialtype,"
                                + "headamount as sumamt,headqty as sumqty,1 as sumperqty,"
                                + "currency as entrycurrency,'' as treepath", "CostReductionLevelQueryPlugin_10", "macc-sca-report", new Object[0]),
                filters2.toArray(new QFilter[0]), null);
        // Repeated rows of one document collapse to one, so its header quantity and amount are
        // counted once.
        totalSumRow = totalSumRow.groupBy(new String[]{"id", "entryperiod", "periodyear", "productnum", "materialver", "auxprop", "level", "element",
                "subelement", "material", "submaterialver", "subauxprop", "entrymaterialtype", "sumamt", "sumqty", "sumperqty", "entrycurrency", "treepath"}).finish();
        // entryperiod is not a grouping key, so quantities and amounts are added over every period
        // in the range. sumperqty is always 1 in the select, so averaging keeps it at 1.
        totalSumRow = totalSumRow.groupBy(new String[]{"periodyear", "productnum", "materialver", "auxprop", "level", "element", "subelement", "material",
                "submaterialver", "subauxprop", "entrymaterialtype", "entrycurrency", "treepath"}).sum("sumqty").sum("sumamt").avg("sumperqty").finish();
        // Each row is tagged with the selected period id as its entryperiod, which is what the
        // joins in getProductDataRow match on. Example: sumqty 600 and sumamt 15000 give
        // sumunitamt 25 and sumprice 25.
        return totalSumRow
                .select("1 id,periodyear,productnum,materialver,auxprop,level,element,subelement,material,submaterialver,"
                        + "subauxprop,entrymaterialtype,sumqty,sumamt,sumperqty,case when sumqty =0 then 0 else sumamt/sumqty end sumunitamt,"
                        + "case when sumqty =0 or sumperqty = 0 then 0 else sumamt/sumqty/sumperqty end sumprice," + periodid
                        + "L entryperiod,entrycurrency,treepath,'1' as datatype");
    }

    /**
     * 当前期间普通成本要素级行，单位用量按产品期间生产量汇总计算
     *
     * @return DataSet 普通成本要素级行
     **/
    private DataSet getNormalDataRow(List<QFilter> filters) {
        // 明细行
		DataSet dataSet = QueryServiceHelper.queryDataSet("aa", "sca_costrecovry",
				"id,period as entryperiod,period.periodyear as periodyear,material as productnum,"
						+ "materialver as materialver,auxprop,headqty,headtransinqty,headpurqty,"
						+ "concat('',entryentity.level) as level,entryentity.element.name as element,"
						+ "entryentity.subelement.name as subelement,entryentity.submaterial as material,"
						+ "entryentity.submaterialver as submaterialver,"
						+ "entryentity.submaterialauxprop as subauxprop,"
						+ "entryentity.submaterial.group.name as entrymaterialtype,"
						+ "entryentity.qty as curqty,entryentity.amount as curamt,"
						+ "entryentity.transinqty transinqty,entryentity.transinamount transinamt,"
						+ "entryentity.purqty purqty,entryentity.puramount puramt," + "currency as entrycurrency,"
						+ "entryentity.treepath as treepath",
				filters.toArray(new QFilter[0]), null);
        // 产品期间行
        DataSet productqty = dataSet.copy().groupBy(new String[]{"id", "entryperiod", "periodyear", "productnum", "materialver", "auxprop", "headqty", "headtransinqty", "headpurqty"}).finish()
                .groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop"}).sum("headqty").sum("headtransinqty").sum("headpurqty").finish();
        // productqty, built above, adds header quantities once per document for each product and
        // period. This grouping adds entry quantities and amounts per cost element path; the
        // headqty summed here is multiplied by the number of entry rows, so it is dropped and
        // replaced by productqty's value in the join.
        dataSet = dataSet.groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver", "auxprop", "level", "element", "subelement", "material",
                "submaterialver", "subauxprop", "entrymaterialtype", "entrycurrency", "treepath"}).sum("headqty").sum("curqty").sum("curamt").sum("transinqty")
                .sum("transinamt").sum("purqty").sum("puramt").finish();
        dataSet = dataSet.removeFields(new String[]{"headqty"});
        dataSet = dataSet.join(productqty, JoinType.LEFT).on("entryperiod", "entryperiod").on("productnum", "productnum").on("materialver", "materialver")
                .on("auxprop", "auxprop").select(dataSet.getRowMeta().getFieldNames(), new String[]{"headqty", "headtransinqty", "headpurqty"}).finish();
        // Per-unit figures divide by the product's period quantity, and prices divide by the
        // element quantity. Example: headqty 100, curqty 250 and curamt 500 give perqty 2.5,
        // curprice 2 and curunitamt 5; datatype '0' marks element rows.
        dataSet = dataSet.select("0 id,entryperiod,periodyear,productnum,materialver,auxprop,level,element,subelement,"
                + "material,submaterialver,subauxprop,entrymaterialtype " + ",case when headqty = 0 then 0 else curqty/headqty end perqty,curqty,"
                + "case when curqty = 0 then 0 else curamt/curqty end curprice,case when headqty = 0 then"
                + " 0 else curamt/headqty end curunitamt,curamt,case when headtransinqty=0 then 0 "
                + "else transinqty/headtransinqty end transinperqty,transinqty," + "case when transinqty = 0 then 0 else transinamt/transinqty end transinprice,"
                + "case when headtransinqty = 0 then 0 else transinamt/headtransinqty end transinunitamt,transinamt,"
                + "case when headpurqty=0 then 0 else purqty/headpurqty end purperqty,purqty,"
                + "case when purqty = 0 then 0 else puramt/purqty end purprice,"
                + "case when headpurqty = 0 then 0 else puramt/headpurqty end purunitamt,puramt,"
                + "entrycurrency,treepath,'0' as datatype");
        // 累计行数据
        DataSet normal = getNormalSumRow();
        // Each element row gets year-to-date columns from the row with the same product,
        // sub-material, level, element, subelement, tree path and period.
        DataSet normalJoin = dataSet.join(normal, JoinType.LEFT).on("periodyear", "periodyear").on("productnum", "productnum").on("materialver", "materialver")
                .on("auxprop", "auxprop").on("material", "material").on("submaterialver", "submaterialver").on("subauxprop", "subauxprop").on("level", "level")
                .on("element", "element").on("subelement", "subelement").on("periodyear", "periodyear").on("entryperiod", "entryperiod").on("treepath", "treepath")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"sumqty", "sumamt", "sumunitamt", "sumperqty", "sumprice", "1 as istop"}).finish();

        if (normal == null) {
            return normalJoin;
        }
        // 重新union明细行和累计行，如果累计行没有匹配上，要把累计行补上
        DataSet normalJoin1 = dataSet.join(normal, JoinType.RIGHT).on("periodyear", "periodyear").on("productnum", "productnum").on("materialver", "materialver")
                .on("auxprop", "auxprop").on("material", "material").on("submaterialver", "submaterialver").on("subauxprop", "subauxprop").on("level", "level")
                .on("element", "element").on("subelement", "subelement").on("periodyear", "periodyear").on("entryperiod", "entryperiod").on("treepath", "treepath")
                .select(new String[]{"id as id1", "curqty", "curamt", "curunitamt", "perqty", "curprice", "transinperqty", "transinqty", "transinprice",
                        "transinunitamt", "transinamt", "purperqty", "purqty", "purprice", "purunitamt", "puramt", "1 as istop"}, normal.getRowMeta().getFieldNames()).finish();
        // As for product rows, a null id1 marks cumulative element rows with no current-period
        // row; they are added with empty current columns.
        normalJoin1 = normalJoin1.filter("id1 is null").select(normalJoin.getRowMeta().getFieldNames());
        normalJoin = normalJoin.union(normalJoin1);
        normalJoin = excludeZeroRows(normalJoin);
        return normalJoin;// 普通行排除全零列
    }

    /**
     * 隐藏全零行
     */
    private DataSet excludeZeroRows(DataSet normalJoin) {
        // The filter drops a row only when every checked column is zero. Transfer-in and purchase
        // columns are checked only when their view options are on, so with an option off, non-zero
        // values in those columns do not keep a row.
        StringBuilder sb = new StringBuilder();
        sb.append("!(");
        sb.append("curqty==0 and curamt==0 and sumqty==0 and sumprice==0 ");
        if (this.getQueryParam().getFilter().getBoolean("viewtransincost")) {
            sb.append("and transinqty==0 and transinamt==0 ");
        }
        if (this.getQueryParam().getFilter().getBoolean("viewpurcost")) {
            sb.append("and purqty==0 and puramt==0 ");
        }
        sb.append(")");
        return normalJoin.filter(sb.toString());
    }

    /**
     * 分析树视图数据路径处理
     */
    private DataSet showWithMaterialTypeNew(DataSet normalJoin) {
        // Group names are applied first, so the rows grouped at the end carry group names rather
        // than the original type names.
        normalJoin = dealMaterialGroup(normalJoin);
        RowMeta rowMeta = normalJoin.getRowMeta();
        List<Object[]> dataList = new ArrayList<Object[]>(10);
        Field[] fields = rowMeta.getFields();
        // 所有子项物料
        Set<Long> materialSet = new HashSet<>(16);
        Map<String, String> matToType = new HashMap<>(16);
        // A copy is iterated to collect sub-material ids, so normalJoin keeps its rows for the
        // loop below.
        DataSet copy = normalJoin.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            materialSet.add(next.getLong("material"));
        }
        // The grouping details map each sub-material to a group id under the chosen standard.
        QFilter filter = new QFilter("material", "in", materialSet);
        DynamicObject materialgrpstd = this.getQueryParam().getFilter().getDynamicObject("materialgrpstd");
        if (materialgrpstd == null) {// 标准未录入取通用物料分组，物料分组设置时，根据标准去取某标准下某物料对应的分组
            filter.and(new QFilter("standard", "=", 730148448254487552L));
        } else {
            filter.and(new QFilter("standard", "=", materialgrpstd.getLong("id")));
        }
        DataSet materialDOs = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "material id,group.id typeid", filter.toArray(), null);
        // Keys and values are stored as strings, so the tree path segments can be looked up
        // directly.
        for (Row matDO : materialDOs) {
            matToType.put(matDO.getString("id"), matDO.getString("typeid"));
        }
        this.getQueryParam().getFilter().getString("appnum");
        while (normalJoin.hasNext()) {
            Row row = normalJoin.next();
            Object[] rowData = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                // Each "@"-separated segment of treepath is replaced by its material's group id,
                // or "0" when the segment has no group. When the second-to-last segment is "0",
                // the last segment is dropped. Example: "101@0@205" with 101 in group 7 and 205
                // unmapped becomes "7@0"; "101@205" becomes "7@0" as well.
                if ("treepath".equals(name) && val != null) {
                    String val1 = (String) val;
                    String[] split = val1.split("@");
                    int len = split.length;
                    //  判断结尾物料是不是虚拟资源
                    boolean isResource = false;
                    if (len >= 2) {
                        isResource = "0".equals(split[len - 2]);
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
        DataSet treepathDeal = Algo.create("macc.sca.treepath").createDataSet(dataList.iterator(), rowMeta);
        // Rows whose rewritten paths match are added together. The per-unit columns are summed
        // directly, while prices are recomputed from the summed amounts and quantities (for
        // example curprice = curamt/curqty, and 0 when curqty is 0), and material ids are set to
        // 0.
        return treepathDeal.groupBy(new String[]{"entryperiod", "periodyear", "productnum", "materialver",
                "auxprop", "level", "element", "subelement", "entrymaterialtype", "entrycurrency",
                "treepath", "datatype", "istop"}).sum("perqty").sum("curqty").sum("curunitamt").sum("curamt").sum("sumqty").sum("sumamt")
                .sum("sumunitamt").sum("sumperqty").sum("transinperqty").sum("transinqty").sum("transinprice").sum("transinunitamt").sum("transinamt")
                .sum("purperqty").sum("purqty").sum("purprice").sum("purunitamt").sum("puramt").finish()
                .select("0 id,entryperiod,periodyear,productnum,materialver,auxprop,level,element,subelement,0 material,0 submaterialver,0 subauxprop,entrymaterialtype,"
                        + "perqty,curqty,case when curqty=0 then 0 else curamt/curqty end curprice,curunitamt,curamt,transinperqty,transinqty,case when transinqty=0 then 0 "
                        + "else transinamt/transinqty end transinprice,transinunitamt,transinamt,purperqty,purqty,case when purqty=0 then 0 else puramt/purqty end "
                        + "purprice,purunitamt,puramt,entrycurrency,treepath,datatype,sumqty,sumamt,sumunitamt,sumperqty,case when sumqty=0 then 0 "
                        + "else sumamt/sumqty end sumprice,istop");
    }

    /**
     * 根据期间分类计算累计行
     */
    private DataSet getNormalSumRow() {
        // 期间
        DynamicObjectCollection mulperiod = this.getQueryParam().getFilter().getDynamicObjectCollection("mulperiod");
        // 同年期间只和小于当前期间
        List<DataSet> sum = new ArrayList<DataSet>();
        DataSet result = null;
        boolean firstflag = true;
        // The same year-to-date loop as for product rows, over element rows. The result is null
        // when no period is selected, and getNormalDataRow checks for that.
        for (DynamicObject period : mulperiod) {
            QFilter qfperiod = new QFilter("period", "<=", period.getLong("id"));
            qfperiod.and("period.periodyear", "=", period.getInt("periodyear"));
            DataSet perioddata = getPeriodSum(qfperiod, period.getLong("id"));
            if (firstflag) {
                result = perioddata;
            } else {
                sum.add(perioddata);
            }
            firstflag = false;
        }
        if (sum.size() > 0 && result != null) {
            return result.union(sum.toArray(new DataSet[0]));
        }
        return result;
    }

    /**
     * 累计行数据
     */
    private DataSet getPeriodSum(QFilter qfperiod, Long periodid) {
        // 基础数据准备
        List<QFilter> filters = this.getQFilter();
        // The level conditions match those in queryData, so cumulative element rows cover the same
        // tree depth as the current rows.
        int displaylevel = this.getQueryParam().getFilter().getInt("displaylevel");
        if (displaylevel != 0) {
            filters.add(new QFilter("entryentity.level", "<=", displaylevel));
        }
        filters.add(new QFilter("entryentity.level", ">", 0));
        filters.add(qfperiod);
        /**所选期间年度范围内的期间条件*/
        QFilter periodFilter = getPeriodFilter();
        if (periodFilter != null) {
            filters.add(periodFilter);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("dd", "sca_costrecovry", "id,period.periodyear as periodyear,"
                        + "material as productnum,materialver as materialver,auxprop,concat('',entryentity.level) as level,"
                        + "entryentity.element.name as element,entryentity.subelement.name as subelement,"
                        + "entryentity.submaterial as material,entryentity.submaterialver as submaterialver "
                        + ",entryentity.submaterialauxprop as subauxprop,entryentity.submaterial.group.name as entrymaterialtype,"
                        + "headqty,entryentity.qty as sumqty,entryentity.amount as sumamt,"
                        + "currency as entrycurrency,entryentity.treepath as treepath",
                filters.toArray(new QFilter[0]), null);
        // As in getNormalDataRow, header quantities are added once per document, here per product
        // over the whole period range.
        DataSet productQty = dataSet.copy().groupBy(new String[]{"id", "productnum", "materialver", "auxprop", "headqty"}).finish()
                .groupBy(new String[]{"productnum", "materialver", "auxprop"}).sum("headqty").finish();
        dataSet = dataSet.groupBy(new String[]{"productnum", "materialver", "periodyear", "material", "submaterialver",
                "subauxprop", "entrymaterialtype", "auxprop", "level", "element", "subelement", "entrycurrency", "treepath"}).sum("sumqty").sum("sumamt").sum("headqty").finish();
        dataSet = dataSet.removeFields(new String[]{"headqty"});
        dataSet = dataSet.join(productQty, JoinType.LEFT).on("productnum", "productnum")
                .on("materialver", "materialver").on("auxprop", "auxprop")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"headqty"}).finish();
        // The results are tagged with the selected period id. Example: sumqty 300, sumamt 900 and
        // headqty 150 give sumperqty 2, sumprice 3 and sumunitamt 6.
        dataSet = dataSet.select("1 id,productnum,materialver,entrymaterialtype,auxprop,level,element,subelement," + periodid
                + "L as entryperiod,material,submaterialver,subauxprop,"
                + "periodyear,entrycurrency,treepath,"
                + "case when headqty = 0 then 0 else sumqty/headqty end sumperqty,sumqty,"
                + "case when sumqty = 0 then 0 else sumamt/sumqty end sumprice,case when headqty = 0 then 0 "
                + "else sumamt/headqty end sumunitamt,sumamt,'0' as datatype");
        return dataSet;
    }

    private DataSet calcPeriodSum(DataSet dataset) {
        dataset.copy();
        RowMeta rowMeta = dataset.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Object[]> listdataset = new ArrayList<>(16);
        while (dataset.hasNext()) {
            Row row = dataset.next();
            Object[] rowData = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                rowData[i] = val;
            }
            listdataset.add(rowData);
        }
        for (int i = 0; i < listdataset.size(); i++) {
            for (int j = 0; j < listdataset.size(); j++) {

            }
        }
        return null;
    }

    private QFilter getPeriodFilter() {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
        DynamicObjectCollection mulperiod = filterInfo.getDynamicObjectCollection("mulperiod");
        // The years of all selected periods are collected, so the filter spans every chosen year.
        Set<Integer> collect = mulperiod.stream().map(a -> a.getInt("periodyear")).collect(Collectors.toSet());

        // The period type comes from appnum and the first selected cost account, so at least one
        // cost account must be selected.
        QFilter period = StartCostHelper.getPeriodTypeFilter(filterInfo.getString("appnum"), (Long) costaccount.get(0).getPkValue());
        period.and(new QFilter("periodyear", "in", collect));

        DataSet periods = QueryServiceHelper.queryDataSet("aa", "bd_period", "id", period.toArray(), null);
        HashSet<Long> set = new HashSet<>();
        while (periods.hasNext()) {
            set.add(periods.next().getLong("id"));
        }
        // An empty result returns null, and callers then add no period condition.
        if (set.size() > 0) {
            return new QFilter("period", "in", set);
        }
        return null;
    }

    /**
     * 前置准备工作
     */
    private void init(Map<String, Object> params) {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        params.put("onlysumrow", filterInfo.getBoolean("onlysumrow"));
        params.put("onlymaterialtype", filterInfo.getBoolean("onlymaterialtype"));
        params.put("topsumrow", filterInfo.getBoolean("topsumrow"));
        // The notQuery flag only needs to be present in params; its value is not read.
        if(filterInfo.containProp("notQuery")){
        	params.put("notQuery", "true");
        }
        // 根据分类查询数据范围,提前把数据放进线程变量
        this.materialInGroupIdSet.remove();
        DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // The group material set is filled when material types are given or a standard other than
        // the fixed id is chosen; otherwise the thread-local stays empty and getQFilter adds no
        // group condition.
        if (materialtype != null || (materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L)) {
            Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialtype, false, materialgrpstd, true);
            this.materialInGroupIdSet.set(materialIds);
        }

    }


    /**
     * 获取基础数据的过滤条件
     */
    private List<QFilter> getQFilter() {
        // 初始化过滤条件
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        // A new list is built on every call, because callers append their own period and level
        // conditions to it.
        List<QFilter> list = new ArrayList<>();
        DynamicObjectCollection org = filterInfo.getDynamicObjectCollection("org");
        if (org != null) {
            Set<Long> orgSet = org.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("org", "in", orgSet));
        }
        DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
        if (costaccount != null) {
            Set<Long> accSet = costaccount.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("costaccount", "in", accSet));
        }
        DynamicObjectCollection prodorg = filterInfo.getDynamicObjectCollection("prdorg");
        if (prodorg != null) {
            Set<Long> prodorgSet = prodorg.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("manuorg", "in", prodorgSet));
        }
        // 库存组织
        DynamicObjectCollection storageorgunitCol = filterInfo.getDynamicObjectCollection("storageorgunit");
        if (!CadEmptyUtils.isEmpty(storageorgunitCol)) {
            // Storage organizations are read through getLong("id"), while the other collections
            // use the primary key.
            Set<Long> storgSet = storageorgunitCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            list.add(new QFilter("storageorgunit", "in", storgSet));
        }
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        if (!CollectionUtils.isEmpty(mulproduct)) {
            Set<Long> collect = mulproduct.stream().map(a -> (Long) a.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("material", "in", collect));
        }

        // An explicit material selection takes precedence; the group material set from init is
        // used only when no materials are selected.
        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        if (!CollectionUtils.isEmpty(mulmaterial)) {
            Set<Long> collect = mulmaterial.stream().map(a -> (Long) a.getPkValue()).collect(Collectors.toSet());
            list.add(new QFilter("entryentity.submaterial", "in", collect));
        } else if (this.materialInGroupIdSet.get() != null) {
            list.add(new QFilter("entryentity.submaterial", "in", this.materialInGroupIdSet.get()));
        }
        return list;
    }
}
