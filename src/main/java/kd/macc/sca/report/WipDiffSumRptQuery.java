/*
 * Builds the rows of a work-in-process difference report from cost calculation results. query runs
 * a fixed pipeline: it turns the report filter into a QFilter and records the currency, then loads
 * calculation entries and optionally collapses material-level detail. It then attaches each cost
 * object's base unit, regroups the rows and left-joins a separately summed update-difference
 * amount. Next it labels subtotal rows, left-joins production order data by source bill number and
 * row, and lets count fill in units, material keys and business status. The rows are then rebuilt
 * against getRowMeta, so count and getRowMeta must agree on field order, and the isshowdetail flag
 * decides throughout whether material, matversion and auxpty exist as columns.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.report.helper.ScaRptHelper;

/**
 * 未完工差异统计表 (WIP差异统计表)
 */
public class WipDiffSumRptQuery extends AbstractReportListDataPlugin {
    /**
     * Set by getQFilter from the currency filter item and spliced as a literal into the SQL from
     * getSelectFields, so getQFilter must run first; a null value becomes the SQL literal null.
     */
    private Long currencyId;
    // 小计行标识
    private final String total = ResManager.loadKDString("小计", "WipDiffSumRptQuery_0", "macc-sca-report",
            new Object[0]);
    /**
     * Production order columns copied into each report row; material, unit and bizstatus are
     * renamed so they do not collide with report columns, and these names must match the
     * addNullField list in queryManuBill so both branches yield the same row shape.
     */
    private static String[] manuSelectFields = new String[]{"prodorg", "transactiontype", "billstatus","material as manumaterial","unit as manuunit",
    		"qty","planstatus","entrytaskstatus","bizstatus as manubizstatus","inbillqty","surplusqty","transmittime","startworktime","endworktime","closetime"};
    /**
     * Output columns of unionUnitDataSet; unit is the only one taken from the joined cost object
     * unit data, and columns not listed here, such as difftype and entrybizstatus, are dropped at
     * that step.
     */
    private static String[] SELECTED_FIELDS = new String[]{"entryperiod", "entrycostcenter", "entrycostcentername", "entrycostobject","manubill","manuentryseq",
            "entrycostobjectname", "orderbyfield", "unit", "elementid", "element", "subelement", "material", "matversion",  "auxpty",
            "pdstartqty", "pdstartamount", "pdcurrqty", "pdcurramount", "pdcompqty", "pdcompanount", "pdendqty", "pdendamount",
            "totalqty", "totalamount", "stdqty", "stdamount", "diff", "diffqty", "diffamount", "totalupdatediff"};

