/*
 * Builds the semi-finished product structure report from sca_halfprdhide. One filter list is built
 * from the report's filter panel and used for two queries: one returns a product-level row per
 * bill and the other returns its component entries with their tree level and path. When a group
 * standard is chosen, both results get their material group replaced, and the components can be
 * collapsed into material groups. Both are then trimmed to the shared column list from
 * getDataField so they can be unioned with per-period subtotals and an organisation grand total.
 * init must run before getCommonQFilter, because it fills the thread-local material set that the
 * filter reads and sets onlymaterialtype, which changes getDataField's columns.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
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
 * 半成品结构表 报表取数查询插件
 *
 */
public class HalfPrdStructureRptQuery extends AbstractReportListDataPlugin {

    /**
     * Set by init from the filter. When true, component rows are merged per material group, and
     * getDataField drops the entrymaterial, entryversion, entryauxprop and baseunit columns.
     */
    private boolean onlymaterialtype = false;

    /**
     * Display level from the filter. A value of 0 adds no level filter, and query then returns
     * only product-level rows and totals.
     */
    private int level = 0;
    //按物料分组后的物料id集合
    private static ThreadLocal<Set<Long>> materialInGroupIdSet = new ThreadLocal<>();

    /**
     * If either query comes back empty, an empty dataset with that result's row meta is returned
     * and nothing further runs. Otherwise the rows are ordered by sort first, so detail and
     * subtotal rows (sort 1) come before grand total rows (sort 2).
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // The currency id is not a filter; it is added to every output row as the constant column
        // entrycurrency.
        long currency = filterInfo.getLong("currency");
        //初始参数
        init(filterInfo);
        //通用的过滤条件
        List<QFilter> qFilterList = getCommonQFilter(filterInfo);
        //查询主产品数据
        DataSet mainProductDataSet = getProductDataSet(qFilterList);
        if(mainProductDataSet.isEmpty()){
            return Algo.create("dataset").createDataSet(new ArrayList<Object[]>(10).iterator(),mainProductDataSet.getRowMeta());
        }
        // Group substitution must happen before showWithMaterialType, which reads
        // entrymaterialtype to build its material-to-group map.
        mainProductDataSet = dealMaterialGroup(mainProductDataSet);
        //查询其他产品数据（正常数据）
        DataSet normalProdDataSet = getNormalDataSet(qFilterList);
        if(normalProdDataSet.isEmpty()){
            return Algo.create("dataset").createDataSet(new ArrayList<Object[]>(10).iterator(),normalProdDataSet.getRowMeta());
        }
        normalProdDataSet = dealMaterialGroup(normalProdDataSet);
        //按物料类别展示
        if (onlymaterialtype){
            normalProdDataSet = showWithMaterialType(normalProdDataSet);
        }
        // Both datasets are reduced to the same ordered column list because union lines rows up
        // column by column.
        mainProductDataSet = mainProductDataSet.select(getDataField());
        normalProdDataSet = normalProdDataSet.select(getDataField());
        // 计算小计和合计
        DataSet periodSum = getPeriodSum(mainProductDataSet.copy()).select(getDataField());
        // The grand total sums the period subtotals per org; for example, subtotals of 100 and 50
        // for two periods give 150.
        DataSet allSum = getAllSum(periodSum).select(getDataField());
        // With no display level, only product-level rows and totals are shown and component rows
        // are left out.
        if(level==0){
            return mainProductDataSet.copy().select(getDataField())
                    .union(new DataSet[]{periodSum, allSum})
                    .addField(currency + "L", "entrycurrency")
                    .orderBy(new String[]{"sort", "period","periodname", "inveorg", "productnumber", "treepath", "element"});
        }
        DataSet resultData = mainProductDataSet.union(new DataSet[]{normalProdDataSet,periodSum, allSum});
        resultData = resultData.addField(currency + "L", "entrycurrency");
        return resultData.orderBy(new String[]{"sort", "period", "periodname","inveorg", "productnumber", "treepath", "element"});
    }

    /**
     * Each filled filter field becomes one QFilter, and empty fields add nothing. Header fields
     * restrict the bill, while entryentity fields restrict which entries the queries return.
     */
    private List<QFilter> getCommonQFilter(FilterInfo filterInfo) {
        List<QFilter> qFilterList = new ArrayList<>(16);

        Long org = filterInfo.getLong("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            qFilterList.add(new QFilter("org", "=", org));
        }

        Long costaccount = filterInfo.getLong("costaccount");
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            qFilterList.add(new QFilter("costaccount", "=", costaccount));
        }

