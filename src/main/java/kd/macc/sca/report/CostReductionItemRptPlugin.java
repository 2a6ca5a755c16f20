/*
 * Drives the filter panel of the itemized cost-reduction query report. It fills in default
 * accounting org, cost account, currency and period while the form binds. It limits each lookup
 * field to ids the user may see for the current app, and cross-checks cost accounts on every
 * change, putting back the old value when currency, period type or reduction dimension conflict.
 * Before a query it checks the required filters, adds the app filter and adds a notQuery flag when
 * any selected account is outside the app's allowed set; after the query it writes an operation
 * log. The page cache keys need_prdorg_cache and need_storg_cache are written by displayProd and
 * validateCostReductCalDimension and read by the prdorg change branch of propertyChanged.
 */
package kd.macc.sca.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * 成本还原查询（分项）报表插件
 */
public class CostReductionItemRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service handle taken from the service factory; afterQuery is its only user, where it
     * records each query run.
     */
    private ILogService logService;

    public CostReductionItemRptPlugin() {

        // Looked up once per plugin instance, so every query on this form writes through the same
        // handle.
        logService = ServiceFactory.getService(ILogService.class);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        MulBasedataEdit prdorg = this.getControl("prdorg");
        prdorg.addBeforeF7SelectListener(this);
        MulBasedataEdit storageorgunit = this.getControl("storageorgunit");
        storageorgunit.addBeforeF7SelectListener(this);
        MulBasedataEdit period = this.getControl("mulperiod");
        period.addBeforeF7SelectListener(this);
        // The material group standard is single-valued, so it is a BasedataEdit while the other
        // fields are multi-valued MulBasedataEdit controls.
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtype");
        mulmaterialtype.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterial = this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = this.getControl("mulproduct");
        mulproduct.addBeforeF7SelectListener(this);

    }

    @Override
    public void initialize() {
        super.initialize();
        Toolbar toolbarap = this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filterInfo = queryParam.getFilter();

        // The app number is used twice: once as the appnum filter item and once to compute the
        // cost accounts permitted for this app.
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(getView());
        //按当前应用过滤
        filterInfo.addFilterItem("appnum", appId, "=");

        DynamicObjectCollection costaccount = filterInfo.getDynamicObjectCollection("costaccount");
        //选中的成本账簿id
        Set<Long> accSet = costaccount.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet());
        //当前appNum对应的成本账簿
        Set<Long> allCostaccountSet = getCostAccountF7Id(appId);
        // What stays is any selected id outside the app's allowed set. Example: selected {1,2},
        // allowed {1,3} leaves {2}, so notQuery is added.
        accSet.removeAll(allCostaccountSet);
        if (!accSet.isEmpty()) {
            //出现非该应用的成本账簿不查询
            filterInfo.addFilterItem("notQuery", true, "=");
        }
        // Writes the changed FilterInfo back so the query sees the appnum and notQuery items.
        queryParam.setFilter(filterInfo);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("exportexcel".equals(itemKey)) {
            // The permission item code is passed through as given; isHasPermission may cancel the
            // click.
            this.isHasPermission(evt, "4730fc9f000004ae");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 按实际成本还原计算维度控制字段显示
        displayProd();
    }

    /**
     * Cancels the click unless the current org is among the orgs where the user holds the
     * permission item on this report. A null list returns early and lets the click through.
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(Long.valueOf(RequestContext.get().getUserId()), "sca_costreditemrpt", permItem);
        if (orgPermission == null) {
            return;
        }
        // Example: permitted orgs [100,200] and current org 300 cancel the click and show the
        // error; an empty list also cancels.
        if (orgPermission.size() == 0 || !orgPermission.contains(RequestContext.get().getOrgId())) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。",
                    "CostReductionItemRptPlugin_0", "macc-sca-report", new Object[0]));
        }
    }

    /**
     * Entity name of the form's model. It serves as the key for permission org lookups and as the
     * bill id in the operation log.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // Rows of this multi-valued field hold the org in fbasedataid. The prdorg, storageorgunit
        // and mulperiod branches stop with a tip when it is empty.
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgSet = null;
        switch (name) {
            case "org":
                // Limits accounting orgs to those the user has permission for under this form and
                // app.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                qFilters.add(new QFilter("id", "in", permAccountOrgIds));
                break;
            case "costaccount":
                // Offers only cost accounts whose standard-cost start entry is enabled and
                // initialized for the current app under a permitted org; see getCostAccountF7Id.
                qFilters.add(this.getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(getView())));
                break;
            case "prdorg":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Collects the accounting org ids from the fbasedataid of each row.
                orgSet = org.stream().map(r -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toSet());
                Iterator<Long> iterator = orgSet.iterator();
                // Union of the production orgs the user may use under each selected accounting
                // org; the lookup then offers only these ids.
                Set<Long> prdOrgSet = new HashSet<>(4);
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                            AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                    prdOrgSet.addAll(productOrgs);
                }
                qFilters.add(new QFilter("id", "in", prdOrgSet));
                break;
            case "storageorgunit":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "CostReductionItemRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Storage orgs are derived from the selected production orgs when there are any.
                // Otherwise they are derived from the accounting orgs, using a different pair of
                // relation codes.
                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("prdorg");
                orgSet = org.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toSet());
                Set<Long> pdorgSet =  prdorg.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toSet());
                Set<Long> stOrgs = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(pdorgSet)) {
                    for (Long pdorg : pdorgSet) {
                        // Each production org contributes every related org returned for the given
                        // code pair; duplicates collapse in the set.
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04","05",pdorg,true);
                        stOrgs.addAll(stOrglist);
                    }
                } else {
                    for (Long orgId : orgSet) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10","05",orgId,true);
                        stOrgs.addAll(stOrglist);
                    }
                }
                qFilters.add(new QFilter("id", "in", stOrgs));
                break;
            case "mulperiod":
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "CostReductionItemRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Periods depend on the accounts' control settings, so a cost account is required
                // in addition to the accounting org.
                DynamicObjectCollection costaccount = this.getModel().getDataEntity().getDynamicObjectCollection("costaccount");
                if (CadEmptyUtils.isEmpty(costaccount)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "CostReductionItemRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // getUsePeriodFilter fills the three shared sets: one period type, one start
                // period and one current period per account that has a control row.
                Iterator<DynamicObject> ite = costaccount.iterator();
                TreeSet<Long> minSet = new TreeSet();
                TreeSet<Long> maxSet = new TreeSet();
                Set<Long> periodTypeSet = new HashSet<>();
                while (ite.hasNext()) {
                    DynamicObject costAcc = ite.next();
                    this.getUsePeriodFilter(costAcc.getDynamicObject("fbasedataid").getLong("id"),
                            periodTypeSet, minSet, maxSet);
                }
                // Accounts with more than one period type cannot share one period list, so the
                // lookup is cancelled with a tip.
                if (periodTypeSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
                        "CostReductionItemRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    // Bounds the ids from the smallest start period to the largest current period.
                    // Example: accounts with start/current 10/15 and 12/20 give id >= 10 and id <=
                    // 20.
                    QFilter filters = new QFilter("periodtype", QCP.in, periodTypeSet);
                    // When no account has a control row, both sets stay empty and only the period
                    // type condition, over an empty set, is applied.
                    if (!minSet.isEmpty()) {
                        filters.and(new QFilter("id", ">=", minSet.first()));
                    }

                    if (!maxSet.isEmpty()) {
                        filters.and(new QFilter("id", "<=", maxSet.last()));
                    }

                    qFilters.add(filters);
                }
                break;
            case "materialgrpstd":
                List<Long> createOrgIds = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // Asks the master data service for the material group standards usable by the
                // selected orgs; the result is cast to a set of ids.
                Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialtype":
                // Material types are grouped under a standard, so the standard must be chosen
                // first.
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                            "CostReductionItemRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> createOrgIds2 = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // The service returns a ready-made QFilter for the groups of this standard under
                // these orgs, which is added as is.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                        new Object[]{"bd_material", createOrgIds2, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);

                // The orgs and the standard also go to the list form as custom params, and
                // setF7ClickByFilter is switched off for this lookup.
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds2);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulmaterial":
                DynamicObject materialgrpstd2 = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                            "CostReductionItemRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> orgIds = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // Base material filter built from the selected accounting orgs; the set is copied
                // to a list because the helper takes a list.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));

                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");
                // The classification filter is added when material types are chosen, or when the
                // standard is any other than the one hard-coded id; with neither, only the
                // org-based filter applies.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstd2.getLong("id") != 730148448254487552L) {
                    QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd2));
                    qFilters.add(classifiedMaterialIdFilter);
                }
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulproduct":
                // Products use the same org-based material filter, so a missing accounting org
                // stops the lookup with the cost account tip.
                List<Long> orgId1s = org.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                if (orgId1s.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgId1s);
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
        }
    }

    /**
     * Reads the control entries of one cost account and adds its period type, start period id and
     * current period id to the caller's sets. Only the first row is used; with no row the sets are
     * left unchanged.
     */
    public void getUsePeriodFilter(Long costAccountId, Set<Long> periodTypeSet, TreeSet<Long> minSet, TreeSet<Long> maxSet) {
        QFilter periodfilter = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                periodfilter.toArray());
        // Several control rows may match; the first one returned decides the three values.
        if (cal_sysctrlentity.size() > 0) {
            DynamicObject periodDO = cal_sysctrlentity.get(0);
            periodTypeSet.add(periodDO.getLong("periodtype"));
            minSet.add(periodDO.getLong("startperiod"));
            maxSet.add(periodDO.getLong("currentperiod"));
        }
    }

    /**
     * Wraps the permitted cost account ids in an id-in filter for the cost account lookup.
     */
    private QFilter getCostAccountF7QFilter(String appNum) {
        Set<Long> costAccountIdList = this.getCostAccountF7Id(appNum);
        return new QFilter("id", "in", costAccountIdList);
    }

    /**
     * Collects cost accounts from standard-cost start entries that are enabled, initialized,
     * belong to a permitted accounting org and carry the given app number.
     */
    private Set<Long> getCostAccountF7Id(String appNum) {
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filters);
        // Duplicates across start entries collapse in the set. With no match, a new empty set is
        // returned, so in beforeQuery every selected id stays after removeAll and the query is
        // flagged.
        if (!costAccountIds.isEmpty()) {
            return costAccountIds.stream()
                    .map((costAccount) -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
        } else {
            return Sets.newHashSet();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initData();


        // No method in this class sets storageorgunit visible again, and displayProd may hide it
        // once more.
        this.getView().setVisible(Boolean.FALSE, new String[]{"storageorgunit"});

        // The two column switches stay hidden; afterCreateColumn still reads their values to hide
        // the transfer-in and purchase column groups.
        this.getView().setVisible(Boolean.FALSE, new String[]{"viewtransincost"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"viewpurcost"});

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection costaccount = filter.getDynamicObjectCollection("costaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿",
                "CostReductionItemRptPlugin_4", "macc-sca-report", new Object[0]));
        }

        DynamicObjectCollection period = filter.getDynamicObjectCollection("mulperiod");
        if (CadEmptyUtils.isEmpty(period)) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间",
                "CostReductionItemRptPlugin_5", "macc-sca-report", new Object[0]));
        }

        DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproduct");
        if (CadEmptyUtils.isEmpty(mulproduct)) {
            throw new KDBizException(ResManager.loadKDString("请先选择产品",
                "CostReductionItemRptPlugin_6", "macc-sca-report", new Object[0]));
        }

        DynamicObject currency = filter.getDynamicObject("currency");
        // Currency is filled from the cost account's calculation policy, so a null here means the
        // account chain gave none.
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别",
                "CostReductionItemRptPlugin_7", "macc-sca-report", new Object[0]));
        }
        // Unlike the checks above, the standard is read from the model, not from the query filter.
        DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
        if (materialgrpstd == null) {
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准",
                    "CostReductionItemRptPlugin_8", "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam parameter) {
        super.afterQuery(parameter);
        String opType = ResManager.loadKDString("查询", "CostReductionItemRptPlugin_9", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("成本还原查询（分项）", "CostReductionItemRptPlugin_10", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

    private void initData() {
        // Defaults are filled only on an empty org field, so an org already in the model, for
        // example from a saved scheme, is left alone.
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current org becomes the default only when it passes this function check and is in
        // the user's permitted accounting orgs.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            Object[] orgCol = new Object[]{currentOrgId};
            this.getModel().setValue("org", orgCol);
        }
        // Read again because setValue may have replaced the collection; setCostAccount must see
        // the new rows.
        org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        this.setCostAccount(org);
    }

    /**
     * Description: 带出成本账簿
     *
     * @param org 核算组织
     */
    private void setCostAccount(DynamicObjectCollection org) {
        // With no accounting org there is no account to pick, so account, period and currency are
        // cleared together.
        if (CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("mulperiod", null);
            this.getModel().setValue("currency", null);
            return;
        }
        Object[] costAccountCol = new Object[1];
        // Only the first accounting org is used to find a default account.
        Long costAccount = getCostAccountByAccountOrg(org.get(0).getDynamicObject("fbasedataid").getLong("id"));
        if (costAccount != null) {
            costAccountCol[0] = costAccount;
            this.getModel().setValue("costaccount", costAccountCol);
            Set<Long> costAccIdSet = new HashSet<>();
            costAccIdSet.add(costAccount);
            // Runs the dimension check with a null old value so prdorg and storageorgunit
            // visibility and the page cache match the default account.
            this.validateCostReductCalDimension(costAccIdSet, null);
        } else {
            // Without a single default account the org is cleared too, leaving the user to choose
            // org and account by hand.
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("mulperiod", null);
            this.getModel().setValue("org", null);
        }
        // Currency is re-derived in both cases; with the account cleared, setCurrency sets
        // currency to null.
        this.setCurrency();
        if (costAccount != null) {
            this.setPeriod();
        }

    }

    private Long getCostAccountByAccountOrg(Long accountOrgId) {
        // Finds the default cost account of one accounting org among enabled, initialized start
        // entries for the current app.
        QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        enablestdtQF.and("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(getView()));
        QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        // Sorted with main accounts first, then by descending id, so row 0 is the main account
        // when one exists.
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[]{accountorgQF, enablestdtQF, isinitaccountQF},
                "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
        if (CadEmptyUtils.isEmpty(result)) {
            return null;
        }
        // 取主成本账簿，只有一个成本账簿时直接取它
        if (result.get(0).getBoolean("ismainaccount") || result.size() == 1) {
            return result.get(0).getLong("costaccount");
        } else {
            return null;
        }
    }

    /**
     * Description: 带出币别
     */
    private void setCurrency() {
        // Follows the first cost account to its calculation policy and from the policy to its
        // currency.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("costaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
                new QFilter[]{new QFilter("id", QCP.equals, costaccount.get(0).getDynamicObject("fbasedataid").getLong("id"))});
        Set<Long> calpolicySet = calpolicyCol.stream().map((r) -> {
            return r.getLong("calpolicy");
        }).collect(Collectors.toSet());

        if (CadEmptyUtils.isEmpty(calpolicySet)) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", QCP.in, calpolicySet)});
        // Exactly one distinct currency sets the field. More than one shows a tip and keeps the
        // current value; no policy rows clear it.
        if (!CadEmptyUtils.isEmpty(currencyCol)) {
            Set<Long> currencySet = currencyCol.stream().map((r) -> {
                return r.getLong("currency");
            }).collect(Collectors.toSet());
            if (CadEmptyUtils.isEmpty(currencySet)) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿",
                        "CostReductionItemRptPlugin_11", "macc-sca-report", new Object[0]));
            } else if (currencySet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿",
                        "CostReductionItemRptPlugin_11", "macc-sca-report", new Object[0]));
            } else {
                this.getModel().setValue("currency", currencySet.toArray()[0]);
            }
        } else {
            this.getModel().setValue("currency", null);
        }
    }

    /**
     * Description: 带出期间
     */
    private void setPeriod() {
        // Picks the current period from the control entry that matches both the first accounting
        // org and the first cost account.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("costaccount");
        // With no account the period is cleared and redrawn; with no org the method returns and
        // leaves the period as it is.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getModel().setValue("mulperiod", null);
            this.getView().updateView("mulperiod");
            return;
        }
        Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
        Long costAccountId = costAccount.get(0).getDynamicObject("fbasedataid").getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{qfOrg, qfCostAccount});
        // With no matching control entry the period field is left unchanged.
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            Object[] objects = new Object[1];
            objects[0] = currentperiod;
            this.getModel().setValue("mulperiod", objects);
            this.getView().updateView("mulperiod");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (propertyname) {
            case "costaccount":
                // Products are selected per account, so any account change drops them.
                this.getModel().setValue("mulproduct", null);
                if (newValue == null) {
                    this.getModel().setValue("mulperiod", null);
                }
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
                    // Account ids and their accounting org ids; the org ids replace the org field
                    // once the account choice passes all checks.
                    Set<Long> costAccIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    // 成本账簿所在组织
                    Set<Long> orgIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("calorg.id")).collect(Collectors.toSet());
                    // 币别（大于一个提示）
                    boolean b1 = this.validateCurrencyWhenChooseCostAcc(costAccIdSet, oldValue);
                    // 核算期间类型（大于一个提示）
                    boolean b2 = this.validatePeriodTypeWhenChooseCostAcc(costAccIdSet, oldValue);
                    // 实际成本还原计算维度（选择的成本账簿维度以及计算范围决定界面显示，选择多个成本账簿时，存在多种维度的需要提示）
                    boolean b3 = this.validateCostReductCalDimension(costAccIdSet, oldValue);
                    if (!b1 && !b2 && !b3) {
                        if (oldValue instanceof DynamicObjectCollection) {
                            DynamicObjectCollection oldValueCol = (DynamicObjectCollection) oldValue;
                            Set<Long> oldSet = oldValueCol.stream().map(r -> {
                                return r.getDynamicObject("fbasedataid").getLong("id");
                            }).collect(Collectors.toSet());
                            // Intersection of old and new account ids. Example: old {1,2}, new {3}
                            // leave nothing, so period, production org and storage org are
                            // cleared; new {2,3} keep {2} and the values stay.
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0) {// 交集，为0才能说明两次选择的成本账簿不同
                                this.getModel().setValue("mulperiod", null);
                                this.getModel().setValue("prdorg", null);
                                this.getModel().setValue("storageorgunit", null);
                            }
                        }
                        this.getModel().setValue("org", orgIdSet.toArray());
                        this.getView().updateView("org");
                    }
                }
                // Currency and period are re-derived after every account change, including when a
                // check has put back the old value.
                setCurrency();
                setPeriod();
                break;
            case "materialgrpstd":
                // Material types and materials are filtered by the standard, so changing it clears
                // both.
                this.getModel().setValue("mulmaterialtype", null);
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulmaterialtype":
                this.getModel().setValue("mulmaterial", null);
                break;
            case "prdorg":
                // A storage org is filled in automatically only when the cache allows it, exactly
                // one production org is chosen, and that org has exactly one related storage org.
                if ("Y".equals(this.getPageCache().get("need_storg_cache"))) {
                    DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("prdorg");
                    List<Long> pdorgList = prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    if (prdorg.size() == 1) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04","05",pdorgList.get(0),true);
                        if (stOrglist.size() == 1) {
                            DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("storageorgunit");
                            stCol.clear();
                            // The org is loaded by id and set into a new row's fbasedataid;
                            // updateView redraws the field.
                            Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if (stOrgDynMap.size() > 0) {
                                DynamicObject obj = stCol.addNew();
                                obj.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("storageorgunit");
                                // Leaves the switch here so the clearing below is skipped once a
                                // storage org has been filled.
                                break;
                            }
                        }
                    }
                }
                // Every other case clears the storage org, including a production org with zero or
                // several related storage orgs.
                this.getModel().setValue("storageorgunit", null);
                this.getView().updateView("storageorgunit");
                break;
            case "storageorgunit":
                // The reverse of the prdorg case: with exactly one storage org and no production
                // org, the single related production org is filled in. Nothing is cleared when
                // that does not apply.
                DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("storageorgunit");
                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("prdorg");
                if (stCol.size() == 1 && prdorg.size() == 0) {
                    List<Long> stList = stCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05","04",stList.get(0),true);
                    if (pdOrglist.size() == 1) {
                        prdorg.clear();
                        Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
                        if (pdOrgDynMap.size() > 0) {
                            DynamicObject obj = prdorg.addNew();
                            obj.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("prdorg");
                        }
                    }
                }

                break;
            case "org":
                break;
        }
    }

    private void displayProd() {
        // Sets field visibility from the cost accounts already in the model once data is bound. It
        // follows the same rules as validateCostReductCalDimension but shows no tip and clears no
        // values.
        DynamicObjectCollection costAccountCol = this.getModel().getDataEntity().getDynamicObjectCollection("costaccount");
        // 成本账簿id
        List<Long> costAccIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        if (costAccIdSet.isEmpty()) {
            return;
        }
        QFilter prdQFilter = new QFilter("costaccount", QCP.in, costAccIdSet);
        // Reads the reduction dimension and calculation range from the system parameters of the
        // selected accounts; with no rows, visibility is left as it is.
        DynamicObjectCollection resCol = QueryServiceHelper.query("cad_sysparam", "id,restoredimension,restorecalcrange", prdQFilter.toArray());
        if (CadEmptyUtils.isEmpty(resCol)) {
            return;
        }

        Set<String> restoredimensionSet = resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
        Set<String> restorecalcrangeSet = resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());

        String[] array = restoredimensionSet.toArray(new String[0]);
        // With several distinct dimensions, prdorg visibility and need_prdorg_cache keep whatever
        // an earlier call set.
        if (array.length == 1) {
            String str = array[0];
            // 实际成本还原计算维度为B时，需要显示生产组织字段
            if ("B".equals(str)) {
                // 生产组织
                this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
                this.getPageCache().put("need_prdorg_cache", "Y");
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"prdorg"});
                this.getPageCache().put("need_prdorg_cache", "N");
            }
        }
        // True only when every distinct calculation range string contains the transfer direct bill
        // value. Example: ranges {"A,T", "T"}, with T being that value, stay true; {"A,T", "A"}
        // turn false.
        boolean allviewtransincost = true;
        for (String restorecalcrange : restorecalcrangeSet) {
            if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                allviewtransincost = false;
                break;
            }
        }
        // The storage org is enabled only when the production org is needed and every account's
        // range includes transfers; otherwise it is hidden and the flag set to N.
        if (allviewtransincost && "Y".equals(this.getPageCache().get("need_prdorg_cache"))) {
            this.getPageCache().put("need_storg_cache", "Y");
        } else {
            this.getPageCache().put("need_storg_cache", "N");
            this.getView().setVisible(Boolean.FALSE, new String[]{"storageorgunit"});

        }
    }

    /**
     * Description: 选择多个成本账簿时，存在多种维度的需要提示
     *
     * @param costAccIdSet 成本账簿id
     * @return 维度不一致时返回true
     */
    private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
        // Looks up the reduction dimension and calculation range of each account. With no
        // parameter rows, it changes nothing and reports no conflict.
        QFilter prdQFilter = new QFilter("costaccount", QCP.in, costAccIdSet);
        DynamicObjectCollection resCol = QueryServiceHelper.query("cad_sysparam", "id,restoredimension,restorecalcrange", prdQFilter.toArray());
        if (CadEmptyUtils.isEmpty(resCol)) {
            return false;
        }
        Set<String> restoredimensionSet = resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
        Set<String> restorecalcrangeSet = resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());
        // Differing dimensions put back the previous account value, show a tip and leave prdorg
        // visible; true tells propertyChanged not to derive the org.
        if (restoredimensionSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。",
                    "CostReductionItemRptPlugin_12", "macc-sca-report", new Object[0]));
            this.getModel().setValue("costaccount", oldValue);
            this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
            return true;
        } else {
            String[] array = restoredimensionSet.toArray(new String[0]);
            if (array.length == 1) {
                String str = array[0];
                // The control reference is not used below; visibility is set through the view.
                MulBasedataEdit prdorg = this.getControl("prdorg");
                // 实际成本还原计算维度为B时，需要显示生产组织字段
                if ("B".equals(str)) {
                    // 生产组织
                    this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
                    this.getPageCache().put("need_prdorg_cache", "Y");
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"prdorg"});
                    // Unlike displayProd, this also clears any selected production org once the
                    // field is hidden.
                    this.getModel().setValue("prdorg", null);
                    this.getPageCache().put("need_prdorg_cache", "N");
                }
            }
            boolean viewtransincost = false;
            boolean viewpurcost = false;
            for (String restorecalcrange : restorecalcrangeSet) {
                if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                    viewtransincost = true;
                }
                if (restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
                    viewpurcost = true;
                }
            }
            // Same all-ranges test as in displayProd: one range without the transfer direct bill
            // value disables automatic storage org filling.
            boolean allviewtransincost = true;
            for (String restorecalcrange : restorecalcrangeSet) {
                if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                    allviewtransincost = false;
                    break;
                }
            }
            // When the storage org is not needed it is hidden and its value cleared, so a stale
            // storage org cannot reach the query.
            if (allviewtransincost && "Y".equals(this.getPageCache().get("need_prdorg_cache"))) {
                this.getPageCache().put("need_storg_cache", "Y");
            } else {
                this.getPageCache().put("need_storg_cache", "N");
                this.getView().setVisible(Boolean.FALSE, new String[]{"storageorgunit"});
                this.getModel().setValue("storageorgunit", null);
            }
        }
        // Every path without a dimension conflict returns false, including a single account with
        // one dimension.
        return false;
    }

    private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        // 成本账簿id
        QFilter qFilter = new QFilter("id", QCP.in, costAccIdSet);
        // 策略
        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
                new QFilter[]{qFilter});
        // 策略id
        Set<Long> calpolicySet = calpolicyCol.stream().map((r) -> {
            return r.getLong("calpolicy");
        }).collect(Collectors.toSet());

        // Accounts without a policy give no currency to compare, so the check passes.
        if (CadEmptyUtils.isEmpty(calpolicySet)) {
            return false;
        }
        DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", QCP.in, calpolicySet)});
        if (!CadEmptyUtils.isEmpty(currencyCol)) {
            Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency")).collect(Collectors.toSet());
            if (currencySet != null && currencySet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                        "CostReductionItemRptPlugin_13", "macc-sca-report", new Object[0]));
                this.getModel().setValue("costaccount", oldValue);
                return true;
            }
        }
        return false;
    }

    private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        // Unlike getUsePeriodFilter, all control rows of all chosen accounts are gathered. More
        // than one distinct period type puts back oldValue and returns true.
        QFilter periodfilter = new QFilter("entry.costaccount", QCP.in, costAccIdSet);
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                periodfilter.toArray()
        );
        if (!CadEmptyUtils.isEmpty(cal_sysctrlentity)) {
            Set<Long> periodtypeSet = cal_sysctrlentity.stream().map(r -> r.getLong("periodtype")).collect(Collectors.toSet());
            if (periodtypeSet != null && periodtypeSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
                        "CostReductionItemRptPlugin_2", "macc-sca-report", new Object[0]));
                this.getModel().setValue("costaccount", oldValue);
                return true;
            }
        }

        return false;
    }


    /**
     * 按过滤条件控制物料列及调拨、采购列组的显示
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Runs after the report columns are built, so the hide flags reflect the checkbox values
        // at query time.
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        boolean onlymaterialtype = getModel().getDataEntity().getBoolean("onlymaterialtype");
        boolean viewtransincost = getModel().getDataEntity().getBoolean("viewtransincost");
        boolean viewpurcost = getModel().getDataEntity().getBoolean("viewpurcost");
        // Only top-level columns and the direct children of the two named groups are visited;
        // other groups are left as built.
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                // The three material columns are hidden when only material types are requested.
                if ("material".equals(key) || "materialbaseunit".equals(key) || "materialname".equals(key)) {
                    reportColumn.setHide(onlymaterialtype);
                }
            }else if (col instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;
                if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
                    for (AbstractReportColumn subcol:reportColumnGroup.getChildren()) {
                        // Children of these groups are cast straight to ReportColumn; each one is
                        // hidden when its checkbox is unchecked.
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewtransincost);
                    }
                }else if ("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
                    for (AbstractReportColumn subcol:reportColumnGroup.getChildren()) {
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewpurcost);
                    }
                }
            }
        }
    }
}