    /**
     * Steps run in a fixed order because each SQL step reads columns produced by the one before,
     * and the final rows must match getRowMeta.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 查询过滤条件
        QFilter filter = getQFilter(reportQueryParam);
        ORM orm = ORM.create();
        String algoKey = this.getClass().getName() + ".query";
        String selectFields = getQueryFields();
        // One row per calculation entry, carrying header fields such as period and cost object,
        // named as in getQueryFields.
        DataSet dataSet = orm.queryDataSet(algoKey, "sca_calcresult", selectFields, new QFilter[]{filter});
        Boolean isShowDetail = isShowDetail(reportQueryParam);
        // copy() leaves dataSet unconsumed for the main pipeline; only entries with difftype '3'
        // contribute to curupdatediff, which is pdcurramount under another name.
        DataSet dataSet_update = dataSet.copy().filter("difftype = '3'");
        // Summed per the same eight keys used in the later join, so each result can match at most
        // one main row.
        dataSet_update = dataSet_update.groupBy(new String[]{"entryperiod", "entrycostcenter", "entrycostobject", "elementid", "subelement", "material", "matversion", "auxpty"}).sum("curupdatediff").finish();
        if (!isShowDetail) {
            // Without detail, material keys are collapsed and set to 0L so they line up with the
            // zeros getGroupData writes into the main rows.
            dataSet_update = dataSet_update.groupBy(new String[]{"entryperiod", "entrycostcenter", "entrycostobject", "elementid", "subelement"}).sum("curupdatediff").finish().select("entryperiod,entrycostcenter,entrycostobject,elementid,subelement,0L material,0L matversion,0L auxpty,curupdatediff");
        }
        // Adds one row per period, cost center and cost object with null element and subelement,
        // carrying the cost object's total; for example subelement sums of 30 and 12 give 42.
        DataSet dataSet_update_sum = dataSet_update.groupBy(new String[]{"entryperiod", "entrycostcenter", "entrycostobject"}).sum("curupdatediff").finish().select("entryperiod,entrycostcenter,entrycostobject,null as elementid,null subelement,0L material,0L matversion,0L auxpty,curupdatediff");
        // union needs matching column order and types, which is why both selects list the eight
        // keys and curupdatediff in the same order.
        dataSet_update = dataSet_update.union(dataSet_update_sum);
        // Collapse material keys if needed, attach the unit, then regroup and build orderbyfield;
        // mergeDataSet relies on the unit column added just before it.
        dataSet = getGroupData(dataSet,isShowDetail);
        dataSet = unionUnitDataSet(dataSet);
        dataSet = mergeDataSet(dataSet);
        // The left join keeps every main row; where no update row matches all eight keys,
        // curupdatediff is null, and only curupdatediff is taken from the right side.
        dataSet = dataSet.join(dataSet_update,JoinType.LEFT).on("entryperiod","entryperiod").on("entrycostcenter","entrycostcenter").on("entrycostobject","entrycostobject")
                .on("elementid","elementid").on("subelement","subelement").on("material","material").on("matversion","matversion").on("auxpty","auxpty").select(dataSet.getRowMeta().getFieldNames(), new String[]{"curupdatediff"}).finish();
        // 标记小计行并生成排序序号
        dataSet = dataSet.executeSql(getSelectFields(isShowDetail));
        // Adds the production order columns described by manuSelectFields.
        dataSet = queryManuBill(dataSet);
        // 补充物料、单位及业务状态
        List<Object[]> dataList = count(dataSet,isShowDetail,reportQueryParam);
        // Each Object[] from count is read positionally against getRowMeta(isShowDetail); the
        // later ordering puts entryseq 1 (subtotal) before entryseq 2 within each cost object.
        dataSet = Algo.create("macc.sca.CalcAllItemQueryPlugin").createDataSet(dataList.iterator(), getRowMeta(isShowDetail));
        // 根据成本对象分组排序
        return dataSet.orderBy(new String[]{"entrycostobject desc","entryseq", "subelement asc"});
    }

    /**
     * Makes two passes: the first collects ids for three lookups, which are business status per
     * cost object in the filtered cost account, material keys of cost objects with a subtotal row,
     * and element classification. The second copies each row into an array in getRowMeta order,
     * overriding a few fields.
     */
    protected List<Object[]> count(DataSet dataSet,Boolean isShowDetail,ReportQueryParam reportQueryParam) {
        List<Object[]> dataList = new ArrayList<>();
        Set<Long> costObjectIds = new HashSet<>();
        Set<Long> allCostObjectIds = new HashSet<>(16);
        Set<Long> elementIds = new HashSet<>();
        // Iterating a copy leaves dataSet available for the second pass.
        for (Iterator<Row> curRows = dataSet.copy().iterator(); curRows.hasNext();) {
            Row row = curRows.next();
            elementIds.add(row.getLong("elementid"));
            // Subtotal rows are recognized by the label getSelectFields wrote, so this comparison
            // depends on that same localized text.
            if (total.equals(row.getString("subelement"))) {
                costObjectIds.add(row.getLong("entrycostobject"));
            }
            allCostObjectIds.add(row.getLong("entrycostobject"));
        }
        FilterInfo filterInfo = reportQueryParam.getFilter();
        QFilter costObjectQf = new QFilter("costobject", "in", allCostObjectIds);
        // Uses the same cost account filter value as getQFilter, so status comes from the account
        // the report was run for.
        QFilter costAccountQf = new QFilter("costaccount", "=", getFilterItemValue(filterInfo, "costaccount"));
        DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount",
                "costobject,bizstatus", new QFilter[]{costObjectQf,costAccountQf});
        Map<Long, String> bizStatusMap = new HashMap<>(16);
        allCostObjectIds.clear();
        for (DynamicObject costObjectAccount : costObjectAccounts) {
            // A cost object returned in several account rows keeps the status read last.
            bizStatusMap.put(costObjectAccount.getLong("costobject"), costObjectAccount.getString("bizstatus"));
        }
        // bomversion is aliased to matversion so the row loop can call getLong with the report
        // field name directly.
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id,material,bomversion matversion,auxpty", new QFilter[]{new QFilter("id", "in", costObjectIds)});
        QFilter elementNameFilter = new QFilter("id", "in", elementIds);
        QFilter elementTypeFilter = new QFilter("type", "in", Arrays.asList("003", "004"));
        DynamicObjectCollection element = QueryServiceHelper.query("cad_element", "id", new QFilter[]{elementNameFilter, elementTypeFilter});
        Set<Long> existsElementIds = new HashSet<>();
        element.forEach(item -> existsElementIds.add(item.getLong("id")));
        // existsEleIds keeps those type 003/004 elements that have a resource rate with calc basis
        // 001; together with existsElementIds it selects the unit fallback below.
        DynamicObjectCollection resource = QueryServiceHelper.query("cad_resourcerate", "element", new QFilter[]{new QFilter("element", "in", existsElementIds), new QFilter("calcbasis", "=", "001")});
        Set<Long> existsEleIds = new HashSet<>();
        resource.forEach(item -> existsEleIds.add(item.getLong("element")));
        RowMeta rowMeta = getRowMeta(isShowDetail);
        Field[] fields = rowMeta.getFields();
        DynamicObject curCostObject = null;
        for (Iterator<Row> newRow = dataSet.iterator();newRow.hasNext();){
            Row row = newRow.next();
            // Non-subtotal rows get null here, so their material keys pass through; a subtotal
            // whose cost object was not found also keeps its own values.
            curCostObject = total.equals(row.getString("subelement")) ? getCurCostObject(row.getLong("entrycostobject"),costObjects) : null;
            Object[] rowData = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                switch (name) {
                    // These cases only arise in detail mode, because getRowMeta adds the three
                    // fields only then.
                    case "material":
                    case "matversion":
                    case "auxpty":
                        if (curCostObject != null) {
                            val = curCostObject.getLong(name);
                        }
                        break;
                    case "unit":
                        Long elementId = row.getLong("elementid");
                        // Fallback for rows without a unit: an element in both sets gets 9, one
                        // only in existsElementIds gets 11, and rows with other elements keep
                        // null.
                        if (val == null && existsElementIds.contains(elementId) && existsEleIds.contains(elementId)) {
                            val = 9L;
                            break;
                        }
                        if (val == null && existsElementIds.contains(elementId) && !existsEleIds.contains(elementId)) {
                            val = 11L;
                        }
                        break;
                    case "entrybizstatus":
                        // A cost object with no account record in the filtered cost account
                        // defaults to status "A".
                        val = (bizStatusMap.containsKey(row.getLong("entrycostobject")) ? bizStatusMap.get(row.getLong("entrycostobject")) : "A");
                        break;
                }
                rowData[i] = val;
            }
            dataList.add(rowData);
        }
        return  dataList;
    }


    /**
     * 根据生产单号关联查询生产订单
     *
     * @param result 报表数据集
     * @return 关联生产订单后的数据集
     */
    private DataSet queryManuBill(DataSet result) {
        // A null data set is returned unchanged.
        if (result != null) {
        	// Bill numbers are read from a copy so result can still be joined afterwards.
        	DataSet copyTradebill = result.copy();
            Set<String> manuIds = new HashSet<>();
            while (copyTradebill.hasNext()) {
                Row bill = copyTradebill.next();
                String manubill = bill.getString("manubill");
                if(StringUtils.isNotEmpty(manubill)) {
                	manuIds.add(manubill);
                }
            }
            // With no source bill numbers there is nothing to join; the null columns give the same
            // row shape as the join branch, so count still finds every field.
            if(manuIds.size()>0) {
            	String manuFactureFields = ScaRptHelper.getManuFactureFields();
            	QFilter filter = new QFilter("billno", "in", manuIds);
            	// The join below expects these helper-supplied fields to include manubill,
            	// manuentryseq and the source names in manuSelectFields.
            	DataSet pom_manufacturebill = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_manufacturebill", "pom_mftorder", manuFactureFields, new QFilter[]{filter}, null);
                // Matching on both bill number and row pairs each cost object with its own order
                // row; rows without a match get null order columns.
                result = result.join(pom_manufacturebill, JoinType.LEFT).on("manubill", "manubill").on("manuentryseq","manuentryseq").select(result.getRowMeta().getFieldNames(),manuSelectFields).finish();
            } else {
                result = result.addNullField(new String[]{"prodorg", "transactiontype", "billstatus", "manumaterial", "manuunit", "qty", "planstatus",
                        "entrytaskstatus", "manubizstatus", "inbillqty", "surplusqty", "transmittime", "startworktime", "endworktime", "closetime"});
            }
        }
        return result;
    }

    /**
     * Linear search that returns null when the id is absent; it runs once per subtotal row, so
     * cost grows with rows times cost objects.
     */
    private DynamicObject getCurCostObject(Long costObjectId, DynamicObjectCollection costObjects) {
        for (DynamicObject cost : costObjects) {
            if (costObjectId.equals(cost.getLong("id"))) {
                return cost;
            }
        }
        return null;
    }

    protected RowMeta getRowMeta(Boolean isShowDetail) {
        List<Field> field = getRowMetaField(isShowDetail);
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Defines the final column order; count fills arrays by position from this list, and the three
     * material columns exist only in detail mode, as in getSelectFields.
     */
    protected List<Field> getRowMetaField(Boolean isShowDetail) {
    	List<Field> field = new ArrayList<>(33);
        field.add(new Field("prodorg", DataType.LongType));
        field.add(new Field("manubill", DataType.StringType));
        field.add(new Field("transactiontype", DataType.LongType));
        field.add(new Field("billstatus", DataType.StringType));
        field.add(new Field("manumaterial", DataType.LongType));
        field.add(new Field("manuunit", DataType.LongType));
        field.add(new Field("qty", DataType.BigDecimalType));
        field.add(new Field("planstatus", DataType.StringType));
        field.add(new Field("entrytaskstatus", DataType.StringType));
        field.add(new Field("manubizstatus", DataType.StringType));
        field.add(new Field("inbillqty", DataType.BigDecimalType));
        field.add(new Field("surplusqty", DataType.BigDecimalType));
        field.add(new Field("startworktime", DataType.DateType));
        field.add(new Field("transmittime", DataType.DateType));
        field.add(new Field("endworktime", DataType.DateType));
        field.add(new Field("closetime", DataType.DateType));
        field.add(new Field("entrycurrency", DataType.LongType));
        field.add(new Field("entryperiod", DataType.StringType));
        field.add(new Field("entrycostcenter", DataType.LongType));
        field.add(new Field("entrycostcentername", DataType.StringType));
        field.add(new Field("entrycostobject", DataType.LongType));
        field.add(new Field("entrybizstatus", DataType.StringType));
        field.add(new Field("entrycostobjectname", DataType.StringType));
        field.add(new Field("orderbyfield", DataType.StringType));
        field.add(new Field("unit", DataType.LongType));
        field.add(new Field("elementid", DataType.LongType));
        field.add(new Field("element", DataType.StringType));
        field.add(new Field("subelement", DataType.StringType));
        if (isShowDetail) {
            field.add(new Field("material", DataType.LongType));
            field.add(new Field("matversion", DataType.LongType));
            field.add(new Field("auxpty", DataType.LongType));
        }
        field.add(new Field("pdstartqty", DataType.BigDecimalType));
        field.add(new Field("pdstartamount", DataType.BigDecimalType));
        field.add(new Field("pdcurrqty", DataType.BigDecimalType));
        field.add(new Field("pdcurramount", DataType.BigDecimalType));
        field.add(new Field("pdcompqty", DataType.BigDecimalType));
        field.add(new Field("pdcompanount", DataType.BigDecimalType));
        field.add(new Field("pdendqty", DataType.BigDecimalType));
        field.add(new Field("pdendamount", DataType.BigDecimalType));
        field.add(new Field("totalqty", DataType.BigDecimalType));
        field.add(new Field("totalamount", DataType.BigDecimalType));
        field.add(new Field("stdqty", DataType.BigDecimalType));
        field.add(new Field("stdamount", DataType.BigDecimalType));
        field.add(new Field("diff", DataType.BigDecimalType));
        field.add(new Field("diffqty", DataType.BigDecimalType));
        field.add(new Field("diffamount", DataType.BigDecimalType));
        field.add(new Field("totalupdatediff", DataType.BigDecimalType));
        field.add(new Field("entryseq", DataType.IntegerType));
        field.add(new Field("curupdatediff", DataType.BigDecimalType));
        return field;
    }

    /**
     * entrybizstatus and orderbyfield are placeholders filled later; entryentity.diff feeds both
     * diff and diffamount, pdcurramount also feeds curupdatediff, and difftype is kept only for
     * the filter in query.
     */
    private String getQueryFields() {
        return "period.name AS entryperiod,costcenter.id AS entrycostcenter,costcenter.name AS entrycostcentername,costobject AS entrycostobject,costobject.srcbillnumber as manubill,costobject.srcbillrow as manuentryseq,'' entrybizstatus,costobject.name AS entrycostobjectname,' ' AS orderbyfield,entryentity.element.id AS elementid,entryentity.element.name AS element,entryentity.subelement.name AS subelement," +
                "entryentity.material AS material,entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdstartqty AS pdstartqty,entryentity.pdstartamount AS pdstartamount,entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,entryentity.pdcompqty AS pdcompqty,entryentity.pdcompanount AS pdcompanount,entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount,entryentity.totalqty AS totalqty,entryentity.totalamount AS totalamount,entryentity.stdqty AS stdqty,entryentity.stdamount AS stdamount,entryentity.diff AS diff,entryentity.difftype as difftype,entryentity.diffqty AS diffqty,entryentity.diff AS diffamount,entryentity.costupdatediffamt AS totalupdatediff,entryentity.pdcurramount as curupdatediff";
    }

    /**
     * Consumes the data set it is given while collecting ids, so the caller passes a copy; the
     * result pairs each cost object with its material's base unit.
     */
    private DataSet getCostObjectUnit(DataSet data) {
        String algoKey = this.getClass().getName() + ".getCostObjectUnit";
        Set<Long> costObjectIds = new HashSet<>();
        for (Iterator<Row> it = data.iterator(); it.hasNext(); ) {
            Row row = it.next();
            costObjectIds.add(row.getLong("entrycostobject"));
        }
        return QueryServiceHelper.queryDataSet(algoKey, "cad_costobject", "id costobject,material.baseunit.id unit", new QFilter[]{new QFilter("id", "in", costObjectIds)}, null);
    }

    /**
     * In detail mode rows pass through untouched; otherwise entries differing only in material,
     * matversion or auxpty are summed into one row with those keys set to 0, e.g. diffs 5 and 7
     * become 12.
     */
    private DataSet getGroupData(DataSet data, Boolean isShowDetail) {
        if (isShowDetail) {
            return data;
        }
        String strSql = "select entryperiod,entrycostcenter,entrycostcentername,entrycostobject,manubill,manuentryseq,'' entrybizstatus,entrycostobjectname,orderbyfield,elementid,element,subelement,0 AS material,0 AS matversion,0 AS auxpty," +
                "sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,sum(totalqty) AS totalqty," +
                "sum(totalamount) AS totalamount,sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff,sum(diffqty) AS diffqty,sum(diffamount) AS diffamount,sum(totalupdatediff) AS totalupdatediff " +
                "group by entryperiod,entrycostcenter,entrycostcentername,entrycostobject,manubill,manuentryseq,entrycostobjectname,orderbyfield,elementid,element,subelement,material,matversion,auxpty";
        return data.executeSql(strSql);
    }

    /**
     * The id scan uses a copy so data can still be joined; the left join keeps rows whose cost
     * object has no unit, leaving unit null.
     */
    private DataSet unionUnitDataSet(DataSet data) {
        DataSet costObject = data.copy();
        costObject = getCostObjectUnit(costObject);
        return data.leftJoin(costObject).on("entrycostobject", "costobject").select(SELECTED_FIELDS).finish();
    }

    /**
     * Rows with null subelement become subtotals, receiving the label and entryseq 1, while other
     * rows get 2. With detail, unit stays on subtotals and on rows with material > 0; without
     * detail it stays only on subtotals, and the material columns are omitted.
     */
    private String getSelectFields(Boolean isShowDetail) {
        if (isShowDetail) {
            return "select " + this.currencyId + " AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,entrycostcentername,entrycostobject,manubill,manuentryseq,entrycostobjectname,orderbyfield," +
                    "case when subelement is null then unit when material > 0 then unit else null end unit," +
                    "elementid,element,case when subelement is null then '" + this.total + "' else subelement end subelement,material,matversion,auxpty,case when subelement is null then 1 else 2 end entryseq,pdstartqty,pdstartamount,pdcurrqty," +
                    "pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalqty,totalamount,stdqty,stdamount,diff,diffqty,diffamount,totalupdatediff,curupdatediff";
        }
        return "select " + this.currencyId + " AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,entrycostcentername,entrycostobject,manubill,manuentryseq,entrycostobjectname,orderbyfield," +
                "case when subelement is null then unit else null end unit,"+
                "elementid,element,case when subelement is null then '" + this.total + "' else subelement end subelement,case when subelement is null then 1 else 2 end entryseq,pdstartqty,pdstartamount,pdcurrqty," +
                "pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalqty,totalamount,stdqty,stdamount,diff,diffqty,diffamount,totalupdatediff,curupdatediff";
    }

    /**
     * Sums measures again over all descriptive keys, now including unit, and rebuilds orderbyfield
     * by concatenating period, cost center name, cost object name and subelement; entrybizstatus
     * is re-added as an empty string because SELECTED_FIELDS dropped it.
     */
    private DataSet mergeDataSet(DataSet dataSet) {
        String strSql = "select entryperiod,entrycostcenter,entrycostcentername,entrycostobject,manubill,manuentryseq,'' entrybizstatus,entrycostobjectname,(entryperiod + entrycostcentername + entrycostobjectname + subelement) AS orderbyfield," +
                "unit,elementid,element,subelement,material,matversion,auxpty,sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount," +
                "sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,sum(totalqty) AS totalqty,sum(totalamount) AS totalamount," +
                "sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff,sum(diffqty) AS diffqty,sum(diffamount) AS diffamount,sum(totalupdatediff) AS totalupdatediff " +
                "group by entryperiod,entrycostcenter,entrycostcentername,entrycostobject,manubill,manuentryseq,entrycostobjectname,orderbyfield,unit,elementid,element,subelement,material,matversion,auxpty";
        return dataSet.executeSql(strSql);
    }

    /**
     * Returns the raw filter value cast to Boolean, or null when the item or its value is missing.
     */
    private Boolean isShowDetail(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        return (Boolean)getFilterItemValue(filterInfo, "isshowdetail");
    }

    /**
     * Org, cost account and period are always applied; cost center, cost object, status, source
     * bill number and subelement are applied only when set.
     */
    private QFilter getQFilter(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = null;
        value = getFilterItemValue(filterInfo, "org");
        QFilter filter = new QFilter("org", "=", value);
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "=", value));
        // Side effect read later by getSelectFields.
        this.currencyId = (Long)getFilterItemValue(filterInfo, "currency");
        value = getFilterItemValue(filterInfo, "period");
        // "in" because the period value may be a list of primary keys built by getFilterItemValue.
        filter.and(new QFilter("period", "in", value));
        value = getFilterItemValue(filterInfo, "costcenter");
        if (value != null) {
            filter.and(new QFilter("costcenter", "in", value));
        }
        value = getFilterItemValue(filterInfo, "costobject");
        String bizstatus = (String)getFilterItemValue(filterInfo, "bizstatus");
        // With both cost object and status set, the chosen ids are narrowed to those with that
        // status; with only status, all matching cost objects are used. An empty result becomes an
        // equality on 0L instead of an empty in-list.
        if (value != null) {
            if (!kd.bos.orm.util.StringUtils.isEmpty(bizstatus)) {
                value = filterCostObjectByBizStatus(value, bizstatus);
            }
            if (CollectionUtils.isEmpty((List)value)) {
                filter.and(new QFilter("costobject", "=", 0L));
            } else {
                filter.and(new QFilter("costobject", "in", value));
            }
        } else if (!kd.bos.orm.util.StringUtils.isEmpty(bizstatus)) {
            value = filterCostObjectByBizStatus(null, bizstatus);
            if (CollectionUtils.isEmpty((List)value)) {
                filter.and(new QFilter("costobject", "=", 0L));
            } else {
                filter.and(new QFilter("costobject", "in", value));
            }
        }
        value = getFilterItemValue(filterInfo, "pombillno");
        // The text is split on semicolons, so "MO1;MO2" filters source bill numbers MO1 and MO2.
        if (value != null && !"".equals(String.valueOf(value))) {
            filter.and(new QFilter("costobject.srcbillnumber", "in", String.valueOf(value).split(";")));
        }
        value = getFilterItemValue(filterInfo, "headsubelement");
        if (value != null) {
            filter.and(new QFilter("entryentity.subelement", "=", value));
        }
        // These calc type and data type limits apply to every query regardless of the filter.
        filter.and(new QFilter("entryentity.caltype", "in", new String[] { "1", "2", "3", "4", "5" }));
        filter.and(new QFilter("entryentity.datatype", "in", new String[] { "1", "98", "99" }));
        return filter;
    }

    /**
     * Requires billstatus "C"; the status "ALL" widens the match to "A" or "B". Returns a list of
     * id values, empty when nothing matches, so the callers' isEmpty check covers that case.
     */
    private Object filterCostObjectByBizStatus(Object costObjectIds, Object bizstatus) {
        QFilter[] filters = null;
        List<Object> list = new ArrayList<>();
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter bizstatusFilter = new QFilter("bizstatus", "=", bizstatus);
        if (bizstatus != null && "ALL".equals(bizstatus)) {
            bizstatusFilter = new QFilter("bizstatus", "in", new String[] { "A", "B" });
        }
        if (costObjectIds != null) {
            QFilter idFilter = new QFilter("id", "in", costObjectIds);
            filters = new QFilter[] { billstatusFilter, bizstatusFilter, idFilter };
        } else {
            filters = new QFilter[] { billstatusFilter, bizstatusFilter };
        }
        DynamicObjectCollection ids = QueryServiceHelper.query("cad_costobject", "id", filters);
        if (ids.size() > 0) {
           list = ids.stream().map(item -> item.get("id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * Normalizes filter values: a missing item or value gives null, a single entity gives its
     * primary key, an entity collection gives a list of primary keys, and anything else is
     * returned as is.
     */
    private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem == null || filterItem.getValue() == null) {
            return null;
        }
        Object value = filterItem.getValue();
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection values = (DynamicObjectCollection)value;
            return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
        return value;
    }
}