        DynamicObjectCollection headprdorgCol = filterInfo.getDynamicObjectCollection("headprdorg");
        if (!CadEmptyUtils.isEmpty(headprdorgCol)) {
            // Multi-select organisation fields are turned into id sets for an in filter.
            Set<Long> prdSet = headprdorgCol.stream().map(r -> r.getLong("id"))
                .collect(Collectors.toSet());
            qFilterList.add(new QFilter("prdorg", "in", prdSet));
        }
        DynamicObjectCollection storageorgunitCol = filterInfo.getDynamicObjectCollection("headinveorg");
        if (!CadEmptyUtils.isEmpty(storageorgunitCol)) {
            Set<Long> storgSet = storageorgunitCol.stream().map(r -> r.getLong("id"))
                .collect(Collectors.toSet());
            qFilterList.add(new QFilter("storageorgunit", "in", storgSet));
        }

        Long beginperiod = filterInfo.getLong("beginperiod");
        if (!CadEmptyUtils.isEmpty(beginperiod)) {
            qFilterList.add(new QFilter("period", ">=", beginperiod));
        }
        Long endperiod = filterInfo.getLong("endperiod");
        if (!CadEmptyUtils.isEmpty(endperiod)) {
            qFilterList.add(new QFilter("period", "<=", endperiod));
        }
        // 选择产品
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        if (mulproduct != null && mulproduct.size() > 0) {
            Set<Long> collect = mulproduct.stream().map(a -> (Long)a.getPkValue())
                .collect(Collectors.toSet());
            qFilterList.add(new QFilter("material", "in", collect));
        }
        // 选择物料
        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        // A chosen material list takes precedence over the group set. If neither is present, no
        // submaterial filter is added, and the group set from init is used as is, even when empty.
        if (mulmaterial != null && mulmaterial.size() > 0) {// 优先选择物料，物料类别不生效
            Set<Long> collect = mulmaterial.stream()
                .map(a -> (Long)a.getPkValue())
                .collect(Collectors.toSet());
            qFilterList.add(new QFilter("entryentity.submaterial", "in", collect));
        }else if(materialInGroupIdSet.get()!=null){
            qFilterList.add(new QFilter("entryentity.submaterial","in",materialInGroupIdSet.get()));
        }
        // 展示层次
        if(filterInfo.getInt("displaylevel")!=0){
            // A display level of n keeps entries whose level is at most n; for example, 2 keeps
            // levels 1 and 2.
            qFilterList.add(new QFilter("entryentity.level", "<=", filterInfo.getInt("displaylevel")));
        }
        // 查询范围
        if("B".equals(filterInfo.getString("query"))){
            // Query scope B keeps leaf entries only.
            qFilterList.add(new QFilter("entryentity.isleaf", "=", true));
        }
        return qFilterList;
    }
    /**
     * Each row gets element 0, quantities of 1, the bill total as amount, colour A and an empty
     * tree path, so after sorting it comes before its components. Filters on entryentity fields
     * can yield the same header values several times, and grouping on every field keeps one row
     * per distinct combination.
     */
    private DataSet getProductDataSet(List<QFilter> qFilterList) {
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("prdorg");
        strJoiner.add("storageorgunit inveorg");
        strJoiner.add("period");
        strJoiner.add("period.name periodname");
        strJoiner.add("material product");
        strJoiner.add("material.number productnumber");
        strJoiner.add("materialversion");
        strJoiner.add("auxprop");
        strJoiner.add("1L as headqty");
        strJoiner.add("totalamount");
        strJoiner.add("0L as element");
        // Display texts are loaded through ResManager, so the localised label is part of the
        // select expression itself.
        strJoiner.add(ResManager.loadKDString("'物料' as elementname","HalfPrdStructureRptQuery_0","macc-sca-report",new Object[0]));
        strJoiner.add("0L as subelement");
        strJoiner.add(ResManager.loadKDString("'产品级' as subelementname","HalfPrdStructureRptQuery_1","macc-sca-report",new Object[0]));
        strJoiner.add("material as entrymaterial");
        strJoiner.add("material.group as entrymaterialtype");
        strJoiner.add("materialversion as entryversion");
        strJoiner.add("auxprop as entryauxprop");
        strJoiner.add("material.baseunit as baseunit");
        strJoiner.add("1L as qty");
        strJoiner.add("totalamount as amount");
        strJoiner.add(ResManager.loadKDString("'产品级' as level","HalfPrdStructureRptQuery_2","macc-sca-report",new Object[0]));
        strJoiner.add("'' as treepath");
        strJoiner.add("'A' as colour");
        strJoiner.add("1L as sort");
        //按全部字段分组，去除重复行
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#getProductDataSet()",
            "sca_halfprdhide", strJoiner.toString(),qFilterList.toArray(new QFilter[0]), null);
        return dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
    }

    /**
     * Returns one row per bill entry. Each row carries the header columns next to the entry's
     * element, sub-material, quantity, amount, level and tree path, with colour B marking it as a
     * component row.
     */
    private DataSet getNormalDataSet(List<QFilter> qFilterList) {
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("prdorg");
        strJoiner.add("storageorgunit inveorg");
        strJoiner.add("period");
        strJoiner.add("period.name periodname");
        strJoiner.add("material product");
        strJoiner.add("material.number productnumber");
        strJoiner.add("materialversion");
        strJoiner.add("auxprop");
        strJoiner.add("1L as headqty");// 产品级数量也为1
        strJoiner.add("totalamount");
        strJoiner.add("entryentity.element as element");
        strJoiner.add("entryentity.element.name as elementname");
        strJoiner.add("entryentity.subelement as subelement");
        strJoiner.add("entryentity.subelement.name as subelementname");
        strJoiner.add("entryentity.submaterial as entrymaterial");
        strJoiner.add("entryentity.submaterial.group as entrymaterialtype");
        strJoiner.add("entryentity.submaterialversion as entryversion");
        strJoiner.add("entryentity.submaterialauxprop as entryauxprop");
        strJoiner.add("entryentity.submaterial.baseunit.id as baseunit");
        strJoiner.add("entryentity.qty as qty");
        strJoiner.add("entryentity.amount as amount");
        strJoiner.add("entryentity.level as level");
        strJoiner.add("entryentity.treepath as treepath");
        strJoiner.add("'B' as colour");
        strJoiner.add("1L as sort");
        // After the query, level is rewritten as a string with one leading dash per level for
        // levels 1 to 9; for example, 3 becomes ---3. Any other level is the bare number. This
        // string form matches the text level of the product rows in the union.
        DataSet normalData = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#getNormalDataSet", "sca_halfprdhide",
            strJoiner.toString(), qFilterList.toArray(new QFilter[0]), null);
        //将层次换为字符表示。
        normalData = normalData.select("org,prdorg,inveorg,period,periodname,product,productnumber,materialversion,auxprop,headqty,totalamount,element,elementname,subelement,subelementname,entrymaterial,entrymaterialtype,entryversion,entryauxprop,baseunit,qty,amount," +
            "case when level=1 then concat('-',cast(level as String)) when level=2 then concat('--',cast(level as String)) when level=3 then concat('---',cast(level as String)) when level=4 then concat('----',cast(level as String)) when level=5 then concat('-----',cast(level as String)) when level=6 then concat('------',cast(level as String)) when level=7 then concat('-------',cast(level as String)) when level=8 then concat('--------',cast(level as String)) when level=9 then concat('---------',cast(level as String))  else concat('',cast(level as String)) end level" +
            ",treepath,colour,sort");
        return normalData;
    }
    // 初始化流程中参数设置
    private void init(FilterInfo filterInfo) {
        // The thread-local is cleared on every run so that a material set left by an earlier query
        // on the same thread is not reused.
        onlymaterialtype = filterInfo.getBoolean("onlymaterialtype");
        level = filterInfo.getInt("displaylevel");
        //重置threadLocal
        materialInGroupIdSet.remove();

        DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // A group material set is built when material groups were picked, or when a group standard
        // whose id differs from the fixed id was chosen. Otherwise the thread-local stays empty
        // and getCommonQFilter adds no group filter.
        if(materialtype!=null||(materialgrpstd!=null&&materialgrpstd.getLong("id")!=730148448254487552L)){

            Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialtype, false, materialgrpstd, true);
            //即使没找到对应的物料id也要设置，否则就会查到全部物料的数据
            materialInGroupIdSet.set(materialIds);
        }
    }

    /**
     * Replaces entrymaterialtype with each material's group under the chosen standard, using a
     * left join on entrymaterial; materials with no match get 0. Empty input, no standard, or the
     * fixed standard id return the dataset unchanged.
     */
    private DataSet dealMaterialGroup(DataSet resultDs){
        FilterInfo filterInfo = getQueryParam().getFilter();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        if(!resultDs.isEmpty()&&materialgrpstd!=null&&materialgrpstd.getLong("id")!=730148448254487552L){
            //获取物料对应物料类别的商品dataset
            DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
            List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
            fieldNames.remove("entrymaterialtype");
            // The old column is removed and the computed one appended, so entrymaterialtype moves
            // to the end; query re-selects getDataField afterwards to restore the shared order.
            fieldNames.add("case when materialgroup1 is null then 0L else materialgroup1 end as entrymaterialtype");
            return resultDs.leftJoin(materialDataSet).on("entrymaterial","material").select(resultDs.getRowMeta().getFieldNames(),
                new String[]{"materialgroup materialgroup1"}).finish().select(fieldNames.toArray(new String[0]));
        }
        return resultDs;
    }

    /**
     * 重新计算树路径 ，展示物料的物料类别
     */
    private DataSet showWithMaterialType(DataSet normalProdDataSet) {
        RowMeta rowMeta = normalProdDataSet.getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        //存储物料->物料类别
        Map<String, String> matToType = new HashMap<>(16);
        // A first pass over a copy maps each entrymaterial to its group, both read as strings so
        // tree path segments can be looked up. The original dataset is then consumed row by row.
        DataSet copy = normalProdDataSet.copy();
        while (copy.hasNext()){
            Row next = copy.next();
            matToType.put(next.getString("entrymaterial"),next.getString("entrymaterialtype"));
        }
        //处理树路径 将数据中的物料替换为物料类别
        while(normalProdDataSet.hasNext()){
            Row row = normalProdDataSet.next();
            Object[] rowData = new Object[fields.length];
            for(int i=0;i<fields.length;i++){
                String name = fields[i].getName();
                Object val = row.get(name);
                if("treepath".equals(name)&&val!=null){
                    String treePath = (String) val;
                    // Tree path segments are separated by @, and segments that match a known
                    // entrymaterial are replaced by its group while others stay as they are.
                    String[] split = treePath.split("@");
                    int len = split.length;
                    // 如果当前物料等于父物料，那么就是最底层节点
                    boolean isResource = false;
                    // When the last two segments are equal, the row is a bottom node and its
                    // duplicate tail is dropped after mapping. For example, with m1 mapped to g1
                    // and m2 to g2, path m1@m2@m2 becomes g1@g2, the same as m1@m2.
                    if(len>=2&&split[len-1].equals(split[len-2])){
                        isResource = true;
                    }
                    //将路径中的物料都替换为物料类别
                    for(int j=0;j<len;j++){
                        if(matToType.containsKey(split[j])){
                            split[j] = matToType.get(split[j]);
                        }
                    }
                    if(isResource){
                        val = StringUtils.join(split,"@",0,len-1);
                    }else{
                        val = StringUtils.join(split,"@",0,len);
                    }
                }
                rowData[i] = val;
            }
            dataList.add(rowData);
        }
        // The rebuilt rows keep the original row meta, so every column is still present until the
        // final grouping.
        DataSet treepathDeal = Algo.create("macc.sca.treepath").createDataSet(dataList.iterator(), rowMeta);
        //获取所需字段并groupby
        String[] groupFields = getDataField().replace(",qty,amount,",",").split(",");
        return treepathDeal.groupBy(groupFields).sum("qty").sum("amount").finish().select(getDataField());
    }

    /**
     * Produces one subtotal row per org and period with amount summed and periodname set to the
     * localised subtotal label. Every other column is blanked or zeroed, and the expression covers
     * all columns of the full getDataField list, so either column selection can be applied
     * afterwards.
     */
    private DataSet getPeriodSum(DataSet mainProductDataSet){
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("0L prdorg");
        strJoiner.add("0L inveorg");
        strJoiner.add("period");
        strJoiner.add(ResManager.loadKDString("'小计' periodname","HalfPrdStructureRptQuery_3","macc-sca-report",new Object[0]));
        strJoiner.add("0L product");
        strJoiner.add("'' productnumber");
        strJoiner.add("0L materialversion");
        strJoiner.add("0L auxprop");
        strJoiner.add("0L as headqty");
        strJoiner.add("0L totalamount");
        strJoiner.add("0L as element");
        strJoiner.add("'' as elementname");
        strJoiner.add("0L as subelement");
        strJoiner.add("'' as subelementname");
        strJoiner.add("0L entrymaterial");
        strJoiner.add("0L entrymaterialtype");
        strJoiner.add("0L entryversion");
        strJoiner.add("0L entryauxprop");
        strJoiner.add("0L baseunit");
        strJoiner.add("0L as qty");
        strJoiner.add("amount");
        strJoiner.add("'' as level");
        strJoiner.add("'' as treepath");
        strJoiner.add("'A' as colour");
        strJoiner.add("1L as sort");
        return mainProductDataSet.groupBy(new String[]{"org","period"}).sum("amount").finish().select(strJoiner.toString());
    }

    /**
     * Sums the period subtotals per org into one row with period 0 and sort 2. Because sort is the
     * first ordering key, every such row comes after all sort 1 rows.
     */
    private DataSet getAllSum(DataSet periodSum){
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("0L prdorg");
        strJoiner.add("0L inveorg");
        strJoiner.add("0L period");
        strJoiner.add(ResManager.loadKDString("'合计' periodname","HalfPrdStructureRptQuery_4","macc-sca-report",new Object[0]));
        strJoiner.add("0L product");
        strJoiner.add("'' productnumber");
        strJoiner.add("0L materialversion");
        strJoiner.add("0L auxprop");
        strJoiner.add("0L as headqty");
        strJoiner.add("0L totalamount");
        strJoiner.add("0L as element");
        strJoiner.add("'' as elementname");
        strJoiner.add("0L as subelement");
        strJoiner.add("'' as subelementname");
        strJoiner.add("0L entrymaterial");
        strJoiner.add("0L entrymaterialtype");
        strJoiner.add("0L entryversion");
        strJoiner.add("0L entryauxprop");
        strJoiner.add("0L baseunit");
        strJoiner.add("0L as qty");
        strJoiner.add("amount");
        strJoiner.add("'' as level");
        strJoiner.add("'' as treepath");
        strJoiner.add("'A' as colour");
        strJoiner.add("2L as sort");
        return periodSum.groupBy(new String[]{"org"}).sum("amount").finish().select(strJoiner.toString());
    }

    /**
     * Single source of the output column order, used by every select and, without qty and amount,
     * as the group keys in showWithMaterialType. In material-group mode, entrymaterial,
     * entryversion, entryauxprop and baseunit are removed.
     */
    private String getDataField() {
        String selectFields = "org,prdorg,inveorg,period,periodname,product,productnumber,materialversion,auxprop,headqty,totalamount,element,elementname,subelement,subelementname,entrymaterial,entrymaterialtype,entryversion,entryauxprop,baseunit,qty,amount,level,treepath,colour,sort";
        if (onlymaterialtype) {
            //按物料类别展示
            return selectFields.replace(",entrymaterial,entrymaterialtype,entryversion,entryauxprop,baseunit,",
                ",entrymaterialtype,");
        }
        return selectFields;
    }
}
