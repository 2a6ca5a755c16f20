/*
 * Drives the filter panel of a cost comparison report that sets a main cost account and production
 * organisation against a comparison pair over a period range. When the form binds, init picks the
 * accounting organisation, the default cost account, the currency and the periods. After that,
 * propertyChanged keeps the dependent fields in step. beforeF7Select narrows each lookup to ids
 * derived from the current org, compareorg and account choices. Before a query runs, verifyQuery
 * rejects incomplete filters, beforeQuery adds the app number and a notQuery flag,
 * afterCreateColumn hides columns according to two checkboxes, and afterQuery writes an operation
 * log entry.
 */
package kd.macc.sca.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * 成本分析对比表
 * 生产组织维度
 *
 */
public class CostAnalyzeByMOrgRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service, used only by afterQuery to record each query run.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Routes the F7 lookups of every filter field in this method to beforeF7Select, which narrows
     * each one by field name.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit costAccount = this.getControl("costaccount");// 成本账簿
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit prodOrg = this.getControl("prodorg");// 生产组织
        prodOrg.addBeforeF7SelectListener(this);
        BasedataEdit compareCostAccount = this.getControl("comparecostaccount");// 比较成本账簿
        compareCostAccount.addBeforeF7SelectListener(this);
        BasedataEdit compareProdOrg = this.getControl("compareprodorg");// 比较生产组织
        compareProdOrg.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = this.getControl("startperiod");// 开始期间
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = this.getControl("endperiod");// 结束期间
        endPeriod.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = this.getControl("mulproduct");// 产品
        mulproduct.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");// 物料分类标准
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtype");// 物料分类
        mulmaterialtype.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterial = this.getControl("mulmaterial");// 物料长代码
        mulmaterial.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        // The parent handler runs first so the bound data exists before init reads org from the
        // model.
        super.afterBindData(e);
        init();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // 过滤应用 成本计算&分摊处理：SCA
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        // The report query receives the current app number as an "appnum" equality item.
        filterInfo.addFilterItem("appnum", appId, "=");
        // 在账套的成本账簿不在启用范围内
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        // The set starts with only the chosen account and subtracts every enabled account, so it
        // stays non-empty only when the chosen account is missing from that list. Example: chosen
        // 5 and enabled {3,5} gives an empty set and no flag, while enabled {3} leaves {5} and
        // adds notQuery=true.
        Set<Long> accSet = Sets.newHashSet();
        accSet.add(costaccount.getLong("id"));
        Set<Long> allCostaccountSet = getCostAccountF7Id(appId);
        accSet.removeAll(allCostaccountSet);
        if (!accSet.isEmpty()) {
            filterInfo.addFilterItem("notQuery", true, "=");
        }
        // Writes the extended filter back onto the query parameter.
        queryParam.setFilter(filterInfo);

    }

    /**
     * 获得成本账簿F7Id
     *
     * @param appNum 应用编码
     * @return 已启用标准成本的成本账簿id
     */
    private Set<Long> getCostAccountF7Id(String appNum) {
        // The organisation list comes from the accounting organisations the user holds permission
        // for, given this form's entity name and app id.
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        // 筛选启用的成本账簿
        QFilter orgFilter = new QFilter("org", QCP.in, permAccountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", QCP.equals, appNum);
        QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        // Each standard-cost start record contributes the cost account of every entry that is both
        // enabled and initialised, and duplicates collapse when collected into a set.
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        if (!costAccountIds.isEmpty()) {
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
        } else {
            return Sets.newHashSet();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The filters added below go straight into this live list, so whatever is added here
        // narrows the lookup dialog.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject compareorg = this.getModel().getDataEntity().getDynamicObject("compareorg");
        // Holds the org and compareorg ids when they are set. When both hold the same
        // organisation, as init arranges, the id appears twice.
        List<Long> createOrgIds = new ArrayList(10);
        if (org != null) {
            createOrgIds.add(org.getLong("id"));
        }
        if (compareorg != null) {
            createOrgIds.add(compareorg.getLong("id"));
        }
        List<Long> costAccountIds;
        switch (name) {// 字段标识
            case "costaccount": // 成本账簿
                // With no reference account, every permitted standard-cost account is offered.
                costAccountIds = this.getCostAccountF7By(null);
                qFilters.add(new QFilter("id", QCP.in, costAccountIds));
                break;
            case "comparecostaccount": // 比较成本账簿
                DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costaccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The comparison account list is limited to accounts whose calculation policy has
                // the same period type and currency as the main account.
                costAccountIds = this.getCostAccountF7By(costaccount);
                qFilters.add(new QFilter("id", QCP.in, costAccountIds));
                break;
            case "prodorg": // 生产组织
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Production organisations are limited to those the user may use under the main
                // accounting organisation in the current app.
                List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                qFilters.add(new QFilter("id", QCP.in, productOrgs));
                break;
            case "compareprodorg": // 比较生产组织
                if (compareorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Same lookup as for prodorg, but keyed on the comparison accounting organisation.
                List<Long> compareProductOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(compareorg.getLong("id"), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                qFilters.add(new QFilter("id", QCP.in, compareProductOrgs));
                break;
            case "startperiod": // 开始期间
            case "endperiod": // 结束期间
                // costAccount org compareCostAccount compareorg
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿对应的核算组织未维护。", "CostAnalyzeByMOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject compareCostAccount = this.getModel().getDataEntity().getDynamicObject("comparecostaccount");
                if (compareCostAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (compareorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("比较成本账簿对应的比较核算组织未维护。", "CostAnalyzeByMOrgRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Builds the usable-period filter for the main organisation and account pair, then
                // one for the comparison pair.
                QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
                QFilter usePeriodForCompFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(compareorg.getPkValue())), Long.valueOf(String.valueOf(compareCostAccount.getPkValue())));
                // The comparison range is ORed in only when the value carried by its filter parses
                // to a non-empty long, so the offered periods cover either pair's usable range.
                if (!CadEmptyUtils.isEmpty(Long.valueOf(Long.parseLong(usePeriodForCompFilter.getValue().toString())))) {
                    usePeriodFilter = usePeriodFilter.or(usePeriodForCompFilter);
                }
                DynamicObject period = this.getModel().getDataEntity().getDynamicObject("startperiod");
                // 未选开始期间时取成本账簿的期间类型
                QFilter periodTypeFilter = period == null
                        ? StartCostHelper.getPeriodTypeFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), costAccount.getLong("id"))
                        : new QFilter("periodtype", "=", period.getLong("periodtype.id"));
                listShowParameter.getListFilterParameter().getQFilters().add(usePeriodFilter);
                listShowParameter.getListFilterParameter().getQFilters().add(periodTypeFilter);
                break;
            case "materialgrpstd": // 物料分类标准
                // Asks the material master-data service for the group standards available to the
                // selected organisations and offers only those ids.
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, ids));
                break;
            case "mulmaterialtype": // 物料分类
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostAnalyzeByMOrgRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The service returns a ready filter over material groups under the chosen
                // standard for the selected organisations.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                        new Object[]{"bd_material", createOrgIds, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);
                // The organisation list and the chosen standard also travel to the lookup form as
                // custom parameters.
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                // Turning off F7 click-by-filter stops the dialog from narrowing itself by what
                // was typed in the field.
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulmaterial": // 物料长代码
                DynamicObject materialgrpstd1 = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd1 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostAnalyzeByMOrgRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (compareorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Limits materials to those usable by the selected organisations.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(createOrgIds));//动态过滤物料
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");
                // A classification filter is added when categories are chosen or when the
                // standard's id differs from this fixed id. With the standard of that id and no
                // categories, only the organisation filter applies.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstd1.getLong("id") != 730148448254487552L) {
                    // The material ids come from the chosen categories under the chosen standard,
                    // which lets the material list follow the category choice.
                    QFilter classifiedMaterialIdFilter = new QFilter("id", QCP.in, MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd1));
                    qFilters.add(classifiedMaterialIdFilter);
                }
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulproduct": // 产品
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (compareorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Products use the same organisation-based material filter as mulmaterial, without
                // the classification step.
                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(createOrgIds);//动态过滤物料
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "costaccount": // 成本账簿
                // A new main account resolves its accounting organisation into org, refreshes the
                // currency, copies itself into comparecostaccount and clears prodorg, because the
                // old production organisation may not belong to the new account.
                setOrg(newValue, "org");
                setCurrency();
                this.getModel().setValue("comparecostaccount", newValue);
                this.getModel().setValue("prodorg", null);
                break;
            case "comparecostaccount": // 比较成本账簿
                // A new comparison account resolves compareorg, revalidates the period range, and
                // clears compareprodorg for the same reason.
                setOrg(newValue, "compareorg");
                setStartAndEndPeriod();
                this.getModel().setValue("compareprodorg", null);
                break;
            case "startperiod":
                adjustEndPeriodByStartPeriod(newValue);
                break;
            case "endperiod":
                adjustEndPeriodByEndPeriod(newValue);
                break;
            case "materialgrpstd": // 物料分类标准
                // A new classification standard invalidates the chosen categories and materials,
                // so both are cleared.
                this.getModel().setValue("mulmaterialtype", null);
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulmaterialtype": // 物料分类
                this.getModel().setValue("mulmaterial", null);
                break;
            case "onlysumrow":
                // onlysumrow and sumbyperiod cannot both be true: turning one on turns the other
                // off.
                if (((Boolean) newValue).booleanValue()) {
                    this.getModel().setValue("sumbyperiod", false);
                }
                break;
            case "sumbyperiod":
                if (((Boolean) newValue).booleanValue()) {
                    this.getModel().setValue("onlysumrow", false);
                }
                break;
        }
    }

    /**
     * 设置开始、结束期间
     */
    private void setStartAndEndPeriod() {
        // Checks that the current start and end periods lie within the usable range of the main
        // org and account pair, and resets both to the current period otherwise.
        Object org = this.getModel().getValue("org");
        Object costAccount = this.getModel().getValue("costaccount");
        // Without both org and cost account there is no range to check against, so nothing
        // changes.
        if (org == null || costAccount == null) {
            return;
        }
        long orgId = ((DynamicObject) org).getLong("id");
        long costAccountId = ((DynamicObject) costAccount).getLong("id");
        QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(orgId, costAccountId);
        // The upper bound is the value of the second nested condition in the usable-period filter,
        // treated here as a period id.
        Long endPeriod = (Long) usePeriodFilter.getNests(true).get(1).getFilter().getValue();
        // 如果开始/结束期间为空或超出可用的结束期间，则赋值当前期间
        Object temp_startPeriod = this.getModel().getValue("startperiod");
        Object temp_endPeriod = this.getModel().getValue("endperiod");
        // A missing period becomes 0, which fails the "> 0" tests below and forces a reset.
        Long temp_startPeriodId = temp_startPeriod == null ? 0 : (((DynamicObject) temp_startPeriod).getLong("id"));
        Long temp_endPeriodId = temp_endPeriod == null ? 0 : (((DynamicObject) temp_endPeriod).getLong("id"));
        // Both periods are kept only when each is set and its id is at most the upper bound.
        // Example: with bound 100, start 90 and end 95 are kept, while end 120 resets both to the
        // current period.
        if (temp_startPeriodId > 0L && temp_startPeriodId <= endPeriod) {
            if (temp_endPeriodId > 0L && temp_endPeriodId <= endPeriod) {
                return;
            }
        }
        Long curPeriod = getCalCurPeriod(orgId, costAccountId);
        // When the current-period lookup returns 0 or empty, the fields are left as they are, but
        // the views still refresh.
        if (!CadEmptyUtils.isEmpty(curPeriod)) {
            this.getModel().setValue("startperiod", curPeriod);
            this.getModel().setValue("endperiod", curPeriod);
        }
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    // 获取核算组织、成本账簿的当前期间
    private Long getCalCurPeriod(Long org, Long costAccount) {
        // Reads the current period of the given organisation's entry for the given account from
        // the costing system control record, and returns 0 when no record matches.
        QFilter periodfilter = new QFilter("org", "=", org);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccount));
        DynamicObject calSysctrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id currentperiod", periodfilter.toArray());
        return calSysctrlEntity == null ? 0L : calSysctrlEntity.getLong("currentperiod");
    }

    /**
     * The model's entity type name serves as the entity id in permission lookups and in the
     * operation log.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 校验查询条件
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costAccount = filter.getDynamicObject("costaccount");
        if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "CostAnalyzeByMOrgRptPlugin_5", "macc-sca-report", new Object[0]));
        }
        DynamicObject prodOrg = filter.getDynamicObject("prodorg");
        if (prodOrg == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择生产组织", "CostAnalyzeByMOrgRptPlugin_6", "macc-sca-report", new Object[0]));
        }
        DynamicObject compareCostAccount = filter.getDynamicObject("comparecostaccount");
        if (compareCostAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择比较成本账簿", "CostAnalyzeByMOrgRptPlugin_7", "macc-sca-report", new Object[0]));
        }
        DynamicObject compareProdOrg = filter.getDynamicObject("compareprodorg");
        if (compareProdOrg == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择比较生产组织", "CostAnalyzeByMOrgRptPlugin_8", "macc-sca-report", new Object[0]));
        }
        DynamicObject startPeriod = filter.getDynamicObject("startperiod");
        if (startPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择开始期间", "CostAnalyzeByMOrgRptPlugin_9", "macc-sca-report", new Object[0]));
        }
        DynamicObject endPeriod = filter.getDynamicObject("endperiod");
        if (endPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择结束期间", "CostAnalyzeByMOrgRptPlugin_10", "macc-sca-report", new Object[0]));
        }
        DynamicObjectCollection mulProduct = filter.getDynamicObjectCollection("mulproduct");
        if (CadEmptyUtils.isEmpty(mulProduct)) {
            throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostAnalyzeByMOrgRptPlugin_11", "macc-sca-report", new Object[0]));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "CostAnalyzeByMOrgRptPlugin_12", "macc-sca-report", new Object[0]));
        }
        // The classification standard is read from the model, not from the query filter like the
        // others.
        DynamicObject materialGrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
        if (materialGrpstd == null) {
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准", "CostAnalyzeByMOrgRptPlugin_13", "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        List<AbstractReportColumn> columns = event.getColumns();
        boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
        boolean sumbyperiod = this.getModel().getDataEntity().getBoolean("sumbyperiod");
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if ("material".equals(key)
                        || "materialbaseunit".equals(key)
                        || "materialnumber".equals(key)
                        || "materialname".equals(key)
                        || "materialmodelnum".equals(key)) {
                    reportColumn.setHide(onlymaterialtype);
                }
                if ("entryperiod".equals(key)) {
                    reportColumn.setHide(sumbyperiod);
                }
            }
        }
        // The parent hook runs after visibility is set on the columns.
        super.afterCreateColumn(event);
    }

    /**
     * 更新成本账簿
     *
     * @param org
     */
    private void setCostAccount(Object org, String appnum) {
        // Sets the default cost account for the given accounting organisation into both account
        // fields. With no organisation, it clears the accounts and currency and stops.
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("comparecostaccount", null);
            return;
        }
        // A result of 0 means no usable standard-cost account was found for the organisation.
        Long mainBookId = getCostAccountByAccountOrg(((DynamicObject) org).getLong("id"), appnum);
        if (mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
            this.getModel().setValue("comparecostaccount", mainBookId);
        } else {
            // With no usable account, both organisations are cleared as well, so the panel is
            // never left holding an organisation without an account.
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("comparecostaccount", null);
            this.getModel().setValue("org", null);
            this.getModel().setValue("compareorg", null);
            this.getView().updateView("org");
            this.getView().updateView("compareorg");
        }
        this.getView().updateView("costaccount");
        this.getView().updateView("comparecostaccount");
    }

    /**
     * 设置核算组织
     *
     * @param costAccount
     */
    private void setOrg(Object costAccount, String setField) {
        // Looks up the system parameter record for this account and app with restoredimension "B",
        // then writes its organisation id into setField. A null account leaves the field
        // unchanged, while a missing record clears it.
        if (costAccount == null) {
            return;
        }
        QFilter orgFilter = new QFilter("costaccount", QCP.equals, ((DynamicObject) costAccount).getLong("id"));
        orgFilter.and(new QFilter("restoredimension", QCP.equals, "B"));
        orgFilter.and(new QFilter("appnum", QCP.equals, AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
        // The record is loaded through the cache-backed helper, and only its org property is
        // requested.
        DynamicObject sysparams = BusinessDataServiceHelper.loadSingleFromCache("cad_sysparam", "org", new QFilter[]{orgFilter});
        if (sysparams == null) {
            this.getModel().setValue(setField, null);
        } else {
            this.getModel().setValue(setField, sysparams.getDynamicObject("org").getLong("id"));
        }
        this.getView().updateView(setField);
    }

    /**
     * 禁用的成本账簿不可以选择
     */
    private List<Long> getCostAccountF7By(DynamicObject costAccount) {
        // Returns the cost accounts that appear in system parameters for permitted organisations
        // and that also have standard costing enabled. When a reference account is given, only
        // accounts matching its policy's period type and currency are returned.
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", QCP.in, permAccountOrgIds);
        orgFilter.and(new QFilter("restoredimension", QCP.equals, "B"));
        orgFilter.and(new QFilter("appnum", QCP.equals, AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
        // Each row carries the period type and currency of its account's calculation policy,
        // aliased for the comparison below.
        DynamicObjectCollection sysparams = QueryServiceHelper.query("cad_sysparam", "org,costaccount,costaccount.calpolicy.periodtype periodtype,costaccount.calpolicy.currency currency",
                new QFilter[]{orgFilter});
        List<Long> costAccountIds = new ArrayList(100);
        List<Long> useStdCostAccountIds = getUseStdCostAccount(permAccountOrgIds);
        if (costAccount == null) {
            sysparams.forEach(p -> costAccountIds.add(p.getLong("costaccount")));
            // retainAll keeps only accounts that are in the standard-cost list and keeps any
            // duplicates from the parameters.
            costAccountIds.retainAll(useStdCostAccountIds);
            return costAccountIds;
        }
        // 成本账簿过滤以下条件的其他成本账簿
        // 1.非同期间策略
        // 2.非同币别策略
        DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
        // A reference account without a policy is looked up with id 0, and a missing policy row
        // makes both keys 0. The loop then matches only parameters whose period type and currency
        // are also 0.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "periodtype,currency",
                new QFilter[]{new QFilter("id", QCP.equals, calpolicy == null ? 0L : calpolicy.getLong("id"))});
        Long periodtype = result == null ? 0 : result.getLong("periodtype");
        Long currency = result == null ? 0 : result.getLong("currency");
        for (DynamicObject sysparam : sysparams) {
            // The Long keys are unboxed, so these are value comparisons rather than reference
            // comparisons.
            if ((sysparam.getLong("periodtype")) == periodtype
                    && (sysparam.getLong("currency")) == currency) {
                costAccountIds.add(sysparam.getLong("costaccount"));
            }
        }
        costAccountIds.retainAll(useStdCostAccountIds);
        return costAccountIds;
    }

    /**
     * 核算组织默认成本账簿，中使用过标准成本的账簿
     */
    private Long getCostAccountByAccountOrg(Long accountOrgId, String appnum) {
        // Picks the default account for one accounting organisation from the intersection of its
        // parameter accounts and its standard-cost accounts. It returns 0 when there are none, the
        // single account when there is one, and otherwise the one flagged as main, or 0 if none is
        // flagged.
        QFilter orgFilter = new QFilter("org", QCP.equals, accountOrgId);
        orgFilter.and(new QFilter("restoredimension", QCP.equals, "B"));
        // 多业务账户处理
        orgFilter.and(new QFilter("appnum", QCP.equals, appnum));
        DynamicObjectCollection sysparams = QueryServiceHelper.query("cad_sysparam", "org,costaccount", new QFilter[]{orgFilter});
        List<Long> costAccountIds = new ArrayList(10);
        sysparams.forEach(p -> costAccountIds.add(p.getLong("costaccount")));
        //获取核算组织使用标准成本的账簿
        List<Long> useStdCostAccountIds = getUseStdCostAccount(Collections.singletonList(accountOrgId));
        costAccountIds.retainAll(useStdCostAccountIds);
        if (costAccountIds.size() == 0) {
            return 0L;
        } else if (costAccountIds.size() == 1) {
            return costAccountIds.get(0);
        }
        // 多个账簿时取主账簿
        DynamicObject mainBook = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
                new QFilter[]{new QFilter("id", QCP.in, costAccountIds), new QFilter("ismainaccount", QCP.equals, Boolean.TRUE)});
        return mainBook == null ? 0L : mainBook.getLong("id");
    }

    /**
     * 查询核算组织下已启用标准成本的成本账簿
     *
     * @param accountOrgIds
     * @return
     */
    private List<Long> getUseStdCostAccount(List<Long> accountOrgIds) {
        // Requires the start entry to be enabled and initialised and the account itself to be
        // enabled, all under the current app.
        QFilter orgFilter = new QFilter("org", QCP.in, accountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        QFilter appNumQF = new QFilter("appnum", QCP.equals, appId);
        QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection results = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filters);
        // ismainaccount is selected but not read. Only the ids are collected, and duplicates are
        // kept.
        List<Long> useStdCostAccountIds = new ArrayList<>(100);
        results.forEach(p -> {
            useStdCostAccountIds.add(p.getLong("id"));
        });
        return useStdCostAccountIds;
    }

    /**
     * Derives the currency field from the chosen account's calculation policy and clears it
     * whenever the account, the policy or the policy row is missing. verifyQuery later depends on
     * this field.
     */
    public void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        // The view refreshes only on the success path, while the clearing branches return before
        // reaching it.
        this.getView().updateView("currency");
    }

    /**
     * 开始期间变化时，结束期间要大于开始期间
     *
     * @param startPeriod
     */
    private void adjustEndPeriodByStartPeriod(Object startPeriod) {
        // A null new start, or no end yet, needs no adjustment.
        if (startPeriod == null) return;
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        if (endPeriod == null) return;
        long endPeriodId = endPeriod.getLong("id");
        long startPeriodId = ((DynamicObject) startPeriod).getLong("id");
        // Period ids are compared as numbers, with a larger id taken as later. Example: start 12
        // with end 10 moves the end to 12.
        if (startPeriodId > endPeriodId) {
            // 开始期间大于结束期间，结束期间设为开始期间
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 结束期间变化时，开始期间要小于结束期间
     *
     * @param endPeriod
     */
    private void adjustEndPeriodByEndPeriod(Object endPeriod) {
        // Runs when the end period changes. An end earlier than the start is replaced by the
        // start, so the range stays non-decreasing.
        if (endPeriod == null) return;
        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
        if (startPeriod == null) return;
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = ((DynamicObject) endPeriod).getLong("id");
        // Example: start 12 and a new end of 10 sets the end back to 12.
        if (endPeriodId < startPeriodId) {
            // 开始期间大于结束期间，结束期间设为开始期间
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 初始
     */
    private void init() {
        // Runs only when org is still empty, so values that have already been bound are not
        // overwritten.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The user's current organisation becomes the default only if it has the checked
        // organisation function and appears among the permitted accounting organisations.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            this.getModel().setValue("org", currentOrgId);
            this.getModel().setValue("compareorg", currentOrgId);
            this.getView().updateView("org");
            this.getView().updateView("compareorg");
        }
        // org is read again because the setValue calls above may have filled it.
        org = this.getModel().getDataEntity().getDynamicObject("org");
        String appnum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        // The order matters: the account needs org, the currency needs the account, and the
        // periods need both org and account.
        setCostAccount(org, appnum);
        setCurrency();
        setStartAndEndPeriod();
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CostAnalyzeByMOrgRptPlugin_14", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("成本对比表（生产组织）", "CostAnalyzeByMOrgRptPlugin_15", "macc-sca-report", new Object[0]);
        // Records the query operation for this report with the localized operation and report
        // names, the entity id and the app number.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

}
