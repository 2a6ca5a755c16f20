/*
 * Gives the report data set its final shape. When a group standard is set, material types are
 * relabelled by material group. The '小计' subtotal rows are split off, all-zero detail rows are
 * dropped, and detail rows are optionally collapsed to material-type level. A '总计' total row is
 * then built from the subtotals, and the result is sorted so summary rows sit above or below the
 * detail. Every switch comes from the CostRedLevelParam given to the constructor.
 */
package kd.macc.sca.report.cost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 *
 * 添加小计行的自定义实现类
 *
 */
public class DiyTotalRow implements IDataTransform {

    private CostRedLevelParam costRedLevelParam;


    public DiyTotalRow(CostRedLevelParam costRedLevelParam) {
        this.costRedLevelParam = costRedLevelParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {

        // 为空返回
        if (srcData.isEmpty()) {
            // Empty input yields a new empty data set with the same row metadata, so later steps
            // still see the expected columns.
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), srcData.getRowMeta());
        }

        srcData = dealMaterialGroup(srcData);

        // 标记行类型
        srcData = srcData.addField("0", "isTop").orderBy(new String[]{"period ASC", "level ASC"});
        // Subtotal rows are recognised by their level text, which is loaded through ResManager so
        // the filter matches the localised label.
        DataSet diySumDs = srcData.filter(ResManager.loadKDString("level = '小计'", "DiyTotalRow_0", "macc-sca-report", new Object[0]));
        srcData = srcData.filter(ResManager.loadKDString("level != '小计'", "DiyTotalRow_1", "macc-sca-report", new Object[0]));
        // 剔除全部零值行
        srcData = excludeZeroRows(srcData);

        // 仅当仅显示材料类别时分组
        if (costRedLevelParam.isOnlyMaterialType()) {
            // Collapses detail rows that share period, product and material type into one row
            // through MaterialTypeFunction.
            srcData = srcData.groupBy(new String[]{"period", "material", "entrymaterialtype"}).reduceGroup(new MaterialTypeFunction(srcData.getRowMeta()));
        }

        // AddTotalRowFunction reduces all subtotal rows into the total row, which is unioned with
        // the subtotals and then appended after the detail rows.
        DataSet totalRow = diySumDs.reduceGroup(new AddTotalRowFunction(srcData.getRowMeta()));
        totalRow = union(totalRow, diySumDs);
        srcData = union(srcData, totalRow);
        // 去除子行仅当显示汇总行
        if (costRedLevelParam.isOnlySumRow()) {
            srcData = srcData.filter(ResManager.loadKDString("level = '小计' or level = '总计'", "DiyTotalRow_2", "macc-sca-report", new Object[0]));
        }
        // 汇总行显示在上方
        if (costRedLevelParam.isTopSumRow()) {
            srcData = srcData.orderBy(new String[] { "isTop DESC", "period ASC", "level ASC", "material DESC" });
        } else {
            srcData = srcData.orderBy(new String[] { "isTop ASC", "period ASC", "level ASC", "material DESC"});
        }
        return srcData;
    }

    /**
     *<pre>
     *   <b>将两个数据集合并</b>
     *</pre>
     **/
    public static DataSet union(DataSet dataSet1, DataSet dataSet2) {

        // 使两个数据集字段元数据相同
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1 = dataSet1.union(dataSet2);

        return dataSet1;
    }

    /**
     * 剔除全零行
     * @param srcData
     * @return
     */
    private DataSet excludeZeroRows(DataSet srcData) {
        StringBuilder sb = new StringBuilder();
        sb.append("!(");
        // A row is kept unless every listed figure is zero, and transfer-in and purchase figures
        // count only when those columns are shown. For example, a row with zero qty, amount,
        // sumqty and sumprice but a transinqty of 5 is dropped when transfer-in cost is hidden.
        sb.append("qty==0 and amount==0 and sumqty==0 and sumprice==0 ");
        if (costRedLevelParam.isViewTransinCost()) {
            sb.append("and transinqty==0 and transinamount==0 ");
        }
        if (costRedLevelParam.isViewPurCost()) {
            sb.append("and purqty==0 and puramount==0 ");
        }
        sb.append(")");
        return srcData.filter(sb.toString());
    }

    private DataSet dealMaterialGroup(DataSet resultDs) {
        DynamicObject materialGrpStd = costRedLevelParam.getMaterialGroupStd();
        // Without a group standard, or with the fixed default one, material types are left as they
        // are.
        if (resultDs.isEmpty() || materialGrpStd == null || materialGrpStd.getLong("id") == 730148448254487552L) {
            return resultDs;
        }
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialGrpStd);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("entrymaterialtype");
        // After the join, entrymaterialtype becomes the material group name when one is found for
        // the sub-material and keeps its original value otherwise.
        fieldNames.add("case when materialgroupname is null then entrymaterialtype else materialgroupname end as entrymaterialtype");

        return resultDs.leftJoin(materialDataSet).on("submaterial", "material")
                .select(resultDs.getRowMeta().getFieldNames(), new String[]{"materialgroupname"})
                .finish()
                .select(fieldNames.toArray(new String[0]));
    }


}
