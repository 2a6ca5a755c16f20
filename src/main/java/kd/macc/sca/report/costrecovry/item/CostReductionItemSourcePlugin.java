/*
 * Report data hook that narrows the source data for the cost reduction item report and shapes its
 * output columns. setupCtx must run first: it pulls the CostReductionItemParam that every later
 * hook reads, copies the shown key columns into it and adds fixed org, cost account, manufacturing
 * org, storage org and product filters. modifyBlocks adds a submaterial filter to each source
 * block. The transform hooks queue HandleFinalRow after the union, DiySumRow after the sum rows
 * and DiyTotalRow on the final data, and buildShowColumn reorders, renames and groups the columns.
 */
package kd.macc.sca.report.costrecovry.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostReductionItemSourcePlugin implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(CostReductionItemSourcePlugin.class);
    /**
     * Per-period figure columns moved under the current-period completed cost group; a key must
     * sit in only one of this array, SUM_GROUP_FIELDS and DELETE_FIELDS, because a second
     * iterator.remove on the same column throws IllegalStateException.
     */
    private static final String[] COMPLETE_GROUP_FIELDS = new String[] {"amount","qty","perqty","curunitamt","curprice"};
    /**
     * Cumulative columns filled by HandleFinalRow, moved under the year-to-date completed cost
     * group.
     */
    private static final String[] SUM_GROUP_FIELDS = new String[] {"sumperqty","sumqty","sumprice","sumunitamt","sumamt"};
    /**
     * Helper columns taken out of the shown list entirely.
     */
    private  static final String[] DELETE_FIELDS = new String[] {
            "materialver","currency","element","subelement","headqty","headtotalamt","level"
    };
    /**
     * Columns moved to the end of the list, in this order, before grouping.
     */
    private static final String[] ORDER_FIELDS = new String[]{"material_ref_name","material_ref_modelnum","material_ref_baseunit.name","auxprop","elementname","subelementname","submaterial_ref_group.number",
            "submaterial_ref_group.name", "submaterial","submaterial_ref_name","submaterial_ref_baseunit.name","submaterialauxprop"};

/**
 * Localized captions for the two column groups and for the renamed material, group, unit and model
 * columns.
 */
