/*
 * Turns the rows of the unabsorbed-cost report into their final grouped, totalled and sorted form.
 * When a summary level is set, getMaterialGroup picks the material groups at that level, or leaf
 * groups above it. It records their long numbers in a map, and MatTypeSumDataDealFunction later
 * uses that map to lift each row's group up to that level. doTransform joins the rows to their
 * material groups, builds the subtotal and grand-total rows in an AlgoX job session, commits it
 * and reads the result back. It then re-attaches model number and unit per cost object and sorts;
 * addRowDiff pads one data set with default-valued fields so it can be merged with another.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 未吸收数据转换基本类
 */

public class DataSetDealRow implements IDataTransform {

    /**
     * Supplies every input doTransform reads: level, org, group standard, selected groups, the
     * only-material-type switch and the common filters for the cost object query.
     */
    private UnabSorbCalcParam unabSorbCalcParam;

    public DataSetDealRow(UnabSorbCalcParam unabSorbCalcParam) {
        this.unabSorbCalcParam = unabSorbCalcParam;
    }


    /**
     * 未吸收报表算法最后汇总算法实现
     *
     * @param dataSet 源数据集
     * @return 汇总并排序后的结果集
     */
    @Override
    public DataSet doTransform(DataSet dataSet) {
        //汇总层级
        Integer level = unabSorbCalcParam.getLevel();
        //组织
        Long orgId = unabSorbCalcParam.getOrgId();
        DynamicObject materialGrpStd = unabSorbCalcParam.getMaterialGrpStd();
        DynamicObjectCollection mulMaterialGroup = unabSorbCalcParam.getMaterialGroup();
        //记录展示分类信息
        Map<String, String> matTypeMap = new HashMap<>(16);
        boolean isFromFilterInfo = false;
        // A level of 0 or less skips the level roll-up, so rows keep their own material group and
        // matTypeMap stays empty.
        if (level > 0) {
            DynamicObject materialGroup = null;
            if (mulMaterialGroup != null && mulMaterialGroup.size() > 0) {
                //获取用户选中的物料分组信息
                List<DynamicObject> materialGroupList = mulMaterialGroup.stream().map(material -> material.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                // Only the first selected group narrows the level search; any further selections
                // are not used on this path.
                materialGroup = materialGroupList.get(0);//取第一个进行处理
            }
            //按物料分组层级汇总，设置item的子层级数（根据用户选中的物料分组层级和物料分组标准获取）
            mulMaterialGroup = getMaterialGroup(materialGrpStd, materialGroup, level, matTypeMap, orgId);
            isFromFilterInfo = true;
        }
        // The flag tells the helper whether the group collection came from the level search rather
        // than straight from the user's selection.
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd, isFromFilterInfo);
        // The incoming group columns are dropped so the join below can supply them again, together
        // with longnumber, from the classified material data.
        dataSet = dataSet.removeFields("materialgroup", "materialgroupnumber");
        // This is an inner join, so rows whose material has no row in the classified data set are
        // left out of the report.
        dataSet = dataSet.join(materialDataSet)
                .on("mfgmaterial", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber", "longnumber"}).finish();

        // The grouping steps below only build a plan on this session; nothing runs until commit.
        JobSession session = AlgoX.createSession("getProCostDataSetInfo");
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(dataSetInput);
        if(level > 0) {
            //将物料分组替换为汇总层级上的分组
            dataSetX = dataSetX.map(new MatTypeSumDataDealFunction(matTypeMap));
        }
        // In this mode the output holds only the regrouped detail rows (type 1) and the subtotal
        // rows built from type 5; rows of other types are not carried over.
        if (unabSorbCalcParam.getOnlyMaterialType()) {
            //只按物料分类显示时，生成小计行，并补齐明细行的字段后合并

            String sumStr = ResManager.loadKDString("小计", "DataSetDealRow_0", "macc-sca-report");
            // Subtotal rows: type 5 rows summed per period, group, cost center, currency, status
            // and product keys, then tagged type 6 with the subtotal label in the sub-element name
            // and zero cost object and unit.
            DataSetX sumDataSetX = dataSetX.filter("mfgtype = '5'")
                    .groupBy(new String[]{"period", "materialgroup", "materialgroupnumber", "costcenter", "currency", "costcenternumber"
                            , "bizstatus", "productgroup", "productgroupnum", "producttype"})
                    .sum("mfgpdstartqty")
                    .sum("mfgpdstartamt")
                    .sum("mfgpdcurrqty")
                    .sum("mfgpdcurramt")
                    .sum("mfgpdendqty")
                    .sum("mfgpdendamt")
                    .sum("mfgpddiffqty")
                    .sum("mfgpddiffamt")
                    .sum("mfgtotaldiffqty")
                    .sum("mfgtotaldiffamt")
                    .addFields(new Field[]{
                                    new Field("mfgelementname", DataType.StringType),
                                    new Field("mfgtype", DataType.StringType),
                                    new Field("mfgsubelementname", DataType.StringType),
                                    new Field("mfgmodelnum", DataType.StringType),
                                    new Field("mfgunit", DataType.LongType),
                                    new Field("costobject", DataType.LongType)
                            },
                            new Object[]{"", "6", sumStr, "", 0L, 0L});
            // Detail rows: type 1 rows summed with the element, sub-element, type and unit keys
            // added, so one row remains per element/sub-element/unit within each group and cost
            // center.
            DataSetX detailDataSetX = dataSetX
                    .filter("mfgtype = '1'")
                    .groupBy(new String[]{"period", "materialgroup", "materialgroupnumber", "costcenter", "currency", "costcenternumber"
                            , "bizstatus", "productgroup", "productgroupnum", "producttype",
                            "mfgsubelementname", "mfgelementnumber", "mfgelementname", "mfgsubelementnumber", "mfgtype", "mfgunit"})
                    .sum("mfgpdstartqty")
                    .sum("mfgpdstartamt")
                    .sum("mfgpdcurrqty")
                    .sum("mfgpdcurramt")
                    .sum("mfgpdendqty")
                    .sum("mfgpdendamt")
                    .sum("mfgpddiffqty")
                    .sum("mfgpddiffamt")
                    .sum("mfgtotaldiffqty")
                    .sum("mfgtotaldiffamt");
            // Gives the detail rows every column of the full row set, with defaults and in the
            // same order, so the union with the subtotal rows lines up; the result replaces
            // dataSetX.
            dataSetX = DataSetDealRow.addRowDiff(dataSetX, detailDataSetX);
            dataSetX = DataSetXHelper.unionIfRowDiff(dataSetX, sumDataSetX);
        }
        String sumAllStr = ResManager.loadKDString("合计", "DataSetDealRow_1", "macc-sca-report");
        // Grand total per period and currency over every row not of type 1, so in the
        // material-type mode it adds up the type 6 subtotals; it is tagged type 0 with the total
        // label in materialgroupnumber.
        DataSetX sumX = dataSetX
                .filter("mfgtype != '1'")
                .groupBy(new String[]{"period", "currency"})
                .sum("mfgpdstartqty")
                .sum("mfgpdstartamt")
                .sum("mfgpdcurrqty")
                .sum("mfgpdcurramt")
                .sum("mfgpdendqty")
                .sum("mfgpdendamt")
                .sum("mfgpddiffqty")
                .sum("mfgpddiffamt")
                .sum("mfgtotaldiffqty")
                .sum("mfgtotaldiffamt")
                .addFields(new Field[]{
                                new Field("materialgroupnumber", DataType.StringType),
                                new Field("mfgtype", DataType.StringType)},
                        new Object[]{sumAllStr, "0"});
        //合并合计行
        dataSetX = DataSetXHelper.unionIfRowDiff(dataSetX, sumX);
        // The output id is taken before the commit because the result is read back by that id
        // afterwards.
        DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
        String resultId = dataSetOutput.getId();
        dataSetX.output(dataSetOutput);
        // Executes the whole plan, waiting at most 60 minutes.
        session.commit(60, TimeUnit.MINUTES);

        DataSet result = session.readDataSet(resultId);
        //删除成本对象型号及单位字段，后面重新关联
        result = result.removeFields("mfgmodelnum", "mfgunit");
        //查询成本对象的型号及单位
        List<QFilter> qFilters = unabSorbCalcParam.getCommonFilters();

        // precision is fetched and grouped on but not copied into the result.
        String selectFields = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgobj.material.modelnum mfgmodelnum,unabsorbentry.mfgobj.material.baseunit mfgunit,unabsorbentry.mfgobj.material.baseunit.precision precision";
        DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("DataSetDealRow.doTransform",
                "sca_calcresult", selectFields, qFilters.toArray(new QFilter[0]),
                null);
        // Grouping on all four columns collapses repeated identical cost object rows from the
        // calculation entries, so the left join does not multiply report rows.
        costObjectDataSet = costObjectDataSet.groupBy(new String[]{"costobject",
                "mfgmodelnum", "mfgunit", "precision"}).finish();
        //按成本对象关联型号、单位
        result = result.leftJoin(costObjectDataSet)
                .on("costobject", "costobject")
                .select(result.getRowMeta().getFieldNames(),
                        new String[]{"mfgmodelnum", "mfgunit"})
                .finish();

        if (unabSorbCalcParam.getOnlyMaterialType()) {
            // Within one period, group and cost center, sorting by bizstatus then mfgtype
            // descending puts type 6 subtotals before type 5 and type 1 rows of the same status,
            // since the types compare as strings.
            result = result.orderBy(new String[]{"period asc"
                    , "materialgroupnumber asc"
                    , "costcenternumber asc"
                    , "bizstatus desc"
                    , "mfgtype desc"});
        } else {
            // Same order, with cost object number added because rows stay per cost object in this
            // mode.
            result = result.orderBy(new String[]{"period asc"
                    , "materialgroupnumber asc"
                    , "costcenternumber asc"
                    , "costobjectnumber asc"
                    , "bizstatus desc"
                    , "mfgtype desc"});
        }
        return result;
    }


    /**
     * Returns dataSetTwo extended with every field of dataSetOne it lacks, compared by Field
     * equality, and reordered to dataSetOne's field names. Example: if dataSetOne has costobject
     * of LongType and dataSetTwo does not, every row of the result gets costobject 0L.
     */
    public static DataSetX addRowDiff(DataSetX dataSetOne, DataSetX dataSetTwo) {
        List<Field> srcFields = Lists.newArrayList(dataSetOne.getRowMeta().getFields());
        List<Field> destFields = Lists.newArrayList(dataSetTwo.getRowMeta().getFields());
        // After removeAll, srcFields holds only the fields dataSetTwo lacks, and values is filled
        // in that same order.
        srcFields.removeAll(destFields);//求两个集合的差集
        Object[] values = new Object[srcFields.size()];
        for (int i = 0; i < srcFields.size(); i++) {
            DataType dt = srcFields.get(i).getDataType();
            if (dt.equals(DataType.BigDecimalType)) {
                values[i] = BigDecimal.ZERO;
            } else if (dt.equals(DataType.BooleanType)) {
                values[i] = false;
            } else if (dt.equals(DataType.DoubleType)) {
                values[i] = 0.0;
            } else if (dt.equals(DataType.IntegerType)) {
                values[i] = 0;
            } else if (dt.equals(DataType.LongType)) {
                values[i] = 0L;
            } else if (dt.equals(DataType.StringType)) {
                // Strings get a single space rather than an empty string; types not listed here
                // stay null.
                values[i] = " ";
            } else if (dt.equals(DataType.TimestampType)) {
                // Timestamps get the time at which this plan is built, not a value from the data.
                values[i] = new Date();
            }
        }
        // addFields is skipped when nothing is missing, but the select still runs to fix the
        // column order.
        if (srcFields.size() > 0) {
            dataSetTwo = dataSetTwo.addFields(srcFields.toArray(new Field[0]), values);
        }
        dataSetTwo = dataSetTwo.select(dataSetOne.getRowMeta().getFieldNames());
        return dataSetTwo;
    }

    /**
     * 按物料分组层级汇总，设置item的子层级数
     */
    private DynamicObjectCollection getMaterialGroup(DynamicObject materialGrpStd, DynamicObject materialGroup,
                                                     Integer level, Map<String, String> matTypeMap, Long orgId) {
        //获取物料分组
        List<Long> createOrgIds = new ArrayList<>(1);
        createOrgIds.add(orgId);
        // Asks the bd master-data service for the filter that limits material groups to those of
        // the given org under this group standard.
        QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd",
                "bd", "IMasterDataStandardService", "getGroupByOrgs",
                new Object[]{"bd_material", createOrgIds, materialGrpStd.getLong("id"), true});
        //选中物料分组层级数
        int size = level;
        String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
        //如果用户有选物料分组
        if (materialGroup != null) {
            String groupLongNum = materialGroup.getString("longnumber");
            // Level counts from the selected group: a group whose long number has 2 segments, with
            // level 2, gives size 3, so the target groups are one level below it; level 1 means
            // the group itself.
            size = level + groupLongNum.split(longNumberDLM).length - 1;
            // Limits the search to the selected group and its descendants.
            QFilter levelFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
            levelFilter.or(new QFilter("longnumber", "=", groupLongNum));
            groupFilter.and(levelFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup",
                "id,number,name,standard,longnumber,isleaf", groupFilter.toArray(), "number asc");
        Set<Long> ids = new HashSet<>(50);
        //取汇总层级及其以上的叶子分组，key:物料分组长编码，value:编码 / id
        for (DynamicObject obj : dynamicObjects) {
            String longnumber = obj.getString("longnumber");
            int tempSize = longnumber.split(longNumberDLM).length;
            Boolean isLeaf = obj.getBoolean("isleaf");
            // Keeps groups exactly at the summary level plus leaf groups that end above it, so a
            // branch that stops early still has a group to roll up to. Example: with size 3, a
            // leaf at depth 2 is kept, while a non-leaf at depth 2 and anything at depth 4 are
            // not.
            if (tempSize == size || (tempSize < size && isLeaf)) {
                Long id = obj.getLong("id");
                ids.add(id);
                String number = obj.getString("number");
                // The value "number / id" is split on " / " by MatTypeSumDataDealFunction to
                // recover both parts.
                matTypeMap.put(longnumber, number + " / " + id);
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        // Reloads the kept groups by id so the returned collection holds only them.
        return QueryServiceHelper.query("bd_materialgroup",
                "id,number,name,standard,longnumber,isleaf", idsFilter.toArray(), "number asc");
    }

}
