/*
 * Supplies the data-source hooks for a cost reduction level report. setupCtx reads the
 * CostRedLevelParam from the report context and resolves the material ids for the chosen material
 * type or group standard into a thread-local set. It also adds fixed filters on organisation, cost
 * account, periods, and optional manufacturing, storage and product ids. modifyBlocks then narrows
 * each source block by display level and sub-material. The transform hooks register
 * HandleFinalRow, DiySumRow and DiyTotalRow, which all share the same parameter object, and
 * buildShowColumn reorders columns and nests the cost figures under caption groups. setupCtx must
 * run before the other hooks, because they read costRedLevelParam and the thread-local set that it
 * fills.
 */
package kd.macc.sca.report.cost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostReductionLevelRptSource implements IReportDataHandle {
    // 成品-完工成本组
    private static final String[] COMPLETE_GROUP_FIELDS = new String[] { "amount", "qty", "perqty", "curunitamt", "curprice" };
    // 成品-调入成本组
    private static final String[] TRANS_GROUP_FIELDS = new String[] { "transinamount", "transinqty", "transinperqty", "transinunitamt", "transinprice" };
    // 成品-采购成本组
    private static final String[] PUR_GROUP_FIELDS = new String[] { "puramount", "purqty", "purperqty", "purunitamt", "purprice" };
    // 成品-年累计组
    private static final String[] SUM_GROUP_FIELDS = new String[] { "sumperqty", "sumqty", "sumprice", "sumunitamt", "sumamt" };
    // 隐藏字段
    private static final String[] HIDE_FIELDS = new String[] { "materialver", "element", "headtransinqty", "headtransinamt", "headpurqty", "headpuramt", "subelement",
            "currency", "periodyear", "headqty", "headtotalamt" };
    // 排序字段
    private static final String[] ORDER_FIELDS = new String[] { "material", "productname", "productmodelnum", "baseunit", "auxprop", "level", "element", "elementname",
            "subelement", "subelementname", "entrymaterialtype", "submaterial", "submaterialname", "submaterialauxprop", "subbaseunit" };

    /**
     * Holds the material ids that init resolves for the current thread; it stays unset when
     * neither a material type nor a group standard other than the fixed id is chosen, and then
     * modifyBlocks adds no group condition.
     */
    private static ThreadLocal<Set<Long>> materialInGroupIdSet = new ThreadLocal<>();

    private CostRedLevelParam costRedLevelParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        costRedLevelParam = (CostRedLevelParam)ctx.getParam(CostRedLevelParam.class.getName());
        // init runs before the filters are built so that the thread-local set reflects this
        // request and not an earlier run on the same thread.
        init();
        ctx.setShowBlockEntity(false);
        // Copies the context's grouping columns into the parameter so HandleFinalRow can append
        // them to the fields it selects.
        costRedLevelParam.setShowKeyCols(ctx.getShowKeyCols());
        List<QFilter> fixedFs = ctx.getFixedFs();
        // With no fixed filters yet a new list is set; otherwise the common filters are appended
        // to the existing list, so earlier conditions are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        configKeyCols(ctx);
    }

    private void init() {
        // Clears any set left behind by an earlier report run on this thread before deciding
        // whether to fill it again.
        materialInGroupIdSet.remove();
        DynamicObjectCollection materialType = costRedLevelParam.getMaterialType();
        DynamicObject materialGrpStd = costRedLevelParam.getMaterialGroupStd();
        // Either a material type, or a group standard whose id differs from the fixed one checked
        // here, triggers the lookup; with neither, the set stays null.
        if (materialType != null || (materialGrpStd != null && materialGrpStd.getLong("id") != 730148448254487552L)) {
            // 获取某个物料类型下的物料
            Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialType, false, materialGrpStd, true);
            materialInGroupIdSet.set(materialIds);
        }
    }

    private void configKeyCols(ReportDataCtx ctx) {
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // 自定义参与分组的字段
        ctx.setShowKeyCols(showKeyCols);
        ctx.setShowBlockEntity(false);
        ctx.isShowTotalQty();
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            QFilter dataFs = blockConf.getDataFs();
            String disPlayLevel = costRedLevelParam.getDisPlayLevel();
            // disPlayLevel is parsed as an integer, so a value of "2" keeps entry rows with levels
            // 0, 1 and 2; a non-numeric value throws NumberFormatException.
            QFilter qFilter = new QFilter("entryentity.level", "<=", Integer.parseInt(disPlayLevel));
            List<Long> materialIds = costRedLevelParam.getMaterialIds();
            // Explicitly chosen material ids take precedence; the type or group set restricts
            // sub-materials only when no ids are given.
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                qFilter.and(new QFilter("entryentity.submaterial", "in", materialIds));
            } else if (materialInGroupIdSet.get() != null){
                qFilter.and(new QFilter("entryentity.submaterial", "in", materialInGroupIdSet.get()));
            }
            // The level and material condition is only attached to an existing block filter, so a
            // block without one is left unrestricted.
            if (dataFs != null) {
                dataFs.and(qFilter);
            }
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Runs after the blocks are unioned and turns raw rows into per-period rows with
        // year-to-date figures.
        transCollector.add(new HandleFinalRow(costRedLevelParam));
    }
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DiySumRow());
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DiyTotalRow(costRedLevelParam));
    }


    /**
     * 从其中提取固定的过滤条件放入fixedFilter中
     * @return
     */
    private List<QFilter> getFixedFilter() {
        // The org and costaccount conditions are always added, even for empty id lists; the later
        // conditions are added only when their lists have entries.
        List<QFilter> commonFilters = new ArrayList<>();
        // 核心组织
        List<Long> orgIds = costRedLevelParam.getOrgIds();
        commonFilters.add(new QFilter("org", "in", orgIds));
        // 成本账户
        List<Long> costAccountIds = costRedLevelParam.getCostAccountIds();
        commonFilters.add(new QFilter("costaccount", "in", costAccountIds));
        // 年范围内的期间id
        List<DynamicObject> periods = costRedLevelParam.getPeriods();
        Set<Long> allPeriodIds = new HashSet<>(16);
        // 期间不能跨年
        for (DynamicObject period : periods) {
            QFilter qfPeriod = new QFilter("id", "<=", period.getLong("id"));
            qfPeriod.and("periodyear", "=", period.getInt("periodyear"));
            List<Object> periodKeys = QueryServiceHelper.queryPrimaryKeys("bd_period", qfPeriod.toArray(), null, -1);
            periodKeys.forEach(s -> allPeriodIds.add((Long)s));
        }
        if(!CadEmptyUtils.isEmpty(allPeriodIds)){
            QFilter qfAllPeriod = new QFilter("period", "in", allPeriodIds);
            commonFilters.add(qfAllPeriod);
        }

        // 生产组织
        List<Long> manuOrgIds = costRedLevelParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            // A single id is matched with equality instead of an in-list; the same pattern is used
            // for storage organisations below.
            commonFilters.add(manuOrgIds.size() == 1 ? new QFilter("manuorg", "=", manuOrgIds.get(0))
                    : new QFilter("manuorg", "in", manuOrgIds));
        }
        // 库存组织
        List<Long> storageOrgIds = costRedLevelParam.getStorageOrgIds();
        if (!CadEmptyUtils.isEmpty(storageOrgIds)) {
            commonFilters.add(storageOrgIds.size() == 1 ? new QFilter("storageorgunit", "=", storageOrgIds.get(0))
                    : new QFilter("storageorgunit", "in", storageOrgIds));
        }
        // 指定产品
        List<Long> productIds = costRedLevelParam.getProductIds();
        if (!CadEmptyUtils.isEmpty(productIds)) {
            commonFilters.add(new QFilter("material", "in", productIds));
        }

        return commonFilters;
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // 按排序字段调整列顺序
        Iterator<AbstractReportColumn> iterator = this.getOrderColumns(cols).iterator();
        // 按照成品完工成本、成品调入成本、成品采购成本、年累计四个层级分组
        ReportColumnGroup groupCol = new ReportColumnGroup(),
                transGroupCol = new ReportColumnGroup(),
                purGroupCol = new ReportColumnGroup(),
                sumGroupCol = new ReportColumnGroup();
        groupCol.setCaption(new LocaleString(ResManager.loadKDString("本期完工成本", "CostReductionLevelRptSource_0", "macc-sca-report" ,new Object[0])));
        groupCol.setFieldKey("completeGroupContent");
        transGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本期调入成本", "CostReductionLevelRptSource_1", "macc-sca-report" ,new Object[0])));
        transGroupCol.setFieldKey("transGroupContent");
        purGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本期采购成本", "CostReductionLevelRptSource_2", "macc-sca-report" ,new Object[0])));
        purGroupCol.setFieldKey("purGroupContent");
        sumGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本年累计完工成本", "CostReductionLevelRptSource_3", "macc-sca-report" ,new Object[0])));
        sumGroupCol.setFieldKey("sumGroupContent");
        List<String> hideFields = Arrays.asList(HIDE_FIELDS);
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            // Only the level column displays zeros, so level 0 rows show their level while zero
            // figures elsewhere stay blank.
            if ("level".equals(fieldKey)) {
                repCol.setZeroShow(true);
            } else {
                repCol.setZeroShow(false);
            }
            if (hideFields.contains(fieldKey)) {
                repCol.setHide(true);
            }
            // Each matching column moves out of the top-level list and becomes a child of its
            // caption group; a key in none of the four arrays stays at the top level.
            if (Arrays.asList(COMPLETE_GROUP_FIELDS).contains(fieldKey)) {
                groupCol.getChildren().add(repCol);
                iterator.remove();
            }
            if (Arrays.asList(TRANS_GROUP_FIELDS).contains(fieldKey)) {
                transGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
            if (Arrays.asList(PUR_GROUP_FIELDS).contains(fieldKey)) {
                purGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
            if (Arrays.asList(SUM_GROUP_FIELDS).contains(fieldKey)) {
                sumGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // The completion and year-to-date groups are always appended. The transfer-in and purchase
        // groups are appended only when the parameter enables them, so otherwise their child
        // columns disappear entirely.
        cols.add(groupCol);
        if (costRedLevelParam.isViewTransinCost()) {
            cols.add(transGroupCol);
        }
        if (costRedLevelParam.isViewPurCost()) {
            cols.add(purGroupCol);
        }
        cols.add(sumGroupCol);
        return cols;
    }

    private List<AbstractReportColumn> getOrderColumns(List<AbstractReportColumn> cols) {
        // Indexes the columns by field key; a later column with the same key replaces an earlier
        // one in the map.
        Map<String, AbstractReportColumn> reportColumns = new HashMap(cols.size());
        for (Iterator iterator = cols.iterator(); iterator.hasNext(); ) {
            AbstractReportColumn column = (AbstractReportColumn) iterator.next();
            ReportColumn repCol = (ReportColumn) column;
            reportColumns.put(repCol.getFieldKey(), column);
        }
        // orderColumns is the same list object as cols, so the reordering happens in place.
        List<AbstractReportColumn> orderColumns = cols;
        for (String fieldKey : ORDER_FIELDS) {
            this.dealOrderColumn(reportColumns, orderColumns, fieldKey);
        }
        return orderColumns;
    }

    private void dealOrderColumn(Map<String, AbstractReportColumn> reportColumns, List<AbstractReportColumn> orderColumns, String fieldKey) {
        // Removing and re-adding moves the matching column to the end. Handling ORDER_FIELDS in
        // sequence leaves those columns at the tail in that order, after any unlisted ones. For
        // example, [amount, level, material] becomes [amount, material, level].
        for (Map.Entry<String, AbstractReportColumn> entry : reportColumns.entrySet()) {
            if (entry.getKey().equals(fieldKey)) {
                orderColumns.remove(entry.getValue());
                orderColumns.add(entry.getValue());
            }
        }
    }
}
