/*
 * Supplies a report framework with fixed query filters, a row transform and a grouped column
 * layout, all driven by a UnabSorbCalcParam read from the report context. setupCtx must run first
 * because it stores that parameter, and buildShowColumn, the filter builders and the
 * DataSetDealRow transform all read it. getFixedFilter builds org, account, currency and period
 * filters plus optional manufacturing-org, cost-center and status filters, and saves them on the
 * parameter. getOtherFilter then reuses those saved filters to look up main cost object ids in
 * sca_calcresult when cost objects or materials are selected. buildShowColumn hides columns by
 * rule and moves the start, current, end, period-difference and total-difference columns under
 * five column groups.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 成本计算单-生产数据表报表插件
 */
public class UnabSorbCalcSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(UnabSorbCalcSourceCf.class);
    /**
     * Columns hidden in every case; mfgtotaldiffqty is also in the total-difference group list, so
     * it is grouped but stays hidden.
     */
    private Set<String> hideProps = Sets.newHashSet("currency", "mfgtype", "costcenternumber","costobjectnumber",
            "mfgmaterialnumber","mfgelementnumber","mfgsubelementnumber","mfgtotaldiffqty","mfgversion","mfgauxpty");
    /**
     * Hidden only when the parameter's only-material-type flag is set.
     */
    private Set<String> matHideProps = Sets.newHashSet("manuorg", "costobject", "mfgmaterial","mfgmaterialnumber","mfgmaterialname","mfgmodelnum");
    /**
     * Each of these five lists names the field keys that buildShowColumn moves under one column
     * group; no key appears in two of them.
     */
    private List<String> mfgPdStartProps = Lists.newArrayList("mfgpdstartqty","mfgpdstartamt");
    private List<String> mfgPdCurrProps = Lists.newArrayList("mfgpdcurrqty","mfgpdcurramt");
    private List<String> mfgPdEndProps = Lists.newArrayList("mfgpdendqty","mfgpdendamt");
    private List<String> mfgPdDiffProps = Lists.newArrayList("mfgpddiffqty","mfgpddiffamt");
    private List<String> mfgTotalDiffProps = Lists.newArrayList("mfgtotaldiffqty","mfgtotaldiffamt");
    /**
     * Quantity columns take their decimal places from the mfgunit field; every key here is also in
     * one group list above, so such a column is configured twice.
     */
    private List<String> qtyProps = Lists.newArrayList("mfgpdstartqty","mfgpdcurrqty","mfgpdendqty","mfgpddiffqty","mfgtotaldiffqty");
    /**
     * Assigned in setupCtx; every other method dereferences it, so they must run after setupCtx.
     */
    private UnabSorbCalcParam unabSorbCalcParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        unabSorbCalcParam = (UnabSorbCalcParam) ctx.getParam(UnabSorbCalcParam.class.getName());
        ctx.setShowBlockEntity(false);
        // Filters already on the context are kept and the fixed ones are appended; the context
        // list is replaced only when it is null.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // The transform gets the same parameter object, including the common filters that
        // getFixedFilter saved on it.
        transCollector.add(new DataSetDealRow(unabSorbCalcParam));
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(unabSorbCalcParam.getOrgId());
        boolean onlyMaterialType = unabSorbCalcParam.getOnlyMaterialType();
        ReportColumnGroup mfgPdStart = new ReportColumnGroup();
        mfgPdStart.setCaption(new LocaleString(ResManager.loadKDString("期初在产品", "UnabSorbCalcSourceCf_0", "macc-sca-report")));
        mfgPdStart.setFieldKey("mfgpdstart");
        ReportColumnGroup mfgPdCurr = new ReportColumnGroup();
        mfgPdCurr.setCaption(new LocaleString(ResManager.loadKDString("本期投产", "UnabSorbCalcSourceCf_1", "macc-sca-report")));
        mfgPdCurr.setFieldKey("mfgpdcurr");
        ReportColumnGroup mfgPdEnd = new ReportColumnGroup();
        mfgPdEnd.setCaption(new LocaleString(ResManager.loadKDString("期末在产品", "UnabSorbCalcSourceCf_2", "macc-sca-report")));
        mfgPdEnd.setFieldKey("mfgpdend");
        ReportColumnGroup mfgPdDiff = new ReportColumnGroup();
        mfgPdDiff.setCaption(new LocaleString(ResManager.loadKDString("本期差异转出", "UnabSorbCalcSourceCf_3", "macc-sca-report")));
        mfgPdDiff.setFieldKey("mfgpddiff");
        ReportColumnGroup mfgTotalDiff = new ReportColumnGroup();
        mfgTotalDiff.setCaption(new LocaleString(ResManager.loadKDString("累计差异转出", "UnabSorbCalcSourceCf_4", "macc-sca-report")));
        mfgTotalDiff.setFieldKey("mfgTotalDiff");

        // An explicit iterator is used because matched columns are removed from cols during the
        // loop; removing through the list itself would throw ConcurrentModificationException.
        Iterator<AbstractReportColumn> iterator = cols.iterator();

        while(iterator.hasNext()) {
            // Assumes every incoming column is a ReportColumn; a column group here would throw
            // ClassCastException.
            ReportColumn repCol = (ReportColumn ) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // The hide rules only set a flag and never remove, so a hidden column can still be
            // moved into a group below.
            if (onlyMaterialType && matHideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (hideProps.contains(fieldKey)) {
                // 常规隐藏
                repCol.setHide(true);
            }
            if (!enableMulFactory && "manuorg".equals(fieldKey)) {
                // 按不启用多工厂隐藏
                repCol.setHide(true);
            }
            // For example, mfgpdstartqty gets the quantity settings here and is then moved under
            // the mfgPdStart group by the next check.
            if (qtyProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                //设置数量字段单独根据数量单位取小数位，字段必须是字符串，取数量单位值
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("mfgunit");
                repCol.setNoDisplayScaleZero(false);
            }
            // Because the group lists are disjoint, iterator.remove runs at most once per column;
            // a second remove on the same element would throw IllegalStateException.
            if(mfgPdStartProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdStart.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgPdCurrProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdCurr.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgPdEndProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdEnd.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgPdDiffProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdDiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgTotalDiffProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgTotalDiff.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // Groups are appended after all ungrouped columns in this fixed order, and a group is
        // added even if no column matched it.
        cols.add(mfgPdStart);
        cols.add(mfgPdCurr);
        cols.add(mfgPdEnd);
        cols.add(mfgPdDiff);
        cols.add(mfgTotalDiff);
        return cols;
    }

    /**
     * 表关联过滤
     */
    private List<QFilter> getOtherFilter() {
        List<QFilter> otherFilters = new ArrayList<>(10);
        List<Long> materialIds = unabSorbCalcParam.getMaterialIds();
        List<Long> costObjectIds = unabSorbCalcParam.getCostObjectIds();
        // The lookup runs when either list is non-null, even if that list is empty.
        if (costObjectIds != null || materialIds != null) {
            Set<Long> mainCostObjectIds = this.getMainCostobjectIds(unabSorbCalcParam.getCommonFilters(), costObjectIds, materialIds);
            // Rows are narrowed to the main cost objects found on calc results, not to the
            // selected cost object ids themselves.
            otherFilters.add(new QFilter("qcostobject", "in", mainCostObjectIds));
        }
        return otherFilters;
    }

    /**
     * 固定过滤
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        Long orgId = unabSorbCalcParam.getOrgId();
        // Org, cost account and currency filters are always added, unlike the optional filters
        // below.
        commonFilters.add(new QFilter("org", "=", orgId));

        Long costAccountId = unabSorbCalcParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount", "=", costAccountId));

        Long currency = unabSorbCalcParam.getCurrencyId();
        commonFilters.add(new QFilter("currency", "=", currency));

        List<Long> periodIds = unabSorbCalcParam.getPeriodIds();
        // One period uses equality and several use in; for example, ids [7] give period = 7 and
        // [7, 8] give period in (7, 8); the list must not be null.
        commonFilters.add(periodIds.size() == 1 ? new QFilter("period", "=", periodIds.get(0)) : new QFilter("period", "in", periodIds));

        List<Long> manuOrgIds = unabSorbCalcParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            commonFilters.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
        }

        Long costCenterGroupId = unabSorbCalcParam.getCostCenterGroupId();
        if (costCenterGroupId != null) {
            // When both a cost-center group and explicit cost centers are given, both filters are
            // added, so a row must satisfy both.
            List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupId);
            commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        List<Long> costCenterIds = unabSorbCalcParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            commonFilters.add(costCenterIds.size() == 1 ? new QFilter("costcenter", "=", costCenterIds.get(0)) : new QFilter("costcenter", "in", costCenterIds));
        }

        String bizStatus = unabSorbCalcParam.getBizStatus();
        if (!CadEmptyUtils.isEmpty(bizStatus)) {
            commonFilters.add(new QFilter("bizstatus", "=", bizStatus));
        }

        // Saved before getOtherFilter runs because getMainCostobjectIds reads these filters back
        // from the parameter; swapping the steps would pass it missing or outdated filters.
        unabSorbCalcParam.setCommonFilters(commonFilters);
        List<QFilter> otherFilters = getOtherFilter();
        // The result holds the common filters followed by the optional cost-object filter.
        List<QFilter> filters = new ArrayList<>(10);
        filters.addAll(commonFilters);
        filters.addAll(otherFilters);
        return filters;
    }

    /**
     * 获取主成本对象ID
     */
    private Set<Long> getMainCostobjectIds(List<QFilter> commonFilters, List<Long> costObjectIds, List<Long> materialIds) {
        List<QFilter> calResultFilter = new ArrayList<>(10);
        // The query starts from the same common filters as the report, so it searches only calc
        // results of the same org, account, currency and periods.
        calResultFilter.addAll(commonFilters);
        Set<Long> ids = new HashSet<>(16);
        // Only unabsorbed entries whose mfgtype is 5 are searched.
        calResultFilter.add(new QFilter("unabsorbentry.mfgtype", "=", "5"));
        // The cost-object and material conditions are combined, so when both lists are given an
        // entry must match both.
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("unabsorbentry.mfgobj", "in", costObjectIds));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            calResultFilter.add(new QFilter("unabsorbentry.mfgobj.material", "in", materialIds));
        }
        // Three columns are selected, but only mainCostObjectId is read; collecting into a set
        // drops duplicates when several entries share one main cost object.
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult", "costobject mainCostObjectId,unabsorbentry.mfgobj costobjectId,unabsorbentry.mfgobj.material materialId",calResultFilter.toArray(new QFilter[0]),"");
        if (dataSet != null && dataSet.hasNext()) {
            Iterator<Row> rowIterator = dataSet.iterator();
            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                ids.add(row.getLong("mainCostObjectId"));
            }
        }
        // The data set is closed after reading; when no row matches, an empty set is returned.
        if (dataSet != null) {
            dataSet.close();
        }
        return ids;
    }
}
