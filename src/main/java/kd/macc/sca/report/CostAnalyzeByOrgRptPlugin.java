/*
 * Report form plugin for a cost comparison report that sets a base cost account against a
 * comparison cost account, each with its own accounting org. registerListener sends every F7
 * picker to beforeF7Select, which narrows each pick list by the chosen orgs, books, periods and
 * material classification standard. afterBindData calls init to fill default orgs, books, currency
 * and periods. propertyChanged then keeps dependent fields in step as the user edits: the book
 * sets the org, the currency and the compare book, and the compare book sets the compare org and
 * the periods. Before a run, verifyQuery rejects missing fields and beforeQuery adds the app and
 * permission flags; afterCreateColumn hides columns by display options, and afterQuery writes an
 * operation log.
 */
package kd.macc.sca.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * @Description 成本对比表（按核算组织）
 */
public class CostAnalyzeByOrgRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * 日志服务
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);


    @Override
    public void registerListener(EventObject e) {
        // All eight pickers register this same plugin as their listener, so beforeF7Select must
        // switch on the property name to know which field is opening.
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");// 成本核算簿
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit compareCostAccount = (BasedataEdit) this.getControl("comparecostaccount");// 比较成本核算簿
        compareCostAccount.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = (BasedataEdit) this.getControl("startperiod");// 期间
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = (BasedataEdit) this.getControl("endperiod");// 期间
        endPeriod.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = (MulBasedataEdit) this.getControl("mulproduct");// 产品
        mulproduct.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd = (BasedataEdit) this.getControl("materialgrpstd");// 物料分类标准
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialtype = (MulBasedataEdit) this.getControl("mulmaterialtype");// 物料分类
        mulmaterialtype.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterial = (MulBasedataEdit) this.getControl("mulmaterial");// 物料
        mulmaterial.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // init runs after the base binding so that model values are readable; it does nothing when
        // an org is already filled in.
        this.init();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filterInfo = queryParam.getFilter();

        //取当前应用下的记录
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        // Limits report rows to records of the current app; the helper falls back to a default app
        // number when the view has none.
        filterInfo.addFilterItem("appnum", appId, "=");

        //只允许当前应用下已启用数据查询
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");//成本核算簿
        // A set difference checks whether the chosen book is allowed. For example, if book 5 is
        // chosen and the permitted books are {3,4}, {5} minus {3,4} leaves {5}, which is not
        // empty, so the notQuery flag is added. If the book is permitted, the set becomes empty
        // and no flag is added.
        Set<Long> accSet = Sets.newHashSet();
        accSet.add(costaccount.getLong("id"));
        Set<Long> allCostaccountSet = getCostAccountF7Id(appId);
        accSet.removeAll(allCostaccountSet);
        if (!accSet.isEmpty()) {
            filterInfo.addFilterItem("notQuery", true, "=");
        }
        // The changed filter is written back so the query side receives the appnum and notQuery
        // items.
        queryParam.setFilter(filterInfo);
    }

    /**
     * 获得具有查看权组织且维护了初始化的成本核算簿id集合
     */
    private Set<Long> getCostAccountF7Id(String appNum) {

        // Org ids the current user may view for this form entity and app; only start-standard-cost
        // records of these orgs count.
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);

        // All four conditions must hold: a permitted org, an enabled entry, an initialized entry
        // and the current app.
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, appnumFilter};

        // The query returns one row per matching entry, so a book can repeat; collecting into a
        // set removes the duplicates. An empty result gives an empty set, so every selected book
        // is then flagged notQuery.
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        if (!costAccountIds.isEmpty()) {
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
        }
        return Sets.newHashSet();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // 成本核算组织
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 比较成本核算组织
        DynamicObject compareorg = this.getModel().getDataEntity().getDynamicObject("compareorg");
        // Holds up to two ids, the base org and the compare org. When both fields point to the
        // same org, the same id appears twice. This list is used for the material, classification
        // and product filters.
        List<Long> createOrgIds = new ArrayList<>(10);
        if (org != null) {
            createOrgIds.add(org.getLong("id"));
        }
        if (compareorg != null) {
            createOrgIds.add(compareorg.getLong("id"));
        }

        switch (name) {
            case "costaccount": { // 成本核算簿
                // 按有查看权的核算组织获取成本账簿F7：启用模式下的成本核算簿才显示
                List<Long> costAccountIds = this.getCostAccountF7By(null);
                qFilters.add(new QFilter("id", "in", costAccountIds));
                break;
            }
            case "comparecostaccount": { // 比较成本核算簿
                // 只能选择与成本核算簿币别、期间类型一致的成本核算簿
                DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount"); // 成本核算簿
                // The compare book list is matched to the base book's currency and period type, so
                // it cannot be built until a base book exists; the picker is cancelled with a tip
                // instead.
                if (costaccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                List<Long> costAccountIds = this.getCostAccountF7By(costaccount);
                qFilters.add(new QFilter("id", "in", costAccountIds));
                break;
            }
            // Start and end period share one filter: periods usable by either book, of a single
            // period type.
            case "startperiod": //开始期间
            case "endperiod": // 结束期间
                // 获取期间F7过滤条件：按成本账簿可用期间和时段类型过滤
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The use-period filter needs the org id as well as the book id, so a book whose
                // org was not resolved blocks the picker.
                if (org == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("成本账簿对应的核算组织未维护。", "CostAnalyzeByOrgRptPlugin_1", "macc-sca-report",
                                    new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject compareCostAccount = this.getModel().getDataEntity().getDynamicObject("comparecostaccount");
                if (compareCostAccount == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (compareorg == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("比较成本账簿对应的比较核算组织未维护。", "CostAnalyzeByOrgRptPlugin_3", "macc-sca-report",
                                    new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 基准核算组织
                QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())),
                        Long.valueOf(String.valueOf(costAccount.getPkValue())));
                // 比较核算组织
                QFilter usePeriodForCompFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(compareorg.getPkValue())),
                        Long.valueOf(String.valueOf(compareCostAccount.getPkValue())));
                // The compare org's use-period filter is ORed in only when its value, read as a
                // long, is not empty per CadEmptyUtils. The list then offers periods usable under
                // either book, and otherwise only the base book's periods.
                if (!CadEmptyUtils.isEmpty(Long.parseLong(usePeriodForCompFilter.getValue().toString()))) {
                    usePeriodFilter = usePeriodFilter.or(usePeriodForCompFilter);
                }
                // 增加时段类型过滤
                DynamicObject period = this.getModel().getDataEntity().getDynamicObject("startperiod");
                // 查询条件是期间表头的时期类型字段，间接取一下；未选开始期间时取成本账簿的期间类型
                QFilter periodTypeFilter = period == null
                        ? StartCostHelper.getPeriodTypeFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), costAccount.getLong("id"))
                        : new QFilter("periodtype", "=", period.getLong("periodtype.id"));
                // The use-period and period-type filters are both added, so a period must satisfy
                // both to be listed.
                listShowParameter.getListFilterParameter().getQFilters().add(usePeriodFilter);
                listShowParameter.getListFilterParameter().getQFilters().add(periodTypeFilter);
                break;
            // The master data service returns the ids of classification standards available to the
            // orgs in createOrgIds, and the picker lists only those.
            case "materialgrpstd": //物料分类标准
                // 获取物料分类标准：根据核算组织获取已选标准id集合
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, true});
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialtype": // 物料分类
                // 通过物料分类标准+核算组织获取物料分类集合
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                // Material classes depend on the chosen standard, so without one the picker is
                // cancelled.
                if (materialgrpstd == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostAnalyzeByOrgRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The service itself builds the filter that limits classes to the selected
                // standard and the two orgs; it is added as returned.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);
                // 传入使用组织和分类标准
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulmaterial": // 物料
                // 获取物料集合
                DynamicObject materialgrpstds = (DynamicObject) this.getModel().getValue("materialgrpstd");// 物料分类标准
                // Materials are limited by standard and by both orgs, so each of the three must be
                // set before the picker opens.
                if (materialgrpstds == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostAnalyzeByOrgRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (compareorg == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The base material filter is built from both org ids, so only materials available
                // to the base org or the compare org are listed.
                QFilter f7Create = MatBaseDataFilterHelper.getBaseFilter(createOrgIds);// 设置基础过滤
                qFilters.add(f7Create);
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");// 物料分类
                // 未选物料分类且为该分类标准时不按分类过滤
                if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstds.getLong("id") != 730148448254487552L) {
                    QFilter f7Classify = new QFilter("id", "in",
                            MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstds));
                    qFilters.add(f7Classify);
                }
                listShowParameter.setF7ClickByFilter(false);
                break;
            // Products get only the org-based material filter, with no classification limit, but
            // both orgs must be known first.
            case "mulproduct": // 产品
                if (org == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (compareorg == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 构建物料基础过滤条件
                QFilter filter = MatBaseDataFilterHelper.getBaseFilter(createOrgIds);
                qFilters.add(filter);
                listShowParameter.setF7ClickByFilter(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change row is read, so the handler treats every change as a single-row
        // header field change.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (propertyName) {

            case "costaccount":
                // A new base book resolves its accounting org, then the currency from its
                // calculation policy. Copying it into comparecostaccount makes both books the same
                // by default; when that change is raised, the branch below fills compareorg and
                // the periods.
                this.setOrg(newValue, "org");
                this.setCurrency();
                this.getModel().setValue("comparecostaccount", newValue);
                break;
            case "comparecostaccount":
                // 设置默认比较组织
                this.setOrg(newValue, "compareorg");
                // 默认值 取当前期间
                this.setStartAndEndPeriod();
                break;
            case "startperiod":
                // Moves the end period forward when the new start is later than the current end.
                this.adjustEndPeriodByStartPeriod(newValue);
                break;
            case "endperiod":
                // 调整结束期间
                this.adjustEndPeriodByEndPeriod(newValue);
                break;
            case "materialgrpstd": // 物料分类标准
                // Classes and materials belong to a standard, so changing the standard clears both
                // picks.
                this.getModel().setValue("mulmaterialtype", null);
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulmaterialtype": // 物料分类
                // Chosen materials may not belong to the new classes, so they are cleared.
                this.getModel().setValue("mulmaterial", null);
                break;
            case "onlysumrow": // 只显示合计行
                boolean onlysumrow = (boolean) newValue;
                // Only-sum-rows and sum-from-opening exclude each other: turning one on turns the
                // other off, and turning one off changes nothing.
                if (onlysumrow) {
                    this.getModel().setValue("sumbyperiod", false);
                }
                break;
            case "sumbyperiod": // 从期初到当前期间汇总
                boolean sumbyperiod = (boolean) newValue;
                if (sumbyperiod) {
                    this.getModel().setValue("onlysumrow", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置开始期间/结束期间
     */
    private void setStartAndEndPeriod() {
        // Both the base org and the base book are needed to build the use-period filter; if either
        // is missing, the periods are left as they are.
        Object org = this.getModel().getValue("org"); // 成本核算组织
        Object costAccount = this.getModel().getValue("costaccount"); // 成本核算簿
        if (org == null || costAccount == null) {
            return;
        }
        long orgId = ((DynamicObject) org).getLong("id");
        long costAccountId = ((DynamicObject) costAccount).getLong("id");
        QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(orgId, costAccountId);
        // The value of the second nested filter inside the use-period filter is taken as the
        // latest period id the book allows, and it is used as the upper bound below.
        Long endPeriod = (Long) ((QFilter.QFilterNest) usePeriodFilter.getNests(true).get(1)).getFilter().getValue();
        Object startPeriodValue = this.getModel().getValue("startperiod");
        Object endPeriodValue = this.getModel().getValue("endperiod");
        // A missing period counts as id 0, which fails the greater-than-zero test and forces a
        // reset.
        Long startPeriodId = startPeriodValue == null ? 0L : ((DynamicObject) startPeriodValue).getLong("id");
        Long endPeriodId = endPeriodValue == null ? 0L : ((DynamicObject) endPeriodValue).getLong("id");
        // 如果start、end都有值且都小于允许的最大期间，不再调整
        if (startPeriodId > 0L && startPeriodId <= endPeriod && endPeriodId > 0L && endPeriodId <= endPeriod) {
            return;
        }
        // 需要默认当前期间：同时调整开始期间/结束期间
        Long curPeriod = this.getCalCurPeriod(orgId, costAccountId);

        // The periods are written only when a current period was found; the views are refreshed in
        // every case.
        if (!CadEmptyUtils.isEmpty(curPeriod)) {
            this.getModel().setValue("startperiod", curPeriod);
            this.getModel().setValue("endperiod", curPeriod);
        }
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    /**
     * Reads the current period of the calculation system control record for this org and book, and
     * returns 0 when no record matches.
     */
    private Long getCalCurPeriod(Long org, Long costAccount) {
        QFilter periodfilter = new QFilter("org", "=", org);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccount));
        DynamicObject calSysctrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id currentperiod",
                periodfilter.toArray());
        return calSysctrlEntity == null ? 0L : calSysctrlEntity.getLong("currentperiod");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order, and the first missing value throws KDBizException with its
        // message, so the user sees one problem at a time.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costAccount = filter.getDynamicObject("costaccount"); // 成本核算簿
        if (costAccount == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择成本账簿", "CostAnalyzeByOrgRptPlugin_5", "macc-sca-report", new Object[0]));
        }
        DynamicObject compareCostAccount = filter.getDynamicObject("comparecostaccount"); // 比较成本核算簿
        if (compareCostAccount == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择比较成本账簿", "CostAnalyzeByOrgRptPlugin_6", "macc-sca-report", new Object[0]));
        }
        DynamicObject startPeriod = filter.getDynamicObject("startperiod"); // 开始期间
        if (startPeriod == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择开始期间", "CostAnalyzeByOrgRptPlugin_7", "macc-sca-report", new Object[0]));
        }
        DynamicObject endPeriod = filter.getDynamicObject("endperiod"); // 结束期间
        if (endPeriod == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择结束期间", "CostAnalyzeByOrgRptPlugin_8", "macc-sca-report", new Object[0]));
        }
        DynamicObjectCollection mulProduct = filter.getDynamicObjectCollection("mulproduct"); // 产品
        if (CadEmptyUtils.isEmpty(mulProduct)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择产品", "CostAnalyzeByOrgRptPlugin_9", "macc-sca-report", new Object[0]));
        }
        // 成本账簿对应的核算参数币别
        DynamicObject currency = filter.getDynamicObject("currency");
        // The currency is a derived field that setCurrency fills from the book's calculation
        // policy, so if it is empty the book has no currency set up.
        if (currency == null) {
            throw new KDBizException(
                    ResManager.loadKDString("成本账簿未维护币别", "CostAnalyzeByOrgRptPlugin_10", "macc-sca-report", new Object[0]));
        }
        // Unlike the fields above, the classification standard is read from the form model and not
        // from the query filter.
        DynamicObject materialGrpstd = (DynamicObject) (this.getModel().getValue("materialgrpstd")); // 物料分类标准
        if (materialGrpstd == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择物料分类标准", "CostAnalyzeByOrgRptPlugin_11", "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        List<AbstractReportColumn> columns = event.getColumns();
        // Both display flags are read from the form model at column creation, so the column
        // visibility follows the options in effect when the report grid is built.
        boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype"); // 只显示物料分组汇总
        boolean sumbyperiod = this.getModel().getDataEntity().getBoolean("sumbyperiod"); // 从期初到当前期间汇总
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if ("material".equals(key) || "materialbaseunit".equals(key) || "materialnumber".equals(key)
                        || "materialname".equals(key) || "materialmodelnum".equals(key)) {
                    // Showing only material-group totals hides the five per-material columns, and
                    // clearing the option shows them again.
                    reportColumn.setHide(onlymaterialtype);
                }
                if ("entryperiod".equals(key)) {
                    // Summing from the opening period to the current period removes the per-period
                    // split, so the period column is hidden.
                    reportColumn.setHide(sumbyperiod);
                }
            }
        }
        super.afterCreateColumn(event);
    }

    /**
     * 设置成本账簿
     */
    private void setCostAccount(Object org, String appnum) {

        // Without an org, both books and the currency are cleared.
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("comparecostaccount", null);

        } else {

            // A result of 0 means no usable book, or several books with no single main book.
            Long mainBookId = this.getCostAccountByAccountOrg(((DynamicObject) org).getLong("id"), appnum);
            if (mainBookId != 0) {
                this.getModel().setValue("costaccount", mainBookId);
                // 设置默认比较成本账簿为成本账簿
                this.getModel().setValue("comparecostaccount", mainBookId);

            } else {
                // With no usable book, both orgs are cleared as well, so the form does not keep an
                // org with no book.
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("comparecostaccount", null);

                this.getModel().setValue("org", null);
                this.getModel().setValue("compareorg", null);
                this.getView().updateView("org");
                this.getView().updateView("compareorg");
            }
        }
        // The book fields are refreshed on every path, because each branch may have changed them.
        this.getView().updateView("costaccount");
        this.getView().updateView("comparecostaccount");
    }

    /**
     * 设置核算组织
     */
    private void setOrg(Object costAccount, String setField) {
        if (costAccount == null) {
            this.getModel().setValue(setField, null);
        } else {
            // Loads only the calorg property of the cost account from the cache and writes its id
            // into the field named by setField, which is org or compareorg.
            QFilter orgFilter = new QFilter("id", "=", ((DynamicObject) costAccount).getLong("id"));
            DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "calorg",
                    new QFilter[]{orgFilter});
            // A book that cannot be loaded clears the target field, just as a null book does.
            if (costAccountInfo == null) {
                this.getModel().setValue(setField, null);
            } else {
                this.getModel().setValue(setField, costAccountInfo.getDynamicObject("calorg").getLong("id"));
            }
        }
        this.getView().updateView(setField);
    }

    /**
     * The name of the form's data entity type; it is used as the key for permission lookups and in
     * the operation log.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 根据有查看权的核算组织获取成本账簿：过滤已启用的成本账簿；
     * 传入成本账簿时，只取与其币别、期间类型一致的成本账簿
     */
    private List<Long> getCostAccountF7By(DynamicObject costAccount) {
        // Builds one filter object that later steps extend: a permitted org, an entry that is
        // enabled and initialized, an enabled book and the current app.
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        orgFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
        orgFilter.and("entryentity.isinit", "=", Boolean.TRUE);
        orgFilter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        orgFilter.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        List<Long> useStdCostAccountIds = getUseStdCostAccount(orgFilter);
        if (costAccount == null) {
            return useStdCostAccountIds;
        }
        // Reads the given book's currency and period type from its start record, within the same
        // permission filter.
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", "=", costAccount.getPkValue());
        DynamicObject startStdCost = QueryServiceHelper.queryOne("sca_startstdcost",
                "entryentity.calpolicy.currency currency,entryentity.calpolicy.periodtype periodtype",
                new QFilter[]{orgFilter, costAccountFilter});
        // If the given book has no matching start record, the list is cleared and returned empty,
        // so no compare book qualifies.
        if (startStdCost == null) {
            useStdCostAccountIds.clear();
            return useStdCostAccountIds;
        }
        // The second query reuses orgFilter with these two extra conditions, so it returns only
        // books with the same currency and period type as the given book.
        orgFilter.and("entryentity.calpolicy.currency", "=", startStdCost.getLong("currency"));
        orgFilter.and("entryentity.calpolicy.periodtype", "=", startStdCost.getLong("periodtype"));
        return getUseStdCostAccount(orgFilter);
    }

    private Long getCostAccountByAccountOrg(Long accountOrgId, String appnum) {
        // Same conditions as the pick-list filter, but for a single org and the given app, with no
        // user permission check.
        QFilter orgFilter = new QFilter("org", "in", accountOrgId);
        orgFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
        orgFilter.and("entryentity.isinit", "=", Boolean.TRUE);
        orgFilter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        orgFilter.and("appnum", "=", appnum);
        List<Long> useStdCostAccountIds = getUseStdCostAccount(orgFilter);
        if (useStdCostAccountIds.size() == 0) {
            return 0L;
        }
        // Exactly one book is returned directly. With several, only a single main book qualifies.
        // For example, three books with one main book give that book, while two main books or none
        // give 0.
        if (useStdCostAccountIds.size() == 1) {
            return useStdCostAccountIds.get(0);
        }
        // 多个账簿时取主账簿
        orgFilter.and("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE);
        useStdCostAccountIds = getUseStdCostAccount(orgFilter);
        return useStdCostAccountIds.size() == 1 ? useStdCostAccountIds.get(0) : 0L;
    }

    private List<Long> getUseStdCostAccount(QFilter filter) {
        // Returns one id per matching start-record entry, in query order; the same book id can
        // appear more than once.
        DynamicObjectCollection results = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[]{filter});
        List<Long> useStdCostAccountIds = new ArrayList<>(100);
        results.forEach(
                p -> useStdCostAccountIds.add(p.getLong("id")));
        return useStdCostAccountIds;
    }

    /**
     * 切换成本账簿时触发更新核算币别字段
     */
    public void setCurrency() {
        // Follows book to calculation policy to the policy's currency; any missing link clears the
        // currency.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount"); // 成本核算簿
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy"); // 核算参数方案
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        // The view is refreshed only on this success path.
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * 开始期间变化 调整结束期间
     */
    private void adjustEndPeriodByStartPeriod(Object startPeriod) {
        // Nothing is adjusted until both periods exist.
        if (startPeriod == null) {
            return;
        }
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        if (endPeriod == null) {
            return;
        }
        long endPeriodId = endPeriod.getLong("id");
        long startPeriodId = ((DynamicObject) startPeriod).getLong("id");
        // Period ids are compared as numbers, with a larger id treated as a later period. For
        // example, start 12 with end 10 moves end to 12.
        if (startPeriodId > endPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 结束期间变化 结束期间早于开始期间时调整结束期间
     */
    private void adjustEndPeriodByEndPeriod(Object endPeriod) {
        // A null end period, or a missing start, leaves the fields as they are.
        if (endPeriod == null) {
            return;
        }
        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
        if (startPeriod == null) {
            return;
        }
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = ((DynamicObject) endPeriod).getLong("id");
        // An end earlier than the start is replaced by the start, so the range always covers at
        // least one period.
        if (endPeriodId < startPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 初始化值
     */
    private void init() {
        // 成本核算组织
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Defaults are applied only on first binding, when no org has been chosen yet.
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // 初始化设置当前核算组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current org is used only if it has the accounting org function and the user has view
        // permission on it; both org fields then default to it.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10"); // 核算
        // 查看权组织范围
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {


            this.getModel().setValue("org", currentOrgId);
            this.getModel().setValue("compareorg", currentOrgId);
            this.getView().updateView("org");
            this.getView().updateView("compareorg");
        }
        // Reading org again picks up the value just set, or null when the current org did not
        // qualify, in which case setCostAccount clears the books.
        org = this.getModel().getDataEntity().getDynamicObject("org");
        // 初始化成本账簿
        String appnum = AppIdHelper.getCurAppNumAndDefaultSca(getView());
        // The order matters: the book must exist before the currency and the periods, which both
        // read it from the model.
        this.setCostAccount(org, appnum);
        this.setCurrency();
        this.setStartAndEndPeriod();

    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // 查询操作
        String opType = ResManager.loadKDString("查询", "CostAnalyzeByOrgRptPlugin_12", "macc-sca-report", new Object[0]);
        // 成本对比表（按核算组织）
        String checkType = ResManager.loadKDString("成本对比表（核算组织）", "CostAnalyzeByOrgRptPlugin_13", "macc-sca-report", new Object[0]);

        // Logs the localized operation name and report name together with the entity id and app
        // number, after each completed query.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

}