private LocaleString localeCurComCost =new  LocaleString(ResManager.loadKDString("本期完工成本","CostReductionItemSourcePlugin_0","macc-sca-report",new Object[0])) ;
private LocaleString localeCurYearComCost =new  LocaleString(ResManager.loadKDString("本年累计完工成本","CostReductionItemSourcePlugin_1","macc-sca-report",new Object[0])) ;
private LocaleString localeProductName =new  LocaleString(ResManager.loadKDString("产品名称","CostReductionItemSourcePlugin_2","macc-sca-report",new Object[0])) ;
private LocaleString localeMaterialName =new  LocaleString(ResManager.loadKDString("物料名称","CostReductionItemSourcePlugin_3","macc-sca-report",new Object[0])) ;
private LocaleString localeMaterialGroupNumber =new  LocaleString(ResManager.loadKDString("物料分类编码","CostReductionItemSourcePlugin_4","macc-sca-report",new Object[0])) ;
private LocaleString localeMaterialGroupName =new  LocaleString(ResManager.loadKDString("物料分类名称","CostReductionItemSourcePlugin_5","macc-sca-report",new Object[0])) ;
private LocaleString localeBaseUnit =new  LocaleString(ResManager.loadKDString("基本单位","CostReductionItemSourcePlugin_6","macc-sca-report",new Object[0])) ;
private LocaleString localeModelNum =new  LocaleString(ResManager.loadKDString("规格型号","CostReductionItemSourcePlugin_7","macc-sca-report",new Object[0])) ;


    /**
     * Query parameters read from the context in setupCtx; null until then, so every other hook
     * depends on setupCtx having run.
     */
    private CostReductionItemParam costReductionItemParam;

    /**
     * init ctx
     * @param ctx ctx
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // If the context holds no entry under this class name, the field stays null and the next
        // call throws.
        costReductionItemParam = (CostReductionItemParam)ctx.getParam(CostReductionItemParam.class.getName());


        ctx.setShowBlockEntity(false);
        // HandleFinalRow later adds these key columns to its select list.
        costReductionItemParam.setShowKeyCols(ctx.getShowKeyCols());
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Fixed filters are appended to an existing list, or become the list when the context has
        // none.
        if(fixedFs == null) {
            ctx.setFixedFs(this.getFixedFilter());
        } else {
            fixedFs.addAll(this.getFixedFilter());
        }
        this.configKeyCols(ctx);
    }
    /**
     * Re-applies the shown key columns and the hidden block entity flag to the context.
     */
    private void configKeyCols(ReportDataCtx ctx) {
        Set<String> showKeyCols = ctx.getShowKeyCols();

        ctx.setShowKeyCols(showKeyCols);
        ctx.setShowBlockEntity(false);
        ctx.isShowTotalQty();
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        for (SrcBlockConf blockConf : blockCollector) {
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            if (logger.isDebugEnabled()) {
                logger.debug("来源实体标识:{},用户配置过滤条件:{}", srcEntity, dataFs);
            }
            // Blocks without a data filter, or whose filter has a null value, are left unchanged.
            if (dataFs != null && dataFs.getValue() != null) {
                // Explicit material ids take priority; material types or the group standard are
                // used only when no ids are given.
                if(!CadEmptyUtils.isEmpty(costReductionItemParam.getMulMaterialIds())){
                    dataFs.and("entryentity.submaterial","in",costReductionItemParam.getMulMaterialIds());
                } else if(!CadEmptyUtils.isEmpty(costReductionItemParam.getMulMaterialTypes()) || costReductionItemParam.getMaterialGrpStd() != null && costReductionItemParam.getMaterialGrpStd().getLong("id") != 730148448254487552L){
                    Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(costReductionItemParam.getMulMaterialTypes(), false, costReductionItemParam.getMaterialGrpStd(), false);
                    dataFs.and("entryentity.submaterial","in",materialIds);
                }
            } else {
                continue;
            }
        }
    }


    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据");
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "CostReductionItemSourcePlugin_8",
                "macc-sca-report", new Object[0]));
        // Queued after the source blocks are unioned, it builds the per-period rows with their
        // year-to-date columns.
        transCollector.add(new HandleFinalRow(costReductionItemParam,ctx));
    }

    /**
     * Builds one in-filter per non-empty id list: org, cost account, manufacturing org, storage
     * org unit and product material; returns an empty list when all are empty.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> filters = new ArrayList<>();

        if (!CadEmptyUtils.isEmpty(this.costReductionItemParam.getOrgIds())) {
            filters.add(new QFilter("org", "in", costReductionItemParam.getOrgIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionItemParam.getCostAccountIds())) {
            filters.add(new QFilter("costaccount", "in", costReductionItemParam.getCostAccountIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionItemParam.getPrdOrgIds())) {
            filters.add(new QFilter("manuorg", "in", costReductionItemParam.getPrdOrgIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionItemParam.getStorageOrgUnitIds())) {
            filters.add(new QFilter("storageorgunit", "in", costReductionItemParam.getStorageOrgUnitIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionItemParam.getMulProductIds())) {
            filters.add(new QFilter("material", "in", costReductionItemParam.getMulProductIds()));
        }

        return filters;
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("group完成后执行数据转换");
    }

    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        logger.info("在添加汇总行前设置汇总方案，或者其他上下文设置");
    }

    /**
     * Queues DiySumRow, which adds one subtotal row per period built from that period's level-0
     * rows.
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加完汇总行后执行的数据转换");
        //增加小计行
        transCollector.add(new DiySumRow(costReductionItemParam));


    }

    /**
     * Queues DiyTotalRow on the final data set to add the total row, apply the summary-only filter
     * and order the rows.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("生成最终的数据包后，执行的数据转换");

        transCollector.add( new DiyTotalRow(costReductionItemParam));
    }

    /**
     * Works on the caller's list: after reordering, each column is renamed, hidden, dropped or
     * moved into a group, and the two groups are appended at the end.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        Iterator<AbstractReportColumn> iterator = getOrderColumns(cols).iterator();

        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(localeCurComCost);
        groupCol.setFieldKey("completeGroupContent");

        ReportColumnGroup sumGroupCol = new ReportColumnGroup();
        sumGroupCol.setCaption(localeCurYearComCost);
        sumGroupCol.setFieldKey("sumGroupContent");
        while(iterator.hasNext()) {
            // Every column in the list must be a ReportColumn, or this cast throws.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();

            // Renamed columns skip the remaining checks through continue, so they are never
            // dropped or grouped.
            if (fieldKey.equals("material_ref_name")) {
                repCol.setCaption(localeProductName) ;
                continue;
            }
            if (fieldKey.equals("submaterial_ref_name")) {
                repCol.setCaption(localeMaterialName) ;
                continue;
            }
            if (fieldKey.contains("submaterial_ref_group.number")) {
                repCol.setCaption(localeMaterialGroupNumber) ;
                continue;
            }
            if (fieldKey.contains("submaterial_ref_group.name")) {
                repCol.setCaption(localeMaterialGroupName) ;
                continue;
            }
            if (fieldKey.contains("baseunit.name")) {
                repCol.setCaption(localeBaseUnit) ;
                continue;
            }
            // Model number has no continue and falls through to the later checks, none of which
            // match it.
            if (fieldKey.contains("modelnum")) {
                repCol.setCaption(localeModelNum) ;
            }

            // curprice gets its currency field before being moved into the current-period group
            // below.
            if (fieldKey.equals("curprice")) {
                repCol.setCurrencyField("currency");
            }
            if (fieldKey.equals("subbaseunit")) {
                repCol.setHide(Boolean.TRUE);
            }
            // Removal goes through the iterator so the loop over the same list stays valid.
            if(Arrays.asList(DELETE_FIELDS).contains(fieldKey)){
                iterator.remove();
            }
            if(Arrays.asList(COMPLETE_GROUP_FIELDS).contains(fieldKey)){
                groupCol.getChildren().add(repCol);

                iterator.remove();
            }
            if(Arrays.asList(SUM_GROUP_FIELDS).contains(fieldKey)){
                sumGroupCol.getChildren().add(repCol);

                iterator.remove();
            }
        }
        cols.add(groupCol);
        cols.add(sumGroupCol);
        return cols;
    }

    /**
     * Indexes the columns by field key, then moves each ORDER_FIELDS column to the end in array
     * order; the returned list is cols itself, reordered in place, so [a, submaterial,
     * material_ref_name] becomes [a, material_ref_name, submaterial].
     */
    private List<AbstractReportColumn> getOrderColumns(List<AbstractReportColumn> cols) {
        Map<String,AbstractReportColumn> reportColumns = new HashMap<>(cols.size());
        Iterator iterator=cols.iterator();
        while (iterator.hasNext()){
            AbstractReportColumn column= (AbstractReportColumn) iterator.next();
            ReportColumn repCol = (ReportColumn)column;
            reportColumns.put(repCol.getFieldKey(),column);
        }

        List<AbstractReportColumn> orderColumns=cols;
        for(String fieldKey:ORDER_FIELDS){
         dealOrderColumn(reportColumns,orderColumns,fieldKey);
        }
        return orderColumns;
    }

    /**
     * Scans the whole index for the key; an absent key leaves the list unchanged.
     */
    private void dealOrderColumn(Map<String,AbstractReportColumn> reportColumns, List<AbstractReportColumn> orderColumns, String fieldKey) {
        for(Map.Entry<String, AbstractReportColumn> entry : reportColumns.entrySet()){
            if(entry.getKey().equals(fieldKey)){
                // Remove then add moves the column to the tail, so the last key handled ends up
                // last.
                orderColumns.remove(entry.getValue());
                orderColumns.add(entry.getValue());
            }
        }
    }
}
